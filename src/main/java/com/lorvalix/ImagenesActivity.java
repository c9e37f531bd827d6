/*
 * Builds the whole screen in onCreate. It adds a header row with the client name, then one row per
 * matching gen_documentos record from the encrypted smartpay.db. Each row holds the document name
 * and an ImageView that its own CargarImagen task fills once the download finishes. The rows
 * appear at once, and images fill in as their tasks finish, in any order. The single menu item
 * returns to egresosActivityOff and closes this screen.
 */
package com.lorvalix;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * Shows the images of one expense (gen_documentos rows with docu_idcont = extra clien_idclien),
 * each loaded from the server in the background. Extras: cliente, clien_idclien, max, aplicar.
 */
public class ImagenesActivity extends ActionBarActivity {

	/**
	 * Opened in onCreate with the configured key; null if opening failed.
	 */
	private SQLiteDatabase db;
	private TableLayout table;
	private Bundle parametros;
	private Configuracion conf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imagenes);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.mipmap.barra);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#c0c0c0")));
		actionBar.setSubtitle(Html.fromHtml("<font color='#250054'>Imagenes</font>"));
		conf = new Configuracion(this);
		actionBar.setTitle(" ::" + conf.getServer() + ":.");

		// cliente, clien_idclien, max and aplicar are each read with toString, so all must be
		// present.
		parametros = getIntent().getExtras();
		table = (TableLayout) findViewById(R.id.tabla_cuerpo);
		db = InitializeSQLCipher(conf.getDbkey());

		TableRow tr = new TableRow(this);
		TextView tipo = new TextView(this);
		tipo.setTextSize(18);
		tipo.setText(Html.fromHtml("<font color=#808080><b>"
				+ parametros.get("cliente").toString() + "</b></font>"));
		tipo.setPadding(5, 7, 15, 7);
		tr.addView(tipo);
		table.addView(tr);

		// Matches the clien_idclien extra and the current vendor's code, in docu_iddocu order.
		Cursor c = db.rawQuery("select docu_nombre,docu_ruta from gen_documentos"
				+ " where docu_idcont=? and docu_idvend=? order by docu_iddocu",
				new String[] { parametros.get("clien_idclien").toString(), conf.getCodigo() });
		while (c.moveToNext()) {
			TableRow fila = new TableRow(this);
			fila.setGravity(Gravity.CENTER_VERTICAL);

			TextView txtnombre = new TextView(this);
			txtnombre.setText(c.getString(0));
			txtnombre.setTextSize(18);
			txtnombre.setBackgroundResource(R.drawable.celda_cuerpo);
			txtnombre.setPadding(5, 7, 15, 7);

			ImageView imagen = new ImageView(this);
			// Keeps the image's aspect ratio while capping it at 400 by 400 pixels.
			imagen.setAdjustViewBounds(true);
			imagen.setMaxHeight(400);
			imagen.setMaxWidth(400);

			fila.addView(txtnombre);
			fila.addView(imagen);
			// The row is visible before its image exists; the task started next sets the bitmap
			// later.
			table.addView(fila);
			new CargarImagen(imagen).execute(c.getString(1));
		}
		c.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem opcion_salir = menu.add(0, 1, 1, "Atras");
		opcion_salir.setIcon(R.drawable.regresar);
		opcion_salir.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			// Forwards max and aplicar unchanged; finish() then drops this screen from the back
			// stack.
			Intent i = new Intent(ImagenesActivity.this, egresosActivityOff.class);
			i.putExtra("vend_idvend", conf.getCodigo());
			i.putExtra("max", parametros.get("max").toString());
			i.putExtra("aplicar", parametros.get("aplicar").toString());
			i.putExtra("mensaje", "access");
			i.putExtra("timer", "");
			i.putExtra("msjadmin", "");
			i.putExtra("vrf", "0");
			startActivity(i);
			overridePendingTransition(R.layout.fade_in, R.layout.fade_out);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public SQLiteDatabase InitializeSQLCipher(String password) {
		SQLiteDatabase database = null;
		try {
			// Must run before opening; on SQLiteException the cause is logged and null is
			// returned.
			SQLiteDatabase.loadLibs(this);
			database = SQLiteDatabase.openOrCreateDatabase(
					this.getDatabasePath("smartpay.db"), password, null);
		} catch (SQLiteException e) {
			Log.i("", "Error msj!" + e.getCause());
		}
		return database;
	}

	/** Downloads one image; docu_ruta is a full URL or a path on the host of the Url setting. */
	private class CargarImagen extends AsyncTask<String, Void, Bitmap> {
		/**
		 * The view this task fills; each row gets its own task and view.
		 */
		private ImageView imagen;

		CargarImagen(ImageView imagen) {
			this.imagen = imagen;
		}

		@Override
		protected Bitmap doInBackground(String... ruta) {
			try {
				// Runs off the UI thread. new URL(base, ruta) resolves a relative ruta against the
				// Url setting and uses an absolute one as it is. The stream is decoded straight
				// into a bitmap.
				InputStream in = new URL(new URL(conf.getUrl()), ruta[0]).openStream();
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				return bitmap;
			} catch (Exception e) {
				Log.i("", "Error imagen " + e.toString());
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Runs on the UI thread. A null bitmap, from a failed download or decode, leaves the
			// view empty.
			if (bitmap != null)
				imagen.setImageBitmap(bitmap);
		}
	}
}

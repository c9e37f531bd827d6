/*
 * Shows the monitoring revisions stored for one sale and lets the user mark a revision from the
 * latest balance date as deleted. onCreate opens the SQLCipher database, reads the newest balance
 * date for the current vendor, draws the header row and starts Pagosws. Pagosws loads the matching
 * gen_monitorMon rows into the shared clientesMapArray in the background, then crearTabla turns
 * each map into a table row. Tapping a row's delete icon records that row's idmoni and shows a
 * confirmation dialog, whose positive button runs borrar. On success, borrar relaunches this
 * activity with its own intent so the list is rebuilt.
 */
package monitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvalix.Configuracion;
import com.lorvalix.R;

import java.util.ArrayList;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class RevisionesActivity extends
		ActionBarActivity {
	private ProgressDialog dlg;
	private DbgestionMon dbgestion;
	private String rpt;
	private Bundle parametros;
	private Configuracion conf;
	private String idmoni;
	private String max;
	private String aplicar;
	private TableLayout table;
	private SQLiteDatabase db;
	AlertDialog.Builder dlgdel;
	private String fechasaldo;
	/**
	 * Static, so one list is shared by every instance of the activity; a row's position in it is
	 * also the view id that borrarRevision reads back.
	 */
	private static final ArrayList<HashMap<String, String>> clientesMapArray = new ArrayList<HashMap<String, String>>();
	/**
	 * Uses the tapped view's id, set to the row index in crearTabla, to pick the map; idmoni then
	 * holds the target until borrar runs borrarws.
	 */
	View.OnClickListener borrarRevision = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			idmoni = clientesMapArray.get(id).get(
					"moni_idmoni").toString();
			dlgdel.show();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pagosoff);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.mipmap.barra);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#c0c0c0")));
		actionBar.setSubtitle(Html
				.fromHtml("<font color='#250054'>Lista Revisiones</font>"));

		table = (TableLayout) findViewById(R.id.tabla_cuerpo);
		TextView txtcliente = (TextView) findViewById(R.id.txtclientecuota);
		dbgestion = new DbgestionMon();

		// The key comes from Configuracion; if opening fails, InitializeSQLCipher returns null and
		// the later queries receive that null.
		db = InitializeSQLCipher(new Configuracion(this).getDbkey());
		conf = new Configuracion(this);

		parametros = this.getIntent().getExtras();

		dlgdel = new AlertDialog.Builder(this);
		dlgdel.setTitle("Advertencia");
		dlgdel.setMessage("¿ Desea Borrar el Pago de esta Venta ?");
		dlgdel.setCancelable(false);
		dlgdel.setIcon(R.drawable.alert);
		// dlg is assigned in the same click handler that starts borrar, and onPostExecute runs
		// later on the UI thread, so dlg is set before borrar dismisses it.
		dlgdel.setPositiveButton("Borrar",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						new borrar(RevisionesActivity.this).execute();
						dlg = ProgressDialog.show(RevisionesActivity.this, "",
								"Borrando Revisión!!");

					}
				});

		dlgdel.setNegativeButton("Cancelar",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		// Newest balance row for this vendor by descending sald_idsald; with no row, fechasaldo
		// stays null and no revision gets a delete icon.
		Cursor c = dbgestion
				.getData(
						db,
						"select * from gen_saldosMon where sald_idvend="
								+ conf.getCodigo()
								+ " order by sald_idsald desc limit 1");
		if (c.moveToFirst()) {
			fechasaldo = c.getString(c.getColumnIndex("sald_fecha"));
		}
		// The extras cliente, max and aplicar must be present, since toString is called on each
		// value.
		txtcliente.setText(parametros.getString("cliente").toString());
		max = parametros.getString("max").toString();
		aplicar = parametros.getString("aplicar").toString();
		// The header must be drawn first: it clears the table and sits at index 0, and crearTabla
		// inserts body rows at index x + 1.
		crearTablacabecera();
		new Pagosws(this).execute();

	}

	public boolean onCreateOptionsMenu(Menu menu) {
		CrearMenu(menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}

		// Item id 1 is the "Resumen" entry added in CrearMenu; it returns to HomeActivityMon,
		// passing max and aplicar on, and closes this screen.
		if (item.getItemId() == 1) {
			Intent z = new Intent(this, HomeActivityMon.class);
			z.putExtra("mensaje", "access");
			z.putExtra("max", max);
			z.putExtra("aplicar", aplicar);
			z.putExtra("timer", "");
			z.putExtra("msjadmin", "");
			z.putExtra("vrf", "0");
			startActivity(z);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void CrearMenu(Menu menu) {
		MenuItem mnu1 = menu.add(0, 1, 1, "Resumen");
		mnu1.setIcon(R.drawable.regresar);
		mnu1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	public String borrarws() {
		// Soft delete: setting moni_modifi to 'S' takes the row out of the moni_modifi='N' filter
		// in Pagos, and moni_sincro='N' marks it as not yet synchronized.
		String sql = "update gen_monitorMon  set moni_modifi='S',moni_sincro='N' where moni_idmoni="
				+ idmoni + " and moni_idvend=" + conf.getCodigo();
		return dbgestion.insert(db, sql);
	}

	/**
	 * Runs on the Pagosws background thread and only fills clientesMapArray; views are built
	 * afterwards in crearTabla on the UI thread.
	 */
	public void Pagos() {
		try {

			// vent_idvent is trimmed and parsed as a long; if it is absent or not numeric, the
			// exception is logged and the list is not cleared, so it keeps its earlier contents.
			Cursor c = dbgestion
					.getData(
							db,
							"select * from gen_monitorMon where moni_idvent="
									+ Long.parseLong(parametros.get("vent_idvent").toString().trim())
									+ " and moni_idvend=" + conf.getCodigo()
									+ " and moni_modifi='N' order by  moni_fecha desc");

			clientesMapArray.clear();

			if (c.moveToFirst()) {

				do {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("moni_idmoni",
							c.getString(c.getColumnIndex("moni_idmoni")));

					map.put("moni_fecha",
							c.getString(c.getColumnIndex("moni_fecha")));
					map.put("moni_estado",
							c.getString(c.getColumnIndex("moni_estado")));
					map.put("moni_observ",
							c.getString(c.getColumnIndex("moni_observ")));
					clientesMapArray.add(map);

				} while (c.moveToNext());
			} else {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("moni_idmoni", "");
				map.put("moni_fecha", "");
				map.put("moni_estado", "");
				map.put("moni_observ", "");
				clientesMapArray.add(map);
			}
			c.close();
		} catch (Exception ex) {
			Log.i("SQLite", "Nuevo registro error " + ex.toString());
		}

	}

	public void crearTabla() {

		try {

			int dimenciones;

			// Get the screen's density scale
			final float scale = getBaseContext().getResources()
					.getDisplayMetrics().density;

			// Density decides row height: a scale of 2.0 or less gives 90, higher gives 150; for
			// example, density 3.0 makes each cell 150 - 8 = 142 pixels tall.
			if (scale <= 2) {
				dimenciones = 90;
			} else {
				dimenciones = 150;
			}
			for (int x = 0; x < clientesMapArray.size(); x++) {

				TableRow hijo = new TableRow(this);
				hijo.setClickable(true);
				// The row and its delete cell both take the list index x as their id, which ties a
				// tap back to its map in borrarRevision.
				hijo.setId(x);
				hijo.setGravity(Gravity.CENTER);
				hijo.setClickable(true);

				TextView campo_fecha = new TextView(this);
				campo_fecha.setText(clientesMapArray.get(x).get("moni_fecha")
						.toString());
				campo_fecha.setTextSize(18);
				campo_fecha.setGravity(Gravity.CENTER);

				// Maps state codes N, S and A to Normal, Inconsistente and Ausente; any other code
				// leaves the cell empty.
				String EstadoF = "";
				if (clientesMapArray.get(x).get("moni_estado").toString()
						.equals("N")) {
					EstadoF = "Normal";
				} else {
					if (clientesMapArray.get(x).get("moni_estado").toString()
							.equals("S")) {
						EstadoF = "Inconsistente";
					} else {
						if (clientesMapArray.get(x).get("moni_estado")
								.toString().equals("A")) {
							EstadoF = "Ausente";
						}
					}
				}

				TextView campo_estado = new TextView(this);
				campo_estado.setText(EstadoF);
				campo_estado.setTextSize(18);
				campo_estado.setGravity(Gravity.CENTER);

				TextView campo_borrar = new TextView(this);
				campo_borrar.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.borrar, 0, 0, 0);
				campo_borrar.setPadding(5, 7, 15, 7);
				campo_borrar.setId(x);
				campo_borrar.setOnClickListener(borrarRevision);

				TextView campo_observ = new TextView(this);
				campo_observ.setText(clientesMapArray.get(x)
						.get("moni_observ").toString());
				campo_observ.setTextSize(18);
				campo_observ.setGravity(Gravity.RIGHT);

				// A blank cell stands in for the delete icon so every row keeps four columns
				// aligned under the header.
				TextView campo_vacio = new TextView(this);
				campo_vacio.setText(" ");

				campo_fecha.setGravity(Gravity.CENTER_VERTICAL);
				campo_observ.setGravity(Gravity.CENTER_VERTICAL);
				campo_estado.setGravity(Gravity.CENTER_VERTICAL);

				campo_fecha.setBackgroundResource(R.drawable.celda_cuerpo);
				campo_estado.setBackgroundResource(R.drawable.celda_cuerpo);
				campo_observ.setBackgroundResource(R.drawable.celda_cuerpo);

				campo_fecha.setHeight(dimenciones - 8);
				campo_observ.setHeight(dimenciones - 8);
				campo_estado.setHeight(dimenciones - 8);
				campo_fecha.setPadding(5, 7, 15, 7);
				campo_observ.setPadding(5, 7, 15, 7);
				campo_estado.setPadding(5, 7, 15, 7);

				// Only revisions on the latest balance date can be deleted
				if (!clientesMapArray.get(x).get("moni_fecha").toString()
						.equals(fechasaldo)) {
					// Comparing with equals on the row date means a null fechasaldo never matches,
					// so every row gets the blank cell.
					hijo.addView(campo_vacio);
				} else {
					hijo.addView(campo_borrar);

				}

				hijo.addView(campo_fecha);
				hijo.addView(campo_estado);
				hijo.addView(campo_observ);
				table.addView(hijo, x + 1);
			}
		} catch (Exception ex) {
			Log.i("SQLite", "Nuevo registro error " + ex.toString());
		}
	}

	/**
	 * The first header cell is empty and sits over the delete column; the other three label the
	 * date, state and observation columns.
	 */
	public void crearTablacabecera() {

		try {

			// Removes every row, including rows from an earlier load, before the header is put
			// back at index 0.
			table.removeAllViewsInLayout();

			TableRow hijo = new TableRow(this);
			hijo.setGravity(Gravity.CENTER);

			TextView campo_fecha = new TextView(this);
			campo_fecha.setBackgroundResource(R.drawable.celda_cabecera);
			campo_fecha.setText("Fecha");
			campo_fecha.setTextSize(18);
			campo_fecha.setTextColor(Color.BLACK);
			campo_fecha.setGravity(Gravity.CENTER);

			TextView campo_estado = new TextView(this);
			campo_estado.setBackgroundResource(R.drawable.celda_cabecera);
			campo_estado.setText("Estado");
			campo_estado.setTextSize(18);
			campo_estado.setTextColor(Color.BLACK);
			campo_estado.setGravity(Gravity.CENTER);

			TextView campo_temp = new TextView(this);
			campo_temp.setBackgroundResource(R.drawable.celda_cabecera);
			campo_temp.setText("Observaciones");
			campo_temp.setTextSize(18);
			campo_temp.setTextColor(Color.BLACK);
			campo_temp.setGravity(Gravity.CENTER);

			TextView campo_vacio = new TextView(this);
			campo_vacio.setBackgroundResource(R.drawable.celda_cabecera);
			campo_vacio.setText("");
			campo_vacio.setTextSize(18);
			campo_vacio.setGravity(Gravity.CENTER);
			campo_vacio.setTextColor(Color.BLACK);

			campo_temp.setPadding(5, 5, 8, 5);
			campo_vacio.setPadding(5, 5, 8, 5);
			campo_fecha.setPadding(5, 5, 8, 5);
			campo_estado.setPadding(5, 5, 8, 5);

			hijo.addView(campo_vacio);
			hijo.addView(campo_fecha);
			hijo.addView(campo_estado);
			hijo.addView(campo_temp);
			table.addView(hijo, 0);

		} catch (Exception ex) {
			Log.i("SQLite", "Nuevo registro error " + ex.toString());
		}
	}

	public SQLiteDatabase InitializeSQLCipher(String pass) {
		SQLiteDatabase db = null;
		try {
			// The SQLCipher native libraries must be loaded before opening; smartmon.db is created
			// if it does not exist.
			SQLiteDatabase.loadLibs(this);
			db = SQLiteDatabase.openOrCreateDatabase(
					getDatabasePath("smartmon.db"), pass, null);
		} catch (SQLiteException se) {
			Log.i("", "Error msj!" + se.getCause());
		}
		return db;
	}

	private class Pagosws extends AsyncTask<String, Void, Object> {

		private Activity context;

		Pagosws(Activity context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params) {

			Pagos();

			return null;
		}

		/**
		 * Called on the UI thread after Pagos has filled the list, so the views are built only
		 * from loaded data.
		 */
		protected void onPostExecute(Object result) {

			crearTabla();
			super.onPostExecute(result);

		}

	}

	private class borrar extends AsyncTask<String, Void, Object> {

		private Activity context;

		borrar(Activity context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params) {

			// borrarws runs off the UI thread, and its result is kept in the field rpt for
			// onPostExecute to read.
			rpt = borrarws();

			return null;
		}

		protected void onPostExecute(Object result) {
			dlg.dismiss();
			// Only a result of "0" counts as success; any other value leaves the screen as it is
			// and shows an error toast.
			if (rpt.equals("0")) {
				// Restarts this activity with its own intent, keeping max and clearing aplicar, so
				// onCreate reloads the list without the row just marked.
				Intent z = getIntent();
				z.putExtra("max", max);
				z.putExtra("aplicar", "");
				z.putExtra("vrf", "0");
				startActivity(z);
				overridePendingTransition(R.layout.fade_in, R.layout.fade_out);
				finish();
			} else {
				Toast.makeText(context, "Error de Borrado la Revisión!!",
						Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);

		}

	}

}

/*
 * Lets a user pick an image, saves a rendered copy of it under the app's external files folder,
 * and uploads that copy to a server script chosen by the opcion extra: H for client documents or G
 * for expenses. onCreate opens the encrypted local database and reads the seller's row. The
 * gallery result then fills FixBitmap and name, and through print and saveImage it sets ruta. The
 * upload click runs the Online ping and the Wi-Fi rule, then builds ServerUploadPath. DoFileUpload
 * streams the saved file and, on success, records it in gen_documentos and returns to the calling
 * screen.
 */
package com.lorvalix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class AdjuntoActivity extends ActionBarActivity {

	Button GetImageFromGalleryButton, UploadImageOnServerButton;
	ImageView ShowSelectedImage;
	EditText GetImageName;
	String GetImageNameFromEditText;
	HttpURLConnection httpURLConnection;
	URL url;
	OutputStream outputStream;
	BufferedWriter bufferedWriter;
	int RC;
	BufferedReader bufferedReader;
	StringBuilder stringBuilder;
	boolean check = true;
	byte[] byteArray;
	String tmpindex;
	ByteArrayOutputStream byteArrayOutputStream;
	/**
	 * Full-size bitmap decoded from the picked URI; the upload click requires it to be non-null
	 * before it builds a request.
	 */
	Bitmap FixBitmap;
	String ConvertImage;
	String ImageTag = "image_tag";
	String ImageName = "image_data";
	/**
	 * Path of the saved JPEG copy, set only by saveImage; it stays null until the posted capture
	 * has run, and the upload both sends and records this path.
	 */
	String realPath;
	private Cursor vendgps;
	private ProgressDialog pDialog;
	private SQLiteDatabase db;
	private Dbgestion dbgestion;
	private Bundle parametros;
	private Configuracion conf;
	private String idvend1;
	/**
	 * Result of the last Send_Now call; as a field it survives between attempts, so an attempt
	 * that cannot open the file keeps the earlier value.
	 */
	private Boolean upflag = false;
	/**
	 * Full request URL for the upload, with every query value URL-encoded; it is assigned only
	 * when opcion is H or G.
	 */
	String ServerUploadPath = "";
	String ruta;
	private ImageView image;
	private TextView tvadvertencia;
	private Toast advertencia;
	private TableLayout tabletr;
	/**
	 * Seller's flag from gen_usuario: S requires Wi-Fi for uploads, N allows any connection.
	 */
	private String usua_wifi;
	private File selectedFile;
	String name;
	ImageView imagev;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adjunto);

		// *******CONFIGURACION DE BASE DE
		// DATOS***********************************************************************************//
		dbgestion = new Dbgestion();
		// The key comes from Configuracion; the handle is null if SQLCipher fails to open, and
		// every later query uses it.
		db = InitializeSQLCipher(new Configuracion(this).getDbkey());
		setContentView(R.layout.activity_adjunto);

		this.getResources();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.mipmap.barra);// sets
											// the
											// icon
		// for
		// the
		// ActionBar
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#c0c0c0")));
		actionBar
				.setSubtitle(Html
						.fromHtml("<font color='#250054'>Adjuntar Imagenes</font>"));

		conf = new Configuracion(AdjuntoActivity.this);
		actionBar.setTitle(" ::" + conf.getServer() + ":.");

		parametros = this.getIntent().getExtras();
		LayoutInflater inflater = LayoutInflater.from(this);

		final View layout = inflater.inflate(R.layout.toast_layout, null);
		final View v = layout.findViewById(R.id.toast_layout_root);

		image = (ImageView) layout.findViewById(R.id.image);
		tvadvertencia = (TextView) layout.findViewById(R.id.text);

		advertencia = new Toast(AdjuntoActivity.this);
		advertencia.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		advertencia.setGravity(Gravity.CENTER, 0, 0);
		advertencia.setDuration(Toast.LENGTH_LONG);
		advertencia.setView(v);

		tabletr = (TableLayout) findViewById(R.id.tabla_cuerpo2);

		// Reads the current seller's row by its code, concatenated unquoted; only the first row is
		// read, so the row must exist.
		vendgps = dbgestion.getData(db,
				"select * from gen_usuario where usua_idvend="
						+ conf.getCodigo());
		vendgps.moveToFirst();
		// idvend1 joins the code and usua_clave with a dash, e.g. code 7 and clave abc give 7-abc,
		// and is sent as the idvend parameter.
		idvend1 = conf.getCodigo()
				+ "-"
				+ vendgps.getString(vendgps.getColumnIndex("usua_clave"));
		usua_wifi = vendgps
				.getString(vendgps.getColumnIndex("usua_wifi"));

		// The header table is cleared and then holds one row showing the cliente extra in bold
		// grey.
		tabletr.removeAllViewsInLayout();
		TableRow tr = new TableRow(this);

		TextView tipo = new TextView(this);
		tipo.setTextSize(18);
		tipo.setText(Html.fromHtml("<html><body>"
				+ "<font size=25 color=#808080>" + "<b>"
				+ parametros.get("cliente").toString() + "</b> "
				+ "</font>  </body><html>"));
		tipo.setPadding(5, 7, 15, 7);
		tipo.setGravity(Gravity.LEFT);
		tr.addView(tipo);

		tabletr.addView(tr, 0);

		// The cursor is closed only after both values have been copied into fields.
		vendgps.close();

		GetImageFromGalleryButton = (Button) findViewById(R.id.foto);
		UploadImageOnServerButton = (Button) findViewById(R.id.upload);
		ShowSelectedImage = (ImageView) findViewById(R.id.imagen);
		GetImageName = (EditText) findViewById(R.id.nombrefile);
		byteArrayOutputStream = new ByteArrayOutputStream();

		GetImageFromGalleryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// Request code 1 is the only one onActivityResult acts on.
				startActivityForResult(
						Intent.createChooser(intent, "Select Image From Gallery"),
						1);
			}
		});

		UploadImageOnServerButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// An empty name field only shows the warning toast; the upload button stays
				// visible.
				if (((EditText) findViewById(R.id.nombrefile)).getText()
						.toString().equals("")) {
					image.setImageResource(R.drawable.alert);
					tvadvertencia.setText("Ingrese Nombre de la Imagen!!!");
					advertencia.show();
				} else {
					Button btnaceptar = (Button) findViewById(R.id.upload);
					// Hidden to stop repeat taps; the failure branches that show a toast make it
					// visible again, while success leaves the screen.
					btnaceptar.setVisibility(View.GONE);
					Boolean Respuesta = false;
					try {
						// get waits on this thread for the ping task for at most 3 seconds; a
						// timeout or any other exception leaves Respuesta false.
						Respuesta = new Online(AdjuntoActivity.this).execute().get(3, TimeUnit.SECONDS);
					} catch (Exception e) {
						System.out.println("error" + e.toString());
					}

					if (Respuesta) {
						try {

							// && binds tighter than ||, so this reads (S and Wi-Fi connected) or
							// N; any other flag value falls to the Sin Conexión Wifi branch.
							if (usua_wifi.equals("S") && isWiFiConnected()
									|| usua_wifi.equals("N")) {

								if (FixBitmap == null || ruta == null) {
									// no image was read, or its copy was not saved
									btnaceptar.setVisibility(View.VISIBLE);
									image.setImageResource(R.drawable.offline);
									tvadvertencia.setText("No se pudo cargar la Imagen");
									advertencia.show();
									return;
								}
								GetImageNameFromEditText = GetImageName
										.getText().toString();

								// opcion H posts to documentos.php with the client id as idclien;
								// the server parameter points that script at wsDocumentos.php
								// under the configured Url.
								if (parametros.getString("opcion").toString().equals("H")) {
									ServerUploadPath = host() + "documentos.php?"
											+ "archivo="
											+ URLEncoder.encode(name, "UTF-8")
											+ "&idclien="
											+ URLEncoder.encode(parametros
													.getString("clien_idclien"), "UTF-8")
											+ "&nombre="
											+ URLEncoder.encode(GetImageNameFromEditText, "UTF-8")
											+ "&rutalocal="
											+ URLEncoder.encode(ruta, "UTF-8")
											+ "&idvend="
											+ URLEncoder.encode(idvend1, "UTF-8")
											+ "&server="
											+ URLEncoder.encode(conf.getUrl()
											+ "/ws/wsDocumentos.php", "UTF-8");
								} else {
									// opcion G posts to gastos.php, sending the same clien_idclien
									// extra as idcont and pointing at wsGastos.php.
									if (parametros.getString("opcion").toString().equals("G")) {
										ServerUploadPath = host() + "gastos.php?"
												+ "archivo="
												+ URLEncoder.encode(name, "UTF-8")
												+ "&idcont="
												+ URLEncoder.encode(parametros
														.getString("clien_idclien"), "UTF-8")
												+ "&nombre="
												+ URLEncoder.encode(GetImageNameFromEditText, "UTF-8")
												+ "&rutalocal="
												+ URLEncoder.encode(ruta, "UTF-8")
												+ "&idvend="
												+ URLEncoder.encode(idvend1, "UTF-8")
												+ "&server="
												+ URLEncoder.encode(conf.getUrl()
												+ "/ws/wsGastos.php", "UTF-8");
									}
								}
								try {
									FixBitmap.compress(
											Bitmap.CompressFormat.JPEG, 100,
											byteArrayOutputStream);
									// The task runs off the UI thread and reads ruta,
									// ServerUploadPath and name from the fields set before it
									// starts.
									DoFileUpload performBackgroundTask = new DoFileUpload();
									performBackgroundTask.execute();
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								btnaceptar.setVisibility(View.VISIBLE);
								image.setImageResource(R.drawable.offline);
								tvadvertencia.setText("Sin Conexión Wifi");
								advertencia.show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						btnaceptar.setVisibility(View.VISIBLE);
						image.setImageResource(R.drawable.offline);
						tvadvertencia.setText("Sin Acceso a Internet");
						advertencia.show();
					}
				}

			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		CrearMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// action_settings is consumed and nothing else happens.
		if (id == R.id.action_settings) {
			return true;
		}
		switch (item.getItemId()) {
		// Item 1 is the Atras item from CrearMenu; it opens HomeActivityOff for H and
		// egresosActivityOff otherwise, passes back max and aplicar plus fixed extras, then
		// finishes.
		case 1: {
			Intent i;
			if (parametros.getString("opcion").toString().equals("H")) {
				i = new Intent(AdjuntoActivity.this, HomeActivityOff.class);
			} else {
				i = new Intent(AdjuntoActivity.this, egresosActivityOff.class);
			}
			i.putExtra("vend_idvend", conf.getCodigo());
			i.putExtra("max", parametros.getString("max"));
			i.putExtra("aplicar", parametros.getString("aplicar"));
			i.putExtra("mensaje", "access");
			i.putExtra("timer", "");
			i.putExtra("msjadmin", "");
			i.putExtra("vrf", "0");
			startActivity(i);
			overridePendingTransition(R.layout.fade_in, R.layout.fade_out);
			finish();
		}
			return true;
		default: {

			return super.onOptionsItemSelected(item);
		}
		}

	}

	private void CrearMenu(Menu menu) {
		// Group 0, id 1, order 1; the id must match case 1 in onOptionsItemSelected.
		MenuItem opcion_salir = menu.add(0, 1, 1, "Atras");
		{
			opcion_salir.setIcon(R.drawable.regresar);
			opcion_salir.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	@Override
	protected void onActivityResult(int RC, int RQC, Intent I) {

		super.onActivityResult(RC, RQC, I);

		// Acts only on request code 1 with a returned data URI; a cancelled pick changes nothing.
		if (RC == 1 && RQC == RESULT_OK && I != null && I.getData() != null) {

			Uri uri = I.getData();

			try {
				// An IOException here skips everything below, so FixBitmap, realPath and name keep
				// any values from an earlier pick.
				FixBitmap = MediaStore.Images.Media.getBitmap(
						getContentResolver(), uri);

				// The file-system path lookup depends on API level: below 11, 11 to 18, and 19 or
				// later each use their own RealPathUtil method.
				if (Build.VERSION.SDK_INT < 11)
					realPath = RealPathUtil.getRealPathFromURI_BelowAPI11(this,
							I.getData());

				// SDK >= 11 && SDK < 19
				else if (Build.VERSION.SDK_INT < 19)
					realPath = RealPathUtil.getRealPathFromURI_API11to18(this,
							I.getData());

				// SDK >= 19 (Android 4.4)
				else {
					realPath = RealPathUtil.getRealPathFromURI_API19(this,
							I.getData());

				}

				// Without a file path no name can be built, so no new copy is saved and ruta is
				// not updated.
				if (realPath == null) {
					Button btnaceptar = (Button) findViewById(R.id.upload);
					btnaceptar.setVisibility(View.VISIBLE);
					image.setImageResource(R.drawable.offline);
					tvadvertencia.setText("No se pudo cargar la Imagen");
					advertencia.show();
				} else {
					ShowSelectedImage.setImageBitmap(FixBitmap);

					selectedFile = new File(realPath);
					// name prefixes the server setting, e.g. server A1 and file photo.jpg give
					// A1_photo.jpg, used for both the saved copy and the upload.
					name = conf.getServer()+"_"+ selectedFile.getName();
					// print saves the displayed image under name once the ImageView has drawn it,
					// and that save sets ruta.
					print(name);
					Button btnaceptar = (Button) findViewById(R.id.upload);
					btnaceptar.setVisibility(View.VISIBLE);
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Uploads the saved copy behind a non-cancelable progress dialog; on success it writes the
	 * local record and leaves the screen.
	 */
	class DoFileUpload extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {

			pDialog = new ProgressDialog(AdjuntoActivity.this);
			pDialog.setMessage("Cargado Imagen al Servidor..");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {

			try {
				// Streams the file at ruta, which holds the capture of the ImageView rather than
				// the picked original.
				FileInputStream fstrmFileToUpload = new FileInputStream(ruta);
				HttpFileUpload hfu = new HttpFileUpload(ServerUploadPath,
						"ftitle", "fdescription", name);
				// Send_Now's result becomes upflag; a missing file skips this line, so upflag is
				// not reset.
				upflag = hfu.Send_Now(fstrmFileToUpload);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String unused) {

			if (pDialog.isShowing())
				pDialog.dismiss();
			if (upflag == true) {

				// The next document id is max plus one, with 0 for an empty table, e.g. max 41
				// gives 42 and no rows gives 1.
				Cursor data = dbgestion
						.getData(db,
								"select case when  max(docu_iddocu) is null then 0 else  max(docu_iddocu) end as id from gen_documentos ");
				data.moveToFirst();
				String id = String.valueOf(Integer.parseInt(data
						.getString(data.getColumnIndex("id"))) + 1);
				data.close();

				EditText nombre = (EditText) findViewById(R.id.nombrefile);
				// single quotes doubled so the name stays inside the SQL literal
				String nombreSql = nombre.getText().toString().replace("'", "''");
				// sqlEscapeString returns the value already wrapped in single quotes, so these
				// values are inserted without added quotes, unlike nombreSql.
				String rutaSql = DatabaseUtils.sqlEscapeString(ruta);
				String clienSql = DatabaseUtils.sqlEscapeString(parametros.get(
						"clien_idclien").toString());
				String sqlString = "";

				// Column order is id, seller code, client, name, server file URL, local path, last
				// column. H stores clien_idclien third and null last; G stores null third and the
				// id last.
				if (parametros.getString("opcion").toString().equals("H")) {
					// The server copy is expected under Datos/ at the host root for H and under
					// Datos/gastos/ for G.
					String archivo = host() + "Datos/" + name;
					sqlString = "insert into gen_documentos VALUES(" + id
							+ "," + conf.getCodigo() + ","
							+ clienSql + ",'"
							+ nombreSql + "'," + DatabaseUtils.sqlEscapeString(archivo) + ","
							+ rutaSql + "," + "null" + ")" + ";";

				} else {
					if (parametros.getString("opcion").toString().equals("G")) {
						String archivo = host() + "Datos/gastos/"
								+ name;
						sqlString = "insert into gen_documentos VALUES(" + id
								+ "," + conf.getCodigo() + "," + "null" + ",'"
								+ nombreSql + "'," + DatabaseUtils.sqlEscapeString(archivo) + ","
								+ rutaSql + ","
								+ clienSql + ")"
								+ ";";

					}

				}
				// The user is sent back only after this insert, with the same extras as the Atras
				// menu item.
				dbgestion.insert(db, sqlString);

				Toast.makeText(getApplicationContext(),
						"Carga Completa", Toast.LENGTH_LONG).show();

				Intent i;
				if (parametros.getString("opcion").toString().equals("H")) {
					i = new Intent(AdjuntoActivity.this, HomeActivityOff.class);
				} else {
					i = new Intent(AdjuntoActivity.this,
							egresosActivityOff.class);
				}
				i.putExtra("vend_idvend", conf.getCodigo());
				i.putExtra("max", parametros.getString("max"));
				i.putExtra("aplicar", parametros.getString("aplicar"));
				i.putExtra("mensaje", "access");
				i.putExtra("timer", "");
				i.putExtra("msjadmin", "");
				i.putExtra("vrf", "0");
				startActivity(i);
				overridePendingTransition(R.layout.fade_in, R.layout.fade_out);
				finish();

			} else {
				// On failure the user stays on this screen with a message chosen by opcion, and
				// the upload button stays hidden.
				if (parametros.getString("opcion").toString().equals("H")) {
					Toast.makeText(
							getApplicationContext(),
							"Debe Sincronizar la Venta Nueva!!",
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(
							getApplicationContext(),
							"Debe Sincronizar el Gasto!!",
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Uses post so the capture runs after the ImageView has been laid out and drawn with the new
	 * bitmap.
	 */
	public void print(final String name) {

		imagev = (ImageView) findViewById(R.id.imagen);
		imagev.post(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = captureScreen(AdjuntoActivity.this.imagev);
				if (bitmap != null) {
					try {
						saveImage(bitmap, name);

					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Renders a view into an ARGB_8888 bitmap of its current size; a null view, or a failure such
	 * as zero width, yields null and only a log line.
	 */
	public static Bitmap captureScreen(View v) {

		Bitmap screenshot = null;
		try {

			if (v != null) {

				screenshot = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
						Config.ARGB_8888);
				Canvas canvas = new Canvas(screenshot);
				v.draw(canvas);
			}

		} catch (Exception e) {
			Log.d("ScreenShotActivity",
					"Failed to capture screenshot because:" + e.getMessage());
		}

		return screenshot;
	}

	/**
	 * Writes the bitmap as a quality-100 JPEG to Fotos/name under the app's external files folder,
	 * creating Fotos if absent. ruta is assigned before the write, so it is set even if the write
	 * then fails.
	 */
	public void saveImage(Bitmap finalBitmap, String name) throws IOException {

		String root = getExternalFilesDir(null).getAbsolutePath();

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

		if (Environment.getExternalStorageDirectory() != null) {
			File mediaStorageDir = new File(root + "/Fotos");
			if (!mediaStorageDir.exists()) {
				mediaStorageDir.mkdirs();
			}
		}

		File file = new File(root + "/Fotos/" + name);
		ruta = root
				+ "/Fotos/" + name;

		file.createNewFile();

		FileOutputStream fo = new FileOutputStream(file);
		fo.write(bytes.toByteArray());
		fo.close();

	}

	// the server's root, from the host of the Url setting
	private String host() {
		Uri url = Uri.parse(conf.getUrl());
		return url.getScheme() + "://" + url.getAuthority() + "/";
	}

	public SQLiteDatabase InitializeSQLCipher(String password) {

		SQLiteDatabase database = null;
		try {
			// The native libraries must load before any open; on SQLiteException the method logs
			// and returns null.
			SQLiteDatabase.loadLibs(this);
			database = SQLiteDatabase.openOrCreateDatabase(
					this.getDatabasePath("smartpay.db"), password, null);
		} catch (SQLiteException e) {
			Log.i("", "Error msj!" + e.getCause());
		}
		return database;
	}

	public class Online extends AsyncTask<Void, Void, Boolean> {

		private Activity context;

		Online(Activity context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// The ping URL answers "10" when the server is reachable
			boolean internet = false;
			try {

				// getContents returns an empty string on any failure, so only a body that reads
				// exactly 10 after its lines are joined counts as online.
				if (getContents(conf.getPing()).equals("10")) {
					internet = true;
				}

			} catch (Exception e) {

				Log.d("", "Error: could not connect to host ");

			}

			return internet;

		}

		@Override
		public void onPostExecute(Boolean result) {
			super.onPostExecute(result);

		}

	}

	/**
	 * Fetches a URL body with 3-second connect and read timeouts; malformed URLs and I/O errors
	 * both return an empty string.
	 */
	public static String getContents(String url) {
		String html = "";
		try {
			URLConnection conexion = new URL(url).openConnection();
			conexion.setConnectTimeout(3000);
			conexion.setReadTimeout(3000);
			html = convertStreamToString(conexion.getInputStream());
		} catch (MalformedURLException e) {
			System.out.println("MALFORMED URL EXCEPTION");
		} catch (IOException e) {
			System.out.println("MALFORMED URL EXCEPTION");
		}
		return html;
	}

	/**
	 * Joins lines with no separator, so a body of 10 followed by a newline reads as 10; the input
	 * stream is closed in finally even after a read error.
	 */
	private static String convertStreamToString(InputStream inputStream)
			throws UnsupportedEncodingException {
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(inputStream, "UTF-8"));
		StringBuilder stringBuilder = new StringBuilder();
		String line = null;
		try {
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return stringBuilder.toString();
	}

	public boolean isWiFiConnected() {
		// Below API 29 the adapter state and the network id decide, where -1 means no access point
		// has been joined.
		if (Build.VERSION.SDK_INT < 29) {
			WifiManager wifiManager = (WifiManager) getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null && wifiManager.isWifiEnabled()) {
				// Wi-Fi adapter is ON
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if (wifiInfo != null && wifiInfo.getNetworkId() == -1) {
					return false; // Not connected to an access point
				}
				return true; // Connected to an access point
			} else {
				return false; // Wi-Fi adapter is OFF
			}
		} else {
			try {
				// From API 29 the active network must be of type WIFI and connected; a null active
				// network throws inside the try and the method returns false.
				NetworkInfo ni = ((ConnectivityManager) this.getSystemService(
						Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				if (ni.getTypeName().toString().equals("WIFI") && ni.isConnected()) {
					return true;
				}
			} catch (Exception e) {
			}
			return false;
		}

	}
}

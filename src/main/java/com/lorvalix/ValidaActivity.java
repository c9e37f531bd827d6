/*
 * Shows a closing summary that compares local and server totals passed in through the launching
 * Intent, then saves the on-screen layout as a PNG and uploads it over FTP in the background.
 * onCreate splits the "respuesta" and "respuestalocal" extras on '&' into detalle and
 * detallelocal, fills the labels, shows a confirmation dialog chosen by detalle[0], and calls
 * print(). print() waits for layout, captures and saves the image (which sets ruta and archivo),
 * and starts cargaFtp only when a network is connected. cargaFtp connects, uploads and disconnects
 * through the shared mFTPClient and reports the outcome on the UI thread. The close button hands
 * control to salir(), which picks the next screen from detalle[0].
 */
package com.lorvalix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class ValidaActivity extends ActionBarActivity {
	/**
	 * A new client is created by each ftpConnect call and then used by ftpUpload and
	 * ftpDisconnect, so connect must run first; it is null until then.
	 */
	public FTPClient mFTPClient = null;
	private Bitmap myBitmap;
	private RelativeLayout relativeLayout;
	private Bundle parametros;
	private String estado;
	/**
	 * Server response fields; index 0 is the status code, where "0" means success, and indexes 1
	 * to 6 fill the server column.
	 */
	private String[] detalle;
	/**
	 * Local response fields; indexes 1 to 7 fill the local column.
	 */
	private String[] detallelocal;
	AlertDialog.Builder dlgconfirma;
	private Configuracion conf;
	/**
	 * Written by cargaFtp on its background thread and read in onPostExecute on the UI thread.
	 */
	private boolean resp;
	/**
	 * Full path of the saved PNG; ruta and archivo are both set by saveImage and read by cargaFtp,
	 * so saving must finish before the upload starts.
	 */
	private String ruta;
	private String archivo;
	private ImageView image;
	private TextView tvadvertencia;
	private Toast advertencia;
	/**
	 * max and aplicar are only forwarded to ResumeActivityOff by salir().
	 */
	private String max;
	private String aplicar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.mipmap.barra);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

		Drawable myDrawable = new ColorDrawable(Color.parseColor("#c0c0c0"));
		actionBar.setBackgroundDrawable(myDrawable);
		setContentView(R.layout.activity_valida);

		conf = new Configuracion(this);
		getSupportActionBar().setTitle(" ::" + conf.getServer() + ":.");

		parametros = this.getIntent().getExtras();
		// split("&") drops trailing empty fields, so "0&10&2&3&4&5&6" yields seven entries, with
		// detalle[0] = "0" and detalle[6] = "6"; a shorter response makes the index reads below
		// throw.
		detalle = parametros.getString("respuesta").split("&");
		// Only "C" counts as correct; any other value shows "Inconsistente".
		if (parametros.getString("estado").equals("C")) {
			estado = "Correcta";
		} else {
			estado = "Inconsistente";
		}

		detallelocal = parametros.getString("respuestalocal").split("&");

		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.toast_layout, null);
		View root = layout.findViewById(R.id.toast_layout_root);

		image = (ImageView) layout.findViewById(R.id.image);
		tvadvertencia = (TextView) layout.findViewById(R.id.text);

		// One custom toast serves both the offline and the success messages; its image and text
		// views are changed before each show.
		advertencia = new Toast(this);

		advertencia.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		advertencia.setGravity(Gravity.CENTER, 0, 0);
		advertencia.setDuration(Toast.LENGTH_LONG);
		advertencia.setView(root);

		TextView txtestado = (TextView) findViewById(R.id.estadovalida);
		txtestado.setText(estado);

		TextView txttitulo = (TextView) findViewById(R.id.txttitulo);
		txttitulo.setText(parametros.getString("vendedor").toString());

		TextView txtfecha = (TextView) findViewById(R.id.txtfecha);
		txtfecha.setText(parametros.getString("fechainicial").toString());

		// The comparison rows are filled only when usua_info is "N"; otherwise those labels keep
		// their layout defaults.
		if (parametros.getString("usua_info").toString().equals("N")) {
			TextView txtcaja = (TextView) findViewById(R.id.txtcaja);
			txtcaja.setText(parametros.getString("cajainicial").toString());
			TextView tatalventasnuevaslocal = (TextView) findViewById(R.id.tatalventasnuevaslocal);
			tatalventasnuevaslocal.setText(detallelocal[1]);

			TextView tatalventasnuevasserver = (TextView) findViewById(R.id.tatalventasnuevasserver);
			tatalventasnuevasserver.setText(detalle[1]);

			TextView tatalventaslocal = (TextView) findViewById(R.id.tatalventaslocal);
			tatalventaslocal.setText(detallelocal[5]);

			TextView tatalventasserver = (TextView) findViewById(R.id.tatalventasserver);
			tatalventasserver.setText(detalle[5]);

			TextView tatalretiroslocal = (TextView) findViewById(R.id.tatalretiroslocal);
			tatalretiroslocal.setText(detallelocal[7]);

			TextView tatalretiroslocalf = (TextView) findViewById(R.id.tatalretiroslocal);
			tatalretiroslocalf.setText(detallelocal[7]);

			TextView tatalegresoslocal = (TextView) findViewById(R.id.tatalegresoslocal);
			tatalegresoslocal.setText(detallelocal[2]);

			TextView tatalegresosserver = (TextView) findViewById(R.id.tatalegresosserver);
			tatalegresosserver.setText(detalle[2]);

			TextView tatalingresoslocal = (TextView) findViewById(R.id.tatalingresoslocal);
			tatalingresoslocal.setText(detallelocal[3]);

			TextView tatalingresosserver = (TextView) findViewById(R.id.tatalingresosserver);
			tatalingresosserver.setText(detalle[3]);

			TextView tatalrecaudolocal = (TextView) findViewById(R.id.tatalrecaudolocal);
			tatalrecaudolocal.setText(detallelocal[4]);

			TextView tatalrecaudoserver = (TextView) findViewById(R.id.tatalrecaudoserver);
			tatalrecaudoserver.setText(detalle[4]);

			TextView tatalsaldolocal = (TextView) findViewById(R.id.tatalsaldolocal);
			tatalsaldolocal.setText(detallelocal[6]);

			TextView tatalsaldoserver = (TextView) findViewById(R.id.tatalsaldoserver);
			tatalsaldoserver.setText(detalle[6]);
		}

		max = parametros.getString("max").toString();
		aplicar = parametros.getString("aplicar").toString();
		String message = "";
		// Any status other than "0", including an empty first field, shows the server
		// inconsistency message.
		if (detalle[0].equals("0")) {
			message = "Cierre y Sincronizaci" + (char) 243 + "n Correcta";
		} else {
			message = "Error Inconsistencia de Datos en el Servidor";
		}
		dlgconfirma = new AlertDialog.Builder(this);

		dlgconfirma.setTitle("Confirmaci" + (char) 243 + "n");
		dlgconfirma.setMessage(message);
		// The dialog cannot be dismissed by back or an outside touch; the empty Aceptar listener
		// just lets the button close it.
		dlgconfirma.setCancelable(false);
		dlgconfirma.setIcon(R.drawable.alert);
		dlgconfirma.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dlgconfirma.show();
		Button btcerrar = (Button) findViewById(R.id.btatrast);
		btcerrar.setOnClickListener(btcerrarclick);
		print();
	}

	public void print() {
		relativeLayout = (RelativeLayout) findViewById(R.id.pantalla);
		// post runs the capture after the pending layout pass, so the measured width and height
		// are set; captured directly in onCreate the size would be zero and captureScreen would
		// return null.
		relativeLayout.post(new Runnable() {
			public void run() {
				myBitmap = captureScreen(relativeLayout);
				try {
					// A null capture skips both saving and uploading, and no message is shown.
					if (myBitmap != null) {
						saveImage(myBitmap);
						cargaFtp upload = null;
						if (checkNetworkStatus(ValidaActivity.this)) {
							upload = new cargaFtp(ValidaActivity.this);
							upload.execute();
						} else {
							image.setImageResource(R.drawable.offline);
							tvadvertencia.setText("Sin Acceso a Internet");
							advertencia.show();
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	// Desconectar de servidor ftp
	public boolean ftpDisconnect() {
		// Any exception, including a null client when no connect ever ran, is logged and reported
		// as false.
		try {
			mFTPClient.logout();
			mFTPClient.disconnect();
			return true;
		} catch (Exception e) {
			Log.d("", "Error occurred while disconnecting from ftp server.");
		}

		return false;
	}

	// Transferir archivo al servidor ftp
	public boolean ftpUpload(String srcFilePath, String desFileName, String desDirectory) {
		boolean status = false;
		FileInputStream srcFileStream = null;
		try {
			srcFileStream = new FileInputStream(srcFilePath);
			// Directory and name are joined directly, so desDirectory must end with "/"; for
			// server "Norte" and archivo "7-42.png" the remote path is "norte/7-42.png".
			status = mFTPClient.storeFile(desDirectory + desFileName, srcFileStream);
			return status;
		} catch (Exception e) {
			Log.d("", "upload failed");
		} finally {
			try {
				// The local stream is closed on every path, whether storeFile succeeded, returned
				// false or threw.
				if (srcFileStream != null) srcFileStream.close();
			} catch (IOException e) {
			}
		}

		return status;
	}

	// Conectar al servidor ftp
	public boolean ftpConnect(String host, String username, String password, int port) {
		try {
			mFTPClient = new FTPClient();
			mFTPClient.connect(host, port);
			// Login is tried only after a positive reply to the connect; binary mode keeps the PNG
			// bytes unchanged, and passive mode has the device open the data connection.
			if (FTPReply.isPositiveCompletion(mFTPClient.getReplyCode())) {
				boolean status = mFTPClient.login(username, password);
				mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);
				mFTPClient.enterLocalPassiveMode();
				// The login result decides the return value.
				return status;
			}
		} catch (Exception e) {
			Log.d("", "Error: could not connect to host " + host);
		}
		return false;
	}

	public static Bitmap captureScreen(View v) {
		Bitmap screenshot = null;
		try {
			if (v != null) {
				// A view with zero measured size makes createBitmap throw; the catch logs it and
				// the method returns null.
				screenshot = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(screenshot);
				v.draw(canvas);
			}
		} catch (Exception e) {
			Log.d("ScreenShotActivity", "Failed to capture screenshot because:" + e.getMessage());
		}

		return screenshot;
	}

	public void saveImage(Bitmap bitmap) throws IOException {
		String root = getExternalFilesDir(null).getAbsolutePath();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 40, bytes);

		// The name is codigo-sald_idsald.png, so code "7" with sald_idsald "42" gives "7-42.png";
		// repeating the same pair reuses the file, and FileOutputStream overwrites its contents.
		File file = new File(root + File.separator + conf.getCodigo() + "-" + parametros.getString("sald_idsald").toString() + ".png");

		ruta = root + File.separator + conf.getCodigo() + "-" + parametros.getString("sald_idsald").toString() + ".png";
		archivo = conf.getCodigo() + "-" + parametros.getString("sald_idsald").toString() + ".png";

		// createNewFile returns false without error when the file already exists, and writing
		// continues.
		file.createNewFile();
		FileOutputStream fo = new FileOutputStream(file);
		fo.write(bytes.toByteArray());
		fo.close();
	}

	OnClickListener btcerrarclick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			salir();
		}
	};

	public void salir() {
		// A nonzero status opens ResumeActivityOff with the forwarded extras; status "0" returns
		// to the login screen through login().
		if (!detalle[0].equals("0")) {
			Intent intent = new Intent(this, ResumeActivityOff.class);
			intent.putExtra("mensaje", "access");
			intent.putExtra("max", max);
			intent.putExtra("vend_idvend", parametros.getString("vend_idvend").toString());
			intent.putExtra("aplicar", aplicar);
			intent.putExtra("msjadmin", "");
			intent.putExtra("vrf", "0");
			startActivity(intent);
			finish();
		} else {
			if (detalle[0].equals("0")) {
				login();
			}
		}
	}

	/**
	 * Reports true when any network of any type is in the CONNECTED state, not only mobile data.
	 */
	public boolean checkNetworkStatus(Context context) {
		boolean mobileAvailable = false;

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] networkInfo = cm.getAllNetworkInfo();
		for (int i = 0; i < networkInfo.length; i++) {
			if (networkInfo[i].getState() == android.net.NetworkInfo.State.CONNECTED) {
				mobileAvailable = true;
			}
		}

		return mobileAvailable;
	}

	// Activity Async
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
			Boolean mensaje;
			try {
				String resultado = getContents(conf.getPing());
				// getContents returns "" on failure, and line breaks are dropped, so a body of
				// "10\n" still matches while an unreachable host gives false.
				if (resultado.equals("10")) {
					mensaje = true;
				} else {
					mensaje = false;
				}
			} catch (Exception e) {
				Log.d("", "Error: could not connect to host ");
				mensaje = false;
			}
			return mensaje;
		}

		@Override
		public void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Any malformed URL or I/O error is printed and turned into an empty string instead of an
	 * exception.
	 */
	public static String getContents(String url) {
		String response = "";
		try {
			URL myURL = new URL(url);
			URLConnection myURLConnection = myURL.openConnection();
			InputStream in = myURLConnection.getInputStream();
			response = convertStreamToString(in);
		} catch (MalformedURLException e) {
			System.out.println("MALFORMED URL EXCEPTION");
		} catch (IOException e) {
			System.out.println("MALFORMED URL EXCEPTION");
		}

		return response;
	}

	/**
	 * Lines are appended without separators, and the input stream is closed in finally whether or
	 * not reading failed.
	 */
	private static String convertStreamToString(InputStream is) throws UnsupportedEncodingException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is,
				"UTF-8"));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Runs connect, upload and disconnect in that order on a worker thread, then shows the result
	 * on the UI thread.
	 */
	private class cargaFtp extends AsyncTask<String, Void, Object> {
		private Activity context;

		cargaFtp(Activity context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params) {
			// Port 21 is fixed; if the connect or login fails, the upload that follows fails too,
			// resp ends false and the failure toast is shown.
			ftpConnect(conf.getFtp(), conf.getUserFtp(), conf.getPassFtp(), 21);
			resp = ftpUpload(ruta, archivo, conf.getServer().toLowerCase() + "/");
			ftpDisconnect();
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Both branches attach the listener and make the close button visible, so the user can
			// leave after a failed upload as well as a good one.
			if (resp) {
				image.setImageResource(R.drawable.ok);
				tvadvertencia.setText("Resumen de Liquidaci" + (char) 243 + "n Cargado Correctamente");
				advertencia.show();
				Button btcerrar = (Button) findViewById(R.id.btatrast);
				btcerrar.setOnClickListener(btcerrarclick);
				btcerrar.setVisibility(View.VISIBLE);
			} else {
				Toast.makeText(ValidaActivity.this, "Falla en la Carga", Toast.LENGTH_LONG).show();
				Button btcerrar = (Button) findViewById(R.id.btatrast);
				btcerrar.setOnClickListener(btcerrarclick);
				btcerrar.setVisibility(View.VISIBLE);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * finish() removes this screen, so pressing back from MainActivity does not return to it.
	 */
	public void login() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("mensaje", "accesscierre");
		startActivity(intent);
		finish();
	}
}

/*
 * Shows a vendor's configuration flags, read from one row of the encrypted local table
 * gen_usuario, and lets the user refresh them from the server or ask the server to link this
 * device's id. onCreate must run first: it opens the SQLCipher database, reads the row for the
 * vend_idvend extra, fills the labels, and sets imei and idvend1 for the later requests.
 * Configuraciones and Autorizacion each check connectivity, show a progress dialog and post a form
 * through addToQueue; their Volley callbacks report through the shared custom toast.
 * Configuraciones writes the returned values back to gen_usuario, sys_codigos and sys_ws and
 * refreshes the same labels. salir returns to ResumeActivityOff with the extras it was started
 * with.
 */
package com.lorvalix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParametrosActivity extends ActionBarActivity {
	/**
	 * Custom toast built in onCreate from toast_layout; image and tvadvertencia are its icon and
	 * text, and every caller sets both before show() because the toast keeps whatever was set
	 * last.
	 */
	private Toast advertencia;
	private TextView tvadvertencia;
	private ImageView image;
	/**
	 * Hold the last parsed server response; each callback overwrites them, so they carry no
	 * meaning between requests.
	 */
	private JSONObject jsonObject;
	private JSONArray array = null;
	private VolleyS volley;
	protected RequestQueue fRequestQueue;
	/**
	 * Shown just before a request is queued and dismissed in both the success and the error
	 * listener of that request.
	 */
	private ProgressDialog dlg;
	/**
	 * Cursor on the vendor's gen_usuario row; onCreate reads every label from its first row.
	 */
	Cursor vendgps = null;
	private Context context;
	/**
	 * Device id sent with the authorization request; it holds either the telephony id or the
	 * hardware-derived UUID built in onCreate.
	 */
	private String imei = "";
	private Dbgestion dbgestion;
	private Bundle parametros;
	private Configuracion conf;
	private SQLiteDatabase db;
	 /**
	  * max and aplicar are copied from the starting intent only to be handed back unchanged in
	  * salir; idvend1 is the "vendor-key" string posted by Configuraciones.
	  */
	 private String max, aplicar, idvend1;
	AlertDialog.Builder dlgsincrocerrado, dlgconfirma, dlgaplica, dlgimei;

	/**
	 * Builds the screen in a fixed order: action bar and toast, then Configuracion (needed for the
	 * title, the database key and later URLs), then the device id, then the database, and only
	 * then the extras and the cursor that fill the labels.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.mipmap.barra);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		// The subtitle is set through Html.fromHtml so the font tag gives it its own color on the
		// gray bar.
		actionBar.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#c0c0c0")));
		actionBar.setSubtitle(Html
				.fromHtml("<font color='#250054'>Configuraciones</font>"));
		setContentView(R.layout.activity_parametros);
		context = ParametrosActivity.this;
		LayoutInflater inflater = LayoutInflater.from(ParametrosActivity.this);
		// The toast view is inflated with no parent; only its root is given to the Toast, and the
		// image and text views are kept so later calls can change them.
		View layout = inflater.inflate(R.layout.toast_layout, null);
		View layout_root = (View) layout.findViewById(R.id.toast_layout_root);
		image = (ImageView) layout.findViewById(R.id.image);
		tvadvertencia = (TextView) layout.findViewById(R.id.text);
		// ---------------- advertencia-------------
		advertencia = new Toast(ParametrosActivity.this);
		advertencia.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		advertencia.setGravity(Gravity.CENTER, 0, 0);
		// LENGTH_LONG applies to every message shown through this shared toast.
		advertencia.setDuration(Toast.LENGTH_LONG);
		advertencia.setView(layout_root);

		conf = new Configuracion(ParametrosActivity.this);
		// Title shows the server name from Configuracion, e.g. a server "prod" gives " ::prod:.".
		actionBar.setTitle(" ::" + conf.getServer() + ":.");

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// The permission check avoids asking for the id without READ_PHONE_STATE; any exception
		// from getDeviceId is only logged and imei stays "", which sends control to the fallback
		// below.
		try {
			// Sin permiso de lectura del telefono se usa el serial generado abajo
			if (ActivityCompat.checkSelfPermission(this,
					Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				// getDeviceId may return null, which the fallback test below also covers.
				imei = telephonyManager.getDeviceId();
			}
		} catch (Exception ex) {
			Log.i("", "Error emei!" + ex.getMessage());
		}

		// En caso de no poder leer el IMEI genera el serial único en base al
		// hardware
		if (imei == null || imei.isEmpty()) {
			// Because the expression starts with a String, each "length % 10" is appended as one
			// digit rather than added, giving "35" plus 12 digits; e.g. a BRAND of length 6
			// contributes the digit 6 and a MODEL of length 12 contributes 2.
			String devIDShort = "35" + // we make this look like a valid IMEI
					Build.BOARD.length() % 10 + Build.BRAND.length() % 10
					+ Build.DEVICE.length() % 10 + Build.DISPLAY.length() % 10
					+ Build.HOST.length() % 10 + Build.ID.length() % 10
					+ Build.MANUFACTURER.length() % 10
					+ Build.MODEL.length() % 10
					+ Build.PRODUCT.length() % 10 + Build.TAGS.length() % 10
					+ Build.TYPE.length() % 10 + Build.USER.length() % 10;
			// getRadioVersion can return null; Objects.hashCode turns null into 0 so the UUID
			// below can still be built.
			String serial = Build.getRadioVersion();
			// The int hash of the digit string becomes the high 64 bits and the radio-version hash
			// the low 64 bits, so the same hardware yields the same UUID text on every run without
			// any stored state.
			imei = new UUID(devIDShort.hashCode(), Objects.hashCode(serial))
					.toString();
		}
		// The request queue comes from the shared VolleyS instance, tied to the application
		// context rather than to this activity.
		volley = VolleyS.getInstance(getApplicationContext());
		fRequestQueue = volley.getRequestQueue();
		// The key comes from Configuracion; InitializeSQLCipher returns null if the database
		// cannot be opened, and every later query uses this handle.
		db = InitializeSQLCipher(conf.getDbkey());
		dbgestion = new Dbgestion();// SQLiteCipher DB
		// The starting intent must carry the extras max, aplicar and vend_idvend; getString
		// returns null for a missing key, and calling toString on it throws.
		parametros = getIntent().getExtras();
		max = parametros.getString("max").toString();
		aplicar = parametros.getString("aplicar").toString();

		// Selects the vendor row by vend_idvend, concatened unquoted into the SQL, so the value
		// must be numeric text.
		vendgps = dbgestion.getData(
				db,
				"select * from gen_usuario where usua_idvend="
						+ parametros.get("vend_idvend").toString());
		// Only the first row is used. The labels below follow one rule: a flag equal to "N" reads
		// "Inactivo", any other value "Activo"; flags with a limit append it, e.g. usua_ventmax
		// "S" with usua_max "500" gives "Activo (500)". usua_wifi "N" reads "Datos+Wifi",
		// usua_frecue "S" reads "Solo Diario", and usua_movil and usua_numcuotas are shown as
		// stored.
		vendgps.moveToFirst();

		((TextView) findViewById(R.id.usua_gps)).setText(vendgps.getString(
				vendgps.getColumnIndex("usua_gps")).equals("N") ? "Inactivo"
				: "Activo");
		((TextView) findViewById(R.id.usua_aplicar)).setText(vendgps.getString(
				vendgps.getColumnIndex("usua_aplicar")).equals("N") ? "Inactivo"
				: "Activo");
		((TextView) findViewById(R.id.usua_aplazar)).setText(vendgps.getString(
				vendgps.getColumnIndex("usua_aplazar")).equals("N") ? "Inactivo"
				: "Activo");
		((TextView) findViewById(R.id.usua_validadoc)).setText(vendgps
				.getString(vendgps.getColumnIndex("usua_validadoc")).equals("N") ? "Inactivo"
				: "Activo");
		((TextView) findViewById(R.id.usua_log)).setText(vendgps.getString(
				vendgps.getColumnIndex("usua_log")).equals("N") ? "Inactivo"
				: "Activo");
		((TextView) findViewById(R.id.usua_updatemovil))
				.setText(vendgps.getString(
						vendgps.getColumnIndex("usua_updatemovil")).equals(
						"N") ? "Inactivo" : "Activo");
		((TextView) findViewById(R.id.usua_dir)).setText(vendgps.getString(
				vendgps.getColumnIndex("usua_dir")).equals("N") ? "Inactivo"
				: "Activo");
        ((TextView) findViewById(R.id.usua_ventmax))
                .setText(
                        vendgps.getString(vendgps.getColumnIndex("usua_ventmax"))
                                .equals("N") ? "Inactivo"
                                : "Activo (" +  vendgps.getString(vendgps.getColumnIndex("usua_max")).toString() + ")");
        ((TextView) findViewById(R.id.usua_movil)).setText(vendgps
				.getString(vendgps.getColumnIndex("usua_movil")));
        ((TextView) findViewById(R.id.usua_gastmax))
				.setText(vendgps.getString(
						vendgps.getColumnIndex("usua_gastos")).equals("N") ? "Inactivo"
						: "Activo (" +  vendgps.getString(vendgps.getColumnIndex("usua_gastmax")).toString() + ")");
        ((TextView) findViewById(R.id.usua_ingrmax))
				.setText(vendgps.getString(
						vendgps.getColumnIndex("usua_ingr")).equals("N") ? "Inactivo"
						: "Activo (" +  vendgps.getString(vendgps.getColumnIndex("usua_ingrmax")).toString() + ")");
        ((TextView) findViewById(R.id.usua_numcuotas)).setText(vendgps
				.getString(vendgps.getColumnIndex("usua_numcuotas")).toString());
        ((TextView) findViewById(R.id.usua_sancuo))
				.setText(vendgps.getString(
						vendgps.getColumnIndex("usua_sancuo")).equals("N") ? "Inactivo"
						: "Activo (" +  vendgps.getString(vendgps.getColumnIndex("usua_maxcuotas")).toString() + ")");
        ((TextView) findViewById(R.id.usua_wifi))
                .setText(vendgps.getString(vendgps.getColumnIndex("usua_wifi"))
                                .equals("N") ? "Datos+Wifi" : "Wifi");
        ((TextView) findViewById(R.id.usua_frecue))
                .setText(vendgps.getString(vendgps.getColumnIndex("usua_frecue"))
                        .equals("S") ? "Solo Diario" : "Todas");
        ((TextView) findViewById(R.id.usua_delcuotas))
				.setText(vendgps.getString(vendgps.getColumnIndex("usua_delcuotas"))
						.equals("N") ? "Inactivo" : "Activo");
        ((TextView) findViewById(R.id.usua_info))
				.setText(vendgps.getString(vendgps.getColumnIndex("usua_info"))
						.equals("N") ? "Inactivo" : "Activo");
        ((TextView) findViewById(R.id.usua_sigdia))
				.setText(vendgps.getString(vendgps.getColumnIndex("usua_sigdia"))
						.equals("N") ? "Inactivo" : "Activo");
        ((TextView) findViewById(R.id.usua_print))
                .setText(vendgps.getString(vendgps.getColumnIndex("usua_print"))
                        .equals("N") ? "Inactivo" : "Activo");
        ((TextView) findViewById(R.id.usua_online))
				.setText(vendgps.getString(vendgps.getColumnIndex("usua_online"))
						.equals("N") ? "Inactivo" : "Activo");
        ((TextView) findViewById(R.id.usua_valida))
				.setText(vendgps.getString(vendgps.getColumnIndex("usua_valida"))
						.equals("N") ? "Inactivo" : "Activo");
        ((TextView) findViewById(R.id.usua_cuotdia))
				.setText(vendgps.getString(vendgps.getColumnIndex("usua_cuotdia"))
						.equals("N") ? "Inactivo" : "Activo (" + vendgps.getString(vendgps.getColumnIndex("usua_maxcuotdia")).toString() + ")");
        // Joins the vendor id and the stored usua_clave with a dash, e.g. vendor 12 with key "ab"
        // gives "12-ab", which Configuraciones posts as idvendparametros.
        idvend1 = parametros.get("vend_idvend").toString() + "-" + vendgps.getString(vendgps.getColumnIndex("usua_clave"));
	}

	/**
	 * Asks for an access code in a dialog; only a non-blank entry that matches conf.getClave()
	 * after trimming starts Autorizacion, otherwise the field is cleared and the toast explains
	 * why.
	 */
	public void imei(View v) {
		LayoutInflater inflater = LayoutInflater
				.from(ParametrosActivity.this);
		View promptView = inflater.inflate(R.layout.codigo, null);
		final EditText clave = (EditText) promptView.findViewById(R.id.editTextDialogUserInput);
		// setup a dialog window
		AlertDialog.Builder builder = new AlertDialog.Builder(
				ParametrosActivity.this);
		// setCancelable(false) below means the dialog closes only through its two buttons, not the
		// back key.
		builder.setView(promptView);
		// if button is clicked, close the custom dialog
		builder.setCancelable(false).setPositiveButton(
				"Solicitar Asociación Imei",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The blank test comes first so an empty entry gets "Ingrese Codigo"
						// instead of being reported as a wrong code.
						if (!clave.getText().toString().trim()
								.equalsIgnoreCase("")) {
							// The comparison is case-sensitive and ignores surrounding spaces on
							// both sides, e.g. " 1234 " matches a stored "1234".
							if (conf.getClave().trim()
									.equals(clave.getText().toString().trim())) {
								Autorizacion();
							} else {
								// The dialog itself still closes, as AlertDialog buttons dismiss
								// it, so the user has to open it again to retry.
								clave.setText("");
								image.setImageResource(R.drawable.alert);
								tvadvertencia.setText("Codigo Incorrecto!!!");
								advertencia.show();
							}

						} else {
							clave.setText("");
							image.setImageResource(R.drawable.alert);
							tvadvertencia.setText("Ingrese Codigo!!!");
							advertencia.show();
						}
					}
				}).setNegativeButton("Cancelar",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		// The builder is rebuilt on every call, so each tap gets a fresh dialog with an empty
		// field.
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Posts this device's id with the configured code and key to wsAutorizacion.php. A reply with
	 * status "200" carries a Registros array whose first record's exito decides the toast: "0"
	 * shows "Finalizando Solicitud", anything else "Fallo la Solicitud". A Volley error shows the
	 * offline toast instead.
	 */
	public void Autorizacion() {

		final String url = conf.getUrl() + "/ws/wsAutorizacion.php";

		try {
			// Tests only that some network is connected; server reachability is not checked here,
			// unlike in Configuraciones.
			if (checkNetworkStatus(ParametrosActivity.this)) {
				// The dialog is dismissed first thing in both listeners, so it closes whatever the
				// reply contains.
				dlg = ProgressDialog.show(ParametrosActivity.this, "",
						"Solicitando Autorización!!");
				StringRequest postRequest = new StringRequest(Request.Method.POST, url,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								dlg.dismiss(); // Cancelando el dialogo
								try {
									// A body that does not parse as JSON ends in the outer catch
									// with no message to the user.
									jsonObject = new JSONObject(response);
									String status = null;
									try {
										status = jsonObject.getString("status");
									} catch (JSONException e) {
									}
									// Only a status of "200" reaches the record check and
									// onConnectionFinished; any other status returns without a
									// toast.
									if (status.equals("200")) {
										try {
											// Registros arrives as a string holding a JSON array,
											// so it is read with getString and parsed a second
											// time.
											array = new JSONArray(jsonObject
													.getString("Registros"));
										} catch (JSONException e) {
											
										}
										try {
											// exito is compared as text, so a numeric 0 in the
											// JSON also matches because getString converts it to
											// "0".
											if (array.getJSONObject(0)
                                                    .getString("exito")
                                                    .toString()
                                                    .equals("0")) {
												Toast.makeText(
														ParametrosActivity.this,
														"Finalizando Solicitud",
														Toast.LENGTH_SHORT)
														.show();
											}
											else {
												Toast.makeText(
														ParametrosActivity.this,
														"Fallo la  Solicitud",
														Toast.LENGTH_SHORT)
														.show();
											}

										} catch (JSONException e) {
										
										}
										// Turns off the action bar progress indicator that
										// addToQueue turned on.
										onConnectionFinished();
									}
								} catch (JSONException e) {
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// Any Volley failure, including a timeout or an HTTP error code,
								// ends here with the same offline message.
								image.setImageResource(R.drawable.offline);
								tvadvertencia.setText("Fallo la Solicitud");
								advertencia.show();
								dlg.dismiss();
							}
						}) {
					@Override
					protected Map<String, String> getParams() {
						Map<String, String> params = new HashMap<String, String>();
						// The form field joins the configured code and key with a dash, e.g. code
						// 7 and key "1234" give "7-1234".
						params.put("idvendaut", conf.getCodigo()+"-" + conf.getClave());
						// imei was set in onCreate, either the telephony id or the derived UUID.
						params.put("imei", imei);
						return params;
					}

					@Override
					public Map<String, String> getHeaders()
							throws AuthFailureError {
						// The form content type matches how Volley encodes getParams into the POST
						// body.
						Map<String, String> params = new HashMap<String, String>();
						// Indicando el tipo de contenido a recibir.
						params.put("Content-Type",
								"application/x-www-form-urlencoded");
						// Aqui se pueden agregar más parametros
						return params;
					}

				};

				Response.ErrorListener errorListener = new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (error.networkResponse == null) {
							if (error.getClass().equals(TimeoutError.class)) {
								// Se muestra el mensaje en caso de que se caiga
								// la conexión con el servidor WCF o REST.
								System.out.println("Oops. Timeout error!");

							}
						}

					}
				};

				// Caching is disabled so every request reaches the server.
				postRequest.setShouldCache(false);
				// addToQueue sets the retry policy and tag and shows the progress indicator before
				// queuing.
				addToQueue(postRequest);

			} else {
				// No network connected at all; no request is made.
				image.setImageResource(R.drawable.offline);
				tvadvertencia.setText("Sin Acceso a Internet");
				advertencia.show();
			}

		} catch (Exception e) {
			Log.i("SQLite", "Nuevo registro error " + e.toString());
		}
	}

	/**
	 * Returns true when the statement yields at least one row; the cursor is closed on both paths.
	 */
	private boolean field_exists(SQLiteDatabase db, String statement) {

		Cursor c = db.rawQuery(statement, null);

		if (c != null && c.moveToFirst()) {
			c.close();
			return true;
		}
		c.close();
		return false;

	}

	/**
	 * Refreshes this vendor's settings from wsParametros2.php. After a connectivity check and a
	 * ping, it posts idvend1, stores the first returned record in gen_usuario, refreshes the
	 * labels only if that write succeeds, and then replaces the vendor's sys_ws rows and, when
	 * none exist yet, loads sys_codigos from SQL text in the same record.
	 */
	public void Configuraciones(View v) {
		final String url = conf.getUrl() + "/ws/wsParametros2.php";
		try {
			if (checkNetworkStatus(ParametrosActivity.this)) {
				// Stays false unless the ping task finishes within three seconds with a true
				// result.
				boolean valor = false;
				try {
					ParametrosActivity.Online onlin = new ParametrosActivity.Online(
							ParametrosActivity.this);
					// get with a timeout blocks the calling thread for up to 3 s; a
					// TimeoutException or any task failure is caught and leaves valor false.
					valor = onlin.execute().get(3, TimeUnit.SECONDS);
				} catch (Exception e) {
					System.out.println("error" + e.toString());
				}
				// A failed ping and no network show the same "Sin Acceso a Internet" toast.
				if (valor) {
					dlg = ProgressDialog.show(ParametrosActivity.this, "", "Sincronizando Configuraciones!!");
					StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
									 dlg.dismiss(); //Cancelando el dialogo
									 // This toast appears for any reply, before the status is
									 // looked at.
									 Toast.makeText(ParametrosActivity.this, "Finalizando Sincronizando",Toast.LENGTH_SHORT).show();
										try {
											jsonObject = new JSONObject(response);
											String status = null;
											try {
												status = jsonObject.getString("status");
											} catch (JSONException e) {
											}
											// Only status "200" is processed; other statuses end
											// silently after the toast above.
											if (status.equals("200")) {
												// Leyendo el Array del
												// JSon
												try {
													array = new JSONArray(
															jsonObject
																	.getString("Registros"));
												} catch (JSONException e) {
												}
												JSONObject json_data = null;
												
												try {
													// Only the first record of Registros is read.
													json_data = array
															.getJSONObject(0);
												} catch (JSONException e) {
												}
												try {
													// Builds one UPDATE from the record: text columns
													// are wrapped in single quotes, while usua_maxcuotas
													// and usua_max are placed unquoted as numbers; the
													// row is chosen by vend_idvend. A missing key in the
													// record throws JSONException and nothing is
													// written.
													String sql = "update gen_usuario set usua_validadoc='"+json_data.getString("usua_validadoc").toString()+"',usua_updatemovil='"+json_data.getString("usua_updatemovil").toString()+"',usua_log='"+json_data.getString("usua_log").toString()+"',usua_dir ='"+json_data.getString("usua_dir").toString()+"',usua_ventmax ='"+json_data.getString("usua_ventmax").toString()+"', usua_movil ='"+json_data.getString("usua_movil").toString()+"',usua_gastos ='"+json_data.getString("usua_gastos").toString()+"',usua_gastmax ='"+json_data.getString("usua_gastmax").toString()+"',usua_ingr ='"+json_data.getString("usua_ingr").toString()+"',usua_ingrmax ='"+json_data.getString("usua_ingrmax").toString()+"',usua_numcuotas ='"+json_data.getString("usua_numcuotas").toString()+"',usua_sancuo ='"+json_data.getString("usua_sancuo").toString()+"', usua_maxcuotas ="+json_data.getString("usua_maxcuotas").toString()+", usua_wifi ='"+json_data.getString("usua_wifi").toString()+"', usua_frecue ='"+json_data.getString("usua_frecue").toString()+"', usua_delcuotas='"+json_data.getString("usua_delcuotas").toString()+"', usua_aplicar ='"+json_data.getString("usua_aplicar").toString()+"', usua_aplazar ='"+json_data.getString("usua_aplazar").toString()+"', usua_gps ='"+json_data.getString("usua_gps").toString()+"', usua_max="+json_data.getString("usua_max").toString()+", usua_info='"+json_data.getString("usua_info").toString()+"', usua_sigdia='"+json_data.getString("usua_sigdia").toString()+"', usua_print='"+json_data.getString("usua_print").toString()+"', usua_online='"+json_data.getString("usua_online").toString()+"', usua_valida='"+json_data.getString("usua_valida").toString()+"', usua_cuotdia='"+json_data.getString("usua_cuotdia").toString()+"', usua_maxcuotdia='"+json_data.getString("usua_maxcuotdia").toString()+"' where usua_idvend="+parametros.get("vend_idvend").toString();
													// The result is a status string: this code treats
													// "0" as success and "1" as failure.
													String ve = dbgestion.insert(db,sql); 
													// The labels are refreshed from the same record only
													// after the write succeeds, so the screen matches
													// what is stored; they follow the same mapping used
													// in onCreate.
													if (ve.equals("0")) {
														// Actualizar campos
														((TextView) findViewById(R.id.usua_gps))
																.setText(json_data.getString("usua_gps").toString().equals("N") ? "Inactivo": "Activo");
														((TextView) findViewById(R.id.usua_aplicar))
																.setText(json_data.getString("usua_aplicar").toString().equals("N") ? "Inactivo": "Activo");
														((TextView) findViewById(R.id.usua_aplazar))
																.setText(json_data.getString("usua_aplazar").toString().equals("N") ? "Inactivo": "Activo");
														((TextView) findViewById(R.id.usua_validadoc))
																.setText(json_data.getString("usua_validadoc").toString().equals("N") ? "Inactivo": "Activo");
														((TextView) findViewById(R.id.usua_log))
																.setText(json_data.getString("usua_log").toString().equals("N") ? "Inactivo"	: "Activo");
														((TextView) findViewById(R.id.usua_updatemovil))
																.setText(json_data.getString("usua_updatemovil").toString().equals("N") ? "Inactivo"	: "Activo");
														((TextView) findViewById(R.id.usua_dir))
																.setText(json_data.getString("usua_dir").toString().equals("N") ? "Inactivo": "Activo");
														((TextView) findViewById(R.id.usua_ventmax))
																.setText(json_data.getString("usua_ventmax").toString().equals("N") ? "Inactivo": "Activo (" + json_data.getString("usua_max").toString() + ")");
														((TextView) findViewById(R.id.usua_movil))
																.setText(json_data.getString("usua_movil").toString());
														((TextView) findViewById(R.id.usua_gastmax))
																.setText(json_data.getString("usua_gastos").toString().equals("N") ? "Inactivo": "Activo (" + json_data.getString("usua_gastmax").toString() + ")");
														((TextView) findViewById(R.id.usua_ingrmax))
																.setText(json_data.getString("usua_ingr").toString().equals("N") ? "Inactivo"	:	"Activo (" + json_data.getString("usua_ingrmax").toString() + ")");
														((TextView) findViewById(R.id.usua_numcuotas))
																.setText(json_data.getString("usua_numcuotas").toString());
														((TextView) findViewById(R.id.usua_sancuo))
																.setText(json_data.getString("usua_sancuo").toString().equals("N") ? "Inactivo"	: "Activo (" + json_data.getString("usua_maxcuotas").toString() + ")");
														((TextView) findViewById(R.id.usua_wifi))
																.setText(json_data.getString("usua_wifi").toString().equals("N") ? "Datos+Wifi" : "Wifi");
														((TextView) findViewById(R.id.usua_frecue))
																.setText(json_data.getString("usua_frecue").toString().equals("S") ? "Solo Diario" : "Todas");
														((TextView) findViewById(R.id.usua_delcuotas))
																.setText(json_data.getString("usua_delcuotas").toString().equals("N") ? "Inactivo": "Activo");
														((TextView) findViewById(R.id.usua_info))
																.setText(json_data.getString("usua_info").toString().equals("N") ? "Inactivo": "Activo");
														((TextView) findViewById(R.id.usua_sigdia))
																.setText(json_data.getString("usua_sigdia").toString().equals("N") ? "Inactivo": "Activo");
														((TextView) findViewById(R.id.usua_print))
                                                                .setText(json_data.getString("usua_print").toString().equals("N") ? "Inactivo": "Activo");
														((TextView) findViewById(R.id.usua_online))
                                                                .setText(json_data.getString("usua_online").toString().equals("N") ? "Inactivo": "Activo");
														((TextView) findViewById(R.id.usua_valida))
                                                                .setText(json_data.getString("usua_valida").toString().equals("N") ? "Inactivo": "Activo");
														((TextView) findViewById(R.id.usua_cuotdia))
                                                                .setText(json_data.getString("usua_cuotdia").equals("N") ? "Inactivo": "Activo (" + json_data.getString("usua_maxcuotdia").toString() + ")");


														// Registro los codigos
														if (!json_data.getString("sqlcodigos").toString().equals("")) {
															// Codes are loaded only when the vendor has no
															// sys_codigos row yet; existing codes are kept and
															// the incoming sqlcodigos is then ignored.
															Cursor wsql = dbgestion.getData(db,"select * from sys_codigos where codi_idvend="+ parametros.get("vend_idvend").toString());
															if (!wsql.moveToFirst()) {
																// sqlcodigos is SQL text sent by the server and run
																// as given.
																String vew = dbgestion.insert(db,json_data.getString("sqlcodigos").toString());
																if (vew.equals("1")) {
																	image.setImageResource(R.drawable.offline);
																	tvadvertencia.setText("Fallo la Sincronización de Codigos");
																	advertencia.show();
																}
															}
															// The lookup cursor is closed whether or not the
															// codes were inserted.
															wsql.close();
														}

														// Registro los servicios
														// web
														// de consultas
														if (!json_data
																.getString(
																		"sqlws")
																.toString()
																.equals("")) {
															// A non-empty sqlws replaces the vendor's web
															// service rows: the old rows are deleted first, and
															// the new SQL runs only if that delete succeeds,
															// e.g. a failed delete shows the toast and leaves
															// the old rows.
															String vew = dbgestion
																	.insert(db,
																			"delete from sys_ws where ws_idvend="
																					+ parametros
																							.get("vend_idvend")
																							.toString());
															if (vew.equals("1")) {
																image.setImageResource(R.drawable.offline);
																tvadvertencia
																		.setText("Fallo la Sincronización de Parametros");
																advertencia
																		.show();
															} else {
																// Runs the server's sqlws text as given once the old
																// rows are gone.
																String vew1 = dbgestion
																		.insert(db,
																				json_data
																						.getString(
																								"sqlws")
																						.toString());
																if (vew1.equals("1")) {
																	image.setImageResource(R.drawable.offline);
																	tvadvertencia
																			.setText("Fallo la Sincronización de Parametros");
																	advertencia
																			.show();
																}
															}
														}else{
                                                            // An empty sqlws still deletes the vendor's rows,
                                                            // leaving no sys_ws entries; the result of this
                                                            // delete is not checked.
                                                            dbgestion
                                                                    .insert(db,
                                                                            "delete from sys_ws where ws_idvend="
                                                                                    + parametros
                                                                                    .get("vend_idvend")
                                                                                    .toString());
                                                        }

														
													}
													else {
														// The gen_usuario update failed, so labels, codes
														// and web services are all left as they were.
														image.setImageResource(R.drawable.offline);
														tvadvertencia
																.setText("Fallo la Sincronización");
														advertencia.show();
													}

												} catch (JSONException e) {
												// A missing key anywhere in the record stops the
												// remaining steps here; onConnectionFinished below
												// still runs.
												System.out.println(e.toString());
												}

												// Reached for every status "200" reply, whether or
												// not the write succeeded.
												onConnectionFinished();
											} // Ws Exito
										} catch (JSONException e) {
									
										}
									}

								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
										// Transport or HTTP errors from Volley end here; the
										// dialog is dismissed after the toast is shown.
										image.setImageResource(R.drawable.offline);
										tvadvertencia.setText("Fallo la Sincronización");
										advertencia.show();
										dlg.dismiss();
									}
								}) {
							@Override
							protected Map<String, String> getParams() {
								Map<String, String> params = new HashMap<String, String>();
								// idvend1 was built in onCreate as "vendor-key".
								params.put("idvendparametros",idvend1);
								return params;
							}
							@Override
							public Map<String, String> getHeaders() throws AuthFailureError {
								Map<String, String> params = new HashMap<String, String>();
								// Indicando el tipo de contenido a recibir.
								params.put("Content-Type","application/x-www-form-urlencoded");
								// Aqui se pueden agregar más parametros
								return params;
							}
						};

				Response.ErrorListener errorListener = new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (error.networkResponse == null) {
							if (error.getClass().equals(TimeoutError.class)) {
								// Se muestra el mensaje en caso de que se caiga
								// la conexión con el servidor WCF o REST.
								System.out.println("Oops. Timeout error!");
							}
						}
					}
				};

				// Caching is off so each sync reads the current settings from the server.
				postRequest.setShouldCache(false);
				addToQueue(postRequest);

			} else {
				// The network is up but the ping did not confirm the server within the time limit.
				image.setImageResource(R.drawable.offline);
				tvadvertencia.setText("Sin Acceso a Internet");
				advertencia.show();
			}
		} else {
			// No network connected at all; neither the ping nor the request is attempted.
			image.setImageResource(R.drawable.offline);
			tvadvertencia.setText("Sin Acceso a Internet");
			advertencia.show();
		}
	} catch (Exception e) {
		// Exceptions thrown while setting up the request are only logged; callback errors do not
		// reach this catch because they run later.
		Log.i("SQLite", "Nuevo registro error " + e.toString());
	}
}

/**
 * Shared path for every request from this screen: a null request is ignored, otherwise the request
 * is tagged with this activity, given a long timeout, and queued after the progress indicator is
 * turned on.
 */
public void addToQueue(com.android.volley.Request request) {
		if (request != null) {
			// Tagging with the activity lets Volley cancel all of this screen's requests by that
			// tag.
			request.setTag(this);
			// Gets the queue again from the VolleyS instance if the field was cleared.
			if (fRequestQueue == null)
				fRequestQueue = volley.getRequestQueue();
			// 1,200,000 ms is 20 minutes per attempt, combined with Volley's default retry count
			// and backoff multiplier.
			request.setRetryPolicy(new DefaultRetryPolicy(1200000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			onPreStartConnection();
			fRequestQueue.add(request);
		}
	}

	// Inyectando Progressbar al menu
	public void onPreStartConnection() {
		// Turns on the indeterminate progress indicator before a request is queued.
		setProgressBarIndeterminateVisibility(true);
	}

	// Quitando el ProgressBar cuando la conexion es exitosa
	public void onConnectionFinished() {
		// Turns off the indicator; only the success paths above call this.
		setProgressBarIndeterminateVisibility(false);
	}

	// Quitando el ProgessBar en caso de error
	public void onConnectionFailed(String error) {
		// Turns off the indicator and prints a fixed text; the error argument is not printed.
		setProgressBarIndeterminateVisibility(false);
		System.out.println("error ");
	}

	/**
	 * loadLibs must run before any SQLCipher call. Opens smartpay.db in the app's database folder
	 * with the given key, creating it if absent, and returns null when SQLiteException is thrown.
	 */
	public SQLiteDatabase InitializeSQLCipher(String clave) {
		SQLiteDatabase database = null;
		try {
			SQLiteDatabase.loadLibs(this);
			database = SQLiteDatabase.openOrCreateDatabase(
					getDatabasePath("smartpay.db"), clave, null);
		} catch (SQLiteException ex) {
			Log.i("", "Error msj!" + ex.getCause());
		}
		return database;
	}

	/**
	 * Returns true when any network interface reports CONNECTED; later entries cannot reset the
	 * flag, so one connected interface is enough.
	 */
	public boolean checkNetworkStatus(Context context) {
		boolean enc = false;
		ConnectivityManager connect = (ConnectivityManager) context
				.getSystemService(context.CONNECTIVITY_SERVICE);
		// Capturando el estatus de la conexion.
		// En este array se almacena la informacion de cada conexion
		NetworkInfo[] netInfo = connect.getAllNetworkInfo();
		// recorremos todas las conexiones
		for (int i = 0; i < netInfo.length; i++) {
			// An empty array leaves enc false, which callers treat as no internet.
			if (netInfo[i].getState() == NetworkInfo.State.CONNECTED)
				enc = true;
		}
		return enc;
	}

	
	/**
	 * Performs a plain GET and returns the body with its line breaks removed, or "" when the URL
	 * is malformed or the connection or read fails.
	 */
	public static String getContents(String toURL) {
		// instancio un objeto URL
		URL url = null;
		String strContents = "";
		try {
//A partir de cadena que especifica la URL construye un objeto URL.
			url = new URL(toURL);
//Devuelve un flujo de entrada para leer datos desde la conexión de este objeto.
			URLConnection con = url.openConnection();
			// Both limits are 3 s, so a slow server gives "" rather than blocking the ping task
			// for long.
			con.setConnectTimeout(3000);
			con.setReadTimeout(3000);
			// Reading the stream sends the request; an HTTP error status throws IOException here
			// and the method returns "".
			InputStream raw = con.getInputStream();
			strContents = convertStreamToString(raw);
			// si ocurre un error
		} catch (MalformedURLException e) {
			System.out.println("MALFORMED URL EXCEPTION");
		} catch (IOException e) {
			System.out.println("MALFORMED URL EXCEPTION");
		} // fin del catch
		// An empty result never equals the expected ping reply, so any failure counts as offline.
		return strContents;
	} // fin del método getContents
	
	
	/**
	 * Reads the stream as UTF-8 line by line and joins the lines with no separator, e.g. a body
	 * "1\n0\n" becomes "10".
	 */
	private static String convertStreamToString(InputStream is)
			throws UnsupportedEncodingException {
//Lee datos de un flujo de entrada de caracteres.
//convirtiendo el flujo de bytes a un stream de caracteres
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				//Crea un nuevo generador de cadenas vacío
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			// readLine strips the line terminator, which is why the lines join with nothing
			// between them.
			while ((line = reader.readLine()) != null) {
//Anexa a la secuencia un tipo String
				sb.append(line);
			} // fin de while
		} // fin de try
		catch (IOException e) {
			// A read error keeps whatever was appended so far and returns that partial text.
			e.printStackTrace();
		} finally {
			try {
				// The stream is closed in finally whether or not reading succeeded.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			} // fin de catch
		} // fin de finally
//Devuelve una representación String de los datos en este generador de secuencia
		return sb.toString();
		
	} // fin de convertStreamToString
	

/**
 * Inner, non-static task so doInBackground can reach the activity's conf and the static
 * getContents; Configuraciones waits on its result with get.
 */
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
							boolean valor = false;
							try {
								String extServer = conf.getPing();
								
								if (getContents(extServer).equals("10")) {
									valor = true;
								}  // Internet
								
							} catch (Exception e) {
								// Any exception, including a null ping URL, leaves the result
								// false.
								Log.d("", "Error: could not connect to host ");
							}
							return valor;
						}

				@Override
				public void onPostExecute(final Boolean success) {

					super.onPostExecute(success);
					
				}
			}

	// Regresar Resumeactivity
	public void salir(View v) {
	

		// Returns to ResumeActivityOff, passing back max, aplicar and vend_idvend as received,
		// with mensaje "access", vrf "0" and empty timer and msjadmin.
		Intent intent = new Intent(ParametrosActivity.this,
				ResumeActivityOff.class);
		intent.putExtra("mensaje", "access");
		intent.putExtra("max", max);
		intent.putExtra("aplicar", aplicar);
		intent.putExtra("timer", "");
		intent.putExtra("msjadmin", "");
		intent.putExtra("vend_idvend", parametros.get("vend_idvend")
				.toString());
		intent.putExtra("vrf", "0");
		startActivity(intent);

		// The transition has to follow startActivity to apply to it; finish then removes this
		// screen so Back does not return here.
		overridePendingTransition(R.layout.fade_in, R.layout.fade_out);
		finish();
	 }

}

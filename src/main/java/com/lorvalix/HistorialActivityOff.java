/*
 * Shows one client's sales history, fetched from a SOAP web service, as a scrollable table, and
 * lets the user open the payments of a sale. onCreate opens the encrypted local database, reads
 * the current vendor's row from gen_usuario, and waits briefly for the Online task to check the
 * server. onCreate starts Pagosws only if that check succeeds. Pagosws runs Pagos on a background
 * thread, which appends one map per sale to the static clientesMapArray, then draws the table with
 * crearTabla on the main thread. Scrolling to the bottom advances pagina by 1000 and runs Pagosws
 * again, and tapping any row of a sale hands that sale to PagosActivityOff.
 */
package com.lorvalix;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class HistorialActivityOff extends ActionBarActivity {
	private Dbgestion dbgestion;
	/**
	 * Encrypted database opened in onCreate through InitializeSQLCipher; it is null when opening
	 * failed.
	 */
	private SQLiteDatabase db;
	/**
	 * Cursor over the gen_usuario row of the current vendor; Pagos reads usua_clave from its
	 * current row, so it must stay positioned by the moveToFirst in onCreate.
	 */
	private Cursor vendgps;
	/**
	 * Index of the first entry of clientesMapArray that crearTabla draws; starts at 0 and grows by
	 * 1000 on each scroll-triggered fetch.
	 */
	private Integer pagina;
	private Configuracion conf;
	/**
	 * loading gates the scroll listener so only one fetch starts at a time: the listener sets it
	 * false before starting Pagosws, and Pagosws.onPostExecute sets it back to true. consultando
	 * is true while a fetch runs.
	 */
	protected boolean loading = true,showmensaje=true,consultando=false;
	/**
	 * Static, so it is shared by every instance and outlives the activity; onCreate clears it on
	 * entry and showCuotas clears it before leaving. Each map holds the string fields of one sale,
	 * and the map's index is the id given to that sale's table rows.
	 */
	private static final ArrayList<HashMap<String, String>> clientesMapArray = new ArrayList<HashMap<String, String>>();
	private ScrollView scroll;
	private TableLayout table,tabletr;
	private Integer y = 0,j=0;
	private Bundle parametros;
	private ProgressDialog dlg;
	private View mProgressBar;
	private List<TableRow> referencias = new ArrayList<TableRow>();	
	/**
	 * Formats vent_sancion in US-dollar style, e.g. "1500" becomes "$1,500.00".
	 */
	private NumberFormat currencyFormatter;
	/**
	 * SOAP endpoint, built in onCreate from the configured base URL.
	 */
	private String URL="";
	/**
	 * Row click handler: the clicked row's id is the index of its sale in clientesMapArray, as set
	 * in crearTabla.
	 */
	View.OnClickListener showCuotas = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			Intent intent = new Intent(HistorialActivityOff.this, PagosActivityOff.class);
			intent.putExtra("cliente", clientesMapArray.get(id).get("cliente").toString());
			intent.putExtra("vent_idvent", clientesMapArray.get(id).get("vent_idvent").toString());
			// max and aplicar are passed through unchanged from the extras this activity was
			// started with.
			intent.putExtra("max", parametros.get("max").toString());
			intent.putExtra("aplicar", parametros.get("aplicar").toString());
			intent.putExtra("vend_idvend", conf.getCodigo());
			intent.putExtra("opcion", "V");
			startActivity(intent);
			overridePendingTransition(R.layout.fade_in, R.layout.fade_out);
			// The shared list and row references are emptied before finishing, so the next screen
			// that uses this activity starts from an empty list.
			clientesMapArray.clear();
			referencias.clear();
			finish();
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dbgestion = new Dbgestion();
		// The database must be opened before the gen_usuario query further down; its passphrase
		// comes from the stored configuration.
		db = InitializeSQLCipher(new Configuracion(this).getDbkey());
		// A fixed en-US locale keeps the currency symbol and separators the same whatever the
		// device locale is.
		currencyFormatter = NumberFormat.getCurrencyInstance(new Locale("en", "US"));
		pagina = 0;
		setContentView(R.layout.activity_historialoff);
		
		getResources();
		ActionBar ab = getSupportActionBar();
		ab.setIcon(R.mipmap.barra);
		ab.setDisplayUseLogoEnabled(true);
		ab.setDisplayShowHomeEnabled(true);
		ab.setSubtitle(Html.fromHtml("<font color='#250054'>Historial Clientes</font>"));
		ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#c0c0c0")));
		
		conf = new Configuracion(HistorialActivityOff.this);
		ab.setTitle(" ::" + conf.getServer() + ":.");
		parametros = getIntent().getExtras();
		URL=conf.getUrl()+"/ws/wsHistorial.php";
		mProgressBar=findViewById(R.id.progress_datos);
		// The list is static and may still hold entries from an earlier visit, so it is cleared
		// before any fetch appends to it.
		clientesMapArray.clear();
		scroll = (ScrollView) findViewById(R.id.scrolltabla);
		table = (TableLayout) findViewById(R.id.tabla_cuerpo);
		tabletr = (TableLayout) findViewById(R.id.tabla_cuerpo2);
		vendgps = dbgestion.getData(db, "select * from gen_usuario where usua_idvend=" + conf.getCodigo());
		// Positions the cursor on the vendor's row so Pagos can read usua_clave later; if no row
		// matches, that read fails inside Pagos' catch.
		vendgps.moveToFirst();
		
		Boolean huboConexion = false;
		try {
			// get() blocks the main thread for up to three seconds; a timeout or any other
			// exception is printed and leaves huboConexion false.
			huboConexion = new Online(this).execute().get(3, TimeUnit.SECONDS);
		} catch (Exception e) {
			System.out.println("error" + e.toString());
		}
		if (huboConexion) {
			// The dialog covers only this first fetch; later fetches show mProgressBar instead,
			// and Pagosws.onPostExecute dismisses the dialog.
			dlg = ProgressDialog.show(this, "", "Consultando Datos....");
			new Pagosws(this).execute();
		} else {
			Toast.makeText(this, "Sin Acceso  a Internet", Toast.LENGTH_LONG).show();
		}
		// Al llegar al final del scroll se consulta la siguiente pagina
		((ExampleScrollView) findViewById(R.id.scrolltabla))
		.setOnScrollViewListener(new OnScrollViewListener() {       
            @Override
            public void onScrollChanged(ExampleScrollView v, int l, int t, int oldl, int oldt) {
               // t is the current vertical scroll offset, so the sum reaches the table height at
               // the bottom: e.g. a scroll view 800 high at offset 1200 over a table 2000 high
               // fires, since 800 + 1200 >= 2000.
               if(( scroll.getHeight() + t ) >= table.getHeight()){
                	// Scroll events keep arriving while the bottom is visible; the flag lets only
                	// one fetch start until Pagosws.onPostExecute re-arms it.
                	if(loading){
                		loading=false;
                		showmensaje=false;
                    	// crearTabla draws from index pagina onward, so after one scroll only
                    	// entries at index 1000 and above are added to the table.
                    	pagina=pagina+1000;
                    	y=y+j;
                    	mProgressBar.setVisibility(View.VISIBLE);
                    	new Pagosws(HistorialActivityOff.this).execute();                		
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
		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}
		// Item id 1 is the "Atras" item added in CrearMenu; it returns to ClientesActivityOff with
		// the vendor code and the max and aplicar values this screen received.
		if (item.getItemId() == 1) {
			Intent intent = new Intent(HistorialActivityOff.this, ClientesActivityOff.class);
			intent.putExtra("vend_idvend", conf.getCodigo());
			intent.putExtra("max", parametros.getString("max"));
			intent.putExtra("aplicar", parametros.getString("aplicar"));
			intent.putExtra("mensaje", "access");
			intent.putExtra("timer", "");
			intent.putExtra("msjadmin", "");
			intent.putExtra("vrf", "0");
			
			startActivity(intent);
			overridePendingTransition(R.layout.fade_in, R.layout.fade_out);
			// Finishing removes this screen from the back stack, so going back from the client
			// list does not return here.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void CrearMenu(Menu menu) {
		// Group 0, item id 1, order 1; onOptionsItemSelected matches on the id 1.
		MenuItem mnu1 = menu.add(0, 1, 1, "Atras");
		mnu1.setIcon(R.drawable.regresar);
		{
			mnu1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	/**
	 * True when Float.parseFloat accepts the text, e.g. "12.5" or "1e3"; "12,5" throws
	 * NumberFormatException and gives false.
	 */
	private static boolean isNumeric(String cadena) {
		try {
			Float.parseFloat(cadena);
			return true;
		} catch (NumberFormatException excepcion) {
			return false;
		}
	}
	/**
	 * Runs on Pagosws' background thread and appends the service's sales to clientesMapArray
	 * without clearing it first, so a second page adds to the first.
	 */
	public void Pagos() {
		try {
			
			SoapObject request = new SoapObject("urn:Pagos", "getPagos");
			// The vendor identifier sent is the vendor code and the stored usua_clave joined by a
			// hyphen.
			request.addProperty("idvend", conf.getCodigo() + "-" + vendgps.getString(vendgps.getColumnIndex("usua_clave")));
			// Client and sale ids come from the intent extras this activity was started with.
			request.addProperty("clien_idclien", parametros.getString("clien_idclien"));
			request.addProperty("vent_idvent", parametros.getString("vent_idvent"));
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.setOutputSoapObject(request);
			// The transport timeout is 20 * 60000 ms, i.e. 1,200,000 ms or twenty minutes.
			HttpTransportSE transporte = new HttpTransportSE(URL, 20 * 60000);
			transporte.debug = true;
			transporte.call("urn:Pagos#getPagos", envelope);
			// The response is cast to a Vector of sale objects; any exception here or in the loop,
			// such as a failed cast or a missing property, is printed by the catches below.
			Vector<SoapObject> respuesta = (Vector<SoapObject>) envelope.getResponse();
			// Each returned object becomes one map with 19 string fields, copied by name, which
			// crearTabla and showCuotas read back by the same keys.
			for (SoapObject vendedor : respuesta) {
				HashMap<String, String> hashMap = new HashMap<String, String>();
				hashMap.put("clien_docume", vendedor.getProperty("clien_docume").toString());
				hashMap.put("cliente", vendedor.getProperty("cliente").toString());
				hashMap.put("vent_idvent", vendedor.getProperty("vent_idvent").toString());
				hashMap.put("vent_idvend", vendedor.getProperty("vent_idvend").toString());
				hashMap.put("clien_idclien", vendedor.getProperty("clien_idclien").toString());
				hashMap.put("vent_idempr", vendedor.getProperty("vent_idempr").toString());
				hashMap.put("vent_valor", vendedor.getProperty("vent_valor").toString());
				hashMap.put("vent_saldo", vendedor.getProperty("vent_saldo").toString());
				hashMap.put("vent_cuore", vendedor.getProperty("vent_cuore").toString());
				hashMap.put("vent_nopagos", vendedor.getProperty("vent_nopagos").toString());
				hashMap.put("vent_numcu", vendedor.getProperty("vent_numcu").toString());
				hashMap.put("clien_movil", vendedor.getProperty("clien_movil").toString());
				hashMap.put("clien_direc", vendedor.getProperty("clien_direc").toString());
				hashMap.put("vent_fecha", vendedor.getProperty("vent_fecha").toString());
				hashMap.put("vent_estado", vendedor.getProperty("vent_estado").toString());
				hashMap.put("vent_inter", vendedor.getProperty("vent_inter").toString());
				hashMap.put("vent_fechaf", vendedor.getProperty("vent_fechaf").toString());
				hashMap.put("vent_fechac", vendedor.getProperty("vent_fechac").toString());
				hashMap.put("vent_sancion", vendedor.getProperty("vent_sancion").toString());									
				
				clientesMapArray.add(hashMap);
			}
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Rounds to places decimals by scaling, rounding to a long and scaling back: round(3.14159, 2)
	 * gives 314.159, then 314, then 3.14. A negative places throws IllegalArgumentException.
	 */
	public static double round(double value, int places) {
	    if (places < 0) throw new IllegalArgumentException();

	    long factor = (long) Math.pow(10, places);
	    value = value * factor;
	    // Math.round rounds halves toward positive infinity, so 2.5 becomes 3 and -2.5 becomes -2.
	    long tmp = Math.round(value);
	    return (double) tmp / factor;
	}
	/**
	 * Rebuilds the client header in tabletr and adds nine views to table for each entry of
	 * clientesMapArray from index pagina on. Any exception ends the pass and is only logged, so
	 * entries before the failing one stay drawn.
	 */
	public void crearTabla() {
		try {
			// Header row height depends on screen density: 110 + 35 = 145 on dense screens, and 70
			// + 35 = 105 when density is 2 or less.
			int mod=110;
			// The header table is emptied first, so repeated calls keep a single header row.
			tabletr.removeAllViewsInLayout();
			float density = getBaseContext().getResources().getDisplayMetrics().density;
			if(density<=2){
				mod=70;
			}
			String doc=" ";
			// An empty clien_docume is shown as "Sin Doc"; client name, document and mobile come
			// from the intent extras, not from the fetched sales.
			doc="Doc :  "+(parametros.get("clien_docume").toString().equals("")?"Sin Doc" : parametros.get("clien_docume").toString())+" Movil : "+parametros.get("clien_movil").toString();
			
			TableRow fila = new TableRow(HistorialActivityOff.this);
			TextView texto0 = new TextView(HistorialActivityOff.this);			
			texto0.setPadding(5, 7, 15, 7);
			texto0.setCompoundDrawablesWithIntrinsicBounds(R.drawable.normal, 0, 0, 0);
			texto0.setHeight(mod+35);
			
			TextView texto1 = new TextView(HistorialActivityOff.this);
			texto1.setTextSize(18);
			texto1.setText(Html.fromHtml("<html><body><font size=25 color=#808080><b>" + parametros.get("cliente").toString() + "</b> </font>  </body><html>"));
			texto1.append(System.getProperty("line.separator"));
			texto1.append(Html.fromHtml("<html><body><font size=17 color=#000>" + doc + " </font>  </body><html>"));
			texto1.setPadding(5, 7, 15, 7);
			texto1.setGravity(Gravity.LEFT);
			TextView texblanco = new TextView(HistorialActivityOff.this);
			texblanco.setTextColor(Color.WHITE);
			texblanco.setText(" ");			
			
			fila.addView(texto0);
			fila.addView(texto1);
			fila.addView(texblanco);
			tabletr.addView(fila, 0);
		
			// This local y hides the field y and restarts at 0 on each call, so entries drawn in a
			// later pass are inserted above the rows drawn earlier while keeping their own order.
			int y=0;
			for (int i = pagina; i < clientesMapArray.size(); i++) {		
				
				final TableRow fila1= new TableRow(HistorialActivityOff.this);				
				final TableRow fila2 = new TableRow(HistorialActivityOff.this);		
				final TableRow fila3= new TableRow(HistorialActivityOff.this);				
				final TableRow fila4 = new TableRow(HistorialActivityOff.this);
				final TableRow fila5 = new TableRow(HistorialActivityOff.this);
				final TableRow fila6 = new TableRow(HistorialActivityOff.this);
				final TableRow fila7 = new TableRow(HistorialActivityOff.this);
				final TableRow fila8 = new TableRow(HistorialActivityOff.this);
				
				TextView texto= new TextView(HistorialActivityOff.this);
				TextView texto0fecha= new TextView(HistorialActivityOff.this);
				TextView textoaux= new TextView(HistorialActivityOff.this);
				String numcanc="",numpag="";
				TextView texto001= new TextView(HistorialActivityOff.this);
				numcanc= "";
				// vent_nopagos is wrapped as " (No Pagos : n)"; numcanc stays empty and adds
				// nothing to the sancion text.
				numpag = " (No Pagos : "+clientesMapArray.get(i).get("vent_nopagos").toString()+")";
				texto001.setText(clientesMapArray.get(i).get("vent_fecha").toString());				
				texto001.setGravity(Gravity.LEFT);
				TextView texto1fecha = new TextView(HistorialActivityOff.this);				
				texto1fecha.setText("Valor");
				texto1fecha.setTextSize(18);
				texto1fecha.setGravity(Gravity.CENTER);
				TextView texto11 = new TextView(HistorialActivityOff.this);				
				texto11.setText("$ " + clientesMapArray.get(i).get("vent_valor").toString());
				texto11.setTextSize(16);
				texto11.setGravity(Gravity.LEFT);
				TextView texto1int = new TextView(HistorialActivityOff.this);				
				texto1int.setText("Interes");
				texto1int.setTextSize(18);
				texto1int.setGravity(Gravity.CENTER);
				TextView texto12 = new TextView(HistorialActivityOff.this);				
				texto12.setText(clientesMapArray.get(i).get("vent_inter").toString());
				texto12.setTextSize(16);
				texto12.setGravity(Gravity.LEFT);	
				
				TextView texto1sancion = new TextView(HistorialActivityOff.this);				
				texto1sancion.setText("Sanción");
				texto1sancion.setTextSize(18);
				texto1sancion.setGravity(Gravity.CENTER);
				TextView texto12sancion = new TextView(HistorialActivityOff.this);				
				// Double.parseDouble throws on a non-numeric vent_sancion, which ends the whole
				// pass through the outer catch.
				texto12sancion.setText(currencyFormatter.format(Double.parseDouble(clientesMapArray.get(i).get("vent_sancion").toString()))+numcanc);
				texto12sancion.setTextSize(16);
				texto12sancion.setGravity(Gravity.LEFT);				
				
				TextView texto1Fechapp = new TextView(HistorialActivityOff.this);				
				texto1Fechapp.setText("No Pagos");
				texto1Fechapp.setTextSize(18);
				texto1Fechapp.setGravity(Gravity.CENTER);
				TextView texto1Fecha = new TextView(HistorialActivityOff.this);				
				texto1Fecha.setText(numpag);
				texto1Fecha.setTextSize(16);
				texto1Fecha.setGravity(Gravity.LEFT);
				TextView texto1cuotas = new TextView(HistorialActivityOff.this);				
				texto1cuotas.setText("Num. Cuotas");
				texto1cuotas.setTextSize(18);
				texto1cuotas.setGravity(Gravity.CENTER);
				TextView texto2 = new TextView(HistorialActivityOff.this);				
				texto2.setText(" "+clientesMapArray.get(i).get("vent_numcu").toString());
				texto2.setTextSize(16);
				texto2.setGravity(Gravity.LEFT);
				TextView texto1fechaf = new TextView(HistorialActivityOff.this);				
				texto1fechaf.setText("Fecha Inicial");
				texto1fechaf.setTextSize(18);
				texto1fechaf.setGravity(Gravity.CENTER);
				TextView texto2fechaf = new TextView(HistorialActivityOff.this);				
				texto2fechaf.setText(clientesMapArray.get(i).get("vent_fechaf").toString());
				texto2fechaf.setTextSize(16);
				texto2fechaf.setGravity(Gravity.LEFT);
				
				TextView texto1fechac = new TextView(HistorialActivityOff.this);				
				texto1fechac.setText("Fecha Cancelación");
				texto1fechac.setTextSize(18);
				texto1fechac.setGravity(Gravity.CENTER);
				TextView texto2fechac = new TextView(HistorialActivityOff.this);				
				texto2fechac.setText(clientesMapArray.get(i).get("vent_fechac").toString());
				texto2fechac.setTextSize(16);
				texto2fechac.setGravity(Gravity.LEFT);				
				// Both dates must be plain yyyy-MM-dd text; a parse failure leaves that date null
				// and is only printed.
				SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");
				Date fechai=null,fechaf=null;
				try {
					fechai=format.parse(clientesMapArray.get(i).get("vent_fecha").toString());
					fechaf=format.parse(clientesMapArray.get(i).get("vent_fechac").toString());
				} catch (ParseException e1) {
					e1.printStackTrace();
				}				
				// Whole days from vent_fecha to vent_fechac: the millisecond difference divided by
				// 86,400,000 and truncated, e.g. a 30-day gap is 2,592,000,000 / 86,400,000 = 30.
				// If either date failed to parse, the cell is empty.
				String dias = fechai == null || fechaf == null ? "" : String.valueOf((int) ((fechaf.getTime() - fechai.getTime()) / 86400000L));		
				TextView texto1fechadiast = new TextView(HistorialActivityOff.this);				
				texto1fechadiast.setText("Días Duración");
				texto1fechadiast.setTextSize(18);
				texto1fechadiast.setGravity(Gravity.CENTER);
				TextView texto2fechadias = new TextView(HistorialActivityOff.this);				
				texto2fechadias.setText(dias);
				texto2fechadias.setTextSize(16);
				texto2fechadias.setGravity(Gravity.LEFT);
				texto0fecha.setText("Fecha");
				texto0fecha.setGravity(Gravity.CENTER);		
				// Five-pixel yellow bar that separates one sale's block from the next.
				View row=new View(HistorialActivityOff.this);
				LinearLayout.LayoutParams layoutParams=new LinearLayout.
				LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 5);
				row.setLayoutParams(layoutParams);
				row.setBackgroundColor(Color.parseColor("#fdd200"));
				
				texto0fecha.setTextSize(18);
				textoaux.setTextSize(18);
				texto.setTextSize(16);
				
				texto1fecha.setTextColor(Color.parseColor("#000000"));
				texto1int.setTextColor(Color.parseColor("#000000"));	
				texto1Fechapp.setTextColor(Color.parseColor("#000000"));
				texto1cuotas.setTextColor(Color.parseColor("#000000"));
				texto1fechaf.setTextColor(Color.parseColor("#000000"));
				texto1fechac.setTextColor(Color.parseColor("#000000"));
				texto1fechadiast.setTextColor(Color.parseColor("#000000"));
				
				texto1sancion.setTextColor(Color.parseColor("#000000"));
				
				texto0fecha.setTextColor(Color.parseColor("#000000"));
				textoaux.setTextColor(Color.parseColor("#000000"));
				
				texto11.setGravity(Gravity.CENTER_VERTICAL);
				texto12.setGravity(Gravity.CENTER_VERTICAL);
				texto1Fecha.setGravity(Gravity.CENTER_VERTICAL);
				texto2.setGravity(Gravity.CENTER_VERTICAL);
				texto2fechaf.setGravity(Gravity.CENTER_VERTICAL);
				texto2fechac.setGravity(Gravity.CENTER_VERTICAL);
				texto2fechadias.setGravity(Gravity.CENTER_VERTICAL);
				
				texto12sancion.setGravity(Gravity.CENTER_VERTICAL);
				
				texto.setGravity(Gravity.CENTER_VERTICAL);
				texto0fecha.setGravity(Gravity.CENTER_VERTICAL);
				textoaux.setGravity(Gravity.CENTER_VERTICAL);
				texto1fecha.setGravity(Gravity.CENTER_VERTICAL);
				texto1int.setGravity(Gravity.CENTER_VERTICAL);
				texto1Fechapp.setGravity(Gravity.CENTER_VERTICAL);
				texto1cuotas.setGravity(Gravity.CENTER_VERTICAL);
				texto1fechaf.setGravity(Gravity.CENTER_VERTICAL);
				texto1fechac.setGravity(Gravity.CENTER_VERTICAL);
				texto1fechadiast.setGravity(Gravity.CENTER_VERTICAL);
				
				texto1sancion.setGravity(Gravity.CENTER_VERTICAL);
				
				texto001.setGravity(Gravity.CENTER_VERTICAL);
				texto2fechadias.setTextColor(Color.parseColor("#c0c0c0"));
				// Data rows alternate between two backgrounds by entry index; label cells get the
				// same header background either way. The client header row switches background
				// with each entry, so its final look follows the parity of the last index drawn.
				if(i%2==0){
					fila1.setBackgroundResource(R.drawable.celda1);
					fila2.setBackgroundResource(R.drawable.celda1);
					fila3.setBackgroundResource(R.drawable.celda1);
					fila4.setBackgroundResource(R.drawable.celda1);
					fila5.setBackgroundResource(R.drawable.celda1);
					fila6.setBackgroundResource(R.drawable.celda1);
					
					texto0fecha.setBackgroundResource(R.drawable.celda_cabeceraorden);
					textoaux.setBackgroundResource(R.drawable.celda_cabeceraorden);
					texto1fecha.setBackgroundResource(R.drawable.celda_cabeceraorden);
					texto1int.setBackgroundResource(R.drawable.celda_cabeceraorden);
					texto1sancion.setBackgroundResource(R.drawable.celda_cabeceraorden);
					texto1cuotas.setBackgroundResource(R.drawable.celda_cabeceraorden);
					texto1Fechapp.setBackgroundResource(R.drawable.celda_cabeceraorden);
					texto1fechaf.setBackgroundResource(R.drawable.celda_cabeceraorden);
					texto1fechac.setBackgroundResource(R.drawable.celda_cabeceraorden);
					texto1fechadiast.setBackgroundResource(R.drawable.celda_cabeceraorden);
					fila.setBackgroundResource(R.drawable.celda2);
				}else{
					fila1.setBackgroundResource(R.drawable.celda2);
					fila2.setBackgroundResource(R.drawable.celda2);
					fila3.setBackgroundResource(R.drawable.celda2);
					fila4.setBackgroundResource(R.drawable.celda2);
					fila5.setBackgroundResource(R.drawable.celda2);
					fila6.setBackgroundResource(R.drawable.celda2);
					texto0fecha.setBackgroundResource(R.drawable.celda_cabeceraorden);
					textoaux.setBackgroundResource(R.drawable.celda_cabeceraorden);
					texto1fecha.setBackgroundResource(R.drawable.celda_cabeceraorden);
					texto1int.setBackgroundResource(R.drawable.celda_cabeceraorden);
					texto1sancion.setBackgroundResource(R.drawable.celda_cabeceraorden);
					texto1cuotas.setBackgroundResource(R.drawable.celda_cabeceraorden);
					texto1Fechapp.setBackgroundResource(R.drawable.celda_cabeceraorden);
					texto1fechaf.setBackgroundResource(R.drawable.celda_cabeceraorden);
					texto1fechac.setBackgroundResource(R.drawable.celda_cabeceraorden);
					texto1fechadiast.setBackgroundResource(R.drawable.celda_cabeceraorden);
					fila.setBackgroundResource(R.drawable.celda1);
				}
				
				texto001.setPadding(5, 7, 15, 7);
				texto.setPadding(5, 7, 15, 7);
				texto0fecha.setPadding(5, 7, 15, 7);
				textoaux.setPadding(5, 7, 15, 7);
				texto1fecha.setPadding(5, 7, 15, 7);
				texto11.setPadding(5, 7, 15, 7);
				
				texto1sancion.setPadding(5, 7, 15, 7);
				texto12sancion.setPadding(5, 7, 15, 7);
				
				texto1cuotas.setPadding(5, 7, 15, 7);
				texto2.setPadding(5, 7, 15, 7);
				texto1Fecha.setPadding(5, 7, 15, 7);
				texto1Fechapp.setPadding(5, 7, 15, 7);
				texto1fechaf.setPadding(5, 7, 15, 7);
				texto2fechaf.setPadding(5, 7, 15, 7);
				texto1fechac.setPadding(5, 7, 15, 7);
				texto2fechac.setPadding(5, 7, 15, 7);
				texto1fechadiast.setPadding(5, 7, 15, 7);
				texto2fechadias.setPadding(5, 7, 15, 7);
				texto1int.setPadding(5, 7, 15, 7);
				
				
				// The six rows form three label/value pairs of three columns: date, value and
				// interest; instalments, sanction and payment count; start date, cancellation date
				// and duration in days.
				fila1.addView(texto0fecha);
				fila1.addView(texto1fecha);
				fila1.addView(texto1int);
				fila2.addView(texto001);
				fila2.addView(texto11);
				fila2.addView(texto12);
				fila3.addView(texto1cuotas);
				fila3.addView(texto1sancion);
				fila3.addView(texto1Fechapp);
				fila4.addView(texto2);
				fila4.addView(texto12sancion);
				fila4.addView(texto1Fecha);
				fila5.addView(texto1fechaf);
				fila5.addView(texto1fechac);
				fila5.addView(texto1fechadiast);
				fila6.addView(texto2fechaf);
				fila6.addView(texto2fechac);
				fila6.addView(texto2fechadias);
				// A tap on any of the sale's rows opens its payments: showCuotas reads the sale's position from the row's id.
				for (TableRow filaventa : new TableRow[]{fila1, fila2, fila3, fila4, fila5, fila6}) {
					filaventa.setId(i);
					filaventa.setOnClickListener(showCuotas);
				}
				// Each entry takes nine consecutive slots from y: the six filled rows, two empty
				// rows fila7 and fila8, and the divider.
				table.addView(fila1,y);
				table.addView(fila2,y+1);
				table.addView(fila3,y+2);
				table.addView(fila4,y+3);
				table.addView(fila5,y+4);
				table.addView(fila6,y+5);
				table.addView(fila7,y+6);
				table.addView(fila8,y+7);
				table.addView(row,y+8);
				// Advances past the nine views just inserted, keeping the next entry's block
				// directly below this one.
				y=y+9;				
			}
		} catch (Exception e) {
			Log.i("SQLite", "Nuevo registro error " + e.toString());
		}

	}
	
	/**
	 * Returns the body at url as one string, or "" when the URL is malformed or any I/O error
	 * occurs, so callers need no exception handling.
	 */
	public static String getContents(String url) {
		URLConnection conexion = null;
		String valorRetornado = "";
		try {
			URL url_ = new URL(url);
			/*
			 * Creamos la conexion a hacer a partir de la URL.
			 */
			conexion = url_.openConnection();
			// Three-second limits on connecting and on each read keep the reachability check
			// short.
			conexion.setConnectTimeout(3000);
			conexion.setReadTimeout(3000);

			InputStream is = conexion.getInputStream();
			valorRetornado = convertStreamToString(is);
		} catch (MalformedURLException e) {
			System.out.println("MALFORMED URL EXCEPTION");
		} catch (IOException e) {
			System.out.println("MALFORMED URL EXCEPTION");
		}

		return valorRetornado;
	}

	/**
	 * Reads the stream as UTF-8 and joins the lines with no separator, so a body of "1" and "0" on
	 * two lines comes back as "10". An I/O error mid-read returns the text read so far.
	 */
	private static String convertStreamToString(InputStream is) throws UnsupportedEncodingException {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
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

				// Closing in finally releases the stream on both the normal path and the error
				// path.
				is.close();

			} catch (IOException e) {

				e.printStackTrace();

			}

		}
		return sb.toString();
	}

	/**
	 * Reachability check run through AsyncTask; onCreate reads its Boolean result with a bounded
	 * get() instead of waiting for onPostExecute.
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

		/**
		 * Uses the enclosing activity's conf for the ping address; getContents returns "" on
		 * failure, which compares unequal and gives false.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean ret = false;
			try {
				// El servidor responde "10" cuando hay conexion
				ret = getContents(conf.getPing()).equals("10");

			} catch (Exception e) {
				Log.d("", "Error: could not connect to host ");
				// Si entra en el catch, asumimos que la conexion no es buena.
				ret = false;
			}

			return ret;
		}

		@Override
		public void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Loads the SQLCipher native libraries, then opens or creates smartpay.db in the app's
	 * database directory with cadena as the passphrase. A SQLiteException is logged and null is
	 * returned.
	 */
	public SQLiteDatabase InitializeSQLCipher(String cadena) {
		SQLiteDatabase sqlDB = null;
		try {
			// The native libraries must be loaded before any SQLCipher database can be opened.
			SQLiteDatabase.loadLibs(this);
			sqlDB = SQLiteDatabase.openOrCreateDatabase(getDatabasePath("smartpay.db"), cadena, null);
		} catch (SQLiteException e) {
			Log.i("", "Error msj!" + e.getCause());
		}

		return sqlDB;
	}
	/**
	 * Runs Pagos off the main thread, then draws or clears the table on the main thread. It is
	 * started once from onCreate and again on each bottom-of-scroll event.
	 */
	private class Pagosws extends AsyncTask<String, Void, Object> {

		private Activity context;

		Pagosws(Activity context) {
			this.context = context;
		}

		/**
		 * Returns null because results travel through the shared clientesMapArray, not through the
		 * task's return value.
		 */
		@Override
		protected String doInBackground(String... valor) {
			consultando=true;
			Pagos();
			return null;
		}

		/**
		 * Runs on the main thread after Pagos, so it can touch views: it hides both progress
		 * indicators and then decides from the shared list whether to draw.
		 */
		@Override
		protected void onPostExecute(Object result) {
			
			mProgressBar.setVisibility(View.GONE);
			// dlg is set only for the first fetch in onCreate, so it is null when that fetch never
			// ran.
			if (dlg != null) {
				dlg.dismiss();
			}
			
			// A fetch counts as a result only when the list is non-empty and its first entry has a
			// non-empty vent_idvent; otherwise the else branch decides what to clear.
			if (!clientesMapArray.isEmpty() && !clientesMapArray.get(0).get("vent_idvent").toString().equals("")) {
				crearTabla();
				
			} else {
				// loading is false here only when the scroll listener started this run, so an
				// empty later page keeps the rows already drawn, while an empty first fetch
				// empties the table and the list.
				if(loading ){
					((TableLayout) HistorialActivityOff.this.findViewById(R.id.tabla_cuerpo)).removeAllViewsInLayout();
					clientesMapArray.clear();
				}				
			}
			// Re-arms the scroll listener for the next page and marks the fetch as finished.
			loading=true;
			consultando=false;
			super.onPostExecute(result);
		}
	}

}

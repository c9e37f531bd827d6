/*
 * Records one installment payment for a credit sale while working from the encrypted local
 * database. onCreate reads the sale from the intent extras and the vendor's settings from
 * gen_usuario, then builds a form with four payment modes: whole installments, free amount, no
 * payment and deferral. The amount watcher, the radio handlers and the spinner listener keep the
 * amount, the projected balance and the deferral row in step. Saving runs guardar, then possibly
 * dialogo for an approval code (checked locally or by a web service), then the confirmation
 * dialog, then the setCuota task. That task calls Cuota, which inserts into gen_cuotas and updates
 * gen_ventas, after which the screen navigates away or offers a receipt.
 */
package com.lorvalix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableRow;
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
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CuotaActivityOff extends ActionBarActivity {
	/**
	 * Encrypted database opened once in onCreate through InitializeSQLCipher. Every query and
	 * write in this activity goes through it via dbgestion, and it is null if opening failed.
	 */
	private SQLiteDatabase db;
	private Dbgestion dbgestion;
	private TextView saldo,saldoc,tvsancion;
	private NumberFormat currencyFormatter;
	AssetManager assetManager;
	private Spinner cuotas;
	private EditText fechaf;
	private Configuracion conf;
	private String idvent,resp ;
	private EditText valor, observ;
	private String tvalor;
	/**
	 * Numeric id prefix built in onCreate from the company and vendor ids. Cuota puts it in front
	 * of the per-vendor counter to form cuot_idcuot.
	 */
	private int index=0;
	private Toast advertencia;
	private ImageView image;
	private TextView tvadvertencia;
	/**
	 * Both come from the intent and are only handed on, unchanged, to whichever screen is opened
	 * next.
	 */
	private String max,aplicar;
	private String usua_maxcuotas="";
	private String usua_sancuo="";
	private String usua_print="";
	private String vend_poli;
	private String vend_tipop;
	private String vend_valor;
	private String vend_nronop;
	private String vend_fechap;
	private String vend_aplazar;
	private String usua_log;
	private String usua_movil;
	private String usua_online;
	private String usua_cuotdia="";
	private String usua_maxcuotdia="";
	/**
	 * Last text of the amount field, with commas turned into dots. guardar, the approval checks
	 * and Cuota all read the payment amount from here rather than from the view, so it must be
	 * refreshed by the watcher before saving.
	 */
	private String valorreal= "";
	private JSONArray array = null;
	private JSONObject jsonObject;
	private VolleyS volley;
	private Bundle parametros;
	private ProgressDialog dlg;
	/**
	 * Static, so the coordinates outlive this instance. onCreate overwrites them from the extras
	 * and the location callbacks overwrite them again; guardar treats the string "0.0" in either
	 * as having no fix.
	 */
	private static String lat="0.0", lon="0.0";
	/**
	 * Approval code accepted in dialogo. Cuota writes it into vent_clave and, when usua_sancuo is
	 * "S", marks it used in sys_codigos and clears it.
	 */
	private String inputclave;
	/**
	 * Set to true only once a location request has been started, so every exit path can tell
	 * whether locationHelper exists and must be stopped.
	 */
	private boolean aplicagps = false;
	private Button btguardar;
	AlertDialog.Builder dlgcuota,dlggps,dlgmax,dlgprint;
	protected RequestQueue fRequestQueue;
	CheckBox cbaplazar;
	LocationHelper  locationHelper;
	LocationHelper.LocationResult locationResult;
	private LocationManager locationManager;
	/**
	 * The vendor's gen_usuario row. It is read once in onCreate and closed at the end of that
	 * method, so later code must use the fields copied from it.
	 */
	Cursor vendgps = null;
	/**
	 * Asks for confirmation, then dials clien_movil directly with ACTION_CALL. Any exception
	 * there, such as a missing call permission, ends in a toast rather than leaving the screen.
	 */
	View.OnClickListener showllamar = new View.OnClickListener() {
	    public void onClick(View v) {
	    	 AlertDialog.Builder builder = new AlertDialog.Builder(CuotaActivityOff.this);
	         builder.setMessage("¿Desea realizar la llamada al contacto?");
	         builder.setTitle("Llamar a contacto...");
	         builder.setIcon(android.R.drawable.ic_dialog_alert);
	         builder.setCancelable(false);
	         builder.setPositiveButton("Sí",
	             new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int whichButton) { 
	                   try {
	                
	        			String url = "tel:"+parametros.get("clien_movil").toString().trim();
	        			Toast.makeText(getApplicationContext(), "Llamando al "+parametros.get("clien_movil").toString().trim(), Toast.LENGTH_LONG).show();
	        			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));startActivity(intent);}
	        			catch(Exception e)
	        			{
	        				Toast.makeText(getApplicationContext(), "No se ha podido realizar la llamada", Toast.LENGTH_LONG).show();
	        			}
	                	}
	             });
	         builder.setNegativeButton("No",
	             new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int whichButton) { 
	             	   Toast.makeText(getApplicationContext(), "Llamada cancelada", Toast.LENGTH_LONG).show();
                		}
	             });
	         builder.show();
	    }
	};
	/**
	 * Listener of the deferral checkbox. Checking it opens the date picker, and unchecking it
	 * clears fechaf; guardar only demands a date while the box is checked.
	 */
	View.OnClickListener cbmostrarfecha = new View.OnClickListener() {
		public void onClick(View v) {
			// Perform action on clicks, depending on whether it's now checked
			if (((CheckBox) v).isChecked()) {
				showDatePicker();
			} else {
				fechaf.setText("");
			}
		}
	};
	/**
	 * Whole-installment mode. Example: saldo 120 and vent_cuota 50 fill the field with 50.0 and
	 * reset the spinner to one installment. With a balance below one installment, for example 30,
	 * the click is undone by checking the free-amount button, because a full installment would
	 * exceed the balance.
	 */
	View.OnClickListener rbcuotaclick = new  View.OnClickListener() {
	    public void onClick(View v) {
	
	    	valor.setEnabled(false);
	    	Float saldo;
	    	saldo=Float.parseFloat(parametros.get("vent_saldo").toString());
			if(saldo>=Float.parseFloat(tvalor)){
				// String.format follows the default locale and may write a decimal comma; the
				// amount watcher turns it back into a dot before parsing.
				valor.setText(String.format("%.1f", Float.parseFloat(tvalor)));
				cuotas.setSelection(0); 
				cuotas.setClickable(true); 
				trlblfechaf.setVisibility(View.GONE); 
				cbaplazar.setVisibility(View.GONE);  
				trfechaf.setVisibility(View.GONE); 
				fechaf.setText("");
				cbaplazar.setChecked(false);
				}else{
				RadioButton rbcuota = (RadioButton) findViewById(R.id.cuotavalor);
				rbcuota.setChecked(true);
			}
	    }
	};
	/**
	 * Free-amount mode unlocks the field and empties it, so valorreal stays blank until the user
	 * types, and guardar rejects a blank value. It also locks the spinner at its first entry.
	 */
	View.OnClickListener rbvalorclick = new View.OnClickListener() {
	    public void onClick(View v) {
			valor.setEnabled(true);
			cuotas.setClickable(false); 
			cuotas.setSelection(0);  
			valor.setText("");
			trlblfechaf.setVisibility(View.GONE); 
			cbaplazar.setVisibility(View.GONE);  
			trfechaf.setVisibility(View.GONE); 
			fechaf.setText("");
	    }
	};
	/**
	 * No-payment mode fixes the amount at " 0". Float.parseFloat ignores the leading space, so
	 * isNumeric accepts it and Cuota stores a zero row of type "N". The deferral checkbox listener
	 * is detached here.
	 */
	View.OnClickListener rbnopagoclick = new View.OnClickListener() {
	    public void onClick(View v) {
			// Perform action on clicks
	    	valor.setEnabled(false); 
	    	cuotas.setClickable(false); 
	    	cuotas.setSelection(0); 
	    	valor.setText(" 0");
	    	trlblfechaf.setVisibility(View.GONE); 
			cbaplazar.setVisibility(View.GONE);  
			trfechaf.setVisibility(View.GONE); 
			fechaf.setText("");
			cbaplazar.setOnClickListener(null);
			cbaplazar.setChecked(false);
			
	    }
	};
	/**
	 * Resets the form the same way as no payment. Cuota records this choice with type "A", and for
	 * that type only the gen_cuotas insert runs, with no change to gen_ventas.
	 */
	View.OnClickListener rbaplazarclick = new  View.OnClickListener() {
	    public void onClick(View v) {
			// Perform action on clicks
	    	valor.setEnabled(false); 
	    	cuotas.setClickable(false); 
	    	cuotas.setSelection(0); 
	    	valor.setText(" 0");
	    	trlblfechaf.setVisibility(View.GONE); 
			cbaplazar.setVisibility(View.GONE);  
			trfechaf.setVisibility(View.GONE); 
			fechaf.setText("");
			cbaplazar.setOnClickListener(null);
			cbaplazar.setChecked(false);
		}
	};
	/**
	 * Two-decimal pattern for the installment counts in the header labels, e.g. 17 becomes
	 * "17.00"; it is shared by all instances.
	 */
	private static DecimalFormat df = new DecimalFormat("0.00");
	private TableRow trfechaf,trlblfechaf;
	
	/**
	 * Lowest allowed consecutive, taken from usua_cuotcons and set to "0" when that column is
	 * null. Cuota never issues a counter at or below it.
	 */
	private String cuotcons;
	/**
	 * Text form of the newest cuota id, set by Cuota just before it is parsed to a long.
	 */
	private String tmpindex="";
	private String paises;
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cuotaoff);
		final ActionBar actionBar = getSupportActionBar();
		
		actionBar.setIcon(R.mipmap.barra);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#c0c0c0")));
		actionBar.setSubtitle(Html.fromHtml("<font color='#250054'>Ingreso Cuota</font>"));

		btguardar= (Button) findViewById(R.id.btguardart);
		LayoutInflater inflater = LayoutInflater.from(this);
		
		// The custom toast view is inflated once. Every warning reuses image and tvadvertencia, so
		// a caller only sets the icon and the text and then shows advertencia.
		View container = inflater.inflate(R.layout.toast_layout, null);
		
		View root = container.findViewById(R.id.toast_layout_root);
		image = (ImageView) container.findViewById(R.id.image);
		tvadvertencia=(TextView) container.findViewById(R.id.text);
		
		advertencia = new Toast(this);
		advertencia.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		// The second setGravity replaces the first, so the toast ends up centred in both
		// directions.
		advertencia.setGravity(Gravity.CENTER, 0, 0);
		advertencia.setDuration(Toast.LENGTH_LONG);		
		advertencia.setView(root);
		
		currencyFormatter = NumberFormat.getCurrencyInstance(new Locale("en", "US"));
		// All sale data comes from these extras. A key that is missing makes the following
		// .toString() calls throw, so the calling screen must supply every key read here.
		parametros = this.getIntent().getExtras();
		max=parametros.getString("max").toString();
		aplicar=parametros.getString("aplicar").toString();
		lat=parametros.getString("lat").toString();
		lon=parametros.getString("lon").toString();
		actionBar.setTitle("Cuota Cliente ");
		TextView clientenomb = (TextView) findViewById(R.id.clientenomb);
		TextView clienteapell = (TextView) findViewById(R.id.clienteapell);
		TextView lcuota= (TextView) findViewById(R.id.lcuota);
		TextView lcuotapen= (TextView) findViewById(R.id.lcuotapen);
		TextView lmovil=(TextView) findViewById(R.id.lmovil);
		TextView producto= (TextView) findViewById(R.id.producto);
		TextView total= (TextView) findViewById(R.id.total);
		saldo= (TextView) findViewById(R.id.saldot);
		saldoc= (TextView) findViewById(R.id.saldocalculo);
		tvsancion=(TextView) findViewById(R.id.totalsancion);
		cuotas = (Spinner) findViewById(R.id.cuotast);
		valor = (EditText) findViewById(R.id.valort);
		valor.setTypeface(null, Typeface.BOLD);
		valor.setPadding(15, 7, 15, 7);
		observ=(EditText) findViewById(R.id.observt);
		cbaplazar = (CheckBox) findViewById(R.id.cbfechaf);
		trlblfechaf = (TableRow) findViewById(R.id.trlblfechaf);
		trfechaf = (TableRow) findViewById(R.id.trfechaf);
		producto.setText(parametros.get("prod_nombre").toString());
		float cuotsancion;
		// Penalty expressed in installments, added to the paid count. Example: vent_sancion 100
		// and vent_cuota 50 give 2; with vent_numcu 20 and vent_cuore 5 the label shows 20 − 5 + 2
		// = 17. A negative result is clamped to 0 below.
		cuotsancion=(Float.parseFloat(parametros.get("vent_sancion").toString())/Float.parseFloat(parametros.get("vent_cuota").toString()));
		double cuotpa=Float.parseFloat(parametros.get("vent_numcu").toString())-Float.parseFloat(parametros.get("vent_cuore").toString())+cuotsancion;
		if(cuotpa<0){
			cuotpa=0;
		}
		clientenomb.setTextSize(18);
		clientenomb.setText(parametros.get("clientenom").toString());
		clienteapell.setTextSize(18);
		clienteapell.setText(parametros.get("clienteapell").toString());
		lcuota.setText("Cuotas Pag.  : "+df.format(cuotpa)+"/"+df.format(Double.parseDouble(parametros.get("vent_numcu").toString()))+" Atras ("+ df.format(Double.parseDouble(parametros.get("color").toString()))+")");
		lcuota.setTextSize(18);
		lcuotapen.setText("Cuotas Pend.  : "+ df.format(Double.parseDouble(parametros.get("vent_cuore").toString()))+" Vis ("+parametros.get("totalcuotas").toString()+")");
		lcuotapen.setTextSize(18);
		lmovil.setText(" Movil : "+parametros.get("clien_movil").toString());
		lmovil.setCompoundDrawablesWithIntrinsicBounds(R.drawable.telefono, 0, 0, 0);
		lmovil.setTextSize(18);
		lmovil.setOnClickListener(showllamar);
		dbgestion= new Dbgestion();
		// The key comes from Configuracion. The database has to be open before the vendor query a
		// few lines below runs.
		db=InitializeSQLCipher(new Configuracion(this).getDbkey());
		volley = VolleyS.getInstance(getApplicationContext());
		fRequestQueue = volley.getRequestQueue();	
		conf = new Configuracion(this);
		// The result of moveToFirst is not checked, so the reads below assume a gen_usuario row
		// exists for vend_idvend.
		vendgps = dbgestion.getData(db, "select * from gen_usuario where usua_idvend="+parametros.get("vend_idvend").toString());
	    vendgps.moveToFirst();
	    vend_poli=vendgps.getString(vendgps.getColumnIndex("usua_poli"));
	    vend_tipop=vendgps.getString(vendgps.getColumnIndex("usua_tipop"));
	    vend_valor=vendgps.getString(vendgps.getColumnIndex("usua_valor"));
	    vend_nronop=vendgps.getString(vendgps.getColumnIndex("usua_nronop"));
	    vend_fechap=vendgps.getString(vendgps.getColumnIndex("usua_fechap"));
	    vend_aplazar=vendgps.getString(vendgps.getColumnIndex("usua_aplazar"));
	    usua_log=vendgps.getString(vendgps.getColumnIndex("usua_log"));
	    usua_maxcuotas=vendgps.getString(vendgps.getColumnIndex("usua_maxcuotas"));
	    usua_sancuo=vendgps.getString(vendgps.getColumnIndex("usua_sancuo"));
	    usua_movil=vendgps.getString(vendgps.getColumnIndex("usua_movil"));
	    usua_online=vendgps.getString(vendgps.getColumnIndex("usua_online"));
	    usua_cuotdia=vendgps.getString(vendgps.getColumnIndex("usua_cuotdia"));
		usua_maxcuotdia=vendgps.getString(vendgps.getColumnIndex("usua_maxcuotdia"));
		usua_print=vendgps.getString(vendgps.getColumnIndex("usua_print"));
		paises=vendgps.getString(vendgps.getColumnIndex("usua_paises"));
	    cuotcons=vendgps.isNull(vendgps.getColumnIndex("usua_cuotcons"))?"0":vendgps.getString(vendgps.getColumnIndex("usua_cuotcons"));
	    // Prefijo de ids: empresa y vendedor rellenados con ceros
	    index=Integer.parseInt(String.format(conf.getIndexLeft(),vendgps.getString(vendgps.getColumnIndex("usua_idempr"))).replace(' ','0')+String.format(conf.getIndexRight(),vendgps.getString(vendgps.getColumnIndex("usua_idvend"))).replace(' ','0'));
		fechaf=(EditText) findViewById(R.id.fechaf);
		
		total.setText(currencyFormatter.format(Double.parseDouble(parametros.get("vent_valor").toString())));
		saldo.setText(currencyFormatter.format(Double.parseDouble(parametros.get("vent_saldo").toString())));
		// Projected balance after one standard installment. The watcher and the spinner listener
		// keep it in step with the amount afterwards.
		saldoc.setText(currencyFormatter.format(Double.parseDouble(parametros.get("vent_saldo").toString())-Float.parseFloat(parametros.get("vent_cuota").toString())));
		tvsancion.setText(currencyFormatter.format(Double.parseDouble(parametros.get("vent_sancion").toString())));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item);
		cuotas.setAdapter(adapter);
		// The spinner offers 1 to ceil(vent_cuore); e.g. 3.4 remaining installments gives entries
		// 1 to 4.
		Double cantmaxcuo=0.0;
		cantmaxcuo=Math.ceil(Float.parseFloat(parametros.get("vent_cuore").toString()));
		for (int i = 1; i <=cantmaxcuo; i++) {
			adapter.add(i+"");	
		}
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The watcher fires after every edit, including programmatic setText calls, so the radio
		// and spinner handlers also refresh valorreal and saldoc through it.
		valor.addTextChangedListener(new TextWatcher() {
			  @Override
			  public void afterTextChanged(Editable s) {
				 valorreal=s.toString();
				 valorreal=valorreal.replace(",", ".");
				 Float valtxt = (!isNumeric(valorreal) ? 0 : Float.parseFloat(valorreal));
				 saldoc.setText(currencyFormatter.format(Double.parseDouble(parametros.get("vent_saldo").toString())-valtxt));
				 // Standard installment with interest, e.g. vent_valor 1000 and vent_inter 20 give
				 // 1200, which over 24 installments is 50. An amount of 120 gives a ratio of 2.4.
				 // With vend_aplazar "S" and balance still left, the deferral row appears. When
				 // neither branch matches, for example ratio above 1 but vend_aplazar not "S",
				 // visibility is left as it was.
				 Float montoIntereses=Float.parseFloat(parametros.get("vent_valor").toString())*(Float.parseFloat(parametros.get("vent_inter").toString())/100);
				 Float montointpm=(montoIntereses+Float.parseFloat(parametros.get("vent_valor").toString()))/Float.parseFloat(parametros.get("vent_numcu").toString());
				if(valtxt/montointpm>1 && vend_aplazar.equals("S") && Double.parseDouble(parametros.get("vent_saldo").toString())-valtxt>0){
					  trlblfechaf.setVisibility(View.VISIBLE); 
					  cbaplazar.setVisibility(View. VISIBLE);  
					  trfechaf.setVisibility(View.VISIBLE); 
					  fechaf.setText("");
					  cbaplazar.setOnClickListener(cbmostrarfecha);
						
				}else if( valtxt/montointpm<=1 || Double.parseDouble(parametros.get("vent_saldo").toString())-valtxt<0){
					  trlblfechaf.setVisibility(View.GONE); 
					  cbaplazar.setVisibility(View.GONE);  
					  cbaplazar.setChecked(false);
					  trfechaf.setVisibility(View.GONE); 
					  fechaf.setText("");
			}}

			  @Override
			  public void beforeTextChanged(CharSequence s, int start,
			      int count, int after) {
			  }

			  @Override
			  public void onTextChanged(CharSequence s, int start,
			      int before, int count) {			  
			  }
			});
		// Prefills one installment before tvalor is assigned; the watcher runs at this point and
		// sets valorreal.
		valor.setText(String.format("%.1f",(Float.parseFloat(parametros.get("vent_cuota").toString()))));
		valor.setEnabled(false);
		tvalor = parametros.get("vent_cuota").toString();
		
		idvent = parametros.get("vent_idvent").toString();
		RadioButton rbcuota = (RadioButton) findViewById(R.id.cuotacuota);
		rbcuota.setOnClickListener(rbcuotaclick);
		RadioButton rbvalor = (RadioButton) findViewById(R.id.cuotavalor);
		rbvalor.setOnClickListener(rbvalorclick);
		RadioButton rbnopago = (RadioButton) findViewById(R.id.nopago);
		rbnopago.setOnClickListener(rbnopagoclick);
		RadioButton rbaplazar=(RadioButton) findViewById(R.id.aplazar);
		rbaplazar.setOnClickListener(rbaplazarclick);
		// The deferral option is hidden for sales whose vent_frecue is "D".
		if(parametros.get("vent_frecue").toString().equals("D")){
			rbaplazar.setVisibility(View.GONE);
		}else{
			rbaplazar.setVisibility(View.VISIBLE);
		}
		Float saldo;
		saldo=Float.parseFloat(parametros.get("vent_saldo").toString());
		// Same starting choice as rbcuotaclick. If the balance covers one installment, the screen
		// starts in whole-installment mode. Otherwise it starts in free-amount mode prefilled with
		// the whole remaining balance, e.g. saldo 30 shows "30.0".
		if(saldo>=Float.parseFloat(tvalor)){
		rbcuota.setChecked(true);
		valor.setText(String.format("%.1f", Float.parseFloat(tvalor)));
		cuotas.setSelection(0); 
		cuotas.setClickable(true); 
		trlblfechaf.setVisibility(View.GONE); 
		cbaplazar.setVisibility(View.GONE);  
		trfechaf.setVisibility(View.GONE); 
		fechaf.setText("");
		cbaplazar.setChecked(false);
		}else{
			rbvalor.setChecked(true);
			valor.setEnabled(true);
			cuotas.setClickable(false); 
			cuotas.setSelection(0);  
			valor.setText(String.format("%.1f", Float.parseFloat(parametros.get("vent_saldo").toString())));
			trlblfechaf.setVisibility(View.GONE); 
			cbaplazar.setVisibility(View.GONE);  
			trfechaf.setVisibility(View.GONE); 
			fechaf.setText("");
		}
				
		// Acts only in whole-installment mode. The amount is the selected count times vent_cuota,
		// capped at the balance. Example: saldo 120, cuota 50 and 3 selected give 150, capped to
		// 120. With saldo 30 below cuota 50, it uses 30 × n, which is also capped to 30. The
		// deferral row only appears for more than one installment, vend_aplazar "S" and balance
		// left over.
		cuotas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, 
                View selectedItemView, int position, long id) {
				String opcion="";
				RadioButton rbcuota = (RadioButton) findViewById(R.id.cuotacuota);
				RadioButton rbvalor = (RadioButton) findViewById(R.id.cuotavalor);
				RadioButton rbnopago = (RadioButton) findViewById(R.id.nopago);
				
				if (rbcuota.isChecked()){
					opcion = "C";
				} else if (rbvalor.isChecked()){
				    opcion = "V";
				} else if (rbnopago.isChecked()){
				    opcion = "N";
				}
				
				if(opcion.equals("C")){
					Float sistotcu,saldo, sumcuo;
					sistotcu=Float.parseFloat(parametros.get("vent_cuota").toString());
					saldo=Float.parseFloat(parametros.get("vent_saldo").toString());
					if(saldo<sistotcu){
						sumcuo=(saldo*Float.parseFloat(cuotas.getSelectedItem().toString()));
					}else{
						sumcuo =  (Float.parseFloat(tvalor) * Float.parseFloat(cuotas.getSelectedItem().toString()));
					}
					if(sumcuo>saldo){
						sumcuo=saldo;
					}
					saldoc.setText(currencyFormatter.format(Double.parseDouble(parametros.get("vent_saldo").toString())-sumcuo));
					valor.setText(""+String.format("%.1f", sumcuo));
					
					if(Integer.parseInt(cuotas.getSelectedItem().toString())>1 && vend_aplazar.equals("S") && Double.parseDouble(parametros.get("vent_saldo").toString())-sumcuo>0){
							trlblfechaf.setVisibility(View.VISIBLE); 
							cbaplazar.setVisibility(View. VISIBLE);  
							trfechaf.setVisibility(View.VISIBLE); 
							fechaf.setText("");
							cbaplazar.setOnClickListener(cbmostrarfecha);
					}else{
						  trlblfechaf.setVisibility(View.GONE); 
						  cbaplazar.setVisibility(View.GONE); 
						  trfechaf.setVisibility(View.GONE); 
						  fechaf.setText("");
					}
				}
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            	
            	
            }
        });	
		
		   // Final confirmation. Accepting runs SetPositiveButton, which starts the save.
		   // Cancelling restores the save button that guardar hid.
		   dlgcuota = new AlertDialog.Builder(this);
		   dlgcuota.setTitle("Advertencia");
		   dlgcuota.setMessage("¿ Esta Seguro de Guardar la Cuota ?");
		   dlgcuota.setCancelable(false);
		   dlgcuota.setIcon(R.drawable.alert);
		   dlgcuota.setPositiveButton("Aceptar", new SetPositiveButton());
		   dlgcuota.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			       @Override
			       public void onClick(DialogInterface dialog, int which) {
			    	   btguardar.setVisibility(View.VISIBLE);
			           dialog.dismiss();
			       }
		   });
		   // Shown by guardar when GPS is on but no coordinates have arrived. "Save anyway" moves
		   // on to the confirmation. "Retry" starts a new location request and shows the save
		   // button again, so the user presses save once more later.
		   dlggps = new AlertDialog.Builder(this);
		   dlggps.setTitle("Advertencia");
		   dlggps.setMessage("No se han Obtenido Coordenas!!");
		   dlggps.setCancelable(true);
		   dlggps.setIcon(R.drawable.alert);
		   dlggps.setPositiveButton("Guardar Sin Coordenadas!!!", new DialogInterface.OnClickListener() {
			       @Override
			       public void onClick(DialogInterface dialog, int which) {
				       dlgcuota.show();
				       dialog.dismiss();
			       }
		   });
		   dlggps.setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
			       @Override
			       public void onClick(DialogInterface dialog, int which) {
				   		   dialog.dismiss();
                           aplicagps=true;
                           turnGPSOn();
                            locationResult=new LocationHelper.LocationResult(){
                                @Override
                                public void gotLocation(Location location){
							//Got the location!
                                    if(location!=null) {
                                    lat = Double.toString(location.getLatitude());
                                    lon = Double.toString(location.getLongitude());
                                    }
                                    else
                                    {
                                        System.out.println("Location is null.");
                                    }
                                }
                            };
                            locationHelper = new  LocationHelper();
						   locationHelper.getLocation(CuotaActivityOff.this, locationResult);
						   btguardar.setVisibility(View.VISIBLE);
			       }
		   });
		   // Offered after a successful save when usua_print is not "N". Sharing opens Compartir
		   // with the sale and vendor data; "later" returns the same way as a save without
		   // printing.
		   dlgprint = new AlertDialog.Builder(this);
		   dlgprint.setTitle("Advertencia");
		   dlgprint.setMessage("Generar Recibo de Pago");
		   dlgprint.setCancelable(false);
		   dlgprint.setIcon(R.drawable.alert);
		   dlgprint.setPositiveButton("Compartir/Imprimir Recibo", new DialogInterface.OnClickListener() {
			       @Override
			       public void onClick(DialogInterface dialog, int which) {
				       
				       dialog.dismiss();
				   		Intent intent=null;
				        intent = new Intent(CuotaActivityOff.this, Compartir.class);
				   		intent.putExtra("idvent", idvent);
				   		intent.putExtra("vend_idvend", parametros.get("vend_idvend").toString());
				   		intent.putExtra("paises", paises);
				   		intent.putExtra("color",  parametros.get("color").toString());
				   		intent.putExtra("mensaje", "access");
					    intent.putExtra("max", max);
					    intent.putExtra("aplicar", aplicar);
					    intent.putExtra("msjadmin", "");
                        if(aplicagps)
                        locationHelper.stopGettingLocationUpdates();
				   		startActivity(intent);
				       finish();
			       }
		   });
		   dlgprint.setNegativeButton("Despues", new DialogInterface.OnClickListener() {
                    @Override
		       public void onClick(DialogInterface dialog, int which) {
                        // The opcion extra records which screen opened this one: "V" returns to
                        // the sale list and anything else returns to home.
                        if(parametros.getString("opcion").toString().equals("V")) {
                            Intent intent=null;
                            intent = new Intent(CuotaActivityOff.this, ListaVentasActivityOff.class);
                            intent.putExtra("mensaje", "access");
                            intent.putExtra("max", max);
                            intent.putExtra("aplicar", aplicar);
                            intent.putExtra("msjadmin", "");
                            intent.putExtra("timer", "C");
                            intent.putExtra("vrf", "0");
                            if(aplicagps)
                                locationHelper.stopGettingLocationUpdates();
                            startActivity(intent);
                            finish();
                        }else{
                            Intent intent=null;
                            intent = new Intent(CuotaActivityOff.this,  HomeActivityOff.class);
                            intent.putExtra("mensaje", "access");
                            intent.putExtra("max", max);
                            intent.putExtra("aplicar", aplicar);
                            intent.putExtra("msjadmin", "");
                            intent.putExtra("timer", "C");
                            intent.putExtra("vrf", "0");
                            if(aplicagps)
                                locationHelper.stopGettingLocationUpdates();
                            startActivity(intent);
                            finish();
                        }
		    	   dialog.dismiss();
		       }
		   });
            
		// Attached even while the row is hidden. The no-payment and deferral handlers detach it,
		// and the amount and spinner handlers reattach it whenever they show the row.
		cbaplazar.setOnClickListener(cbmostrarfecha);
		// Location tracking only runs for vendors with usua_gps "S". The callback fills lat and
		// lon asynchronously, so the values from the extras stand until a fix arrives.
		if(vendgps.getString(vendgps.getColumnIndex("usua_gps")).equals("S")) {
			aplicagps=true;
			turnGPSOn();
            locationResult = new LocationHelper.LocationResult() {
                @Override
                public void gotLocation(Location location) {
                    //Got the location!
                    if (location != null) {
                        lat = Double.toString(location.getLatitude());
                        lon = Double.toString(location.getLongitude());
                    } else {
                        System.out.println("Location is null.");
                    }
                }
            };
            locationHelper = new LocationHelper();
			locationHelper.getLocation(this, locationResult);
        }else
            aplicagps=false;
		// From here on, only the copied vendor fields are usable.
		vendgps.close();
	}
     
	
	
	/**
	 * Layout click handler for the save button. It disables the pressed view, and after TIME ms it
	 * re-enables the view and runs guardar, so taps during the delay are ignored.
	 */
	public void Evento(final View v) {
		v.setEnabled(false);
		new Handler().postDelayed(new Runnable() {
	            @Override
	            public void run() {
	                // Activate Button
	                v.setEnabled(true);
		            guardar();
	                }
	         }, TIME);
		
	}
    long TIME = 200; // in ms
	
	/**
	 * Reads the allowed-providers setting. If it lacks "gps", the user is offered the system
	 * location settings; nothing else waits for that choice.
	 */
	private void turnGPSOn(){
		String provider = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
	    if(!provider.contains("gps")){
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Su GPS no esta Habilitado!!!")
			.setCancelable(false)
			.setPositiveButton("Habilitar",
					new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			});
			final AlertDialog alert = builder.create();
			alert.show();
	    }
	}
	/**
	 * Calendar.add rolls across month and year boundaries, e.g. 30 December plus 3 days gives 2
	 * January of the next year.
	 */
	public Date sumarRestarDiasFecha(Date fecha, int dias){
		Calendar calendar = Calendar.getInstance();
        calendar.setTime(fecha); // Configuramos la fecha que se recibe
        calendar.add(Calendar.DAY_OF_YEAR, dias);  // numero de días a añadir, o restar en caso de días<0
        return calendar.getTime(); // Devuelve el objeto Date con los nuevos días añadidos
	}
		
	
	/**
	 * Save task. Cuota runs off the main thread, its result is kept in this task's own resp field,
	 * and onPostExecute reacts to it on the main thread.
	 */
	private class setCuota extends AsyncTask<String, Void, Object> 
	{
		private Activity context;
		String resp;
		setCuota(Activity context)
		{
			this.context=context;
		}
		@Override
		protected String doInBackground(String... params) 
		{
			resp= Cuota();
			return null;
		}
	
		@Override
		protected void onPostExecute(Object result) 
		{
			// dlg is the progress dialog that SetPositiveButton opens right after calling execute.
			dlg.dismiss();
			Intent intent=null;
			
			// A result of "0" means success: with usua_print "N" the screen goes back at once,
			// otherwise the receipt dialog is shown. A result of "1" only shows a toast, and the
			// user stays on this screen.
			if(resp.toString().trim().equals("0")){
				if(usua_print.equals("N")){
					if(parametros.getString("opcion").toString().equals("V")) {
						intent = new Intent(CuotaActivityOff.this, ListaVentasActivityOff.class);
						intent.putExtra("mensaje", "access");
						intent.putExtra("max", max);
						intent.putExtra("aplicar", aplicar);
						intent.putExtra("msjadmin", "");
						intent.putExtra("timer", "C");
						intent.putExtra("vrf", "0");
						if (aplicagps)
							locationHelper.stopGettingLocationUpdates();
						startActivity(intent);
						finish();
					} else {
						intent = new Intent(CuotaActivityOff.this, HomeActivityOff.class);
						intent.putExtra("mensaje", "access");
						intent.putExtra("max", max);
						intent.putExtra("aplicar", aplicar);
						intent.putExtra("msjadmin", "");
						intent.putExtra("timer", "C");
						intent.putExtra("vrf", "0");
						if (aplicagps)
						locationHelper.stopGettingLocationUpdates();
						startActivity(intent);
						finish();
					}
				}else{
						dlgprint.show();
				}
			} else if (resp.toString().trim().equals("1")) {
				Toast.makeText(context, "Fallo el Registro Incorrecto", Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}	
	}
	
	 @SuppressLint("SimpleDateFormat")
	private void showDatePicker() {
		DatePickerExample date = new DatePickerExample();
		date.show(getFragmentManager(), "datePicker");	
	 }
	 /**
	  * Accept handler of dlgcuota. It starts the save task and then shows the progress dialog,
	  * which the task's onPostExecute closes.
	  */
	 private class SetPositiveButton implements DialogInterface.OnClickListener{
	    	@Override
	    public void onClick(DialogInterface dialog, int which) {
	    		new setCuota(CuotaActivityOff.this).execute();	 
			    dlg = ProgressDialog.show(CuotaActivityOff.this, "",
			    "Guardando Cuota!!");
	    }
	    
	} 
	
/**
 * Runs createPdf off the main thread and closes dlg when it finishes, so dlg must already be
 * showing when this task is executed.
 */
private class Generar extends AsyncTask<String, Void, Object> 
	{
		private Activity context;
	
		Generar(Activity context)
		{
			this.context=context;
		}
		@Override
		protected String doInBackground(String... params) 
		{
			
			createPdf();
			
			return null;
		}
	
		@Override
		protected void onPostExecute(Object result) 
		{
			dlg.dismiss();
		
			super.onPostExecute(result);
		}	
	}
	
	/**
	 * True if any network reports CONNECTED. Only validarCodigo consults it, before sending a
	 * request.
	 */
	public boolean checkNetworkStatus(Context context){
	    ConnectivityManager connec = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo[] netInfo = connec.getAllNetworkInfo();
	    boolean isActiveNwExists = false;
	    for (int i = 0; i < netInfo.length; i++) {
	        if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
	            isActiveNwExists = true;
	        }
	    }
		return isActiveNwExists;
	}
	File root;
	/**
	 * Builds a one-page receipt for today's payment. It reads the sale row, the active gen_saldos
	 * row (whose sald_fecha is the working day) and the cuota of that day with cuot_modifi 'N'.
	 * The file is written to the public Downloads folder as Recibo-<idvent>.pdf.
	 */
	public void createPdf()
	{
	    Cursor cursorventas = dbgestion.getData(db, "select * from gen_ventas where vent_idvent="+idvent+" and vent_modifi<>'E' and vent_idvend="+parametros.get("vend_idvend").toString());
	    cursorventas.moveToFirst();
	    Cursor cursorsaldos = dbgestion.getData(db, "select * from gen_saldos where sald_idvend="+parametros.get("vend_idvend").toString()+" and sald_estado='A'");
	    cursorsaldos.moveToFirst();	
	    Cursor cursorcuota = dbgestion.getData(db, "select * from gen_cuotas where cuot_idvent="+idvent+" and cuot_idvend="+parametros.get("vend_idvend").toString()+" and cuot_fecha='"+cursorsaldos.getString(cursorsaldos.getColumnIndex("sald_fecha"))+"' and cuot_modifi='N'");
	    cursorcuota.moveToFirst();
	    Float valcredito = Float.parseFloat(parametros.get("vent_valor").toString());
	    Float numcuo = Float.parseFloat(cursorventas.getString(cursorventas.getColumnIndex("vent_numcu")));    
	    // Installments covered by today's payment, based on vent_valor without interest. Example:
	    // 1000 over 20 gives 50 per installment, so a payment of 100 counts as 2.0.
	    Float valor=valcredito/numcuo;	
	    Float cuopag=Float.parseFloat(cursorcuota.getString(cursorcuota.getColumnIndex("cuot_valor")))/valor;
	    
		root = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS);
		assetManager = getAssets();
		PDDocument document = new PDDocument();
	 	PDPage my_page = new PDPage();
	 	document.addPage( my_page );
	 	PDType1Font fuente = PDType1Font.HELVETICA;
		
		try {

			PDPageContentStream contentStream = new PDPageContentStream(document, my_page);
			
		    PDRectangle rect = my_page.getMediaBox();
		    float width = rect.getWidth();
		    float height = rect.getHeight();
			InputStream ims = assetManager.open("img/icon.png");
		    // show text
		    contentStream.beginText();
		    contentStream.setNonStrokingColor(0, 0, 0);
		    contentStream.setFont( fuente, 14);
		    // PDF coordinates start at the bottom-left corner, so a decreasing y walks down the
		    // page. Labels sit at x 30 and values at x 150, with rows 20 points apart.
		    contentStream.newLineAtOffset(30, 680);
		    contentStream.showText("Fecha: ");
		    contentStream.endText();	
		    
		    contentStream.beginText();
		    contentStream.newLineAtOffset(150, 680);
		    contentStream.showText(cursorsaldos.getString(cursorsaldos.getColumnIndex("sald_fecha")));
		    contentStream.endText();
		    
		    contentStream.beginText();
		    contentStream.newLine();
		    contentStream.setNonStrokingColor(0, 0, 0);
		    contentStream.setFont( fuente, 14);
		    contentStream.newLineAtOffset(30, 660);
		    contentStream.showText("Cliente: ");
		    contentStream.endText();	
		    
		    contentStream.beginText();
		    contentStream.newLineAtOffset(150, 660);
		    contentStream.showText(parametros.get("clientenom").toString()+" "+parametros.get("clienteapell").toString());
		    
		    contentStream.endText();
		    
		    contentStream.beginText();
		    contentStream.setNonStrokingColor(0, 0, 0);
		    contentStream.setFont( fuente, 14);
		    contentStream.newLineAtOffset(30, 640);
		    contentStream.showText("Fecha Credito: ");
		    contentStream.endText();
		    
		    contentStream.beginText();
		    contentStream.newLineAtOffset(150, 640);
		    contentStream.showText(cursorventas.getString(cursorventas.getColumnIndex("vent_fecha")));
		    contentStream.endText();	    
		    
		    contentStream.beginText();
		    contentStream.newLine();
		    contentStream.setNonStrokingColor(0, 0, 0);
		    contentStream.setFont( fuente, 14);
		    contentStream.newLineAtOffset(30, 620);
		    contentStream.showText("Valor Credito: ");
		    contentStream.endText();
		    
		    contentStream.beginText();
		    contentStream.newLineAtOffset(150, 620);
		    contentStream.showText(""+valcredito);
		    contentStream.endText();	    
		    
		    contentStream.beginText();
		    contentStream.newLine();
		    contentStream.setNonStrokingColor(0, 0, 0);
		    contentStream.setFont( fuente, 14);
		    contentStream.newLineAtOffset(30, 600);
		    contentStream.showText("Valor Pagado: ");
		    contentStream.endText();
		    
		    contentStream.beginText();
		    contentStream.newLineAtOffset(150, 600);
		    contentStream.showText(cursorcuota.getString(cursorcuota.getColumnIndex("cuot_valor")));
		    contentStream.endText();	
		    
		    contentStream.beginText();
		    contentStream.newLine();
		    contentStream.setNonStrokingColor(0, 0, 0);
		    contentStream.setFont( fuente, 14);
		    contentStream.newLineAtOffset(30, 580);
		    contentStream.showText("Cuotas Pagadas: ");
		    contentStream.endText();	
		    
		    contentStream.beginText();
		    contentStream.newLineAtOffset(150, 580);
		    contentStream.showText(""+round(cuopag,2));
		    contentStream.endText();
		
		    contentStream.beginText();
		    contentStream.newLine();
		    contentStream.setNonStrokingColor(0, 0, 0);
		    contentStream.setFont( fuente, 14);
		    contentStream.newLineAtOffset(30, 560);
		    contentStream.showText("Cuotas Restantes: ");
		    contentStream.endText();	
		    
		    contentStream.beginText();
		    contentStream.newLineAtOffset(150, 560);
		    contentStream.showText(cursorventas.getString(cursorventas.getColumnIndex("vent_cuore")));
		    contentStream.endText();
		
		    contentStream.beginText();
		    contentStream.newLine();
		    contentStream.setNonStrokingColor(0, 0, 0);
		    contentStream.setFont( fuente, 14);
		    contentStream.newLineAtOffset(30, 560);
		    contentStream.showText("Cuotas Atrasadas: ");
		    contentStream.endText();	
		    
		    contentStream.beginText();
		    contentStream.newLineAtOffset(150, 560);
		    contentStream.showText(parametros.getString("color").toString());
		    contentStream.endText();
		    
		    contentStream.beginText();
		    contentStream.newLine();
		    contentStream.setNonStrokingColor(0, 0, 0);
		    contentStream.setFont( fuente, 14);
		    contentStream.newLineAtOffset(30, 560);
		    contentStream.showText("Sanción: ");
		    contentStream.endText();	
		    
		    contentStream.beginText();
		    contentStream.newLineAtOffset(150, 560);
		    contentStream.showText(""+cursorventas.getString(cursorventas.getColumnIndex("vent_sancion")));
		    contentStream.endText();
		    
		    contentStream.beginText();
		    contentStream.newLine();
		    contentStream.setNonStrokingColor(0, 0, 0);
		    contentStream.setFont( fuente, 14);
		    contentStream.newLineAtOffset(30, 540);
		    contentStream.showText("Nuevo Saldo: ");
		    contentStream.endText();	
		    
		    contentStream.beginText();
		    contentStream.newLineAtOffset(150, 540);
		    // The printed new balance is vent_saldo minus vent_sancion, both taken from the sale
		    // row as it is now.
		    contentStream.showText(""+(Float.parseFloat(cursorventas.getString(cursorventas.getColumnIndex("vent_saldo")))-Float.parseFloat(cursorventas.getString(cursorventas.getColumnIndex("vent_sancion")))));
		    contentStream.endText();
		    
		    // The logo is decoded from the assets and drawn at (30, 700), above the first text
		    // row.
		    PDImageXObject ximage = LosslessFactory.createFromImage( document, BitmapFactory.decodeStream(assetManager.open("img/icono.png")));
		    contentStream.drawImage(ximage,30 , 700);      
		    contentStream.close();					
			// The document is saved before it is closed. An IOException anywhere in the block is
			// only logged.
			document.save( root.getAbsolutePath() +"/Recibo-"+idvent+".pdf");
			document.close();
			cursorventas.close();
		    cursorsaldos.close();
		    cursorcuota.close();
			
		} catch (IOException e) {
		    Log.e("PdfBox-Android-Sample", "Exception thrown while creating PDF", e);
		}
	}
	@SuppressLint("NewApi")
	public void guardar(){
		btguardar.setVisibility(View.GONE);
		Float saldo;
		// The balance comes from the extras, not from the database, so it reflects the sale as
		// this screen received it.
		saldo=Float.parseFloat(parametros.get("vent_saldo").toString());
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		if (valorreal.trim().equalsIgnoreCase(""))
		{
			image.setImageResource(R.drawable.alert);
			tvadvertencia.setText("Ingrese el Valor de la Cuota!!!");
			advertencia.show();
			btguardar.setVisibility(View.VISIBLE);
		}
		else if (!isNumeric(valorreal))
		{
			image.setImageResource(R.drawable.alert);
			tvadvertencia.setText("El Valor de la Cuota es Incorrecto!!!");
			advertencia.show();
			btguardar.setVisibility(View.VISIBLE);
		}
		else if(Float.parseFloat(valorreal)>saldo)
		{
				image.setImageResource(R.drawable.alert);
			tvadvertencia.setText("El Valor de la Cuota Excede el Saldo!!!");
			advertencia.show();
			btguardar.setVisibility(View.VISIBLE);
		}else if(cbaplazar.isChecked() && fechaf.getText().toString().trim().equals("")){
			image.setImageResource(R.drawable.alert);
			tvadvertencia.setText("Dede Seleccionar Fecha de Aplazamiento!!!t");
			advertencia.show();
			btguardar.setVisibility(View.VISIBLE);
		}
		else{
			if(validarRenovacion())
			{
				dialogo("C");
			}else if(validarCuotasxdia())
			{
				dialogo("N");
			}else {
                if (aplicagps)
                {
                // "0.0" counts as having no fix. With the GPS provider enabled, the user may save
                // anyway or retry; with it disabled, the flow goes straight to the confirmation
                // without coordinates.
                if (lon.equals("0.0") || lat.equals("0.0"))
                {
					if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
						btguardar.setVisibility(View.VISIBLE);
						dlggps.show();
					}else{
						dlgcuota.show();
					}
                }
				else
				{
					dlgcuota.show();
				
				}
                }
                else
                {
                        dlgcuota.show();
                }
			}
		}
	}
	/**
	 * tipo "C" is the cancel-sale limit found by validarRenovacion, and "N" is the per-day limit
	 * found by validarCuotasxdia. The save button is restored first, because the confirmation can
	 * only be reached again through "Continuar" or another save attempt.
	 */
	public void dialogo(final String tipo)
	{
		btguardar.setVisibility(View.VISIBLE);
		dlgmax = new AlertDialog.Builder(this);
		if(tipo.equals("C"))
		{
		dlgmax.setTitle("Codigo de Aprobación Cancelar Venta");
		dlgmax.setMessage("Num. Cuotas para Cancelar Venta No permitida ("+usua_maxcuotas+")");
		}
		else if(tipo.equals("N"))
		{
			dlgmax.setTitle("Codigo de Aprobación Superar Num Cuotas x Día");
			dlgmax.setMessage("Num. Cuotas x Día no permitida ("+usua_maxcuotdia+")");
		}
		dlgmax.setCancelable(false);
		dlgmax.setIcon(R.drawable.alert);
		final EditText input = new EditText(this);
		input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
		                        LinearLayout.LayoutParams.FILL_PARENT));
		dlgmax.setView(input);
		// Composes a code request with the client, phone and installment count. In
		// whole-installment mode the count is the selected spinner entry; in free-amount mode it
		// is amount ÷ vent_cuota rounded to 2 places, e.g. 130 / 50 = 2.6. The message is sent to
		// usua_movil.
		dlgmax.setPositiveButton("Solicitar Whatsapp", new DialogInterface.OnClickListener() {
			@Override
	      	public void onClick(DialogInterface dialog, int which) {
					RadioButton rbcuota = (RadioButton) findViewById(R.id.cuotacuota);
					RadioButton rbvalor = (RadioButton) findViewById(R.id.cuotavalor);
					String mensaje = "";
					if(tipo.equals("C")){
						if(rbcuota.isChecked())
							mensaje="Solicitud de clave Cancelar Venta "+System.getProperty("line.separator")+" Cliente : "+parametros.get("clientenom").toString()+" "+parametros.get("clienteapell").toString()+System.getProperty("line.separator")+"Movil :"+parametros.get("clien_movil").toString()+System.getProperty("line.separator")+"Num. Cuotas : "+cuotas.getSelectedItem().toString();
						else if(rbvalor.isChecked()){
							Float montoactual;
							montoactual=Float.parseFloat(parametros.get("vent_cuota").toString());
							Double nroCuo=round(Float.valueOf(Float.parseFloat(valorreal)/montoactual),2);
							mensaje="Solicitud de clave Cancelar Venta "+System.getProperty("line.separator")+" Cliente : "+parametros.get("clientenom").toString()+" "+parametros.get("clienteapell").toString()+System.getProperty("line.separator")+"Movil :"+parametros.get("clien_movil").toString()+System.getProperty("line.separator")+"Num. Cuotas : "+nroCuo;
						}
					}else if(tipo.equals("N")){
						if(rbcuota.isChecked()) {
							mensaje = "Solicitud de clave Permitir superar cuotas x día " + System.getProperty("line.separator") + " Cliente : " + parametros.get("clientenom").toString() + " " + parametros.get("clienteapell").toString() + System.getProperty("line.separator") + "Movil :" + parametros.get("clien_movil").toString() + System.getProperty("line.separator") + "Num. Cuotas : " + cuotas.getSelectedItem().toString();
						}
						else if(rbvalor.isChecked()){
							Float montoactual;
							montoactual=Float.parseFloat(parametros.get("vent_cuota").toString());
							Double nroCuo=round(Float.valueOf(Float.parseFloat(valorreal)/montoactual),2);
							mensaje="Solicitud de clave Permitir superar cuotas x día "+System.getProperty("line.separator")+" Cliente : "+parametros.get("clientenom").toString()+" "+parametros.get("clienteapell").toString()+System.getProperty("line.separator")+"Movil :"+parametros.get("clien_movil").toString()+System.getProperty("line.separator")+"Num. Cuotas : "+nroCuo;
						}
					}
					sendSMS(usua_movil, mensaje);
			}


		});
		dlgmax.setNeutralButton("Continuar", new DialogInterface.OnClickListener() {
			@Override
	      	public void onClick(DialogInterface dialog, int which) {
	    		// The typed code must exist for this vendor and be unused (codi_usado "N"); quotes
	    		// are doubled before the lookup. Offline vendors (usua_online "N") accept it
	    		// locally and go to the confirmation. Online vendors send it to the server
	    		// together with the working date, the count over the limit and tipo.
	    		if(input.getText().toString().equals("")){
					Toast.makeText(getApplicationContext(), "Ingrese Clave", Toast.LENGTH_LONG).show();
				}else{
					Cursor cursorcodigos = dbgestion.getData(db, "select * from sys_codigos where codi_idvend="+parametros.get("vend_idvend").toString() +" and codi_clave='"+input.getText().toString().replace("'", "''")+"' ");
					if(cursorcodigos.moveToFirst()){
						if(cursorcodigos.getString(cursorcodigos.getColumnIndex("codi_usado")).toString().equals("N")){
							if(usua_online.equals("N")){
								inputclave = cursorcodigos.getString(cursorcodigos.getColumnIndex("codi_clave")).toString();
								dlgcuota.show();
							}
							else if(usua_online.equals("S")){
								Cursor cursorsaldos = dbgestion.getData(db, "select * from gen_saldos where sald_idvend="+conf.getCodigo()+" and sald_estado='A'");
								cursorsaldos.moveToFirst();
								String fechahoy=cursorsaldos.getString(cursorsaldos.getColumnIndex("sald_fecha"));
								cursorsaldos.close();
								String requeridos="";
								RadioButton rbcuota = (RadioButton) findViewById(R.id.cuotacuota);
								RadioButton rbvalor = (RadioButton) findViewById(R.id.cuotavalor);

								if(tipo.equals("C")){
									if(rbcuota.isChecked()){
										// requeridos stays empty when the count does not exceed
										// the limit.
										if(Float.parseFloat(cuotas.getSelectedItem().toString()) > Float.parseFloat(usua_maxcuotas))
											requeridos = cuotas.getSelectedItem().toString();
									}else if(rbvalor.isChecked()){
										Float montoactual;
										montoactual=Float.parseFloat(parametros.get("vent_cuota").toString());
										Double nroCuo=round(Float.valueOf(Float.parseFloat(valorreal)/montoactual),2);
										if(nroCuo > Float.parseFloat(usua_maxcuotas))
											requeridos=nroCuo+"";
									}
								}else if(tipo.equals("N")){
									if(rbcuota.isChecked()){
										if(Float.parseFloat(cuotas.getSelectedItem().toString()) > Float.parseFloat(usua_maxcuotdia))
											requeridos = cuotas.getSelectedItem().toString();
									}else if(rbvalor.isChecked()){
										Float montoactual;
										montoactual=Float.parseFloat(parametros.get("vent_cuota").toString());
										Double nroCuo=round(Float.valueOf(Float.parseFloat(valorreal)/montoactual),2);
										if(nroCuo > Float.parseFloat(usua_maxcuotdia))
											requeridos=nroCuo+"";
									}
								}

								inputclave  = cursorcodigos.getString(cursorcodigos.getColumnIndex("codi_clave")).toString();
								// This progress dialog is closed by validarws.onPostExecute. The
								// server's reply arrives later through the Volley listener, which
								// opens dlgcuota on approval.
								dlg = ProgressDialog.show(CuotaActivityOff.this, "", "Validando Clave!!");
								new validarws(CuotaActivityOff.this).execute(cursorcodigos.getString(cursorcodigos.getColumnIndex("codi_clave")).toString(),fechahoy,requeridos,tipo);
							}
						}else if(cursorcodigos.getString(cursorcodigos.getColumnIndex("codi_usado")).toString().equals("S")){
							Toast.makeText(getApplicationContext(), "Clave Usada en Otra Venta!!", Toast.LENGTH_LONG).show();
						}

						cursorcodigos.close();
					}else{
						Toast.makeText(getApplicationContext(), "Clave Incorrecta", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		dlgmax.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
	       @Override
	       public void onClick(DialogInterface dialog, int which) {
		       dialog.dismiss();
	       }
		});
		dlgmax.show();
	}
	/**
	 * Runs validarCodigo off the main thread. That call only queues the request, so onPostExecute
	 * runs before the reply arrives.
	 */
	private class validarws extends AsyncTask<String, Void, Object> 
	{
		private Activity context;
		
		validarws(Activity context)
		{
			this.context=context;
		}
		@Override
		protected String doInBackground(String... params) 
		{
		     resp=validarCodigo(params[0],params[1],params[2],params[3]);
		
		return null;
		}
	
		@Override
		protected void onPostExecute(Object result) 
		{
			dlg.dismiss();
		        super.onPostExecute(result);
		}	
	
	}
	/**
	 * Posts form fields to conf.getUrl() + "/ws/wsValidarClaves.php". Volley delivers the listener
	 * on the main thread, where it expects status "200" and a Registros array whose first element
	 * holds respuesta. "0" approves and opens the confirmation; any other text is shown as a
	 * warning. The value returned is resp as it stands once the request has been queued.
	 */
	public String validarCodigo(final String clave, final String fecha, final String valor, final String tipo)
	{
		String url= conf.getUrl() + "/ws/wsValidarClaves.php";
		try {
			if(checkNetworkStatus(this)){
			StringRequest jsonObjRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) 
				{
				try 
				{
				jsonObject = new JSONObject(response);
				String resultado = null;
				try
				{	
				    // If status is absent, resultado stays null and the equals call below throws;
				    // the outer catch only handles JSONException.
				    resultado = jsonObject.getString("status");
				} catch (JSONException e) {
				}
					if(resultado.equals("200")==true)
					{
					try {
						array = new JSONArray(jsonObject.getString("Registros"));
					} catch (JSONException e) {}
							try 
							{
								JSONObject registro = array.getJSONObject(0);
								resp = registro.getString("respuesta").toString();
								if (resp.equals("0")){
									Toast.makeText(getApplicationContext(), "Aprobación Exitosa!!", Toast.LENGTH_LONG).show();
									dlgcuota.show();

								}
								else if(!resp.equals("0")){
									image.setImageResource(R.drawable.offline);
									tvadvertencia.setText(resp);
									advertencia.show();
								}
							}
							catch (JSONException e) 
							{
							}
						
						
					onConnectionFinished();
					}
				 
				} 
				catch (JSONException e) 
				{
				}
				
				}
				}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) 
				{
				image.setImageResource(R.drawable.offline);
				tvadvertencia.setText("Fallo la Solicitud " + error);
				advertencia.show();
				dlg.dismiss();
				}
				}
				)
				{
				@Override
				protected Map<String, String> getParams()
				{
				Map<String, String> params = new HashMap<String, String>();
				// idvend joins the configured code and clave with "-".
				params.put("idvend", conf.getCodigo() + "-"+ conf.getClave());
				params.put("clave", clave);
				params.put("fecha", fecha);
				params.put("valor", valor);
				params.put("tipo", tipo);
				
				return params;
				} 
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError 
				{ 
				Map<String,String> headers = new HashMap<String, String>(); 
				headers.put("Content-Type", "application/x-www-form-urlencoded"); 
				return headers;
				}
				};
		
				Response.ErrorListener errorListener = new Response.ErrorListener()
				{     @Override
				      public void onErrorResponse(VolleyError error)
				       {
				           if (error.networkResponse == null)
				           {
				               if (error.getClass().equals(TimeoutError.class))
				               {
				                   // Show timeout error message
				            	  System.out.println("Oops. Timeout error!");
				               }
				           }
				       }
				};
				jsonObjRequest.setShouldCache(false);
				addToQueue(jsonObjRequest);
			}else{
				// This runs on validarws's background thread, so the warning is posted to the UI
				// thread.
				runOnUiThread(new Runnable() {
					public void run() {
						image.setImageResource(R.drawable.offline);
						tvadvertencia.setText("Sin Acceso a Internet");
						advertencia.show();
					}
				});
			}
			
			} catch (Exception e) {
				Log.i("SQLite", "Nuevo registro error "+e.toString());
			}	
			return resp;
		}	
		public void addToQueue(Request request) 
		{
			if (request != null) 
			{
			// Tagging with the activity lets the queue cancel this screen's requests by tag.
			request.setTag(this);
			if (fRequestQueue == null)
			 fRequestQueue = volley.getRequestQueue();
			// 20 × 60 × 1000 = 1,200,000 ms, which is a 20-minute initial timeout, with Volley's
			// default retry count and backoff multiplier.
			request.setRetryPolicy(new DefaultRetryPolicy(20 * 60 * 1000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			onPreStartConnection();
			fRequestQueue.add(request);
			}
		}
		public void onPreStartConnection() 
		{
		setProgressBarIndeterminateVisibility(true);
		}
		public void onConnectionFinished() 
		{
		setProgressBarIndeterminateVisibility(false);
		}
		public void onConnectionFailed(String error) 
		{
		setProgressBarIndeterminateVisibility(false);
		System.out.println("error ");
		}
		/**
		 * Sends a plain-text share intent limited to one messaging package, with the number passed
		 * as a "jid" extra. The number loses every "+" and space and one leading zero: "+57 300 1"
		 * becomes "573001", and "0123" becomes "123". If the package is missing, startActivity
		 * throws, and the exception message is shown as a toast.
		 */
		public void sendSMS(String phoneNo, String msg) {
			String formattedMobileNo = phoneNo.replace("+","").replace(" ","");
			if(formattedMobileNo.startsWith("0")){
				formattedMobileNo = formattedMobileNo.substring(1);
			}
			try {
				Intent sendIntent = new Intent(Intent.ACTION_MAIN);
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
				sendIntent.setType("text/plain");
				sendIntent.putExtra("jid", formattedMobileNo + "@s.whatsapp.net");
				sendIntent.setPackage("com.whatsapp");
				startActivity(sendIntent);
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), ex.getMessage().toString(), Toast.LENGTH_LONG).show();
				ex.printStackTrace();
			}
		}
	/**
	 * True only when usua_sancuo is "S", the payment clears the balance and the count is above
	 * usua_maxcuotas. Example: saldo 120 and payment 119.5 give ceil(0.5) = 1, so this is not a
	 * cancellation. Saldo 120 and payment 120 give 0; then 3 selected against a maximum of 2 is
	 * true. In free-amount mode 150 / 50 = 3.0 is compared instead.
	 */
	public boolean validarRenovacion()
	{
		if(usua_sancuo.equals("S")){
			RadioButton rbcuota = (RadioButton) findViewById(R.id.cuotacuota);
			RadioButton rbvalor = (RadioButton) findViewById(R.id.cuotavalor);
			Boolean condicion=false;
			Float montoactual,saldo;
			montoactual=Float.parseFloat(parametros.get("vent_cuota").toString());
			saldo=Float.parseFloat(parametros.get("vent_saldo").toString());
			Double nroCuo=round(Float.valueOf(Float.parseFloat(valorreal)/montoactual),2);
			// Solo aplica cuando el pago cubre todo el saldo
			if(rbcuota.isChecked()){
				if(Math.ceil(saldo-Float.parseFloat(valorreal))<=0){
					if(Float.parseFloat(cuotas.getSelectedItem().toString())>Float.parseFloat(usua_maxcuotas)){
						condicion = true;
					}
				}
			}else if(rbvalor.isChecked()){
				if(Math.ceil(saldo-Float.parseFloat(valorreal))<=0){
					if(nroCuo > Float.parseFloat(usua_maxcuotas))
					{
						condicion = true;
					}
				}
			}
			return condicion;
		}else{
			return false;
		}
	}

	/**
	 * True only when usua_cuotdia is "S" and the count exceeds usua_maxcuotdia, whatever the
	 * balance. A count equal to the limit passes. The count is the spinner entry in
	 * whole-installment mode or amount ÷ vent_cuota in free-amount mode.
	 */
	public boolean validarCuotasxdia()
	{
		if(usua_cuotdia.equals("S")){
			RadioButton rbcuota = (RadioButton) findViewById(R.id.cuotacuota);
			RadioButton rbvalor = (RadioButton) findViewById(R.id.cuotavalor);
			Boolean condicion=false;
			Float montoactual;
			montoactual=Float.parseFloat(parametros.get("vent_cuota").toString());
			Double nroCuo=round(Float.valueOf(Float.parseFloat(valorreal)/montoactual),2);
			if(rbcuota.isChecked()){
					if(Float.parseFloat(cuotas.getSelectedItem().toString())>Float.parseFloat(usua_maxcuotdia)){
						condicion = true;
					}else if(Float.parseFloat(cuotas.getSelectedItem().toString())<Float.parseFloat(usua_maxcuotdia)){


					}
			}else if(rbvalor.isChecked()){
					if(nroCuo>Float.parseFloat(usua_maxcuotdia)){
						condicion = true;
					}else if(nroCuo<Float.parseFloat(usua_maxcuotdia)){

					}
			}
			return condicion;
		}else{
			return false;
		}
	}

	/**
	 * Doubles single quotes so the text can sit inside a quoted SQL literal. null becomes the bare
	 * word null, and callers wrap it in quotes, so it is stored as the text 'null'.
	 */
	private static String sqlLiteral(String valor){
		return valor == null ? "null" : valor.replace("'", "''");
	}

	/**
	 * Float.parseFloat also accepts surrounding whitespace, exponents and "NaN" or "Infinity", so
	 * all of these count as numeric here.
	 */
	private static boolean isNumeric(String cadena){
		try {
			Float.parseFloat(cadena);
			return true;
		} catch (NumberFormatException excepcion) {
			return false;
		}
	}
	/**
	 * Writes the payment and updates the sale, returning "0" or "1" as produced by the last
	 * database step. Any exception returns "1", and setCuota turns that into the failure toast.
	 */
	public String Cuota(){
		try
		{
			RadioButton rbcuota = (RadioButton) findViewById(R.id.cuotacuota);
			RadioButton rbvalor = (RadioButton) findViewById(R.id.cuotavalor);
			RadioButton rbnopago = (RadioButton) findViewById(R.id.nopago);
			RadioButton rbaplazar = (RadioButton) findViewById(R.id.aplazar);
			
			String opcion="";
			
			if (rbcuota.isChecked()){
				opcion = "C";
			} else if (rbvalor.isChecked()){
			    opcion = "V";
			} else if (rbnopago.isChecked()){
			    opcion = "N";
			} else if (rbaplazar.isChecked()){
			    opcion = "A";
			}
			
			String observacion="";
			
			if (!observ.getText().toString().equals("")) {
				observacion = observ.getText().toString().replace("'", "''");
			}
	
			// New consecutive is max(cuot_cons) + 1 for the vendor, raised above cuotcons: max 10
			// with cuotcons 15 gives 16, while max 20 gives 21.
			Cursor cursorcuotas = dbgestion.getData(db, "select case when  max(cuot_cons) is null then 0 else  max(cuot_cons) end as id from gen_cuotas where cuot_idvend="+parametros.get("vend_idvend").toString());
			cursorcuotas.moveToFirst();
	
			long codigocuo = Integer.parseInt(cursorcuotas.getString(cursorcuotas.getColumnIndex("id")));
			codigocuo = codigocuo + 1;

			if(codigocuo<=Integer.parseInt(cuotcons)){
				codigocuo = Integer.parseInt(cuotcons)+1;
			}

			// The id is the prefix digits followed by the counter digits, e.g. prefix 7003 and
			// counter 16 give 700316, parsed as a long.
			tmpindex = index+""+codigocuo;
			long idcuot = Long.parseLong(tmpindex);

			Cursor cursorsaldos = dbgestion.getData(db, "select * from gen_saldos where sald_idvend="+parametros.get("vend_idvend").toString()+" and sald_estado='A'");
		    cursorsaldos.moveToFirst();	
		    // Allows one payment per sale per working day (the active sald_fecha). If a row with
		    // cuot_modifi 'N' already exists for that date, nothing is written and the result is
		    // "1".
		    Cursor cursorcuotatmp = dbgestion.getData(db, "select case when cuot_idcuot is null then '' else  cuot_idcuot end cuot_idcuot from gen_cuotas where cuot_idvent="+idvent+" and cuot_fecha='"+cursorsaldos.getString(cursorsaldos.getColumnIndex("sald_fecha"))+"' and cuot_modifi='N' and cuot_idvend="+parametros.get("vend_idvend").toString());
		    String resp;
		    Cursor cursorventas;
		    if(cursorcuotatmp.moveToFirst()){
		    	resp = "1";
		    	cursorventas = null;
	       }else{
			Calendar c = Calendar.getInstance();c.getTime();
			 SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		    	cursorventas = dbgestion.getData(db, "select * from gen_ventas where vent_idvent="+idvent+" and vent_modifi<>'E' and vent_idvend="+parametros.get("vend_idvend").toString());
			   	cursorventas.moveToFirst();	
			   	// Next installment number for the sale is max + 1, or 1 when the sale has no rows
			   	// yet.
			   	Cursor cursornumcuota = dbgestion.getData(db, "select case when  max(cuot_numero)+1 is null then 1 else  max(cuot_numero)+1 end as campo from gen_cuotas where cuot_idvent="+idvent+" and cuot_modifi='N' and cuot_idvend="+parametros.get("vend_idvend").toString());
			   	cursornumcuota.moveToFirst();
			   			    				  	   float numnuevocuo;
					numnuevocuo = Float.parseFloat(cursornumcuota.getString(cursornumcuota.getColumnIndex("campo")));
					cursornumcuota.close();
					// Values are positional and must match the column order of gen_cuotas: id,
					// sale, number, amount, date, 'P', type, observation, time, lat, lon, vendor,
					// three 'N' flags, consecutive. The amount is inserted as the typed text in
					// valorreal.
					String dato="insert into gen_cuotas VALUES("+idcuot+","+idvent+","+numnuevocuo+","+valorreal+",'"+cursorsaldos.getString(cursorsaldos.getColumnIndex("sald_fecha"))+"','P','"+opcion+"','"+observacion+"','"+sdf.format(c.getTime())+"','"+sqlLiteral(lat)+"','"+sqlLiteral(lon)+"',"+parametros.get("vend_idvend").toString()+",'N','N','N',"+codigocuo+");";
					resp = dbgestion.insert(db, dato);
					if(resp.equals("0") && (opcion.equals("V") || opcion.equals("C"))){
						// Recomputed after the insert, so the sum includes the new row. Example:
						// 1000 at 20% gives a total of 1200, or 50 per installment over 24; with
						// 600 paid and a penalty of 50 the new balance is 650, which is 13.0
						// installments left.
						Float montoIntereses=Float.parseFloat(cursorventas.getString(cursorventas.getColumnIndex("vent_valor")))*(Float.parseFloat(cursorventas.getString(cursorventas.getColumnIndex("vent_inter")))/100);
						Float vcuota=(montoIntereses+Float.parseFloat(cursorventas.getString(cursorventas.getColumnIndex("vent_valor"))))/Float.parseFloat(cursorventas.getString(cursorventas.getColumnIndex("vent_numcu")));
						Float montototal=montoIntereses+Float.parseFloat(cursorventas.getString(cursorventas.getColumnIndex("vent_valor")));
						Cursor cursorcuotapago = dbgestion.getData(db, "select sum(cuot_valor) as total from gen_cuotas where cuot_idvent="+idvent+" and cuot_modifi='N' and cuot_idvend="+parametros.get("vend_idvend").toString());
						cursorcuotapago.moveToFirst();
						Float valorpagado=Float.parseFloat((cursorcuotapago.isNull(cursorcuotapago.getColumnIndex("total")))?"0":cursorcuotapago.getString(cursorcuotapago.getColumnIndex("total")));
						Float valorsancion=Float.parseFloat(cursorventas.getString(cursorventas.getColumnIndex("vent_sancion")));
						Float lnuevosaldo=montototal-valorpagado+valorsancion;
						Float cuotasrest=Float.parseFloat("0");
						if(lnuevosaldo>0){
							cuotasrest=lnuevosaldo/vcuota;
						}
						cursorcuotapago.close();
						Double cuotpend;
						cuotpend=round(cuotasrest,2);
						String estadoventa;
						String varfechaf = "";

						// "C": venta cancelada, "D": venta con deuda
						if(round(montototal+valorsancion,0)-valorpagado<1){
							estadoventa="C";
						}else{
							estadoventa="D";
						}
						if(estadoventa.equals("C")){
							resp=dbgestion.insert(db, "update gen_ventas set vent_clave='"+sqlLiteral(inputclave)+"',vent_show=0,vent_fechafc='',vent_saldo="+lnuevosaldo+",vent_cuore="+cuotpend+",vent_estado='"+estadoventa+"',vent_fechac='"+cursorsaldos.getString(cursorsaldos.getColumnIndex("sald_fecha"))+"',vent_modifi='S',vent_sincro='N' where vent_idvent="+idvent+" and vent_idvend="+parametros.get("vend_idvend").toString());
						}
						else
						{
							varfechaf = "";
							if(cbaplazar.isChecked())
							{
								// When deferring, the new date goes into vent_fechaf and the
								// sale's previous vent_fechaf into vent_fechafc; these assignments
								// are appended to the update.
								varfechaf = ",vent_fechaf='"+sqlLiteral(fechaf.getText().toString())+"',vent_fechafc='"+sqlLiteral(cursorventas.getString(cursorventas.getColumnIndex("vent_fechaf")))+"'";
							}
							resp=dbgestion.insert(db, "update gen_ventas set vent_clave='"+sqlLiteral(inputclave)+"',vent_show=0,vent_fechafc='',vent_saldo="+lnuevosaldo+",vent_cuore="+cuotpend+",vent_estado='"+estadoventa+"',vent_modifi='S',vent_sincro='N'"+varfechaf+" where vent_idvent="+idvent+" and vent_idvend="+parametros.get("vend_idvend").toString());
						}

						// A failed sale update deletes the row just inserted, so the two tables
						// stay consistent; the delete's result then becomes resp.
						if (resp.equals("1")) {
							resp=dbgestion.insert(db, "delete  from gen_cuotas where cuot_idcuot="+idcuot+" and cuot_idvend="+parametros.get("vend_idvend").toString());
						}  else if(usua_sancuo.equals("S")){
							// The approval code is consumed only when the sale update did not fail
							// and usua_sancuo is "S".
							db.execSQL("update sys_codigos set codi_usado='S' where codi_clave='"+sqlLiteral(inputclave)+"' and codi_idvend="+parametros.get("vend_idvend").toString());
							inputclave="";
						}
				}else if(resp.equals("0") && opcion.equals("N")){
					Float sancion=Float.parseFloat("0");
					// Penalty policy "A". It counts no-payment rows after the last no-payment date
					// (vend_fechap when the sale has none), including the row just inserted. Every
					// vend_nronop-th row adds a penalty: nronop 3 and count 6 give floor 2 with 6
					// % 3 = 0. Type "C" adds 2 × vcuota 50 = 100 and raises cuore by 2. Type "V"
					// adds 2 × vend_valor but raises cuore by vend_valor / vcuota only once. Other
					// counts leave the sale unchanged.
					if(vend_poli.equals("A"))
					{
						String fecant;
						if(cursorventas.getString(cursorventas.getColumnIndex("vent_fechanop")).equals("")){
							fecant=vend_fechap;
						}else{
							fecant=cursorventas.getString(cursorventas.getColumnIndex("vent_fechanop"));
						}
						Cursor cursorcuongp = dbgestion.getData(db, "select  case when   count(*) is null then 0 else  count(*) end  as campo  from gen_cuotas where cuot_idvent="+idvent+" and cuot_modifi='N' and cuot_idvend="+parametros.get("vend_idvend").toString()+" and cuot_fecha>'"+fecant+"' and cuot_tipo='N'");
						cursorcuongp.moveToFirst();
						Double divicuomm = Math.floor(Double.parseDouble(cursorcuongp.getString(cursorcuongp.getColumnIndex("campo")))/Integer.parseInt(vend_nronop));
						if((Integer.parseInt(cursorcuongp.getString(cursorcuongp.getColumnIndex("campo")))%Integer.parseInt(vend_nronop))==0){
							Double cuottemp=0.0;
							Float montoIntereses=Float.parseFloat(cursorventas.getString(cursorventas.getColumnIndex("vent_valor")))*(Float.parseFloat(cursorventas.getString(cursorventas.getColumnIndex("vent_inter")))/100);
							Float vcuota=(montoIntereses+Float.parseFloat(cursorventas.getString(cursorventas.getColumnIndex("vent_valor"))))/Float.parseFloat(cursorventas.getString(cursorventas.getColumnIndex("vent_numcu")));
							if(vend_tipop.equals("C")){
								sancion=vcuota*Float.parseFloat(""+divicuomm);
								cuottemp=round(Double.parseDouble(cursorventas.getString(cursorventas.getColumnIndex("vent_cuore")))+divicuomm,1);
							}
							else if(vend_tipop.equals("V")){
								Double npocuomm=Double.parseDouble(vend_valor)/vcuota;
								cuottemp=round(Double.parseDouble(cursorventas.getString(cursorventas.getColumnIndex("vent_cuore")))+npocuomm,1);
								sancion=Float.parseFloat(vend_valor)*Float.parseFloat(""+divicuomm);
							}
							resp=dbgestion.insert(db, "update gen_ventas set vent_fechafc='',vent_fechaant='"+fecant+"',vent_fechanop='"+cursorsaldos.getString(cursorsaldos.getColumnIndex("sald_fecha"))+"',vent_sancion=vent_sancion+"+sancion+",vent_saldo=vent_saldo+"+sancion+",vent_cuore="+cuottemp+",vent_estado='D',vent_modifi='S',vent_sincro='N' where vent_idvent="+idvent+" and vent_idvend="+parametros.get("vend_idvend").toString());
							if(resp.equals("1")){
								resp=dbgestion.insert(db, "delete  from gen_cuotas where cuot_idcuot="+idcuot+" and cuot_idvend="+parametros.get("vend_idvend").toString());
							}
						}
						cursorcuongp.close();
					}else{
						// Under any other policy, the sale is only flagged as modified and not yet
						// synced.
						resp=dbgestion.insert(db, "update gen_ventas set vent_fechafc='',vent_modifi='S',vent_sincro='N' where vent_idvent="+idvent+" and vent_idvend="+parametros.get("vend_idvend").toString());
						if(resp.equals("1")){
							resp=dbgestion.insert(db, "delete  from gen_cuotas where cuot_idcuot="+idcuot+" and cuot_idvend="+parametros.get("vend_idvend").toString());
						}
					}
				}
			
		    }
		    
			
		    
		    // When usua_log is "S", an audit row with id max + 1 is written; the result of that
		    // insert is not checked.
		    if(resp.equals("0") && usua_log.equals("S")){
				Cursor cursorclien = dbgestion.getData(db, "select * from gen_clientes where clien_idclien="+cursorventas.getString(cursorventas.getColumnIndex("vent_idclien"))+" and clien_idvend="+parametros.get("vend_idvend").toString());
				cursorclien.moveToFirst();	
				String log="Inserción de cuota por valor $"+valorreal+" de la venta por valor "+cursorventas.getString(cursorventas.getColumnIndex("vent_valor")) +" del cliente "+cursorclien.getString(cursorclien.getColumnIndex("clien_nombres"))+" "+cursorclien.getString(cursorclien.getColumnIndex("clien_apellidos"))+" con documento "+cursorclien.getString(cursorclien.getColumnIndex("clien_docume"))+" consecutivo "+cursorclien.getString(cursorclien.getColumnIndex("clien_idclien"));
				//logm_idlogm  logm_idvend     logm_accion     logm_estado     logm_fecha     logm_hora logm_descr   logm_sincro
				Format formatter;
				
				formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				String s = formatter.format(Calendar.getInstance().getTime());
				Cursor cursorlogmm = dbgestion.getData(db, "select case when  max(logm_idlogm) is null then 0 else  max(logm_idlogm) end as id from sys_logmovil ");
				cursorlogmm.moveToFirst();
				long idlogm;
				idlogm = 1+Integer.parseInt(cursorlogmm.getString(cursorlogmm.getColumnIndex("id")));

				dbgestion.insert(db, "insert into sys_logmovil VALUES("+idlogm+","+parametros.get("vend_idvend").toString()+",'Cuotas','A','"+cursorsaldos.getString(cursorsaldos.getColumnIndex("sald_fecha"))+"','"+s+"','"+log+"','N');");
				
				cursorlogmm.close();
				cursorclien.close();
			}
		    
			cursorventas.close();
		    cursorcuotatmp.close();
		    cursorsaldos.close();
			cursorcuotas.close();
	
		    
			
			return resp;
		}catch(Exception e){
							System.out.println("entra errror"+e.getMessage());
			return "1";
		}
			
}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try
		{
			MenuItem item = menu.add(0,1,1,"Resumen");
			item.setIcon(R.drawable.regresar);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}catch (Exception e) {
		Log.i("","Error msj!"+e.getCause());
		}
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{	

	      // action_settings is consumed without doing anything.
	      if (item.getItemId()==R.id.action_settings) 
		{
			return true;
		}
	      else if (item.getItemId()==1) 
	      {
	    	  // Item 1 leaves like the no-print path after saving, except that the sale-list
	    	  // intent carries no timer extra and the home intent carries an empty one.
	    	  if(parametros.getString("opcion").toString().equals("V")) {
			  Intent intent=null;
			  intent = new Intent(CuotaActivityOff.this, ListaVentasActivityOff.class);
			  intent.putExtra("mensaje", "access");
			  intent.putExtra("max", max);
			  intent.putExtra("aplicar", aplicar);
			  intent.putExtra("msjadmin", "");
			  intent.putExtra("vrf", "0");
			  if(aplicagps)
			      locationHelper.stopGettingLocationUpdates();
			  startActivity(intent);
    	  }else{
			  Intent intent=null;
			  intent = new Intent(CuotaActivityOff.this, HomeActivityOff.class);
			  intent.putExtra("mensaje", "access");
			  intent.putExtra("max", max);
			  intent.putExtra("aplicar", aplicar);
			  intent.putExtra("msjadmin", "");
              intent.putExtra("timer", "");
              intent.putExtra("vrf", "0");
              if(aplicagps)
                  locationHelper.stopGettingLocationUpdates();
			  startActivity(intent);
		  }
	    	  finish();
	    	 return true;
	      }
	      else
	      {
	    	  return super.onOptionsItemSelected(item);
	      }
        
	}

@SuppressWarnings("deprecation")
public  SQLiteDatabase InitializeSQLCipher(String clave)
	{
		File databaseFile;
		SQLiteDatabase db = null;
		String PASSWORD=clave;
		try 
		{	
			SQLiteDatabase.loadLibs(this);
			databaseFile = this.getDatabasePath("smartpay.db");
			
			db = SQLiteDatabase.openOrCreateDatabase(databaseFile, PASSWORD, null);
		} 
		catch (SQLiteException e) 
		{
			Log.i("", "Error msj!"+e.getCause());
		} 
		
		return db;
	}
	/**
	 * Rounds half up through Math.round: 2.345 × 100 = 234.5, which becomes 235 and then 2.35,
	 * although binary floating values can land just under .5. Negative places throw
	 * IllegalArgumentException.
	 */
	public static double round(double value, int places) {
	    if (places < 0) throw new IllegalArgumentException();

	    long factor = (long) Math.pow(10, places);
	    value = value * factor;
	    long tmp = Math.round(value);
	    return (double) tmp / factor;
	}
}

/*
 * Shows one vendor's end-of-day summary from a local SQLCipher database and closes the day against
 * a server. onCreate opens the database and reads the vendor row, and getResumen runs Resumen in
 * the background, which joins counts and totals into an '&'-separated string that onPostExecute
 * splits onto the screen. Closing goes through Cierre, which wraps pending client, sale,
 * installment, ledger and log rows as SQL text inside sys_sincronizacion inserts and posts them
 * with the totals through Volley; the reply code decides whether local data is marked, wiped and
 * handed to ValidaActivity. The bulk action runs Aplicar through setAplica, writing one zero-value
 * installment per sale still due through Cuota.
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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Switch;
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields below are written by one step and read by a later one: Resumen fills the totals and
 * respuesta, Cierre fills the batches and update statements, and the Volley callbacks and
 * AsyncTask callbacks read them on the main thread. The order of those steps matters more than
 * where each field is declared.
 */
public class ResumeActivityOff extends ActionBarActivity
{
  /**
   * Runs the queries and writes of this screen apart from field_exists; the code treats the string
   * "0" returned by its insert as success and "1" as failure.
   */
  private Dbgestion dbgestion;
  private Context context;
  private Toast advertencia;
  private TextView tvadvertencia;
  private Configuracion conf;
  private VolleyS volley;
  //variables de conexion
  protected RequestQueue fRequestQueue;
  //fin Conexion
  private Bundle parametros;
  private ProgressDialog dlg;
  private ImageView image;
  /**
   * The gen_sincro.sincronizacion value read once in onCreate. Cierre maps it to an in-flight
   * value before posting and back after a code-0 reply, so toggling the switch after the screen
   * loads does not change which mapping is used.
   */
  private String bloqueado = "";
  /**
   * Device identifier sent to the server as the imei parameter. onCreate fills it from the phone
   * service when READ_PHONE_STATE is granted and otherwise from a UUID built out of build
   * properties.
   */
  private String imei = "";
  private String vendedor = "";
  /**
   * Filled from the summary's balance date (item 12) and opening balance (item 4) in
   * getResumen.onPostExecute, then passed on to ValidaActivity after a close.
   */
  private String fechainicial = "";
  private String cajainicial = "";
  /**
   * Close result sent as the resultado parameter and passed to ValidaActivity: "C" when the cbok
   * radio in the close dialog is checked, "I" otherwise. It starts as "C".
   */
  private String estado = "C";
  /**
   * Set only after a reply with code 0; salir then goes to MainActivity instead of
   * HomeActivityOff.
   */
  private boolean cerrado = false;
  /**
   * Both come from the launching intent and are passed on unchanged to the next screens; aplicar
   * equal to "S" is what lets the bulk-action button show.
   */
  private String max;
  private String aplicar;
  /**
   * Holds the gen_sincro cursor only while onCreate reads the flag; it is closed right after.
   */
  private Cursor sincro = null;
  /**
   * Scratch SQL for gen_sincro, rewritten by the switch listener and by Cierre before each write.
   */
  private String updatesincro;
  private Switch swsincro;
  /**
   * Update prefixes end with "in (" and get the synced ids plus ") and ..._idvend=" appended in
   * Cierre, or become empty when nothing was collected; an empty string makes the success handler
   * skip that table.
   */
  private String updateclientes1;
  private String updateventas1;
  private String updatecuotas1;
  private String updatecontabilidad1;
  private String updatelog1;
  /**
   * Column lists that Cierre puts in front of each row's values when building the statement text
   * the server later runs.
   */
  private String insertclientes1;
  private String insertcontabilidad1;
  private String insertcuotas1;
  private String insertventas1;
  private String insertlog1;
  /**
   * Sent as the idvend parameter: the vendor id, a hyphen and usua_clave, so vendor 7 with key K
   * gives "7-K".
   */
  private String idvend1;
  /**
   * One multi-row sys_sincronizacion insert per table, or empty when that table had nothing to
   * send; each one is posted as its own request parameter.
   */
  private String insertwscl = "";
  private String insertwsvent = "";
  private String insertwscuot = "";
  private String insertwscont = "";
  private String insertwslog = "";
  /**
   * Id and date of the active gen_saldos row, captured by Cierre; the date goes out as fechalocal
   * and the id goes to ValidaActivity.
   */
  private String sald_idsald;
  private String fechalocal;
  //totales para sincronizar
  private String totalventasnuevas = "";
  private String totalrecaudo = "";
  private String totalegresos = "";
  private String totalretiros = "";
  private String totalingresos = "";
  private String totalsaldo = "";
  private String totalventas = "";
  //fin
  private String respuesta, respuestalocal;
  /**
   * Result of the last Cuota call made by Aplicar; setAplica treats "0" as success and anything
   * else as failure.
   */
  private String respuestaaplicar;
  private String respf;
  private String usua_log;
  private String usua_info;
  /**
   * Lower bound for new installment sequence numbers, read from usua_cuotcons; Cuota never issues
   * a number at or below it.
   */
  private String cuotcons;
  /**
   * Vendor settings row loaded in onCreate; all the vendor fields below are read from its first
   * row.
   */
  Cursor vendgps = null;
  /**
   * Penalty settings from gen_usuario used by Cuota: vend_poli "A" enables penalties, vend_tipop
   * picks the formula ("C" or "V"), vend_valor is the fixed amount for "V", vend_nronop divides
   * the no-pay count, and vend_fechap is the start date when a sale has no no-pay date.
   */
  private String vend_poli;
  private String vend_tipop;
  private String vend_valor;
  private String vend_nronop;
  private String vend_fechap;
  /**
   * Pieces of the close reply: the Registros array, the whole JSON object, and the msj text split
   * on '&', whose first item is the result code.
   */
  private JSONArray array = null;
  private JSONObject jsonObject;
  private String[] detalle;
  /**
   * Installment type the bulk action writes: "N" from the Aplicar No Pagos button, "A" from
   * Aplazar Cobros.
   */
  private String aplicarpagos;
  /**
   * Numeric prefix for new installment ids, built in onCreate from the company and vendor ids;
   * Cuota appends the sequence number to it in tmpindex and parses the result as a long.
   */
  private int index = 0;
  private String tmpindex;
  /**
   * Text typed in the close dialog, sent as the observaciones parameter.
   */
  private String observaciones;
  /**
   * US-locale currency format, so 1234.5 prints as $1,234.50; its commas and dollar sign do not
   * collide with the '&' separator used in respuesta.
   */
  private NumberFormat currencyFormatter;
  /**
   * Encrypted database opened in onCreate; null if opening failed.
   */
  private SQLiteDatabase db;
  /**
   * Built once in onCreate and shown on demand: dlgconfirma leads to dlgaplica for the bulk
   * action, while dlgsincrocerrado and dlgimei answer close reply codes 3 and 4.
   */
  AlertDialog.Builder dlgconfirma;
  AlertDialog.Builder dlgaplica;
  AlertDialog.Builder dlgsincrocerrado;
  AlertDialog.Builder dlgimei;
  /**
   * Handles the close button: it asks for observations and a result, and only calls Cierre after
   * both the network check and the server ping pass. Every other path cancels the dialog and shows
   * the button again.
   */
  View.OnClickListener btcerrarclick = new View.OnClickListener()
  {
    public void onClick(View view)
    {
      // Hiding first keeps a second tap from opening another close dialog while this one is up.
      Button button = (Button) findViewById(R.id.btcerrar);
      button.setVisibility(View.GONE);
        // Inflated without a parent because it only becomes the dialog body through setView.
        View view1 = LayoutInflater.from(context).inflate(R.layout.cerrar, null);
        final EditText etobservaciones = (EditText) view1.findViewById(R.id.observaciones);
        final RadioButton cbestado = (RadioButton) view1.findViewById(R.id.cbok);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view1);
        // Not cancellable, so the user must choose Cerrar or Cancelar, and both paths decide the
        // button's visibility.
        builder.setCancelable(false).setPositiveButton("Cerrar", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface di, int id) {
                // Two checks: a connected network first, then the ping task, so a connected device
                // whose server does not answer still gets the offline toast.
                if (checkNetworkStatus(ResumeActivityOff.this)) {
                    boolean booleanresult = false;
                    try {
                        // Runs the ping task and waits at most 3 seconds on this thread; a timeout
                        // or any other failure lands in the catch and leaves booleanresult false,
                        // which is handled as no Internet.
                        booleanresult = new Online(ResumeActivityOff.this).execute().get(3, TimeUnit.SECONDS);
                    } catch (Exception E) {
                        System.out.println("error" + E.toString());
                    }
                    if (booleanresult) {
                        observaciones = etobservaciones.getText().toString();
                        // Checked radio means "C", otherwise "I"; this is the resultado value the
                        // request sends.
                        estado = cbestado.isChecked() == true ? "C" : "I";
                        // Cierre only queues the request, so the progress dialog assigned right
                        // after is already in dlg when the response or error listener dismisses it
                        // on the main thread.
                        Cierre();
                        dlg = ProgressDialog.show(ResumeActivityOff.this, "", "Sincronizando Ruta!!");
                    } else {
                        // Same fallback as a missing network: cancel the dialog, restore the close
                        // button and show the offline toast.
                        di.cancel();
                        Button button = (Button) findViewById(R.id.btcerrar);
                        button.setVisibility(View.VISIBLE);
                        image.setImageResource(R.drawable.offline);
                        tvadvertencia.setText("Sin Acceso a Internet");
                        advertencia.show();
                    }
                } else {
                    di.cancel();
                    Button button = (Button) findViewById(R.id.btcerrar);
                    button.setVisibility(View.VISIBLE);
                    image.setImageResource(R.drawable.offline);
                    tvadvertencia.setText("Sin Acceso a Internet");
                    advertencia.show();
                }
            }
        }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            // Cancelar only restores the close button; nothing is written.
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                Button button = (Button) findViewById(R.id.btcerrar);
                button.setVisibility(View.VISIBLE);
            }
        });

        final AlertDialog d = builder.create();
        d.show();
    }
  };
  
  /**
   * Scratch statement shared by Cierre and Aplicar; each builder overwrites it before use, while
   * Aplicar's select uses its own local sql.
   */
  String sql;
  
  /*
   * metodo boton aplicar
   */
  View.OnClickListener btaplicarclick = new View.OnClickListener()
  {
    public void onClick(View view)
    {
      Button button = (Button) findViewById(R.id.btaplica);
      button.setVisibility(View.GONE);
      dlgconfirma.show();
    }
  };

  /**
   * Sets up the bar, toast, device id, Volley queue and database, starts the background summary,
   * migrates the user table when needed, builds the dialogs, loads the vendor row and wires the
   * sync switch. It needs the intent extras max, aplicar and vend_idvend, and a gen_usuario and
   * gen_sincro row for that vendor.
   */
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The bar is used as non-null, so the activity theme must provide one.
    ActionBar bar = getSupportActionBar();
	bar.setIcon(R.mipmap.barra);
    bar.setDisplayUseLogoEnabled(true);
    bar.setDisplayShowHomeEnabled(true);
    bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#c0c0c0")));
    bar.setSubtitle(Html.fromHtml("<font color='#250054'>Resumén del Día</font>"));
		setContentView(R.layout.activity_resumeoff);
        
        conf = new Configuracion(this);
        bar.setTitle(" ::"+conf.getServer()+":.");
        
        this.context = this;
        // Builds one custom toast for the whole screen; later code only swaps its icon through
        // image and its text through tvadvertencia before each show.
        View view = LayoutInflater.from(this).inflate(R.layout.toast_layout, null);
        View toastRoot = view.findViewById(R.id.toast_layout_root);
        this.image = (ImageView)view.findViewById(R.id.image);
        this.tvadvertencia = (TextView)view.findViewById(R.id.text);
        this.advertencia = new Toast(this);
        this.advertencia.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        this.advertencia.setGravity(Gravity.CENTER, 0, 0);
        this.advertencia.setDuration(Toast.LENGTH_LONG);
        this.advertencia.setView(toastRoot);
        this.currencyFormatter = NumberFormat.getCurrencyInstance(new Locale ( "en", "US" ));
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // The device id is read only with READ_PHONE_STATE granted; a refusal or an exception
            // leaves imei empty so the fallback below runs.
            if (ActivityCompat.checkSelfPermission ( this, Manifest.permission.READ_PHONE_STATE ) == PackageManager.PERMISSION_GRANTED )
                this.imei = telephonyManager.getDeviceId ( );
        } catch (Exception E) {
            Log.i ( "", "Error emei!" + E.getMessage ( ) );
        }
    // With no device id, "35" plus twelve digits, each a build field's length mod 10, is hashed
    // together with the radio version into a UUID string. A BOARD of length 13 contributes the
    // digit 3; Objects.hashCode gives 0 when getRadioVersion returns null, so the second half of
    // the UUID still gets a value.
    if ((this.imei == null) || (this.imei.isEmpty())) {
            String m_szDevIDShort = "35" +
                    (Build.BOARD.length() % 10)
                    + (Build.BRAND.length() % 10)
                    + (Build.DEVICE.length() % 10)
                    + (Build.DISPLAY.length() % 10)
                    + (Build.HOST.length() % 10)
                    + (Build.ID.length() % 10)
                    + (Build.MANUFACTURER.length() % 10)
                    + (Build.MODEL.length() % 10)
                    + (Build.PRODUCT.length() % 10)
                    + (Build.TAGS.length() % 10)
                    + (Build.TYPE.length() % 10)
                    + (Build.USER.length() % 10);
            String serial = android.os.Build.getRadioVersion();
            UUID deviceUuid = new UUID(m_szDevIDShort.hashCode(), Objects.hashCode(serial));
            this.imei = deviceUuid.toString();
        }

        //CONEXION
        volley = VolleyS.getInstance(getApplicationContext());
        //getInstance maneja el singleton VolleySingleton
        fRequestQueue =  volley.getRequestQueue();
        //requestQueue maneja el singleton RequestQueue Instance
        //pasar los datos AL ACTIVITY RESUME
        this.parametros = getIntent().getExtras();
        // Requires the max and aplicar extras; calling toString on a missing one throws here.
        this.max = this.parametros.getString("max").toString();
        this.aplicar = this.parametros.getString("aplicar").toString();
        // Stays up until getResumen.onPostExecute dismisses it.
        this.dlg = ProgressDialog.show(this, "", "Consultando Datos....");
        // Opened before getResumen starts because Resumen reads db on the background thread.
        db = InitializeSQLCipher(conf.getDbkey());
        this.dbgestion = new Dbgestion();

        //llamado al thread que genera la segunda vista, con datos SQLite
        new getResumen(this).execute( );
        Button bt = (Button) findViewById( R.id.btcerrar );
        bt.setOnClickListener( this.btcerrarclick );
        //actualizacion Automatica
        String ver =getString( R.string.version );
        // Migration for version string 36: adds usua_info and usua_sigdia to gen_usuario unless
        // its CREATE text in sqlite_master already mentions usua_info. It has to run before the
        // vendor row is read below, since usua_info is fetched there by column name.
        if (ver.equals( "36" ))
        {
            String query = "select * from sqlite_master where tbl_name = 'gen_usuario'  and sql like '%usua_info%' ";
            if (this.field_exists( query ) == false)
            {

                String sqlinfo = "alter table gen_usuario add column usua_info text default 'N';";
                String sqlsig = "alter table gen_usuario add column usua_sigdia text default 'N';";
                this.dbgestion.insert( db, sqlinfo );
                this.dbgestion.insert( db, sqlsig );
            }
        }
        Button button = (Button) findViewById(R.id.btaplica);
        button.setOnClickListener(this.btaplicarclick);
        // First visibility comes from the aplicar extra alone; getResumen.onPostExecute later
        // hides the button again when all due visits are already done.
        if (aplicar.equals("S")) {
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
        // Confirmation chain: Aceptar here opens dlgaplica, whose choice sets aplicarpagos and
        // starts setAplica; each Cancelar shows the bulk button again.
        this.dlgconfirma = new AlertDialog.Builder( this );
        this.dlgconfirma.setTitle( "Confirmación" );
        this.dlgconfirma.setMessage( "¿ Esta Seguro de Cancelar Pagos al resto de cobros del Día ?" );
        this.dlgconfirma.setCancelable( false );
        this.dlgconfirma.setIcon( R.drawable.alert );
        this.dlgconfirma.setPositiveButton( "Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dlgaplica.show( );
            }
        } );
        this.dlgconfirma.setNegativeButton( "Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Button button = (Button) findViewById( R.id.btaplica );
                button.setVisibility( View.VISIBLE );
                dialog.dismiss( );
            }
        } );
        this.dlgaplica = new AlertDialog.Builder( this );
        this.dlgaplica.setTitle( "Advertencia" );
        this.dlgaplica.setMessage( "Esta Operación Afectara Todos los Cobros restantes del Dia !!!" );
        this.dlgaplica.setCancelable( false );
        this.dlgaplica.setIcon( R.drawable.alert );
        // Type "N" writes a zero-value no-pay installment for each remaining sale. The progress
        // dialog is assigned after execute, which still happens before onPostExecute can run on
        // the main thread to dismiss it.
        this.dlgaplica.setPositiveButton( "Aplicar No Pagos", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                aplicarpagos = "N";
                Button button = (Button) findViewById( R.id.btaplica );
                button.setVisibility( View.GONE );
                setAplica clopa = new setAplica( ResumeActivityOff.this );
                clopa.execute( );
                dlg = ProgressDialog.show( ResumeActivityOff.this, "", "Aplicando No Pagos de los Cobros!!" );
            }
        } );
        this.dlgaplica.setNeutralButton( "Aplazar Cobros", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss( );
                // Type "A" writes the same zero-value installments with type A; Aplicar's query
                // later picks up non-daily sales whose latest earlier installment is of type A.
                aplicarpagos = "A";
                Button button = (Button) findViewById( R.id.btaplica );
                button.setVisibility( View.GONE );
                setAplica clopa = new setAplica( ResumeActivityOff.this );
                clopa.execute( );
                dlg = ProgressDialog.show( ResumeActivityOff.this, "", "Aplazando Cobros del Día Pagos!!" );
            }
        } );
        this.dlgaplica.setNegativeButton( "Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss( );
                Button button = (Button) findViewById( R.id.btaplica );
                button.setVisibility( View.VISIBLE );
            }
        } );
        // Shown for close reply code 3; its only button dismisses it.
        this.dlgsincrocerrado = new AlertDialog.Builder( this );
        this.dlgsincrocerrado.setTitle( "Error" );
        this.dlgsincrocerrado.setMessage( "Sistema Cerrado por el Administrador o Información Inconsistente" );
        this.dlgsincrocerrado.setCancelable( false );
        this.dlgsincrocerrado.setIcon( R.drawable.alert );
        this.dlgsincrocerrado.setNegativeButton( "Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss( );
            }
        } );

        // Shown for close reply code 4; its only button dismisses it.
        this.dlgimei = new AlertDialog.Builder( this );
        this.dlgimei.setTitle( "Error" );
        this.dlgimei.setMessage( "La Cuenta no se Reconoce, Consulte su Administrador" );
        this.dlgimei.setCancelable( false );
        this.dlgimei.setIcon( R.drawable.alert );
        this.dlgimei.setNegativeButton( "Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss( );
            }
        } );
        // Loads the vendor's settings row into vendgps; every column read below comes from its
        // first row, so the row must exist.
        this.vendgps = this.dbgestion.getData( db, "select * from gen_usuario where usua_idvend=" + this.parametros.get( "vend_idvend" ).toString( ) );
        this.vendgps.moveToFirst( );

        this.vend_poli = this.vendgps.getString( this.vendgps.getColumnIndex( "usua_poli" ) );
        this.vend_tipop = this.vendgps.getString( this.vendgps.getColumnIndex( "usua_tipop" ) );
        this.vend_valor = this.vendgps.getString( this.vendgps.getColumnIndex( "usua_valor" ) );
        this.vend_nronop = this.vendgps.getString( this.vendgps.getColumnIndex( "usua_nronop" ) );
        this.vend_fechap = this.vendgps.getString( this.vendgps.getColumnIndex( "usua_fechap" ) );
        this.usua_log = this.vendgps.getString( this.vendgps.getColumnIndex( "usua_log" ) );
        this.usua_info = this.vendgps.getString( this.vendgps.getColumnIndex( "usua_info" ) );
        this.cuotcons = this.vendgps.getString( this.vendgps.getColumnIndex( "usua_cuotcons" ) );
        this.idvend1 = this.parametros.get( "vend_idvend" ).toString( ) + "-" + this.vendgps.getString( this.vendgps.getColumnIndex( "usua_clave" ) );
        // Numeric id prefix: the company id formatted with the left pattern and the vendor id with
        // the right pattern, spaces turned into zeros, joined and parsed as an int. If a pattern
        // pads with spaces, "7" may become "  7" and then "007"; joined with a vendor part "012"
        // it parses to 7012, so the joined digits must fit in an int.
        String index1 = conf.getIndexLeft();
        String cade1 = String.format(index1, this.vendgps.getString(this.vendgps.getColumnIndex("usua_idempr"))).replace(' ', '0');
        index1 = conf.getIndexRight();
        String cade2 = String.format(index1, this.vendgps.getString(this.vendgps.getColumnIndex("usua_idvend"))).replace(' ', '0');
        this.index = Integer.parseInt( cade1 + cade2 );
      //metodo que muestra el switch
      //logica que define si el switch es On o of
      this.swsincro = (Switch)findViewById(R.id.swsincro);
        // sincronizacion "S" checks the switch; any other value leaves it off. setChecked runs
        // before the listener is attached, so loading the value does not write it back.
        this.sincro = dbgestion.getData(db, "select sincronizacion from gen_sincro where sincro_idvend=" + this.parametros.getString("vend_idvend").toString());
        this.sincro.moveToFirst();
        bloqueado = this.sincro.getString(this.sincro.getColumnIndex("sincronizacion"));
        if (this.sincro.getString(this.sincro.getColumnIndex("sincronizacion")).equals("S")) {
            this.swsincro.setChecked(true);
        } else this.swsincro.setChecked(false);

      this.sincro.close();
        // Each toggle writes "S" or "N" to gen_sincro at once; bloqueado keeps the value read
        // above, so Cierre still maps from the state at load time.
        this.swsincro.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            if (checked) {
                ResumeActivityOff.this.updatesincro = ("update gen_sincro set sincronizacion='S' where sincro_idvend=" + ResumeActivityOff.this.parametros.getString("vend_idvend").toString());
            } else {
                ResumeActivityOff.this.updatesincro = ("update gen_sincro set sincronizacion='N' where sincro_idvend=" + ResumeActivityOff.this.parametros.getString("vend_idvend").toString());
            }
            ResumeActivityOff.this.dbgestion.insert(ResumeActivityOff.this.db, ResumeActivityOff.this.updatesincro);
        }
        });
        // When usua_info is "S" the eight rows lbl1 to lbl8 are hidden from the summary table.
        if (this.usua_info.equals( "S" ) == true)
        {
            TableRow row;
            row = (TableRow) findViewById( R.id.lbl1 );
            row.setVisibility( View.GONE );
            row = (TableRow) findViewById( R.id.lbl2 );
            row.setVisibility( View.GONE );
            row = (TableRow) findViewById( R.id.lbl3 );
            row.setVisibility( View.GONE );
            row = (TableRow) findViewById( R.id.lbl4 );
            row.setVisibility( View.GONE );
            row = (TableRow) findViewById( R.id.lbl5 );
            row.setVisibility( View.GONE );
            row = (TableRow) findViewById( R.id.lbl6 );
            row.setVisibility( View.GONE );
            row = (TableRow) findViewById( R.id.lbl7 );
            row.setVisibility( View.GONE );
            row = (TableRow) findViewById( R.id.lbl8 );
            row.setVisibility( View.GONE );
        }
	}
    //fin metodo oncreate
    private boolean field_exists(String query) {
        Cursor row = this.db.rawQuery( query, null );
        if ((row != null) && (row.moveToFirst( ))) {
            row.close();
            return true;
        } else {
            row.close();
            return false;
        }
    }
	/**
	 * Builds the day's summary for the active balance row (gen_saldos with sald_estado 'A') and
	 * stores it in respuesta, respuestalocal and the total fields. Any exception, such as no
	 * active balance or a value that does not parse, is logged and leaves respuesta as it was,
	 * which getResumen reads as failure when null.
	 */
	public void Resumen() {
    try
    { 
        Cursor cursal = this.dbgestion.getData(this.db, "select * from gen_saldos where sald_idvend=" + this.parametros.getString("vend_idvend").toString() + " and sald_estado='A'");
        cursal.moveToFirst();
        SimpleDateFormat formatter;
        formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date fecha = null;
        try {
            // A date that does not parse leaves fecha null, so setTime below throws and the outer
            // catch ends the summary.
            fecha = formatter.parse(cursal.getString(cursal.getColumnIndex("sald_fecha")));
        } catch (ParseException e) {
        }
        // Obtenemos una instancia del objeto Calendar y la definimos con la que se creo el objeto fecha
        Calendar calendar = Calendar.getInstance();
        //Luego le pasamos la fecha con el metodo setTime
        calendar.setTime(fecha);
        // Maps Calendar's Sunday=1 to Saturday=7 onto Monday=1 to Sunday=7, the numbering compared
        // with vent_dia1 for weekly sales: Sunday gives 0 and becomes 7, Monday gives 1.
        int diaSemanal = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (diaSemanal == 0)
            diaSemanal = 7;
        // Day of the month, compared with vent_dia1 or vent_dia2 for fortnightly sales and
        // vent_dia1 for monthly ones.
        int diaLocalMes = calendar.get(Calendar.DAY_OF_MONTH);
        Cursor cud = this.dbgestion.getData(this.db, "select usua_nombre as campo from gen_usuario where usua_idvend=" + this.parametros.getString("vend_idvend").toString());
        cud.moveToFirst();
        this.vendedor = cud.getString(cud.getColumnIndex("campo"));

        String fecha_saldos_local = cursal.getString(cursal.getColumnIndex("sald_fecha"));
        // Open credit sales (estado D, tipo C) not marked E; shown as item 1.
        Cursor cuventas = this.dbgestion.getData(this.db, "select  case when   count(*) is null then 0 else  count(*) end  as campo from gen_ventas where  vent_modifi<>'E' and vent_idvend=" + this.parametros.get("vend_idvend").toString() + " and vent_estado='D' and vent_tipo='C'");
        cuventas.moveToFirst();
        // Credit sales created on the balance date, open or cancelled; item 2, and rounded it
        // becomes totalventasnuevas.
        Cursor cundocobrar = this.dbgestion.getData(this.db, "select  case when   count(*) is null then 0 else  count(*) end  as campo from gen_ventas where vent_modifi<>'E' and vent_idvend=" + this.parametros.get("vend_idvend").toString() + " and vent_tipo='C' and vent_estado in ('D','C') and vent_fecha='" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "'");
        cundocobrar.moveToFirst();
        // Installments dated today with cuot_modifi 'N' joined to live sales: the visits done,
        // item 3, which is compared against the visits due, item 10, to choose which button shows.
        Cursor cuvenc = this.dbgestion.getData(this.db, "select  case when   count(*) is null then 0 else  count(*) end  as campo from gen_ventas,gen_cuotas where vent_modifi<>'E' and cuot_modifi='N' and vent_idvent=cuot_idvent and cuot_idvend=" + this.parametros.get("vend_idvend").toString() + " and  vent_idvend=" + this.parametros.get("vend_idvend").toString() + " and cuot_fecha='" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "'");
        cuvenc.moveToFirst();
        // Sales due today by schedule: daily ones, weekly on diaSemanal, fortnightly on either
        // day, monthly on vent_dia1, plus any non-daily sale that both starts and was created on
        // the balance date. Only open sales of type C or P whose vent_fechaf is on or before that
        // date count.
        Cursor cucupred = this.dbgestion.getData(this.db, "select   case when   count(*) is null then 0 else  count(*) end  as campo  from gen_ventas where vent_idvend=" + this.parametros.get("vend_idvend").toString() + " and vent_estado='D' and vent_modifi<>'E' and vent_fechaf<='" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "' and vent_tipo in ('C','P')  and ((vent_frecue='D' or (vent_frecue='S' and vent_dia1='" + diaSemanal + "') or (vent_frecue='Q' and (vent_dia1='" + diaLocalMes + "' or vent_dia2='" + diaLocalMes + "'))) or (vent_frecue='M' and vent_dia1='" + diaLocalMes + "')  or (vent_frecue<>'D' and vent_fechaf='" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "' and vent_fecha='" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "' )) ");
        cucupred.moveToFirst();
        // Open sales with a paid installment (estado P) dated today that are not in the
        // due-by-schedule set above, which makes them extra payments; the count is item 17. The
        // vent_fechaf test joins "<=" and ">", so any non-null start date passes it.
        Cursor cupdip = this.dbgestion.getData(this.db, "select  case when   count(*) is null then 0 else  count(*) end  as campo from gen_ventas where  vent_estado='D' and vent_modifi<>'E' and vent_idvend=" + this.parametros.get("vend_idvend").toString() + " and vent_tipo in ('C','P') and (vent_fechaf<='" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "' or (vent_fechaf>'" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "' ))  and vent_idvent in (select cuot_idvent from gen_cuotas where cuot_fecha='" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "' and cuot_estado='P' and cuot_modifi='N' and cuot_idvend=" + this.parametros.get("vend_idvend").toString() + ") and vent_modifi<>'E'  and vent_idvent not in (select  vent_idvent  from gen_ventas where vent_idvend=" + this.parametros.get("vend_idvend").toString() + "  and vent_fechaf<='" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "' and vent_tipo in ('C','P')  and ((vent_frecue='D' or (vent_frecue='S' and vent_dia1='" + diaSemanal + "') or (vent_frecue='Q' and (vent_dia1='" + diaLocalMes + "' or vent_dia2='" + diaLocalMes + "'))) or (vent_frecue='M' and vent_dia1='" + diaLocalMes + "')  or (vent_frecue<>'D' and vent_fechaf='" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "' and vent_fecha='" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "'  and vent_modifi<>'E')) and vent_modifi<>'E') ");
        cupdip.moveToFirst();

        // Sales cancelled (estado C) on the balance date; added with the two counts above into the
        // visits due.
        Cursor cuvenccanc = this.dbgestion.getData(this.db, "select  case when   count(*) is null then 0 else  count(*) end  as campo from gen_ventas where vent_modifi<>'E'  and vent_fechac='" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "' and vent_estado='C' and vent_idvend=" + this.parametros.get("vend_idvend").toString());
        cuvenccanc.moveToFirst();
        // Installments of type A dated today and not marked S; item 20.
        Cursor cuabono = this.dbgestion.getData(this.db, "select  case when   count(*) is null then 0 else  count(*) end  as campo from gen_cuotas where cuot_modifi<>'S'  and cuot_fecha='" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "' and cuot_tipo='A' and cuot_idvend=" + this.parametros.get("vend_idvend").toString());
        cuabono.moveToFirst();
        int cuenabn = Integer.parseInt(cuabono.getString(cuabono.getColumnIndex("campo")));
        // Sum of today's installment values for this vendor's sales: the collected amount,
        // presuma.
        Cursor cusuma = this.dbgestion.getData(this.db, "select case when   sum(cuot_valor) is null then 0 else  sum(cuot_valor) end as valor from gen_cuotas where cuot_modifi='N' and  cuot_fecha='" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "' and cuot_idvent in (select vent_idvent from gen_ventas where vent_idvend=" + this.parametros.get("vend_idvend").toString() + ") and cuot_idvend=" + this.parametros.getString("vend_idvend").toString());
        cusuma.moveToFirst();
        // Amount lent today: the sum of vent_valor for credit sales created on the balance date.
        Cursor cusumven = this.dbgestion.getData(this.db, "select case when   sum(vent_valor) is null then 0 else  sum(vent_valor) end as campo from gen_ventas where vent_modifi<>'E' and vent_idvend=" + this.parametros.get("vend_idvend").toString() + " and vent_tipo='C' and vent_estado in ('D','C')  and vent_fecha='" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "'");
        cusumven.moveToFirst();
        // Ledger rows today with no income id: all expenses, withdrawals included.
        Cursor cusumegresos = this.dbgestion.getData(this.db, "select case when   sum(cont_valor) is null then 0 else  sum(cont_valor) end as campo from gen_contabilidad where cont_modifi='N' and cont_idvend=" + this.parametros.get("vend_idvend").toString() + " and cont_idingr is null and cont_fecha='" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "'");
        cusumegresos.moveToFirst();
        // The part of those expenses whose cont_idgast is 11 or 25, reported separately as
        // withdrawals (item 19).
        Cursor cusumretiros = this.dbgestion.getData(this.db, "select case when   sum(cont_valor) is null then 0 else  sum(cont_valor) end as campo from gen_contabilidad where cont_modifi='N' and cont_idvend=" + this.parametros.get("vend_idvend").toString() + " and cont_idingr is null and cont_fecha='" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "' and cont_idgast in (11,25)");
        cusumretiros.moveToFirst();
        // Ledger rows today with no expense id: income.
        Cursor cusumingresos = this.dbgestion.getData(this.db, "select case when   sum(cont_valor) is null then 0 else  sum(cont_valor) end as campo from gen_contabilidad where cont_modifi='N' and cont_idvend=" + this.parametros.get("vend_idvend").toString() + " and cont_idgast is null and cont_fecha='" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "'");
        cusumingresos.moveToFirst();
        int cundc = Integer.parseInt(cundocobrar.getString(cundocobrar.getColumnIndex("campo")));
        int cunventnuevas = Integer.parseInt(cuvenc.getString(cuvenc.getColumnIndex("campo")));
        int cuncanc = Integer.parseInt(cuventas.getString(cuventas.getColumnIndex("campo")));
        // Visits due = extra payments + due by schedule + cancelled today; with 2, 10 and 1 the
        // screen expects 13 visits.
        int cundoc = Integer.parseInt(cupdip.getString(cupdip.getColumnIndex("campo"))) + Integer.parseInt(cucupred.getString(cucupred.getColumnIndex("campo"))) + Integer.parseInt(cuvenccanc.getString(cuvenccanc.getColumnIndex("campo")));
        int cupdip1 = Integer.parseInt(cupdip.getString(cupdip.getColumnIndex("campo")));
        // Each sum arrives as text from a CASE expression that turns NULL into 0, so an empty
        // table parses as 0 rather than failing.
        Float presuma = Float.parseFloat(cusuma.getString(cusuma.getColumnIndex("valor")));
        Double saldoinicial = Double.parseDouble(cursal.getString(cursal.getColumnIndex("sald_valori")));
        Float presumven = Float.parseFloat(cusumven.getString(cusumven.getColumnIndex("campo")));
        Float presumegresos = Float.parseFloat(cusumegresos.getString(cusumegresos.getColumnIndex("campo")));
        Float presumretiros = Float.parseFloat(cusumretiros.getString(cusumretiros.getColumnIndex("campo")));
        Float presumingresos = Float.parseFloat(cusumingresos.getString(cusumingresos.getColumnIndex("campo")));
        // Current balance = opening + collected - lent - expenses + income; 500 + 300 - 200 - 50 +
        // 20 gives 570.
        Double saldoactual = (saldoinicial + presuma - presumven - presumegresos + presumingresos);
        Double faltantes = 0.0;
        Float valor = 0.0f;
        // Expected collection, faltantes, adds one installment amount per due sale over eight
        // queries: open sales and sales cancelled today, each split by daily, weekly, fortnightly
        // and monthly schedule. Each amount is (valor + valor*inter/100)/numcu rounded to 2
        // places: 1000 at 20 over 24 installments gives 1200/24 = 50.00.
        Cursor cuimptipod = this.dbgestion.getData(this.db, "select vent_idvent,vent_valor,vent_saldo,vent_cuore,vent_numcu,vent_inter from gen_ventas where vent_modifi<>'E' and vent_idvend=" + this.parametros.get("vend_idvend").toString() + " and vent_estado='D' and vent_frecue='D' and (vent_fechaf<='" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "' or vent_fechafc='" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "')");
        if (cuimptipod.moveToFirst())
            do {
                valor = Float.parseFloat(cuimptipod.getString(cuimptipod.getColumnIndex("vent_valor")));
                float cuota = Float.parseFloat(cuimptipod.getString(cuimptipod.getColumnIndex("vent_numcu")));
                float interes = Float.parseFloat(cuimptipod.getString(cuimptipod.getColumnIndex("vent_inter")));
                float valbase = valor * (interes / (float) 100);
                Double valcuota = round(((valor + valbase) / cuota), 2);
                faltantes = faltantes + valcuota;
            } while (cuimptipod.moveToNext());

        // Weekly sales count only when vent_dia1 equals today's weekday number from diaSemanal.
        Cursor cuimptipos = this.dbgestion.getData(this.db, "select vent_idvent,vent_valor,vent_saldo,vent_cuore,vent_numcu,vent_inter from gen_ventas where vent_modifi<>'E' and vent_idvend=" + this.parametros.get("vend_idvend").toString() + " and vent_estado='D' and vent_frecue='S' and vent_dia1=" + diaSemanal + " and (vent_fechaf<='" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "' or vent_fechafc='" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "')");
        if (cuimptipos.moveToFirst()) {
            do {
                valor = Float.parseFloat(cuimptipos.getString(cuimptipos.getColumnIndex("vent_valor")));
                float cuota = Float.parseFloat(cuimptipos.getString(cuimptipos.getColumnIndex("vent_numcu")));
                float interes = Float.parseFloat(cuimptipos.getString(cuimptipos.getColumnIndex("vent_inter")));
                float valbase = valor * (interes / (float) 100);
                Double valcuota = round(((valor + valbase) / cuota), 2);
                faltantes = faltantes + valcuota;
            } while (cuimptipos.moveToNext());
        }
        // Fortnightly sales count when either payment day matches today's day of the month.
        Cursor cuimptipoq = this.dbgestion.getData(this.db, "select vent_idvent,vent_valor,vent_saldo,vent_cuore,vent_numcu,vent_inter from gen_ventas where vent_modifi<>'E' and vent_idvend=" + this.parametros.get("vend_idvend").toString() + " and vent_estado='D' and vent_frecue='Q' and (vent_dia1=" + diaLocalMes + " or vent_dia2=" + diaLocalMes + ") and (vent_fechaf<='" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "' or vent_fechafc='" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "')");
        if (cuimptipoq.moveToFirst())
            do {
                valor = Float.parseFloat(cuimptipoq.getString(cuimptipoq.getColumnIndex("vent_valor")));
                float cuota = Float.parseFloat(cuimptipoq.getString(cuimptipoq.getColumnIndex("vent_numcu")));
                float interes = Float.parseFloat(cuimptipoq.getString(cuimptipoq.getColumnIndex("vent_inter")));
                float valbase = valor * (interes / (float) 100);
                Double valcuota = round(((valor + valbase) / cuota), 2);
                faltantes = faltantes + valcuota;
            } while (cuimptipoq.moveToNext());
        // Monthly sales count when vent_dia1 matches today's day of the month.
        Cursor cuimptipom = this.dbgestion.getData(this.db, "select vent_idvent,vent_valor,vent_saldo,vent_cuore,vent_numcu,vent_inter from gen_ventas where vent_modifi<>'E' and vent_idvend=" + this.parametros.get("vend_idvend").toString() + " and vent_estado='D' and vent_frecue='M' and vent_dia1=" + diaLocalMes + " and (vent_fechaf<='" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "' or vent_fechafc='" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "')");
        if (cuimptipom.moveToFirst())
            do {
                valor = Float.parseFloat(cuimptipom.getString(cuimptipom.getColumnIndex("vent_valor")));
                float cuota = Float.parseFloat(cuimptipom.getString(cuimptipom.getColumnIndex("vent_numcu")));
                float interes = Float.parseFloat(cuimptipom.getString(cuimptipom.getColumnIndex("vent_inter")));
                float valbase = valor * (interes / (float) 100);
                Double valcuota = round(((valor + valbase) / cuota), 2);
                faltantes = faltantes + valcuota;
            } while (cuimptipom.moveToNext());

        // Sales cancelled on the balance date (vent_fechac) are added with the same formula and
        // the same schedule rules, starting with the daily ones.
        Cursor cucantipod = this.dbgestion.getData(this.db, "select vent_idvent,vent_valor,vent_saldo,vent_cuore,vent_numcu,vent_inter from gen_ventas where vent_modifi<>'E' and vent_idvend=" + this.parametros.get("vend_idvend").toString() + " and vent_estado='C' and vent_frecue='D' and (vent_fechaf<='" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "' or vent_fechafc='" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "') and vent_fechac='" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "'");
        if (cucantipod.moveToFirst()) do {
            valor = Float.parseFloat(cucantipod.getString(cucantipod.getColumnIndex("vent_valor")));
            float cuota = Float.parseFloat(cucantipod.getString(cucantipod.getColumnIndex("vent_numcu")));
            float interes = Float.parseFloat(cucantipod.getString(cucantipod.getColumnIndex("vent_inter")));
            float valbase = valor * (interes / (float) 100);
            Double valcuota = round(((valor + valbase) / cuota), 2);
            faltantes = faltantes + valcuota;
        } while (cucantipod.moveToNext()); //codigo metodo CANCELADO TIPO SEMANAL
        // Same for weekly sales cancelled today.
        final Cursor cucantipos = this.dbgestion.getData(this.db,
                "select vent_idvent,vent_valor,vent_saldo,vent_cuore,vent_numcu,vent_inter from gen_ventas where vent_modifi<>'E'" +
                " and vent_idvend=" + this.parametros.get("vend_idvend").toString() +
                " and vent_estado='C' and vent_frecue='S' and vent_dia1=" + diaSemanal +
                " and (vent_fechaf<='" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "'" +
                " or vent_fechafc='" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "')" +
                " and vent_fechac='" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "'");
        if (cucantipos.moveToFirst()) {
            do {
                valor = Float.parseFloat(cucantipos.getString(cucantipos.getColumnIndex("vent_valor")));
                float cuota = Float.parseFloat(cucantipos.getString(cucantipos.getColumnIndex("vent_numcu")));
                float interes = Float.parseFloat(cucantipos.getString(cucantipos.getColumnIndex("vent_inter")));
                float valbase = valor * (interes / (float) 100);
                Double valcuota = round(((valor + valbase) / cuota), 2);
                faltantes = faltantes + valcuota;
            } while (cucantipos.moveToNext());
        }
        //codigo metodo CANCELADO TIPO QUINCENAL
        Cursor cucantipoq = this.dbgestion.getData(this.db,
                "select vent_idvent,vent_valor,vent_saldo,vent_cuore,vent_numcu,vent_inter from gen_ventas where vent_modifi<>'E'" +
                " and vent_idvend=" + this.parametros.get("vend_idvend").toString() +
                " and vent_estado='C' and vent_frecue='Q' and (vent_dia1=" + diaLocalMes + " or vent_dia2=" + diaLocalMes + ")" +
                " and (vent_fechaf<='" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "'" +
                " or vent_fechafc='" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "')" +
                " and vent_fechac='" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "'");
        if (cucantipoq.moveToFirst()) do {
            valor = Float.parseFloat(cucantipoq.getString(cucantipoq.getColumnIndex("vent_valor")));
            float cuota = Float.parseFloat(cucantipoq.getString(cucantipoq.getColumnIndex("vent_numcu")));
            float interes = Float.parseFloat(cucantipoq.getString(cucantipoq.getColumnIndex("vent_inter")));
            float valbase = valor * (interes / (float) 100);
            Double valcuota = round(((valor + valbase) / cuota), 2);
            faltantes = faltantes + valcuota;
        } while (cucantipoq.moveToNext());
        //codigo METODO CANCELADO TIPO MENSUAL
        Cursor cucantipom = this.dbgestion.getData(this.db, "select vent_idvent,vent_valor,vent_saldo,vent_cuore,vent_numcu,vent_inter from gen_ventas where vent_modifi<>'E' and vent_idvend=" + this.parametros.get("vend_idvend").toString() + " and vent_estado='C' and vent_frecue='M' and vent_dia1=" + diaLocalMes + " and (vent_fechaf<='" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "' or vent_fechafc='" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "') and vent_fechac='" + cursal.getString(cursal.getColumnIndex("sald_fecha")) + "'");
        if (cucantipom.moveToFirst()) do {
            valor = Float.parseFloat(cucantipom.getString(cucantipom.getColumnIndex("vent_valor")));
            float cuota = Float.parseFloat(cucantipom.getString(cucantipom.getColumnIndex("vent_numcu")));
            float interes = Float.parseFloat(cucantipom.getString(cucantipom.getColumnIndex("vent_inter")));
            float valbase = valor * (interes / (float) 100);
            Double valcuota = round(((valor + valbase) / cuota), 2);
            faltantes = faltantes + valcuota;
        } while (cucantipom.moveToNext());
        // Sales with vent_show = 1; item 18.
        Cursor cuidmmoven = this.dbgestion.getData(this.db, "select case when   count(*) is null then 0 else  count(*) end as campo from gen_ventas where vent_modifi<>'E' and vent_idvend=" + this.parametros.get("vend_idvend").toString() + " and vent_show=1");
        cuidmmoven.moveToFirst();
        int leran = Integer.parseInt(cuidmmoven.getString(cuidmmoven.getColumnIndex("campo")));
        // Values for the request: counts and sums rounded to 2 places as text, so 3 sales give
        // "3.0" and 1234.567 gives "1234.57".
        totalventasnuevas = "" + round(cundc, 2);
        totalrecaudo = "" + round(presuma, 2);
        faltantes = round(faltantes, 2);
        totalegresos = "" + round(presumegresos, 2);
        totalretiros = "" + round(presumretiros, 2);
        totalingresos = "" + round(presumingresos, 2);
        totalsaldo = "" + round(saldoactual, 2);
        totalventas = "" + round(presumven, 2);
        // Expenses minus withdrawals, made positive; 150 of expenses of which 100 are withdrawals
        // reports 50.
        Float resta = presumegresos - presumretiros;
        if (resta < 0) {
            resta = resta * -1;
        }

        // Starts with '&', so splitting it gives an empty item 0, then new sales, net expenses,
        // income, collected, lent, balance and withdrawals as items 1 to 7.
        respuestalocal = "&" + totalventasnuevas + "&" + round(resta, 2) + "&" + totalingresos + "&" + totalrecaudo + "&" + totalventas + "&" + totalsaldo + "&" + totalretiros;
        Double Dporcentaje = 0.0;
        // Collected as a share of expected, left at 0 when nothing was expected; 300 of 600 gives
        // 50.0 after rounding to one place.
        if (faltantes > 0.0) Dporcentaje = (presuma / faltantes) * 100;
        cuventas.close();
        cuvenccanc.close();
        cucupred.close();
        cupdip.close();
        cursal.close();
        cundocobrar.close();
        cusuma.close();
        cusumven.close();
        cusumretiros.close();
        cusumegresos.close();
        cusumingresos.close();
        cud.close();
        cuimptipod.close();
        cuimptipos.close();
        cuimptipoq.close();
        cuabono.close();
        cucantipod.close();
        cucantipos.close();
        cucantipoq.close();
        cucantipom.close();
        cuimptipom.close();
        // Net expenses again, computed the same way for the display string.
        Float resta2 = presumegresos - presumretiros;
        if (resta2 < 0) {
            resta2 = resta2 * -1;
        }

        // Items after split: 0 "N", 1 open sales, 2 new sales, 3 visits done, 4 opening balance, 5
        // collected, 6 lent, 7 net expenses, 8 income, 9 current balance, 10 visits due, 11 vendor
        // name, 12 balance date, 13 "A", 14 "0", 15 percent, 16 expected, 17 extra payments, 18
        // vent_show count, 19 withdrawals, 20 type-A count. getResumen.onPostExecute reads them by
        // these positions, so any change here must be matched there.
        respuesta = "N&" + cuncanc + "&" + cundc + "&" + cunventnuevas + "&" + this.currencyFormatter.format(Double.parseDouble(saldoinicial + ""))
                + "&" + this.currencyFormatter.format(Double.parseDouble(presuma + ""))
                + "&" + this.currencyFormatter.format(Double.parseDouble(presumven + ""))
                + "&" + this.currencyFormatter.format(Double.parseDouble(resta2 + "")) + "&" + this.currencyFormatter.format(Double.parseDouble(presumingresos + ""))
                + "&" + this.currencyFormatter.format(Double.parseDouble(saldoactual + ""))
                + "&" + cundoc
                + "&" + vendedor
                + "&" + fecha_saldos_local + "&" + "A" + "&" + "0" + "&" + round(Dporcentaje, 1) + "&" + this.currencyFormatter.format(Double.parseDouble(faltantes + ""))+ "&"+cupdip1 + "&" + leran + "&"+ this.currencyFormatter.format(Double.parseDouble(totalretiros + ""))

                + "&" + cuenabn;

    } catch (Exception e) {
      Log.i("SQLite", "error" + e.toString());
    }
  }
  
  /**
   * Rounds half up to the given number of decimal places; a negative count throws. 12.3456 with 2
   * places becomes 1234.56, rounds to 1235, and returns 12.35.
   */
  public static double round(double value, int places)
    {
      if (places < 0) {
        throw new IllegalArgumentException();
      }
      // The power is cut to a long first, which is exact for small counts: 2 places gives 100.
      double factor = (long)Math.pow(10.0D, places);
      return Math.round(value * factor) / factor;
    }

    /*
     * Abre la pantalla de parametros del vendedor
     */
  public void Configuraciones(View view)
  {
    // Hands the vendor id and the max and aplicar extras to ParametrosActivity and finishes this
    // screen, so Back does not return here.
    Intent intent = new Intent(this, ParametrosActivity.class);
      intent.putExtra("vend_idvend", parametros.getString("vend_idvend").toString());
      intent.putExtra("max", parametros.getString("max"));
      intent.putExtra("aplicar", parametros.getString("aplicar"));
      startActivity(intent);
    overridePendingTransition(R.layout.fade_in, R.layout.fade_out);
    finish();
  }

    /*
     * Texto del usuario dentro del SQL que se envia al servidor, donde --/ es la comilla:
     * cada comilla del texto (' o --/) se escribe doble, --/--/, y el servidor la lee como una sola
     */
  private static String sqlTexto(String texto)
  {
    // First turns any existing --/ marker into a plain quote, then writes every quote as the
    // doubled marker, so O'Neil and O--/Neil both become O--/--/Neil. Names, notes and keys go
    // through it; ids, numbers, dates and codes are inserted as they are.
    return texto == null ? null : texto.replace("--/", "'").replace("'", "--/--/");
  }

    /*
     * Arma las sentencias pendientes de sincronizar y envia el cierre al servidor
     */
  public void Cierre()
  {
    // Everything is built from local rows first and posted once; with no network nothing is built
    // and only the offline toast shows.
    if (checkNetworkStatus(this))
    {
      // Prefixes are set fresh here; the update ones are completed below with the collected ids.
      this.insertclientes1 = "insert into gen_clientes(clien_idclien,clien_nombres,clien_apellidos,clien_docume,clien_idempr,clien_direc,clien_email,clien_telefo,clien_movil,clien_fecha,clien_hora,clien_observ,clien_valor,clien_idvend,clien_notificado,clien_cons,clien_cnombres,clien_cmovil,clien_cdirec) values ";
      this.insertcuotas1 = "insert into gen_cuotas (cuot_idcuot,cuot_idvent,cuot_numero,cuot_valor,cuot_fecha,cuot_estado,cuot_tipo,cuot_observ,cuot_hora,cuot_idvend,cuot_down,cuot_cons) values ";
      this.insertventas1 = "insert into gen_ventas(vent_idvent,vent_idclien,vent_idvend,vent_idprod,vent_valor,vent_saldo,vent_fecha,vent_inter,vent_numcu,vent_fechaf,vent_tipo,vent_observ,vent_idempr,vent_frecue, vent_estado, vent_cuore,vent_fechac,vent_orden,vent_dia1,vent_dia2,vent_fechafc,vent_sancion,vent_fechanop,vent_fechaant,vent_clave,vent_cons) values ";
      this.insertcontabilidad1 = "insert into gen_contabilidad(cont_idcont,cont_idvend,cont_idingr,cont_idgast,cont_valor,cont_observ,cont_fecha,cont_clave,cont_idempr,cont_cons) values ";
      this.insertlog1 = "insert into sys_logmovil(logm_idlogm,logm_idvend,logm_admin,logm_accion,logm_fecha,logm_hora,logm_descri) values ";
      // Each of these marks rows as synced locally, but only runs from the reply handler after
      // code 0.
      this.updatecuotas1 = "update gen_cuotas set cuot_sincro='S' where cuot_idcuot in (";
      this.updateventas1 = "update gen_ventas set vent_sincro='S' where vent_idvent in (";
      this.updateclientes1 = "update gen_clientes set clien_sincro='S' where clien_idclien in (";
      this.updatecontabilidad1 = "update gen_contabilidad set cont_sincro='S' where cont_idcont in (";
      this.updatelog1 = "update sys_logmovil set logm_sincro='S' where logm_idlogm in (";

      String idclientes = "";
      String idventas = "";
      String idcuotas = "";
      String idcontabilidad = "";
      String idlog = "";
      // One flag per table, set when at least one row was added to that table's batch.
      int sw1 = 0;
      int sw2 = 0;
      int sw3 = 0;
      int sw4 = 0;
      int sw5 = 0;
      // Active balance row: its id and date are kept for the request and for ValidaActivity, and
      // the cursor stays open until the end of the try block because the close log reads it too.
      Cursor cuvent = this.dbgestion.getData(this.db, "select * from gen_saldos where sald_idvend=" + this.parametros.getString("vend_idvend").toString() + " and sald_estado='A'");
      cuvent.moveToFirst( );
      this.sald_idsald = cuvent.getString(cuvent.getColumnIndex("sald_idsald"));
      String fecha = cuvent.getString(cuvent.getColumnIndex("sald_fecha"));
      this.fechalocal = fecha;
      // Rows with sincro S, N or P. A row with clien_version 'N' not marked E becomes an insert
      // (operation I); otherwise a row marked S becomes an update (U); any other row is left out.
      Cursor cuclient = this.dbgestion.getData(this.db, "select * from gen_clientes where clien_sincro in ('S','N','P') and clien_idvend=" + this.parametros.getString("vend_idvend").toString() + "  order by clien_idclien");
      if (cuclient.moveToFirst()) {
        do {
          if ((cuclient.getString(cuclient.getColumnIndex("clien_version")).equals("N")) && (!cuclient.getString(cuclient.getColumnIndex("clien_modifi")).equals("E"))) {
            this.sql = (this.insertclientes1 + "(" + cuclient.getString(cuclient.getColumnIndex("clien_idclien")) + ",--/" + sqlTexto(cuclient.getString(cuclient.getColumnIndex("clien_nombres"))) + "--/," + "--/" + sqlTexto(cuclient.getString(cuclient.getColumnIndex("clien_apellidos"))) + "--/,--/" + sqlTexto(cuclient.getString(cuclient.getColumnIndex("clien_docume"))) + "--/," + cuclient.getString(cuclient.getColumnIndex("clien_idempr")) + ",--/" + sqlTexto(cuclient.getString(cuclient.getColumnIndex("clien_direc"))) + "--/,--/" + sqlTexto(cuclient.getString(cuclient.getColumnIndex("clien_email"))) + "--/,--/" + sqlTexto(cuclient.getString(cuclient.getColumnIndex("clien_telefo"))) + "--/,--/" + sqlTexto(cuclient.getString(cuclient.getColumnIndex("clien_movil"))) + "--/,--/" + cuclient.getString(cuclient.getColumnIndex("clien_fecha")) + "--/,--/" + cuclient.getString(cuclient.getColumnIndex("clien_hora")) + "--/,--/" + sqlTexto(cuclient.getString(cuclient.getColumnIndex("clien_observ"))) + "--/,--/" + sqlTexto(cuclient.getString(cuclient.getColumnIndex("clien_valor"))) + "--/," + cuclient.getString(cuclient.getColumnIndex("clien_idvend")) + "," + "--/--/" + "," + cuclient.getString(cuclient.getColumnIndex("clien_cons")) + "," + "--/" + sqlTexto(cuclient.getString(cuclient.getColumnIndex("clien_cnombres"))) + "--/,--/" + sqlTexto(cuclient.getString(cuclient.getColumnIndex("clien_cmovil"))) + "--/,--/" + sqlTexto(cuclient.getString(cuclient.getColumnIndex("clien_cdirec"))) + "--/" + ")");
            // Each batch row is (DEFAULT, record id, 'statement', 'N', table letter, vendor,
            // operation, lat, lon) with a trailing comma cut after the loop; for client 15 of
            // vendor 7 an insert reads (DEFAULT,15,'insert into
            // gen_clientes...','N','U',7,'I','','').
            this.insertwscl = (this.insertwscl + "(DEFAULT," + cuclient.getString(cuclient.getColumnIndex("clien_idclien")) + ",'" + this.sql + "','N','U'," + this.parametros.getString("vend_idvend").toString() + ",'I','',''),");
            idclientes = idclientes + cuclient.getString(cuclient.getColumnIndex("clien_idclien")) + ",";
            sw1 = 1;
          } else if (cuclient.getString(cuclient.getColumnIndex("clien_modifi")).equals("S")) {
            this.sql = ("update gen_clientes set clien_cnombres=--/" + sqlTexto(cuclient.getString(cuclient.getColumnIndex("clien_cnombres"))) + "--/," + "clien_cmovil=--/" + sqlTexto(cuclient.getString(cuclient.getColumnIndex("clien_cmovil"))) + "--/," + "clien_cdirec=--/" + sqlTexto(cuclient.getString(cuclient.getColumnIndex("clien_cdirec"))) + "--/," + "\tclien_nombres=--/" + sqlTexto(cuclient.getString(cuclient.getColumnIndex("clien_nombres"))) + "--/," + "clien_apellidos=--/" + sqlTexto(cuclient.getString(cuclient.getColumnIndex("clien_apellidos"))) + "--/," + "clien_docume=--/" + sqlTexto(cuclient.getString(cuclient.getColumnIndex("clien_docume"))) + "--/," + "clien_direc=--/" + sqlTexto(cuclient.getString(cuclient.getColumnIndex("clien_direc"))) + "--/," + "clien_email=--/" + sqlTexto(cuclient.getString(cuclient.getColumnIndex("clien_email"))) + "--/," + "clien_telefo=--/" + sqlTexto(cuclient.getString(cuclient.getColumnIndex("clien_telefo"))) + "--/," + "clien_movil=--/" + sqlTexto(cuclient.getString(cuclient.getColumnIndex("clien_movil"))) + "--/," + "clien_fecha=--/" + cuclient.getString(cuclient.getColumnIndex("clien_fecha")) + "--/," + "clien_hora=--/" + cuclient.getString(cuclient.getColumnIndex("clien_hora")) + "--/," + "clien_observ=--/" + sqlTexto(cuclient.getString(cuclient.getColumnIndex("clien_observ"))) + "--/," + "clien_valor=--/" + sqlTexto(cuclient.getString(cuclient.getColumnIndex("clien_valor"))) + "--/" + " where clien_idvend=" + this.parametros.getString("vend_idvend").toString() + " and clien_idclien=" + cuclient.getString(cuclient.getColumnIndex("clien_idclien")));
            this.insertwscl = (this.insertwscl + "(DEFAULT," + cuclient.getString(cuclient.getColumnIndex("clien_idclien")) + ",'" + this.sql + "','N','U'," + this.parametros.getString("vend_idvend").toString() + ",'U','',''),");
            idclientes = idclientes + cuclient.getString(cuclient.getColumnIndex("clien_idclien")) + ",";
            sw1 = 1;
          }
        }
        while (cuclient.moveToNext());
      }
      // Removes the last comma and adds the sys_sincronizacion column list, giving one multi-row
      // insert; with no rows both the batch and the mark-synced update become empty.
      if (sw1 != 0) {
        this.insertwscl = (this.insertwscl.substring(0, this.insertwscl.length() - 1));
        this.insertwscl = ("insert into sys_sincronizacion(sincro_idsincro,sincro_id,sincro_sql,sincro_proce,sincro_opcion,sincro_idvend,sincro_oper,sincro_lat,sincro_lon) values " + this.insertwscl);
      } else {
        this.insertwscl = "";
        this.updateclientes1 = "";
      }
      // Closes the id list: ids 3, 5 and 8 give update gen_clientes set clien_sincro='S' where
      // clien_idclien in (3,5,8) and clien_idvend=7.
      if (!idclientes.equals("")) {
        idclientes = (idclientes.substring(0, idclientes.length() - 1));
        this.updateclientes1 = (this.updateclientes1 + idclientes + ") and clien_idvend=" + this.parametros.getString("vend_idvend").toString());
      } else {
        this.updateclientes1 = "";
      }
      cuclient.close();
      // A new sale (version N, not marked E) is sent as an insert followed by an update of the
      // same fields; a sale marked S becomes an update and one marked E a delete.
      Cursor cuventas = this.dbgestion.getData(this.db, "select * from gen_ventas where vent_sincro in ('S','N','P') and vent_idvend=" + this.parametros.getString("vend_idvend").toString() + " order by vent_idvent ");
      if (cuventas.moveToFirst()) {
        do {
          if ((cuventas.getString(cuventas.getColumnIndex("vent_version")).equals("N")) && (!cuventas.getString(cuventas.getColumnIndex("vent_modifi")).equals("E"))) {
            this.sql = (this.insertventas1 + "(" + cuventas.getString(cuventas.getColumnIndex("vent_idvent")) + "," + cuventas.getString(cuventas.getColumnIndex("vent_idclien")) + "," + cuventas.getString(cuventas.getColumnIndex("vent_idvend")) + "," + cuventas.getString(cuventas.getColumnIndex("vent_idprod")) + "," + cuventas.getString(cuventas.getColumnIndex("vent_valor")) + "," + cuventas.getString(cuventas.getColumnIndex("vent_saldo")) + "," + "--/" + cuventas.getString(cuventas.getColumnIndex("vent_fecha")) + "--/," + cuventas.getString(cuventas.getColumnIndex("vent_inter")) + "," + cuventas.getString(cuventas.getColumnIndex("vent_numcu")) + "," + "--/" + cuventas.getString(cuventas.getColumnIndex("vent_fechaf")) + "--/," + "--/" + cuventas.getString(cuventas.getColumnIndex("vent_tipo")) + "--/," + "--/" + sqlTexto(cuventas.getString(cuventas.getColumnIndex("vent_observ"))) + "--/," + cuventas.getString(cuventas.getColumnIndex("vent_idempr")) + "," + "--/" + cuventas.getString(cuventas.getColumnIndex("vent_frecue")) + "--/," + "--/" + cuventas.getString(cuventas.getColumnIndex("vent_estado")) + "--/," + cuventas.getString(cuventas.getColumnIndex("vent_cuore")) + "," + "--/" + cuventas.getString(cuventas.getColumnIndex("vent_fechac")) + "--/," + cuventas.getString(cuventas.getColumnIndex("vent_orden")) + "," + cuventas.getString(cuventas.getColumnIndex("vent_dia1")) + "," + cuventas.getString(cuventas.getColumnIndex("vent_dia2")) + "," + "--/" + cuventas.getString(cuventas.getColumnIndex("vent_fechafc")) + "--/," + cuventas.getString(cuventas.getColumnIndex("vent_sancion")) + "," + "--/" + cuventas.getString(cuventas.getColumnIndex("vent_fechanop")) + "--/," + "--/" + cuventas.getString(cuventas.getColumnIndex("vent_fechaant")) + "--/," + "--/" + sqlTexto(cuventas.getString(cuventas.getColumnIndex("vent_clave"))) + "--/," + cuventas.getString(cuventas.getColumnIndex("vent_cons")) + ")");

            // The insert row carries the sale's latitude and longitude; the update row after it
            // goes out with empty coordinates, and both keep this order inside the batch.
            this.insertwsvent = (this.insertwsvent + "(DEFAULT," + cuventas.getString(cuventas.getColumnIndex("vent_idvent")) + ",'" + this.sql + "','N','V'," + this.parametros.getString("vend_idvend").toString() + ",'I','" + cuventas.getString(cuventas.getColumnIndex("vent_lat")) + "','" + cuventas.getString(cuventas.getColumnIndex("vent_lon")) + "'),");
            this.sql = ("update gen_ventas set vent_valor=" + cuventas.getString(cuventas.getColumnIndex("vent_valor")) + "," + "vent_saldo=" + cuventas.getString(cuventas.getColumnIndex("vent_saldo")) + "," + "vent_fecha=--/" + cuventas.getString(cuventas.getColumnIndex("vent_fecha")) + "--/," + "vent_inter=" + cuventas.getString(cuventas.getColumnIndex("vent_inter")) + "," + "vent_numcu=" + cuventas.getString(cuventas.getColumnIndex("vent_numcu")) + "," + "vent_fechaf=--/" + cuventas.getString(cuventas.getColumnIndex("vent_fechaf")) + "--/," + "vent_tipo=--/" + cuventas.getString(cuventas.getColumnIndex("vent_tipo")) + "--/," + "vent_observ=--/" + sqlTexto(cuventas.getString(cuventas.getColumnIndex("vent_observ"))) + "--/," + "vent_frecue=--/" + cuventas.getString(cuventas.getColumnIndex("vent_frecue")) + "--/," + "vent_estado=--/" + cuventas.getString(cuventas.getColumnIndex("vent_estado")) + "--/," + "vent_cuore=" + cuventas.getString(cuventas.getColumnIndex("vent_cuore")) + "," + "vent_fechac=--/" + cuventas.getString(cuventas.getColumnIndex("vent_fechac")) + "--/," + "vent_orden=" + cuventas.getString(cuventas.getColumnIndex("vent_orden")) + "," + "vent_dia1=" + cuventas.getString(cuventas.getColumnIndex("vent_dia1")) + "," + "vent_dia2=" + cuventas.getString(cuventas.getColumnIndex("vent_dia2")) + "," + "vent_fechafc=--/" + cuventas.getString(cuventas.getColumnIndex("vent_fechafc")) + "--/," + "vent_sancion=" + cuventas.getString(cuventas.getColumnIndex("vent_sancion")) + "," + "vent_fechanop=--/" + cuventas.getString(cuventas.getColumnIndex("vent_fechanop")) + "--/," + "vent_fechaant=--/" + cuventas.getString(cuventas.getColumnIndex("vent_fechaant")) + "--/," + "vent_clave=--/" + sqlTexto(cuventas.getString(cuventas.getColumnIndex("vent_clave"))) + "--/" + " where vent_idvend=" + this.parametros.getString("vend_idvend").toString() + " and vent_idvent=" + cuventas.getString(cuventas.getColumnIndex("vent_idvent")));
            this.insertwsvent = (this.insertwsvent + "(DEFAULT," + cuventas.getString(cuventas.getColumnIndex("vent_idvent")) + ",'" + this.sql + "','N','V'," + this.parametros.getString("vend_idvend").toString() + ",'U','',''),");
            idventas = idventas + cuventas.getString(cuventas.getColumnIndex("vent_idvent")) + ",";
            sw2 = 1;
          } else if (cuventas.getString(cuventas.getColumnIndex("vent_modifi")).equals("S")) {
            this.sql = ("update gen_ventas set vent_valor=" + cuventas.getString(cuventas.getColumnIndex("vent_valor")) + "," + "vent_saldo=" + cuventas.getString(cuventas.getColumnIndex("vent_saldo")) + "," + "vent_fecha=--/" + cuventas.getString(cuventas.getColumnIndex("vent_fecha")) + "--/," + "vent_inter=" + cuventas.getString(cuventas.getColumnIndex("vent_inter")) + "," + "vent_numcu=" + cuventas.getString(cuventas.getColumnIndex("vent_numcu")) + "," + "vent_fechaf=--/" + cuventas.getString(cuventas.getColumnIndex("vent_fechaf")) + "--/," + "vent_tipo=--/" + cuventas.getString(cuventas.getColumnIndex("vent_tipo")) + "--/," + "vent_observ=--/" + sqlTexto(cuventas.getString(cuventas.getColumnIndex("vent_observ"))) + "--/," + "vent_frecue=--/" + cuventas.getString(cuventas.getColumnIndex("vent_frecue")) + "--/," + "vent_estado=--/" + cuventas.getString(cuventas.getColumnIndex("vent_estado")) + "--/," + "vent_cuore=" + cuventas.getString(cuventas.getColumnIndex("vent_cuore")) + "," + "vent_fechac=--/" + cuventas.getString(cuventas.getColumnIndex("vent_fechac")) + "--/," + "vent_orden=" + cuventas.getString(cuventas.getColumnIndex("vent_orden")) + "," + "vent_dia1=" + cuventas.getString(cuventas.getColumnIndex("vent_dia1")) + "," + "vent_dia2=" + cuventas.getString(cuventas.getColumnIndex("vent_dia2")) + "," + "vent_fechafc=--/" + cuventas.getString(cuventas.getColumnIndex("vent_fechafc")) + "--/," + "vent_sancion=" + cuventas.getString(cuventas.getColumnIndex("vent_sancion")) + "," + "vent_fechanop=--/" + cuventas.getString(cuventas.getColumnIndex("vent_fechanop")) + "--/," + "vent_fechaant=--/" + cuventas.getString(cuventas.getColumnIndex("vent_fechaant")) + "--/," + "vent_clave=--/" + sqlTexto(cuventas.getString(cuventas.getColumnIndex("vent_clave"))) + "--/" + " where vent_idvend=" + this.parametros.getString("vend_idvend").toString() + " and vent_idvent=" + cuventas.getString(cuventas.getColumnIndex("vent_idvent")));
            this.insertwsvent = (this.insertwsvent + "(DEFAULT," + cuventas.getString(cuventas.getColumnIndex("vent_idvent")) + ",'" + this.sql + "','N','V'," + this.parametros.getString("vend_idvend").toString() + ",'U','',''),");
            idventas = idventas + cuventas.getString(cuventas.getColumnIndex("vent_idvent")) + ",";
            sw2 = 1;
          } else if (cuventas.getString(cuventas.getColumnIndex("vent_modifi")).equals("E")) {
            // A sale marked E is sent as a delete by vendor and sale id.
            this.sql = ("delete from gen_ventas where vent_idvend=" + this.parametros.getString("vend_idvend").toString() + " and vent_idvent=" + cuventas.getString(cuventas.getColumnIndex("vent_idvent")));
            this.insertwsvent = (this.insertwsvent + "(DEFAULT," + cuventas.getString(cuventas.getColumnIndex("vent_idclien")) + ",'" + this.sql + "','N','V'," + this.parametros.getString("vend_idvend").toString() + ",'D','',''),");
            idventas = idventas + cuventas.getString(cuventas.getColumnIndex("vent_idvent")) + ",";
            sw2 = 1;
          }
        }
        while (cuventas.moveToNext());
      }
      if (sw2 != 0) {
        this.insertwsvent = (this.insertwsvent.substring(0, this.insertwsvent.length() - 1));
        this.insertwsvent = ("insert into sys_sincronizacion(sincro_idsincro,sincro_id,sincro_sql,sincro_proce,sincro_opcion,sincro_idvend,sincro_oper,sincro_lat,sincro_lon) values " + this.insertwsvent);
      } else {
        this.insertwsvent = "";
        this.updateventas1 = "";
      }
      if (!idventas.equals("")) {
        idventas = (idventas.substring(0, idventas.length() - 1));
        this.updateventas1 = (this.updateventas1 + idventas + ") and vent_idvend=" + this.parametros.getString("vend_idvend").toString());
      } else {
        this.updateventas1 = "";
      }
      cuventas.close();
      // An installment marked S is sent as a delete; an unmodified one with version N becomes an
      // insert; any other row is left out.
      Cursor cucuotas = this.dbgestion.getData(this.db, "select * from gen_cuotas where cuot_sincro in ('S','N','P') and cuot_idvend=" + this.parametros.getString("vend_idvend").toString() + " order by cuot_idcuot");
      if (cucuotas.moveToFirst()) {
        do {
          if (cucuotas.getString(cucuotas.getColumnIndex("cuot_modifi")).equals("S")) {
            this.sql = ("delete from gen_cuotas where cuot_idvend=" + this.parametros.getString("vend_idvend").toString() + " and cuot_idcuot=" + cucuotas.getString(cucuotas.getColumnIndex("cuot_idcuot")));
            this.insertwscuot = (this.insertwscuot + "(DEFAULT," + cucuotas.getString(cucuotas.getColumnIndex("cuot_idcuot")) + ",'" + this.sql + "','N','C'," + this.parametros.getString("vend_idvend").toString() + ",'D','',''),");
            idcuotas = idcuotas + cucuotas.getString(cucuotas.getColumnIndex("cuot_idcuot")) + ",";
            sw3 = 1;
          } else if ((cucuotas.getString(cucuotas.getColumnIndex("cuot_modifi")).equals("N")) && (cucuotas.getString(cucuotas.getColumnIndex("cuot_version")).equals("N"))) {
            // cuot_down goes out as N whatever the local value, and the installment's own latitude
            // and longitude go in the outer batch row.
            this.sql = (this.insertcuotas1 + "(" + cucuotas.getString(cucuotas.getColumnIndex("cuot_idcuot")) + "," + cucuotas.getString(cucuotas.getColumnIndex("cuot_idvent")) + "," + cucuotas.getString(cucuotas.getColumnIndex("cuot_numero")) + "," + cucuotas.getString(cucuotas.getColumnIndex("cuot_valor")) + "," + "--/" + cucuotas.getString(cucuotas.getColumnIndex("cuot_fecha")) + "--/," + "--/" + cucuotas.getString(cucuotas.getColumnIndex("cuot_estado")) + "--/," + "--/" + cucuotas.getString(cucuotas.getColumnIndex("cuot_tipo")) + "--/," + "--/" + sqlTexto(cucuotas.getString(cucuotas.getColumnIndex("cuot_observ"))) + "--/," + "--/" + cucuotas.getString(cucuotas.getColumnIndex("cuot_hora")) + "--/," + cucuotas.getString(cucuotas.getColumnIndex("cuot_idvend")) + "," + "--/" + "N" + "--/," + cucuotas.getString(cucuotas.getColumnIndex("cuot_cons")) + ")");
            this.insertwscuot = (this.insertwscuot + "(DEFAULT," + cucuotas.getString(cucuotas.getColumnIndex("cuot_idcuot")) + ",'" + this.sql + "','N','C'," + this.parametros.getString("vend_idvend").toString() + ",'I','" + cucuotas.getString(cucuotas.getColumnIndex("cuot_lat")) + "','" + cucuotas.getString(cucuotas.getColumnIndex("cuot_lon")) + "'),");
            idcuotas = idcuotas + cucuotas.getString(cucuotas.getColumnIndex("cuot_idcuot")) + ",";
            sw3 = 1;
          }
        }
        while (cucuotas.moveToNext());
      }
      if (sw3 != 0) {
        this.insertwscuot = (this.insertwscuot.substring(0, this.insertwscuot.length() - 1));
        this.insertwscuot = ("insert into sys_sincronizacion(sincro_idsincro,sincro_id,sincro_sql,sincro_proce,sincro_opcion,sincro_idvend,sincro_oper,sincro_lat,sincro_lon) values " + this.insertwscuot);
      } else {
        this.insertwscuot = "";
        this.updatecuotas1 = "";
      }
      if (!idcuotas.equals("")) {
        idcuotas = (idcuotas.substring(0, idcuotas.length() - 1));
        this.updatecuotas1 = (this.updatecuotas1 + idcuotas + ") and cuot_idvend=" + this.parametros.getString("vend_idvend").toString());
      } else {
        this.updatecuotas1 = "";
      }
      cucuotas.close();
      // A ledger row marked S becomes a delete; one with version N and sincro N becomes an insert;
      // rows with sincro S or P and no S mark are left out.
      Cursor cucont = this.dbgestion.getData(this.db, "select * from gen_contabilidad where cont_sincro in ('S','N','P') and cont_idvend=" + this.parametros.getString("vend_idvend").toString() + " order by cont_idcont");
      if (cucont.moveToFirst()) {
        do {
          if (cucont.getString(cucont.getColumnIndex("cont_modifi")).equals("S")) {
            this.sql = ("delete from gen_contabilidad where cont_idvend=" + this.parametros.getString("vend_idvend").toString() + " and cont_idcont=" + cucont.getString(cucont.getColumnIndex("cont_idcont")));
            this.insertwscont = (this.insertwscont + "(DEFAULT," + cucont.getString(cucont.getColumnIndex("cont_idcont")) + ",'" + this.sql + "','N','G'," + this.parametros.getString("vend_idvend").toString() + ",'D','',''),");
            idcontabilidad = idcontabilidad + cucont.getString(cucont.getColumnIndex("cont_idcont")) + ",";
            sw4 = 1;
          } else if ((cucont.getString(cucont.getColumnIndex("cont_version")).equals("N")) && (cucont.getString(cucont.getColumnIndex("cont_sincro")).equals("N"))) {
            this.sql = (this.insertcontabilidad1 + "(" + cucont.getString(cucont.getColumnIndex("cont_idcont")) + "," + cucont.getString(cucont.getColumnIndex("cont_idvend")) + "," + cucont.getString(cucont.getColumnIndex("cont_idingr")) + "," + cucont.getString(cucont.getColumnIndex("cont_idgast")) + "," + cucont.getString(cucont.getColumnIndex("cont_valor")) + "," + "--/" + sqlTexto(cucont.getString(cucont.getColumnIndex("cont_observ"))) + "--/," + "--/" + cucont.getString(cucont.getColumnIndex("cont_fecha")) + "--/," + "--/" + sqlTexto(cucont.getString(cucont.getColumnIndex("cont_clave"))) + "--/," + cucont.getString(cucont.getColumnIndex("cont_idempr")) + "," + cucont.getString(cucont.getColumnIndex("cont_cons")) + ")");
            this.insertwscont = (this.insertwscont + "(DEFAULT," + cucont.getString(cucont.getColumnIndex("cont_idcont")) + ",'" + this.sql + "','N','G'," + this.parametros.getString("vend_idvend").toString() + ",'I'," + "'',''),");
            idcontabilidad = idcontabilidad + cucont.getString(cucont.getColumnIndex("cont_idcont")) + ",";
            sw4 = 1;
          }
        }
        while (cucont.moveToNext());
      }
      if (sw4 != 0) {
        this.insertwscont = (this.insertwscont.substring(0, this.insertwscont.length() - 1));
        this.insertwscont = ("insert into sys_sincronizacion(sincro_idsincro,sincro_id,sincro_sql,sincro_proce,sincro_opcion,sincro_idvend,sincro_oper,sincro_lat,sincro_lon) values " + this.insertwscont);
      } else {
        this.insertwscont = "";
        this.updatecontabilidad1 = "";
      }
      if (!idcontabilidad.equals("")) {
        idcontabilidad = (idcontabilidad.substring(0, idcontabilidad.length() - 1));
        this.updatecontabilidad1 = (this.updatecontabilidad1 + idcontabilidad + ") and cont_idvend=" + this.parametros.getString("vend_idvend").toString());
      } else {
        this.updatecontabilidad1 = "";
      }
      cucont.close();
      // Only when usua_log is "S": a close entry with the day's totals is first written locally,
      // then every unsynced log row of this vendor, the new one included, goes into the batch.
      // Otherwise the log batch and its update are empty.
      if (this.usua_log.equals("S")) {
        String descripcion = ("Cierre del Sistema  de la fecha " + cuvent.getString(cuvent.getColumnIndex("sald_fecha")) + " ventas Nuevas:$" + this.totalventasnuevas + " Recaudo:$" + this.totalrecaudo + " Egresos:$" + this.totalegresos + " Ingresos:$" + this.totalingresos + " Saldo:$" + this.totalsaldo + " Ventas:$" + this.totalventas);
        SimpleDateFormat hourdateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String fechaactual = hourdateFormat.format(Calendar.getInstance().getTime());
        // Next local log id is the table maximum plus one, 1 on an empty table.
        Cursor cmaxid = this.dbgestion.getData(this.db, "select case when  max(logm_idlogm) is null then 0 else  max(logm_idlogm) end as id from sys_logmovil ");
        cmaxid.moveToFirst();
        int campoid = Integer.parseInt(cmaxid.getString(cmaxid.getColumnIndex("id")));
        this.sql = ("insert into sys_logmovil VALUES(" + (campoid + 1) + "," + this.parametros.get("vend_idvend").toString() + "," + "'Cierre Ruta'" + "," + "'C'" + "," + "'" + cuvent.getString(cuvent.getColumnIndex("sald_fecha")) + "'" + "," + "'" + fechaactual + "'" + "," + "'" + descripcion + "'" + "," + "'N');");
        this.dbgestion.insert(this.db, this.sql);
        cmaxid.close();
        Cursor cucuotas1 = this.dbgestion.getData(this.db, "select * from sys_logmovil where logm_sincro='N' and logm_idvend=" + this.parametros.getString("vend_idvend").toString());
        if (cucuotas1.moveToFirst()) {
          do {
            if (cucuotas1.getString(cucuotas1.getColumnIndex("logm_sincro")).equals("N")) {
              this.sql = (this.insertlog1 + "(" + "DEFAULT" + "," + cucuotas1.getString(cucuotas1.getColumnIndex("logm_idvend")) + "," + "--/" + cucuotas1.getString(cucuotas1.getColumnIndex("logm_admin")) + "--/," + "--/" + cucuotas1.getString(cucuotas1.getColumnIndex("logm_accion")) + "--/," + "--/" + cucuotas1.getString(cucuotas1.getColumnIndex("logm_fecha")) + "--/," + "--/" + cucuotas1.getString(cucuotas1.getColumnIndex("logm_hora")) + "--/," + "--/" + sqlTexto(cucuotas1.getString(cucuotas1.getColumnIndex("logm_descri"))) + "--/" + ")");
              // The server assigns the log id through DEFAULT; the local logm_idlogm only travels
              // as sincro_id and feeds the mark-synced list.
              this.insertwslog = (this.insertwslog + "(" + "DEFAULT" + "," + cucuotas1.getString(cucuotas1.getColumnIndex("logm_idlogm")) + "," + "'" + this.sql + "'" + "," + "'N'" + "," + "'L'" + "," + this.parametros.getString("vend_idvend").toString() + "," + "'I'" + "," + "''" + "," + "''" + "),");
              idlog = idlog + cucuotas1.getString(cucuotas1.getColumnIndex("logm_idlogm"))+ "," ;
              sw5 = 1;
            }
          }
          while (cucuotas1.moveToNext());
        }
        if (sw5 == 1) {
          this.insertwslog = (this.insertwslog.substring(0, this.insertwslog.length() - 1));
          this.insertwslog = ("insert into sys_sincronizacion(sincro_idsincro,sincro_id,sincro_sql,sincro_proce,sincro_opcion,sincro_idvend,sincro_oper,sincro_lat,sincro_lon) values " + this.insertwslog);
        } else {
          this.insertwslog = "";
          this.updatelog1 = "";
        }
        if (idlog.equals("") == false)
        {
          idlog = (idlog.substring(0, idlog.length() - 1));
          this.updatelog1 = (this.updatelog1 + idlog + ") and logm_idvend=" + this.parametros.getString("vend_idvend").toString());
        } else {
          this.updatelog1 = "";
        }
        cucuotas1.close();
      }
      else {
        this.updatelog1 = "";
        this.insertwslog = "";
      }

      Cursor cusigdia = this.dbgestion.getData(this.db, "select * from gen_usuario where usua_idvend=" + this.parametros.getString("vend_idvend").toString());
      cusigdia.moveToFirst();
      // Close endpoint under the configured base URL.
      String URL = this.conf.getUrl( ) + "/ws/wsPagoslogV4.php";
      try {
        if (checkNetworkStatus(this)) {
          // The switch is hidden once sending starts, so the sync flag cannot be toggled while the
          // request is out.
          this.swsincro.setVisibility(View.GONE);
          if ((this.bloqueado.equals("S")) || (this.bloqueado.equals("A"))) {
            this.updatesincro = ("update gen_sincro set sincronizacion='I' where sincro_idvend=" + this.parametros.getString("vend_idvend").toString());
          } else if ((this.bloqueado.equals("N")) || (this.bloqueado.equals("I"))) {
            this.updatesincro = ("update gen_sincro set sincronizacion='A' where sincro_idvend=" + this.parametros.getString("vend_idvend").toString());
          }
          this.dbgestion.insert(this.db, this.updatesincro);


            // Form-encoded POST. The listener runs on the main thread, dismisses the progress
            // dialog and acts on the first item of msj.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                    new Response.Listener<String>() {
                        public void onResponse(final String response) {
                            dlg.dismiss();
                            Toast.makeText(ResumeActivityOff.this, "Iniciando Cierre", Toast.LENGTH_SHORT).show();
                            try {
                                String statusauth=null;
                                // Expected reply:
                                // {"status":"200","Registros":[{"msj":"code&..."}]}; only status
                                // 200 goes on to read the code.
                                jsonObject = new JSONObject(response);

                                try {
                                    statusauth= jsonObject.getString("status");
                                } catch (JSONException e) {
                                }
                                if (statusauth.equals("200"))
                                {
                                    JSONObject object = null;
                                    try {
                                        array = new JSONArray(jsonObject.getString("Registros"));
                                    } catch (JSONException e) {
                                    }

                                    try {
                                        object = array.getJSONObject(0);
                                    } catch (JSONException e) {
                                    }

                                    try {
                                        // respuesta now holds the server text in place of the
                                        // summary, and that text is what ValidaActivity receives.
                                        respuesta = object.getString("msj").toString();
                                        detalle = object.getString("msj").toString().split("&");
                                        // Code 0 restores the sync flag, marks every sent row as
                                        // synced, deletes this vendor's local data and moves on to
                                        // ValidaActivity.
                                        if (detalle[0].equals("0")) {
                                            if ((bloqueado.equals("S")) || (bloqueado.equals("A"))) {
                                                updatesincro = ("update gen_sincro set sincronizacion='S' where sincro_idvend=" + parametros.getString("vend_idvend").toString());
                                            } else if ((bloqueado.equals("N")) || (bloqueado.equals("I"))) {
                                                updatesincro = ("update gen_sincro set sincronizacion='N' where sincro_idvend=" + parametros.getString("vend_idvend").toString());
                                            }
                                            dbgestion.insert(db, updatesincro);
                                            // An empty statement means that table sent nothing, so
                                            // its mark-synced update is skipped.
                                            if (!updateclientes1.toString().equals("")) {
                                                if (dbgestion.insert(db, updateclientes1).equals("1")) {
                                                    respf = "fallo";
                                                }
                                            }
                                            if (!updateventas1.toString().equals("")) {
                                                if (dbgestion.insert(db, updateventas1).equals("1")) {
                                                    respf = "fallo";
                                                }
                                            }
                                            if (!updatecuotas1.toString().equals("")) {
                                                if (dbgestion.insert(db, updatecuotas1).equals("1")) {
                                                    respf = "fallo";
                                                }
                                            }
                                            if (!updatecontabilidad1.toString().equals("")) {
                                                if (dbgestion.insert(db, updatecontabilidad1).equals("1")) {
                                                    respf = "fallo";
                                                }
                                            }
                                            if (!updatelog1.toString().equals("")) {
                                                if (dbgestion.insert(db, updatelog1).equals("1")) {
                                                    respf = "fallo";
                                                }
                                            }
                                            ///// borro toda la informacion relacionada con el vendedor
                                            dbgestion.insert(db, "delete from gen_usuario where usua_idvend=" + parametros.getString("vend_idvend").toString());
                                            // The deletes run after the mark-synced updates and
                                            // clear every vendor table, gen_usuario and gen_saldos
                                            // included, so this screen's onCreate would find no
                                            // vendor row until the data is loaded again.
                                            dbgestion.insert(db, "delete from gen_cuotas where cuot_idvend=" + parametros.getString("vend_idvend").toString());
                                            dbgestion.insert(db, "delete from gen_ventas where vent_idvend=" + parametros.getString("vend_idvend").toString());
                                            dbgestion.insert(db, "delete from gen_clientes where clien_idvend=" + parametros.getString("vend_idvend").toString());
                                            dbgestion.insert(db, "delete from gen_contabilidad where cont_idvend=" + parametros.getString("vend_idvend").toString());
                                            dbgestion.insert(db, "delete from sys_gastos where gast_idvend=" + parametros.getString("vend_idvend").toString());
                                            dbgestion.insert(db, "delete from sys_ingresos where ingr_idvend=" + parametros.getString("vend_idvend").toString());
                                            dbgestion.insert(db, "delete from gen_saldos where sald_idvend=" + parametros.getString("vend_idvend").toString());
                                            dbgestion.insert(db, "delete from gen_productos where prod_idvend=" + parametros.getString("vend_idvend").toString());
                                            dbgestion.insert(db, "delete from sys_ws where ws_idvend=" + parametros.getString("vend_idvend").toString());
                                            dbgestion.insert(db, "delete from sys_codigos where codi_idvend=" + parametros.getString("vend_idvend").toString());
                                            dbgestion.insert(db, "delete from gen_consulta where vent_idvend=" + parametros.getString("vend_idvend").toString());
                                            dbgestion.insert(db, "delete from sys_logmovil where logm_idvend=" + parametros.getString("vend_idvend").toString());
                                            dbgestion.insert(db, "delete from sys_codigos where codi_idvend=" + parametros.getString("vend_idvend").toString());
                                            dbgestion.insert(db, "delete from gen_documentos where docu_idvend=" + parametros.getString("vend_idvend").toString());
                                            Button button = (Button) findViewById(R.id.btcerrar);
                                            Button button2 = (Button) findViewById(R.id.btaplica);
                                            button.setVisibility(View.GONE);
                                            button2.setVisibility(View.GONE);
                                            Toast.makeText(context, "Cierre y Sincronización Completa", Toast.LENGTH_LONG).show();
                                            // Marks the day as closed, then replaces this screen
                                            // with ValidaActivity, which gets the local and server
                                            // texts, the close result, the balance id and the
                                            // onward extras.
                                            cerrado = true;
                                            Intent intent = new Intent(ResumeActivityOff.this, ValidaActivity.class);
                                            intent.putExtra("vendedor", vendedor);
                                            intent.putExtra("fechainicial", fechainicial);
                                            intent.putExtra("cajainicial", cajainicial);
                                            intent.putExtra("vend_idvend", parametros.getString("vend_idvend"));
                                            intent.putExtra("max", parametros.getString("max"));
                                            intent.putExtra("aplicar", parametros.getString("aplicar"));
                                            intent.putExtra("respuesta", respuesta);
                                            intent.putExtra("estado", estado);
                                            intent.putExtra("usua_info", usua_info);
                                            intent.putExtra("sald_idsald", sald_idsald);
                                            intent.putExtra("respuestalocal", respuestalocal);
                                            startActivity(intent);
                                            finish();
                                        }else if (detalle[0].equals("1")){
                                            Button button = (Button) findViewById(R.id.btcerrar);
                                            Button button2 = (Button) findViewById(R.id.btaplica);
                                            button.setVisibility(View.GONE);
                                            button2.setVisibility(View.GONE);
                                            Toast.makeText(context, "Fallo la Sincronización.", Toast.LENGTH_LONG).show();
                                        }else if (detalle[0].equals("2")){
                                            Button button = (Button) findViewById(R.id.btcerrar);
                                            Button button2 = (Button) findViewById(R.id.btaplica);
                                            button.setVisibility(View.GONE);
                                            button2.setVisibility(View.GONE);
                                            Intent intent = new Intent(ResumeActivityOff.this, ValidaActivity.class);
                                            intent.putExtra("vendedor", vendedor);
                                            intent.putExtra("fechainicial", fechainicial);
                                            intent.putExtra("cajainicial", cajainicial);
                                            intent.putExtra("vend_idvend", parametros.getString("vend_idvend"));
                                            intent.putExtra("max", parametros.getString("max"));
                                            intent.putExtra("aplicar", parametros.getString("aplicar"));
                                            intent.putExtra("respuesta", respuesta);
                                            intent.putExtra("estado", estado);
                                            intent.putExtra("usua_info", usua_info);
                                            intent.putExtra("sald_idsald", sald_idsald);
                                            intent.putExtra("respuestalocal", respuestalocal);
                                            startActivity(intent);
                                            finish();
                                            Toast.makeText(context, "Sincronización Inconsistente.", Toast.LENGTH_LONG).show();
                                        }else if(detalle[0].equals("3")){
                                            dlgsincrocerrado.show();
                                        }else if(detalle[0].equals("4")){
                                            dlgimei.show();
                                        }
                                    } catch (JSONException e) {
                                    }
                                    // Clears the bar's progress indicator; this runs only on
                                    // status 200.
                                    onConnectionFinished();
                                }
                            }catch (JSONException e) {
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        // A network error or timeout shows the failed-sync toast and dismisses the
                        // dialog; the close button stays hidden and gen_sincro keeps its in-flight
                        // value.
                        public void onErrorResponse(VolleyError error) {
                            image.setImageResource(R.drawable.offline);
                            tvadvertencia.setText("Fallo la Sincronización");
                            advertencia.show();
                            dlg.dismiss();
                        }
                    }){
                // Volley calls this while building the body, after Cierre has returned, so it
                // reads the batches, totals and close fields as Cierre left them.
                protected Map<String, String> getParams(){
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("idvend",idvend1);
                    params.put("sqlclientes",insertwscl);
                    params.put("sqlventas", insertwsvent);
                    params.put("sqlcuotas", insertwscuot);
                    params.put("sqlcont", insertwscont);
                    params.put("sqllog", insertwslog);
                    params.put("totalventasnuevas", totalventasnuevas);
                    params.put("totalrecaudo", totalrecaudo);
                    params.put("totalegresos", totalegresos);
                    params.put("totalingresos", totalingresos);
                    params.put("totalsaldo", totalsaldo);
                    params.put("totalventas", totalventas);
                    params.put("imei", imei);
                    params.put("observaciones", observaciones);
                    params.put("resultado", estado);
                    params.put("opcion","C");
                    params.put("fechalocal",fechalocal);
                    return params;
                }
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String,String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    return headers;
                }

            };
              Response.ErrorListener errorListener = new Response.ErrorListener() {
                  @Override
                  public void onErrorResponse(VolleyError error) {
                      if (error.networkResponse == null) {
                          if (error.getClass().equals(TimeoutError.class)) {
                              System.out.println("Oops. Timeout error!");
                          }
                      }
                  }
              };
              stringRequest.setShouldCache(false);
              addToQueue(stringRequest);

          } else {
          image.setImageResource(R.drawable.offline);
          tvadvertencia.setText("Sin Acceso a Internet");
          advertencia.show();
        }
        cuvent.close();
      }
      catch (Exception e)
      {
        Log.i("SQLite", "Nuevo registro error " + e.toString());
      }
    }
    else
    {
      image.setImageResource(R.drawable.offline);
      tvadvertencia.setText("Sin Acceso a Internet");
      advertencia.show();
    }
  }

    /**
     * Tags the request with this activity so it can be cancelled by that tag, gets the queue again
     * if the field is null, sets the retry policy and starts the bar indicator before queuing.
     */
    public void addToQueue(Request request) {
        if (request != null) {
            request.setTag(this);
            if (fRequestQueue == null)
                fRequestQueue = volley.getRequestQueue();
            // A 1,200,000 ms first timeout, twenty minutes, so a long close on the server is
            // waited for instead of timing out early; retry count and backoff stay at Volley's
            // defaults.
            request.setRetryPolicy(new DefaultRetryPolicy(1200000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            onPreStartConnection();
            fRequestQueue.add(request);
        }
    }
    /**
     * Turns on the bar's indeterminate progress; onConnectionFinished turns it off.
     */
    public void onPreStartConnection() {
        setProgressBarIndeterminateVisibility(true);
    }
    public void onConnectionFinished() {
        setProgressBarIndeterminateVisibility(false);
    }
    public void onConnectionFailed(String error) {
        setProgressBarIndeterminateVisibility(false);
        System.out.println("error ");
    }

  /**
   * Writes one installment for a sale and returns "0" on success or "1" on failure, including when
   * there is no active balance. The id is index followed by a sequence number: the highest
   * cuot_cons plus one, raised to cuotcons plus one when not above it. With index 7012, a highest
   * of 40 and cuotcons 44, the sequence is 45 and the id 701245.
   */
  public String Cuota(String idventa, Float valor, String tipo, String observ, String idvend){
      Cursor cumaxcons=this.dbgestion.getData(this.db, "select case when  max(cuot_cons) is null then 0 else  max(cuot_cons) end as id from gen_cuotas where cuot_idvend=" + this.parametros.getString("vend_idvend").toString());
      cumaxcons.moveToFirst();
      long cuot_cons=Integer.parseInt(cumaxcons.getString(cumaxcons.getColumnIndex("id")))+1;
      // Keeps new sequence numbers above the vendor's stored floor even when local rows have been
      // cleared.
      if(cuot_cons<=Integer.parseInt(this.cuotcons)) cuot_cons=Integer.parseInt(this.cuotcons)+1;
      this.tmpindex=""+this.index+""+cuot_cons;
      long local = Long.parseLong(tmpindex);
      String query = "select * from gen_saldos where sald_idvend=" + this.parametros.getString("vend_idvend").toString() + " and sald_estado='A'";
      Cursor cusal = this.dbgestion.getData(this.db, query);
      String resultado;
      Cursor cunumero;
      if (cusal.moveToFirst()) {
          Calendar c = Calendar.getInstance();
          c.getTime();
          SimpleDateFormat formatter1 = new SimpleDateFormat("HH:mm:ss");
          // Installment number is one past the highest for this sale, 1 for its first, and is
          // written as a float such as 3.0.
          cunumero = this.dbgestion.getData(this.db, "select case when  max(cuot_numero)+1 is null then 1 else  max(cuot_numero)+1 end as campo from gen_cuotas where cuot_idvent=" + idventa + " and cuot_idvend=" + this.parametros.getString("vend_idvend").toString());
          cunumero.moveToFirst();
          // Dated with the active balance date and the current time, with estado P and the given
          // type and note.
          String insercuotap = "insert into gen_cuotas VALUES(" + local + "," + idventa + "," + Float.parseFloat(cunumero.getString(cunumero.getColumnIndex("campo"))) + "," + valor + ",'" + cusal.getString(cusal.getColumnIndex("sald_fecha")) + "'" + "," + "'P'" + "," + "'" + tipo + "'" + "," + "'" + observ + "'" + "," + "'" + formatter1.format(c.getTime()) + "'" + ","  + "'0.0'" + "," +"'0.0'" + "," + idvend + "," + "'N'" + "," + "'N'"  + "," + "'N'"  + "," +cuot_cons + ");";
          resultado = this.dbgestion.insert(this.db, insercuotap);

          // Only a successful no-pay (tipo "N") under policy "A" can add a penalty; type "A"
          // installments never reach this block.
          if ((resultado.equals("0")) && (tipo.equals("N"))) {
              Float sancion = Float.parseFloat("0");
              if (this.vend_poli.equals("A")) {
                  int cuotas = 0;
                  Cursor cuventa = this.dbgestion.getData(this.db, "select * from gen_ventas where vent_idvent=" + idventa + " and vent_modifi<>'E' and vent_idvend=" + this.parametros.get("vend_idvend").toString());
                  cuventa.moveToFirst();
                  String fechanop = "";
                  // Counting starts after the sale's last no-pay date, or after the vendor's
                  // vend_fechap when the sale has none.
                  if (cuventa.getString(cuventa.getColumnIndex("vent_fechanop")).equals("")) {
                      fechanop = this.vend_fechap;
                  } else {
                      fechanop = cuventa.getString(cuventa.getColumnIndex("vent_fechanop"));
                  }
                  // Counts this sale's unmodified no-pay installments dated after that start.
                  Cursor cucount = this.dbgestion.getData(this.db, "select  case when   count(*) is null then 0 else  count(*) end  as campo  from gen_cuotas where cuot_idvent=" + idventa + " and cuot_modifi='N' and cuot_idvend=" + this.parametros.get("vend_idvend").toString() + " and cuot_fecha>'" + fechanop + "' and cuot_tipo='N'");
                  cucount.moveToFirst();
                  // A penalty applies when the count is a multiple of vend_nronop: with nronop 3
                  // and 6 no-pays, value is 2 and the remainder 0. A count of 0 also gives
                  // remainder 0 and a zero penalty, while the sale update below still runs.
                  Double value = Math.floor(Double.parseDouble(cucount.getString(cucount.getColumnIndex("campo"))) / Integer.parseInt(this.vend_nronop));
                  cuotas = Integer.parseInt(cucount.getString(cucount.getColumnIndex("campo"))) % Integer.parseInt(this.vend_nronop);
                  if (cuotas == 0) {
                      Double cuore = 0.0;
                      // Installment amount as in Resumen: 1000 at 20 over 24 installments gives
                      // 50.
                      Float cuo_valor = ((Float.parseFloat(cuventa.getString(cuventa.getColumnIndex("vent_valor")))) * (Float.parseFloat(cuventa.getString(cuventa.getColumnIndex("vent_inter"))) / (float) 100) + (Float.parseFloat(cuventa.getString(cuventa.getColumnIndex("vent_valor"))))) / (Float.parseFloat(cuventa.getString(cuventa.getColumnIndex("vent_numcu"))));
                      // "C" adds value installments to vent_cuore, rounded to one place, and
                      // charges value times the installment, 2 x 50 = 100. "V" adds vend_valor
                      // divided by the installment and charges vend_valor per step, so 10 with
                      // value 2 adds 0.2 and charges 20.
                      if (this.vend_tipop.equals("C")) {
                          cuore = Double.parseDouble(cuventa.getString(cuventa.getColumnIndex("vent_cuore"))) + value;
                          cuore = round(cuore, 1);
                          sancion = cuo_valor * Float.parseFloat(value + "");
                      } else if (this.vend_tipop.equals("V")) {
                          cuore = Double.parseDouble(this.vend_valor) / cuo_valor;
                          cuore = Double.parseDouble(cuventa.getString(cuventa.getColumnIndex("vent_cuore"))) + cuore;
                          cuore = round(cuore, 1);
                          sancion = Float.parseFloat(this.vend_valor) * Float.parseFloat(value + "");
                      }
                      // Moves vent_fechanop to today and keeps the old date in vent_fechaant, adds
                      // the penalty to both vent_sancion and vent_saldo, and flags the sale
                      // (estado D, modifi S, sincro N) so the next Cierre sends it.
                      String updateventap = "update gen_ventas set vent_fechaant='" + fechanop + "',vent_fechanop='" + cusal.getString(cusal.getColumnIndex("sald_fecha")) + "',vent_sancion=vent_sancion+" + sancion + ",vent_saldo=vent_saldo+" + sancion + ",vent_cuore=" + cuore + ",vent_estado='D'," + "vent_modifi='S'," + "vent_sincro='N'" + " where vent_idvent=" + idventa + " and vent_idvend=" + this.parametros.get("vend_idvend").toString();

                      resultado = this.dbgestion.insert(this.db, updateventap);

                      // If the sale update fails, the installment just written is deleted and
                      // resultado becomes that delete's result.
                      if (resultado.equals("1")) {
                          //Eliminar Cuota
                          String deletecuotap = "delete  from gen_cuotas where cuot_idcuot=" + local + " and cuot_idvend=" + this.parametros.get("vend_idvend").toString();
                          resultado = this.dbgestion.insert(this.db, deletecuotap);

                      }
                  }
                  cucount.close();
              }
          }
      } else {
          // No active balance: nothing is written and the result is "1".
          resultado = "1";
          cunumero = null;
      }
      if (cunumero != null) cunumero.close();
      cusal.close();
      cumaxcons.close();
      return resultado;
  }
  /**
   * Finds every open sale of type C or P due on the balance date with no paid installment that day
   * and calls Cuota with value 0 and the chosen type for each; each successful write also adds a
   * 'Cuotas Masivo' log row. An exception is logged and ends the loop where it happened.
   */
  public void Aplicar() {
          try {
              Cursor cusal = this.dbgestion.getData(this.db, "select * from gen_saldos where sald_idvend=" + this.parametros.getString("vend_idvend").toString() + " and sald_estado='A'");
              cusal.moveToFirst();
              SimpleDateFormat formatter;
              String fecha_saldos_local = null;
              formatter = new SimpleDateFormat("yyyy-MM-dd");
              Date fecha = null;
              fecha_saldos_local= cusal.getString(cusal.getColumnIndex("sald_fecha"));
              try {
                  fecha = formatter.parse(cusal.getString(cusal.getColumnIndex("sald_fecha")));
              } catch (ParseException e) {
              }
              // Obtenemos una instancia del objeto Calendar y la definimos con la que se creo el objeto fecha
              Calendar calendar = Calendar.getInstance();
              //Luego le pasamos la fecha con el metodo setTime
              calendar.setTime(fecha);
              int diaSemanal = calendar.get(Calendar.DAY_OF_WEEK) - 1;
              if (diaSemanal == 0) diaSemanal = 7;
              int diaLocalMes = calendar.get(Calendar.DAY_OF_MONTH);
              // Due rules match Resumen: daily, weekly on diaSemanal, fortnightly on either day,
              // monthly on vent_dia1, or non-daily sales starting and created today. It also takes
              // non-daily sales whose latest earlier installment, the row with the highest
              // cuot_idcuot under SQLite's bare-column rule for max, is of type A, so postponed
              // sales come back the next time this runs.
              String sql = "select * from gen_ventas where vent_idvend=" + this.parametros.get("vend_idvend").toString() + "  " +
                      "and vent_estado='D' " +
                      "and vent_fechaf<='" + cusal.getString(cusal.getColumnIndex("sald_fecha")) + "' " +
                      " and vent_tipo in ('C','P') and vent_idvent not in (select cuot_idvent from gen_cuotas where cuot_fecha='" + cusal.getString(cusal.getColumnIndex("sald_fecha")) + "'" +
                      " and cuot_estado='P' and cuot_modifi='N' and cuot_idvend=" + this.parametros.get("vend_idvend").toString() + ") " +
                      "and vent_modifi<>'E'  and (vent_frecue='D' or (vent_frecue='S'" +
                      " and vent_dia1=" + diaSemanal + ") or (vent_frecue='Q' and (vent_dia1=" + diaLocalMes + " or vent_dia2=" + diaLocalMes + "))" +
                      " or (vent_frecue='M' and vent_dia1=" + diaLocalMes + ")  or (vent_frecue<>'D' and vent_fechaf='" + cusal.getString(cusal.getColumnIndex("sald_fecha")) + "' and vent_fecha='" + cusal.getString(cusal.getColumnIndex("sald_fecha")) + "')" +
                      " or (vent_frecue<>'D' and vent_idvent in (select cuot_idvent  from gen_cuotas where cuot_modifi<>'S' and  cuot_idvend=" + this.parametros.get("vend_idvend").toString() + " and cuot_fecha<'" + cusal.getString(cusal.getColumnIndex("sald_fecha")) + "' group by cuot_idvent having cuot_idcuot=max(cuot_idcuot) and cuot_tipo='A' ))  ) " +
                      " ";
              Cursor cuventas = this.dbgestion.getData(this.db, sql);
              if (cuventas.moveToFirst()) {
                  do {
                      // respuestaaplicar keeps only the last sale's result; with no matching sale
                      // it keeps the value it had before.
                      this.respuestaaplicar = Cuota(cuventas.getString(cuventas.getColumnIndex("vent_idvent")), Float.parseFloat("0"), this.aplicarpagos, "Operacion Masiva", this.parametros.get("vend_idvend").toString());
                      if (this.respuestaaplicar.equals("0")) {
                          Cursor cuclientes = this.dbgestion.getData(this.db, "select * from gen_clientes where clien_idclien=" + cuventas.getString(cuventas.getColumnIndex("vent_idclien")) + " and clien_idvend=" + this.parametros.get("vend_idvend").toString());
                          cuclientes.moveToFirst();
                          // Log text names the sale amount and the client's name, document and id,
                          // read from gen_clientes for that sale.
                          String observ = "Insercion cuota masiva No Pago de venta " + " por valor $" + cuventas.getString(cuventas.getColumnIndex("vent_valor")) + " del cliente " + cuclientes.getString(cuclientes.getColumnIndex("clien_nombres")) + " " + cuclientes.getString(cuclientes.getColumnIndex("clien_apellidos")) + " con documento " + cuclientes.getString(cuclientes.getColumnIndex("clien_docume")) + " consecutivo " + cuclientes.getString(cuclientes.getColumnIndex("clien_idclien"));
                          SimpleDateFormat hourdateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                          String fechaactual = hourdateFormat.format(Calendar.getInstance().getTime());
                          Cursor cmaxid = this.dbgestion.getData(this.db, "select case when  max(logm_idlogm) is null then 0 else  max(logm_idlogm) end as id from sys_logmovil ");
                          cmaxid.moveToFirst();
                          int campoid = Integer.parseInt(cmaxid.getString(cmaxid.getColumnIndex("id")));
                          // las comillas del texto se duplican para no romper el literal SQL
                          this.sql = ("insert into sys_logmovil VALUES(" + (campoid + 1) + "," + this.parametros.get("vend_idvend").toString() + "," + "'Cuotas Masivo'" + "," + "'A'" + "," + "'" + fecha_saldos_local + "'" + "," + "'" + fechaactual + "'" + "," + "'" + observ.replace("'", "''") + "'" + "," + "'N');");
                          this.dbgestion.insert(this.db, this.sql);
                          cmaxid.close();
                          cuclientes.close();
                      }
                  } while (cuventas.moveToNext());
              }
              cuventas.close();
              cusal.close();
          } catch (Exception e) {
              Log.i("SQLite", "Nuevo registro error " + e.toString());
          }
      }
  /**
   * Back navigation: before a close it returns to HomeActivityOff with the access extras, after
   * one it goes to MainActivity with accesscierre.
   */
  public void salir(View view)
  {
    Intent intent;
    if (!this.cerrado)
    {
        intent = new Intent(this, HomeActivityOff.class);
        intent.putExtra("mensaje", "access");
        intent.putExtra("max", this.max);
        intent.putExtra("aplicar", this.aplicar);
        intent.putExtra("timer", "");
        intent.putExtra("msjadmin", "");
        intent.putExtra("vrf", "0");
    }
    else
    {
        intent = new Intent(this, MainActivity.class);
      intent.putExtra("mensaje", "accesscierre");
    }
    startActivity(intent);
    overridePendingTransition(R.layout.fade_in, R.layout.fade_out);
    finish();
  }
  /**
   * Goes to MainActivity with accesscierre and finishes this screen.
   */
  public void login()
  {
    Intent intent = new Intent(this, MainActivity.class);
      intent.putExtra("mensaje", "accesscierre");
      startActivity(intent);
    finish();
  }
  /**
   * True when any listed network reports CONNECTED; an empty list gives false. It does not tell
   * whether the server answers, which is what Online checks.
   */
  public boolean checkNetworkStatus(Context context)
  {
    ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    boolean connected = false;
    NetworkInfo[] networks = connectivityManager.getAllNetworkInfo();
    for (int i = 0; i < networks.length; i++) {
      if (networks[i].getState() == NetworkInfo.State.CONNECTED) {
        connected = true;
      }
    }
    return connected;
  }
    /*
     * Clase asincrona que verifica si el servidor responde
     */
  public class Online extends AsyncTask<Void, Void, Boolean>
  {
    private Activity context;
    
    Online(Activity context)
    {
      this.context = context;
    }
    
    protected void onPreExecute()
    {
      super.onPreExecute();
    }
    
    /**
     * Fetches the configured ping URL and returns true only when the body, lines joined, is
     * exactly "10"; any failure gives false.
     */
    protected Boolean doInBackground(Void... params)
    {
      boolean online = false;
      try
      {
        online = ResumeActivityOff.getContents(ResumeActivityOff.this.conf.getPing()).equals("10");
      }
      catch (Exception e)
      {
        Log.d("", "Error: could not connect to host ");
      }
      return online;
    }
    
    public void onPostExecute(Boolean result)
    {
      super.onPostExecute(result);
    }
  }
  
  /**
   * Returns the body of url with its lines joined, or an empty string on a bad URL or an I/O
   * error; connect and read each time out after 3 seconds.
   */
  public static String getContents(String url)
  {
    String contents = "";
    try
    {
      URL address = new URL(url);
      URLConnection connection = address.openConnection();
      connection.setConnectTimeout(3000);
      connection.setReadTimeout(3000);
      InputStream stream = connection.getInputStream();
      contents = convertStreamToString(stream);
    }
    catch (MalformedURLException e)
    {
      System.out.println("MALFORMED URL EXCEPTION");
    }
    catch (IOException e)
    {
      System.out.println("MALFORMED URL EXCEPTION");
    }
    return contents;
  }
  
  /**
   * Reads UTF-8 lines and joins them with no separator, so a body of "10" followed by a newline
   * returns "10"; the stream is closed in finally either way.
   */
  private static String convertStreamToString(InputStream stream)
    throws UnsupportedEncodingException
  {
    BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
    StringBuilder builder = new StringBuilder();
    try
    {
      String line = null;
      try
      {
        while ((line = reader.readLine()) != null) {
          builder.append(line);
        }
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      return builder.toString();
    }
    finally
    {
      try
      {
        stream.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Opens or creates smartpay.db in the app's database folder with the given key and returns it,
   * or null if opening throws.
   */
  public SQLiteDatabase InitializeSQLCipher(String password)
  {
    SQLiteDatabase database = null;
    try
    {
      // SQLCipher's native libraries must be loaded before the first open.
      SQLiteDatabase.loadLibs(this);
      database = SQLiteDatabase.openOrCreateDatabase(getDatabasePath("smartpay.db"), password, null);
    }
    catch (SQLiteException e)
    {
      Log.i("", "Error msj!" + e.getCause());
    }
    return database;
  }
    /*
   * Clase asincrona para consultar la informacion a la base de datos
   * y mostrar el resumen en la vista
   */
  private class getResumen extends AsyncTask<String, Void, Object>
  {
    private Activity context;
    
    getResumen(Activity context)
    {
      this.context = context;
    }
    
    @Override
    protected String doInBackground(String... params)
    {
      // Runs Resumen off the main thread; its results come back through the activity fields rather
      // than the return value.
      ResumeActivityOff.this.Resumen();
      return null;
    }
    
    /**
     * Runs on the main thread: dismisses the loading dialog, and if respuesta is still null hides
     * the close button and reports failure; otherwise fills the screen from the items of respuesta
     * by position.
     */
    protected void onPostExecute(Object result)
    {
      ResumeActivityOff.this.dlg.dismiss();
      if (ResumeActivityOff.this.respuesta == null) {
        ((Button)ResumeActivityOff.this.findViewById(R.id.btcerrar)).setVisibility(View.GONE);
        Toast.makeText(this.context, "Fallo la Carga de Datos", Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this.context, "Carga Completa", Toast.LENGTH_LONG).show();
      // Items follow the layout built at the end of Resumen; the visits label shows item 3, item
      // 10 and item 17, as in "8/10 Adicionales: 2".
      String[] datos = ResumeActivityOff.this.respuesta.split("&");
      Button button = (Button)ResumeActivityOff.this.findViewById(R.id.btcerrar);
      ((TextView)ResumeActivityOff.this.findViewById(R.id.totclientes)).setText(datos[1]);
      ((TextView)ResumeActivityOff.this.findViewById(R.id.nuevos)).setText(datos[2]);
      ((TextView)ResumeActivityOff.this.findViewById(R.id.verificados)).setText(Integer.parseInt(datos[3])+"/"+datos[10]+" Adicionales: "+datos[17]);
      ((TextView)ResumeActivityOff.this.findViewById(R.id.saldoi)).setText(datos[4]);
        ((TextView)ResumeActivityOff.this.findViewById(R.id.recaudoesperado)).setText(datos[16]+" (100%)" );
      ((TextView)ResumeActivityOff.this.findViewById(R.id.recaudo)).setText(datos[5]+" ("+datos[15]+"%)");
      ((TextView)ResumeActivityOff.this.findViewById(R.id.ventas)).setText(datos[6]);
      ((TextView)ResumeActivityOff.this.findViewById(R.id.retiros)).setText(datos[19]);
      ((TextView)ResumeActivityOff.this.findViewById(R.id.gastos)).setText(datos[7]);
      ((TextView)ResumeActivityOff.this.findViewById(R.id.ingresos)).setText(datos[8]);
      ((TextView)ResumeActivityOff.this.findViewById(R.id.saldoa)).setText(datos[9]);
      ((TextView)ResumeActivityOff.this.findViewById(R.id.fecha)).setText(datos[12]);
        // Kept for the close handoff to ValidaActivity.
        ResumeActivityOff.this.fechainicial = datos[12];
        ResumeActivityOff.this.cajainicial = datos[4];
        ((TextView)ResumeActivityOff.this.findViewById(R.id.totausentes)).setText(datos[18]);
        ((TextView)ResumeActivityOff.this.findViewById(R.id.txttitulo)).setText("Vendedor"+" : "+datos[11]);
        ((TextView)ResumeActivityOff.this.findViewById(R.id.totaplazados)).setText(datos[20]);

      button.setVisibility(View.VISIBLE);

        Button button1 = (Button)findViewById(R.id.btaplica);
        // Visits done (item 3) against visits due (item 10): when all due visits are done the bulk
        // button hides; otherwise it shows only with aplicar "S". With 8 of 10 done and aplicar
        // "S" the bulk button shows.
        if (Integer.parseInt(datos[3]) >= Integer.parseInt(datos[10])) {

            button1.setVisibility(View.GONE);
        } else {
            if (ResumeActivityOff.this.aplicar.equals("S")) {
                button1.setVisibility( View.VISIBLE);
            } else {
                button1.setVisibility( View.GONE);
            }
        }
      // This later check decides the close button, replacing the VISIBLE set above: it shows only
      // when visits done reach visits due, so with 8 of 10 only the bulk button is visible.
      if (Integer.parseInt(datos[3]) >= Integer.parseInt(datos[10])) {
          button.setVisibility(View.VISIBLE);
      } else {
          button.setVisibility(View.GONE);
      }
      super.onPostExecute(result);
    }
  }
    /*
   * Clase Asincrona para ejecutar el metodo aplicar en segundo plano,
   * postergando o anulando los pagos hasta la fecha de hoy
   */
  private class setAplica extends AsyncTask<String, Void, Object>
  {
    private Activity context;
    
    setAplica(Activity context)
    {
      this.context = context;
    }
    
    protected String doInBackground(String... params)
    {
      // Runs Aplicar off the main thread; the outcome comes back through respuestaaplicar.
      ResumeActivityOff.this.Aplicar();
      return null;
    }
    
    /**
     * Success depends on respuestaaplicar being "0": then an ok toast and a return to
     * HomeActivityOff with the access extras; otherwise a failure toast and the bulk button shown
     * again.
     */
    protected void onPostExecute(Object result)
    {
      ResumeActivityOff.this.dlg.dismiss();
      Button button = (Button)ResumeActivityOff.this.findViewById(R.id.btaplica);
      if ("0".equals(ResumeActivityOff.this.respuestaaplicar))
      {
        ResumeActivityOff.this.image.setImageResource(R.drawable.ok);
        ResumeActivityOff.this.tvadvertencia.setText("Pagos cancelados correctamente");
        ResumeActivityOff.this.advertencia.show();
        button.setVisibility(View.GONE);
        Intent intent = new Intent(ResumeActivityOff.this, HomeActivityOff.class);
        intent.putExtra("mensaje", "access");
        intent.putExtra("max", ResumeActivityOff.this.max);
        intent.putExtra("aplicar", ResumeActivityOff.this.aplicar);
        intent.putExtra("timer", "");
        intent.putExtra("msjadmin", "");
        intent.putExtra("vrf", "0");
        ResumeActivityOff.this.startActivity(intent);
        ResumeActivityOff.this.finish();
      }
      else
      {
        Toast.makeText(this.context, "Fallo el Proceso de cancelación de Pagos", Toast.LENGTH_LONG).show();
        button.setVisibility(View.VISIBLE);
      }
      super.onPostExecute(result);
    }
  }
}

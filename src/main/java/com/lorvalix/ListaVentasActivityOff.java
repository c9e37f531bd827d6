/*
 * Shows a seller's open sales from an encrypted local database as an expandable table, loaded 40
 * records at a time, and opens payment, instalment, scheduling, call and navigation screens from
 * each entry. onCreate opens the database and starts Pagosws. Its background step, Pagos, queries
 * one page for the active balance date and the search text and appends one HashMap per sale to the
 * static clientesMapArray. onPostExecute then has crearTabla draw the entries from index pagina
 * onward. Scrolling to the bottom raises pagina by 40 and repeats the cycle. Click handlers find
 * their record through view ids that hold list indexes or offsets into referencias.
 */
package com.lorvalix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class ListaVentasActivityOff extends ActionBarActivity {
    final Handler handler = new Handler();
    /**
     * Gates the scroll listener, which loads a page only while this is true and clears it while
     * that page loads; onPostExecute sets it back. It also decides whether an empty result wipes
     * the table in onPostExecute.
     */
    protected boolean loading = true;
    /**
     * Whether onPostExecute may show a status toast. It is true for the first page and for each
     * new search, and false for pages added by scrolling.
     */
    protected boolean showmensaje=true;
    protected boolean consultando=false;

    /**
     * Extras of the launching intent. Every screen opened from here receives its max and aplicar
     * values, and the get(...).toString() calls in the row handlers need both keys to be present.
     */
    private Bundle parametros;
    private static final int RECOGNIZE_SPEECH_ACTIVITY = 1;
    private Configuracion conf;
    private SQLiteDatabase db;
    private Dbgestion dbgestion;
    /**
     * Offset of the page the next query asks for. crearTabla also starts drawing at this list
     * index. It moves in steps of 40, matching the query's limit.
     */
    private Integer pagina;
    /**
     * Next free index in referencias, also used as the id of each record's indicator view. It
     * grows by 13 for each record drawn.
     */
    private Integer xtr=0;
    private TableLayout table;
    private EditText txtbuscar;
    private ProgressDialog dlg;
    /**
     * List index of the record whose phone or address was tapped. It is kept in a field so the
     * dialog's button callback, which runs after the click handler has returned, can still read
     * it.
     */
    private static int idtel;
    /**
     * One map of display strings per loaded sale, in query order, so a view id i refers to entry
     * i. Being static, it outlives the activity and is shared by every instance. onCreate and each
     * handler that leaves the screen clear it for that reason.
     */
    private static final ArrayList<HashMap<String, String>> clientesMapArray= new ArrayList<HashMap<String, String>>();
    /**
     * Formats amounts with the en-US currency format, so 1200.0 is shown as $1,200.00.
     */
    private NumberFormat currencyFormatter;
    /**
     * Spinner shown while a page added by scrolling loads; onPostExecute hides it.
     */
    private View mProgressBar;
    /**
     * Created only when the seller's GPS flag is S, so it is null otherwise; every use below is
     * guarded by aplicagps.
     */
    LocationHelper locationHelper;
    LocationHelper.LocationResult locationResult;
    /**
     * Last position from the location callback, stored as text. The fields are static, so the
     * value carries over to later instances. They stay 0.0 until a position arrives and are passed
     * to CuotaActivityOff.
     */
    private static String lat="0.0";
    private static String lon="0.0";
    /**
     * True when usua_gps is S. It guards every stopGettingLocationUpdates call because
     * locationHelper exists only in that case.
     */
    private boolean aplicagps=false;
    private ScrollView scroll;
    /**
     * Hidden rows of all drawn records, 13 per record in the order row1 to row13, so record k's
     * block starts at index 13*k. detalles shows and hides the rows of a block through these
     * offsets.
     */
    private List<TableRow> referencias = new ArrayList<TableRow>();
    Cursor vendgps = null;
    /**
     * Sets up the screen and starts the first load before it reads the seller's GPS flag. The
     * task's background step runs at the same time as the rest of this method and uses the same
     * database handle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currencyFormatter = NumberFormat.getCurrencyInstance(new Locale("en", "US"));
        pagina = 0;
        setContentView(R.layout.activity_listaventasoff);
        final ActionBar actionbar = getSupportActionBar();
        actionbar.setIcon(R.mipmap.barra);
        actionbar.setDisplayUseLogoEnabled(true);
        actionbar.setDisplayShowHomeEnabled(true);
        actionbar.setSubtitle(Html.fromHtml("<font color='#250054'>" +subtitulo()+ "</font>"));
        actionbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#c0c0c0")));
        conf=new Configuracion(this);

        actionbar.setTitle(" ::"+conf.getServer()+":.");

        mProgressBar = findViewById(R.id.progress_datos);
        // The list and the row registry are static or long-lived, so entries from an earlier
        // instance must be removed before the first query appends to them. crearTabla starts at
        // index pagina, which is 0 here.
        clientesMapArray.clear();
        referencias.clear();
        txtbuscar = (EditText) findViewById(R.id.buscar);
        scroll = (ScrollView) findViewById(R.id.scrolltabla);
        table = (TableLayout) findViewById(R.id.tabla_cuerpo);

        dbgestion=new Dbgestion();
        // Opened with the key from Configuracion, and every later query in this class goes through
        // this handle. InitializeSQLCipher returns null if opening fails.
        db=InitializeSQLCipher(conf.getDbkey());
        // Covers the screen until the first query finishes; onPostExecute dismisses it.
        dlg = ProgressDialog.show(ListaVentasActivityOff.this, "", "Consultando Datos....");

        // Starts loading the first page before the remaining setup. parametros is read only by
        // click handlers, which cannot run before this method ends, so assigning it below is early
        // enough.
        new Pagosws(this).execute();


        parametros=this.getIntent().getExtras();


        // Cast of the same scrolltabla view held in scroll, used here for its scroll callback.
        ExampleScrollView scrollView = (ExampleScrollView) findViewById(R.id.scrolltabla);
        scrollView.setOnScrollViewListener(new OnScrollViewListener() {
            @Override
            public void onScrollChanged(ExampleScrollView v,
                                        int l,
                                        int t,
                                        int oldl,
                                        int oldt) {
                // al llegar al final de la tabla se carga la siguiente página
                if (scroll.getHeight() + t >= table.getHeight() && loading) {
                    // loading is cleared first so that more scroll events cannot queue duplicate
                    // tasks until onPostExecute restores it. showmensaje is turned off so appended
                    // pages do not toast again. Example: after the first page, pagina goes from 0
                    // to 40 and the query asks for offset 40.
                    loading = false;
                    showmensaje=false;
                    pagina = pagina + 40;
                    mProgressBar.setVisibility(View.VISIBLE);
                    new Pagosws(ListaVentasActivityOff.this).execute();
                }
            }
        });
        // Reads the seller's own user row to learn whether GPS capture applies. The row must
        // exist, because on an empty cursor moveToFirst returns false and the getString below then
        // throws.
        vendgps = dbgestion.getData(db,"select * from gen_usuario where usua_idvend=" + conf.getCodigo() );
        vendgps.moveToFirst();

        if (vendgps.getString(vendgps.getColumnIndex("usua_gps")).equals("S")) {
            aplicagps=true;
            locationResult = new LocationHelper.LocationResult() {
                @Override
                public void gotLocation(Location location) {
                    // A null location leaves lat and lon at their previous values, which start as
                    // 0.0.
                    if (location != null) {
                        lat = Double.toString(location.getLatitude());
                        lon = Double.toString(location.getLongitude());

                    } else {
                        System.out.println("Location is null.");
                    }
                }
            };
            locationHelper = new LocationHelper();
            // Each navigation handler below calls stopGettingLocationUpdates on this helper before
            // it leaves the screen.
            locationHelper.getLocation(this, locationResult);
        }else{
            aplicagps=false;
        }
        vendgps.close();

        txtbuscar.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Skipped while a Pagosws task runs between onPreExecute and onPostExecute. Text
                // typed during that time starts no query, so the rows can lag behind the search
                // box until the next edit.
                if (!consultando) {
                    clientesMapArray.clear();
                    referencias.clear();
                    xtr = 0;
                    // List, row registry, offset counter and table are reset together. crearTabla
                    // draws from index pagina and inserts into referencias at xtr, so all of them
                    // must start from zero for a fresh search.
                    table.removeAllViewsInLayout();
                    pagina = 0;
                    // With loading false, an empty search result keeps the already cleared table
                    // and skips the clearing branch in onPostExecute. showmensaje true lets the
                    // new search show its status toast.
                    loading = false;
                    showmensaje=true;
                    new Pagosws(ListaVentasActivityOff.this).execute();//consultar data
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }
        });

    }
    /**
     * Looks at every entry from getAllNetworkInfo; true if any is connected.
     */
    public boolean checkNetworkStatus(Context context){

        final ConnectivityManager conMgr =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Stays false when the array is empty or when no entry reports CONNECTED.
        boolean internet = false;
        NetworkInfo[] netInfo = conMgr.getAllNetworkInfo();
        for (int i = 0; i < netInfo.length; i++) {
            if (netInfo[i].getState() == NetworkInfo.State.CONNECTED)
                internet = true;
        }
        return internet;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        CrearMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        // Id 1 is the Salir item added in CrearMenu.
        if (item.getItemId()==1) {


            // Returns to HomeActivityOff with the seller code and the max and aplicar values
            // received at launch. getString yields null rather than throwing if either value is
            // absent.
            Intent intent = new Intent(this, HomeActivityOff.class);
            intent.putExtra("vend_idvend", conf.getCodigo());
            intent.putExtra("max", parametros.getString("max"));
            intent.putExtra("aplicar", parametros.getString("aplicar"));
            intent.putExtra("mensaje", "access");
            intent.putExtra("timer", "");
            intent.putExtra("msjadmin", "");
            intent.putExtra("vrf", "0");
            // locationHelper exists only when GPS applies, so this guard keeps the call away from
            // a null reference.
            if (aplicagps) {
                locationHelper.stopGettingLocationUpdates();

            }
            startActivity(intent);
            overridePendingTransition(R.layout.fade_in, R.layout.fade_out);
            finish();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }
    // HomeActivityOff overrides these two to list the sales due on the balance date instead.
    protected String subtitulo() { return "Ventas de Otras Fechas"; }
    /**
     * Inserted as text between vent_idvent and the due-on-date subquery in Pagos, so it must be a
     * valid SQL membership operator there. With not in, sales due on the balance date are
     * excluded.
     */
    protected String filtroFecha() { return "not in"; }
    /**
     * Adds one always-visible action with id 1 in group 1; onOptionsItemSelected treats it as
     * leaving to the home screen.
     */
    private void CrearMenu(Menu menu) {

        MenuItem mnu1=menu.add(1, 1, 1, "Salir");
        mnu1.setIcon(R.drawable.regresar);
        mnu1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
    /**
     * Opens CuotaActivityOff for the record whose list index is the tapped view's id. The summary
     * text and detail rows 2 to 13 all carry that index.
     */
    View.OnClickListener eventofila=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = v.getId();
            // Ignores taps once the list has been cleared, for example after an empty first load.
            if(!clientesMapArray.isEmpty()){
                Intent intent = new Intent(ListaVentasActivityOff.this, CuotaActivityOff.class);
                intent.putExtra("cliente", clientesMapArray.get(id).get("cliente").toString());
                intent.putExtra("clientenom", clientesMapArray.get(id).get("clientenom").toString());
                intent.putExtra("clienteapell", clientesMapArray.get(id).get("clienteapell").toString());
                intent.putExtra("prod_nombre", clientesMapArray.get(id).get("prod_nombre").toString());
                intent.putExtra("clien_idclien", clientesMapArray.get(id).get("clien_idclien").toString());
                intent.putExtra("vent_idvent", clientesMapArray.get(id).get("vent_idvent").toString());
                intent.putExtra("vent_valor", clientesMapArray.get(id).get("vent_valor").toString());
                intent.putExtra("vent_saldo", clientesMapArray.get(id).get("vent_saldo").toString());
                intent.putExtra("vent_sancion", clientesMapArray.get(id).get("vent_sancion").toString());
                intent.putExtra("vent_cuore", clientesMapArray.get(id).get("vent_cuore").toString());
                intent.putExtra("vent_cuota", clientesMapArray.get(id).get("vent_cuota").toString());
                intent.putExtra("vent_frecue", clientesMapArray.get(id).get("vent_frecue").toString());
                intent.putExtra("vent_numcu", clientesMapArray.get(id).get("vent_numcu").toString());
                intent.putExtra("clien_movil", clientesMapArray.get(id).get("clien_movil").toString());
                intent.putExtra("opcion", clientesMapArray.get(id).get("opcion").toString());
                // color carries vent_color, the clamped count of instalments behind as text, not
                // the N, O or R code.
                intent.putExtra("color", clientesMapArray.get(id).get("vent_color").toString());
                intent.putExtra("totalcuotas", clientesMapArray.get(id).get("totalcuotas").toString());
                intent.putExtra("max",parametros.get("max").toString());
                intent.putExtra("aplicar",parametros.get("aplicar").toString());
                intent.putExtra("lat",lat);
                intent.putExtra("lon",lon);
                intent.putExtra("vend_idvend",conf.getCodigo());
                // Replaces the opcion value put above, so the next screen always receives H.
                intent.putExtra("opcion","H");
                intent.putExtra("fechapago", clientesMapArray.get(id).get("fechapago").toString());
                intent.putExtra("vent_inter", clientesMapArray.get(id).get("vent_inter").toString());
                if (aplicagps) {
                    locationHelper.stopGettingLocationUpdates();

                }
                startActivity(intent);
                overridePendingTransition(R.layout.fade_in, R.layout.fade_out);
                // The data was already copied into the intent, so the static list can be cleared
                // before finish and the next instance starts empty.
                clientesMapArray.clear();
                referencias.clear();
                finish();
            }
        }
    };


    /**
     * Opens PagosActivityOff for the record whose list index is the Pagos button's id, with opcion
     * V.
     */
    View.OnClickListener showCuotas=new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final int id = v.getId();
            Intent intent = new Intent(ListaVentasActivityOff.this,PagosActivityOff.class);
            intent.putExtra("cliente",clientesMapArray.get(id).get("cliente").toString());
            intent.putExtra("vent_idvent",clientesMapArray.get(id).get("vent_idvent").toString());
            intent.putExtra("max",parametros.get("max").toString());
            intent.putExtra("aplicar",parametros.get("aplicar").toString());
            intent.putExtra("vend_idvend",conf.getCodigo());
            intent.putExtra("opcion","V");
            if (aplicagps) {
                locationHelper.stopGettingLocationUpdates();

            }
            startActivity(intent);
            overridePendingTransition(R.layout.fade_in, R.layout.fade_out);
            clientesMapArray.clear();
            referencias.clear();
            finish();

        }
    };
    /**
     * Asks for confirmation before calling the record's mobile number.
     */
    View.OnClickListener showllamar=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stored before the dialog opens because the positive button runs after this method
            // has returned.
            idtel = v.getId();
            AlertDialog.Builder builder = new AlertDialog.Builder(ListaVentasActivityOff.this);
            builder.setMessage("¿Desea realizar la llamada al contacto?");
            builder.setTitle("Llamar a contacto...");
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setCancelable(false);
            builder.setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which){
                    try{
                        // ACTION_CALL dials directly. If starting it throws, for example without
                        // call permission, the catch shows a failure toast after the calling toast
                        // has already appeared.
                        String uri = "tel:"+clientesMapArray.get(idtel).get("clien_movil").toString().trim();
                        Toast.makeText(getApplicationContext(),"Llamando al "+clientesMapArray.get(idtel).get("clien_movil").toString().trim() , Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(),"No se ha podido realizar la llamada", Toast.LENGTH_LONG).show();
                    }
                }
            });
            builder.setNegativeButton("No",new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog,int which){
                Toast.makeText(getApplicationContext(),"Llamada cancelada", Toast.LENGTH_LONG).show();
            }
            });

            builder.show();



        }
    };
    /**
     * Opens Agendar with the client's contact, address and scheduling fields for the record
     * indexed by the button id.
     */
    View.OnClickListener showAgenda=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = v.getId();
            Intent intent = new Intent(ListaVentasActivityOff.this, Agendar.class);
            intent.putExtra("cliente", clientesMapArray.get(id).get("cliente").toString());
            intent.putExtra("clien_idclien", clientesMapArray.get(id).get("clien_idclien").toString());
            intent.putExtra("clien_movil", clientesMapArray.get(id).get("clien_movil").toString());
            intent.putExtra("clien_valor", clientesMapArray.get(id).get("clien_valor").toString());
            intent.putExtra("clien_direc", clientesMapArray.get(id).get("clien_direc").toString());
            intent.putExtra("clien_fecha", clientesMapArray.get(id).get("clien_fecha").toString());
            intent.putExtra("clien_hora", clientesMapArray.get(id).get("clien_hora").toString());
            intent.putExtra("clien_observ", clientesMapArray.get(id).get("clien_observ").toString());
            intent.putExtra("max",parametros.get("max").toString());
            intent.putExtra("aplicar",parametros.get("aplicar").toString());
            intent.putExtra("vend_idvend",conf.getCodigo());
            intent.putExtra("opcion","H");
            if (aplicagps) {
                locationHelper.stopGettingLocationUpdates();

            }
            startActivity(intent);
            overridePendingTransition(R.layout.fade_in, R.layout.fade_out);
            clientesMapArray.clear();
            referencias.clear();
            // Unlike the other handlers, this one also resets xtr before finishing.
            xtr=0;
            finish();
        }
    };

    /**
     * Asks for confirmation before handing the client's address to a navigation app.
     */
    View.OnClickListener showEnrutar=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            idtel = v.getId();
            AlertDialog.Builder builder = new AlertDialog.Builder(ListaVentasActivityOff.this);
            builder.setMessage("¿Desea Iniciar Waze?");
            builder.setTitle("Iniciando Recorrido..");
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setCancelable(false);
            builder.setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which){

                    // A null or empty list of allowed location providers means location is off.
                    // The user is then sent to the location settings instead, and must tap the
                    // address again afterwards to navigate.
                    String locationProviders = Settings.Secure.getString(getContentResolver(),Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                    if (locationProviders==null||locationProviders.equals("")){
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }else {

                        try {
                        // The address is URI-encoded so spaces and symbols survive inside the
                        // query parameter.
                        String direccion = clientesMapArray.get(idtel).get("clien_direc").toString().trim();
                        String url = "https://waze.com/ul?q=" + Uri.encode(direccion) + "&navigate=yes";
                        Toast.makeText(getApplicationContext(), "Iniciando recorrido con destino " + direccion, Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                        startActivity(intent);
                        }catch(ActivityNotFoundException e){
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                            startActivity(intent);
                        }
                    }



                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Toast.makeText(getApplicationContext(), "Destino cancelado", Toast.LENGTH_LONG).show();
                }
            });

            builder.show();



        }
    };



    /**
     * Accordion toggle for the hidden rows of one record. The tapped indicator's id is that
     * record's block start in referencias. Example: the third record drawn has id 26, so rows 26
     * to 38 are toggled.
     */
    View.OnClickListener detalles=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            final int numCols = 13;
            // First hides every other open block, judging each block by its first row only, so at
            // most one record stays expanded.
            for (int i=0;i<referencias.size();i=i+numCols) {
                if(referencias.get(i).getVisibility()==View.VISIBLE&&i!=id) {
                    referencias.get(i).setVisibility(View.GONE);
                    referencias.get(i + 1).setVisibility(View.GONE);
                    referencias.get(i + 2).setVisibility(View.GONE);
                    referencias.get(i + 3).setVisibility(View.GONE);
                    referencias.get(i + 4).setVisibility(View.GONE);
                    referencias.get(i + 5).setVisibility(View.GONE);
                    referencias.get(i + 6).setVisibility(View.GONE);
                    referencias.get(i + 7).setVisibility(View.GONE);
                    referencias.get(i + 8).setVisibility(View.GONE);
                    referencias.get(i + 9).setVisibility(View.GONE);
                    referencias.get(i + 10).setVisibility(View.GONE);
                    referencias.get(i + 11).setVisibility(View.GONE);
                    referencias.get(i + 12).setVisibility(View.GONE);
                }
            }

            // The clicked block's first row decides the direction: a visible block collapses and a
            // hidden one opens.
            if (referencias.get(id).getVisibility() == View.VISIBLE) {
                referencias.get(id).setVisibility(View.GONE);
                referencias.get(id + 1).setVisibility(View.GONE);
                referencias.get(id + 2).setVisibility(View.GONE);
                referencias.get(id + 3).setVisibility(View.GONE);
                referencias.get(id + 4).setVisibility(View.GONE);
                referencias.get(id + 5).setVisibility(View.GONE);
                referencias.get(id + 6).setVisibility(View.GONE);
                referencias.get(id + 7).setVisibility(View.GONE);
                referencias.get(id + 8).setVisibility(View.GONE);
                referencias.get(id + 9).setVisibility(View.GONE);
                referencias.get(id + 10).setVisibility(View.GONE);
                referencias.get(id + 11).setVisibility(View.GONE);
                referencias.get(id + 12).setVisibility(View.GONE);
            } else {
                referencias.get(id).setVisibility(View.VISIBLE);
                referencias.get(id + 1).setVisibility(View.VISIBLE);
                referencias.get(id + 2).setVisibility(View.VISIBLE);
                referencias.get(id + 3).setVisibility(View.VISIBLE);
                referencias.get(id + 4).setVisibility(View.VISIBLE);
                referencias.get(id + 5).setVisibility(View.VISIBLE);
                referencias.get(id + 6).setVisibility(View.VISIBLE);
                referencias.get(id + 7).setVisibility(View.VISIBLE);
                referencias.get(id + 8).setVisibility(View.VISIBLE);
                referencias.get(id + 9).setVisibility(View.VISIBLE);
                referencias.get(id + 10).setVisibility(View.VISIBLE);
                referencias.get(id + 11).setVisibility(View.VISIBLE);
                referencias.get(id + 12).setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Any text that Float.parseFloat accepts counts as numeric, so inputs such as 12.5 or 3e2
     * qualify, not only digit strings.
     */
    private static boolean isNumeric(String cadena){
        try {
            Float.parseFloat(cadena);
            return true;
        } catch (NumberFormatException nfe){
            return false;
        }
    }


    /**
     * Lanzamos el intent para que muestre el diálogo de reconocimiento de voz.
     */
    public void onClickImgBtnHablar(View v) {
        // Si no hay una actividad de reconocimiento en el dispositivo se avisa al usuario.
        Intent intentActividadesRecon = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intentActividadesRecon.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intentActividadesRecon.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        try {
            // The request code lets onActivityResult recognise this result.
            startActivityForResult(intentActividadesRecon, RECOGNIZE_SPEECH_ACTIVITY);
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(getApplicationContext(), "Tú dispositivo no soporta el reconocimiento por voz", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent datos) {
        super.onActivityResult(requestCode,resultCode,datos);
        switch (requestCode) {
            case RECOGNIZE_SPEECH_ACTIVITY:
                // Si el resultado fue correcto y no vino vacío ...
                if (resultCode==RESULT_OK && datos!=null) {
                    ArrayList<String> resultadosReconocimiento = datos.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // Reemplazamos el EditBox de la actividad por nuestro nuevo String.
                    String strTextoReconocido=resultadosReconocimiento.get(0);
                    // setText fires the search watcher, so a recognised phrase starts a new query
                    // as if it had been typed. Only the first candidate is used.
                    txtbuscar.setText(HomeActivityOff.normalizeString(strTextoReconocido));
                }
                break;
        }
    }

    /**
     * Runs Pagos off the UI thread and then updates the table on it. It takes no parameters and
     * its result is always null; all output travels through clientesMapArray.
     */
    private class Pagosws extends AsyncTask<String,Void,Object> {



        /**
         * The activity, used as the Toast context in onPostExecute.
         */
        private Activity context;

        Pagosws(Activity context)
        {
            this.context=context;
        }


        // consultando is set on the UI thread as the task is queued, so a keystroke that comes
        // before this task has started does not queue a second query. The TextWatcher reads it
        // to skip starting a second query while this one is queued or runs.
        protected void onPreExecute() {
            consultando=true;
        }

        /**
         * Pagos reads the search box and appends to the static list on this worker thread, and
         * onPostExecute reads that list afterwards on the UI thread.
         */
        protected String doInBackground(String... params) {
            consultando=true;
            Pagos();

            return null;
        }
        protected void onPostExecute(Object result){

            // Hides both the paging spinner and the dialog shown by onCreate.
            mProgressBar.setVisibility(View.GONE);
            if (dlg != null) {
                dlg.dismiss();
            }

            // An empty result appends a placeholder whose vent_idvent is "". If Pagos failed
            // before appending anything (e.g. no active balance row), the list is empty and is
            // treated as no results.
            if (!clientesMapArray.isEmpty() && !clientesMapArray.get(0).get("vent_idvent").toString().equals("")) {


                // crearTabla draws only entries from index pagina onward, so earlier pages already
                // on screen are not drawn again.
                crearTabla();

                // The status toast appears only when showmensaje is true, that is, for the first
                // page or a new search.
                if(clientesMapArray.get(0).get("mensaje").toString().equals("")&&showmensaje){
                    Toast.makeText(context, "Carga Completa", Toast.LENGTH_LONG).show();
                }else if(clientesMapArray.get(0).get("mensaje").toString().equals("inactivo")&&showmensaje){
                    Toast.makeText(context, "Sistema Inactivo, Razon Dia Festivo", Toast.LENGTH_LONG).show();
                }else if(clientesMapArray.get(0).get("mensaje").toString().equals("cierre")&&showmensaje){
                    Toast.makeText(context, "Sistema Inactivo, No se Realizo el Cierre del Sistema", Toast.LENGTH_LONG).show();
                }

            }else{
                // Reached when no real record was loaded. The table is wiped only while loading is
                // still true, which holds on the first load. The search watcher and the scroll
                // listener clear loading before their tasks, so after them this branch leaves the
                // screen unchanged.
                if(loading && !clientesMapArray.isEmpty()) {
                    if(clientesMapArray.get(0).get("mensaje").toString().equals("inactivo")){
                        Toast.makeText(context,"Sistema Inactivo, Razon Dia Festivo", Toast.LENGTH_LONG).show();
                    }else if(clientesMapArray.get(0).get("mensaje").toString().equals("cierre")){
                        Toast.makeText(context, "Sistema Inactivo, No se Realizo el Cierre del Sistema", Toast.LENGTH_LONG).show();
                    }
                    TableLayout table=(TableLayout)findViewById(R.id.tabla_cuerpo);
                    table.removeAllViewsInLayout();
                    clientesMapArray.clear();
                    referencias.clear();
                    xtr=0;}
            }
            // Re-enables scroll paging and the search watcher for the next request.
            loading=true;
            consultando=false;
            super.onPostExecute(result);
        }
    }
    /**
     * Runs the page query for the active balance date and appends one map per sale to
     * clientesMapArray. When the page has no rows, it appends a single placeholder whose fields
     * are all empty. It runs on the worker thread. If any exception occurs, it is logged and the
     * cursors are closed; maps added before the failure stay in the list and no placeholder is
     * added.
     */
    public void Pagos() {


        // With an empty search, the query is only ordered. Any search replaces this whole text
        // with a filter, so searched results have no ORDER BY.
        String filtros=" order by vent_orden,clien_nombres,clien_apellidos";

        if (!txtbuscar.getText().toString().equals("")){
            // Spaces are removed before the test, so typing 12 34 searches for clients whose id
            // contains 1234.
            if(isNumeric(txtbuscar.getText().toString().replaceAll(" ",""))){
                filtros = " and clien_idclien like'%" + txtbuscar.getText().toString().replaceAll(" ","")+"%' ";
            }else{
                // Lower-cased, with single quotes doubled so that a name containing an apostrophe
                // stays inside the SQL string literal.
                String busqueda = txtbuscar.getText().toString().toLowerCase().replace("'", "''");
                // Matches the text anywhere in either the first names or the surnames. On the
                // column side, LOWER and the nested REPLACE calls map á, é, í, ó and ú to plain
                // vowels and ñ to n before the LIKE.
                filtros = " and  (REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(LOWER(clien_nombres),'á','a'), 'é','e'),'í','i'),'ó','o'),'ú','u'),'ñ','n') like '%" +busqueda + "%' or  REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(LOWER(clien_apellidos),'á','a'), 'é','e'),'í','i'),'ó','o'),'ú','u'),'ñ','n') like '%" +busqueda + "%')";
            }

        }
        Cursor saldos=null, data=null, data2=null;
        try {
            // Needs an active balance row, with estado A, for the seller, and only the first such
            // row is used. If there is none, moveToFirst returns false and the getString below
            // throws into the outer catch.
            saldos=dbgestion.getData(db,"select * from gen_saldos where sald_idvend="+conf.getCodigo()+" and sald_estado='A'");
            saldos.moveToFirst();

            //obtener fecha del saldo activo
            final String cadena=saldos.getString(saldos.getColumnIndex("sald_fecha"));
            DateFormat fecha=new SimpleDateFormat("yyyy-MM-dd");
            Date date = null;

            try {
                // A date that is not in yyyy-MM-dd form leaves date null. setTime(null) then
                // throws, and the outer catch ends the query before anything is appended.
                date = fecha.parse(cadena);
            } catch (ParseException ex) {}


            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            // Calendar numbers Sunday 1 to Saturday 7. Subtracting 1 and then mapping 0 to 7 gives
            // Monday 1 to Sunday 7, the numbering that SelectDia uses. Example: a Sunday gives 1,
            // then 0, then 7.
            int diaSemana = calendar.get(Calendar.DAY_OF_WEEK)-1;
            diaSemana=diaSemana!=0?diaSemana:7;
            // Day of the month, from 1 to 31. It is compared with vent_dia1 and vent_dia2 for
            // biweekly and monthly sales.
            int diaMes=calendar.get(Calendar.DAY_OF_MONTH);








            // Selects the seller's sales with estado D and type C or P that are not marked E,
            // skipping any with a paid, unmodified instalment on the balance date. Together, the
            // paired fechaf comparisons admit every row whose vent_fechaf is not null. The
            // subquery matches sales by frequency against that date: daily; weekly when vent_dia1
            // is diaSemana; biweekly on either day equal to diaMes; monthly on vent_dia1; and
            // non-daily sales both made and ending on it. filtroFecha decides whether those
            // matches are kept or excluded. Example: with pagina 80, rows 81 to 120 return.
            data=dbgestion.getData(db,"select vent_idvent,clien_idclien,clien_nombres,"
                    + "clien_apellidos,clien_nombres||' '||clien_apellidos as cliente,clien_docume,"
                    + "vent_valor,vent_saldo,vent_cuore,prod_nombre,"
                    + "vent_numcu,vent_inter,clien_movil,clien_direc,vent_fecha,vent_codcolor,"
                    + "vent_estado,vent_frecue,vent_orden,vent_dia1,vent_dia2,vent_fechaf,"
                    + "vent_fechafc,vent_sancion,clien_fecha,clien_observ,clien_hora,clien_valor,"
                    + "clien_cnombres,clien_cmovil,clien_cdirec"
                    + " from gen_clientes,gen_ventas,gen_productos"
                    + " where clien_idclien=vent_idclien and vent_idprod=prod_idprod and prod_idvend="+conf.getCodigo()
                    + "	and vent_idvend="+conf.getCodigo()
                    + " and vent_estado='D' and vent_tipo in ('C','P')"
                    + " and (vent_fechaf<='"+saldos.getString(saldos.getColumnIndex("sald_fecha"))+"'"+ // FECHA SALDO.
                    " or (vent_fechaf>'"+saldos.getString(saldos.getColumnIndex("sald_fecha"))+"'" +
                    " ))"
                    + " and vent_idvent not in (select cuot_idvent from gen_cuotas where cuot_fecha='"+saldos.getString(saldos.getColumnIndex("sald_fecha"))+"' and cuot_estado='P' and cuot_modifi='N' and cuot_idvend="+conf.getCodigo()+")"
                    + " and vent_modifi<>'E'"
                    + " and vent_idvent "+filtroFecha()+" (select vent_idvent "
                    + " from gen_ventas where vent_idvend="+conf.getCodigo()+ " and "
                    + " vent_fechaf<='"+saldos.getString(saldos.getColumnIndex("sald_fecha"))+"' and "
                    + " vent_tipo in ('C','P')"
                    + " and (vent_frecue='D' or (vent_frecue='S' and vent_dia1='"+diaSemana+"') "
                    + "or (vent_frecue='Q' and (vent_dia1='"+diaMes+"' or vent_dia2='"+diaMes+"')))"
                    + " or (vent_frecue='M' and vent_dia1='"+diaMes+"') or (vent_frecue<>'D' and vent_fechaf='"+saldos.getString(saldos.getColumnIndex("sald_fecha"))+"'"
                    + " and vent_fecha='"+saldos.getString(saldos.getColumnIndex("sald_fecha"))+"') and vent_modifi<>'E') "
                    +filtros+" " +" limit 40 offset "+pagina);

            // Numeric fields are parsed from text, so an empty or non-numeric value throws into
            // the outer catch and ends the page at that row.
            if (data.moveToFirst()) {
                do {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("clien_fecha", data.getString(data.getColumnIndex("clien_fecha")));
                    map.put("clien_observ",data.getString(data.getColumnIndex("clien_observ")));
                    map.put("clien_hora", data.getString(data.getColumnIndex("clien_hora")));
                    map.put("clien_valor", data.getString(data.getColumnIndex("clien_valor")));
                    map.put("clien_docume", data.getString(data.getColumnIndex("clien_docume")));
                    map.put("cliente", data.getString(data.getColumnIndex("cliente")));
                    map.put("clientenom", data.getString(data.getColumnIndex("clien_nombres")));
                    map.put("clienteapell", data.getString(data.getColumnIndex("clien_apellidos")));
                    map.put("vent_idvent", data.getString(data.getColumnIndex("vent_idvent")));
                    map.put("clien_idclien", data.getString(data.getColumnIndex("clien_idclien")));
                    // The stored vent_valor is the total with interest, not the raw sale value.
                    // Example: a value of 1000 at 20 interest gives 1000 + 1000*0.2 = 1200.0.
                    map.put("vent_valor", ""+round(Double.parseDouble(data.getString(data.getColumnIndex("vent_valor")))+Float.parseFloat(data.getString(data.getColumnIndex("vent_valor")))*(Float.parseFloat(data.getString(data.getColumnIndex("vent_inter")))/100),2));
                    map.put("vent_saldo", ""+round(Double.parseDouble(data.getString(data.getColumnIndex("vent_saldo"))),2) );
                    map.put("vent_sancion",""+round(Double.parseDouble(data.getString(data.getColumnIndex("vent_sancion"))),2) );
                    map.put("vent_cuore", data.getString(data.getColumnIndex("vent_cuore")));
                    map.put("vent_numcu", data.getString(data.getColumnIndex("vent_numcu")));
                    // Instalment amount: the total with interest divided by vent_numcu, rounded to
                    // one decimal. Example: 1200 over 12 instalments gives 100.0.
                    Double x=round((Float.parseFloat(data.getString(data.getColumnIndex("vent_valor")))*(Float.parseFloat(data.getString(data.getColumnIndex("vent_inter")))/100)+Float.parseFloat(data.getString(data.getColumnIndex("vent_valor"))))/Float.parseFloat(data.getString(data.getColumnIndex("vent_numcu"))),1);
                    map.put("vent_cuota", ""+x);
                    map.put("clien_movil", data.getString(data.getColumnIndex("clien_movil")));
                    map.put("clien_direc", data.getString(data.getColumnIndex("clien_direc")));
                    map.put("prod_nombre", data.getString(data.getColumnIndex("prod_nombre")));
                    map.put("vent_fecha", data.getString(data.getColumnIndex("vent_fecha")));
                    map.put("vent_estado", data.getString(data.getColumnIndex("vent_estado")));
                    map.put("vent_frecue", data.getString(data.getColumnIndex("vent_frecue")));
                    map.put("vent_dia1", data.getString(data.getColumnIndex("vent_dia1")));
                    map.put("vent_dia2", data.getString(data.getColumnIndex("vent_dia2")));
                    map.put("vent_inter", data.getString(data.getColumnIndex("vent_inter")));
                    // Every sale gets the balance date as its payment date.
                    map.put("fechapago",cadena);
                    map.put("mensaje","");
                    map.put("clien_cnombres",data.getString(data.getColumnIndex("clien_cnombres")));
                    map.put("clien_cmovil",data.getString(data.getColumnIndex("clien_cmovil")));
                    map.put("clien_cdirec",data.getString(data.getColumnIndex("clien_cdirec")));
                    // Counts this sale's instalment rows of type V, C or N that are not marked S.
                    // The count feeds the arrears figure below and is passed on as totalcuotas.
                    data2=dbgestion.getData(db,"select case when "
                            +" count(*) is null then 0 else "
                            +" count(*) end as campo from gen_cuotas where cuot_idvent="+data.getString(data.getColumnIndex("vent_idvent"))+" and cuot_tipo in ('V','C','N')"
                            + " and cuot_idvend="+conf.getCodigo()+" and cuot_modifi<>'S'");
                    data2.moveToFirst();

                    // la frecuencia no modifica el cálculo de la cuota
                    if(data.getString(data.getColumnIndex("vent_frecue")).equals("D")) {
                    }else if(data.getString(data.getColumnIndex("vent_frecue")).equals("M")) {
                    }else if(data.getString(data.getColumnIndex("vent_frecue")).equals("S")) {
                    }else if(data.getString(data.getColumnIndex("vent_frecue")).equals("Q")) {
                    }
                    // Same instalment amount as x, computed the same way.
                    Double  x3 = round((Float.parseFloat(data.getString(data.getColumnIndex("vent_valor")))*(Float.parseFloat(data.getString(data.getColumnIndex("vent_inter")))/100)+Float.parseFloat(data.getString(data.getColumnIndex("vent_valor"))))/(Float.parseFloat(data.getString(data.getColumnIndex("vent_numcu")))*1),1);

                    // Instalments behind: the count minus the amount paid, expressed in
                    // instalments, since (count*cuota - (total - saldo)) / cuota. Example: count
                    // 5, cuota 100, total 1200 and saldo 900 give (500 - 300)/100 = 2.0. With
                    // count 10 and saldo 1100, the result is 9.0.
                    Double  x2 = (Double.parseDouble(data2.getString(data2.getColumnIndex("campo")))*x3 - (round(Float.parseFloat(data.getString(data.getColumnIndex("vent_valor")))*(Float.parseFloat(data.getString(data.getColumnIndex("vent_inter")))/100)+Float.parseFloat(data.getString(data.getColumnIndex("vent_valor"))),1)-Float.parseFloat(data.getString(data.getColumnIndex("vent_saldo")))))/x;
                    // Colour code from arrears: below 4 is N, from 4 up to 8 is O, and 8 or more
                    // is R. If x2 is NaN, as when total and saldo are both 0, no test matches and
                    // R remains.
                    String color="R";
                    if (x2 < 4) {

                        color = "N";
                    }
                    if (x2 >= 4 && x2<8) {

                        color = "O";
                    }
                    if (x2 >= 8) {

                        color = "R";
                    }
                    // The clamp runs after the colour is chosen, so a sale ahead of schedule shows
                    // 0 instalments behind and code N.
                    x2=x2<0?0:x2;
                    map.put("cuotaatrasadas", ""+round(x2,1));
                    map.put("vent_codcolor",color );
                    map.put("vent_color",""+x2);
                    map.put("totalcuotas",data2.getString(data2.getColumnIndex("campo")));
                    data2.close();

                    map.put("opcion", "");
                    // ""+null is the four-letter text null, not a Java null, so these keys always
                    // hold a string.
                    map.put("vrcuota", ""+null);
                    map.put("cuota", ""+null);
                    clientesMapArray.add(map);
                }while (data.moveToNext());
                data.close();
            }else{
                // Placeholder for an empty page; its empty vent_idvent is what onPostExecute tests
                // for. When a later page is empty, this map lands after the real records.
                // crearTabla then reaches it at index pagina, its empty vent_cuore fails to parse,
                // and nothing is drawn for it.
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("clien_docume","");
                map.put("cliente", "");
                map.put("clientenom", "");
                map.put("clienteapell", "");
                map.put("vent_idvent", "");
                map.put("clien_idclien", "");
                map.put("vent_valor", "");
                map.put("vent_saldo", "");
                map.put("vent_sancion", "");
                map.put("vent_cuore", "");
                map.put("vent_numcu", "");
                map.put("vent_cuota", "");
                map.put("vent_frecue", "");
                map.put("vent_dia1", "");
                map.put("vent_dia2", "");
                map.put("vent_inter", "");
                map.put("fechapago", "");
                map.put("clien_movil", "");
                map.put("clien_direc", "");
                map.put("prod_nombre", "");
                map.put("mensaje", "");
                map.put("codcolor", "");
                map.put("cuotaatrasadas", "");
                map.put("opcion", "");
                map.put("vrcuota", "");
                map.put("clien_cnombres","");
                map.put("clien_cmovil","");
                map.put("clien_cdirec","");
                map.put("cuota", "");
                map.put("vent_estado", "");
                clientesMapArray.add(map);
                data.close();
            }

            saldos.close();

        } catch (Exception e) {
            Log.i("SQLite", "Nuevo registro error " + e.toString());
            if (saldos != null) saldos.close();
            if (data != null) data.close();
            if (data2 != null) data2.close();
        }
    }
    /**
     * Draws every entry from index pagina to the end of clientesMapArray below the existing table
     * children. For each record it adds a visible summary, a hidden button row and twelve hidden
     * detail rows, then registers the thirteen hidden rows in referencias. Any exception is logged
     * and ends drawing at that record.
     */
    public void crearTabla() {
        try {
            String frecu="";
            String dia1="";
            String dia2="";

            final float scale = getBaseContext().getResources().getDisplayMetrics().density;
            int XcuotaMovil;
            if (scale < 2) {
                XcuotaMovil = -1;
            } else if (scale == 2) {
                XcuotaMovil = 0;
            } else {
                XcuotaMovil = 1;
            }
            // Entry pagina must be the first entry of the latest query. This holds as long as
            // every earlier page returned a full 40 rows.
            int i = pagina;

            // Read once before the loop and then advanced by hand, 15 children per record.
            int posicion=table.getChildCount();
            while (i < clientesMapArray.size()) {

                final TableRow rowX= new TableRow(this);
                final TableRow row1= new TableRow(this);
                final TableRow row2= new TableRow(this);
                final TableRow row3= new TableRow(this);
                final TableRow row4= new TableRow(this);
                final TableRow row5= new TableRow(this);
                final TableRow row6= new TableRow(this);
                final TableRow row7= new TableRow(this);
                final TableRow row8= new TableRow(this);
                final TableRow row9= new TableRow(this);
                final TableRow row10= new TableRow(this);
                final TableRow row11= new TableRow(this);
                final TableRow row12= new TableRow(this);
                final TableRow row13= new TableRow(this);
                final TableLayout tableX = new TableLayout(this);
                final TableLayout table1 = new TableLayout(this);

                final TextView cuotapen1 = new TextView(this);
                final TextView valor1 = new TextView(this);
                final TextView textView2 = new TextView(this);
                final TextView precio = new TextView(this);
                final TextView descr = new TextView(this);


                descr.setClickable(true);
                descr.setId(i);


                row2.setClickable(true);
                // Rows 2 to 13 and descr carry the list index i, which eventofila uses to pick
                // the record. The same id is reused on many views, so findViewById cannot tell
                // them apart.
                row2.setId(i);
                row2.setOnClickListener(eventofila);

                row3.setClickable(true);
                row3.setId(i);
                row3.setOnClickListener(eventofila);

                row4.setClickable(true);
                row4.setId(i);
                row4.setOnClickListener(eventofila);

                row5.setClickable(true);
                row5.setId(i);
                row5.setOnClickListener(eventofila);

                row6.setClickable(true);
                row6.setId(i);
                row6.setOnClickListener(eventofila);
                row7.setClickable(true);
                row7.setId(i);
                row7.setOnClickListener(eventofila);
                row8.setClickable(true);
                row8.setId(i);
                row8.setOnClickListener(eventofila);
                row9.setClickable(true);
                row9.setId(i);
                row9.setOnClickListener(eventofila);
                row10.setClickable(true);
                row10.setId(i);
                row10.setOnClickListener(eventofila);
                row11.setClickable(true);
                row11.setId(i);
                row11.setOnClickListener(eventofila);
                row12.setClickable(true);
                row12.setId(i);
                row12.setOnClickListener(eventofila);
                row13.setClickable(true);
                row13.setId(i);
                row13.setOnClickListener(eventofila);








                descr.setOnClickListener(eventofila);
                // Shown under Cuota Pen: vent_cuore rounded to two decimals.
                String cuotaatra=""+round(Double.parseDouble(clientesMapArray.get(i).get("vent_cuore").toString()),2);
                // With the en-US formatter, a 100 instalment and a 900 balance read Cuota :
                // $100.00 Saldo : $900.00.
                String infovent="Cuota : "+currencyFormatter.format(Double.parseDouble(clientesMapArray.get(i).get("vent_cuota").toString()))+""	 + " Saldo : "+currencyFormatter.format(Double.parseDouble(clientesMapArray.get(i).get("vent_saldo").toString()));
                String infovent2=""+currencyFormatter.format(Double.parseDouble(clientesMapArray.get(i).get("vent_valor").toString()));
                String infovent3=infovent;
                String nombre=clientesMapArray.get(i).get("cliente").toString().toUpperCase();
                Float porci=Float.parseFloat("0");
                Float porci2=Float.parseFloat("0");

                // porci expresses the sanction in instalments. Example: a sanction of 50 on a 100
                // instalment gives 0.5, shown as (Sanc. 0.5). With no sanction it stays 0.
                if (Float.parseFloat(clientesMapArray.get(i).get("vent_sancion"))>0) {
                    porci2=Float.parseFloat(clientesMapArray.get(i).get("vent_sancion").toString());
                    porci=porci2/Float.parseFloat(clientesMapArray.get(i).get("vent_cuota").toString());
                }




                TextView agenda1=new TextView(this);
                agenda1.setClickable(true);
                // agenda1 is the only view whose id is the block start in referencias (xtr), not
                // the list index i. detalles uses this id as a list offset, so the two kinds of
                // id must not be mixed.
                agenda1.setId(xtr);

                agenda1.setOnClickListener(detalles);

                // Pagos button, which stays hidden in row1 until the record is expanded. Its id i
                // lets showCuotas find the record.
                final TextView visa=new TextView(this);
                visa.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnwhite, 0, 0, 0);
                visa.setText(" Pagos");
                visa.setGravity(Gravity.LEFT);
                visa.setBackgroundResource(R.drawable.btnazul);
                visa.setTextColor(Color.parseColor("#ffffff"));
                visa.setPadding(5, 7, 15, 7);
                visa.setId(i);
                visa.setOnClickListener(showCuotas);
                // Agendar button beside it, handled by showAgenda through the same index id.
                final TextView agenda=new TextView(this);
                agenda.setCompoundDrawablesWithIntrinsicBounds(R.drawable.agendar, 0, 0, 0);
                agenda.setText(" Agendar");
                agenda.setGravity(Gravity.LEFT);
                agenda.setBackgroundResource(R.drawable.btnazul);
                agenda.setTextColor(Color.parseColor("#ffffff"));
                agenda.setPadding(5, 7, 15, 7);
                agenda.setId(i);
                agenda.setOnClickListener(showAgenda);
                final TextView cliente=new TextView(this);
                cliente.setText("Nro");
                cliente.setTextSize(18);
                cliente.setGravity(Gravity.CENTER);
                final TextView cliente1=new TextView(this);
                cliente1.setText(clientesMapArray.get(i).get("clien_idclien").toString());
                cliente1.setTextSize(16);
                cliente1.setGravity(Gravity.LEFT);
                final TextView cuotaatrasadas=new TextView(this);
                cuotaatrasadas.setText("Cuotas Atras.");
                cuotaatrasadas.setTextSize(18);
                cuotaatrasadas.setGravity(Gravity.CENTER);
                final TextView cuotaatrasadas1=new TextView(this);
                cuotaatrasadas1.setText(""+round(Double.parseDouble("1"),1)+ " (Sanc. "+round(porci,1)+")");
                cuotaatrasadas1.setTextSize(16);
                cuotaatrasadas1.setGravity(Gravity.LEFT);

                final TextView documento=new TextView(this);
                documento.setText("Doc");
                documento.setTextSize(18);
                documento.setGravity(Gravity.CENTER);
                final TextView documento1=new TextView(this);
                documento1.setText(clientesMapArray.get(i).get("clien_docume").toString());
                documento1.setTextSize(16);
                documento1.setGravity(Gravity.LEFT);

                final TextView sancion=new TextView(this);
                sancion.setText("Sanción");
                sancion.setTextSize(18);
                sancion.setGravity(Gravity.CENTER);
                final TextView sancion1=new TextView(this);
                sancion1.setText(currencyFormatter.format(Double.parseDouble(clientesMapArray.get(i).get("vent_sancion").toString())));
                sancion1.setTextSize(16);
                sancion1.setGravity(Gravity.LEFT);

                final TextView fecha2=new TextView(this);
                fecha2.setText("Fecha");
                fecha2.setTextSize(18);
                fecha2.setGravity(Gravity.CENTER);
                final TextView fecha1=new TextView(this);
                fecha1.setText(clientesMapArray.get(i).get("vent_fecha").toString());
                fecha1.setTextSize(16);
                fecha1.setGravity(Gravity.LEFT);

                final TextView movil=new TextView(this);
                movil.setText("Movil");
                movil.setTextSize(18);
                movil.setGravity(Gravity.CENTER);

                final TextView movil1=new TextView(this);
                movil1.setText(" "+clientesMapArray.get(i).get("clien_movil").toString());
                movil1.setTextSize(16);
                movil1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.telefono, 0, 0, 0);
                movil1.setGravity(Gravity.LEFT);
                // Tapping the number goes through showllamar, which stores this id in idtel.
                movil1.setId(i);
                movil1.setOnClickListener(showllamar);

                final TextView direccion=new TextView(this);
                direccion.setText("Dirección");
                direccion.setGravity(Gravity.CENTER);
                direccion.setTextSize(18);

                final TextView direccion1=new TextView(this);
                direccion1.setText(clientesMapArray.get(i).get("clien_direc").toString().toUpperCase());
                direccion1.setTextSize(16);
                direccion1.setGravity(Gravity.LEFT);
                direccion1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.waze, 0, 0, 0);
                // Tapping the address goes through showEnrutar with the same list index.
                direccion1.setId(i);
                direccion1.setOnClickListener(showEnrutar);

                // Turns the frequency code into a label and day texts. Weekly day numbers go
                // through SelectDia, while biweekly and monthly days stay as day-of-month numbers.
                // A non-numeric weekly day makes Integer.parseInt throw, which ends drawing
                // through the catch.
                if(clientesMapArray.get(i).get("vent_frecue").toString().equals("D")){

                    frecu="Diario";
                    dia1="";
                    dia2="";

                }else if(clientesMapArray.get(i).get("vent_frecue").toString().equals("S")){
                    HashMap<String, String> map = clientesMapArray.get(i);
                    frecu="Semanal";
                    dia1=SelectDia(Integer.parseInt(map.get("vent_dia1").toString()));
                    dia2="";

                }else if(clientesMapArray.get(i).get("vent_frecue").toString().equals("Q")){
                    HashMap<String, String> map = clientesMapArray.get(i);
                    frecu="Quincenal";

                    dia1=map.get("vent_dia1").toString();

                    dia2=clientesMapArray.get(i).get("vent_dia2").toString();

                }else if(clientesMapArray.get(i).get("vent_frecue").toString().equals("M")){
                    HashMap<String, String> map = clientesMapArray.get(i);
                    frecu="Mensual";
                    dia1=map.get("vent_dia1").toString();
                    dia2="";
                }

                final TextView codeudor=new TextView(this);
                codeudor.setText("Coodeudor");
                codeudor.setTextSize(18);
                codeudor.setGravity(Gravity.CENTER);
                final TextView codeudor1=new TextView(this);
                codeudor1.setText(clientesMapArray.get(i).get("clien_cnombres").toString());
                codeudor1.setTextSize(16);
                codeudor1.setGravity(Gravity.LEFT);



                final TextView movilcodeudor=new TextView(this);
                movilcodeudor.setText("Movil");
                movilcodeudor.setTextSize(18);
                movilcodeudor.setGravity(Gravity.CENTER);
                final TextView movilcodeudor1=new TextView(this);
                movilcodeudor1.setText(clientesMapArray.get(i).get("clien_cmovil").toString());
                movilcodeudor1.setTextSize(16);
                movilcodeudor1.setGravity(Gravity.LEFT);

                final TextView direccioncodeudor=new TextView(this);
                direccioncodeudor.setText("Dirección Coodeudor");
                direccioncodeudor.setTextSize(18);
                direccioncodeudor.setGravity(Gravity.CENTER);
                final TextView direccioncodeudor1=new TextView(this);
                direccioncodeudor1.setText(clientesMapArray.get(i).get("clien_cdirec").toString());
                direccioncodeudor1.setTextSize(16);
                direccioncodeudor1.setGravity(Gravity.LEFT);




                final TextView frecuencia=new TextView(this);
                frecuencia.setText("Frecue.");
                frecuencia.setTextSize(18);
                frecuencia.setGravity(Gravity.CENTER);
                final TextView frecuencia1=new TextView(this);
                frecuencia1.setText(frecu.toUpperCase());
                frecuencia1.setTextSize(16);
                frecuencia1.setGravity(Gravity.LEFT);

                final TextView dia1text=new TextView(this);
                dia1text.setText("Dia 1");
                dia1text.setTextSize(18);
                dia1text.setGravity(Gravity.CENTER);
                final TextView dia11=new TextView(this);
                dia11.setText(dia1);
                dia11.setTextSize(16);
                dia11.setGravity(Gravity.LEFT);



                final TextView dia2tetxt=new TextView(this);
                dia2tetxt.setText("Dia 2");
                dia2tetxt.setTextSize(18);
                dia2tetxt.setGravity(Gravity.CENTER);
                final TextView dia21=new TextView(this);
                dia21.setText(dia2);
                dia21.setTextSize(16);
                dia21.setGravity(Gravity.LEFT);

                textView2.setText("Cuota Pen");
                textView2.setGravity(Gravity.CENTER);
                precio.setText("Valor");
                precio.setGravity(Gravity.CENTER);
                cuotapen1.setText(cuotaatra);
                cuotapen1.setGravity(Gravity.LEFT);
                valor1.setText(infovent2);
                valor1.setGravity(Gravity.LEFT);
                // Yellow separator 5 pixels high; it is the last of each record's 15 children.
                final View space = new View(this);
                space.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 5));
                space.setBackgroundColor(Color.parseColor("#fdd200"));



                descr.setTextSize(18);
                textView2.setTextSize(18);
                cuotapen1.setTextSize(16);
                precio.setTextSize(18);
                valor1.setTextSize(16);

                cliente.setTextColor(Color.parseColor("#000000"));
                documento.setTextColor(Color.parseColor("#000000"));
                fecha2.setTextColor(Color.parseColor("#000000"));
                movil.setTextColor(Color.parseColor("#000000"));
                frecuencia.setTextColor(Color.parseColor("#000000"));
                dia1text.setTextColor(Color.parseColor("#000000"));
                dia2tetxt.setTextColor(Color.parseColor("#000000"));
                direccion.setTextColor(Color.parseColor("#000000"));
                sancion.setTextColor(Color.parseColor("#000000"));
                cuotaatrasadas.setTextColor(Color.parseColor("#000000"));
                textView2.setTextColor(Color.parseColor("#000000"));
                precio.setTextColor(Color.parseColor("#000000"));

                direccion1.setGravity(Gravity.CENTER_VERTICAL);
                cliente1.setGravity(Gravity.CENTER_VERTICAL);
                documento1.setGravity(Gravity.CENTER_VERTICAL);
                fecha1.setGravity(Gravity.CENTER_VERTICAL);
                movil1.setGravity(Gravity.CENTER_VERTICAL);
                frecuencia1.setGravity(Gravity.CENTER_VERTICAL);
                dia11.setGravity(Gravity.CENTER_VERTICAL);
                dia21.setGravity(Gravity.CENTER_VERTICAL);
                sancion1.setGravity(Gravity.CENTER_VERTICAL);
                cuotaatrasadas1.setGravity(Gravity.CENTER_VERTICAL);

                cuotapen1.setGravity(Gravity.CENTER_VERTICAL);
                valor1.setGravity(Gravity.CENTER_VERTICAL);
                direccion.setGravity(Gravity.CENTER_VERTICAL);
                cliente.setGravity(Gravity.CENTER_VERTICAL);


                documento.setGravity(Gravity.CENTER_VERTICAL);
                fecha2.setGravity(Gravity.CENTER_VERTICAL);
                movil.setGravity(Gravity.CENTER_VERTICAL);
                frecuencia.setGravity(Gravity.CENTER_VERTICAL);
                dia1text.setGravity(Gravity.CENTER_VERTICAL);
                dia2tetxt.setGravity(Gravity.CENTER_VERTICAL);
                sancion.setGravity(Gravity.CENTER_VERTICAL);
                cuotaatrasadas.setGravity(Gravity.CENTER_VERTICAL);
                textView2.setGravity(Gravity.CENTER_VERTICAL);
                precio.setGravity(Gravity.CENTER_VERTICAL);

                codeudor1.setGravity(Gravity.CENTER_VERTICAL);
                movilcodeudor1.setGravity(Gravity.CENTER_VERTICAL);
                direccioncodeudor1.setGravity(Gravity.CENTER_VERTICAL);


                // Stripes alternate on the list index, so they continue without a break across
                // pages.
                if(i % 2 ==0){

                    agenda1.setBackgroundResource(R.drawable.celda2);
                    descr.setBackgroundResource(R.drawable.celda2);
                    tableX.setBackgroundResource(R.drawable.celda2);
                    table1.setBackgroundResource(R.drawable.celda2);

                    textView2.setBackgroundResource(R.drawable.celda_cabeceraorden);
                    precio.setBackgroundResource(R.drawable.celda_cabeceraorden);
                    cliente.setBackgroundResource(R.drawable.celda_cabeceraorden);
                    documento.setBackgroundResource(R.drawable.celda_cabeceraorden);
                    cuotaatrasadas.setBackgroundResource(R.drawable.celda_cabeceraorden);
                    sancion.setBackgroundResource(R.drawable.celda_cabeceraorden);
                    movil.setBackgroundResource(R.drawable.celda_cabeceraorden);
                    fecha2.setBackgroundResource(R.drawable.celda_cabeceraorden);
                    direccion.setBackgroundResource(R.drawable.celda_cabeceraorden);
                    frecuencia.setBackgroundResource(R.drawable.celda_cabeceraorden);
                    dia1text.setBackgroundResource(R.drawable.celda_cabeceraorden);
                    dia2tetxt.setBackgroundResource(R.drawable.celda_cabeceraorden);

                    codeudor.setBackgroundResource(R.drawable.celda_cabeceraorden);
                    movilcodeudor.setBackgroundResource(R.drawable.celda_cabeceraorden);
                    direccioncodeudor.setBackgroundResource(R.drawable.celda_cabeceraorden);

                    rowX.setBackgroundResource(R.drawable.celda2);
                    row2.setBackgroundResource(R.drawable.celda2);
                    row3.setBackgroundResource(R.drawable.celda2);
                    row4.setBackgroundResource(R.drawable.celda2);
                    row5.setBackgroundResource(R.drawable.celda2);
                    row6.setBackgroundResource(R.drawable.celda2);
                    row7.setBackgroundResource(R.drawable.celda2);
                    row8.setBackgroundResource(R.drawable.celda2);
                    row9.setBackgroundResource(R.drawable.celda2);
                    row10.setBackgroundResource(R.drawable.celda2);
                    row11.setBackgroundResource(R.drawable.celda2);
                    row12.setBackgroundResource(R.drawable.celda2);
                    row13.setBackgroundResource(R.drawable.celda2);
                    descr.setText(Html.fromHtml(
                            "<html><body><font size=25 color=#808080><b>" + nombre + "</b> </font>  </body><html>"));
                    descr.append(System.getProperty("line.separator"));
                    descr.append(Html.fromHtml("<html><body><font size=17 color=#000>" + infovent3 + " </font>  </body><html>"));
                }else{
                    agenda1.setBackgroundResource(R.drawable.celda1);
                    descr.setBackgroundResource(R.drawable.celda1);
                    tableX.setBackgroundResource(R.drawable.celda1);
                    table1.setBackgroundResource(R.drawable.celda1);

                    textView2.setBackgroundResource(R.drawable.celda_cabeceraorden);
                    precio.setBackgroundResource(R.drawable.celda_cabeceraorden);
                    cliente.setBackgroundResource(R.drawable.celda_cabeceraorden);
                    documento.setBackgroundResource(R.drawable.celda_cabeceraorden);
                    cuotaatrasadas.setBackgroundResource(R.drawable.celda_cabeceraorden);
                    sancion.setBackgroundResource(R.drawable.celda_cabeceraorden);
                    movil.setBackgroundResource(R.drawable.celda_cabeceraorden);
                    fecha2.setBackgroundResource(R.drawable.celda_cabeceraorden);
                    direccion.setBackgroundResource(R.drawable.celda_cabeceraorden);
                    frecuencia.setBackgroundResource(R.drawable.celda_cabeceraorden);
                    dia1text.setBackgroundResource(R.drawable.celda_cabeceraorden);
                    dia2tetxt.setBackgroundResource(R.drawable.celda_cabeceraorden);
                    codeudor.setBackgroundResource(R.drawable.celda_cabeceraorden);
                    movilcodeudor.setBackgroundResource(R.drawable.celda_cabeceraorden);
                    direccioncodeudor.setBackgroundResource(R.drawable.celda_cabeceraorden);


                    rowX.setBackgroundResource(R.drawable.celda1);
                    row2.setBackgroundResource(R.drawable.celda1);
                    row3.setBackgroundResource(R.drawable.celda1);
                    row4.setBackgroundResource(R.drawable.celda1);
                    row5.setBackgroundResource(R.drawable.celda1);
                    row6.setBackgroundResource(R.drawable.celda1);
                    row7.setBackgroundResource(R.drawable.celda1);
                    row8.setBackgroundResource(R.drawable.celda1);
                    row9.setBackgroundResource(R.drawable.celda1);
                    row10.setBackgroundResource(R.drawable.celda1);
                    row11.setBackgroundResource(R.drawable.celda1);
                    row12.setBackgroundResource(R.drawable.celda1);
                    row13.setBackgroundResource(R.drawable.celda1);
                    descr.setText(Html.fromHtml(
                            "<html><body><font size=25 color=#808080><b>" + nombre + "</b> </font>  </body><html>"));
                    descr.append(System.getProperty("line.separator"));
                    descr.append(Html.fromHtml("<html><body><font size=17 color=#000000>" + infovent3 + " </font>  </body><html>"));
                }
                agenda1.setPadding(5, 7, 15, 7);
                documento.setPadding(5,7,15,7);
                descr.setPadding(5, 7, 15, 7);
                cuotapen1.setPadding(5,7,15,7);
                valor1.setPadding(5,7,15,7);
                textView2.setPadding(5,7,15,7);
                precio.setPadding(5,7,15,7);
                cliente.setPadding(5, 7, 15, 7);
                cliente1.setPadding(5,7,15,7);
                cuotaatrasadas.setPadding(5,7,15,7);
                cuotaatrasadas1.setPadding(5,7,15,7);
                sancion.setPadding(5,7,15,7);
                sancion1.setPadding(5,7,15,7);
                movil.setPadding(5,7,15,7);
                movil1.setPadding(5,7,15,7);
                fecha2.setPadding(5,7,15,7);
                fecha1.setPadding(5,7,15,7);
                direccion.setPadding(5,7,15,7);
                direccion1.setPadding(5,7,15,7);
                frecuencia.setPadding(5,7,15,7);
                frecuencia1.setPadding(5,7,15,7);
                dia1text.setPadding(5,7,15,7);
                dia11.setPadding(5,7,15,7);
                dia2tetxt.setPadding(5,7,15,7);
                dia21.setPadding(5,7,15,7);

                tableX.setPadding(5, 5, 5, 5);
                table1.setPadding(5, 5, 5, 1);

                codeudor.setPadding(5,7,15,7);
                movilcodeudor.setPadding(5,7,15,7);
                direccioncodeudor.setPadding(5,7,15,7);




                // Indents the four co-debtor rows by 15 pixels.
                row10.setPadding(15,0,0,0);
                row11.setPadding(15,0,0,0);
                row12.setPadding(15,0,0,0);
                row13.setPadding(15,0,0,0);
                // Code O (4 to 8 instalments behind) draws orange, code R (8 or more) draws red.
                if(clientesMapArray.get(i).get("vent_codcolor").equals("O")){
                    agenda1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.orange, 0, 0, 0);

                }else if (clientesMapArray.get(i).get("vent_codcolor").equals("R")){
                    agenda1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.red, 0, 0, 0);

                }else {
                    agenda1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.normal, 0, 0, 0);
                }

                final TextView espacio1=new TextView(this);

                espacio1.setText(" ");
                final TextView espacio2=new TextView(this);
                espacio2.setText(" ");
                final TextView espacio3=new TextView(this);
                espacio3.setText(" ");
                final TextView espacio4=new TextView(this);
                espacio4.setText(" ");
                final TextView espacio5=new TextView(this);
                espacio5.setCompoundDrawablesWithIntrinsicBounds(R.drawable.espacio, 0, 0, 0);

                espacio5.setPadding(5, 7, 15, 7);

                // The summary row is the only part visible at first. Its left indicator toggles
                // the details through detalles, and the name text opens CuotaActivityOff.
                rowX.addView(agenda1);
                rowX.addView(descr);


                row1.addView(espacio5);
                row1.addView(espacio3);
                row1.addView(visa);
                row1.addView(espacio4);
                row1.addView(agenda);

                // Each of these two rows goes into its own nested TableLayout, which the outer
                // table lays out at full width, so their cells are not aligned with the
                // four-column detail grid.
                tableX.addView(rowX,0);
                table1.addView(row1,0);

                // row1 is hidden as well, so the buttons appear only together with the details.
                row1.setVisibility(View.GONE);
                row2.setVisibility(View.GONE);
                row3.setVisibility(View.GONE);
                row4.setVisibility(View.GONE);
                row5.setVisibility(View.GONE);
                row6.setVisibility(View.GONE);
                row7.setVisibility(View.GONE);
                row8.setVisibility(View.GONE);
                row9.setVisibility(View.GONE);
                row10.setVisibility(View.GONE);
                row11.setVisibility(View.GONE);
                row12.setVisibility(View.GONE);
                row13.setVisibility(View.GONE);
                // add(xtr, …) requires xtr to equal referencias.size(), or it throws. The watcher
                // and onPostExecute reset xtr together with the list. Example: after two records
                // xtr is 26, and this record fills indexes 26 to 38.
                referencias.add(xtr,row1);
                referencias.add(xtr+1,row2);
                referencias.add(xtr+2,row3);
                referencias.add(xtr+3,row4);
                referencias.add(xtr+4,row5);
                referencias.add(xtr+5,row6);
                referencias.add(xtr+6,row7);
                referencias.add(xtr+7,row8);
                referencias.add(xtr+8,row9);
                referencias.add(xtr+9,row10);
                referencias.add(xtr+10,row11);
                referencias.add(xtr+11,row12);
                referencias.add(xtr+12,row13);
                xtr=xtr+13;



                row2.addView(movil);
                row2.addView(cliente);
                row2.addView(documento);
                row2.addView(precio);
                row3.addView(movil1);
                row3.addView(cliente1);
                row3.addView(documento1);
                row3.addView(valor1);
                row4.addView(textView2);
                row4.addView(cuotaatrasadas);
                row4.addView(sancion);
                row4.addView(fecha2);

                row5.addView(cuotapen1);
                row5.addView(cuotaatrasadas1);
                row5.addView(sancion1);
                row5.addView(fecha1);
                row6.addView(frecuencia);
                row6.addView(dia1text);
                row6.addView(dia2tetxt);
                row7.addView(frecuencia1);
                row7.addView(dia11);
                row7.addView(dia21);
                row8.addView(direccion);
                row9.addView(direccion1);
                row10.addView(codeudor);
                row10.addView(movilcodeudor);
                row11.addView(codeudor1);
                row11.addView(movilcodeudor1);
                row12.addView(direccioncodeudor);
                row13.addView(direccioncodeudor1);


                // getLayoutParams returns TableRow.LayoutParams only after the view has been added
                // to its row above, so these span changes must follow the addView calls. The
                // detail grid has four columns, as rows 2 to 5 show, so Dia 2 spans two after two
                // single cells, the co-debtor name spans three beside its phone, and the addresses
                // span all four.
                TableRow.LayoutParams params = (TableRow.LayoutParams) dia21.getLayoutParams();
                params.span = 2;
                dia21.setLayoutParams(params);

                params = (TableRow.LayoutParams) dia2tetxt.getLayoutParams();
                params.span = 2;
                dia2tetxt.setLayoutParams(params);
                params = (TableRow.LayoutParams) codeudor.getLayoutParams();
                params.span = 3;
                codeudor.setLayoutParams(params);

                params = (TableRow.LayoutParams) codeudor1.getLayoutParams();
                params.span = 3;
                codeudor1.setLayoutParams(params);

                params = (TableRow.LayoutParams) direccion.getLayoutParams();
                params.span = 4;
                direccion.setLayoutParams(params);

                params = (TableRow.LayoutParams) direccioncodeudor.getLayoutParams();
                params.span = 4;
                direccioncodeudor.setLayoutParams(params);


                params = (TableRow.LayoutParams) direccioncodeudor1.getLayoutParams();
                params.span = 4;
                direccioncodeudor1.setLayoutParams(params);

                params = (TableRow.LayoutParams) direccion1.getLayoutParams();
                params.span = 4;
                direccion1.setLayoutParams(params);

                // posicion starts at the table's current end, so each batch goes below the rows drawn
                // earlier. Each record takes 15 children: tableX, table1, row2 to row13 and the
                // separator space.
                table.addView(tableX, posicion);
                table.addView(table1, posicion+1);
                table.addView(row2, posicion+2);
                table.addView(row3, posicion+3);
                table.addView(row4, posicion+4);
                table.addView(row5, posicion+5);
                table.addView(row6, posicion+6);
                table.addView(row7, posicion+7);
                table.addView(row8, posicion+8);
                table.addView(row9, posicion+9);
                table.addView(row10, posicion+10);
                table.addView(row11, posicion+11);
                table.addView(row12, posicion+12);
                table.addView(row13, posicion+13);
                table.addView(space, posicion+14);



                i++;
                posicion=posicion+15;
            }

        } catch (Exception e) {
            Log.i("SQLite", "Nuevo registro error " + e.toString());
        }

    }
    /**
     * Loads SQLCipher's native libraries, which must happen before any open. It then opens or
     * creates smartpay.db in the app's database directory with pwd as the key. A SQLiteException
     * is logged and null is returned.
     */
    public SQLiteDatabase  InitializeSQLCipher(String pwd) {
        SQLiteDatabase database = null;
        try {
            SQLiteDatabase.loadLibs(this);
            File databaseFile = this.getDatabasePath("smartpay.db");
            database=SQLiteDatabase.openOrCreateDatabase(databaseFile, pwd, null);
        } catch (SQLiteException e) {
            Log.i("", "Error msj!" + e.getCause());
        }
        return database;
    }


    /**
     * Scales by 10^places, applies Math.round and scales back, so halves go toward positive
     * infinity. Example: round(1234.567, 2) goes 123456.7, then 123457, then 1234.57; round(-0.25,
     * 1) goes -2.5, then -2, then -0.2. A negative places value throws IllegalArgumentException.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        // Math.round clamps a scaled value outside the long range to Long.MIN_VALUE or
        // Long.MAX_VALUE.
        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * Maps 1 to 7 onto Monday to Sunday, the numbering Pagos computes for diaSemana. Any other
     * number gives empty text.
     */
    String SelectDia(int dia){
        String nomdia="";
        switch (dia) {
            case 1:
                nomdia="Lunes";
                break;
            case 2:
                nomdia="Martes";
                break;
            case 3:
                nomdia="Miercoles";
                break;
            case 4:
                nomdia="Jueves";
                break;
            case 5:
                nomdia="Viernes";
                break;
            case 6:
                nomdia="Sabado";
                break;
            case 7:
                nomdia="Domingo";
                break;
        }

        return nomdia;
    }
}

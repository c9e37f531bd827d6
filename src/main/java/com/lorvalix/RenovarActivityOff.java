/*
 * Runs the offline renewal form for an existing client's sale: settings come from the vendor's row
 * in the encrypted local database, the client and previous sale arrive as Intent extras, and the
 * installment value is recomputed whenever price, rate or installment count change. Saving passes
 * through guardar's checks, an optional approval-code dialog and a confirmation dialog;
 * guardarCliente then runs guardarWs off the UI thread to update gen_clientes and insert a
 * gen_ventas row before returning to HomeActivityOff. An optional history lookup walks the sys_ws
 * rows one at a time. Each Historialws run calls a SOAP service and collects matches in
 * validaMapArray, which crearTablaValida then shows. Much state is shared through fields: the
 * current service row, the coordinates, the progress dialog and the chosen approval code.
 */
package com.lorvalix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.Spinner;
import android.widget.TableLayout;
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
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class RenovarActivityOff extends ActionBarActivity {

    /**
     * Results of the history lookup, one map per sale found on any web service. Being static, the
     * list outlives a single activity instance. validar clears it before each lookup, Historial
     * appends to it from a background thread, and crearTablaValida and guardarReporteWs read it by
     * position.
     */
    private static final ArrayList<HashMap<String, String>> validaMapArray = new ArrayList<>();
    ArrayAdapter<String> productos;
    private VolleyS volley;
    protected RequestQueue fRequestQueue;
    protected boolean loading = true;
    protected boolean showmensaje = true;
    protected boolean conclave = false;
    /**
     * Builders are kept as fields so several handlers can show the same dialog: dlgcliente asks
     * for save confirmation, dlggps offers saving without coordinates or retrying, and dlgmax is
     * rebuilt on every dlgClave call.
     */
    AlertDialog.Builder dlgcliente, dlggps, dlgmax;
    LocationHelper.LocationResult locationResult;
    LocationHelper locationHelper;
    /*Variables propias*/
    private Bundle parametros;
    private Dbgestion dbgestion;
    private SQLiteDatabase db;
    private LocationManager locationManager;
    private Configuracion conf;
    private EditText nombres, apellidos, direccion, telefono, movil, interes, documento, email, precio, cnombres, cmovil, cdirec;
    private Spinner producto, frecuenciasp, numcu, spmes, spsemanal, spquincenali, spquincenalf;
    private ImageView image;
    private TextView tvadvertencia, tvvrcuota, lblrango1, lblrango2;
    private Toast advertencia;
    private TableRow trsemanal, trquincenal, trmensual, lblrango;
    private Button btvalidar;
    /**
     * The usua_* strings are copies of the vendor's gen_usuario columns, read once in onCreate and
     * mostly compared against "S" or "N". precioreal is the price text with commas turned into
     * dots, refreshed only by the price watcher. inputclave is the approval code accepted in
     * dlgClave, later written into the sale row.
     */
    private String vent_orden, resp, tipoint, inter, usua_validadoc, usua_ventmax = "", usua_movil = "", usua_numcuotas = "", usua_dir = "",
            usua_updatemovil = "", usua_frecue = "", usua_valida, usua_online, usua_delcuotas = "", idempr, fechalocal, precioreal = "", usua_nombre,
            smsventa = "", inputclave = "", ventcons;
    private static String usua_log;
    /**
     * True when the vendor's usua_gps column is "S". It decides whether missing coordinates hold
     * up saving and whether location updates must be stopped when leaving the screen.
     */
    private boolean aplicagps = false;
    Cursor vendgps = null;

    /**
     * index is the numeric sale-id prefix built in onCreate from the company and vendor codes.
     * index_valida is the position in validaMapArray of the entry whose Reportar button was
     * tapped, taken from that button's view id.
     */
    private int index = 0, index_valida = 0;
    /**
     * url, idws and the ws_* fields hold the sys_ws row currently being queried. They are written
     * just before each Historialws starts and read by Historial on the background thread.
     * respuesta keeps the last result of guardarWs or guardarReporteWs for the matching
     * onPostExecute.
     */
    private String vrinter, ws_idvend, ws_clave, ws_sql, ws_vend, respuesta, idws, observaciones, mensaje, url, tmpindex;

    /**
     * OFFSET into the vendor's sys_ws rows. validar resets it to 0 and each Historialws completion
     * adds 1, so services are consulted strictly one after another.
     */
    private Integer page = 0;
    /**
     * Set once the user picks "Guardar Sin Coordenadas" in dlggps, so the next confirmation no
     * longer checks coordinates.
     */
    private boolean isgps = false;
    private JSONArray array = null;
    private JSONObject jsonObject = null;
    /**
     * A single progress dialog is shared by saving, the history lookup and code validation. Each
     * flow assigns it before its task can finish and dismisses it in its own completion path.
     */
    private ProgressDialog dlg;

    /**
     * Last coordinates reported by LocationHelper, kept as text; "0.0" in either one counts as
     * having no fix. Each screen starts without a fix, so a sale never takes an earlier client's
     * coordinates. They are written as they are into the client update and the sale insert.
     */
    private String lon = "0.0";
    private String lat = "0.0";

    private EditText consecutivo;

    /**
     * Accepts any text Float.parseFloat accepts. That method trims surrounding blanks and also
     * allows forms such as "1e3" or "10f"; a decimal comma, as in "12,5", makes this return false.
     */
    private static boolean isNumeric(String cadena) {

        try {
            Float.parseFloat(cadena);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    // Duplica las comillas simples para usar el texto dentro de un literal SQL
    private static String escaparSql(String texto) {
        // For example O'Neil becomes O''Neil, and the caller still adds the surrounding quotes. A
        // null text throws NullPointerException.
        return texto.replace("'", "''");
    }

    // Devuelve el texto tal cual si es un literal numérico para SQL
    private static String numeroSql(String texto) {
        // null becomes the unquoted SQL word null. The pattern allows an optional sign, digits
        // with an optional fraction or a bare fraction, and an optional exponent: "1500", "-.5"
        // and "2e3" pass, while "", "12,5" and "10f" throw. The check uses the trimmed text but
        // returns the original string, so surrounding blanks reach the SQL unchanged.
        if (texto == null) return "null";
        if (!texto.trim().matches("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?")) {
            throw new IllegalArgumentException("Valor numérico no válido: " + texto);
        }
        return texto;
    }

    /**
     * Builds the screen in a fixed order: warning toast, database, action bar and views, vendor
     * settings and GPS, spinners via generarVenta, prefilled client fields, value watchers, and
     * finally the dialogs used when saving. Later steps depend on earlier ones, so reordering
     * needs care.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The custom toast view is inflated once. image and tvadvertencia are kept so that every
        // warning in the activity only changes the icon and text of this same toast before calling
        // show.
        View layout = LayoutInflater.from(this).inflate(R.layout.toast_layout,null);

        View toastRoot = layout.findViewById(R.id.toast_layout_root);
        this.image =  (ImageView) layout.findViewById(R.id.image);
        this.tvadvertencia = (TextView) layout.findViewById(R.id.text);

        this.advertencia = new Toast(RenovarActivityOff.this);
        // Only the last setGravity call counts, so the toast appears centered both ways.
        this.advertencia.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        this.advertencia.setGravity(Gravity.CENTER, 0, 0);
        this.advertencia.setDuration(Toast.LENGTH_LONG);
        this.advertencia.setView(toastRoot);

        dbgestion = new Dbgestion();
        // The database must be open before the vendor query below and every later dbgestion call.
        // InitializeSQLCipher returns null if opening fails.
        db = InitializeSQLCipher(new Configuracion(this).getDbkey());
        setContentView(R.layout.activity_renovaroff);
        ActionBar ab = getSupportActionBar();
        ab.setIcon(R.mipmap.barra);
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#c0c0c0"));
        ab.setBackgroundDrawable(colorDrawable);
        ab.setSubtitle(Html.fromHtml("<font color='#250054'>Renovaciones</font>"));
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        conf = new Configuracion(RenovarActivityOff.this);
        // The caller's extras carry the client, the previous sale and the limits. The keys
        // productos, vent_frecue, vent_dia1, vent_dia2, vent_inter, vent_valor, vent_orden and max
        // are read later, and a missing key shows up as null in those reads.
        parametros = getIntent().getExtras();
        ab.setTitle(" ::" + conf.getServer() + ":.");
        cnombres = (EditText) findViewById(R.id.cnombre);
        cmovil = (EditText) findViewById(R.id.cmovil);
        cdirec = (EditText) findViewById(R.id.cdirec);
        productos = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        nombres = (EditText) findViewById(R.id.nombres);
        apellidos = (EditText) findViewById(R.id.apellidos);
        direccion = (EditText) findViewById(R.id.direccion);
        telefono = (EditText) findViewById(R.id.telefono);
        movil = (EditText) findViewById(R.id.movil);
        email = (EditText) findViewById(R.id.email);
        interes = (EditText) findViewById(R.id.interes);
        precio = (EditText) findViewById(R.id.precio);
        documento = (EditText) findViewById(R.id.documento);
        consecutivo = (EditText) findViewById(R.id.consecutivo);
        producto = (Spinner) findViewById(R.id.producto);
        frecuenciasp = (Spinner) findViewById(R.id.frecuencia);
        btvalidar = (Button) findViewById(R.id.btvalidar);
        numcu = (Spinner) findViewById(R.id.numcu);
        spmes = (Spinner) findViewById(R.id.rangofrecuenciames);
        spsemanal = (Spinner) findViewById(R.id.rangofrecuenciasemanal);
        spquincenali = (Spinner) findViewById(R.id.rangofrecuenciaquincenali);
        spquincenalf = (Spinner) findViewById(R.id.rangofrecuenciaquincenalf);
        lblrango1 = (TextView) findViewById(R.id.lblrango1);
        lblrango2 = (TextView) findViewById(R.id.lblrango2);
        trsemanal = (TableRow) findViewById(R.id.trsemanal);
        trquincenal = (TableRow) findViewById(R.id.trquincenal);
        trmensual = (TableRow) findViewById(R.id.trmensual);
        lblrango = (TableRow) findViewById(R.id.lblrango);
        tvvrcuota = (TextView) findViewById(R.id.vrcuota);
        // Reads the current vendor's gen_usuario row and copies its settings into fields. The
        // cursor is positioned on the first row and closed once every column has been read.
        vendgps = dbgestion.getData(db, "select * from gen_usuario where usua_idvend=" + conf.getCodigo());
        vendgps.moveToFirst();
        tipoint = vendgps.getString(vendgps.getColumnIndex("usua_tipoint"));
        inter = vendgps.getString(vendgps.getColumnIndex("usua_inter"));
        usua_validadoc = vendgps.getString(vendgps.getColumnIndex("usua_validadoc"));
        usua_log = vendgps.getString(vendgps.getColumnIndex("usua_log"));
        usua_ventmax = vendgps.getString(vendgps.getColumnIndex("usua_ventmax"));
        usua_movil = vendgps.getString(vendgps.getColumnIndex("usua_movil"));
        usua_numcuotas = vendgps.getString(vendgps.getColumnIndex("usua_numcuotas"));
        usua_dir = vendgps.getString(vendgps.getColumnIndex("usua_dir"));
        usua_updatemovil = vendgps.getString(vendgps.getColumnIndex("usua_updatemovil"));
        usua_frecue = vendgps.getString(vendgps.getColumnIndex("usua_frecue"));
        usua_valida = vendgps.getString(vendgps.getColumnIndex("usua_valida"));
        usua_delcuotas = vendgps.getString(vendgps.getColumnIndex("usua_delcuotas"));
        usua_online = vendgps.getString(vendgps.getColumnIndex("usua_online"));
        idempr = vendgps.getString(vendgps.getColumnIndex("usua_idempr"));
        ventcons = vendgps.getString(vendgps.getColumnIndex("usua_ventcons"));
        usua_nombre = vendgps.getString(vendgps.getColumnIndex("usua_nombre"));
        // Sale-id prefix: the company id formatted with conf.getIndexLeft() followed by the vendor
        // id left-justified to three characters, with every blank turned into 0, all parsed as one
        // int. The vendor part pads on the right, so vendor "7" gives "700" and vendor "12" gives
        // "120". If the company part came out as "01", the prefix would be "01700", parsed as
        // 1700.
        index = Integer.parseInt(String.format(conf.getIndexLeft(), vendgps.getString(vendgps.getColumnIndex("usua_idempr"))).
                replace(' ', '0') + String.format("%-3s", vendgps.getString(vendgps.getColumnIndex("usua_idvend"))).replace(' ', '0'));
        // With usua_gps "S", the user is asked to enable GPS if needed and a LocationHelper starts
        // delivering fixes to the callback. The callback overwrites lat and lon, and a null fix
        // leaves them unchanged.
        if (vendgps.getString(vendgps.getColumnIndex("usua_gps")).equals("S")) {
            aplicagps = true;
            turnGPSOn();
            locationResult = new LocationHelper.LocationResult() {
                @Override
                public void gotLocation(Location location) {
                    if (location != null) {
                        lat = Double.toString(location.getLatitude());
                        lon = Double.toString(location.getLongitude());
                    } else
                        System.out.println("Location is null.");
                }
            };
            locationHelper = new LocationHelper();
            locationHelper.getLocation(RenovarActivityOff.this, locationResult);
        } else {
            aplicagps = false;
        }
        // The settings read above must be in place before generarVenta runs next, because it
        // branches on usua_frecue, usua_numcuotas, tipoint, inter and usua_valida.
        vendgps.close();

        // Generar las Ventas
        generarVenta(parametros.getString("productos"));
        documento.setText(parametros.getString("clien_docume"));
        // The client's consecutive is shown but locked. guardarWs uses it as the key of the client
        // row to update and as the client id of the new sale.
        consecutivo.setText(parametros.getString("clien_idclien"));
        consecutivo.setEnabled(false);
        nombres.setText(parametros.getString("clientenom"));
        cnombres.setText(parametros.getString("cclientenom"));
        cdirec.setText(parametros.getString("cclien_direc"));
        cmovil.setText(parametros.getString("cclien_movil"));
        apellidos.setText(parametros.getString("clienteapell"));
        direccion.setText(parametros.getString("clien_direc"));
        telefono.setText(parametros.getString("clien_telefo"));
        vent_orden = parametros.getString("vent_orden");
        cnombres.setText(parametros.getString("cclientenom"));
        cdirec.setText(parametros.getString("cclien_direc"));
        cmovil.setText(parametros.getString("cclien_movil"));
        volley = VolleyS.getInstance(this.getApplicationContext());
        fRequestQueue = volley.getRequestQueue();
        // The mobile number is prefilled only when usua_updatemovil is "N". Otherwise the field
        // starts empty, and guardar will not go on until it is typed.
        if (this.usua_updatemovil.equals("N")) {
            movil.setText(parametros.getString("clien_movil"));
        }
        // Position 0 is the "Seleccione..." placeholder, so position 2 preselects the second
        // product of the productos extra.
        producto.setSelection(2);
        frecuenciasp
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // Positions follow the frequency adapter order from generarVenta. 0 (Diario)
                    // hides every day row, 1 (Semanal) shows the weekday spinner, 2 (Quincenal)
                    // shows the two day-of-month spinners, and 3 (Mensual) shows the single
                    // day-of-month spinner.
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        if (position == 0) {
                            lblrango.setVisibility(View.GONE);
                            trsemanal.setVisibility(View.GONE);
                            trquincenal.setVisibility(View.GONE);
                            trmensual.setVisibility(View.GONE);
                        } else if (position == 1) {
                            lblrango1.setText("Día Semana");
                            lblrango2.setText("");
                            lblrango.setVisibility(View.VISIBLE);
                            trsemanal.setVisibility(View.VISIBLE);
                            trquincenal.setVisibility(View.GONE);
                            trmensual.setVisibility(View.GONE);
                        } else if (position == 2) {
                            lblrango1.setText("Día Mes 1");
                            lblrango2.setText("Día Mes 2");
                            lblrango.setVisibility(View.VISIBLE);
                            trsemanal.setVisibility(View.GONE);
                            trquincenal.setVisibility(View.VISIBLE);
                            trmensual.setVisibility(View.GONE);
                        } else if (position == 3) {
                            lblrango1.setText("Día Mes");
                            lblrango2.setText("");
                            lblrango.setVisibility(View.VISIBLE);
                            trsemanal.setVisibility(View.GONE);
                            trquincenal.setVisibility(View.GONE);
                            trmensual.setVisibility(View.VISIBLE);
                        }


                    }

                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

        precio.addTextChangedListener(new TextWatcher() {

            // The installment value is (price + price × rate / 100) / installments. With price
            // 100000, rate 20 and 10 installments: (100000 + 20000) / 10 = 12000.0. Here an empty
            // price counts as 1, an empty rate as 1 and the placeholder installment entry as 1.
            // precioreal is only ever set here, and guardar, guardarWs and the rate and count
            // listeners read it instead of the field.
            public void afterTextChanged(Editable s) {
                precioreal = s.toString();
                precioreal = precioreal.replace(",", ".");
                Float num = precioreal.equals("") ? 1 : Float.parseFloat(precioreal);
                Integer cuotas = numcu.getSelectedItemPosition() > 0 ? Integer.parseInt(numcu.getSelectedItem().toString()) : 1;
                Float inter = !interes.getText().toString().equals("") ? Float.parseFloat(interes.getText().toString().replace(",", ".")) : 1;
                float total = (num + ((num * inter) / 100)) / cuotas;
                tvvrcuota.setText("$ " + total);
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
        // Setting the price after the watcher is attached makes the watcher fire once, which fills
        // precioreal and the installment label from the previous sale's value. Done before
        // attaching, precioreal would stay empty.
        precio.setText(parametros.getString("vent_valor"));

        interes.addTextChangedListener(new TextWatcher() {

            // Same formula as the price watcher, driven by the rate. It also keeps vrinter, which
            // guardarWs stores as the sale's rate; an empty price counts as 0 here. generarVenta
            // set the starting rate before this watcher existed, so it assigned vrinter directly.
            public void afterTextChanged(Editable s) {
                vrinter = s.toString();
                vrinter = vrinter.replace(",", ".");
                Float inter = !vrinter.equals("") ? Float.parseFloat(vrinter) : 1;
                Integer cuotas = numcu.getSelectedItemPosition() > 0 ? Integer.parseInt(numcu.getSelectedItem().toString()) : 1;
                Float num = !precioreal.equals("") ? Float.parseFloat(precioreal) : 0;
                float total = (num + ((num * inter) / 100)) / cuotas;
                tvvrcuota.setText("$ " + total);
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        numcu
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        // Position 0 is the placeholder, so the label keeps its last value until a
                        // real count is chosen; position n holds the text n.
                        if (position != 0) {
                            Float inter = !interes.getText().toString().equals("") ? Float.parseFloat(interes.getText().toString().replace(",", ".")) : 1;
                            Integer cuotas = Integer.parseInt(numcu.getSelectedItem().toString());
                            Float num = !precioreal.equals("") ? Float.parseFloat(precioreal) : 0;
                            float total = (num + ((num * inter) / 100)) / cuotas;
                            tvvrcuota.setText("$ " + total);
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

        // This runs after generarVenta, so the save button ends up visible whatever usua_valida
        // said, and the row holding the validate button is hidden.
        TableRow fila = (TableRow) findViewById(R.id.trvalidar);
        Button guardar = (Button) findViewById(R.id.btguardart);
        guardar.setVisibility(View.VISIBLE);
        fila.setVisibility(View.GONE);

        //region Alerta Cliente
        dlgcliente = new AlertDialog.Builder(RenovarActivityOff.this);
        // On accept, the save waits for coordinates only when GPS applies, the user has not
        // already chosen to skip them, a coordinate is still "0.0" and the GPS provider is on; in
        // that case dlggps is shown instead. Every other path hides the save button so it cannot
        // be tapped twice, starts guardarCliente and shows the progress dialog. onPostExecute runs
        // later on the UI thread, so dlg is already assigned when it dismisses it.
        dlgcliente.setTitle("Advertencia");
        dlgcliente.setMessage("¿ Esta Seguro de Guardar el Registro ?");
        dlgcliente.setCancelable(false);
        dlgcliente.setIcon(R.drawable.alert);
        dlgcliente.setPositiveButton("Aceptar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (!isgps && aplicagps) {
                            if (lon.equals("0.0") || lat.equals("0.0")) {
                                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                    dlggps.show();
                                } else {
                                    Button guardar = (Button) findViewById(R.id.btguardart);
                                    guardar.setVisibility(View.GONE);
                                    new guardarCliente(RenovarActivityOff.this).execute();
                                    dlg = ProgressDialog.show(RenovarActivityOff.this, "", "Guardando Venta!!");
                                }
                            } else {
                                Button guardar = (Button) findViewById(R.id.btguardart);
                                guardar.setVisibility(View.GONE);
                                new guardarCliente(RenovarActivityOff.this).execute();
                                dlg = ProgressDialog.show(RenovarActivityOff.this, "", "Guardando Venta!!");
                            }
                        } else {
                            Button guardar = (Button) findViewById(R.id.btguardart);
                            guardar.setVisibility(View.GONE);
                            new guardarCliente(RenovarActivityOff.this).execute();
                            dlg = ProgressDialog.show(RenovarActivityOff.this, "", "Guardando Venta!!");
                        }
                    }

                });
        dlgcliente.setNegativeButton("Cancelar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        //endregion

        dlggps = new AlertDialog.Builder(RenovarActivityOff.this);
        // Shown when coordinates are missing. "Guardar Sin Coordenadas" sets isgps and reopens the
        // confirmation, whose accept then saves directly. "Reintentar" starts a fresh location
        // request with a new callback and helper, and the user saves again afterwards.
        dlggps.setTitle("Advertencia");
        dlggps.setMessage("No se han Obtenido Coordenas!!");
        dlggps.setCancelable(true);
        dlggps.setIcon(R.drawable.alert);
        dlggps.setPositiveButton("Guardar Sin Coordenadas!!!",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        isgps = true;
                        dlgcliente.show();
                        dialog.dismiss();
                    }
                });
        dlggps.setNegativeButton("Reintentar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        aplicagps = true;
                        turnGPSOn();
                        locationResult = new LocationHelper.LocationResult() {
                            @Override
                            public void gotLocation(Location location) {
                                if (location != null) {
                                    lat = Double.toString(location.getLatitude());
                                    lon = Double.toString(location.getLongitude());
                                } else
                                    System.out.println("Location is null.");
                            }
                        };
                        locationHelper = new LocationHelper();
                        locationHelper.getLocation(RenovarActivityOff.this, locationResult);

                    }
                });
    }


    /**
     * Reads the allowed-providers setting. When it does not mention gps, shows a non-cancelable
     * prompt whose only button opens the system location settings. GPS itself is never switched on
     * here, and the method returns without waiting for the user.
     */
    private void turnGPSOn() {
        String provider = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (!provider.contains("gps")) { //if gps is disabled
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Su GPS no esta Habilitado!!!")
                    .setCancelable(false)
                    .setPositiveButton("Habilitar", new DialogInterface.OnClickListener() {
                        public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }


    /**
     * Returns true if any entry of getAllNetworkInfo is CONNECTED, and false otherwise. Every
     * remote path calls it first, and guardarReporteWs, Historial and Historialws call it again on
     * the background thread.
     */
    public boolean checkNetworkStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        boolean conectado = false;
        // Se revisan todas las redes del dispositivo
        for (int i = 0; i < netInfo.length; i++) {
            if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                conectado = true;
            }
        }
        return conectado;
    }

    /**
     * Fills every spinner of the form and applies the previous sale's schedule, the rate rule and
     * the save-button rule. It must run after onCreate has loaded the vendor settings and the
     * spinner fields.
     */
    public void generarVenta(String cadenaproductos) {
        // Spinner de Frecuencia
        Spinner spinner = (Spinner) findViewById(R.id.frecuencia);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item);
        spinner.setAdapter(adapter);
        // Only "Diario" is offered unless usua_frecue is "N". The listener and guardarWs both rely
        // on this order, mapping positions 0..3 and the labels to D, S, Q and M.
        adapter.add("Diario");
        if (this.usua_frecue.equals("N")) {
            adapter.add("Semanal");
            adapter.add("Quincenal");
            adapter.add("Mensual");
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner spinfrecuens = (Spinner) findViewById(R.id.rangofrecuenciasemanal);
        ArrayAdapter<String> semanal = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item);
        spinfrecuens.setAdapter(semanal);
        // Weekday entries sit at positions 1..7 after the placeholder, so the stored day number is
        // simply the spinner position: 1 is Lunes and 7 is Domingo.
        semanal.add("Seleccione...");
        semanal.add("Lunes");
        semanal.add("Martes");
        semanal.add("Miercoles");
        semanal.add("Jueves");
        semanal.add("Viernes");
        semanal.add("Sabado");
        semanal.add("Domingo");
        semanal.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinfrecuenq1 = (Spinner) findViewById(R.id.rangofrecuenciaquincenali);
        ArrayAdapter<String> quince1 = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item);
        spinfrecuenq1.setAdapter(quince1);
        quince1.add("Seleccione...");
        // The loop adds days 1 to 30, so each position equals the day number it shows.
        for (int i = 1; i < 31; i++) {
            quince1.add("" + i);
        }
        quince1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinfrecuenq2 = (Spinner) findViewById(R.id.rangofrecuenciaquincenalf);
        ArrayAdapter<String> quince2 = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item);
        spinfrecuenq2.setAdapter(quince2);
        quince2.add("Seleccione...");
        for (int i = 1; i < 31; i++) {
            quince2.add("" + i);
        }
        quince2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinfrecuenmes = (Spinner) findViewById(R.id.rangofrecuenciames);
        ArrayAdapter<String> mensual = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item);
        spinfrecuenmes.setAdapter(mensual);
        mensual.add("Seleccione...");
        for (int i = 1; i < 31; i++) {
            mensual.add("" + i);
        }
        mensual.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Selecciono el tiempo por defecto
        if (parametros.getString("vent_frecue").equals("D")) {
            // vent_frecue D, S, Q or M selects frequency position 0, 1, 2 or 3, and vent_dia1 and
            // vent_dia2 are used directly as spinner positions. A biweekly sale with vent_dia1 "5"
            // and vent_dia2 "20" reselects days 5 and 20.
            frecuenciasp.setSelection(0);
        } else if (parametros.getString("vent_frecue").equals("S")) {
            frecuenciasp.setSelection(1);
            spsemanal.setSelection(Integer.parseInt(parametros.getString("vent_dia1").toString()));
        } else if (parametros.getString("vent_frecue").equals("Q")) {
            spquincenali.setSelection(Integer.parseInt(parametros.getString("vent_dia1").toString()));
            spquincenalf.setSelection(Integer.parseInt(parametros.getString("vent_dia2").toString()));
            frecuenciasp.setSelection(2);
        } else if (parametros.getString("vent_frecue").equals("M")) {
            frecuenciasp.setSelection(3);
            spmes.setSelection(Integer.parseInt(parametros.getString("vent_dia1").toString()));
        }
        // Spinner de Numero de Cuotas
        spinner = (Spinner) findViewById(R.id.numcu);
        // Installment counts 1 up to usua_numcuotas follow the placeholder, so position n means n
        // installments; with usua_numcuotas "24" the spinner holds 25 entries. A non-numeric
        // usua_numcuotas throws NumberFormatException here.
        adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item);
        spinner.setAdapter(adapter);
        adapter.add("Seleccione...");
        for (int i = 1; i <= Integer.parseInt(this.usua_numcuotas); i++) {
            adapter.add("" + i);
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The productos extra is a list joined with "&", and each item keeps its own text.
        // guardarWs later takes the part before "->" as the product id, so "3->X" stores product
        // 3.
        String[] arrayst = cadenaproductos.split("&");
        spinner = (Spinner) findViewById(R.id.producto);
        productos.clear();
        spinner.setAdapter(productos);
        spinner.setEnabled(true);
        productos.add("Seleccione...");
        for (int i = 0; i < arrayst.length; i++) {
            productos.add(arrayst[i]);
        }
        productos.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Validar el Tipo de Interes
        if (this.tipoint.equals("F")) {
            // With tipoint "F" the rate is the vendor's fixed usua_inter and cannot be edited.
            // With "V" it starts from the previous sale's vent_inter and stays editable. Any other
            // value leaves the field and vrinter untouched.
            interes.setText(this.inter);
            this.vrinter = this.inter;
            interes.setEnabled(false);
        } else if (this.tipoint.equals("V")) {
            interes.setText(parametros.getString("vent_inter"));
            this.vrinter = parametros.getString("vent_inter");
            interes.setEnabled(true);
        }
        // Validar el Boton Guardar
        Button guardar = (Button) findViewById(R.id.btguardart);
        if (this.usua_valida.equals("S")) {
            guardar.setVisibility(View.GONE);
        } else {
            guardar.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        CrearMenu(menu);
        return true;
    }

    /**
     * Item id 1 is the "Resumen" entry from CrearMenu. It returns to HomeActivityOff with the
     * vendor code and the max and aplicar extras passed through and an empty timer; a finished
     * save sends "V" instead. It also stops location updates when they were started and finishes
     * this activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        if (id == 1) {
            Intent intencion = new Intent(RenovarActivityOff.this,HomeActivityOff.class);
            intencion.putExtra("vend_idvend", conf.getCodigo());
            intencion.putExtra("max", parametros.getString("max"));
            intencion.putExtra("aplicar", parametros.getString("aplicar"));
            intencion.putExtra("mensaje", "access");
            intencion.putExtra("timer","");
            intencion.putExtra("msjadmin","");
            intencion.putExtra("vrf", "0");
            if (aplicagps) {
                locationHelper.stopGettingLocationUpdates();
            }
            startActivity(intencion);
            overridePendingTransition(R.layout.fade_in, R.layout.fade_out);
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds the single always-visible item with id 1, which onOptionsItemSelected handles.
     */
    private void CrearMenu(Menu menu) {
        //Menu Item Resumen
        MenuItem mnu1 = menu.add(0, 1, 1, "Resumen");
        mnu1.setIcon(R.drawable.regresar);
        mnu1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Moves a date by whole days with Calendar, so month and year boundaries carry over. A null
     * date throws NullPointerException from setTime.
     */
    public Date sumarRestarDiasFecha(Date fecha, int dias) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(fecha); // Configuramos la fecha que se recibe
        calendar.add(Calendar.DAY_OF_YEAR, dias);  // numero de días a añadir, o restar en caso de días<0
        return calendar.getTime(); // Devuelve el objeto Date con los nuevos días añadidos
    }

    /**
     * Runs on guardarCliente's background thread and returns the status string the caller switches
     * on. "0" means the last statement succeeded, other values come from dbgestion.insert, "1"
     * also means the sale could not be built after the client update, and "" means an exception
     * was caught before the client update returned. It first updates the client row. Only when
     * that returns "0" does it insert the sale, then mark the approval code used and write the
     * movement log, as the vendor settings require.
     */
    public String guardarWs() {

        String mensaje = "";
        try {
            String cobrar = ((CheckBox) findViewById(R.id.cbcobrar)).isChecked() ? "S" : "N";
            // numeroSql rejects non-numeric values before any SQL is built. A rejection throws
            // straight to the catch at the end, so nothing is written.
            String idclien = numeroSql(consecutivo.getText().toString());
            String orden = numeroSql(vent_orden);
            String valor = numeroSql(precioreal);
            String tasa = numeroSql(vrinter);
            String idprod = numeroSql(producto.getSelectedItem().toString().split("->")[0]);
            // sald is the vendor's active balance row (estado 'A'). Its sald_fecha becomes the
            // sale date and the base for the first due date.
            Cursor sald = dbgestion.getData(db, "select * from gen_saldos where sald_idvend=" + conf.getCodigo() + " and sald_estado='A'");
            sald.moveToFirst();
            Cursor idemp = dbgestion.getData(db, "select * from gen_usuario where usua_idvend=" + conf.getCodigo());
            idemp.moveToFirst();
            Cursor cli = dbgestion.getData(db, "select * from gen_clientes where clien_idclien=" + idclien + " and clien_idvend=" + conf.getCodigo());
            cli.moveToFirst();
            // The client row is updated with the current form values and coordinates and flagged
            // clien_modifi='S' and clien_sincro='N'. Free text goes through escaparSql, while the
            // ids come from numeroSql.
            String query = "update gen_clientes set clien_cdirec='" + escaparSql(cdirec.getText().toString()) + "',clien_cmovil='" + escaparSql(cmovil.getText().toString()) + "',clien_cnombres='" + escaparSql(cnombres.getText().toString()) + "'," + " clien_lat='" + lat + "',clien_lon='" + lon + "',clien_docume='" + escaparSql(documento.getText().toString()) + "',clien_nombres='" + escaparSql(nombres.getText().toString())
                    + "',clien_apellidos='" + escaparSql(apellidos.getText().toString()) + "',clien_direc='" + escaparSql(direccion.getText().toString()) + "'," + "clien_email='" + escaparSql(email.getText().toString()) + "',clien_telefo='" + escaparSql(telefono.getText().toString()) + "',clien_movil='" + escaparSql(movil.getText().toString()) + "',clien_modifi='S',clien_sincro='N' where clien_idclien=" + idclien + " and clien_idvend=" + conf.getCodigo();
            mensaje = dbgestion.insert(db, query);
            cli.close();
            Cursor c = null;
            if (mensaje.equals("0")) {
                // Until the sale insert answers, a failure (no active balance row, or a sald_fecha
                // that does not parse) reports "1": the sale was not saved.
                mensaje = "1";
                String diavent = "";

                // First due date: with "cobrar" unchecked it is the day after sald_fecha; with it
                // checked it is sald_fecha itself. sald_fecha must be in yyyy-MM-dd form,
                // otherwise dt stays null and the day shift throws into the outer catch.
                if (cobrar.equals("N")) {
                    SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd");
                    Date dt = null;
                    try {
                        dt = formato.parse(sald.getString(sald.getColumnIndex("sald_fecha")));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    diavent = formato.format(sumarRestarDiasFecha(dt, 1));
                } else
                    diavent = sald.getString(sald.getColumnIndex("sald_fecha"));

                // The frequency letter comes from the selected label: Diario gives D, Semanal S,
                // Quincenal Q, and anything else M.
                String inserfrecue = frecuenciasp.getSelectedItem().toString().equals("Diario") ? "D" : frecuenciasp.getSelectedItem().toString().equals("Semanal") ? "S" : frecuenciasp.getSelectedItem().toString().equals("Quincenal") ? "Q" : "M";
                Integer d1 = 0;
                Integer d2 = 0;
                // d1, d2 and d3 are spinner positions, which equal weekday or day numbers. Semanal
                // on Miercoles gives d1 3, d2 0, d3 3; Quincenal on days 5 and 20 gives d1 5, d2
                // 20, d3 5; Mensual on day 15 gives d3 15 and d2 0; Diario leaves all at 0. Only
                // d3 and d2 reach the insert.
                if (inserfrecue.equals("S")) d1 = spsemanal.getSelectedItemPosition();
                else if (inserfrecue.equals("Q")) {
                    d1 = spquincenali.getSelectedItemPosition();
                    d2 = spquincenalf.getSelectedItemPosition();
                }
                Integer d3 = inserfrecue.equals("M") ? spmes.getSelectedItemPosition() : d1;
                String[] arrproducto = producto.getSelectedItem().toString().split("->");
                // Highest vent_cons already stored for this vendor, or 0 when there is none.
                c = dbgestion.getData(db, "select case when  max(vent_cons) is null then 0 else  max(vent_cons) end as id from gen_ventas where vent_idvend=" + conf.getCodigo());
                c.moveToFirst();
                Calendar c1 = Calendar.getInstance();
                Date date1 = c1.getTime();
                SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");
                // The consecutive is one above the stored maximum but never at or below the
                // vendor's ventcons. Example: max 41 and ventcons "50" give 42, which is raised to
                // 51. With the prefix 1700, the sale id is the text "170051" parsed as a long.
                long cons = Integer.parseInt(c.getString(c.getColumnIndex("id"))) + 1;
                if (cons <= Integer.parseInt(this.ventcons)) cons = Integer.parseInt(this.ventcons) + 1;
                tmpindex = index + "" + cons;
                long idventa = Long.parseLong(tmpindex);
                // The VALUES list is positional, so its order must match gen_ventas' column order
                // exactly. The total is price × (1 + rate / 100), so price 100000 with rate 20
                // stores 120000.0. The installment count is written twice, the frequency letter is
                // followed by d3 and d2, and the time is the current HH:mm:ss.
                String insert = "insert into gen_ventas VALUES(" + idventa + "," + idclien + "," + conf.getCodigo() + "," + idprod + "," + valor + "," + (Float.parseFloat(precioreal) + (Float.parseFloat(precioreal) * (Float.parseFloat(vrinter) / 100))) +
                        ",0,'" + sald.getString(sald.getColumnIndex("sald_fecha")) + "'," + tasa + "," + numcu.getSelectedItem().toString() + ",'" + diavent + "','','','','" + "C" + "','',"
                        + idemp.getString(idemp.getColumnIndex("usua_idempr"))
                        + ",'" + inserfrecue + "'," + d3 + "," + d2 + ",'D'," + numcu.getSelectedItem().toString() + ",'','" + f.format(c1.getTime()) + "','" + lat + "','" + lon + "'," + orden + ",0,'N','N','N','N'," + cons + ",'" + escaparSql(inputclave) + "');";
                mensaje = dbgestion.insert(db, insert);
                if (mensaje.equals("0")) {
                    // When the vendor works with a maximum sale value, the approval code entered
                    // in dlgClave is marked used, so the lookup in dlgClave refuses it next time.
                    if (this.usua_ventmax.equals("S")) {
                        db.execSQL("update sys_codigos set codi_usado='S' where codi_clave='" + escaparSql(inputclave) + "' and codi_idvend=" + conf.getCodigo());
                    }
                    // The log id is one above the highest id in the whole sys_logmovil table. The
                    // log insert's result is not checked, so a failed log never changes the
                    // returned status.
                    if (usua_log.equals("S")) {
                        String fecha = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Calendar.getInstance().getTime());
                        Cursor id = dbgestion.getData(db, "select case when  max(logm_idlogm) is null then 0 else  max(logm_idlogm) end as id from sys_logmovil ");
                        id.moveToFirst();
                        int idlogm = Integer.parseInt(id.getString(id.getColumnIndex("id"))) + 1;
                        String detalle = "Renovación de Venta consecutivo --" + consecutivo.getText().toString() + " del cliente " + nombres.getText().toString() + " " + apellidos.getText().toString() + " con documento " + documento.getText().toString() + " por valor $" + precioreal;
                        String query2 = "insert into sys_logmovil VALUES(" + idlogm + "," + conf.getCodigo() + ",'Renovación Ventas','A','" + sald.getString(sald.getColumnIndex("sald_fecha")) + "','" + fecha + "','" + escaparSql(detalle) + "','N');";
                        dbgestion.insert(db, query2);
                        id.close();
                    }
                }
            }
            sald.close();
            idemp.close();
            c.close();
        } catch (Exception e) {
            Log.i("SQLite", "Nuevo registro error " + e.getMessage());
        }
        return mensaje;
    }

    /**
     * Builds a dialog listing validaMapArray, with five table rows per entry: the client name
     * across both columns, value and date, balance and remaining installments, route, and a
     * Reportar button. Continuing asks for an approval code through dlgClave(true) and locks the
     * document field. The validate button is shown again either way.
     */
    public void crearTablaValida() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Context context = builder.getContext();
        View layout = LayoutInflater.from(context).inflate(R.layout.activity_validacion, null);
        builder.setView(layout);
        TableLayout tabla = (TableLayout) layout.findViewById(R.id.tabla_valida);
        float scale = getBaseContext().getResources().getDisplayMetrics().density;
        // Row height depends on screen density: 40 up to density 2 and 60 above. Cells use 8 less,
        // so 32 or 52.
        int altura = scale <= 2 ? 40 : 60;
        for (int a = 0; a < validaMapArray.size(); a++) {
            TableRow tb = new TableRow(context);
            tb.setGravity(android.view.Gravity.CENTER);
            tb.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            TableRow tb1 = new TableRow(context);
            tb1.setGravity(android.view.Gravity.CENTER);
            tb1.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            TableRow tb2 = new TableRow(context);
            tb2.setGravity(android.view.Gravity.CENTER);
            tb2.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            TableRow tb3 = new TableRow(context);
            tb3.setGravity(android.view.Gravity.CENTER);
            tb3.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            TableRow tb4 = new TableRow(context);
            tb4.setGravity(android.view.Gravity.CENTER);
            tb4.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            // Cliente
            TextView tct = new TextView(context);
            tct.setText(validaMapArray.get(a).get("cliente").toString().toUpperCase());
            tct.setTextSize(12);
            tct.setGravity(Gravity.LEFT);
            tct.setBackgroundResource(R.drawable.celda_cabeceraorden);
            tct.setPadding(5, 7, 15, 7);
            tct.setHeight(altura - 8);
            tct.setGravity(android.view.Gravity.CENTER_VERTICAL);
            //Venta
            TextView vvta = new TextView(context);
            vvta.setText("Valor/Fecha");
            vvta.setTextSize(12);
            vvta.setGravity(Gravity.LEFT);
            vvta.setBackgroundResource(R.drawable.celda_cabeceraorden);
            vvta.setPadding(5, 7, 15, 7);
            vvta.setHeight(altura - 8);
            vvta.setWidth(altura - 8);
            vvta.setGravity(android.view.Gravity.CENTER_VERTICAL);
            //Venta
            TextView tvta = new TextView(context);
            tvta.setText(validaMapArray.get(a).get("vent_valor").toString() + " (" + validaMapArray.get(a).get("vent_fecha").toString() + ")");
            tvta.setTextSize(12);
            tvta.setGravity(Gravity.LEFT);
            tvta.setBackgroundResource(R.drawable.celda_cuerpo);
            tvta.setPadding(5, 7, 15, 7);
            tvta.setHeight(altura - 8);
            tvta.setGravity(android.view.Gravity.CENTER_VERTICAL);
            // Saldo
            TextView vsal = new TextView(context);
            vsal.setText("Saldo/C. Restantes");
            vsal.setTextSize(12);
            vsal.setGravity(Gravity.LEFT);
            vsal.setBackgroundResource(R.drawable.celda_cabeceraorden);
            vsal.setPadding(5, 7, 15, 7);
            vsal.setHeight(altura - 8);
            vsal.setWidth(altura - 8);
            vsal.setGravity(android.view.Gravity.CENTER_VERTICAL);
            // Saldo
            TextView vsal1 = new TextView(context);
            vsal1.setText(validaMapArray.get(a).get("vent_saldo").toString() + " (" + validaMapArray.get(a).get("vent_cuore").toString() + ")");
            vsal1.setTextSize(12);
            vsal1.setGravity(Gravity.LEFT);
            vsal1.setBackgroundResource(R.drawable.celda_cuerpo);
            vsal1.setPadding(5, 7, 15, 7);
            vsal1.setHeight(altura - 8);
            vsal1.setGravity(android.view.Gravity.CENTER_VERTICAL);
            // Vendedor
            TextView vend = new TextView(context);
            vend.setText("Vendedor");
            vend.setTextSize(12);
            vend.setGravity(Gravity.LEFT);
            vend.setBackgroundResource(R.drawable.celda_cabeceraorden);
            vend.setPadding(5, 7, 15, 7);
            vend.setHeight(altura - 8);
            vend.setWidth(altura - 8);
            vend.setGravity(android.view.Gravity.CENTER_VERTICAL);
            // RutaAsignada
            TextView vend1 = new TextView(context);
            vend1.setText(validaMapArray.get(a).get("ruta").toString().toUpperCase());
            vend1.setTextSize(12);
            vend1.setGravity(Gravity.LEFT);
            vend1.setBackgroundResource(R.drawable.celda_cuerpo);
            vend1.setPadding(5, 7, 15, 7);
            vend1.setHeight(altura - 8);
            vend1.setGravity(android.view.Gravity.CENTER_VERTICAL);
            //Reporte
            TextView vtro1 = new TextView(context);
            /*
            Boton de Reporte
             */
            TextView vtro = new TextView(context);
            vtro.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnwhite, 0, 0, 0);
            vtro.setText(" Reportar");
            vtro.setGravity(Gravity.LEFT);
            vtro.setBackgroundResource(R.drawable.btn);
            vtro.setTextColor(Color.parseColor("#ffffff"));
            // The button's view id is the entry's position, which showReporte reads back into
            // index_valida.
            vtro.setId(a);
            vtro.setOnClickListener(showReporte);


            // Entries flagged alerta "S" show the name in red with a reported mark.
            if (validaMapArray.get(a).get("alerta").toString().equals("S")) {
                tct.setTextColor(Color.RED);
                tct.setText(validaMapArray.get(a).get("cliente").toString().toUpperCase() + " (Reportado!!)");
            }
            tb.addView(tct);
            // The layout params are read after addView, because TableRow supplies
            // TableRow.LayoutParams only then. A span of 2 lets the single name cell cover both
            // columns.
            TableRow.LayoutParams parametros = (TableRow.LayoutParams) tct.getLayoutParams();
            parametros.span = 2;
            parametros.topMargin = 5;
            tct.setLayoutParams(parametros);
            tb1.addView(vvta);
            tb1.addView(tvta);
            tb2.addView(vsal);
            tb2.addView(vsal1);
            tb3.addView(vend);
            tb3.addView(vend1);
            // The empty vtro1 fills the first column so the button sits in the second.
            tb4.addView(vtro1);
            tb4.addView(vtro);
            TableRow.LayoutParams parametros1 = (TableRow.LayoutParams) vtro.getLayoutParams();
            parametros1.rightMargin = 1;
            parametros1.topMargin = 5;
            vtro.setLayoutParams(parametros1);
            tabla.addView(tb);
            tabla.addView(tb1);
            tabla.addView(tb2);
            tabla.addView(tb3);
            tabla.addView(tb4);
        }
        builder.setPositiveButton("Continuar con Clave",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dlgClave(true);
                        documento.setEnabled(false);

                    }
                });
        builder.setNegativeButton("Cancelar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setCancelable(true);
        builder.create().show();
        btvalidar.setVisibility(View.VISIBLE);

    }

    /**
     * Save entry point. Checks run in order, and the first failure shows the warning toast and
     * stops. The document and address are required only when usua_validadoc and usua_dir are "S",
     * and the price checks use precioreal, the dot-converted text. When all pass, a price above
     * the max extra with usua_ventmax "S" goes to the approval-code dialog, missing coordinates
     * with GPS on go to dlggps, and everything else goes to the confirmation dialog.
     */
    public void guardar(View view) {
        if (documento.getText().toString().trim()
                .equalsIgnoreCase("") && this.usua_validadoc.equals("S")) {
            image.setImageResource(R.drawable.alert);
            tvadvertencia.setText("Ingrese Documento del Cliente!!!");
            advertencia.show();
        } else if (nombres.getText().toString().trim()
                .equalsIgnoreCase("")) {
            image.setImageResource(R.drawable.alert);
            tvadvertencia.setText("Ingrese el Nombre del Cliente!!!");
            advertencia.show();
        } else if (movil.getText().toString().trim()
                .equalsIgnoreCase("")) {
            image.setImageResource(R.drawable.alert);
            tvadvertencia.setText("Ingrese Movil del Cliente!!!");
            advertencia.show();
        } else if (direccion.getText().toString().trim()
                .equalsIgnoreCase("") && this.usua_dir.equals("S")) {
            image.setImageResource(R.drawable.alert);
            tvadvertencia.setText("Ingrese la Dirección del Cliente!!!");
            advertencia.show();
        } else if (producto.getSelectedItem().toString().trim().equalsIgnoreCase("Seleccione...")) {
            image.setImageResource(R.drawable.alert);
            tvadvertencia.setText("Seleccione Producto!!!");
            advertencia.show();
        } else if (precioreal.trim()
                .equalsIgnoreCase("")) {
            image.setImageResource(R.drawable.alert);
            tvadvertencia.setText("Ingrese Precio del Producto!!!");
            advertencia.show();
        } else if (!isNumeric(precioreal)) {
            image.setImageResource(R.drawable.alert);
            tvadvertencia.setText("El Precio del Producto es Incorrecto!!!");
            advertencia.show();
        } else if (numcu.getSelectedItem().toString().trim()
                .equalsIgnoreCase("Seleccione...")) {
            image.setImageResource(R.drawable.alert);
            tvadvertencia.setText("Seleccione Número de Cuotas!!!");
            advertencia.show();
        } else if (frecuenciasp.getSelectedItem().toString().trim()
                .equalsIgnoreCase("Seleccione...")) {
            image.setImageResource(R.drawable.alert);
            tvadvertencia.setText("Seleccione Frecuencia de Cuotas!!!");
            advertencia.show();
        } else if (frecuenciasp.getSelectedItemPosition() == 1 && spsemanal.getSelectedItemPosition() == 0) {
            image.setImageResource(R.drawable.alert);
            tvadvertencia.setText("Seleccione el Día de la Semana!!!");
            advertencia.show();
        } else if (frecuenciasp.getSelectedItemPosition() == 2 && spquincenali.getSelectedItemPosition() == 0) {
            image.setImageResource(R.drawable.alert);
            tvadvertencia.setText("Seleccione el Primer Día del Mes!!!");
            advertencia.show();
        } else if (frecuenciasp.getSelectedItemPosition() == 2 && spquincenalf.getSelectedItemPosition() == 0) {
            image.setImageResource(R.drawable.alert);
            tvadvertencia.setText("Seleccione Segundo Día del Mes!!!");
            advertencia.show();
        } else if (frecuenciasp.getSelectedItemPosition() == 3 && spmes.getSelectedItemPosition() == 0) {
            image.setImageResource(R.drawable.alert);
            tvadvertencia.setText("Seleccione Día del Mes!!!");
            advertencia.show();
        } else if (interes.getText().toString().trim()
                .equalsIgnoreCase("")) {
            image.setImageResource(R.drawable.alert);
            tvadvertencia.setText("Ingrese Interes del Producto!!!");
            advertencia.show();
        } else if (!isNumeric(interes.getText().toString())){
            image.setImageResource(R.drawable.alert);
            tvadvertencia.setText("El Interes del Producto es Incorrecto!!!");
            advertencia.show();
        }else if (Float.parseFloat(precioreal) > Float.parseFloat(parametros.getString("max").toString()) && this.usua_ventmax.equals("S")) {
            Button guardar = (Button) findViewById(R.id.btguardart);
            guardar.setVisibility(View.VISIBLE);
            dlgClave(false);
        } else if (this.aplicagps && (lon.equals("0.0") || lat.equals("0.0"))) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                dlggps.show();
            } else {
                // With the GPS provider off there is no fix to wait for, so the confirmation opens
                // at once.
                dlgcliente.show();

            }
        } else {

            dlgcliente.show();

        }


    }

    /**
     * Starts the history lookup for the typed document, which must have at least 3 characters.
     * Paging restarts at the first web service and earlier results are dropped.
     */
    public void validar(View view) {
        if (documento.getText().toString().trim()
                .equalsIgnoreCase("")) {
                image.setImageResource(R.drawable.alert);
                tvadvertencia.setText("Ingrese Documento del Cliente para Validar Historial en otros Vendedores!!!");
                advertencia.show();
        } else if (!documento.getText().toString().trim()
                .equalsIgnoreCase("") && documento.getText().toString().length() < 3) {
                image.setImageResource(R.drawable.alert);
                tvadvertencia.setText("Documento Incorrecto!!!");
                advertencia.show();
        } else {
            page = 0;
            validaMapArray.clear();
            Consultar();
        }
    }


    /**
     * Two checks come before the lookup: a connected network, then the Online ping, whose get()
     * blocks this thread until the ping answers, for at most 3 seconds. The query uses LIMIT 1, so
     * the loop loads one sys_ws row into the shared fields and starts one Historialws. The
     * following rows are reached from that task's onPostExecute. With no row, the vendor has no
     * lookup permission and the validate button comes back.
     */
    public void Consultar() {
        if (checkNetworkStatus(this)) {
            boolean online = false;
            try {
                online = new Online(RenovarActivityOff.this).execute().get(3, TimeUnit.SECONDS);
            } catch (Exception e) {
                System.out.println("error" + e.toString());
            }
            if (online) {
                btvalidar.setVisibility(View.GONE);
                try {
                    Cursor registros = dbgestion.getData(db,"select * from sys_ws where ws_idvend=" + conf.getCodigo() + " and ws_idempr=" + idempr + " LIMIT 1 OFFSET " + page);
                    if (registros.moveToFirst()) {
                        // The progress dialog opened here stays up through the whole chain and is
                        // dismissed by the last Historialws.
                        dlg = ProgressDialog.show(RenovarActivityOff.this, "", "Consultando Datos....");
                        do {
                        /*
                        Recorro los registros de los WebService
                         */
                            url = registros.getString(registros.getColumnIndex("ws_url"));
                            idws = registros.getString(registros.getColumnIndex("ws_idws"));
                            ws_idvend = registros.getString(registros.getColumnIndex("ws_idvendedor"));
                            ws_clave = registros.getString(registros.getColumnIndex("ws_clave"));
                            ws_sql = registros.getString(registros.getColumnIndex("ws_sql"));
                            ws_vend = registros.getString(registros.getColumnIndex("ws_vend"));

                            if (checkNetworkStatus(RenovarActivityOff.this)) {
                                new Historialws(RenovarActivityOff.this).execute();
                            } else {
                                image.setImageResource(R.drawable.offline);
                                tvadvertencia.setText("Sin Acceso a Internet");
                                advertencia.show();
                                btvalidar.setVisibility(View.VISIBLE);
                            }
                        /*
                        Fin Recorro los registros de los WEbService
                         */
                        } while (registros.moveToNext());
                    } else {
                        image.setImageResource(R.drawable.offline);
                        tvadvertencia.setText("Sin permiso de Consulta!!");
                        advertencia.show();
                        btvalidar.setVisibility(View.VISIBLE);
                    }
                    registros.close();
                } catch (Exception e) {

                    Log.i("SQLite", "Nuevo registro error " + e.toString());
                }
            } else {
                image.setImageResource(R.drawable.offline);
                tvadvertencia.setText("Sin Acceso a Internet");
                advertencia.show();
            }
        } else {
            image.setImageResource(R.drawable.offline);
            tvadvertencia.setText("Sin Acceso a Internet");
            advertencia.show();
        }
    }

    /**
     * Sends a report with the observations for the selected history entry through the setCliente
     * SOAP operation. Endpoint and credentials are the url, ws_idvend and ws_clave kept with that
     * entry, i.e. those of the service it came from, with the id sent as idvend-clave. Returns the
     * service's answer, null on any exception, and the previous respuesta when there is no
     * network. The transport timeout is 1200000 ms, or 20 minutes.
     */
    public String guardarReporteWs() {

        if (checkNetworkStatus(RenovarActivityOff.this)) {
            try {

                SoapObject rpc = new SoapObject("urn:cliente", "setCliente");
                HashMap<String, String> match = validaMapArray.get(index_valida);
                rpc.addProperty("idvend", match.get("ws_idvend") + "-" + match.get("ws_clave"));
                rpc.addProperty("idclien", match.get("clien_idclien").toString());
                rpc.addProperty("repo_vendedor", usua_nombre);
                rpc.addProperty("idempr", idempr);
                rpc.addProperty("observaciones", observaciones);
                SoapSerializationEnvelope sobreMin = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                sobreMin.setOutputSoapObject(rpc);
                HttpTransportSE httpTransport = new HttpTransportSE(match.get("url"), 1200000);
                httpTransport.debug = true;
                httpTransport.call("urn:cliente#setCliente", sobreMin);

                respuesta = sobreMin.getResponse().toString();

            } catch (Exception e) {

                Log.i("SQLite", "Nuevo registro error " + e.toString());
                return null;
            }
        } else {
            image.setImageResource(R.drawable.offline);
            tvadvertencia.setText("Sin Acceso a Internet");
            advertencia.show();

        }
        return respuesta;
    }

    /**
     * Queries one web service with getPagos for the typed document, passing ws_sql and ws_vend
     * joined by a space as sqlpermisos. Each returned object becomes a map that also keeps the
     * service's url and credentials. It is added to validaMapArray only when clien_idclien is not
     * empty. Exceptions are printed and swallowed, so a failing service adds nothing and the chain
     * moves on. It always returns null; results travel through the shared list.
     */
    public String Historial() {
        if (checkNetworkStatus(RenovarActivityOff.this)) {

            try {

                SoapObject rpc = new SoapObject("urn:Pagos", "getPagos");
                rpc.addProperty("idvend", ws_idvend + "-" + ws_clave);
                rpc.addProperty("idws", idws);
                rpc.addProperty("sqlpermisos", ws_sql + " " + ws_vend);
                rpc.addProperty("movil", "");
                rpc.addProperty("documento", documento.getText().toString());
                rpc.addProperty("nombres", "");
                rpc.addProperty("apellidos", "");
                SoapSerializationEnvelope sobreMin = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                sobreMin.setOutputSoapObject(rpc);
                HttpTransportSE httpTransport = new HttpTransportSE(url, 1200000);
                httpTransport.debug = true;
                httpTransport.call("urn:Pagos#getPagos", sobreMin);

                //recorro las ventas encontradas por el movil
                for (SoapObject acl : (Vector<SoapObject>) sobreMin.getResponse()) {

                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("url", url);
                    map.put("ws_idvend", ws_idvend);
                    map.put("ws_clave", ws_clave);
                    map.put("ws_sql", ws_sql);
                    map.put("ws_vend", ws_vend);
                    map.put("clien_docume", acl.getProperty("clien_docume").toString());
                    map.put("cliente", acl.getProperty("cliente").toString());
                    map.put("vent_idvent", acl.getProperty("vent_idvent").toString());
                    map.put("vent_idvend", acl.getProperty("vent_idvend").toString());
                    map.put("clien_idclien", acl.getProperty("clien_idclien").toString());
                    map.put("vent_idempr", acl.getProperty("vent_idempr").toString());
                    map.put("vent_valor", acl.getProperty("vent_valor").toString());
                    map.put("vent_saldo", acl.getProperty("vent_saldo").toString());
                    map.put("vent_cuore", acl.getProperty("vent_cuore").toString());
                    map.put("vent_numcu", acl.getProperty("vent_numcu").toString());
                    map.put("clien_movil", acl.getProperty("clien_movil").toString());
                    map.put("clien_direc", acl.getProperty("clien_direc").toString());
                    map.put("vent_fecha", acl.getProperty("vent_fecha").toString());
                    map.put("vent_estado", acl.getProperty("vent_estado").toString());
                    map.put("ruta", acl.getProperty("ruta").toString());
                    map.put("empr_razon", acl.getProperty("empr_razon").toString());
                    map.put("alerta", acl.getProperty("alerta").toString());

                    if (!acl.getProperty("clien_idclien").toString().equals(""))
                        validaMapArray.add(map);
                }

            } catch (SocketException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            image.setImageResource(R.drawable.offline);
            tvadvertencia.setText("Sin Acceso a Internet");
            advertencia.show();
        }
        return null;
    }

    /**
     * Reads the whole body of the given URL as UTF-8 with line breaks removed, and returns "" on a
     * malformed URL or I/O failure, including a connect or read that takes over 3 seconds. The
     * Online check compares this text with "10", so a body "10" followed by a newline still
     * matches.
     */
    public static String getContents(String enlace) {
        String contenido = "";

        try {
            URL url = new URL(enlace);

            URLConnection conexion = url.openConnection();
            conexion.setConnectTimeout(3000);
            conexion.setReadTimeout(3000);
            InputStream in = conexion.getInputStream();
            contenido = convertStreamToString(in);
        } catch (MalformedURLException e) {
            System.out.println("MALFORMED URL EXCEPTION");
        } catch (IOException e) {
            System.out.println("MALFORMED URL EXCEPTION");
        }

        return contenido;
    }

    /**
     * Joins lines without separators. A read error keeps what was read so far, and the stream is
     * closed in every case.
     */
    private static String convertStreamToString(InputStream is) throws UnsupportedEncodingException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        String line;
        StringBuilder out = new StringBuilder();
        try {
            while ((line = reader.readLine()) != null) {
                out.append(line);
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
        return out.toString();
    }



    /*
     *   Clase Listener del Boton Reportar Cliente
     */
    View.OnClickListener showReporte = new View.OnClickListener() {
        // index_valida is set from the tapped button's id before the dialog opens. The
        // observations are copied into the shared field before GuardarReporte starts, because its
        // background step reads that field.
        public void onClick(final View v) {
            index_valida = v.getId();
            View view = LayoutInflater.from(RenovarActivityOff.this).inflate(R.layout.monitor, null);
            final EditText observ = (EditText) view.findViewById(R.id.observaciones);
            AlertDialog.Builder builder = new AlertDialog.Builder(RenovarActivityOff.this);
            builder.setView(view);
            builder.setCancelable(false).setPositiveButton("Guardar", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int id) {
                    observaciones = observ.getText().toString();
                    new GuardarReporte(RenovarActivityOff.this).execute();
                }
            }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog dlg = builder.create();
            dlg.show();
        }
    };


    /*
     *   Clase para Chequear si esta Online!!!
     */
    public class Online extends AsyncTask<Void, Void, Boolean> {
        private Activity context;

        Online(Activity context) {
            this.context = context;

        }

        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * True only when the ping URL answers exactly "10"; any exception counts as offline.
         */
        @Override
        protected Boolean doInBackground(Void... params) {


            boolean retVal = false;
            try {
                if (getContents(conf.getPing()).equals("10")) {
                    retVal = true;
                }
            }
            catch(Exception e)
            {
                Log.d("", "Error: could not connect to host ");
            }



            return retVal;
        }

        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }

    /*
     Clase para consultar Ventas del Movil en el WEb e la empresa Seleccionada
      */
    private class Historialws extends AsyncTask<String, Void, Object> {

        /**
         * One link of the lookup chain. The background step queries the current service, and the
         * completion loads the next sys_ws row and starts a new Historialws, so the shared service
         * fields never change during a call. When no row is left, the chain ends and the results
         * are shown.
         */
        private Activity context;

        Historialws(Activity context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            if (checkNetworkStatus(RenovarActivityOff.this)) {
                mensaje = Historial();
            }


            return null;
        }

        protected void onPostExecute(Object result) {

            // page is advanced before the next row is read, so the OFFSET points past the service
            // just queried.
            page++;
            Cursor registros = dbgestion.getData(db,"select * from sys_ws where ws_idvend=" + conf.getCodigo() + " and ws_idempr=" + idempr + " LIMIT 1 OFFSET " + String.valueOf(page));
            if (registros.moveToFirst()) {
                do {
                /*
                Recorro los registros de los WebService
                 */
                    url = registros.getString(registros.getColumnIndex("ws_url"));
                    idws = registros.getString(registros.getColumnIndex("ws_idws"));
                    ws_idvend = registros.getString(registros.getColumnIndex("ws_idvendedor"));
                    ws_clave = registros.getString(registros.getColumnIndex("ws_clave"));
                    ws_sql = registros.getString(registros.getColumnIndex("ws_sql"));
                    ws_vend = registros.getString(registros.getColumnIndex("ws_vend"));
                    new Historialws(RenovarActivityOff.this).execute();
        		/*
    	        Fin Recorro los registros de los WEbService
    	         */
                } while (registros.moveToNext());
            } else {
                // End of the chain: the validate button and progress dialog are reset. With
                // matches the table is shown; otherwise the document is locked and saving is
                // allowed straight away.
                btvalidar.setVisibility(View.VISIBLE);
                if (dlg != null) dlg.dismiss();
                if (validaMapArray.size() > 0) {
                    crearTablaValida();
                } else {
                    btvalidar.setVisibility(View.VISIBLE);
                    documento.setEnabled(false);
                    conclave = false;
                    Button guardar = (Button) findViewById(R.id.btguardart);
                    guardar.setVisibility(View.VISIBLE);
                }
            }
            registros.close();
            super.onPostExecute(result);
        }

    }

    /**
     * Runs guardarReporteWs off the UI thread. "0" shows the success toast, "1" shows an error,
     * and anything else, including null, shows nothing.
     */
    private class GuardarReporte extends AsyncTask<String, Void, Object> {
        private Activity context;

        GuardarReporte(Activity context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            respuesta = guardarReporteWs();

            return null;
        }

        protected void onPostExecute(Object result) {


            if ("0".equals(respuesta)) {
                image.setImageResource(R.drawable.ok);
                tvadvertencia.setText("Operación Registrada con Exito");
                advertencia.show();
            } else if ("1".equals(respuesta)) {
                Toast.makeText(context, "Error al Registrar la Venta", Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Despite its name, this hands the text to the com.whatsapp app through an ACTION_SEND intent.
     * The recipient jid is the number with "+" and spaces removed and one leading zero dropped, so
     * "+0 12 34" becomes "1234". A failure, such as the app being absent, is shown as a toast.
     */
    public void sendSMS(String num, String texto) {
        String toNumber = num.replace("+","").replace(" ","");
        if( toNumber.startsWith("0") ){
            toNumber =  toNumber.substring(1,toNumber.length());
        }
        try
        {
            Intent sendIntent = new Intent("android.intent.action.MAIN");
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, texto);
            sendIntent.setType("text/plain");
            sendIntent.putExtra("jid", toNumber +"@s.whatsapp.net"); //phone number without "+" prefix
            sendIntent.setPackage("com.whatsapp");
            startActivity(sendIntent);
        }
        catch(Exception e)
        {
            Toast.makeText(getApplicationContext(),e.getMessage().toString(),Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Asks for an approval code. clave true comes from the history table (client present with
     * other vendors) and, on success, only reveals the save button. false comes from guardar
     * (price above max) and, on success, opens the confirmation. The code is looked up in
     * sys_codigos for this vendor, and unknown or already-used codes are refused. Any dialog
     * button also closes the dialog, so a refused code means starting again.
     */
    private void dlgClave(boolean clave) {
        dlgmax = new AlertDialog.Builder(this);

        if(clave){
            dlgmax.setTitle("Codigo de Aprobación Permitir Venta Presente en otros vendedores");
            dlgmax.setMessage("Cliente con documento "+documento.getText()+" existe en otras ventas");
        }
        else{
            dlgmax.setTitle("Codigo de Aprobación Venta Mayor Valor");
            dlgmax.setMessage("Venta Supera el Valor Permitido $"+parametros.getString("max").toString()+"!!");
        }
        dlgmax.setCancelable(false);
        dlgmax.setIcon(R.drawable.alert);
        final EditText input = new EditText(this);
        input.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        dlgmax.setView(input);

        dlgmax.setPositiveButton("Solicitar Whatsapp",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogo, int id) {
                       // Builds the request message with client, mobile, price and rate, and sends
                       // it to the vendor's usua_movil number.
                       smsventa = "Solicitud de clave de Venta Nueva"+System.getProperty("line.separator")+" Cliente : "+nombres.getText().toString()+" "+apellidos.getText().toString()+System.getProperty("line.separator")+"Movil :"+movil.getText().toString()+System.getProperty("line.separator")+"Valor :$"+precioreal+System.getProperty("line.separator")+"Interes :"+vrinter;
                        sendSMS(usua_movil, smsventa);

                    }
                });
        dlgmax.setNeutralButton("Continuar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (input.getText().toString().equals("")) {
                            Toast.makeText(getApplicationContext(), "Ingrese Clave", Toast.LENGTH_LONG).show();
                        } else {
                            Cursor codigos = dbgestion.getData(db,"select * from sys_codigos where codi_idvend=" + conf.getCodigo() + " and codi_clave='" + escaparSql(input.getText().toString()) + "' ");
                            if (codigos.moveToFirst()) {
                                if (codigos.getString(codigos.getColumnIndex("codi_usado")).toString().equals("N")) {
                                    // Offline vendors (usua_online "N") accept the local code at
                                    // once. Online vendors also read the active balance date and
                                    // hand code, date, price, type "V" and the "true" or "" flag
                                    // to validarws. The outcome then arrives through
                                    // validarCodigo's response listener. In both cases inputclave
                                    // keeps the code for guardarWs.
                                    if (usua_online.equals("N")) {
                                        inputclave = codigos.getString(codigos.getColumnIndex("codi_clave")).toString();
                                        if(clave){
                                            Button guardar = (Button) findViewById(R.id.btguardart);
                                            guardar.setVisibility(View.VISIBLE);
                                        }
                                        else{
                                            dlgcliente.show();
                                        }


                                    } else if (usua_online.equals("S")) {
                                        Cursor sald = dbgestion.getData(db, "select * from gen_saldos where sald_idvend=" + conf.getCodigo() + " and sald_estado='A'");
                                        sald.moveToFirst();
                                        fechalocal = sald.getString(sald.getColumnIndex("sald_fecha"));
                                        sald.close();
                                        inputclave = codigos.getString(codigos.getColumnIndex("codi_clave")).toString();
                                        dlg = ProgressDialog.show(RenovarActivityOff.this, "", "Validando Clave!!");
                                        if(clave){
                                            new validarws(
                                                    RenovarActivityOff.this)
                                                    .execute(
                                                            new String[] { codigos.getString(codigos.getColumnIndex("codi_clave")).toString(),
                                                                    fechalocal,
                                                                    precioreal,"V","true"
                                                            });
                                        }
                                        else{
                                            new validarws(
                                                    RenovarActivityOff.this)
                                                    .execute(
                                                            new String[] { codigos.getString(codigos.getColumnIndex("codi_clave")).toString(),
                                                                    fechalocal,
                                                                    precioreal,"V",""
                                                            });
                                        }
                                    }

                                } else if (codigos.getString(codigos.getColumnIndex("codi_usado")).toString().equals("S")) {
                                    image.setImageResource(R.drawable.offline);
                                    tvadvertencia.setText("Clave Usada en Otra Venta!!");
                                    advertencia.show();
                                }
                                codigos.close();
                            } else {
                                Toast.makeText(getApplicationContext(), "Clave Incorrecta", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
        dlgmax.setNegativeButton("Cancelar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dlgmax.show();
    }

    /**
     * Posts the code check to wsValidarClaves.php as form fields and returns at once with whatever
     * resp holds; the real outcome is handled when the response arrives on the UI thread. A status
     * "200" answer whose Registros[0].respuesta is "0" validates the sale: procclave "true" shows
     * the save button, and any other flag opens the confirmation. Any other respuesta text is
     * shown as the warning.
     */
    public String validarCodigo(final String clave, final String fecha, final String valor, final String tipo,final String procclave) {
        String url = conf.getUrl() + "/ws/wsValidarClaves.php";
        try {

            if (checkNetworkStatus(RenovarActivityOff.this)) {
                StringRequest request = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    jsonObject = new JSONObject(response);
                                    String status = null;
                                    try {
                                        status = jsonObject.getString("status");
                                    } catch (JSONException e) {
                                    }
                                    if (status.equals("200")) {
                                        try {
                                            array = new JSONArray(jsonObject.getString("Registros"));
                                        } catch (JSONException e) {
                                        }
                                        try {
                                            JSONObject object = array.getJSONObject(0);
                                            resp = object.getString("respuesta").toString();
                                            System.out.println("dfdf"+resp);
                                            // tipo is compared by reference. This matches the
                                            // literal "V" that dlgClave passes, since equal
                                            // literals share one instance, but would not match an
                                            // equal string built at run time.
                                            if(resp.equals("0") && tipo=="V"){
                                                Toast.makeText(getApplicationContext(),"Venta Validada!!",Toast.LENGTH_LONG).show();

                                                if(procclave.equals("true")){
                                                    Button guardar = (Button) findViewById(R.id.btguardart);
                                                    guardar.setVisibility(View.VISIBLE);
                                                }
                                                else{
                                                    dlgcliente.show();
                                                }

                                            }
                                            else if(!resp.equals("0")){
                                                image.setImageResource(R.drawable.offline);
                                                tvadvertencia.setText(resp);
                                                advertencia.show();
                                            }
                                        } catch (JSONException e) {
                                        }
                                        onConnectionFinished();
                                    }
                                } catch (JSONException e) {

                                }

                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A network or HTTP failure shows the error and closes the
                                // progress dialog.
                                image.setImageResource(R.drawable.offline);
                                tvadvertencia.setText("Fallo la Solicitud "+ error);
                                advertencia.show();
                                dlg.dismiss();
                            }
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        // The vendor id is sent as codigo-clave, the same pattern as the SOAP
                        // calls.
                        params.put("idvend", conf.getCodigo()+"-"+conf.getClave());
                        params.put("clave", clave);
                        params.put("fecha", fecha);
                        params.put("valor", valor);
                        params.put("tipo", tipo);
                        params.put("tvalida",procclave);
                        return params;
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map headers = new HashMap();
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
                request.setShouldCache(false);
                addToQueue(request);
            } else {
                image.setImageResource(R.drawable.offline);
                tvadvertencia.setText("Sin Acceso a Internet");
                advertencia.show();
            }


        } catch (Exception e) {
            Log.i("SQLite", "Nuevo registro error " + e.toString());
        }
        return resp;
    }

    /**
     * Tags the request with this activity, so the queue's cancelAll can cancel all of its requests
     * together. It fetches the queue if it was not set yet, applies a 1200000 ms timeout with
     * Volley's default retry count and backoff, and turns the progress indicator on before
     * queueing.
     */
    public void addToQueue(Request request) {
        if (request != null) {
            request.setTag(this);
            if (fRequestQueue == null)
                fRequestQueue = volley.getRequestQueue();
            request.setRetryPolicy(new DefaultRetryPolicy(
                    1200000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            onPreStartConnection();
            fRequestQueue.add(request);
        }
    }
    public void onPreStartConnection() {
        setProgressBarIndeterminateVisibility(true);
    }

    /**
     * Only validarCodigo's status-200 path calls this, turning the indicator off.
     */
    public void onConnectionFinished() {
        setProgressBarIndeterminateVisibility(false);
    }

    public void onConnectionFailed(String error) {
        setProgressBarIndeterminateVisibility(false);
        System.out.println("error ");
    }

    /*
     *   Clase para Registrar El Cliente
     */
    private class guardarCliente extends AsyncTask<String, Void, Object> {
        /**
         * Save task. Its initializer grabs the save button when the task is created on the UI
         * thread, the background step runs guardarWs, and the completion acts on the returned
         * status.
         */
        private Activity context;

        Button btguardart;

        {
            btguardart = (Button) findViewById(R.id.btguardart);
        }

        guardarCliente(Activity context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            respuesta = guardarWs();

            return null;
        }

        protected void onPostExecute(Object result) {
            // The button hidden by the confirmation comes back before the status is inspected, so
            // a failed save can be retried.
            btguardart.setVisibility(View.VISIBLE);

            // On "0" it returns to HomeActivityOff with timer "V", stopping location updates when
            // they were started. "1" and "excede" show their messages, and other statuses only
            // close the progress dialog.
            if (respuesta.toString().equals("0")) {
                Intent intencion = new Intent(RenovarActivityOff.this, HomeActivityOff.class);
                intencion.putExtra("vend_idvend", conf.getCodigo());
                intencion.putExtra("max", parametros.getString("max"));
                intencion.putExtra("aplicar", parametros.getString("aplicar"));
                intencion.putExtra("mensaje", "access");
                intencion.putExtra("timer", "V");
                intencion.putExtra("msjadmin","");
                intencion.putExtra("vrf", "0");
                if (aplicagps) {
                    locationHelper.stopGettingLocationUpdates();
                }
                startActivity(intencion);
                overridePendingTransition(R.layout.fade_in, R.layout.fade_out);
                finish();
            } else if (respuesta.toString().equals("1")) {
                Toast.makeText(context, "Error al Registrar la Venta", Toast.LENGTH_LONG).show();
            } else if (respuesta.toString().equals("excede")) {
                Toast.makeText(context, "El valor de la Venta Excede Saldo Inicial", Toast.LENGTH_LONG).show();
            }
            dlg.dismiss();
            super.onPostExecute(result);
        }

    }

    /**
     * loadLibs must run before the database is opened. smartpay.db in the app's database folder is
     * opened, or created, with the given key. A SQLiteException is logged and null is returned.
     */
    public SQLiteDatabase InitializeSQLCipher(String key) {
        SQLiteDatabase dbs = null;
        try {
            SQLiteDatabase.loadLibs(this);
            File databaseFile = getDatabasePath("smartpay.db");
            dbs = SQLiteDatabase.openOrCreateDatabase(databaseFile, key, null);
        } catch (SQLiteException e) {
            Log.i("", "Error msj!" + e.getCause());
        }
        return dbs;
    }

    /**
     * validarCodigo only queues the Volley request, so doInBackground ends right away and
     * onPostExecute closes the progress dialog while the answer is still pending. The outcome
     * shows later through the response listener. params are code, date, price, type and flag, in
     * that order.
     */
    private class validarws extends AsyncTask<String, Void, Object> {
        private Activity context;

        validarws(Activity context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            resp = validarCodigo(params[0],params[1],params[2],params[3],params[4]);
            return null;
        }

        protected void onPostExecute(Object result) {
            dlg.dismiss();
            super.onPostExecute(result);
        }

    }
}

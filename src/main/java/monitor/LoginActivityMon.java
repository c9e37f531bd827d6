/*
 * Runs the monitor login screen. It checks a user code and password against the local SQLCipher
 * database "smartmon.db" first. When no local row matches and the server answers a ping, it asks
 * the wsLoginMon service instead, which returns the database key and SQL batches that fill the
 * tables. After login the user picks a seller from a spinner. The continue button either finds
 * that seller locally or calls wsLoginMon1 to download the remaining tables, then opens
 * HomeActivityMon. The fields db, idusua, respf, dbkey and the visibility of the two buttons are
 * shared by the click handlers and Volley callbacks, so the login step must run before the
 * continue step. A menu can also empty the tables, or copy the database to external storage and
 * upload it by FTP.
 */
package monitor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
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
import com.lorvalix.Configuracion;
import com.lorvalix.MainActivity;
import com.lorvalix.R;
import com.lorvalix.VolleyS;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All login state lives in fields of this activity, not in method locals, because the button
 * listeners, the Volley callbacks and the AsyncTasks each read and write it at different times.
 */
public class LoginActivityMon extends ActionBarActivity {
    private static final int RECOGNIZE_SPEECH_ACTIVITY = 1;
    /**
     * Spinner adapter of seller names. The first entry added is the placeholder "Seleccione...",
     * which the continue handler treats as no choice. Entries are appended by both the offline and
     * online login paths.
     */
    ArrayAdapter<String> arrayvend;
    private EditText username, password;
    private TextView txtusername, txtpassword, txtvendedores;
    /**
     * Encrypted database handle. Each handler that needs it reopens it through InitializeSQL or
     * InitializeSQLCipher instead of keeping one open from onCreate.
     */
    private SQLiteDatabase db;
    private DbgestionMon dbgestion;
    private Spinner spvend;
    private ImageView image;
    private TextView tvadvertencia;
    /**
     * One custom centered toast is reused for every status message. Callers set image and
     * tvadvertencia first and then call show, so the icon and text always come from the last
     * caller.
     */
    private Toast advertencia;
    private Button btlogin, btcontinuar;
    private VolleyS volley;
    private Context context;
    protected RequestQueue fRequestQueue;
    private ProgressDialog dlg;
    /**
     * Device id sent to the login service and compared with usua_imei on the offline path.
     * onCreate fills it from the telephony service, or with a UUID built from Build fields when
     * that gives nothing.
     */
    private String imei = "";
    private JSONObject jsonObject;
    private Configuracion conf;
    /**
     * Upload result. cargaFtp writes it on its background thread and reads it in onPostExecute on
     * the UI thread.
     */
    private boolean resp;
    /**
     * Strings passed between the web-service callbacks, the menu and the HomeActivityMon intents.
     * respf is the server's Mensaje, replaced by "falloinsert" when a batch insert fails. dbkey is
     * the database key. bdbck is the remote backup name, and dbruta is the local backup path read
     * by the FTP task.
     */
    private String respf, bdbck, dbkey, msj, max, msjadmin, aplicar, idusua, dbruta;
    private Cursor datosreset = null;
    /**
     * Set to true once a local user or seller row is found. Both click handlers require it,
     * together with a positive row count, before opening the home screen.
     */
    boolean continuar = false;
    ProgressDialog dialogmsj = null;
    /**
     * Spinner selection split on "->". Index 0 is matched against usua_idvend and index 1 is sent
     * as the seller extra. For an entry "12->North", index 0 is "12" and index 1 is "North".
     */
    String[] arrayvendedores;
    /**
     * ftpConnect creates a new client here, and ftpUpload and ftpDisconnect then use it.
     * ftpConnect must therefore run first in the same task.
     */
    public FTPClient mFTPClient = null;
    private JSONArray array = null;
    /**
     * Confirmation dialog built once in onCreate and shown by the menu item with id 1.
     */
    AlertDialog.Builder dlgdel;

    // *Override onCreate
    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loginmon);

        ActionBar actionbar = getSupportActionBar();

        actionbar.setIcon(R.mipmap.barra);
        actionbar.setDisplayUseLogoEnabled(true);
        actionbar.setDisplayShowHomeEnabled(true);
        // Html.fromHtml turns the markup into styled text, so the subtitle keeps the font color
        // given inside the string.
        actionbar.setSubtitle(Html.fromHtml("<font color='#250054'>Ingreso Sistema Monitor</font>"));

        // The toast view is inflated once. image and tvadvertencia keep references into it, so
        // later code only swaps the icon and text before calling advertencia.show.
        LayoutInflater inflater = LayoutInflater.from(this);
        // GETING _layout.xml layout for Toast
        View layout = inflater.inflate(R.layout.toast_layout,
                null);
        // Geting _layout.xml layout root(Linear Layout)
        View layout_root = (View) layout.findViewById(R.id.toast_layout_root);
        // Geting ImageView in layout.xml layout
        image = (ImageView) layout.findViewById(R.id.image);
        // Geting TextView in layout.xml layout
        tvadvertencia = (TextView) layout.findViewById(R.id.text);

        // Creating Toast Time for Long Time
        advertencia = new Toast(this);
        // Seting Toast Gravity to Center
        int offsetXForToast = 0;
        int offsetYForToast = 0;
        advertencia.setGravity(android.view.Gravity.CENTER_VERTICAL, offsetXForToast, offsetYForToast);
        // This second setGravity replaces the CENTER_VERTICAL set just before it, so the toast
        // ends up centered both ways with no offset.
        advertencia.setGravity(android.view.Gravity.CENTER, offsetXForToast, offsetYForToast);
        // Setting Toast Display Time
        advertencia.setDuration(Toast.LENGTH_LONG);
        // Seting _layout.xml layout to Toast object
        advertencia.setView(layout_root);

        // Shared Volley singleton built on the application context. Its queue is cached in
        // fRequestQueue, and addToQueue fetches it again if the field is null.
        volley = VolleyS.getInstance(getApplicationContext());
        fRequestQueue = volley.getRequestQueue();
        actionbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#c0c0c0")));

        TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // context must be set before any listener uses it for progress dialogs and toasts. Both
        // Login and Sincronizar read it from their callbacks.
        context = this;
        try {
            // Sin permiso no se lee el id del telefono: se usa el id construido con Build
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                // getDeviceId may return null or throw on some devices. The null and empty check
                // below covers both cases, because the catch leaves imei at its initial empty
                // string.
                imei = TelephonyMgr.getDeviceId();
            }
        } catch (Exception e) {
            // A failure here leaves imei empty, so the Build-based fallback below runs.
            Log.i("", "Error emei!" + e.getMessage());
        }

        if (imei == null || imei.isEmpty()) {
            // The fallback id string is "35" followed by twelve digits. Each digit is the length
            // of one Build field modulo 10. For example, a MODEL of 13 characters gives the digit
            // 3, and a USER of 7 gives 7.
            String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) + (Build.USER.length() % 10);
            String serial = Build.getRadioVersion();
            // The UUID uses the string's hashCode as its high 64 bits and the radio version's hash
            // as its low 64 bits. Objects.hashCode gives 0 when the radio version is null. Both
            // int hashes are widened to long, so the same device fields always give the same id
            // string.
            UUID deviceUuid = new UUID(m_szDevIDShort.hashCode(), Objects.hashCode(serial));
            imei = deviceUuid.toString();
        }

        btlogin          = (Button) findViewById(R.id.btlogin);
        btcontinuar          = (Button) findViewById(R.id.btcontinuar);
        conf            = new Configuracion(this);
        username        = (EditText) findViewById(R.id.username);
        password        = (EditText) findViewById(R.id.password);
        txtusername     = (TextView) findViewById(R.id.txtusername);
        txtpassword     = (TextView) findViewById(R.id.txtpassword);
        txtvendedores   = (TextView) findViewById(R.id.txtvendedores);
        spvend          = (Spinner)  findViewById(R.id.vendedores);
        // The adapter starts empty. It is attached to spvend only after a successful login, just
        // before the names are added.
        arrayvend=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        dbgestion       = new DbgestionMon();

        // Looks up the platform's own action_bar_title view id. getIdentifier returns 0 when no
        // such id exists, and then the color change is skipped.
        int action_bar_title = Resources.getSystem().getIdentifier("action_bar_title" , "id", "android");
        if(action_bar_title>0) {
            // The view with that id may not be part of this layout, so findViewById can return
            // null and is checked before the color is set.
            TextView ActionBarTitle = (TextView) findViewById(action_bar_title);
            if (ActionBarTitle != null) {
                ActionBarTitle.setTextColor(Color.WHITE);
            }
        }

        //************************  Dialogo Borrar Base datos ***********************************//

        dlgdel = new AlertDialog.Builder(this);
        dlgdel.setTitle("Advertencia");
        dlgdel.setMessage("¿ Esta seguro de Eliminar la Base de Datos ?");
        dlgdel.setCancelable(false);
        dlgdel.setIcon(R.drawable.alert);
        // Opens the database with the key stored by an earlier online login and deletes all rows
        // from the ten Mon tables. The file and its schema stay in place, so a later login still
        // finds databaseFile present.
        dlgdel.setPositiveButton("Eliminar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                db = InitializeSQL(conf.getDbkey());
                dbgestion.insert(db, "delete from gen_sincroMon");
                dbgestion.insert(db, "delete from gen_vendedoresMon");
                dbgestion.insert(db, "delete from gen_monitorMon");
                dbgestion.insert(db, "delete from gen_usuarioMon");
                dbgestion.insert(db, "delete from gen_clientesMon");
                dbgestion.insert(db, "delete from gen_ventasMon");
                dbgestion.insert(db, "delete from gen_cuotasMon");
                dbgestion.insert(db, "delete from gen_productosMon");
                dbgestion.insert(db, "delete from gen_saldosMon");
                dbgestion.insert(db, "delete from gen_documentosMon");

                // The success toast is shown after the ten delete statements without reading what
                // dbgestion.insert returned for them.
                image.setImageResource(R.drawable.ok);
                tvadvertencia.setText("Base de Datos Borrada Correctamente");
                advertencia.show();
            }
        });
        dlgdel.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    // *Crear el Menu para Enviar BD y Resetear BD
    private void CrearMenu(Menu menu) {
        // Item ids 0, 1 and 2 are the cases onOptionsItemSelected switches on. Only "Resumen" is
        // always shown in the bar. The other two carry only SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW,
        // which has no if-room or always flag, so they go to the overflow menu.
        MenuItem mnu1 = menu.add(0, 0, 0, "Resumen");
        {
            mnu1.setIcon(R.drawable.regresar);
            mnu1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        MenuItem mnu2 = menu.add(0, 1, 1, "Eliminar Base de Datos");
        {
            mnu2.setIcon(R.drawable.salir);
            mnu2.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }
        MenuItem mnu3 = menu.add(0, 2, 2, "Enviar Base de Datos");
        {
            mnu3.setIcon(R.drawable.salir);
            mnu3.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }
    }


    /**
     * Opens or creates smartmon.db with the key the server just sent, then runs
     * dbgestion.crearEsquema on it. loadLibs loads SQLCipher's native libraries and must run
     * before any open. On a SQLiteException, for example when an existing file was encrypted with
     * another key, the error is only logged and null is returned.
     */
    public SQLiteDatabase InitializeSQLCipher(String passSQL) {
        SQLiteDatabase base = null;
        try {
            SQLiteDatabase.loadLibs(this);
            File databaseFile = getDatabasePath("smartmon.db");
            // When the file is missing, mkdirs creates the databases directory and also a
            // directory at the file's own path. delete removes that last directory and leaves the
            // parent in place, so openOrCreateDatabase can create the file there.
            if (!databaseFile.exists()) {
                databaseFile.mkdirs();
                databaseFile.delete();
            }
            base = SQLiteDatabase.openOrCreateDatabase(databaseFile, passSQL, null);
            dbgestion.crearEsquema(base);
        } catch (SQLiteException error) {
            Log.i("", "Error msj!" + error.getCause());
        }

        return base;
    }

    // *Instanciar un BD encriptada
    // *pasSQL = Clave
    public SQLiteDatabase InitializeSQL(String passSQL) {
        // Same open as InitializeSQLCipher, but it neither prepares the directory nor builds the
        // schema. It expects the file and tables an online login already created, which is why the
        // click handlers check databaseFile.exists() before calling it. A SQLiteException gives
        // null after logging.
        SQLiteDatabase base = null;
        try {
            SQLiteDatabase.loadLibs(this);
            File databaseFile = getDatabasePath("smartmon.db");
            base = SQLiteDatabase.openOrCreateDatabase(databaseFile, passSQL, null);
        } catch (SQLiteException error) {
            Log.i("", "Error msj!" + error.getCause());
        }

        return base;
    }

    // *Comprobar si la Fecha del Telefono es anterior a fecven
    private boolean getDatePhone(String fecven) throws ParseException {
        // Returns true only when today's date is strictly before fecven. Both sides are reduced to
        // yyyy-MM-dd, so the time of day is ignored: an account whose fecven is today is refused,
        // and one expiring tomorrow passes. A fecven in another format throws ParseException to
        // the caller.
        java.util.Date sDate = new GregorianCalendar().getTime();
        Date currentDate = null;
        Date expirationDate = null;
        boolean execute=false;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Formatting and then parsing truncates the current moment to midnight in the default time
        // zone, so before and after compare whole days.
        currentDate = sdf.parse(sdf.format(sDate));
        expirationDate = sdf.parse(fecven);
        // When both days are equal, neither branch runs and execute stays false. That is why the
        // expiry day itself counts as expired.
        if (currentDate.before(expirationDate)) {
            execute = true;
        } else if (currentDate.after(expirationDate)) {
            execute = false;
        }
        return execute;
    }

    // *Override onCreateOptionsMenu
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The two button listeners are attached here instead of onCreate, so the buttons respond
        // only after the system has asked for the options menu.
        CrearMenu(menu);

        try {
            //*Boton Entrar
            btlogin.setOnClickListener(new View.OnClickListener() {
                // Login click. It hides the button to stop repeated taps, tries the local database
                // first, and falls back to the server only when the local query returns no row or
                // the file does not exist yet.
                public void onClick(View v) {
                    int contar = 0;
                    btlogin.setVisibility(View.GONE);
                    // Both fields must be non-blank after trimming. Comparing with "" through
                    // equalsIgnoreCase is simply an emptiness test here.
                    if (!username.getText().toString().trim().equalsIgnoreCase("") && !password.getText().toString().trim().equalsIgnoreCase("")) {
                        File databaseFile = getDatabasePath("smartmon.db");
                        Cursor l = null;
                        if (databaseFile.exists()) {
                            db = InitializeSQL(conf.getDbkey());
                            // The stored usua_clave is the MD5 hex of the password, so the typed
                            // password is hashed before comparing. Quotes in the user code are
                            // doubled so they stay inside the SQL string literal.
                            l = dbgestion.getData(db, "select * from gen_usuarioMon where usua_clave='" + convertPassMd5(password.getText().toString()) + "' and usua_codigo='" + username.getText().toString().replace("'", "''") + "'");
                            // On a match the cursor stays open on its first row because the checks
                            // below read from it. Without a match it is closed here and l keeps
                            // pointing at the closed cursor.
                            if (l.moveToFirst()) {
                                contar = l.getCount();
                                idusua = l.getString(l.getColumnIndex("usua_idusua"));
                                continuar = true;
                            } else {
                                l.close();
                            }
                        }
                        // contar is above zero only when the query run just now returned a row.
                        // Together with continuar, it chooses between the local checks and the
                        // online login.
                        if (contar > 0 && continuar) {
                            boolean fechalogin = false;
                            try {
                                // A ParseException from getDatePhone is printed and leaves
                                // fechalogin false. The chain below then reports the account as
                                // expired.
                                fechalogin = getDatePhone(l.getString(l.getColumnIndex("usua_fecven")));
                            } catch (ParseException e1) {
                                e1.printStackTrace();
                            }
                            if (!username.getText().toString().trim().equalsIgnoreCase("")) {
                                // Access needs five things at once: the same MD5 password, the
                                // same user code, a matching device id, an unexpired date, and a
                                // status other than "I". When any check fails, the else-if chain
                                // below reports only the first failing reason, in the order
                                // password, device, date, status.
                                if (l.getString(l.getColumnIndex("usua_clave")).equals(convertPassMd5(password.getText().toString())) && l.getString(l.getColumnIndex("usua_codigo")).equals(username.getText().toString()) && l.getString(l.getColumnIndex("usua_imei")).equals(imei) && fechalogin && !l.getString(l.getColumnIndex("usua_estado")).equals("I")) {
                                    // Looks for any user of the same company, usua_idempr, that
                                    // already has a seller assigned. If one exists, the seller
                                    // picker is skipped and that row's usua_idvend becomes the
                                    // stored code.
                                    Cursor vendedor = dbgestion.getData(db, "select * from gen_usuarioMon where usua_idvend is not null and usua_idempr=" + l.getString(l.getColumnIndex("usua_idempr")).toString());
                                    if(vendedor.moveToFirst()){
                                        conf.setCodigo(vendedor.getString(vendedor.getColumnIndex("usua_idvend")));
                                        // This offline path has no server reply, so the extras are
                                        // fixed placeholders. max is put as the int 0 here, while
                                        // the other paths put a String. A Bundle returns each
                                        // value only under its stored type.
                                        Intent i = new Intent(LoginActivityMon.this, HomeActivityMon.class);
                                        i.putExtra("mensaje", "access");
                                        i.putExtra("max", 0);
                                        i.putExtra("idusua", idusua);
                                        i.putExtra("msjadmin", "");
                                        i.putExtra("aplicar", "");
                                        i.putExtra("timer", "");
                                        i.putExtra("vendedor", "");
                                        i.putExtra("dbkey", "");
                                        i.putExtra("vrf", 0);
                                        startActivity(i);
                                        overridePendingTransition(R.layout.fade_in, R.layout.fade_out);
                                        // finish removes the login screen from the back stack, so
                                        // pressing back on the home screen does not return here.
                                        finish();
                                    }else{
                                        // No company user has a seller yet. The spinner is filled
                                        // with this user's sellers from gen_vendedoresMon, and the
                                        // credential fields are swapped for the picker and the
                                        // continue button.
                                        spvend.setAdapter(arrayvend);
                                        arrayvend.add("Seleccione...");
                                        // idusua is concatenated unquoted, so it is matched as a
                                        // number against vend_idusua.
                                        Cursor vendedores = dbgestion.getData(db, "select * from gen_vendedoresMon where vend_idusua=" + idusua + " ");
                                        if(vendedores.moveToFirst()){
                                            do{
                                                arrayvend.add(vendedores.getString(vendedores.getColumnIndex("vend_nombres")));
                                            }while (vendedores.moveToNext());
                                        }
                                        vendedores.close();
                                        arrayvend.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                        msj = "Inicio Sesion Correcta";
                                        txtusername.setVisibility(View.GONE);
                                        txtpassword.setVisibility(View.GONE);
                                        username.setVisibility(View.GONE);
                                        password.setVisibility(View.GONE);
                                        txtvendedores.setVisibility(View.VISIBLE);
                                        spvend.setVisibility(View.VISIBLE);
                                        btcontinuar.setVisibility(View.VISIBLE);
                                        btlogin.setVisibility(View.GONE);
                                    }
                                } else if (!l.getString(l.getColumnIndex("usua_clave")).equals(convertPassMd5(password.getText().toString()))) {
                                    image.setImageResource(R.drawable.alert);
                                    msj = "Codigo Incorrecto";
                                    username.setText("");
                                    btlogin.setVisibility(View.VISIBLE);
                                } else if (!l.getString(l.getColumnIndex("usua_imei")).equals(imei)) {
                                    image.setImageResource(R.drawable.alert);
                                    msj = "Dispositivo no Permitido";
                                    username.setText("");
                                    btlogin.setVisibility(View.VISIBLE);
                                } else if (fechalogin==false) {
                                    image.setImageResource(R.drawable.alert);
                                    msj = "Su Cuenta Expiro!!";
                                    username.setText("");
                                    btlogin.setVisibility(View.VISIBLE);
                                } else if (l.getString(l.getColumnIndex("usua_estado")).equals("I")) {
                                    image.setImageResource(R.drawable.alert);
                                    msj = "Sistema Inactivo!!";
                                    username.setText("");
                                    btlogin.setVisibility(View.VISIBLE);
                                }
                                // msj holds whatever text the matching branch set. If no branch
                                // matched, it keeps the value from an earlier attempt.
                                tvadvertencia.setText(msj);
                                advertencia.show();
                            } else {
                                image.setImageResource(R.drawable.alert);
                                tvadvertencia.setText("Ingrese Codigo!!!");
                                advertencia.show();
                            }
                            // Closes the cursor that the local match left open at its first row.
                            l.close();
                        } else {
                            // Online path. checkNetworkStatus only reports that some interface is
                            // connected, so the Online task then fetches the ping URL to confirm
                            // the server itself answers.
                            if (checkNetworkStatus(LoginActivityMon.this)) {
                                if (!username.getText().toString().trim().equalsIgnoreCase("")) {
                                    Boolean resultado = false;
                                    Online testeo = new Online(LoginActivityMon.this);
                                    try {
                                        // get blocks the UI thread for up to three seconds while
                                        // the ping runs in the background. A timeout, an
                                        // interruption or any task failure is caught and leaves
                                        // resultado false.
                                        resultado = testeo.execute().get(3, TimeUnit.SECONDS);
                                    } catch (Exception e) {
                                        System.out.println("error" + e.toString());
                                    }
                                    if (resultado) {
                                        // The progress dialog is stored in dlg so that Login's
                                        // response and error listeners can dismiss it once the
                                        // request completes.
                                        dlg = ProgressDialog.show(context, "", "Sincronizando Datos...");
                                        // Login only queues the request and returns at once. The
                                        // login outcome arrives later in its Volley callbacks,
                                        // which change the views.
                                        Login();
                                    } else {
                                        image.setImageResource(R.drawable.offline);
                                        tvadvertencia.setText("Sin Acceso a Internet");
                                        advertencia.show();
                                        btlogin.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    image.setImageResource(R.drawable.alert);
                                    tvadvertencia.setText("Ingrese Codigo!!!");
                                    advertencia.show();
                                    btlogin.setVisibility(View.VISIBLE);
                                }
                            } else {
                                image.setImageResource(R.drawable.offline);
                                tvadvertencia.setText("Sin Acceso a Internet");
                                advertencia.show();
                                btlogin.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        image.setImageResource(R.drawable.alert);
                        tvadvertencia.setText("Ingrese Codigo!!!");
                        advertencia.show();
                        btlogin.setVisibility(View.VISIBLE);
                    }
                }
            });

            //*Boton Continuar
            btcontinuar.setOnClickListener(new View.OnClickListener() {
                // Continue click. It reads the chosen spinner entry and looks up a local user
                // whose usua_idvend equals the part before "->". A hit opens the home screen at
                // once. Otherwise the server is asked to sync that seller, provided a real seller
                // is chosen and the server answers the ping.
                public void onClick(View v) {
                    btcontinuar.setVisibility(View.GONE);
                    int contar = 0;
                    File databaseFile = getDatabasePath("smartmon.db");
                    if (databaseFile.exists()) {
                        db = InitializeSQL(conf.getDbkey());
                        // Each click splits the current spinner selection again, so
                        // arrayvendedores always reflects what is chosen at the moment of the tap.
                        arrayvendedores = spvend.getSelectedItem().toString().split("->");
                        Cursor l = dbgestion.getData(db, "select * from gen_usuarioMon where usua_idvend='" + arrayvendedores[0] + "'");
                        if (l.moveToFirst()) {
                            contar = l.getCount();
                            idusua = l.getString(l.getColumnIndex("usua_idusua"));
                            continuar=true;
                        }
                    }
                    if(contar>0 && continuar){
                        msj = "Inicio Sesion Correcta";
                        image.setImageResource(R.drawable.ok);
                        Intent i = new Intent(LoginActivityMon.this, HomeActivityMon.class);
                        // respf and dbkey hold whatever the last server reply left in them. They
                        // stay null when the user logged in on the offline path.
                        i.putExtra("mensaje", respf);
                        i.putExtra("max", "");
                        i.putExtra("msjadmin", "");
                        i.putExtra("aplicar", "");
                        i.putExtra("timer", "");
                        i.putExtra("vendedor", arrayvendedores[1]);
                        i.putExtra("dbkey", dbkey);
                        i.putExtra("vrf", 0);
                        startActivity(i);
                        overridePendingTransition(R.layout.fade_in, R.layout.fade_out);
                        finish();
                    }else{
                        btcontinuar.setVisibility(View.GONE);
                        // The placeholder entry counts as no choice, so the sync request is never
                        // sent for it.
                        if (!spvend.getSelectedItem().toString().trim().equalsIgnoreCase("Seleccione...")) {
                            if (checkNetworkStatus(LoginActivityMon.this)) {
                                Boolean resultado = false;
                                Online testeo = new Online(LoginActivityMon.this);
                                try {
                                    resultado = testeo.execute().get(3, TimeUnit.SECONDS);
                                } catch (Exception e) {
                                    System.out.println("error" + e.toString());
                                }
                                if (resultado) {
                                    // dlg is dismissed by Sincronizar's listeners, or by its own
                                    // offline branch when the network check fails there.
                                    dlg = ProgressDialog.show(context, "", "Procesando la Solicitud");
                                    Sincronizar();
                                } else {
                                    image.setImageResource(R.drawable.offline);
                                    tvadvertencia.setText("Sin Acceso a Internet");
                                    advertencia.show();
                                    btcontinuar.setVisibility(View.VISIBLE);
                                }
                            }else{
                                // This branch uses a plain system toast rather than the custom
                                // advertencia toast.
                                Toast.makeText(LoginActivityMon.this, "Sin Acceso a Internet", Toast.LENGTH_LONG).show();
                                btcontinuar.setVisibility(View.VISIBLE);
                            }
                        }else{
                            Toast.makeText(LoginActivityMon.this, "Seleccione un Vendedor!!!", Toast.LENGTH_LONG).show();
                            btcontinuar.setVisibility(View.VISIBLE);
                        }
                    }

                }

            });
        } catch (Exception error) {
            Log.i("", "Error msj!" + error.getCause());
        }

        return true;
    }

    // *Encriptar en MD5 la password
    public static String convertPassMd5(String pass) {
        String password = null;
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(pass.getBytes(), 0, pass.length());
            pass = new BigInteger(1, md.digest()).toString(16);
            password = pass;
            while (password.length() < 32) {
                password = "0" + password;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return password;
    }

    // *Override OnOptionsItemSelected (onClick en el menu)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }

        // The cases match the ids given in CrearMenu: 0 returns to MainActivity, 1 shows the
        // delete confirmation, and 2 copies the database and uploads it. Any other id goes to the
        // superclass.
        switch (item.getItemId()) {
            case 0:
                startActivity(new Intent(LoginActivityMon.this, MainActivity.class));
                finish();
                return (true);
            case 1:
                dlgdel.show();
                return (true);
            case 2:
                LayoutInflater li = LayoutInflater.from(context);
                View promptsView = li.inflate(R.layout.alerta, null);
                final EditText clave = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
                // The code field is prefilled and disabled, so the user cannot clear it and the
                // non-empty check in the Enviar handler passes.
                clave.setText("0000");
                clave.setEnabled(false);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setView(promptsView);
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("Enviar",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (!clave.getText().toString().trim().equalsIgnoreCase("")) {
                                            db = InitializeSQL(conf.getDbkey());
                                            // The upload runs only if gen_usuarioMon has at least
                                            // one row and gen_saldosMon has one too. The first
                                            // saldos row's sald_idvend and sald_fecha name both
                                            // the local copy and the remote file.
                                            datosreset = dbgestion.getData(db, "select * from gen_usuarioMon");
                                            if (datosreset.moveToFirst()) {
                                                if (getDatabasePath("smartmon.db").exists()) {
                                                    String NombreBD = getDatabasePath("smartmon.db").getPath();
                                                    Cursor backup = dbgestion.getData(db, "select * from gen_saldosMon");
                                                    if (backup.moveToFirst()) {
                                                        // bdbck keeps the hyphens of sald_fecha, while
                                                        // BD_backup strips them for the local path. For a
                                                        // seller 7 and a date with hyphens, the remote name
                                                        // keeps them and the local file does not.
                                                        bdbck="smartmonbck"+backup.getString(backup.getColumnIndex("sald_idvend"))+"_"+backup.getString(backup.getColumnIndex("sald_fecha"))+".db";
                                                        try {
                                                            // An IOException from the copy is only logged. The
                                                            // check below still decides whether the upload
                                                            // starts, using whatever dbruta holds.
                                                            dbruta = BD_backup(NombreBD, backup.getString(backup.getColumnIndex("sald_fecha")),backup.getString(backup.getColumnIndex("sald_idvend")));
                                                        } catch (IOException e) {
                                                            Log.i("", "Error msj!" + e.getCause());
                                                        }
                                                        if(checkNetworkStatus(LoginActivityMon.this)){
                                                            // Shown before the task starts. It is dismissed in
                                                            // cargaFtp.onPostExecute, whatever the upload
                                                            // result.
                                                            dialogmsj = ProgressDialog.show(LoginActivityMon.this, "", "Cargando Archivo...", true);
                                                            cargaFtp subir = new cargaFtp(LoginActivityMon.this);
                                                            // The FTP work runs on the AsyncTask's worker
                                                            // thread, because network calls on the main thread
                                                            // are rejected by Android.
                                                            subir.execute();
                                                        }else {
                                                            image.setImageResource(R.drawable.offline);
                                                            tvadvertencia.setText("Sin Acceso a Internet");
                                                            advertencia.show();
                                                        }
                                                    }
                                                    backup.close();
                                                }
                                                datosreset.close();
                                            }
                                        } else {
                                            image.setImageResource(R.drawable.alert);
                                            tvadvertencia.setText("Ingrese Codigo!!!");
                                            advertencia.show();
                                            btlogin.setVisibility(View.VISIBLE);
                                        }
                                    }
                                })
                        .setNegativeButton("Cancelar",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
                return (true);
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    // *Desconectar las sesiones FTP
    public boolean ftpDisconnect() {
        // logout comes before disconnect so the server ends the session first. Any exception,
        // including a NullPointerException when ftpConnect never created a client, is logged and
        // gives false.
        try {
            mFTPClient.logout();
            mFTPClient.disconnect();

            return true;
        } catch (Exception e) {
            Log.d("", "Error occurred while disconnecting from ftp server.");
        }

        return false;
    }

    // *Subir File por FTP
    public boolean ftpUpload(String srcFilePath, String desFileName,
                             String desDirectory) {
        // storeFile returns whether the server accepted the transfer. It writes to desFileName
        // relative to the server's current working directory. An exception, such as a missing
        // local file or an unconnected client, is logged and leaves status false.
        boolean status = false;
        try {

            FileInputStream srcFileStream = new FileInputStream(srcFilePath);
            status = mFTPClient.storeFile(desFileName, srcFileStream);
            srcFileStream.close();
            return status;
        } catch (Exception e) {
            Log.d("", "upload failed");
        }

        return status;
    }

    // *Copiar la BD como Backup en el almacenamiento externo
    // *NombreBD= Ruta BD
    public static String BD_backup(String NombreBD,String fecha,String idvend) throws IOException {
        // Removes the hyphens from fecha, then copies the database file in 1 KB chunks to
        // smartmonbck<idvend>_<fecha>.db at the root of external storage, replacing any file of
        // that name. It returns that path. An IOException from opening or copying goes to the
        // caller.
        fecha=fecha.replace("-", "");
        File bd_origen = new File(NombreBD);
        FileInputStream streamland = new FileInputStream(bd_origen);
        String ruta="";
        ruta = Environment.getExternalStorageDirectory()
                + "/smartmonbck" + idvend + "_" + fecha + ".db";
        OutputStream streamentrante = new FileOutputStream(ruta);
        byte[] buff = new byte[1024];
        int longitud;
        // read returns -1 at end of file, which ends the loop. Each chunk writes only longitud
        // bytes, so the last partial buffer is not padded.
        while ((longitud = streamland.read(buff)) > 0) {
            streamentrante.write(buff, 0, longitud);
        }
        streamentrante.flush();
        streamentrante.close();
        streamland.close();
        return ruta;
    }

    // *FtpConnect
    // *ftpServer = server
    // *ftpUserName = user
    // *ftpPassword = Password
    // *ftpPort = Port
    public boolean ftpConnect(String ftpServer, String ftpUserName,
                              String ftpPassword, int ftpPort) {
        // Each call creates a new FTPClient. Login is attempted only when the connect reply is a
        // positive completion. Binary type keeps the database bytes unchanged in transfer, and
        // passive mode makes the client open the data connection. The method returns the login
        // result, or false on a negative reply or any exception.
        boolean status = false;
        try {
            mFTPClient = new FTPClient();
            // connecting to the host
            mFTPClient.connect(ftpServer, ftpPort);
            // now check the reply code, if positive mean connection success
            if (FTPReply.isPositiveCompletion(mFTPClient.getReplyCode())) {
                // login using username & password
                status = mFTPClient.login(ftpUserName, ftpPassword);
                mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);
                mFTPClient.enterLocalPassiveMode();
                return status;
            }
        } catch (Exception e) {
            Log.d("", "Error: could not connect to host " + ftpServer);
        }
        return status;
    }

    // *Conectar Webservices Login
    public String Login() {
        // Posts codigo, the plain password, imei and perfil "2" to wsLoginMon.php on the
        // configured host. The reply is JSON whose status must be "200". Its Registros array's
        // first object carries Mensaje and id_usua, plus dbkey and the insert batches when access
        // is granted.
        String URL_UPDATE = conf.getUrl() + "/ws/wsLoginMon.php";
        if(checkNetworkStatus(LoginActivityMon.this)) {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_UPDATE,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                // Volley delivers responses on the main thread, so the views can
                                // be changed directly in this listener.
                                jsonObject = new JSONObject(response);

                                String estado = null;
                                try {
                                    // A missing status key leaves estado null, and the "200" test
                                    // below then treats the reply as a failure.
                                    estado = jsonObject.getString("status");
                                } catch (JSONException e) {
                                }

                                if ("200".equals(estado)) {
                                    try {
                                        array = new JSONArray(jsonObject.getString("Registros"));
                                        JSONObject data = array.getJSONObject(0);

                                        respf = data.getString("Mensaje").toString();
                                        idusua = data.getString("id_usua").toString();
                                        // The login button is shown again before the outcome is
                                        // known. The success branch hides it again when it
                                        // switches to the seller picker.
                                        btlogin.setVisibility(View.VISIBLE);
                                        msj = null;
                                        // Both "access" and "accesscierre" store the key and load
                                        // the batches. Only "access" goes on to the seller picker;
                                        // "accesscierre" ends with the sync-failure toast, because
                                        // msj stays null.
                                        if (respf.toString().trim().equals("access") || respf.toString().trim().equals("accesscierre")) {
                                            dbkey = data.getString("dbkey").toString();
                                            // The key is saved through conf before the database is
                                            // opened, so later offline logins and InitializeSQL
                                            // open the same file with it.
                                            conf.setDbkey(dbkey);
                                            File databaseFile = getDatabasePath("smartmon.db");
                                            db = InitializeSQLCipher(data.getString("dbkey").toString());
                                            // Both batches load only when insertvendedores is
                                            // non-empty. When dbgestion.insert returns "1", respf
                                            // becomes "falloinsert" and the picker is skipped.
                                            if (!data.getString("insertvendedores").toString().equals("")) {
                                                if (dbgestion.insert(db, data.getString("insertvendedores").toString()).equals("1")) {
                                                    respf = "falloinsert";
                                                }
                                                if (dbgestion.insert(db, data.getString("insertusuarios").toString()).equals("1")) {
                                                    respf = "falloinsert";
                                                }
                                            }
                                            if (respf.equals("access")) {
                                                spvend.setAdapter(arrayvend);
                                                arrayvend.add("Seleccione...");
                                                if (!data.getString("insertvendedores").toString().equals("")) {
                                                    // The server's id_usua is concatenated unquoted, so
                                                    // the seller list is filtered numerically by
                                                    // vend_idusua.
                                                    Cursor vendedor = dbgestion.getData(db, "select * from gen_vendedoresMon where vend_idusua=" + data.getString("id_usua").toString()  + " ");
                                                    if (vendedor.moveToFirst()) {
                                                        do {
                                                            arrayvend.add(vendedor.getString(vendedor.getColumnIndex("vend_nombres")));
                                                        } while (vendedor.moveToNext());
                                                    }
                                                    vendedor.close();
                                                }

                                                arrayvend.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                                msj = "Inicio Sesion Correcta";
                                                txtusername.setVisibility(View.GONE);
                                                txtpassword.setVisibility(View.GONE);
                                                username.setVisibility(View.GONE);
                                                password.setVisibility(View.GONE);
                                                txtvendedores.setVisibility(View.VISIBLE);
                                                spvend.setVisibility(View.VISIBLE);
                                                btcontinuar.setVisibility(View.VISIBLE);
                                                btlogin.setVisibility(View.GONE);
                                            } else {
                                                Toast.makeText(context, "Falla en la Sincronización Intentelo de Nuevo!!", Toast.LENGTH_LONG).show();
                                            }
                                        } else if (respf.toString().trim().equals("error_pwd")) {
                                            image.setImageResource(R.drawable.alert);
                                            msj = "Codigo Incorrecto";
                                            username.setText("");
                                            password.setText("");
                                        } else if (respf.toString().trim().equals("error_movil")) {
                                            image.setImageResource(R.drawable.alert);
                                            msj = "Dispositivo no Permitido";
                                            username.setText("");
                                            password.setText("");
                                        } else if (respf.toString().trim().equals("error_fecven")) {
                                            image.setImageResource(R.drawable.alert);
                                            msj = "Su Cuenta Expiro!!";
                                            username.setText("");
                                            password.setText("");
                                        } else if (respf.toString().trim().equals("error_login")) {
                                            image.setImageResource(R.drawable.alert);
                                            msj = "Error de Inicio Sesion!!";
                                            username.setText("");
                                            password.setText("");
                                        } else if (respf.toString().trim().equals("error_inactivo")) {
                                            image.setImageResource(R.drawable.alert);
                                            msj = "Sistema Inactivo!!";
                                            username.setText("");
                                            password.setText("");
                                        } else if (respf.toString().trim().equals("inconsistente")) {
                                            image.setImageResource(R.drawable.alert);
                                            msj = "Saldos Inconsistentes, Comuníquese con la Linea de Soporte !!";
                                            username.setText("");
                                            password.setText("");
                                        } else if (respf.toString().trim().equals("apertura")) {
                                            image.setImageResource(R.drawable.alert);
                                            msj = "Caja sin Apertura, Comuníquese con el Administrador !!";
                                            username.setText("");
                                            password.setText("");
                                        }
                                        // The dialog from the click handler is dismissed on every
                                        // way out of this response: here, in both JSONException
                                        // catches, in the non-200 branch, and in the error
                                        // listener.
                                        dlg.dismiss();
                                        // A null msj means no known Mensaje matched, which covers
                                        // "accesscierre", "falloinsert" and any unknown text. In
                                        // that case the generic failure toast is shown.
                                        if (msj != null) {
                                            tvadvertencia.setText(msj);
                                            advertencia.show();
                                        } else {
                                            Toast.makeText(context, "Falla en la Sincronización Intentelo de Nuevo!!", Toast.LENGTH_LONG).show();
                                        }
                                    } catch (JSONException e) {
                                        dlg.dismiss();
                                        btlogin.setVisibility(View.VISIBLE);
                                        Toast.makeText(context, "Falla en la Sincronización Intentelo de Nuevo!!", Toast.LENGTH_LONG).show();
                                    }
                                    // Clears the window's progress indicator. It is reached only
                                    // for a "200" reply, not when the outer JSON parse fails.
                                    onConnectionFinished();
                                } else {
                                dlg.dismiss();
                                btlogin.setVisibility(View.VISIBLE);
                                Toast.makeText(context, "Falla en la Sincronización Intentelo de Nuevo!!", Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                dlg.dismiss();
                                btlogin.setVisibility(View.VISIBLE);
                                Toast.makeText(context, "Falla en la Sincronización Intentelo de Nuevo!!", Toast.LENGTH_LONG).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError e) {
                            // Called for transport failures and HTTP errors. The button is shown
                            // again so the user can retry.
                            dlg.dismiss();
                            image.setImageResource(R.drawable.alert);
                            tvadvertencia.setText("Problemas Conexión con el Servidor!!!");
                            advertencia.show();

                            btlogin.setVisibility(View.VISIBLE);
                        }
                    }
            ) {
                // Volley calls getParams when it builds the body and form-encodes the pairs, so
                // the field values are read at send time, not when the request is created.
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("codigo", username.getText().toString());
                    params.put("pass", password.getText().toString());
                    params.put("imei", imei);
                    params.put("perfil", "2");
                    return params;
                }

                // This Content-Type matches the form-encoded body that getParams produces.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    return headers;
                }
            };
            Response.ErrorListener erroListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error.networkResponse == null && error.getClass().equals(TimeoutError.class)) {
                        System.out.println("Oops. Timeout error!");
                    }
                }
            };


            // Caching is switched off so every login attempt reaches the server instead of reusing
            // an earlier reply.
            stringRequest.setShouldCache(false);
            addToQueue(stringRequest);
        }else{
            image.setImageResource(R.drawable.offline);
            tvadvertencia.setText("Sin Acceso a Internet");
            advertencia.show();
        }
        // The result always comes through the callbacks. The returned string is always empty.
        return "";
    }

    // *Conectar Webservices Sincronizar
    public String Sincronizar() {
        // Posts the spinner text, the credentials and idusua to wsLoginMon1.php. On access it
        // loads each table's SQL batch into the database opened with the returned key, records a
        // gen_sincroMon row, and opens HomeActivityMon with the server's max, mensajeadmin and
        // aplicar.
        String URL_UPDATE = conf.getUrl() + "/ws/wsLoginMon1.php";
        if(checkNetworkStatus(LoginActivityMon.this)) {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_UPDATE,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                jsonObject = new JSONObject(response);

                                String estado = null;
                                try {
                                    estado = jsonObject.getString("status");
                                } catch (JSONException e) {
                                }

                                if ("200".equals(estado)) {
                                    try {
                                        array = new JSONArray(jsonObject.getString("Registros"));
                                        JSONObject data = array.getJSONObject(0);
                                        // idusuario is saved as the code before Mensaje is
                                        // checked, so it is stored even when access is refused.
                                        conf.setCodigo(data.getString("idusuario").toString());
                                        respf = data.getString("Mensaje").toString();
                                        msjadmin = data.getString("mensajeadmin").toString();
                                        aplicar = data.getString("aplicar").toString();
                                        if (respf.toString().trim().equals("access") || respf.toString().trim().equals("accesscierre")) {
                                            dbkey = data.getString("dbkey").toString();
                                            conf.setDbkey(dbkey);
                                            File databaseFile = getDatabasePath("smartmon.db");
                                            db = InitializeSQLCipher(data.getString("dbkey").toString());
                                            // insertusuarios always runs. The batches below are
                                            // skipped when the server sends them as empty strings.
                                            if (dbgestion.insert(db, data.getString("insertusuarios").toString()).equals("1")) {
                                                respf = "falloinsert";
                                            }
                                            // Records a sync row with the user id parsed to an
                                            // int, so it is written as a number. An idusuario of
                                            // "15" gives values ('S',15).
                                            if (dbgestion.insert(db, "insert into gen_sincroMon values ('S',"+Integer.parseInt(data.getString("idusuario").toString())+");").equals("1")) {
                                                respf = "falloinsert";
                                            }
                                            if (!data.getString("insertclientes").toString().equals("")) {
                                                if (dbgestion.insert(db, data.getString("insertclientes").toString()).equals("1")) {
                                                    respf = "falloinsert";
                                                }
                                            }
                                            if (!data.getString("insertventas").toString().equals("")) {
                                                if (dbgestion.insert(db, data.getString("insertventas").toString()).equals("1")) {
                                                    respf = "falloinsert";
                                                }
                                            }
                                            if (!data.getString("insertproductos").toString().equals("")) {
                                                if (dbgestion.insert(db, data.getString("insertproductos").toString()).equals("1")) {
                                                    respf = "falloinsert";
                                                }
                                            }
                                            if (!data.getString("insertcuotas").toString().equals("")) {
                                                if (dbgestion.insert(db, data.getString("insertcuotas").toString()).equals("1")) {
                                                    respf = "falloinsert";
                                                }
                                            }

                                            if (!data.getString("insertsaldos").toString().equals("")) {
                                                if (dbgestion.insert(db, data.getString("insertsaldos").toString()).equals("1")) {
                                                    respf = "falloinsert";
                                                }
                                            }
                                            if (!data.getString("insertdocumentos").toString().equals("")) {
                                                if (dbgestion.insert(db, data.getString("insertdocumentos").toString()).equals("1")) {
                                                    respf = "falloinsert";
                                                }
                                            }
                                            if (!data.getString("insertmonitor").toString().equals("")) {
                                                if (dbgestion.insert(db, data.getString("insertmonitor").toString()).equals("1")) {
                                                    respf = "falloinsert";
                                                }
                                            }
                                            // Any failed batch deletes the database file, so the
                                            // next login rebuilds it from the server. respf is
                                            // then no longer an access value, so the failure toast
                                            // is shown below.
                                            if (respf.equals("falloinsert")) {
                                                databaseFile.delete();
                                            }
                                            db.close();
                                        }
                                        // max is read for every Mensaje, after the inserts. If the
                                        // key is missing, a JSONException jumps to the catch
                                        // below.
                                        max = data.getString("max").toString();
                                        btcontinuar.setVisibility(View.VISIBLE);
                                        msj = null;
                                        if (respf.toString().trim().equals("access") || respf.toString().trim().equals("accesscierre")) {
                                            msj = "Inicio Sesion Correcta";
                                            image.setImageResource(R.drawable.ok);
                                            Intent i = new Intent(LoginActivityMon.this, HomeActivityMon.class);
                                            i.putExtra("mensaje", respf);
                                            i.putExtra("max", max);
                                            i.putExtra("idusua", idusua);
                                            i.putExtra("msjadmin", msjadmin);
                                            i.putExtra("aplicar", aplicar);
                                            i.putExtra("timer", "");
                                            // Here the full spinner text is sent as vendedor,
                                            // including the "->" part, unlike the local continue
                                            // path, which sends only index 1.
                                            i.putExtra("vendedor", spvend.getSelectedItem().toString());
                                            i.putExtra("dbkey", dbkey);
                                            i.putExtra("vrf", 0);
                                            startActivity(i);
                                            overridePendingTransition(R.layout.fade_in, R.layout.fade_out);
                                            finish();
                                        } else {
                                            Toast.makeText(context, "Falla en la Sincronización Intentelo de Nuevo!!", Toast.LENGTH_LONG).show();
                                        }
                                        // dlg is dismissed in both outcomes, after the intent has
                                        // been started or the failure toast shown.
                                        dlg.dismiss();
                                    } catch (JSONException e) {
                                        dlg.dismiss();
                                        btcontinuar.setVisibility(View.VISIBLE);
                                        Toast.makeText(context, "Falla en la Sincronización Intentelo de Nuevo!!", Toast.LENGTH_LONG).show();
                                    }
                                    onConnectionFinished();
                                } else {
                                dlg.dismiss();
                                btcontinuar.setVisibility(View.VISIBLE);
                                Toast.makeText(context, "Falla en la Sincronización Intentelo de Nuevo!!", Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                dlg.dismiss();
                                btcontinuar.setVisibility(View.VISIBLE);
                                Toast.makeText(context, "Falla en la Sincronización Intentelo de Nuevo!!", Toast.LENGTH_LONG).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError e) {
                            // A transport or HTTP failure brings back the continue button so the
                            // seller can be resubmitted.
                            dlg.dismiss();
                            image.setImageResource(R.drawable.alert);
                            tvadvertencia.setText("Problemas Conexión con el Servidor!!!");
                            advertencia.show();
                            btcontinuar.setVisibility(View.VISIBLE);
                        }
                    }
            ) {
                // The spinner text, the credentials and idusua are read when Volley builds the
                // body, so the values at send time are what the server receives.
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("codigovend", spvend.getSelectedItem().toString());
                    params.put("username", username.getText().toString());
                    params.put("pass", password.getText().toString());
                    params.put("idusua",idusua);
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    return headers;
                }
            };
            Response.ErrorListener erroListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error.networkResponse == null && error.getClass().equals(TimeoutError.class)) {
                        dlg.dismiss();
                        System.out.println("Oops. Timeout error!");
                    }
                }
            };


            stringRequest.setShouldCache(false);
            addToQueue(stringRequest);
        }else{
            // Unlike Login, this offline branch dismisses dlg, because the continue handler shows
            // it before calling Sincronizar.
            dlg.dismiss();
            image.setImageResource(R.drawable.offline);
            tvadvertencia.setText("Sin Acceso a Internet");
            advertencia.show();
        }
        return "";
    }

    // *Funciones volley
    public void addToQueue(Request request) {
        // Tags the request with this activity, which is the object RequestQueue.cancelAll(Object)
        // matches against. It sets a socket timeout of 20 * 60000 ms, which is 1,200,000 ms or
        // twenty minutes, with Volley's default retry count and backoff. It then turns on the
        // progress indicator before queuing.
        if (request != null) {
            request.setTag(this);
            if (fRequestQueue == null)
                fRequestQueue = volley.getRequestQueue();
            request.setRetryPolicy(new DefaultRetryPolicy(
                    20 * 60000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            onPreStartConnection();
            fRequestQueue.add(request);
        }
    }

    public void onPreStartConnection() {

        // Shows the window's indeterminate progress indicator. onConnectionFinished hides it after
        // a "200" reply.
        setProgressBarIndeterminateVisibility(true);
    }

    public void onConnectionFinished() {

        setProgressBarIndeterminateVisibility(false);
    }

    public void onConnectionFailed(String error) {
        setProgressBarIndeterminateVisibility(false);
        System.out.println("error ");

    }

    // *Verificar la Conexion
    public boolean checkNetworkStatus(Context ctx) {
        // Returns true when any interface reports CONNECTED, and false for an empty list. It says
        // nothing about reaching the server, which is why the Online task pings as well.
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] info = cm.getAllNetworkInfo();
        boolean conectado = false;
        for (int i = 0; i < info.length; i++) {
            if (info[i].getState() == NetworkInfo.State.CONNECTED)
                conectado = true;
        }
        return conectado;
    }

    // *Convertir URL a String
    public static String getContents(String path){
        // Fetches the URL with 3-second connect and read timeouts and returns the body. A
        // malformed URL or any IO failure is printed and gives an empty string, which the Online
        // task treats as unreachable.
        URL url = null;
        String response = "";
        try {
            url = new URL(path);
            URLConnection con = url.openConnection();
            con.setConnectTimeout(3000);
            con.setReadTimeout(3000);
            InputStream in = con.getInputStream();
            response = convertStreamToString(in);
        }catch (MalformedURLException exc) {
            System.out.println("MALFORMED URL EXCEPTION");
        } catch (IOException e) {
            System.out.println("MALFORMED URL EXCEPTION");
        }
        return response;
    }

    // *Convertir el InputStream en String para verificar el ping
    private static String convertStreamToString(InputStream is) throws UnsupportedEncodingException {
        // readLine strips line endings and append adds none, so a body of "10" followed by a
        // newline becomes "10", which is what Online compares against. The stream is closed in
        // finally, and a read error keeps whatever text was read before it.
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
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    // *AsynTask para poder Sincronizar encontrar el ping del servidor
    public class Online extends AsyncTask<Void, Void, Boolean> {
        private Activity context;

        Online(Activity context){
            this.context = context;
        }
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Boolean doInBackground(Void... params){
            Boolean status=false;
            try {
                String contenido=LoginActivityMon.getContents(conf.getPing());
                if(contenido.equals("10"))
                    status=true;
            } catch (Exception e) {
                Log.d("", "Error: could not connect to host ");
            }
            return status;
        }
        @SuppressWarnings("deprecation")
        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }

    // *AsyncTask para cargar la BD al servidor (FTP)
    private class cargaFtp extends AsyncTask<String, Void, Object> {
        private Activity context;
        cargaFtp(Activity context){
            this.context = context;
        }
        /**
         * Connects, uploads dbruta under the name bdbck and disconnects, all on a worker thread.
         * Each call catches its own exceptions, so the task always reaches onPostExecute and
         * reports the outcome only through resp.
         */
        protected String doInBackground(final String... args){
            ftpConnect(conf.getFtp(), "backup-user@backup.example", "FTP_PASSWORD", 21);
            resp = ftpUpload(dbruta, bdbck , "bcklite/");
            ftpDisconnect();
            return null;
        }
        /**
         * Runs on the UI thread. It dismisses the dialog the menu handler showed and reports the
         * result stored in resp, using the custom toast on success and a plain toast on failure.
         */
        protected void onPostExecute(final Object response){
            dialogmsj.dismiss();
            if(resp){
                image.setImageResource(R.drawable.ok);
                tvadvertencia.setText("Archivo cargado Correctamente");
                advertencia.show();
            }else{
                Toast.makeText(LoginActivityMon.this,"Falla en la Carga", Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(response);

        }
    }
}

/*
 * Login screen that admits a user either offline against the local encrypted database or online
 * through a server sync, and offers two maintenance actions. On a login click it first resolves a
 * device id into imei. If smartpay.db exists and holds a gen_usuario row for the entered code, it
 * checks code, device, expiry date and state locally and opens HomeActivityOff. Otherwise, when a
 * network is up and the ping page answers, Sincronizar posts the code, device id and version, and
 * runs the SQL statements from the response into a database keyed by the returned dbkey. The
 * options menu can delete one user's rows or copy the database file and upload it over FTP through
 * the cargaFtp background task.
 */
package com.lorvalix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import monitor.LoginActivityMon;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {

    /**
     * Hidden while a login attempt runs so it cannot be pressed twice; every failure branch makes
     * it visible again.
     */
    private Button btlogin;
    private EditText username;
    /**
     * Custom toast whose view comes from toast_layout; callers set image and tvadvertencia first,
     * then call show, so the icon and text always belong to the latest message.
     */
    private Toast advertencia;
    private Context context;
    /**
     * Shared handle, reassigned by every InitializeSQL or InitializeSQLCipher call, and used by
     * the login check, the menu dialogs and the sync import.
     */
    private SQLiteDatabase db;
    private Dbgestion dbgestion;
    /**
     * Filled on each login click from the telephony id or a fallback; Sincronizar sends it as the
     * "imei" form field, and the offline check compares it with usua_imei.
     */
    private String imei = "";
    /**
     * Set to true when the local lookup finds a row; the offline branch needs both this flag and a
     * positive row count.
     */
    boolean continuar = false;
    private ImageView image;
    private TextView tvadvertencia;
    private JSONObject jsonObject;
    /**
     * msj holds the text for the next toast; msjadmin, max and aplicar come from the sync response
     * and are passed on as extras; dbkey is the database key returned by the server.
     */
    private String msj, msjadmin, max, aplicar, dbkey;
    private Configuracion conf;
    private Switch modo;
    /**
     * Obtained from VolleyS.getInstance with the application context; it supplies fRequestQueue,
     * and addToQueue asks it again if the queue field is null.
     */
    private VolleyS volley;
    protected RequestQueue fRequestQueue;
    /**
     * Built once in onCreate and shown from the sync response when the server's version differs
     * from this build's version while updated is still true.
     */
    AlertDialog.Builder dlgupdate;
    /**
     * Progress dialog opened just before Sincronizar; each response branch dismisses it.
     */
    private ProgressDialog dlg;
    private String version;
    /**
     * Written by cargaFtp on its worker thread and read in onPostExecute on the main thread after
     * the upload finishes.
     */
    private boolean resp;
    /**
     * Becomes false when the user picks "Despues", so later syncs in this activity skip the update
     * prompt and go on to log in.
     */
    boolean updated = true;
    /**
     * Progress dialog for the FTP upload, dismissed in cargaFtp.onPostExecute.
     */
    ProgressDialog dialogmsj = null;
    /**
     * Cursor over gen_usuario rows that the reset and send dialogs check the entered code against.
     */
    private Cursor datosreset = null;
    /**
     * bdbck is the remote file name and dbruta the local path of the backup copy; both must be set
     * before cargaFtp runs. respf holds the server status, which a failed import replaces with
     * "falloinsert".
     */
    private String bdbck, dbruta, respf;
    String valor = "";
    private TextView mLink;
    private JSONArray array = null;
    /**
     * Created anew by ftpConnect; ftpUpload and ftpDisconnect use whatever client that call left
     * here.
     */
    public FTPClient mFTPClient = null;
    /**
     * Checked in onCreate and again on the offline path, and hidden, so the user cannot toggle it;
     * Sincronizar imports the server data only while it is checked.
     */
    private CheckBox cboffline;

    /**
     * Builds the action bar, the toast, the update dialog and the listeners, and writes default
     * settings. The login click listener is not attached here but in onCreateOptionsMenu.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.mipmap.barra);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setSubtitle(Html.fromHtml("<font color='#250054'>Condiciones de Uso</font>"));
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#c0c0c0")));

        // Tapping this text opens the usage-conditions page in whatever app handles a view intent
        // for that address.
        mLink = (TextView) findViewById(R.id.textView2);

        mLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.policy.example/politica.html"));
                startActivity(in);
            }
        });

        // Build version string; it goes to the server as the "version" field and is compared with
        // the version the server returns.
        version = getString(R.string.version);
        LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
        // The toast layout is inflated with no parent, and only its root view is handed to the
        // toast; the image and text views kept from it are then updated before each show.
        final View layout = inflater.inflate(R.layout.toast_layout,null);
        View toastRoot = layout.findViewById(R.id.toast_layout_root);
        image = (ImageView)layout.findViewById(R.id.image);
        tvadvertencia = (TextView)layout.findViewById(R.id.text);

        advertencia = new Toast(this);
        // The second setGravity call replaces the first, so the toast ends up centred on both
        // axes.
        advertencia.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        advertencia.setGravity(Gravity.CENTER, 0, 0);
        advertencia.setDuration(Toast.LENGTH_LONG);
        advertencia.setView(toastRoot);
        username = (EditText) findViewById(R.id.username);
        // Asks for any permissions that are not yet granted; the result is ignored, so setup
        // continues while the system prompt is open.
        checkPermissions();

        volley = VolleyS.getInstance(getApplicationContext());
        fRequestQueue = volley.getRequestQueue();


        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#c0c0c0")));
        context = this;
        dbgestion = new Dbgestion();
        modo = (Switch) findViewById(R.id.modo);
        cboffline= (CheckBox) findViewById(R.id.cboffline);
        cboffline.setChecked(true);
        cboffline.setVisibility(View.GONE);
        btlogin = (Button) findViewById(R.id.btlogin);
        conf = new Configuracion(this);
        // Each default is written only when the stored value is empty, so a value saved earlier is
        // kept across launches.
        if (conf.getUrl().equals("")) conf.setUrl("http://203.0.113.10/lorvalix");
        if (conf.getServer().equals("")) conf.setServer("V12");
        if (conf.getFtp().equals("")) conf.setFtp("ftp.backup.example");
        if (conf.getUserFtp().equals("")) conf.setUserFtp("v12@backup.example");
        if (conf.getPassFtp().equals("")) conf.setPassFtp("<FTP_PASSWORD>");
        if (conf.getPing().equals("")) conf.setPing("http://203.0.113.10/tester.html");
        // Format patterns stored for other screens; as Java formats, "7" becomes "7  " with the
        // left pattern and "  7" with the right one.
        if (conf.getIndexLeft().equals("")) conf.setIndexLeft("%-3s");
        if (conf.getIndexRight().equals("")) conf.setIndexRight("%3s");
        actionBar.setTitle(" ::"+conf.getServer()+":.");
        // Turning the switch on replaces this screen with LoginActivityMon and finishes it;
        // turning it off does nothing.
        modo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    Intent i = new Intent(MainActivity.this, LoginActivityMon.class);
                    startActivity(i);
                    finish();
                }


            }
        });

        // Update prompt that cannot be cancelled, so the user must pick one of its two buttons;
        // both make the login button visible again.
        dlgupdate = new AlertDialog.Builder(this);
        dlgupdate.setTitle("Advertencia");
        dlgupdate.setMessage("¿Aplicar Nueva Actualización del Sistema ?");
        dlgupdate.setCancelable(false);
        dlgupdate.setIcon(R.drawable.alert);

        // Opens this package's store listing through the market scheme, and falls back to the web
        // listing when no app handles that scheme.
        dlgupdate.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                btlogin.setVisibility(View.VISIBLE);
                final String appPackageName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }

            }
        });

        // Declining clears updated, so the next sync with the same code skips the prompt and
        // completes the login.
        dlgupdate.setNegativeButton("Despues", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                btlogin.setVisibility(View.VISIBLE);
                updated = false;
                dialog.dismiss();
            }
        });

        // Looks up the platform's action bar title id at runtime and whitens that view's text; a
        // result of 0 or a missing view leaves the title colour unchanged.
        final int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        if(titleId > 0){
            final TextView textView = (TextView) findViewById(titleId);
            if (textView != null){
                textView.setTextColor(Color.WHITE);
            }
        }

    }

    // Check the permissions at runtime
    private boolean checkPermissions() {

        int result;
        // Collects only the permissions still missing and requests them in one batch under
        // MULTIPLE_PERMISSIONS. Returns false when a request was sent and true when everything was
        // already granted.
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String p : permissions) {
            result = ContextCompat.checkSelfPermission(this, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), MULTIPLE_PERMISSIONS);

            return false;
        }
        return true;
    }

    /**
     * Reacts only to the MULTIPLE_PERMISSIONS request code; any other code falls through with no
     * action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        String txt = "";
        switch (requestCode) {
            case MULTIPLE_PERMISSIONS:{
                if (grantResults.length > 0) {
                    for (String per : permissions) {
                        if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                            // permission denied
                            txt += "\n" + per;
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Reopens the database with the stored key, replacing the shared db field, and returns true
     * when the query yields at least one row. For example, the sqlite_master query used here
     * returns a row only if the CREATE TABLE text of gen_clientes contains clien_cnombres.
     */
    private boolean field_exists(String query){
        db = InitializeSQL(conf.getDbkey());

        Cursor c = db.rawQuery(query,null);
        if(c != null && c.moveToFirst()) {
            c.close();
            return true;
        }
        c.close();
        return false;
    }

   /**
    * Adds two items whose ids are 0 and 1, because Menu.NONE is 0; onOptionsItemSelected switches
    * on exactly those ids to run the reset and send dialogs.
    */
   private void CrearMenu(Menu menu){
        int base = Menu.NONE;
        MenuItem item1 = menu.add(base, base,base,"Eliminar Base de Datos");
        item1.setIcon(R.drawable.salir);
        item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItem item2 = menu.add(base, base+1,base+1,"Enviar Base de Datos");
        item2.setIcon(R.drawable.salir);
        item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    }

   /**
    * Used by the online sync: it loads the SQLCipher native libraries, creates the file if it is
    * missing, opens it with the given key and then runs dbgestion.crearEsquema. On SQLiteException
    * it logs the cause and returns null.
    */
   public SQLiteDatabase InitializeSQLCipher(String dbkey) {
        SQLiteDatabase db = null;
       try {
           SQLiteDatabase.loadLibs(MainActivity.this);
           File databaseFile = getDatabasePath("smartpay.db");
           if (!databaseFile.exists()) {
               // creates the parent folders, then removes the placeholder folder named like the file
               databaseFile.mkdirs();
               databaseFile.delete();
           }
           // The key from the server decides whether an existing encrypted file can be read; it is
           // also saved in conf so later offline logins open the file with the same key.
           db = SQLiteDatabase.openOrCreateDatabase(databaseFile, dbkey, null);
           dbgestion.crearEsquema(db);
       }catch(SQLiteException ex) {
               Log.i("", "Error msj!" + ex.getCause());
           }
        return db;
    }

    /**
     * Used by the offline paths and the menu actions: it opens or creates the file with the key,
     * but runs no schema setup. It returns null on SQLiteException, and callers use the result
     * directly.
     */
    public SQLiteDatabase InitializeSQL(String dbkey) {
        SQLiteDatabase db = null;
        try {
            SQLiteDatabase.loadLibs(MainActivity.this);
            File databaseFile = getDatabasePath("smartpay.db");

            db = SQLiteDatabase.openOrCreateDatabase(databaseFile,dbkey, null);
        } catch (SQLiteException ex) {
            Log.i("", "Error msj!" + ex.getCause());
        }
        return db;
    }

    /**
     * Returns true only when today's date is strictly before fecven, which is expected in
     * yyyy-MM-dd form. Formatting today and parsing it back drops the time of day, so an expiry
     * equal to today gives false and one a day later gives true. Other text throws ParseException.
     */
    private boolean  getDatePhone(String fecven) throws ParseException {

        boolean val= false;
        Date farchivo = new GregorianCalendar().getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date fechafarchivo = formatter.parse(formatter.format(farchivo));
        Date fbase = formatter.parse(fecven);
        if(fechafarchivo.before(fbase)){
            val= true;
        }

        return val;
    }

    /**
     * Builds the menu and also attaches the login click listener, so the button does nothing until
     * the options menu has been created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        CrearMenu(menu);
        try {
            btlogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TelephonyManager phoneMgr = (TelephonyManager)
                              getSystemService(Context.TELEPHONY_SERVICE);
                    try {
                        // Without READ_PHONE_STATE the click returns here before the button is
                        // hidden and shows no message.
                        if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        imei = phoneMgr.getDeviceId();
                    }catch(Exception ex){
                        Log.i("", "Error emei!" + ex.getMessage());
                    }
                    // Fallback id: "35" followed by twelve digits, each the length of a Build
                    // string mod 10, so a BOARD of 14 characters adds the digit 4. Those digits
                    // are hashed together with the radio version (Objects.hashCode gives 0 for
                    // null) into a UUID string, which stays the same on the same device.
                    if( imei==null || imei.isEmpty() || imei.equals("")) {
                        // fallback device id built from build properties
                        String m_szAndroidID = "";
                        m_szAndroidID = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.DEVICE.length() % 10) +
                                (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) + (Build.ID.length() % 10) +
                                (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) +
                                (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) + (Build.USER.length() % 10);

                        String serial = Build.getRadioVersion();

                        imei = new UUID(m_szAndroidID.hashCode(), Objects.hashCode(serial)).toString();
                    }
                    // Hidden before any work so a second tap cannot start another attempt; each
                    // failure branch shows it again.
                    btlogin.setVisibility(View.GONE);
                    int filas = 0;
                    if (!username.getText().toString().trim().equalsIgnoreCase("")) {
                        Cursor cu = null;
                        // The offline path needs the database file to exist and a gen_usuario row
                        // whose usua_clave matches the entered text; in any other case filas stays
                        // 0 and control goes to the online path.
                        File databaseFile = getDatabasePath("smartpay.db");
                            if (databaseFile.exists()) {
                                db = InitializeSQL(conf.getDbkey());
                                cu = db.rawQuery("select * from gen_usuario where usua_clave=?", new String[]{username.getText().toString()});
                                if (cu.moveToFirst()) {
                                    filas = cu.getCount();
                                    continuar = true;
                                } else {
                                    filas = 0;
                                }

                            } else {
                                filas = 0;
                            }
                        // Offline check: it uses the first row of cu, which must stay open until
                        // it is closed after the checks.
                        if (filas > 0 && continuar) {
                            cboffline.setChecked(true);
                            boolean val = false;
                            try {
                                // An expiry that cannot be parsed leaves val false, so the account
                                // is reported as expired.
                                val =getDatePhone(cu.getString(cu.getColumnIndex("usua_fecven")));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            if (!username.getText().toString().trim().equalsIgnoreCase("")) {
                                // All four conditions must hold to log in. Otherwise the else-if
                                // chain reports only the first failing check, in the order code,
                                // device, expiry, inactive state "I".
                                if (cu.getString(cu.getColumnIndex("usua_clave")).equals(username.getText().toString()) && cu.getString(cu.getColumnIndex("usua_imei")).equals(imei) && val && !cu.getString(cu.getColumnIndex("usua_estado")).equals("I")) {
                                    conf.setCodigo(cu.getString(cu.getColumnIndex("usua_idvend")));
                                    conf.setClave(username.getText().toString());
                                    // One-time schema migration for build version "61": when
                                    // gen_clientes has no clien_cnombres column yet, the new
                                    // columns are added to several tables. field_exists reopens
                                    // db, and the ALTER statements run on that handle.
                                    if (getString(R.string.version).equals("61")) {
                                        boolean existed = field_exists ( "select * from sqlite_master where tbl_name = 'gen_clientes'  and sql like '%clien_cnombres%' ");
                                        if(existed==false) {
                                            dbgestion.insert(db, "alter table gen_clientes add column clien_cnombres text DEFAULT '';");
                                            dbgestion.insert(db, "alter table gen_clientes add column clien_cmovil text DEFAULT '';");
                                            dbgestion.insert(db, "alter table gen_clientes add column clien_cdirec text DEFAULT '';");
                                            dbgestion.insert(db, "alter table gen_usuario add column usua_online text DEFAULT ''; ");
                                            dbgestion.insert(db, "alter table gen_usuario add column usua_ingr text DEFAULT ''; ");
                                            dbgestion.insert(db, "alter table gen_usuario add column usua_ingrmax text DEFAULT '0'; ");
                                            dbgestion.insert(db, "alter table gen_usuario add column usua_paises text DEFAULT ''; ");
                                            dbgestion.insert(db, "alter table gen_usuario add column usua_valida text DEFAULT ''; ");
                                            dbgestion.insert(db, "alter table gen_usuario add column usua_cuotdia text DEFAULT ''; ");
                                            dbgestion.insert(db, "alter table gen_usuario add column usua_maxcuotdia INTEGER DEFAULT  0 ; ");
                                            dbgestion.insert(db, "alter table gen_contabilidad add column cont_clave text DEFAULT ''; ");
                                            dbgestion.insert(db, "alter table gen_documentos add column docu_idcont bigint ; ");
                                            dbgestion.insert(db, "alter table sys_ws add column ws_vend text DEFAULT ''; ");
                                            dbgestion.insert(db, "alter table sys_ws add column ws_idvendd text DEFAULT ''; ");
                                            dbgestion.insert(db, "alter table gen_consulta add column ws_vend text DEFAULT ''; ");
                                            dbgestion.insert(db, "alter table gen_consulta add column ws_idvendd text DEFAULT ''; ");
                                        }
                                    }
                                    // Stores the entered code as sincro_clave in the gen_sincro
                                    // row for this vendor id.
                                    dbgestion.insert(db, "update gen_sincro set sincro_clave=" + cu.getString(cu.getColumnIndex("usua_clave")) +
                                            " where sincro_idvend=" + cu.getString(cu.getColumnIndex("usua_idvend")) + "");
                                    msj = "Inicio Sesion Correcta";
                                    username.setText("");
                                    image.setImageResource(R.drawable.ok);
                                    // Extras for the home screen; "vrf" is put twice, and the
                                    // later int 0 replaces the string "0" under the same key.
                                    Intent i = new Intent(MainActivity.this, HomeActivityOff.class);
                                    i.putExtra("mensaje", "offline");
                                    i.putExtra("max", cu.getString(cu.getColumnIndex("usua_max")));
                                    i.putExtra("dbkey", conf.getDbkey());
                                    i.putExtra("timer", "");
                                    i.putExtra("msjadmin", "");
                                    i.putExtra("vrf", "0");
                                    i.putExtra("aplicar", cu.getString(cu.getColumnIndex("usua_aplicar")));
                                    i.putExtra("vrf", 0);
                                    startActivity(i);
                                    overridePendingTransition(R.layout.fade_in, R.layout.fade_out);
                                    finish();
                                } else if (!cu.getString(cu.getColumnIndex("usua_clave")).equals(username.getText().toString())) {
                                    image.setImageResource(R.drawable.alert);
                                    msj = "Codigo Incorrecto";
                                    username.setText("");
                                    btlogin.setVisibility(View.VISIBLE);
                                } else if (!cu.getString(cu.getColumnIndex("usua_imei")).equals(imei)) {
                                    image.setImageResource(R.drawable.alert);
                                    msj = "Dispositivo no Permitido";
                                    username.setText("");
                                    btlogin.setVisibility(View.VISIBLE);
                                } else if (val == false) {
                                    image.setImageResource(R.drawable.alert);
                                    msj = "Su Cuenta Expiro!!";
                                    username.setText("");
                                    btlogin.setVisibility(View.VISIBLE);
                                } else if (cu.getString(cu.getColumnIndex("usua_estado")).equals("I")) {
                                    image.setImageResource(R.drawable.alert);
                                    msj = "Sistema Inactivo!!";
                                    username.setText("");
                                    btlogin.setVisibility(View.VISIBLE);
                                }
                                tvadvertencia.setText(msj);
                                advertencia.show();
                            } else {
                                image.setImageResource(R.drawable.alert);
                                tvadvertencia.setText("Ingrese Codigo!!!");
                                advertencia.show();
                            }
                            // Closed only after every branch has finished reading the row.
                            cu.close();
                        } else {
                            // Online path: it needs a connected network, a non-empty code and a
                            // positive ping before calling Sincronizar.
                            if (checkNetworkStatus(MainActivity.this)) {
                                if (!username.getText().toString().trim().equalsIgnoreCase("")) {
                                    boolean ping = false;
                                    try {
                                        // get waits on the calling thread for up to three seconds;
                                        // a timeout or any other exception leaves ping false,
                                        // which is reported as no internet access.
                                        ping = new Online(MainActivity.this).execute().get(3, TimeUnit.SECONDS);
                                    } catch (Exception ex) {
                                        System.out.println("error"+ex.toString());
                                    }
                                    if (ping) {
                                        // The dialog must exist before Sincronizar, because its
                                        // response and error handlers dismiss it.
                                        dlg = ProgressDialog.show(context, "", "Sincronizando Datos...");
                                        Sincronizar();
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
                    } else{
                        image.setImageResource(R.drawable.alert);
                        tvadvertencia.setText("Ingrese Codigo!!!");
                        advertencia.show();
                        btlogin.setVisibility(View.VISIBLE);
                    }
                }
            });
        }catch (Exception ex){
            Log.i("", "Error msj!"+ex.getCause());
        }

        return true;
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final View promptsView;
        final EditText userInput;
        final AlertDialog.Builder alertDialog;
        int id = item.getItemId();

        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {

            return true;
        }

        switch (item.getItemId()) {
            // Menu item 0: after the user enters a code, it deletes every row tied to that user's
            // vendor id in the local tables, then the user row itself.
            case 0:
                LayoutInflater li = LayoutInflater.from(context);
                promptsView = li.inflate(R.layout.alerta, null);
                userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
                // ALERTA DE ELIMINACION DE REGISTRO
                alertDialog = new AlertDialog.Builder(context);
                alertDialog.setView(promptsView);
                alertDialog.setCancelable(false).setPositiveButton("Reset",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                if (!userInput.getText().toString().trim().equalsIgnoreCase("")) {
                                    db = InitializeSQL(conf.getDbkey());
                                    // Parameterised lookup of the entered code; a missing row or a
                                    // different code shows "Codigo Incorrecto".
                                    datosreset = db.rawQuery("select * from gen_usuario where usua_clave=?", new String[]{userInput.getText().toString()});
                                    if(datosreset.moveToFirst()){

                                        if (datosreset.getString(datosreset.getColumnIndex("usua_clave")).equals(userInput.getText().toString())) {
                                            // Each statement filters on the vendor id of the
                                            // matched row; the user row is then removed by
                                            // usua_idusua, so that user can no longer log in
                                            // offline.
                                            dbgestion.insert (db,"delete from gen_cuotas where cuot_idvend="+datosreset.getString(datosreset.getColumnIndex("usua_idvend"))+ "");
                                            dbgestion.insert(db,"delete from gen_ventas where vent_idvend="+datosreset.getString(datosreset.getColumnIndex("usua_idvend"))+ "");
                                            dbgestion.insert(db,"delete from gen_clientes where clien_idvend="+datosreset.getString(datosreset.getColumnIndex("usua_idvend"))+ "");
                                            dbgestion.insert(db,"delete from gen_contabilidad where cont_idvend="+datosreset.getString(datosreset.getColumnIndex("usua_idvend"))+ "");
                                            dbgestion.insert(db,"delete from sys_gastos where gast_idvend="+datosreset.getString(datosreset.getColumnIndex("usua_idvend"))+ "");
                                            dbgestion.insert(db,"delete from sys_ingresos where ingr_idvend="+datosreset.getString(datosreset.getColumnIndex("usua_idvend")) + "");
                                            dbgestion.insert(db,"delete from gen_saldos where sald_idvend="+datosreset.getString(datosreset.getColumnIndex("usua_idvend"))+ "");
                                            dbgestion.insert(db,"delete from gen_productos where prod_idvend="+datosreset.getString(datosreset.getColumnIndex("usua_idvend"))+ "");
                                            dbgestion.insert(db,"delete from gen_usuario where usua_idusua="+datosreset.getString(datosreset.getColumnIndex("usua_idusua"))+ "");
                                            dbgestion.insert(db,"delete from sys_ws where ws_idvend="+datosreset.getString(datosreset.getColumnIndex("usua_idvend"))+ "");
                                            dbgestion.insert(db,"delete from gen_consulta where vent_idvend="+datosreset.getString(datosreset.getColumnIndex("usua_idvend"))+ "");
                                            dbgestion.insert(db,"alter table gen_consulta add column ws_idvendd text DEFAULT ''; ");
                                            dbgestion.insert(db,"delete from sys_logmovil where logm_idvend="+datosreset.getString(datosreset.getColumnIndex("usua_idvend"))+ "");
                                            dbgestion.insert(db,"delete from sys_codigos where codi_idvend="+datosreset.getString(datosreset.getColumnIndex("usua_idvend"))+ "");
                                            dbgestion.insert(db,"delete from gen_documentos where docu_idvend="+datosreset.getString(datosreset.getColumnIndex("usua_idvend"))+ "");
                                            image.setImageResource(R.drawable.ok);
                                            tvadvertencia.setText("Base de Datos Borrada Correctamente");
                                            advertencia.show();
                                            userInput.setText("");
                                        } else {
                                            userInput.setText("");
                                            image.setImageResource(R.drawable.alert);
                                            tvadvertencia.setText("Codigo Incorrecto!!!");
                                            advertencia.show();
                                        }
                                        datosreset.close();
                                    }else{
                                        userInput.setText("");
                                        image.setImageResource(R.drawable.alert);
                                        tvadvertencia.setText("Codigo Incorrecto!!!");
                                        advertencia.show();
                                    }
                                } else{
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
                AlertDialog alertDialogAndroid = alertDialog.create();
                alertDialogAndroid.show();
                return true;
            // Menu item 1: after the user enters a code, it copies the database file to external
            // storage and uploads the copy over FTP in the background.
            case 1:
                li = LayoutInflater.from(context);
                promptsView = li.inflate(R.layout.alerta, null);
                userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
                // ALERTA DE ENVIO DE LA BASE DE DATOS
                alertDialog = new AlertDialog.Builder(context);
                alertDialog.setView(promptsView);
                alertDialog.setCancelable(false).setPositiveButton("Enviar",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                if (!userInput.getText().toString().trim().equalsIgnoreCase("")) {
                                    db = InitializeSQL(conf.getDbkey());
                                    // Reads gen_usuario without a filter, so the entered code is
                                    // checked against the first returned row only; when the table
                                    // is empty the dialog closes without a message.
                                    datosreset = dbgestion.getData(db, "select * from gen_usuario");
                                    if(datosreset.moveToFirst()){

                                        if (datosreset.getString(datosreset.getColumnIndex("usua_clave")).equals(userInput.getText().toString())) {
                                            File databaseFile = getDatabasePath("smartpay.db");
                                            if (databaseFile.exists()) {
                                                File fbdd = getDatabasePath("smartpay.db");
                                                String dbPath = fbdd.getPath();
                                                // The backup name is built from the first gen_saldos
                                                // row; with no such row the dialog reports a load
                                                // failure and stops.
                                                Cursor cu = dbgestion.getData(db, "select * from gen_saldos");
                                                if (!cu.moveToFirst()) {
                                                    cu.close();
                                                    datosreset.close();
                                                    Toast.makeText(MainActivity.this, "Falla en la Carga", Toast.LENGTH_LONG).show();
                                                    return;
                                                }
                                                // The remote name keeps sald_fecha as stored, while
                                                // BD_backup strips its dashes for the local copy:
                                                // for vendor 7 and a stored date with dashes, the
                                                // remote name keeps the dashes and the local file
                                                // name does not.
                                                bdbck = "smartbck"+cu.getString(cu.getColumnIndex("sald_idvend"))+"_"+cu.getString(cu.getColumnIndex("sald_fecha"))+".db";
                                                try {
                                                    // If the copy throws IOException, dbruta keeps its
                                                    // previous value, which is null the first time; the
                                                    // upload then fails inside ftpUpload and the user
                                                    // sees "Falla en la Carga".
                                                    dbruta = BD_backup(dbPath,cu.getString(cu.getColumnIndex("sald_fecha")),cu.getString(cu.getColumnIndex("sald_idvend")));
                                                } catch (IOException ex) {
                                                    Log.i("", "Error msj!"+ex.getCause());
                                                }
                                                if (checkNetworkStatus(MainActivity.this)) {
                                                    dialogmsj = ProgressDialog.show(MainActivity.this, "", "Cargando Archivo...",true);
                                                    // Uses dbruta and bdbck as set just above; the task
                                                    // dismisses dialogmsj when it finishes.
                                                    new cargaFtp(MainActivity.this).execute();
                                                } else {
                                                    image.setImageResource(R.drawable.offline);
                                                    tvadvertencia.setText("Sin Acceso a Internet");
                                                    advertencia.show();
                                                }
                                                cu.close();
                                            }
                                        } else {
                                            userInput.setText("");
                                            image.setImageResource(R.drawable.alert);
                                            tvadvertencia.setText("Codigo Incorrecto!!!");
                                            advertencia.show();
                                        }
                                        datosreset.close();
                                    }
                                } else{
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
                alertDialogAndroid = alertDialog.create();
                alertDialogAndroid.show();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Logs out, then closes the connection. Any exception, including a null client when ftpConnect
     * never ran, makes it return false.
     */
    public boolean ftpDisconnect() {
        try {
            mFTPClient.logout();
            mFTPClient.disconnect();
            return true;
        } catch (Exception e) {
            Log.d("", "Error occurred while disconnecting from ftp server.");
        }

        return false;
    }


    /**
     * Opens the local file and stores it under desFileName in the server's current working
     * directory, returning the result of storeFile. Any exception gives false.
     */
    public boolean ftpUpload(String srcFilePath, String desFileName,
                             String desDirectory) {
        boolean status = false;
        try {
            FileInputStream srcFileStream = new FileInputStream(srcFilePath);

            status = mFTPClient.storeFile(desFileName, srcFileStream);
            srcFileStream.close();

        } catch (Exception e) {
            Log.d("", "upload failed");
        }
        return status;
    }


    /**
     * Copies the file at dbPath byte for byte, in 1 KB chunks, to the root of external storage as
     * smartbck<id>_<date without dashes>.db and returns that full path. It throws IOException when
     * the source cannot be opened or the target cannot be written.
     */
    public static String BD_backup(String dbPath,String fechasalda,String idsalda) throws IOException {

        String inputFileName = dbPath;
        fechasalda = fechasalda.replace("-","");
        File dbFile = new File(inputFileName);
        FileInputStream fis = new FileInputStream(dbFile);

        String outputFileName = Environment
                .getExternalStorageDirectory()
                + "/smartbck"+idsalda+"_"+fechasalda+".db";
        OutputStream output = new FileOutputStream(outputFileName);
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of file, so the loop ends after the last chunk has been written.
        while ((length = fis.read(buffer)) > 0) {
            // update to SD card file
            output.write(buffer, 0, length);
        }
        // Close the streams
        output.flush();
        output.close();
        fis.close();
        return outputFileName;

    }

    /**
     * Creates a new client on each call and logs in only when the connect reply is a positive
     * completion; it returns the login result. Binary mode and passive mode are set after login
     * whatever login returned. Any exception logs the host and returns false.
     */
    public boolean ftpConnect(String host, String username, String password,
                              int port) {
        boolean status = false;
        try {
            mFTPClient = new FTPClient();
            // connecting to the host
            mFTPClient.connect(host, port);

            // now check the reply code, if positive mean connection success
            if (FTPReply.isPositiveCompletion(mFTPClient.getReplyCode())) {
                // login using username & password
                status = mFTPClient.login(username, password);

                // binary transfer mode keeps the database file from being corrupted
                mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);
                // Passive mode makes the client open the data connections itself, rather than
                // waiting for the server to connect back to the device.
                mFTPClient.enterLocalPassiveMode();

            }


        } catch (Exception e) {
            Log.d("", "Error: could not connect to host " + host);
        }

        return status;
    }

    /**
     * Runs connect, upload and disconnect off the main thread, then reports the outcome through
     * the shared resp field.
     */
    private class cargaFtp extends AsyncTask<String, Void, Object> {
        private Activity context;

        cargaFtp(Activity context){
            this.context=context;
        }

        @Override
        protected String doInBackground(String... params) {
            // The connect result is not checked here: if the connection or login fails, ftpUpload
            // returns false and the failure toast appears.
            ftpConnect(conf.getFtp(), "bcklite@backup.example", "<BACKUP_FTP_PASSWORD>", 21);

            resp = ftpUpload(dbruta, bdbck, "bcklite/");
            ftpDisconnect();

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread, so it may dismiss the dialog and update the toast views.
            dialogmsj.dismiss();
            if (resp) {
                image.setImageResource(R.drawable.ok);
                tvadvertencia.setText("Archivo cargado Correctamente");
                advertencia.show();
            } else {
                Toast.makeText(MainActivity.this, "Falla en la Carga", Toast.LENGTH_LONG).show();
            }

            super.onPostExecute(result);

        }
    }


    /**
     * Posts the login form to the sync endpoint under the configured URL. The work happens in the
     * response callbacks, which dismiss dlg and either open HomeActivityOff or show a message. The
     * method itself always returns "".
     */
    public String Sincronizar(){
        String urlf =conf.getUrl() + "/ws/wsLoginv11.php";
        if (checkNetworkStatus(MainActivity.this)) {
            StringRequest sr = new StringRequest(Request.Method.POST,urlf, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    String status="";
                    try {
                        // A body that is not a JSON object ends the attempt with the generic
                        // failure toast.
                        jsonObject = new JSONObject(response);
                    } catch (JSONException e) {
                        dlg.dismiss();
                        btlogin.setVisibility(View.VISIBLE);
                        Toast.makeText(context, "Falla en la Sincronización Intentelo de Nuevo!!", Toast.LENGTH_LONG).show();
                        return;
                    }
                    try {
                    // A missing status leaves status empty, which leads to the generic failure
                    // branch.
                    status = jsonObject.getString("status");

                    } catch (JSONException e) {
                    }

                    if (status.equals("200")) {
                        try {
                            // "Registros" holds a JSON array encoded as a string; only its first
                            // element is used.
                            array = new JSONArray(jsonObject.getString("Registros"));

                            JSONObject jsonObject2 = array.getJSONObject(0);

                                conf.setCodigo(jsonObject2.getString("idusuario").toString());
                                conf.setClave(username.getText().toString());
                                respf=jsonObject2.getString("Mensaje").toString();
                                msjadmin=jsonObject2.getString("mensajeadmin").toString();
                                aplicar=jsonObject2.getString("aplicar").toString();

                                // A version mismatch only shows the update prompt; no data is
                                // imported and no login happens until a later sync after the user
                                // picks "Despues".
                                if(!jsonObject2.getString("version").toString().equals(version)&& updated==true) {
                                    dlg.dismiss();
                                    dlgupdate.show();
                                } else {
                                    if (cboffline.isChecked()) {
                                        // Only the "access" and "accesscierre" statuses import
                                        // data; all other statuses skip straight to the message
                                        // mapping.
                                        if (respf.toString().trim().equals("access") || respf.toString().trim().equals("accesscierre")) {
                                            dbkey = jsonObject2.getString("dbkey").toString();
                                            conf.setDbkey(dbkey);
                                            File databaseFile = getDatabasePath("smartpay.db");
                                            // Opens or creates the database with the key from the
                                            // response and runs the schema setup before the
                                            // migration check and the imports.
                                            db = InitializeSQLCipher(jsonObject2.getString("dbkey").toString());
                                            if (getString(R.string.version).equals("61")) {
                                                boolean existed = field_exists ( "select * from sqlite_master where tbl_name = 'gen_clientes'  and sql like '%clien_cnombres%' ");
                                                if(existed==false) {
                                                    dbgestion.insert(db, "alter table gen_clientes add column clien_cnombres text DEFAULT '';");
                                                    dbgestion.insert(db, "alter table gen_clientes add column clien_cmovil text DEFAULT '';");
                                                    dbgestion.insert(db, "alter table gen_clientes add column clien_cdirec text DEFAULT '';");
                                                    dbgestion.insert(db, "alter table gen_usuario add column usua_online text DEFAULT ''; ");
                                                    dbgestion.insert(db, "alter table gen_usuario add column usua_ingr text DEFAULT ''; ");
                                                    dbgestion.insert(db, "alter table gen_usuario add column usua_ingrmax text DEFAULT '0'; ");
                                                    dbgestion.insert(db, "alter table gen_usuario add column usua_paises text DEFAULT ''; ");
                                                    dbgestion.insert(db, "alter table gen_usuario add column usua_valida text DEFAULT ''; ");
                                                    dbgestion.insert(db, "alter table gen_usuario add column usua_cuotdia text DEFAULT ''; ");
                                                    dbgestion.insert(db, "alter table gen_usuario add column usua_maxcuotdia INTEGER DEFAULT  0 ; ");
                                                    dbgestion.insert(db, "alter table gen_contabilidad add column cont_clave text DEFAULT ''; ");
                                                    dbgestion.insert(db, "alter table gen_documentos add column docu_idcont bigint ; ");
                                                    dbgestion.insert(db, "alter table sys_ws add column ws_vend text DEFAULT ''; ");
                                                    dbgestion.insert(db, "alter table sys_ws add column ws_idvendd text DEFAULT ''; ");
                                                    dbgestion.insert(db, "alter table gen_consulta add column ws_vend text DEFAULT ''; ");
                                                    dbgestion.insert(db, "alter table gen_consulta add column ws_idvendd text DEFAULT ''; ");
                                                }
                                            }

                                            // dbgestion.insert returning "1" counts as failure,
                                            // and each failure sets respf to "falloinsert". That
                                            // value matches no message branch below, so the
                                            // generic failure toast appears and the database file
                                            // is deleted.
                                            if(dbgestion.insert(db,jsonObject2.getString("insertusuarios").toString() ).equals("1")){
                                                respf="falloinsert";
                                            }
                                            // Each vendor has one gen_sincro row: it is inserted
                                            // with the vendor id and the entered code when
                                            // missing, and its sincro_clave is updated otherwise.
                                            // Both parse the entered code with Integer.parseInt.
                                            Cursor cu=dbgestion.getData(db, "select * from gen_sincro where sincro_idvend="+jsonObject2.getString("idusuario").toString()+"" );
                                            if(!cu.moveToFirst()) {
                                             if(dbgestion.insert(db, "insert into gen_sincro values ('S'," + Integer.parseInt(jsonObject2.getString("idusuario").toString()) + "," + Integer.parseInt(username.getText().toString()) + ",0);").equals("1")){
                                                  respf="falloinsert";
                                              }
                                            }else{
                                                 dbgestion.insert(db,"update gen_sincro set sincro_clave="+Integer.parseInt(username.getText().toString())+" where sincro_idvend="+jsonObject2.getString("idusuario").toString()+"");
                                            }

                                            // Each following statement group runs only when the
                                            // server sent a non-empty string for it;
                                            // insertusuarios above runs without that check.
                                            if(!jsonObject2.getString("insertclientes").toString().equals("")){
                                                if(dbgestion.insert(db,jsonObject2.getString("insertclientes").toString()).equals("1")) {
                                                    respf = "falloinsert";
                                                }
                                            }

                                            if(!jsonObject2.getString("insertventas").toString().equals("")){
                                                if(dbgestion.insert(db,jsonObject2.getString("insertventas").toString()).equals("1")) {
                                                    respf = "falloinsert";
                                                }
                                            }

                                            if(!jsonObject2.getString("insertproductos").toString().equals("")) {
                                                if (dbgestion.insert(db, jsonObject2.getString("insertproductos").toString()).equals("1")) {
                                                    respf = "falloinsert";
                                                }
                                            }

                                            if(!jsonObject2.getString("insertgastos").toString().equals("")) {
                                                if (dbgestion.insert(db, jsonObject2.getString("insertgastos").toString()).equals("1")) {
                                                    respf = "falloinsert";
                                                }
                                            }

                                            if(!jsonObject2.getString("insertingresos").toString().equals("")) {
                                                if (dbgestion.insert(db, jsonObject2.getString("insertingresos").toString()).equals("1")) {
                                                    respf = "falloinsert";
                                                }
                                            }

                                            if(!jsonObject2.getString("insertcuotas").toString().equals("")){
                                                if(dbgestion.insert(db,jsonObject2.getString("insertcuotas").toString()).equals("1")){
                                                    respf="falloinsert";
                                                }
                                            }

                                            if(!jsonObject2.getString("insertcontabilidad").toString().equals("")) {
                                                if (dbgestion.insert(db, jsonObject2.getString("insertcontabilidad").toString()).equals("1")) {
                                                    respf = "falloinsert";
                                                }
                                            }

                                            if(!jsonObject2.getString("insertsaldos").toString().equals("")) {
                                                if (dbgestion.insert(db, jsonObject2.getString("insertsaldos").toString()).equals("1")) {
                                                    respf = "falloinsert";
                                                }
                                            }
                                            if(!jsonObject2.getString("insertws").toString().equals("")) {
                                                if (dbgestion.insert(db, jsonObject2.getString("insertws").toString()).equals("1")) {
                                                    respf = "falloinsert";
                                                }
                                            }

                                            if(!jsonObject2.getString("insertclaves").toString().equals("")){
                                                if(dbgestion.insert(db,jsonObject2.getString("insertclaves").toString()).equals("1")) {
                                                    respf = "falloinsert";
                                                }
                                            }

                                            System.out.println(jsonObject2.getString("insertsaldos").toString());

                                            if(!jsonObject2.getString("insertdocumentos").toString().equals("")) {
                                                if (dbgestion.insert(db, jsonObject2.getString("insertdocumentos").toString()).equals("1")) {
                                                    respf = "falloinsert";
                                                }
                                            }
                                            System.out.println(jsonObject2.getString("insertsaldos").toString());
                                            // After any failed statement the database file is
                                            // removed, so the next login click finds no file and
                                            // goes through the online sync again.
                                            if (respf.equals("falloinsert")) {
                                                databaseFile.delete();
                                            }
                                            db.close();
                                        }
                                    }
                                    // Read for every status, but used only in the extras of a
                                    // successful login.
                                    max = jsonObject2.getString("max").toString();
                                    btlogin.setVisibility(View.VISIBLE);
                                    msj=null;
                                    // Maps the server status to a toast text; an unknown status
                                    // leaves msj null and leads to the generic failure toast.
                                    if(respf.toString().trim().equals("access")||respf.toString().trim().equals("accesscierre")){
                                        username.setText("");
                                        msj="Inicio Sesion Correcta";
                                        image.setImageResource(R.drawable.ok);
                                        Intent i = new Intent(MainActivity.this, HomeActivityOff.class);
                                        i.putExtra("mensaje", respf);
                                        i.putExtra("max", max);
                                        i.putExtra("msjadmin", msjadmin);
                                        i.putExtra("aplicar", aplicar);
                                        i.putExtra("timer", "");
                                        i.putExtra("dbkey", dbkey);
                                        i.putExtra("vrf", 0);
                                        startActivity(i);
                                        overridePendingTransition(R.layout.fade_in, R.layout.fade_out);
                                        finish();
                                    } else if(respf.toString().trim().equals("error_pwd")){
                                        image.setImageResource(R.drawable.alert);
                                        msj="Codigo Incorrecto";
                                        username.setText("");
                                    }else if(respf.toString().trim().equals("error_movil")){
                                        image.setImageResource(R.drawable.alert);
                                        msj="Dispositivo no Permitido";
                                        username.setText("");
                                    } else if(respf.toString().trim().equals("error_fecven")){
                                        image.setImageResource(R.drawable.alert);
                                        msj="Su Cuenta Expiro!!";
                                        username.setText("");
                                    }else if(respf.toString().trim().equals("error_login")){
                                        image.setImageResource(R.drawable.alert);
                                        msj="Error de Inicio Sesion!!";
                                        username.setText("");
                                    } else if(respf.toString().trim().equals("error_inactivo")){
                                        image.setImageResource(R.drawable.alert);
                                        msj="Sistema Inactivo!!";
                                        username.setText("");
                                    }  else if(respf.toString().trim().equals("inconsistente")){
                                        image.setImageResource(R.drawable.alert);
                                        msj="Saldos Inconsistentes, Comuníquese con la Linea de Soporte !!";
                                        username.setText("");
                                    }else if(respf.toString().trim().equals("apertura")){
                                        image.setImageResource(R.drawable.alert);
                                        msj="Caja sin Apertura, Comuníquese con el Administrador !!";
                                        username.setText("");
                                    }else if(respf.toString().trim().equals("contrato")){
                                        image.setImageResource(R.drawable.alert);
                                        msj="Por Favor solicite a su Administrador Realizar la Actualización de Datos para poder Continuar!!";
                                        username.setText("");
                                    }
                                    // Dismissed here for every status that reaches the mapping;
                                    // the version-prompt branch dismissed it earlier.
                                    dlg.dismiss();
                                    if(msj != null) {
                                        tvadvertencia.setText(msj);
                                        advertencia.show();
                                    }else{
                                        Toast.makeText(context, "Falla en la Sincronización Intentelo de Nuevo!!", Toast.LENGTH_LONG).show();
                                    }

                                }

                        } catch (JSONException e1) {
                            dlg.dismiss();
                            btlogin.setVisibility(View.VISIBLE);
                            Toast.makeText(context, "Falla en la Sincronización Intentelo de Nuevo!!", Toast.LENGTH_LONG).show();
                        }
                    // Clears the progress indicator only after a response with status 200; the
                    // other branches leave it as it is.
                    onConnectionFinished();
                    } else {
                        dlg.dismiss();
                        btlogin.setVisibility(View.VISIBLE);
                        Toast.makeText(context, "Falla en la Sincronización Intentelo de Nuevo!!", Toast.LENGTH_LONG).show();
                    }
                }
            }, new Response.ErrorListener() {

                // Transport errors and timeouts reach this listener, which shows the connection
                // message and lets the user try again.
                @Override
                public void onErrorResponse(VolleyError error) {
                    dlg.dismiss();
                    image.setImageResource(R.drawable.alert);
                    tvadvertencia.setText("Revise su Conexión  a Internet!!!");
                    advertencia.show();
                    btlogin.setVisibility(View.VISIBLE);
                }
            }) {
                // Form fields sent in the POST body: the entered code as "password", the device
                // id, a fixed profile "4" and the build version.
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> parametros = new HashMap<String, String>();
                    parametros.put("password", username.getText().toString());
                    parametros.put("imei", imei);
                    parametros.put("perfil", "4");
                    parametros.put("version", version);
                    return parametros;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    return params;
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    System.out.println("Oops. Timeout error!");
                    if (error.networkResponse == null) {
                        if (error.getClass().equals(TimeoutError.class)) {
                            // Show timeout error message
                            System.out.println("Oops. Timeout error!");
                        }
                    }
                }
            };
            // Caching is disabled so every login posts to the server instead of reusing an earlier
            // reply.
            sr.setShouldCache(false);
            addToQueue(sr);
        }else{
            image.setImageResource(R.drawable.offline);
            tvadvertencia.setText("Sin Acceso a Internet");
            advertencia.show();
            }
        return "";
    }

    /**
     * Tags the request with this activity, fetches the queue again if the field is null, sets a
     * 1,200,000 ms timeout per attempt (20 minutes) with Volley's default retry count and backoff,
     * and marks the connection as started before queueing. Null requests are ignored.
     */
    public void addToQueue(Request request) {
        if (request != null) {
            request.setTag(this);
            if (fRequestQueue == null) {
                fRequestQueue = volley.getRequestQueue();
            }
            request.setRetryPolicy(new DefaultRetryPolicy(
                    1200000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            onPreStartConnection();

            fRequestQueue.add(request);
        }
    }

    /*
    Called before sending Connection
    */
    public void onPreStartConnection() {
        // Turns on the window's indeterminate progress indicator; onConnectionFinished and
        // onConnectionFailed turn it off.
        setProgressBarIndeterminateVisibility(true);
    }

    /*
    Called when the connection has finished
    */
    public void onConnectionFinished() {
        setProgressBarIndeterminateVisibility(false);
    }
    /*
    Called when the connection has failed
    */
    public void onConnectionFailed(String error) {
        setProgressBarIndeterminateVisibility(false);
        System.out.println("error ");
    }

    /**
     * Returns true when any network interface reports CONNECTED. That does not prove the server
     * can be reached, which is why the login also runs the Online ping.
     */
    public boolean checkNetworkStatus(Context context) {
        boolean wifiDataAvailable = false ;
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] allNetworkInfo = conn.getAllNetworkInfo();
        // every network is checked
        for (int i = 0; i < allNetworkInfo.length; i++)
        {
            if (allNetworkInfo[i].getState() == NetworkInfo.State.CONNECTED)
            {
                wifiDataAvailable = true;
            }
        }
        return wifiDataAvailable;
    }

    /**
     * Fetches the page with 3-second connect and read timeouts. Any failure is printed and gives
     * "", so callers see an empty body instead of an exception.
     */
    public static String getContents(String address) {
        String returnString = "";

        try {
            URL url = new URL(address);

            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);

            InputStream inputStream = connection.getInputStream();

            returnString = convertStreamToString(inputStream);
        } catch (MalformedURLException e) {
            System.out.println("MALFORMED URL EXCEPTION");
        } catch (IOException e) {
            System.out.println("MALFORMED URL EXCEPTION");
        }

        return returnString;
    }

    /**
     * Joins the lines with no separator, so a body of "ab\ncd" becomes "abcd". The stream is
     * closed in the finally block even when reading fails.
     */
    private static String convertStreamToString(InputStream inputStream)
            throws UnsupportedEncodingException {
        BufferedReader bufferReader = new BufferedReader(
                new InputStreamReader(inputStream, "UTF-8"));
        String line = null;
        StringBuilder stringBuilder = new StringBuilder();

        try {
            while ((line = bufferReader.readLine()) != null) {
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

    /**
     * Ping task used by the login click through get with a timeout. Its result is true only when
     * the configured ping page, with its lines joined, reads exactly "10".
     */
    public class Online extends AsyncTask<Void,Void,Boolean> {

        private Activity context;

        Online(Activity context){
            this.context=context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean valida = false;
            try {
                String contents = getContents(conf.getPing());
                if (contents.equals("10")) {
                    valida = true;
                }
            } catch (Exception ex) {
                Log.d("", "Error: could not connect to host ");
            }

            return valida;

        }

        @Override
        public void onPostExecute(Boolean valida) {
            super.onPostExecute(valida);

        }
    }

    /**
     * Permissions checked and requested in one batch by checkPermissions when the screen is
     * created.
     */
    String[] permissions= new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.SEND_SMS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.WRITE_SETTINGS,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Request code passed with the batch permission request and matched in
     * onRequestPermissionsResult.
     */
    public static final int MULTIPLE_PERMISSIONS = 10;

}

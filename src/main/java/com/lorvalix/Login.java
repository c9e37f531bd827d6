/*
 * Signs a user in with an access code, either offline against an encrypted SQLCipher database on
 * the device or online through a Volley POST whose answer is then written into that database.
 * onCreate seeds missing Configuracion settings, builds the shared warning toast and the update
 * dialog. The login click handler, attached in onCreateOptionsMenu, works out a device identifier
 * and looks the code up in gen_usuario. When no local row matches, it checks the network, pings
 * through Online and calls Sincronizar. The options menu can wipe one user's rows, or copy the
 * database file to external storage and upload it by FTP in cargaFtp. Fields such as db, imei,
 * dlg, dbruta, bdbck and resp carry state between these steps.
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
import android.support.v7.app.AppCompatActivity;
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

/**
 * Activity that expects a "code" string extra in its launching Intent. On success it starts
 * HomeActivityOff and finishes itself, so the back button does not return to this screen.
 */
public class Login extends AppCompatActivity {
    private Button btlogin;
    private Configuracion conf;
    /**
     * Custom toast reused for every warning: handlers set image and tvadvertencia first and then
     * call show(), so the icon and the text both come from the last handler that ran.
     */
    private Toast advertencia;
    private ProgressDialog dlg;
    private Context context;
    private Switch modo;
    private EditText username;
    private Dbgestion dbgestion;
    /**
     * Shared database handle. It is reassigned by InitializeSQL, by InitializeSQLCipher and by
     * field_exists, so code after any of these calls works on the most recently opened handle.
     */
    private SQLiteDatabase db;
    /**
     * Device identifier, filled on each login click. It is compared with usua_imei on the offline
     * path and sent as the "imei" parameter by Sincronizar.
     */
    private String imei = "";
    private String respf;
    private String msjadmin;
    private String aplicar;
    private ImageView image;
    private TextView tvadvertencia;
    private String version;
    private Bundle parametros;
    /**
     * Set to true once a local gen_usuario row matches. It stays true for the rest of this
     * activity's life, so the row count filas also decides the offline branch.
     */
    boolean continuar = false;
    /**
     * Stays true until the user picks "Despues" in the update dialog. While true, a server version
     * different from the local one stops the login and shows that dialog instead; after "Despues",
     * the next attempt goes on despite the mismatch.
     */
    boolean updated = true;
    AlertDialog.Builder dlgupdate;
    private JSONObject jsonObject;
    ProgressDialog dialogmsj = null;
    private String max;
    /**
     * Upload result, written by cargaFtp on its background thread and read in its onPostExecute on
     * the main thread.
     */
    private boolean resp;
    /**
     * Local path of the backup copy returned by BD_backup. cargaFtp uploads it under the remote
     * name held in bdbck.
     */
    private String dbruta;
    private String bdbck;
    /**
     * Cursor for the menu dialogs: rows for one code when wiping, or the whole gen_usuario table
     * when sending a backup.
     */
    private Cursor datosreset = null;
    private String dbkey;
    protected RequestQueue fRequestQueue;
    private VolleyS volley ;
    private TextView mLink;
    /**
     * Checked and hidden in onCreate, so the user cannot change it. Sincronizar writes the server
     * data to the local database only while it is checked.
     */
    private CheckBox cboffline;

    String valor = "";
    /**
     * Created by ftpConnect and then used by ftpUpload and ftpDisconnect. cargaFtp calls the three
     * in that order.
     */
    public FTPClient mFTPClient = null;
    private JSONArray array = null;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public static final int MULTIPLE_PERMISSIONS = 10;
    private String msj;
    /**
     * Builds the screen in a fixed order: action bar, terms link, toast view, the disabled
     * username field filled from the extra, the permission request, the Volley queue, the
     * switches, default settings and the update dialog. The launching Intent must carry a "code"
     * string, since its value is read and converted with toString before anything checks it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.mipmap.barra);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setSubtitle( Html.fromHtml("<font color='#250054'>Condiciones de Uso</font>"));//tool bar sub title
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#c0c0c0")));//toolbar color


        mLink = (TextView)findViewById(R.id.textView2);

        // Tapping the terms label opens the policy page in whatever app handles ACTION_VIEW for
        // that URI.
        mLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent  browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.provider.example/politica.html"));
                startActivity(browserIntent);
            }
        });


        // Local version string. It is sent in the request and compared with the "version" field
        // the server returns.
        version = getString(R.string.version);
        parametros = getIntent().getExtras();


        // The toast layout is inflated only once. Later messages change just its image and text
        // views, so every warning shares this one view and its centered, long-duration settings.
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.toast_layout, null);
        View root = layout.findViewById(R.id.toast_layout_root);
        image = (ImageView) layout.findViewById(R.id.image);
        tvadvertencia = (TextView) layout.findViewById(R.id.text);
        advertencia = new Toast(this);
        advertencia.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        advertencia.setGravity(Gravity.CENTER, 0, 0);
        advertencia.setDuration(Toast.LENGTH_LONG);
        advertencia.setView(root);
        username = (EditText) findViewById(R.id.username);
        // The code comes from the caller and the field is disabled, so the login and menu handlers
        // read this value rather than typed input.
        username.setText(parametros.getString("code").toString());
        username.setEnabled(false);
        // Asks for any permission not yet granted. The user's answer arrives later in
        // onRequestPermissionsResult, and onCreate goes on without waiting.
        checkPermissions();//solicita permisos
        // VolleyS is obtained with the application context, so the queue it hands out does not
        // hold on to this activity.
        volley = VolleyS.getInstance(getApplicationContext());
        fRequestQueue = volley.getRequestQueue();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#c0c0c0")));//toolbar color
        context = this;
        dbgestion = new Dbgestion();
        modo = (Switch) findViewById(R.id.modo);
        cboffline=(CheckBox)findViewById(R.id.cboffline);
        // Checked here and then hidden, so the store-offline branch in Sincronizar runs for every
        // successful online login.
        cboffline.setChecked(true);
        cboffline.setVisibility(View.GONE);
        btlogin = (Button) findViewById(R.id.btlogin);

        ///////////////////////////////////////////////// Configuracion
        conf=new Configuracion(this);
        // Each setting is written only when its stored value is empty, so values saved before
        // survive later launches. The two index formats pad text to width 3, left-aligned and
        // right-aligned respectively.
        if (conf.getUrl().equals("")) conf.setUrl("http://203.0.113.10/lorvalix");
        if (conf.getServer().equals("")) conf.setServer("V12");
        if (conf.getFtp().equals("")) conf.setFtp("ftp.provider.example");
        if (conf.getUserFtp().equals("")) conf.setUserFtp("v12@provider.example");
        if (conf.getPassFtp().equals("")) conf.setPassFtp("FTP_PASSWORD");
        if (conf.getPing().equals("")) conf.setPing("http://203.0.113.10/tester.html");
        if (conf.getIndexLeft().equals("")) conf.setIndexLeft("%-3s");
        if (conf.getIndexRight().equals("")) conf.setIndexRight("%3s");
        // The title shows the server name that was just defaulted or stored.
        actionBar.setTitle(" ::" + conf.getServer() + ":.");
        ///////////////////////////////////////////
        modo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) { // The toggle is enabled
                    Intent intent = new Intent(Login.this, LoginActivityMon.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
        // Update dialog that cannot be cancelled. Both buttons show the login button again, since
        // Sincronizar hid it before showing the dialog.
        dlgupdate = new AlertDialog.Builder(this);
        dlgupdate.setTitle("Advertencia").setMessage("¿Aplicar Nueva Actualización del Sistema ?").setCancelable(false).setIcon(R.drawable.alert).setPositiveButton("Aceptar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        btlogin.setVisibility(View.VISIBLE);

                        String appPackageNames = getPackageName();
                        try {
                            // Tries a store app through the market scheme first. If no activity
                            // handles it, ActivityNotFoundException sends the user to the web
                            // store page for the same package.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageNames)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageNames)));
                        }
                    }
                }).setNegativeButton("Despues",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        btlogin.setVisibility(View.VISIBLE);
                        // Clearing updated lets the next login attempt go past the version
                        // mismatch instead of showing this dialog again.
                        updated = false;
                        dialog.dismiss();
                    }
                });

        // Looks up the platform's action bar title id by name. getIdentifier returns 0 when it is
        // not found, and findViewById may still give null, so both checks guard the color change.
        int titleid = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        if (titleid > 0) {
            TextView title = (TextView) findViewById(titleid);
            if (title != null) title.setTextColor(Color.WHITE);
        }
    }

    /**
     * Permissions checked one by one in checkPermissions. Only those not yet granted are
     * requested.
     */
    String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,Manifest.permission.READ_PHONE_STATE,Manifest.permission.ACCESS_NETWORK_STATE,Manifest.permission.INTERNET,Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.SEND_SMS,Manifest.permission.CALL_PHONE,Manifest.permission.ACCESS_WIFI_STATE,Manifest.permission.WRITE_SETTINGS,Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Collects every permission in the list that is not granted and requests them all in one call.
     * It returns true only when the list comes out empty, meaning all were already granted;
     * otherwise it returns false while the request is still pending.
     */
    private boolean checkPermissions() {
        int result;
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
     * Handles the answer to the request made in checkPermissions. Other request codes fall through
     * the switch without effect, and an empty grantResults array, as after an interrupted request,
     * skips the loop.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MULTIPLE_PERMISSIONS: {
                if (grantResults.length > 0) {
                    String permissionsDenied = "";
                    for (String per : permissions) {
                        if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                            permissionsDenied += "\n" + per;
                        }
                    }
                }
            }
            return;
        }
    }

    // Returns true when the query yields at least one row
    private boolean field_exists(String query) {
        // Opens the database with the stored key and stores the handle in db, replacing whatever
        // handle the caller held. The cursor is closed in each branch; the database is left open.
        db = InitializeSQL(conf.getDbkey());
        Cursor c = db.rawQuery(
                query,
                null);
        if (c != null) {
            if (c.moveToFirst()) {
                c.close();
                return true;
            }else{
                c.close();
                return false;
            }

        } else {
            c.close();
            return false;
        }
    }

    /**
     * Menu items get ids 0 and 1, which onOptionsItemSelected matches to the wipe and send-backup
     * dialogs.
     */
    private void CrearMenu(Menu menu) {
        MenuItem mnu1 = menu.add(0, 0, 0, "Eliminar Base de Datos");
        {
            mnu1.setIcon(R.drawable.salir);
            mnu1.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }
        MenuItem mnu2 = menu.add(0, 1, 1, "Enviar Base de Datos");
        {
            mnu2.setIcon(R.drawable.salir);
            mnu2.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }
    }

    /**
     * Loads the SQLCipher native libraries and opens or creates the file with the given key, then
     * hands it to dbgestion.crearEsquema. When the file is missing, mkdirs on the file path
     * followed by delete leaves only the parent folders in place. A SQLiteException is logged and
     * null is returned.
     */
    public SQLiteDatabase InitializeSQLCipher(String dbkeysql) {
        SQLiteDatabase database = null;
        try {
            SQLiteDatabase.loadLibs(this);
            File databaseFile = getDatabasePath("smartpay.db");
            if (!databaseFile.exists()) {
                databaseFile.mkdirs();
                databaseFile.delete();
            }
            database = SQLiteDatabase.openOrCreateDatabase(databaseFile, dbkeysql, null);
            dbgestion.crearEsquema(database);

        } catch (SQLiteException e) {
            Log.i("", "Error msj!" + e.getCause());
        }
        return database;
    }

    /**
     * Same as InitializeSQLCipher but without preparing folders or calling crearEsquema. On
     * SQLiteException it logs and returns null, and callers use the result directly.
     */
    public SQLiteDatabase InitializeSQL(String dbkeysql) {
        SQLiteDatabase database = null;
        try {
            SQLiteDatabase.loadLibs(this);
            database = SQLiteDatabase.openOrCreateDatabase(getDatabasePath("smartpay.db"), dbkeysql, null);
        } catch (SQLiteException e) {
            Log.i("", "Error msj!" + e.getCause());
        }
        return database;
    }




    /**
     * Returns true only when today is strictly before fech, which must be in yyyy-MM-dd form or
     * ParseException is thrown. If fech equals today's date, before() is false and the account
     * counts as expired, so the stored date must be at least one day ahead.
     */
    private boolean getDatePhone(String fech) throws ParseException {
        boolean ok=false;
        Date ahora= new GregorianCalendar().getTime();


        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd");/* declarando formato de fecha */
        String hoy = formato.format(ahora);

        // Formatting and reparsing drops the time of day, so the comparison is between midnights
        // and the hour of the login cannot change the result.
        ahora = formato.parse(hoy);
        Date av = formato.parse(fech);


        if(  ahora.before(av) ) {
            ok=true;
        }
        return  ok;
    }

    /**
     * The login click listener is attached here rather than in onCreate, so the button gets its
     * handler when the system builds the options menu. Any exception while attaching is only
     * logged.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        CrearMenu(menu);
        try {
//############################################### Btn Login
            btlogin.setOnClickListener(new View.OnClickListener() {
                // Login flow: device id, then a local lookup, then either an offline check of that
                // row or an online sync. Every branch that does not leave the screen makes the
                // button visible again.
                @Override
                public void onClick(View v) {
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    try {
                        // Without READ_PHONE_STATE the handler returns at once, before the button
                        // is hidden, so the user can tap again after granting the permission.
                        if (ActivityCompat.checkSelfPermission(Login.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

                            return;
                        }
                        imei = telephonyManager.getDeviceId();
                    } catch (Exception e) {
                        Log.i("", "Error emei!" + e.getMessage());
                    }
                    // Fallback identifier: "35" followed by one digit per build field, each being
                    // its length modulo 10. For example, a BOARD 12 characters long adds the digit
                    // 2. That string's hash and the hash of the radio version, where null hashes
                    // to 0, form the two halves of a UUID.
                    if (imei == null || imei.isEmpty() || imei.equals("")) {
                        // Fallback device id built from build properties
                        String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) + (Build.USER.length() % 10);
                        String serial = Build.getRadioVersion();
                        imei = new UUID(m_szDevIDShort.hashCode(), Objects.hashCode(serial)).toString();
                    }
                    // Hiding the button blocks repeated taps while the lookup or network request
                    // runs.
                    btlogin.setVisibility(View.GONE);
                    if (!username.getText().toString().trim().equalsIgnoreCase("")) {
                        android.database.Cursor cursorUser = null;
                        int filas = 0;
                        // The local lookup runs only when the database file exists. A missing file
                        // sends the user straight to the online path. The code is bound as a query
                        // argument.
                        File databaseFile = getDatabasePath("smartpay.db");
                        if (databaseFile.exists()) {
                            db = InitializeSQL(conf.getDbkey());
                            cursorUser = db.rawQuery("select * from gen_usuario where usua_clave=?", new String[]{username.getText().toString()});

                            if (cursorUser.moveToFirst()) {
                                filas = cursorUser.getCount();
                                continuar = true;
                            }
                        }

                        // Offline path: a local row matched, so no network call is made.
                        if (filas > 0 && continuar ) {
                            cboffline.setChecked(true);//seleccionar offline
                            boolean existe=false;
                            boolean ok=false;
                            try {
                                // Expiry comes from usua_fecven. A ParseException leaves ok false,
                                // so an unreadable date is treated as an expired account.
                                ok=getDatePhone(cursorUser.getString(cursorUser.getColumnIndex("usua_fecven")));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            if (!username.getText().toString().trim().equalsIgnoreCase("")) {
                                // Login succeeds only when the code, the device id, the expiry
                                // date and the status all pass. Otherwise the else-if chain
                                // reports the first failing check in that order: code, device,
                                // expiry, then inactive status "I".
                                if (cursorUser.getString(cursorUser.getColumnIndex("usua_clave")).equals(username.getText().toString()) && cursorUser.getString(cursorUser.getColumnIndex("usua_imei")).equals(imei) && ok && !cursorUser.getString(cursorUser.getColumnIndex("usua_estado")).equals("I")) {
                                    conf.setCodigo(cursorUser.getString(cursorUser.getColumnIndex("usua_idvend")));
                                    conf.setClave(username.getText().toString());
                                    // When the version string is "61", the schema text of
                                    // gen_clientes is searched for clien_cnombres. If that column
                                    // is missing, the whole set of columns below is added, so one
                                    // column stands for the full set.
                                    if (getString(R.string.version).equals("61")) {//Version Estandar
                                        existe=field_exists("select * from sqlite_master where tbl_name = 'gen_clientes'  and sql like '%clien_cnombres%' ");
                                        if (!existe) {
                                            dbgestion.insert(db, "alter table gen_clientes add column clien_cnombres text DEFAULT '';");//clien_cnombres
                                            dbgestion.insert(db, "alter table gen_clientes add column clien_cmovil text DEFAULT '';");//clien_cmovil
                                            dbgestion.insert(db, "alter table gen_clientes add column clien_cdirec text DEFAULT '';");//clien_cdirec
                                            dbgestion.insert(db, "alter table gen_usuario add column usua_online text DEFAULT ''; ");// usua_online
                                            dbgestion.insert(db, "alter table gen_usuario add column usua_ingr text DEFAULT ''; ");// usua_ingr
                                            dbgestion.insert(db, "alter table gen_usuario add column usua_ingrmax text DEFAULT ''; ");// usua_ingrmax
                                            dbgestion.insert(db, "alter table gen_usuario add column usua_paises text DEFAULT ''; ");// usua_paises
                                            dbgestion.insert(db, "alter table gen_usuario add column usua_valida text DEFAULT ''; ");// usua_valida
                                            dbgestion.insert(db, "alter table gen_usuario add column usua_cuotdia text DEFAULT ''; ");// usua_cuotdia
                                            dbgestion.insert(db, "alter table gen_usuario add column usua_maxcuotdia INTEGER DEFAULT  0 ; ");// usua_maxcuotdia
                                            dbgestion.insert(db, "alter table gen_contabilidad add column cont_clave text DEFAULT ''; ");
                                            dbgestion.insert(db, "alter table gen_documentos add column docu_idcont bigint ; ");
                                            dbgestion.insert(db, "alter table sys_ws add column ws_vend text DEFAULT ''; ");
                                            dbgestion.insert(db, "alter table sys_ws add column ws_idvendd text DEFAULT ''; ");
                                            dbgestion.insert(db, "alter table gen_consulta add column ws_vend text DEFAULT ''; ");
                                            dbgestion.insert(db, "alter table gen_consulta add column ws_idvendd text DEFAULT ''; ");
                                        }
                                    }
                                    // Stores the entered code in gen_sincro for this user's
                                    // idvend. Both values are joined into the SQL text directly.
                                    dbgestion.insert(db, "update gen_sincro set sincro_clave=" + cursorUser.getString(cursorUser.getColumnIndex("usua_clave")) + " where sincro_idvend=" + cursorUser.getString(cursorUser.getColumnIndex("usua_idvend")));
                                    msj = "Inicio Sesion Correcta";
                                    username.setText("");
                                    image.setImageResource(R.drawable.ok);
                                    // The extras carry the user's limits and the stored key to
                                    // HomeActivityOff. The "mensaje" extra is "offline" here,
                                    // while the online path passes the server's response instead.
                                    Intent intent = new Intent(Login.this, HomeActivityOff.class);
                                    intent.putExtra("mensaje", "offline");
                                    intent.putExtra("max", cursorUser.getString(cursorUser.getColumnIndex("usua_max")));
                                    intent.putExtra("dbkey", conf.getDbkey());
                                    intent.putExtra("timer", "");
                                    intent.putExtra("msjadmin", "");
                                    intent.putExtra("vrf", "0");
                                    intent.putExtra("aplicar", cursorUser.getString(cursorUser.getColumnIndex("usua_aplicar")));
                                    intent.putExtra("vrf", 0);
                                    startActivity(intent);
                                    overridePendingTransition(R.layout.fade_in, R.layout.fade_out);
                                    finish();
                                } else if (!cursorUser.getString(cursorUser.getColumnIndex("usua_clave")).equals(username.getText().toString())) {
                                    image.setImageResource(R.drawable.alert);
                                    msj = "Codigo Incorrecto";
                                    username.setText("");
                                    btlogin.setVisibility(View.VISIBLE);

                                } else if (!cursorUser.getString(cursorUser.getColumnIndex("usua_imei")).equals(imei)) {
                                    image.setImageResource(R.drawable.alert);
                                    msj = "Dispositivo no Permitido";
                                    username.setText("");
                                    btlogin.setVisibility(View.VISIBLE);

                                } else if (!ok) {
                                    image.setImageResource(R.drawable.alert);
                                    msj = "Su Cuenta Expiro!!";
                                    btlogin.setVisibility(View.VISIBLE);
                                    username.setText("");
                                } else if (cursorUser.getString(cursorUser.getColumnIndex("usua_estado")).equals("I")){
                                    image.setImageResource(R.drawable.alert);
                                    msj = "Sistema Inactivo!!";
                                    btlogin.setVisibility(View.VISIBLE);
                                    username.setText("");
                                }
                                tvadvertencia.setText(msj);
                                advertencia.show();
                            } else {
                                image.setImageResource(R.drawable.alert);
                                tvadvertencia.setText("Ingrese Codigo!!!");
                                advertencia.show();
                            }
                            // Closed after all the checks above, since each of them reads from
                            // this cursor.
                            cursorUser.close();

                        } else {
                            // Online path: a connected interface is required first, and then a
                            // real fetch of the ping page through Online.
                            if (checkNetworkStatus(Login.this)) {
                                if (!username.getText().toString().trim().equalsIgnoreCase("")) {
                                    Boolean conectado = false;
                                    try {
                                        // get blocks the main thread for up to 3 seconds. A
                                        // timeout or any other exception leaves conectado false
                                        // and shows the no-internet warning.
                                        conectado = new Online(Login.this).execute().get(3, TimeUnit.SECONDS);
                                    } catch (Exception e) {
                                        System.out.println("error" + e.toString());
                                    }
                                    if (conectado) {
                                        // The progress dialog is opened before Sincronizar. Each
                                        // response branch there dismisses it.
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
                    } else {
                        image.setImageResource(R.drawable.alert);
                        tvadvertencia.setText("Ingrese Codigo!!!");
                        advertencia.show();
                        btlogin.setVisibility(View.VISIBLE);
                    }

                }
            });
//**********************END btLogin
        } catch (Exception e) {
            Log.i("", "Error msj!" + e.getCause());
        }


        return true;
    }


    /**
     * Menu ids 0 and 1 come from CrearMenu. Both open a dialog built from the same layout that
     * asks for a code before acting.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        // Handle item selection
        switch (item.getItemId()) {
            case 0:
                final View toast = LayoutInflater.from(this).inflate(R.layout.alerta, null);
                final EditText clave = (EditText) toast.findViewById(R.id.editTextDialogUserInput);
                AlertDialog.Builder miDialogo = new AlertDialog.Builder(context);
                miDialogo.setView(toast);
                miDialogo.setCancelable(false).setPositiveButton("Reset", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (!clave.getText().toString().trim().equalsIgnoreCase("")) {
                            db = InitializeSQL(conf.getDbkey());
                            // Looks the code up with a bound argument. Only when a row matches are
                            // that user's rows deleted.
                            datosreset = db.rawQuery("select * from gen_usuario where usua_clave=?", new String[]{clave.getText().toString()});

                            if (datosreset.moveToFirst()) {
                                if (datosreset.getString(datosreset.getColumnIndex("usua_clave")).equals(clave.getText().toString())) {
                                    // Deletes every row tied to the user's idvend across the
                                    // listed tables, then the user row itself by usua_idusua. Each
                                    // id is joined into the SQL text.
                                    dbgestion.insert(db, "delete from gen_cuotas where cuot_idvend=" + datosreset.getString(datosreset.getColumnIndex("usua_idvend")));
                                    dbgestion.insert(db, "delete from gen_ventas where vent_idvend=" + datosreset.getString(datosreset.getColumnIndex("usua_idvend")));
                                    dbgestion.insert(db, "delete from gen_clientes where clien_idvend=" + datosreset.getString(datosreset.getColumnIndex("usua_idvend")));
                                    dbgestion.insert(db, "delete from gen_contabilidad where cont_idvend=" + datosreset.getString(datosreset.getColumnIndex("usua_idvend")));
                                    dbgestion.insert(db, "delete from sys_gastos where gast_idvend=" + datosreset.getString(datosreset.getColumnIndex("usua_idvend")));
                                    dbgestion.insert(db, "delete from sys_ingresos where ingr_idvend=" + datosreset.getString(datosreset.getColumnIndex("usua_idvend")));
                                    dbgestion.insert(db, "delete from gen_saldos where sald_idvend=" + datosreset.getString(datosreset.getColumnIndex("usua_idvend")));
                                    dbgestion.insert(db, "delete from gen_productos where prod_idvend=" + datosreset.getString(datosreset.getColumnIndex("usua_idvend")));
                                    dbgestion.insert(db, "delete from gen_usuario where usua_idusua=" + datosreset.getString(datosreset.getColumnIndex("usua_idusua")));
                                    dbgestion.insert(db, "delete from sys_ws where ws_idvend=" + datosreset.getString(datosreset.getColumnIndex("usua_idvend")));
                                    dbgestion.insert(db, "delete from gen_consulta where vent_idvend=" + datosreset.getString(datosreset.getColumnIndex("usua_idvend")));
                                    dbgestion.insert(db, "delete from sys_logmovil where logm_idvend=" + datosreset.getString(datosreset.getColumnIndex("usua_idvend")));
                                    dbgestion.insert(db, "delete from sys_codigos where codi_idvend=" + datosreset.getString(datosreset.getColumnIndex("usua_idvend")));
                                    dbgestion.insert(db, "delete from gen_documentos where docu_idvend=" + datosreset.getString(datosreset.getColumnIndex("usua_idvend")));
                                    image.setImageResource(R.drawable.ok);
                                    tvadvertencia.setText("Base de Datos Borrada Correctamente");
                                    advertencia.show();
                                    clave.setText("");

                                } else {
                                    clave.setText("");
                                    image.setImageResource(R.drawable.alert);
                                    tvadvertencia.setText("Codigo Incorrecto!!!");
                                    advertencia.show();
                                }
                                datosreset.close();

                            } else {
                                clave.setText("");
                                image.setImageResource(R.drawable.alert);
                                tvadvertencia.setText("Codigo Incorrecto!!!");
                                advertencia.show();
                            }
                        } else {
                            image.setImageResource(R.drawable.alert);
                            tvadvertencia.setText("Ingrese Codigo!!!");
                            advertencia.show();
                            // The button is shown again here even though this dialog is opened
                            // from the menu.
                            btlogin.setVisibility(View.VISIBLE);
                        }

                    }
                }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = miDialogo.create();
                alertDialog.show();

                return true;
            case 1:
                final View toast2 = LayoutInflater.from(this).inflate(R.layout.alerta, null);
                final EditText clave2 = (EditText) toast2.findViewById(R.id.editTextDialogUserInput);
                AlertDialog.Builder miDialogo2 = new AlertDialog.Builder(context);
                miDialogo2.setView(toast2);
                miDialogo2.setCancelable(false).setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (!clave2.getText().toString().trim().equalsIgnoreCase("")) {
                            db = InitializeSQL(conf.getDbkey());
                            // Reads gen_usuario without a filter, so the entered code is compared
                            // only with usua_clave of the first row returned.
                            datosreset = dbgestion.getData(db, "select * from gen_usuario");

                            if (datosreset.moveToFirst()) {
                                if (datosreset.getString(datosreset.getColumnIndex("usua_clave")).equals(clave2.getText().toString())) {

                                    File databaseFile = getDatabasePath("smartpay.db");
                                    if (databaseFile.exists()) {
                                        String dbruta0 = getDatabasePath("smartpay.db").getPath();

                                        // The first gen_saldos row supplies the user id and date
                                        // for the backup names. An empty table stops the upload
                                        // with "Falla en la Carga" after closing both cursors.
                                        Cursor cursorsaldos = dbgestion.getData(db, "select * from gen_saldos");
                                        if (!cursorsaldos.moveToFirst()) {
                                            cursorsaldos.close();
                                            datosreset.close();
                                            Toast.makeText(Login.this, "Falla en la Carga", Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        // Remote file name: "smartbck", then sald_idvend, an
                                        // underscore, sald_fecha exactly as stored, and ".db".
                                        bdbck = "smartbck" + cursorsaldos.getString(cursorsaldos.getColumnIndex("sald_idvend")) + "_" + cursorsaldos.getString(cursorsaldos.getColumnIndex("sald_fecha")) + ".db";
                                        try {
                                            dbruta = BD_backup(dbruta0, cursorsaldos.getString(cursorsaldos.getColumnIndex("sald_fecha")), cursorsaldos.getString(cursorsaldos.getColumnIndex("sald_idvend")));
                                        } catch (IOException e) {
                                            Log.i("", "Error msj!" + e.getCause());
                                        }
                                        ///************* *****ftp
                                        if (checkNetworkStatus(Login.this)) {

                                            // The progress dialog stays open until cargaFtp's
                                            // onPostExecute dismisses it on the main thread.
                                            dialogmsj = ProgressDialog.show(Login.this, "", "Cargando Archivo...", true);
                                            (new cargaFtp(Login.this)).execute();
                                        } else {
                                            image.setImageResource(R.drawable.offline);
                                            tvadvertencia.setText("Sin Acceso a Internet");
                                            advertencia.show();
                                        }
                                        cursorsaldos.close();
                                    }

                                } else {
                                    clave2.setText("");
                                    image.setImageResource(R.drawable.alert);
                                    tvadvertencia.setText("Codigo Incorrecto!!!");
                                    advertencia.show();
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
                }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog2 = miDialogo2.create();
                alertDialog2.show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * This method is used to disconnect from the FTP server.
     *
     * @return <tt>true</tt> if and only if disconnected successfully,
     *         <tt>false</tt> otherwise.
     */
    public boolean ftpDisconnect() {
        try {
            // Logs out before closing the socket. If ftpConnect never created mFTPClient, the
            // resulting exception is caught and false is returned.
            mFTPClient.logout();
            mFTPClient.disconnect();
            return true;
        } catch (Exception e) {
            Log.d("", "Error occurred while disconnecting from ftp server.");
            return false;
        }
    }


    /**
     * This method is used to upload a file to the FTP server.
     *
     * @param filePath
     *          A path contains the file to be uploaded.
     * @param fileName
     *          A name determines how the file will be saved on the server.
     * @param destinationServerPath
     *          Not used; the file is stored in the current working directory.
     * @return True if successfully completed, false if not.
     */
    public boolean ftpUpload(String filePath, String fileName, String destinationServerPath) {
        boolean status = false;
        try {
            // The file is stored under fileName in the server's current working directory. The
            // stream is closed after storeFile, and storeFile's result is returned.
            FileInputStream srcFileStream = new FileInputStream(filePath);
            status = mFTPClient.storeFile(fileName, srcFileStream);
            srcFileStream.close();
            return status;
        } catch (Exception e) {
            Log.d("", "upload failed");
        }
        return status;
    }

    /*********************************** ***** *******************************BD Backup***********************************/
    public static String BD_backup(String dbruta,String fecha,String idvendedor) throws IOException {
        // Removes hyphens from the date and copies the file in 1024-byte chunks to the root of
        // external storage. With idvendedor "7", the copy is named smartbck7_ followed by the date
        // digits and ".db", and its full path is returned.
        String fec=fecha.replace("-", "");

        FileInputStream sqliteInputStream = null;
        File dest = new File(dbruta);
        sqliteInputStream = new FileInputStream(dest);
        String outFileName = Environment.getExternalStorageDirectory() + "/smartbck"+idvendedor+"_"+fec+".db";
        OutputStream sqliteOutputStream = new FileOutputStream(outFileName);
        byte[] buff = new byte[1024];
        int len;
        // read returns -1 at end of file, which ends the loop.
        while ((len = sqliteInputStream.read(buff)) > 0) {
            sqliteOutputStream .write(buff, 0, len);
        }
        sqliteOutputStream.flush();
        sqliteOutputStream.close();
        sqliteInputStream.close();
        return outFileName ;

    }




    // Method to do a FTP transfer
    public boolean ftpConnect(String host, String username,
                              String password, int port) {
        // Creates a fresh client on each call, then connects and checks the reply code. It logs in
        // and switches to binary type and passive mode, so the client opens the data connection.
        // The login result is returned; a negative reply or any exception gives false.
        try {
            mFTPClient = new FTPClient();
            // connecting to the host
            mFTPClient.connect(host, port);

            // Now check the reply code, if positive mean connection success
            if (FTPReply.isPositiveCompletion(mFTPClient.getReplyCode())) {
                // Login using username & password
                boolean status = mFTPClient.login(username, password);

                /*
                 * Set File Transfer Mode
                 * */
                mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);
                mFTPClient.enterLocalPassiveMode();

                return status;
            }
        } catch (Exception e) {
            Log.d("", "Error: could not connect to host " + host );
        }

        return false;
    }


    /**
     * Posts the code, device id, profile and version to the login service. The result is handled
     * in the listeners, which Volley calls on the main thread. The method itself returns "" on
     * every path.
     */
    public String Sincronizar() {
        String url = conf.getUrl()+"/ws/wsLoginv11.php";
        if (checkNetworkStatus(Login.this)) {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(final String response) {
                            try {
                                // A missing "status" key leaves ok empty, so the response is
                                // handled as a sync failure.
                                jsonObject = new JSONObject(response);
                                String ok = "";
                                try {
                                    ok = jsonObject.getString("status");
                                } catch (JSONException e) {

                                }
                                if(ok.equals("200")){
                                    try {
                                        // "Registros" holds a JSON array as a string. Its first
                                        // element supplies the user id, the message code, the
                                        // admin message, "aplicar" and the server version.
                                        array = new JSONArray(jsonObject.getString("Registros"));
                                        JSONObject row_1 = array.getJSONObject(0);
                                        conf.setCodigo(row_1.getString("idusuario").toString());
                                        conf.setClave(username.getText().toString());
                                        respf=row_1.getString("Mensaje").toString();
                                        msjadmin=row_1.getString("mensajeadmin").toString();
                                        aplicar=row_1.getString("aplicar").toString();
                                        // When the versions differ and updated is still true, the
                                        // login stops here: the progress dialog is dismissed, the
                                        // update dialog is shown, and the button returns only
                                        // through that dialog's buttons.
                                        if(!row_1.getString("version").toString().equals(version)&&updated){

                                            dlg.dismiss();
                                            dlgupdate.show();
                                        }
                                        else {
                                            // Only the "access" and "accesscierre" answers write
                                            // data. The server's dbkey is saved in Configuracion
                                            // and used to open or create the encrypted file.
                                            if (cboffline.isChecked() && ((respf.toString().trim().equals("access")) || (respf.toString().trim().equals("accesscierre")))) {
                                                dbkey = jsonObject.getString("dbkey").toString();
                                                conf.setDbkey(dbkey);
                                                File databaseFile = getDatabasePath("smartpay.db");
                                                {
                                                    db = InitializeSQLCipher(jsonObject.getString("dbkey").toString());

                                                    if (getString(R.string.version).equals("61")) {//Version Estandar
                                                        // field_exists reopens the database and reassigns
                                                        // db, so the statements below run on that handle.
                                                        if (!field_exists("select * from sqlite_master where tbl_name = 'gen_clientes'  and sql like '%clien_cnombres%' ")) {
                                                            dbgestion.insert(db, "alter table gen_clientes add column clien_cnombres text DEFAULT '';");//clien_cnombres
                                                            dbgestion.insert(db, "alter table gen_clientes add column clien_cmovil text DEFAULT '';");//clien_cmovil
                                                            dbgestion.insert(db, "alter table gen_clientes add column clien_cdirec text DEFAULT '';");//clien_cdirec
                                                            dbgestion.insert(db, "alter table gen_usuario add column usua_online text DEFAULT ''; ");// usua_online
                                                            dbgestion.insert(db, "alter table gen_usuario add column usua_ingr text DEFAULT ''; ");// usua_ingr
                                                            dbgestion.insert(db, "alter table gen_usuario add column usua_ingrmax text DEFAULT ''; ");// usua_ingrmax
                                                            dbgestion.insert(db, "alter table gen_usuario add column usua_paises text DEFAULT ''; ");// usua_paises
                                                            dbgestion.insert(db, "alter table gen_usuario add column usua_valida text DEFAULT ''; ");// usua_valida
                                                            dbgestion.insert(db, "alter table gen_usuario add column usua_cuotdia text DEFAULT ''; ");// usua_cuotdia
                                                            dbgestion.insert(db, "alter table gen_usuario add column usua_maxcuotdia INTEGER DEFAULT  0 ; ");// usua_maxcuotdia
                                                            dbgestion.insert(db, "alter table gen_contabilidad add column cont_clave text DEFAULT ''; ");
                                                            dbgestion.insert(db, "alter table gen_documentos add column docu_idcont bigint ; ");
                                                            dbgestion.insert(db, "alter table sys_ws add column ws_vend text DEFAULT ''; ");
                                                            dbgestion.insert(db, "alter table sys_ws add column ws_idvendd text DEFAULT ''; ");
                                                            dbgestion.insert(db, "alter table gen_consulta add column ws_vend text DEFAULT ''; ");
                                                            dbgestion.insert(db, "alter table gen_consulta add column ws_idvendd text DEFAULT ''; ");
                                                        }
                                                    }

                                                    // dbgestion.insert runs SQL text sent by the server.
                                                    // A return of "1" is treated as failure and sets
                                                    // respf to "falloinsert".
                                                    if (dbgestion.insert(db, jsonObject.getString("insertusuarios").toString()).equals("1")) {
                                                        respf = "falloinsert";
                                                    }
                                                    Cursor cursoridvend = dbgestion.getData(db, "select * from gen_sincro where sincro_idvend=" + jsonObject.getString("idusuario").toString());
                                                    if (!cursoridvend.moveToFirst()) {
                                                        // With no gen_sincro row for this user, one is
                                                        // inserted with "S", the user id, the code and 0,
                                                        // where the id and the code are parsed as integers.
                                                        // An existing row only has its code updated.
                                                        if (dbgestion.insert(db, "insert into gen_sincro values ('S'," + Integer.parseInt(jsonObject.getString("idusuario").toString()) + "," + Integer.parseInt(username.getText().toString()) + ",0);").equals("1")) {
                                                            respf = "falloinsert";
                                                        }
                                                    } else {
                                                        dbgestion.insert(db, "update gen_sincro set sincro_clave=" + Integer.parseInt(username.getText().toString()) + " where sincro_idvend=" + jsonObject.getString("idusuario").toString());
                                                    }

                                                    // An empty string means the server sent nothing for
                                                    // that table, and the step is skipped.
                                                    if (!jsonObject.getString("insertclientes").toString().equals("")) {
                                                        if (dbgestion.insert(db, jsonObject.getString("insertclientes").toString()).equals("1")) {
                                                            respf = "falloinsert";
                                                        }
                                                    }
                                                    if (!jsonObject.getString("insertventas").toString().equals("")) {
                                                        if (dbgestion.insert(db, jsonObject.getString("insertventas").toString()).equals("1")) {
                                                            respf = "falloinsert";
                                                        }
                                                    }
                                                    if (!jsonObject.getString("insertproductos").toString().equals("")) {
                                                        if (dbgestion.insert(db, jsonObject.getString("insertproductos").toString()).equals("1")) {
                                                            respf = "falloinsert";
                                                        }
                                                    }
                                                    if (!jsonObject.getString("insertgastos").toString().equals("")) {
                                                        if (dbgestion.insert(db, jsonObject.getString("insertgastos").toString()).equals("1")) {
                                                            respf = "falloinsert";
                                                        }
                                                    }
                                                    if (!jsonObject.getString("insertingresos").toString().equals("")) {
                                                        if (dbgestion.insert(db, jsonObject.getString("insertingresos").toString()).equals("1")) {
                                                            respf = "falloinsert";
                                                        }
                                                    }
                                                    if (!jsonObject.getString("insertcuotas").toString().equals("")) {
                                                        if (dbgestion.insert(db, jsonObject.getString("insertcuotas").toString()).equals("1")) {
                                                            respf = "falloinsert";
                                                        }
                                                    }
                                                    if (!jsonObject.getString("insertcontabilidad").toString().equals("")) {
                                                        if (dbgestion.insert(db, jsonObject.getString("insertcontabilidad").toString()).equals("1")) {
                                                            respf = "falloinsert";
                                                        }
                                                    }
                                                    if (!jsonObject.getString("insertsaldos").toString().equals("")) {
                                                        if (dbgestion.insert(db, jsonObject.getString("insertsaldos").toString()).equals("1")) {
                                                            respf = "falloinsert";
                                                        }
                                                    }
                                                    if (!jsonObject.getString("insertws").toString().equals("")) {
                                                        if (dbgestion.insert(db, jsonObject.getString("insertws").toString()).equals("1")) {
                                                            respf = "falloinsert";
                                                        }
                                                    }
                                                    if (!jsonObject.getString("insertclaves").toString().equals("")) {
                                                        if (dbgestion.insert(db, jsonObject.getString("insertclaves").toString()).equals("1")) {
                                                            respf = "falloinsert";
                                                        }
                                                    }
                                                    if (!jsonObject.getString("insertdocumentos").toString().equals("")) {
                                                        if (dbgestion.insert(db, jsonObject.getString("insertdocumentos").toString()).equals("1")) {
                                                            respf = "falloinsert";
                                                        }
                                                    }
                                                    // After a failed insert the file is deleted. The
                                                    // next login then finds no local database and goes
                                                    // online again rather than using partial data.
                                                    if (respf.equals("falloinsert")) {
                                                        databaseFile.delete();
                                                    }
                                                    db.close();

                                                }
                                            }
                                            // max is read for every status-200 answer that gets
                                            // past the version check, because it is passed on to
                                            // HomeActivityOff.
                                            max=jsonObject.getString("max").toString();
                                            btlogin.setVisibility(View.VISIBLE);
                                            msj = null;
                                            // Maps the message code to the text shown. Trace for a
                                            // failed insert: respf is "falloinsert", no branch
                                            // matches, msj stays null, and the generic
                                            // sync-failure toast appears.
                                            if ((respf.toString().trim().equals("access")) || (respf.toString().trim().equals("accesscierre"))) {
                                                username.setText("");
                                                msj = "Inicio Sesion Correcta";
                                                image.setImageResource(R.drawable.ok);

                                                Intent intent = new Intent(Login.this, HomeActivityOff.class);
                                                intent.putExtra("mensaje", respf);
                                                intent.putExtra("max", max);
                                                intent.putExtra("msjadmin", msjadmin);
                                                intent.putExtra("aplicar", aplicar);
                                                intent.putExtra("timer", "");
                                                intent.putExtra("dbkey", dbkey);
                                                intent.putExtra("vrf", 0);
                                                startActivity(intent);
                                                overridePendingTransition(R.layout.fade_in, R.layout.fade_out);
                                                finish();
                                            } else if (respf.toString().trim().equals("error_pwd")) {
                                                image.setImageResource(R.drawable.alert);
                                                msj = "Codigo Incorrecto";
                                                username.setText("");

                                            } else if (respf.toString().trim().equals("error_movil")) {
                                                image.setImageResource(R.drawable.alert);
                                                msj = "Dispositivo no Permitido";
                                                username.setText("");

                                            } else if (respf.toString().trim().equals("error_fecven")) {
                                                image.setImageResource(R.drawable.alert);
                                                msj = "Su Cuenta Expiro!!";
                                                username.setText("");
                                            } else if (respf.toString().trim().equals("error_login")) {
                                                image.setImageResource(R.drawable.alert);
                                                msj = "Error de Inicio Sesion!!";
                                                username.setText("");
                                            } else if (respf.toString().trim().equals("error_inactivo")) {
                                                image.setImageResource(R.drawable.alert);
                                                msj = "Sistema Inactivo!!";
                                                username.setText("");
                                            } else if (respf.toString().trim().equals("inconsistente")) {
                                                image.setImageResource(R.drawable.alert);
                                                msj = "Saldos Inconsistentes, Comuníquese con la Linea de Soporte !!";
                                                username.setText("");
                                            } else if (respf.toString().trim().equals("apertura")) {
                                                image.setImageResource(R.drawable.alert);
                                                msj = "Caja sin Apertura, Comuníquese con el Administrador !!";
                                                username.setText("");
                                            }else if (respf.toString().trim().equals("contrato")) {
                                                image.setImageResource(R.drawable.alert);
                                                msj = "Por Favor solicite a su Administrador Realizar la Actualización de Datos para poder Continuar!!";
                                                username.setText("");
                                            }
                                            dlg.dismiss();
                                            if(msj != null) {
                                                tvadvertencia.setText(msj);
                                                advertencia.show();
                                            }else {
                                                Toast.makeText(context, "Falla en la Sincronización Intentelo de Nuevo!!",Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        dlg.dismiss();
                                        btlogin.setVisibility(View.VISIBLE);
                                        Toast.makeText(context, "Falla en la Sincronización Intentelo de Nuevo!!",Toast.LENGTH_LONG).show();
                                    }
                                    // The indeterminate progress indicator is cleared only on the
                                    // status-200 path.
                                    onConnectionFinished();

                                } else {
                                    dlg.dismiss();
                                    btlogin.setVisibility(View.VISIBLE);
                                    Toast.makeText(context, "Falla en la Sincronización Intentelo de Nuevo!!",Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                dlg.dismiss();
                                btlogin.setVisibility(View.VISIBLE);
                                Toast.makeText(context, "Falla en la Sincronización Intentelo de Nuevo!!",Toast.LENGTH_LONG).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        // Called for network failures and timeouts, including after the retry
                        // policy set in addToQueue has run out.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dlg.dismiss();
                            image.setImageResource(R.drawable.alert);
                            tvadvertencia.setText("Revise su Conexión  a Internet!!!");
                            advertencia.show();
                            btlogin.setVisibility(View.VISIBLE);
                        }
                    }
            )
            {
                // Sent as form fields. "perfil" is the fixed value "4".
                @Override
                protected Map<String, String> getParams()
                {
                    Map<String, String>  params = new HashMap<String, String>();
                    params.put("password",username.getText().toString());
                    params.put("imei",imei);
                    params.put("perfil","4") ;
                    params.put("version",version);
                    return params;
                }
                @Override
                /** Passing some request headers* */
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    return headers;
                }



            };


            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    System.out.println("Oops. Timeout error!");

                    if (error.networkResponse == null && error.getClass().equals(TimeoutError.class)) {
                        System.out.println("Oops. Timeout error!");
                    }
                }
            };

            // Caching is turned off so each login attempt reaches the server.
            stringRequest.setShouldCache(false);
            addToQueue(stringRequest);
        }else
        {
            image.setImageResource(R.drawable.offline);
            tvadvertencia.setText("Sin Acceso a Internet");
            advertencia.show();
        }


        return "";
    }

    /**
     * Tags the request with this activity, which allows queue cancellation by tag, and creates the
     * queue if it is still missing. The initial timeout is 20*60*1000 = 1,200,000 ms, or 20
     * minutes, with Volley's default retry count and backoff multiplier. Null requests are
     * ignored.
     */
    public void addToQueue(Request request) {
        if (request != null) {
            request.setTag(this);
            if (fRequestQueue == null)
                fRequestQueue = volley.getRequestQueue();
            request.setRetryPolicy(new DefaultRetryPolicy(
                    20*60*1000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
            onPreStartConnection();

            fRequestQueue.add(request);
        }
    }


    /**
     * Shows the window's indeterminate progress indicator while a request is in flight.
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
     * Returns true when any network interface reports CONNECTED. An empty array gives false. A
     * connected interface may still lack internet access, which is why the login path also fetches
     * the ping page.
     */
    public boolean checkNetworkStatus(Context context) {
        ConnectivityManager connec =
                (ConnectivityManager)context.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfo = connec.getAllNetworkInfo();
        boolean isAvailable = false;
        for (int i = 0; i < networkInfo.length; i++) {
            // Find corresponding information about the network type we are looking for
            if (networkInfo[i].getState() ==
                    android.net.NetworkInfo.State.CONNECTED) {
                isAvailable=true;
            }
        }
        return isAvailable;
    }

    /**
     * Background ping used by the login path. It fetches the configured ping URL off the main
     * thread and reports true only when the body equals "10". Any exception gives false.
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
        protected Boolean doInBackground(Void... voids) {
            boolean valida = false;

            try {
                // Connect to the web site
                valida=getContents(conf.getPing()).equals("10")?true:false;
            } catch ( Exception e) {
                Log.d("", "Error: could not connect to host " );
            }

            return valida;
        }

        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Uploads the backup on a background thread: connect to the configured FTP host on port 21,
     * store dbruta as bdbck, then disconnect. The outcome passes through the resp field to
     * onPostExecute.
     */
    private class cargaFtp extends AsyncTask<String, Void, Object> {

        private Activity context;

        cargaFtp(Activity context) {
            this.context = context;
        }

        /**
         * ftpConnect's result is not checked. If the connection fails, the upload fails as well,
         * and resp becomes false.
         */
        @Override
        protected String doInBackground(String... params) {
            ftpConnect(  conf.getFtp() , "bcklite@provider.example" , "DB_KEY_PLACEHOLDER" , 21 );
            resp = ftpUpload(     dbruta     , bdbck  , "bcklite/");
            ftpDisconnect();
            return null;

        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread. It closes the progress dialog opened in the menu handler
            // and reports resp.
            dialogmsj.dismiss();
            if (resp) {
                image.setImageResource(R.drawable.ok);
                tvadvertencia.setText("Archivo cargado Correctamente");
                advertencia.show();
            } else {
                Toast.makeText(Login.this, "Falla en la Carga", Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }
    }




    /**
     * Fetches the URL with 3-second connect and read timeouts. Any URL or IO error returns "",
     * which makes Online report false.
     */
    public static String getContents(String get_url)  {
        String content = "";
        try {
            URL url = new URL(get_url);
            URLConnection urlConnection = url.openConnection();
            urlConnection.setConnectTimeout(3000);
            urlConnection.setReadTimeout(3000);

            InputStream in = urlConnection.getInputStream();
            content = convertStreamToString(in);

        } catch (MalformedURLException e) {
            System.out.println("MALFORMED URL EXCEPTION");
        } catch (IOException e) {
            System.out.println("MALFORMED URL EXCEPTION");
        }
        return content;
    }

    /**
     * Reads the stream as UTF-8 lines and joins them without line breaks. A body of "10" with a
     * trailing newline becomes "10", so the ping comparison in Online still matches. The stream is
     * closed in finally.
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
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}

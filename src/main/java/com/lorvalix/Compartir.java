/*
 * Builds a payment receipt for one sale from the encrypted local database, renders the receipt
 * layout to a bitmap and saves it as a JPEG, then lets the user print it or send it to a client's
 * mobile number. onCreate reads the launch extras, opens the database, fills the receipt views in
 * creaRecibo and calls print, which captures the bitmap once the layout has been drawn. The share
 * button opens a three-way dialog: a messaging app on the phone, a server-side send, or cancel.
 * The server path runs showContacts, which uses getContactNames or the contact picker, then
 * EnviarServidor for confirmation, then enviarRecibows, and finally enviarRecibo, which posts the
 * receipt fields through the shared Volley queue. On a successful reply it returns to
 * HomeActivityOff. The fields filled by creaRecibo, the bitmap set by print and the progress
 * dialog dlg are state shared by these steps.
 */
package com.lorvalix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.print.PrintHelper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that keeps the receipt views as fields so that creaRecibo can fill them once and the
 * getParams of enviarRecibo can read their text back when the send happens.
 */
public class Compartir extends AppCompatActivity {
    private TextView tvadvertencia;
    private Toast advertencia;
    private Configuracion conf;
    private VolleyS volley;
    private ImageView image;
    private String idvent;
    /**
     * Launch extras; idvent, vend_idvend, paises, max and aplicar are read from here, and
     * creaRecibo also writes the computed overdue count into it under "color".
     */
    private Bundle parametros;
    /**
     * Progress dialog shown just before a server send is confirmed; the response handlers, the
     * offline branch and both cancel buttons dismiss it, and it stays null until the first send.
     */
    private ProgressDialog dlg;
    private SQLiteDatabase db;
    private Dbgestion dbgestion;
    private String resp;
    private JSONObject jsonObject = null;
    private JSONArray array = null;
    protected RequestQueue fRequestQueue;
    /**
     * Set by saveImage to the directory the receipt JPEG was written to.
     */
    private String ruta;
    ImageView imagen;
    TableRow tr;
    Spinner spinner0;
    EditText movil;
    TextView fechatv;
    TextView cliente;
    TextView fechacredito;
    TextView valort;
    TextView valorpagado;
    TextView cuotaspagadas;
    TextView cuotasrestantes;
    TextView cuotasatrasadas;
    TextView sancion;
    TextView nuevosaldo;
    private TableLayout relativeLayout;
    private TableLayout table;
    /**
     * Receipt image; null until the runnable posted by print has run, and read by the print
     * button, the phone share and compartirGenerar.
     */
    Bitmap myBitmap;
    AlertDialog.Builder dlgopcion;
    /**
     * Request code that ties the contact picker result back to onActivityResult.
     */
    private static final int CONTACT_PICKER_RESULT = 1001;
    /**
     * Request code checked in onRequestPermissionsResult for the contacts permission.
     */
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS =100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_compartir);
        this.getResources();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.mipmap.barra);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setSubtitle(Html.fromHtml("<font color='#250054'>Compartir Recibo de Pago</font>"));
        ColorDrawable cd = new ColorDrawable(Color.parseColor("#c0c0c0"));
        actionBar.setBackgroundDrawable(cd);

        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.toast_layout, null);
        View root = layout.findViewById(R.id.toast_layout_root);

        image = (ImageView) layout.findViewById(R.id.image);
        tvadvertencia = (TextView) layout.findViewById(R.id.text);
        advertencia = new Toast(this);
        advertencia.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        // The second setGravity call replaces the first, so the warning toast is centred; its icon
        // and text are changed before each show.
        advertencia.setGravity(Gravity.CENTER, 0, 0);
        advertencia.setDuration(Toast.LENGTH_LONG);
        advertencia.setView(root);


        conf = new Configuracion(this);
        // The title shows the server configured in Configuracion.
        actionBar.setTitle(" ::" + conf.getServer() + ":.");

        parametros = this.getIntent().getExtras();
        // idvent must be present; Bundle.get returns null for a missing key and toString would
        // then throw.
        idvent = parametros.get("idvent").toString();
        dbgestion = new Dbgestion();
        // The database is opened with the key from the configuration; InitializeSQLCipher returns
        // null if opening fails, and every query in creaRecibo goes through this handle.
        db = InitializeSQLCipher(conf.getDbkey());
        table = (TableLayout) findViewById(R.id.pantalla2);
        String paises = parametros.getString("paises").toString();
        // The country list arrives as one string joined by "--", e.g. "Seleccione--+57" gives the
        // two items "Seleccione" and "+57"; the "Seleccione" entry is treated later as no area
        // code chosen.
        String lstpaises[] = paises.split("--");
        spinner0 = (Spinner) findViewById(R.id.codarea);
        ArrayAdapter adapter3 = new ArrayAdapter(this, android.R.layout.simple_spinner_item, lstpaises);
        spinner0.setAdapter(adapter3);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        volley = VolleyS.getInstance(getApplicationContext());
        fRequestQueue = volley.getRequestQueue();
        dlgopcion = new AlertDialog.Builder(this);
        dlgopcion.setTitle("Recibo de Pago");
        dlgopcion.setMessage("Seleccione Opción para envio de Recibo de Pago");
        dlgopcion.setCancelable(false);
        dlgopcion.setIcon(R.drawable.alert);
        // Phone-side share: sends the saved bitmap to the messaging app installed on this device,
        // addressed to the number typed in movil.
        dlgopcion.setPositiveButton("Whatsapp del Telefono", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {



                try {
                    // Strips '+' and spaces and then one leading zero, e.g. "+57 300 123" becomes
                    // "57300123" and "0991234" becomes "991234".
                    String aa = movil.getText().toString().replace("+", "").replace(" ", "");
                    String destination = "";
                    if (aa.startsWith("0")) {
                        destination = aa.substring(1);

                    } else {
                        destination = aa;
                    }

                    // insertImage stores the bitmap in the shared image collection and returns its
                    // content URI as a string, which is what the share intent can attach.
                    Uri bmpUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), myBitmap, "title", ""));
                    Intent sendIntent = new Intent("android.intent.action.MAIN");
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "Recibo de Pago");
                    // The later setType("image/jpeg") replaces this type, so the intent goes out
                    // as an image share with the caption text.
                    sendIntent.setType("text/plain");
                    // The recipient is given as the normalized digits plus the fixed address
                    // suffix the target app reads from the "jid" extra.
                    sendIntent.putExtra("jid", destination + "@s.whatsapp.net");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                    sendIntent.setType("image/jpeg");
                    // Restricting the intent to this package means startActivity throws
                    // ActivityNotFoundException when the app is absent, which the catch turns into
                    // a toast.
                    sendIntent.setPackage("com.whatsapp");
                    startActivity(sendIntent);

                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getApplicationContext(), "Whatsapp no esta instalado."+ex.getMessage().toString(), Toast.LENGTH_LONG)
                            .show();
                }

            }
        });
        // Server-side send: normalizes the typed number the same way as the phone path and hands
        // it to showContacts with no contact id.
        dlgopcion.setNegativeButton("Whatsapp del Servidor", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {


                String aa = movil.getText().toString().replace("+", "").replace(" ", "");
                String destination = "";
                if (aa.startsWith("0")) {
                    destination = aa.substring(1);

                } else {
                    destination = aa;
                }
                showContacts("",destination);

            }
        });

        dlgopcion.setNeutralButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
                // Cancelling here also closes a progress dialog left open by an earlier send
                // attempt.
                if(dlg!=null) {
                    dlg.dismiss();
                }
                dialogo1.dismiss();


            }
        });

        // movil must be bound before creaRecibo, which writes the client's stored mobile number
        // into it.
        movil = (EditText) findViewById(R.id.movil);
        // Row and image view that compartirGenerar appends to the receipt table.
        tr = new TableRow(this);
        imagen = new ImageView(this);

        // Removes any existing /sdcard/Recibos tree before a new receipt is built.
        File dir = new File("/sdcard/Recibos");
        if (dir.exists()) {
            deleteDir(dir);
        }

        // creaRecibo runs before print so that the captured layout already holds the receipt
        // values.
        creaRecibo();

        print();

        FloatingActionButton fab2 = (FloatingActionButton) findViewById(R.id.fab2);
        fab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Snackbar.make(view, "Se presionó el FAB", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                // Prints the captured bitmap scaled to fit the page, with the job named
                // "Recibo-<idvent>.jpeg".
                PrintHelper photoPrinter = new PrintHelper(Compartir.this);
                photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
                photoPrinter.printBitmap("Recibo-"+parametros.get("idvent").toString()+".jpeg", myBitmap);

            }
        });

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
                                   @Override
                                   public void onClick(View view) {
                                       // The dialog is built once in onCreate and shown again on
                                       // each tap.
                                       dlgopcion.show();
                                   }
                               }
        );
    }

    /**
     * Chooses how the server send gets its destination. Without the contacts permission on Android
     * M or later it only requests the permission, and the user has to tap again. With a number and
     * a chosen area code it sends at once. Otherwise it looks the number or the picked contact up
     * in the phone contacts. When there is neither, it opens the contact picker.
     */
    private void showContacts(String idcontacto, String movil) {
        //Check for permission
        if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQUEST_READ_CONTACTS);
        } else if (!movil.equals("") && !movil.equals("0")  &&  !spinner0.getSelectedItem().toString().trim().equalsIgnoreCase("Seleccione")) {
            // This reads the EditText again instead of using the parameter, so a '+' survives
            // here, e.g. "+57 300" becomes "+57300"; the parameter is overwritten with the same
            // value.
            String mm=movil=this.movil.getText().toString().replace(" ","");
            if(mm.startsWith("0"))
                mm=mm.substring(1);

            // dlg is shown before the confirmation dialog, and enviarRecibo later dismisses it
            // without a null check, so this order matters.
            dlg = ProgressDialog.show(Compartir.this, "", "Enviando Recibo Servidor Remoto!!");
            EnviarServidor(mm,"");
            return;
        } else  if ((!movil.equals("") && !movil.equals("0"))||!idcontacto.equals("")) {
            // The list alternates number and name per matching phone row; an empty list means no
            // match, so the picker is opened instead.
            List<String> listaContactos = getContactNames(idcontacto,movil);
            if(listaContactos.size()==0){
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, CONTACT_PICKER_RESULT);
            }else{
                if(listaContactos.size()==1) {
                    // A '+' in the stored number means it already carries a country code, so the
                    // spinner is locked and the send proceeds without an area code; without '+'
                    // the spinner must have a real selection first.
                    if(listaContactos.get(0).toString().contains("+"))
                    {
                        spinner0.setEnabled(false);
                        String aa = listaContactos.get(0).toString().replace(" ", "");
                        String destination = "";
                        if (aa.startsWith("0"))
                            destination = aa.substring(1);
                        else
                            destination = aa;

                        // The field is updated because enviarRecibo sends the text of movil, not
                        // the number passed to EnviarServidor.
                        this.movil.setText(destination);
                        dlg = ProgressDialog.show(Compartir.this, "", "Enviando Recibo Servidor Remoto!!");
                        // Index 1 is the display name of the first matching row, shown in the
                        // confirmation message.
                        EnviarServidor(destination,listaContactos.get(1).toString());
                    }else{
                        spinner0.setEnabled(true);
                        String aa = listaContactos.get(0).toString().replace(" ", "");
                        String destination = "";
                        if (aa.startsWith("0"))
                            destination = aa.substring(1);
                        else
                            destination = aa;

                        this.movil.setText(destination);
                        if(!spinner0.getSelectedItem().toString().trim().equalsIgnoreCase("Seleccione")) {
                            dlg = ProgressDialog.show(Compartir.this, "", "Enviando Recibo Servidor Remoto!!");
                            EnviarServidor(destination,listaContactos.get(1).toString());
                        }
                        else
                        {
                            // Warning when no area code was chosen; nothing is sent and no
                            // progress dialog is opened.
                            image.setImageResource(R.drawable.ok);
                            tvadvertencia.setText("Debe Seleccionar el Código de Area");
                            advertencia.show();
                        }
                    }


                }else
                if(listaContactos.size()>1) {
                    // With several matching rows only the first number and name pair is used.
                    if(listaContactos.get(0).toString().contains("+"))
                    {
                        spinner0.setEnabled(false);
                        String aa = listaContactos.get(0).toString().replace(" ", "");
                        String destination = "";
                        if (aa.startsWith("0"))
                            destination = aa.substring(1);
                        else
                            destination = aa;

                        dlg = ProgressDialog.show(Compartir.this, "", "Enviando Recibo Servidor Remoto!!");
                        this.movil.setText(destination);
                        EnviarServidor(destination,listaContactos.get(1).toString());
                    }else{
                        spinner0.setEnabled(true);
                        String aa = listaContactos.get(0).toString().replace(" ", "");
                        String destination = "";
                        if (aa.startsWith("0"))
                            destination = aa.substring(1);
                        else
                            destination = aa;

                        this.movil.setText(destination);
                        if(!spinner0.getSelectedItem().toString().trim().equalsIgnoreCase("Seleccione")) {
                            dlg = ProgressDialog.show(Compartir.this, "", "Enviando Recibo Servidor Remoto!!");
                            EnviarServidor(destination,listaContactos.get(1).toString());
                        }
                        else
                        {
                            image.setImageResource(R.drawable.ok);
                            tvadvertencia.setText("Debe Seleccionar el Código de Area");
                            advertencia.show();

                        }
                    }
                }
            }
        }else {
            // Nothing to look up: the picker returns a contact URI to onActivityResult, which
            // calls back into this method with the contact id.
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);//CONTENT_TYPE is an activity action
            startActivityForResult(intent, CONTACT_PICKER_RESULT);
        }
    }
    /**
     * Asks for confirmation before sending; Movil and nombre are only displayed, while the number
     * actually posted is read later from the movil field.
     */
    private void EnviarServidor(final String Movil,String nombre) {

        // Local builder separate from the field of the same name, so the three-way share dialog
        // built in onCreate stays unchanged.
        AlertDialog.Builder dlgopcion = new AlertDialog.Builder(this);
        dlgopcion.setTitle("Envio Recibo de Pago");
        dlgopcion.setMessage("contacto "+nombre+" Número movil "+Movil);
        dlgopcion.setCancelable(false);
        dlgopcion.setIcon(R.drawable.wt);
        dlgopcion.setPositiveButton("Compartir Recibo", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
                dialogo1.dismiss();
                // Confirming starts the send through enviarRecibows, which calls enviarRecibo on
                // the UI thread once its empty background step ends.
                new enviarRecibows(Compartir.this).execute(Movil);

            }
        });
        dlgopcion.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
                if(dlg!=null) {
                    dlg.dismiss();
                }
                dialogo1.dismiss();
            }
        });
        dlgopcion.show();
    }


    /**
     * Posts the receipt fields to the configured server's wsEnviarRecibo.php. A reply of
     * {"status":"200","Registros":"[{\"respuesta\":..,\"msj\":..}]"} shows msj with an ok icon for
     * respuesta "0" or an alert icon for "1". It then returns to HomeActivityOff and finishes this
     * screen. Any other status only dismisses the progress dialog.
     */
    public void enviarRecibo() {
        String requestURL = conf.getUrl() + "/ws/wsEnviarRecibo.php";
        System.out.println(requestURL);
        StringRequest sr;
        try {
            if (checkNetworkStatus(this)) {
                sr = new StringRequest(Request.Method.POST, requestURL,
                        new Response.Listener<String>() {
                            public void onResponse(String response) {
                                try {
                                    // dlg is dismissed before parsing, so it closes even when the
                                    // reply is not valid JSON.
                                    dlg.dismiss();
                                    jsonObject = new JSONObject(response);
                                    String status = null;
                                    try {
                                        // status stays null when the key is missing, because the
                                        // JSONException is ignored.
                                        status = jsonObject.getString("status");

                                    } catch (JSONException e) {
                                    }

                                    if (status.equals("200")) {
                                        try {
                                            // Registros holds the array as a JSON string, so it is
                                            // parsed a second time.
                                            array = new JSONArray(jsonObject.getString("Registros"));

                                        } catch (JSONException e) {
                                        }
                                        JSONObject o;

                                        try {
                                            o = array.getJSONObject(0);
                                            resp = o.getString("respuesta").toString();
                                            // A respuesta other than "0" or "1" keeps whatever
                                            // icon the toast last had.
                                            if (resp.equals("0")) {
                                                image.setImageResource(R.drawable.ok);
                                            } else {
                                                if (resp.equals("1")) {
                                                    image.setImageResource(R.drawable.alert);
                                                }
                                            }
                                            tvadvertencia.setText(o.getString("msj").toString());
                                            advertencia.show();

                                            // Same navigation extras as the back menu item; finish
                                            // removes this receipt screen from the back stack.
                                            Intent i = new Intent(Compartir.this, HomeActivityOff.class);
                                            i.putExtra("vend_idvend", conf.getCodigo());
                                            i.putExtra("max", parametros.getString("max"));
                                            i.putExtra("aplicar", parametros.getString("aplicar"));
                                            i.putExtra("mensaje", "access");
                                            i.putExtra("timer", "");
                                            i.putExtra("msjadmin", "");
                                            i.putExtra("vrf", "0");
                                            startActivity(i);
                                            overridePendingTransition(R.layout.fade_in, R.layout.fade_out);
                                            finish();

                                        } catch (JSONException e) {
                                        }
                                        // Clears the busy indicator only on the status-200 path.
                                        onConnectionFinished();

                                    }
                                } catch (JSONException e) {
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley errors, timeouts included, show the offline icon with the error
                        // text and close the progress dialog.
                        image.setImageResource(R.drawable.offline);
                        tvadvertencia.setText("Fallo la Solicitud " + error);
                        advertencia.show();
                        dlg.dismiss();
                    }

                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        // The vendor code and the configured key are sent together, joined by a
                        // hyphen.
                        params.put("idvend", conf.getCodigo() + "-" + conf.getClave());
                        params.put("movil", movil.getText().toString());
                        // Sends the spinner's text as is, which can still be "Seleccione" when the
                        // number came from a contact that already had '+'.
                        params.put("codarea", spinner0.getSelectedItem().toString());
                        params.put("fecha", fechatv.getText().toString());
                        params.put("cliente", cliente.getText().toString());
                        params.put("fechacredito", fechacredito.getText().toString());
                        params.put("valort", valort.getText().toString());
                        params.put("valorpagado", valorpagado.getText().toString());
                        params.put("cuotaspagadas", cuotaspagadas.getText().toString());
                        params.put("cuotasrestantes", cuotasrestantes.getText().toString());
                        params.put("cuotasatrasadas", cuotasatrasadas.getText().toString());
                        params.put("sancion", sancion.getText().toString());
                        params.put("nuevosaldo", nuevosaldo.getText().toString());

                        return params;
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        // Matches the form encoding Volley uses for the body built from getParams.
                        params.put("Content-Type", "application/x-www-form-urlencoded");
                        return params;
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


                // Caching is disabled so that every confirmation reaches the server.
                sr.setShouldCache(false);
                addToQueue(sr);
            } else {
                // With no connected network nothing is queued; the user gets an offline toast.
                dlg.dismiss();
                image.setImageResource(R.drawable.offline);
                tvadvertencia.setText("Sin Acceso a Internet");
                advertencia.show();

            }

        } catch (Exception e) {
            // Exceptions raised while building or queuing the request are only logged.
            Log.i("SQLite", "Nuevo registro error " + e.toString());
        }
    }


    /**
     * Tags the request with this activity so it can be cancelled by tag. It gets the queue lazily
     * if it was not set. The timeout is 20 × 60000 ms = 1,200,000 ms (20 minutes), with Volley's
     * default retry count and backoff.
     */
    public void addToQueue(Request request) {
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


    /**
     * Turns on the indeterminate progress in the title bar just before a request is queued;
     * onConnectionFinished turns it off.
     */
    public void onPreStartConnection() {
        setProgressBarIndeterminateVisibility(true);
    }

    public void onConnectionFinished() {
        setProgressBarIndeterminateVisibility(false);
    }

    public void onConnectionFailed(String message) {
        setProgressBarIndeterminateVisibility(false);
        System.out.println("error ");
    }
    /*
     * @param:Context
     * @returns:Boolean Devuelve un True o False si existe una conexion disponible a internet
     */

    public boolean checkNetworkStatus(final Context context) {
        // Reads every network the system knows about rather than only the active one.
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
        boolean connected = false;

        // Every entry of the network list is looked at; the result is true if any is connected.
        for (int i = 0; i < networkInfo.length; i++) {
            if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED)
                connected = true;
        }

        return connected;
    }

    //Returns number and name pairs of the matching contacts
    private List<String> getContactNames(String contactId,String movil) {
        // Holds two entries per matching row, number then name, so index 0 is the first number and
        // the size is twice the row count.
        List<String> contacts = new ArrayList<>();
        // Get the ContentResolver
        ContentResolver cr = getContentResolver();
        // Get the Cursor of the matching phone entries
        Cursor cursor=null;
        // A contact id from the picker takes precedence; it selects all phone rows of that
        // contact. The showContacts caller passes at least one non-empty argument.
        if(!contactId.equals("")) {
            cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null
                    , ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId, null, null);
        }else
        if(!movil.equals("")) {
            // The number must equal the stored NUMBER text exactly, e.g. "3001234" does not match
            // a row stored as "300 1234".
            cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null
                    , ContactsContract.CommonDataKinds.Phone.NUMBER + "=?", new String[]{movil}, null);
        }
        // Move the cursor to first. Also check whether the cursor is empty or not.
        if (cursor.moveToFirst()) {
            // Iterate through the cursor
            String phoneNumber;
            String name;
            do {

                phoneNumber =cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                contacts.add(phoneNumber);
                contacts.add(name);

            }while(cursor.moveToNext());
        }
        // Close the cursor
        cursor.close();
        return contacts;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // On denial it only shows a toast; a grant does not resume the send, so the user must
        // choose the option again.
        if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(Compartir.this,"Until you grant the permission, we canot display the names", Toast.LENGTH_SHORT).show();
            }
        }
    }
    //This is the function that'll be called when the user has selected a contact from the native contact page
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick with the picker request code is handled; other results are
        // logged.
        if (resultCode == RESULT_OK)

            switch (requestCode) {
                case CONTACT_PICKER_RESULT:

                    try {
                        // The last path segment of the returned contact URI is the contact id that
                        // getContactNames queries by.
                        String id = data.getData().getLastPathSegment();
                        String movil="";

                        // An empty number sends showContacts into its lookup-by-contact-id branch.
                        showContacts(id,movil);

                    } catch (Exception e) {
                        // Any failure here, including a null data intent, is printed and the send
                        // is dropped.
                        System.out.println("Failed to get email data" +e);
                    }


                    break;
            }
        else {
            System.out.println("Warning: activity result not ok");
        }

    }
    /**
     * Deletes depth-first: each child, recursing into directories, then the directory itself. It
     * returns false at the first child that fails to delete, leaving the rest in place.
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Scales by 10^places, rounds half up with Math.round, then scales back, e.g. round(1.2371, 2)
     * gives 123.71, then 124, then 1.24; a negative places value throws.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    public void creaRecibo() {
        // Reads the sale joined to its client for this idvent and vendor, skipping rows marked
        // 'E'; every later read assumes the query returned a row, since moveToFirst is not
        // checked.
        Cursor c = dbgestion.getData(db,"select * from gen_ventas,gen_clientes where vent_idclien=clien_idclien and  vent_idvent="+idvent+" and vent_modifi<>'E' and vent_idvend="+parametros.get("vend_idvend").toString()+" and  clien_idvend=" + parametros.get("vend_idvend").toString());
        c.moveToFirst();
        // The vendor's active ('A') balance row supplies the date that the receipt and the
        // instalment query use.
        Cursor s = dbgestion.getData(db,"select * from gen_saldos where sald_idvend=" + parametros.get("vend_idvend").toString() + " and sald_estado='A'");
        s.moveToFirst();
        // The instalment paid for this sale on that balance date, limited to rows with cuot_modifi
        // 'N'.
        Cursor x = dbgestion.getData(db,"select * from gen_cuotas where cuot_idvent=" +idvent+ " and cuot_idvend="+parametros.get("vend_idvend").toString()+" and cuot_fecha='" + s.getString(s.getColumnIndex("sald_fecha")) + "' and cuot_modifi='N'");
        x.moveToFirst();
        // Total owed is the principal plus its interest percentage, e.g. vent_valor 1000 with
        // vent_inter 20 gives 1000 + 1000 × 0.20 = 1200.
        Float t = Float.parseFloat(c.getString(c.getColumnIndex("vent_valor")))+ (Float.parseFloat(c.getString(c.getColumnIndex("vent_valor")))*(Float.parseFloat(c.getString(c.getColumnIndex("vent_inter")))/100));
        // Value of one instalment, e.g. 1200 / 24 instalments = 50.
        Float rc = t / Float.parseFloat(c.getString(c.getColumnIndex("vent_numcu")));
        // Instalments covered by today's payment, e.g. a cuot_valor of 75 / 50 = 1.5, shown
        // rounded to two places.
        Float pago = Float.parseFloat(x.getString(x.getColumnIndex("cuot_valor"))) / rc;

        // Prefills the number field with the client's stored mobile, which both share paths start
        // from.
        movil.setText(c.getString(c.getColumnIndex("clien_movil")));
        fechatv = (TextView) findViewById(R.id.fecha);
        fechatv.setText(s.getString(s.getColumnIndex("sald_fecha")));
        cliente = (TextView) findViewById(R.id.cliente);
        cliente.setText(c.getString(c.getColumnIndex("clien_nombres")) + " " + c.getString(c.getColumnIndex("clien_apellidos")));

        fechacredito = (TextView) findViewById(R.id.fechacredito);
        fechacredito.setText(c.getString(c.getColumnIndex("vent_fecha")));

        valort = (TextView) findViewById(R.id.valor);
        // Float concatenation prints the decimal point, e.g. "$ 1200.0".
        valort.setText("$ " + t);

        valorpagado = (TextView) findViewById(R.id.valorpagado);
        valorpagado.setText("$ " + x.getString(x.getColumnIndex("cuot_valor")));

        cuotaspagadas = (TextView) findViewById(R.id.cuotaspagadas);

        cuotaspagadas.setText("" + round(pago, 2));
        cuotasrestantes = (TextView) findViewById(R.id.cuotasrestantes);
        cuotasrestantes.setText(c.getString(c.getColumnIndex("vent_cuore")));

        // Counts the sale's instalment rows for the configured vendor code, leaving out rows with
        // cuot_modifi 'S' and cuot_tipo 'A'; the CASE makes the value 0 when the count is null.
        Cursor n = dbgestion.getData(db, "select  case when   count(*) is null then 0 else  count(*) end  as campo from gen_cuotas where cuot_idvent=" + idvent + " and cuot_idvend=" + conf.getCodigo() + " and cuot_modifi<>'S' and cuot_tipo<>'A'");
        n.moveToFirst();
        int re = 0;
        // Divisor for the instalment value: 1 when the frequency is "D", otherwise the instalment
        // count, with a count of 0 treated as 1.
        if (c.getString(c.getColumnIndex("vent_frecue")).equals("D"))
            re = 1;
        else {

            re = Integer.parseInt(n.getString(n.getColumnIndex("campo")).toString());
            if (n.getString(n.getColumnIndex("campo")).toString().equals("0"))
                re = 1;
        }

        // Same total as t, recomputed as a double for the overdue arithmetic.
        double tt = (Float.parseFloat(c.getString(c.getColumnIndex("vent_valor")))+ (Float.parseFloat(c.getString(c.getColumnIndex("vent_valor")))*(Float.parseFloat(c.getString(c.getColumnIndex("vent_inter")))/100)));

        // Expected value per counted instalment, e.g. frequency "D" (re = 1) gives 1200 / (24 × 1)
        // = 50.
        Double can = (tt / (Float.parseFloat(c.getString(c.getColumnIndex("vent_numcu"))) * re));
        // Expected amount paid so far, e.g. 50 × a count of 10 = 500.
        Double cuo = can * Integer.parseInt(n.getString(n.getColumnIndex("campo")).toString());
        // Overdue instalments: expected amount paid so far minus what was actually paid, in instalment units
        Double atr1 = (cuo - (round(tt, 1) - Float.parseFloat(c.getString(c.getColumnIndex("vent_saldo")).toString()))) / (tt / (Float.parseFloat(c.getString(c.getColumnIndex("vent_numcu"))) * re));
        // Continuing the example with vent_saldo 800: (500 − (1200 − 800)) / 50 = 2 overdue
        // instalments; a negative result is kept at 0.
        double at1 = 0.0;
        if (!(atr1 < 0)) {
            at1 = atr1;
        }

        // The overdue count is capped at the remaining instalments in vent_cuore.
        if (at1 >= Float.parseFloat(c.getString(c.getColumnIndex("vent_cuore")).toString())) {
            at1 = Float.parseFloat(c.getString(c.getColumnIndex("vent_cuore")).toString());
        }



        // The overdue count, rounded to two places, is stored as a string in the extras and shown
        // from there.
        parametros.putString("color", ""+round(at1,2));
        cuotasatrasadas = (TextView) findViewById(R.id.cuotasatrasadas);
        cuotasatrasadas.setText(parametros.get("color").toString());

        sancion = (TextView) findViewById(R.id.sancion);
        sancion.setText("$ " + c.getString(c.getColumnIndex("vent_sancion")));

        nuevosaldo = (TextView) findViewById(R.id.nuevosaldo);
        // The balance goes through Float parsing, so "800" is shown as "$ 800.0".
        nuevosaldo.setText("$ " + Float.parseFloat(c.getString(c.getColumnIndex("vent_saldo"))));

        c.close();
        s.close();
        x.close();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.CrearMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        } else
        if (item.getItemId() == 1) {
            Intent i = new Intent(this, HomeActivityOff.class);
            i.putExtra("vend_idvend", conf.getCodigo());
            i.putExtra("max", parametros.getString("max"));
            i.putExtra("aplicar", parametros.getString("aplicar"));
            i.putExtra("mensaje", "access");
            i.putExtra("timer", "");
            i.putExtra("msjadmin", "");
            i.putExtra("vrf", "0");
            startActivity(i);
            this.overridePendingTransition(R.layout.fade_in, R.layout.fade_out);
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void print() {

        relativeLayout =(TableLayout) findViewById(R.id.pantalla2);

        // Posting defers the capture until the table has been measured and laid out, so the bitmap
        // gets the real size and content.
        relativeLayout.post(new Runnable() {
            @Override
            public void run() {

                myBitmap = captureScreen(relativeLayout);

                try {
                    if (myBitmap != null) {
                        // A failed capture returns null and nothing is saved.
                        saveImage(myBitmap);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static Bitmap captureScreen(View v) {
        Bitmap screenshot = null;
        try {

            if (v != null) {
                // The bitmap takes the view's measured size; a zero width or height makes
                // createBitmap throw, which is logged and leads to a null result.
                screenshot = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(screenshot);

                // Draws the view and its children onto the bitmap's canvas as currently laid out.
                v.draw(canvas);

            }

        } catch (Exception e) {

            Log.d("ScreenShotActivity", "Failed to capture screenshot because:" + e.getMessage());
        }
        return screenshot;
    }


    public void saveImage(Bitmap bm) throws IOException {
        // Files go under this app's external files directory, not the /sdcard/Recibos path cleared
        // in onCreate.
        String root = getExternalFilesDir(null).getAbsolutePath();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // JPEG at quality 100 is encoded in memory first and then written in one call.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        byte[] byteArray = bytes.toByteArray();
        File dir = new File(root + "/Recibos");

        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The file name is the vendor code and idvent, e.g. "<codigo>-302.jpeg"; an existing file
        // with that name is truncated and overwritten.
        File outFile = new File(root + "/Recibos/" + conf.getCodigo()+"-"+parametros.getString("idvent").toString() + ".jpeg");
        ruta=root+"/Recibos/";
        outFile.createNewFile();
        FileOutputStream fOut = new FileOutputStream(outFile);
        fOut.write(byteArray);
        fOut.close();
    }

    private void CrearMenu(Menu menu) {
        // Group 0, item id 1, order 1; onOptionsItemSelected matches on this id 1.
        MenuItem mnu1 = menu.add(0, 1, 1, "Atras");
        {
            mnu1.setIcon(R.drawable.regresar);
            mnu1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }


    /**
     * Loads the SQLCipher native libraries before opening smartpay.db from the app's database path
     * with the given key, creating it if absent. On SQLiteException it logs and returns null.
     */
    public SQLiteDatabase InitializeSQLCipher(String pass) {
        SQLiteDatabase db = null;
        try {
            SQLiteDatabase.loadLibs(this);
            File databaseFile = getDatabasePath("smartpay.db");
            db = SQLiteDatabase.openOrCreateDatabase(databaseFile, pass, null);
        } catch (SQLiteException e) {
            Log.i("", "Error msj!" + e.getCause());
        }
        return db;
    }


    private class compartirGenerar extends AsyncTask<String, Void, Object> {
        private Activity context;

        /**
         * Keeps the activity passed in; the callbacks themselves use the outer Compartir fields.
         */
        compartirGenerar(Activity context) {
            this.context = context;
        }

        protected String doInBackground(String... params) {


            // print only posts the capture to the view's queue, so the bitmap is produced later on
            // the UI thread.
            print();

            return null;
        }

        protected void onPostExecute(Object result) {
            // dlg must have been shown before this task runs.
            dlg.dismiss();
            imagen.setImageBitmap(myBitmap);
            imagen.setScaleType(ImageView.ScaleType.FIT_XY);
            imagen.setPadding(0, 0, 0, 0);
            tr.addView(imagen);
            // Inserts the image row at index 3 of the receipt table, so the table needs at least
            // three children already.
            table.addView(tr, 3);

            super.onPostExecute(result);
        }

    }

    /**
     * Starts the server send once the task is done, on the UI thread, as enviarRecibo updates views;
     * enviarRecibo itself queues the request and returns.
     */
    private class enviarRecibows extends AsyncTask<String, Void, Object> {
        private Activity context;

        enviarRecibows(Activity context) {
            this.context = context;
        }

        /**
         * Returns at once; onPostExecute does the real work.
         */
        protected String doInBackground(String... params) {

            return null;
        }

        protected void onPostExecute(Object result) {
            enviarRecibo();

            super.onPostExecute(result);
        }
    }
}

/*
 * Builds a daily summary for one vendor from the encrypted local database and, once the user
 * confirms, uploads that vendor's pending monitor records to a server and then wipes the vendor's
 * local rows. onCreate opens the database and starts getResumen, whose background step runs
 * Resumen; Resumen fills the shared field respuesta with an '&'-joined record, which onPostExecute
 * splits into the summary views. The close-day button opens a confirmation dialog. Accepting it
 * checks connectivity and runs the Online ping, then calls Cierre, which turns unsent monitor rows
 * into one batch SQL string and posts it with Volley. The response handler marks the sent rows,
 * clears the vendor's tables and returns to MainActivity, or reports failure.
 */
package monitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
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
import com.lorvalix.Configuracion;
import com.lorvalix.MainActivity;
import com.lorvalix.R;
import com.lorvalix.VolleyS;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads intent extras vend_idvend, max and aplicar. max and aplicar are only read again by salir,
 * which passes them back to HomeActivityMon.
 */
public class ResumeActivityMon extends ActionBarActivity {
    /**
     * Fixed to the en-US locale, so 1234.5 always renders as "$1,234.50" whatever the device
     * locale is. Such text contains no '&', so it cannot break the '&'-separated summary.
     */
    private NumberFormat currencyFormatter;
    /**
     * Reassigned twice: first as the loading dialog in onCreate, then as the sync dialog after the
     * user confirms. getResumen.onPostExecute and both Volley callbacks dismiss whichever instance
     * is current at that moment.
     */
    private ProgressDialog dlg;
    private String max;
    /**
     * Server msj split on '&'. Element 0 picks the outcome: "0" means the close succeeded and "1"
     * means it failed.
     */
    private String[] detalle;
    private String aplicar;
    private Context context;
    private Bundle parametros;
    private DbgestionMon dbgestion;
    private SQLiteDatabase db;
    /**
     * Vendor id, a '-', then that vendor's usua_clave. Built once in onCreate and sent as the
     * idvend form field.
     */
    private String idvend1;
    private String vendedor = "";
    /**
     * Becomes true only after a successful close. salir reads it to choose between HomeActivityMon
     * and MainActivity.
     */
    private boolean cerrado = false;
    private Cursor sincro = null;
    private Switch swsincro;
    /**
     * Column list for the gen_monitor insert statements that Cierre embeds, one per record, inside
     * the batch.
     */
    private String insertcontabilidad1;
    /**
     * Local update that sets moni_sincro to 'S' for the ids sent. It runs only when the server
     * answers "0", and it is blanked when nothing is queued.
     */
    private String updatecontabilidad1;
    private String updatesincro;
    private Toast advertencia;
    private ImageView image;
    private TextView tvadvertencia;
    private Configuracion conf;
    /**
     * Cierre appends one tuple per queued record to this field, so its content assumes the field
     * is empty when Cierre starts. It ends up either as the full sys_sincronizacionMon insert or
     * as "", and is sent as sqlcont.
     */
    private String insertwscont = "";
    /**
     * Resumen writes these totals as rounded text, for example round(5, 2) gives "5.0".
     */
    private String totalventasnuevas = "";
    private String totalrecaudo = "";
    private String totalegresos = "";
    private String totalingresos = "";
    private String totalsaldo = "";
    private String totalventas = "";
    Cursor vendgps = null;
    AlertDialog.Builder dlgconfirma;
    /**
     * First holds Resumen's '&' summary, which getResumen.onPostExecute reads. It stays null if
     * Resumen failed. Cierre's response handler later overwrites it with the server msj.
     */
    private String respuesta;
    private String respf;
    private VolleyS volley;
    protected RequestQueue fRequestQueue;
    /**
     * Last parsed Volley response and its Registros array; only element 0 is read.
     */
    private JSONArray array = null;
    private JSONObject jsonObject;

    /**
     * Sets up the action bar, the warning toast and the Volley queue, then opens the database. It
     * starts the summary task before running its own vendor and sync queries, so both use the same
     * db and dbgestion. Finally it builds the confirmation dialog that drives the close.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar bar = getSupportActionBar();
        bar.setIcon(R.mipmap.barra);
        bar.setDisplayUseLogoEnabled(true);
        bar.setDisplayShowHomeEnabled(true);
        bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#c0c0c0")));
        bar.setSubtitle(Html.fromHtml("<font color='#250054'>Resumén del Día</font>"));
        setContentView(R.layout.activity_resumemon);
        context = this;
        LayoutInflater inflater = LayoutInflater.from(this);
        // The toast layout is inflated once. Every offline or failure warning reuses its image and
        // text views: the caller sets the icon and the text, then calls advertencia.show().
        View layout = inflater.inflate(R.layout.toast_layout,
                null);

        View toastLayout = layout.findViewById(R.id.toast_layout_root);

        image = (ImageView) layout.findViewById(R.id.image);
        tvadvertencia = (TextView) layout.findViewById(R.id.text);

        advertencia = new Toast(this);

        advertencia.setGravity(Gravity.CENTER_VERTICAL, 0, 0);

        // The later setGravity call is the one that takes effect, so the toast is centered both
        // ways.
        advertencia.setGravity(Gravity.CENTER, 0, 0);
        advertencia.setDuration(Toast.LENGTH_LONG);
        advertencia.setView(toastLayout);
        currencyFormatter = NumberFormat.getCurrencyInstance(new Locale("en", "US"));

        volley = VolleyS.getInstance(getApplicationContext());
        fRequestQueue = volley.getRequestQueue();

        conf = new Configuracion(this);

        parametros = this.getIntent().getExtras();
        // getString returns null for a missing extra, so toString() throws here before any view is
        // filled.
        max = parametros.getString("max").toString();
        aplicar = parametros.getString("aplicar").toString();
        // Stays on screen until getResumen.onPostExecute dismisses it, whether loading succeeded
        // or not.
        dlg = ProgressDialog.show(this, "", "Consultando Datos....");
        db = InitializeSQLCipher(conf.getDbkey());
        dbgestion = new DbgestionMon();
        getResumen task = new getResumen(this);
        task.execute();
        Button btcerrar = (Button) this.findViewById(R.id.btcerrar);
        btcerrar.setOnClickListener(btcerrarclick);

        // Takes the first gen_usuarioMon row for the vendor. With no such row the cursor is empty
        // and getString below throws.
        vendgps = dbgestion.getData(db, "select * from gen_usuarioMon where usua_idvend=" + parametros.get("vend_idvend").toString());
        vendgps.moveToFirst();
        // For vendor 12 this is "12-" followed by the stored usua_clave.
        idvend1 = parametros.get("vend_idvend").toString() + "-" + vendgps.getString(vendgps.getColumnIndex("usua_clave"));

        swsincro = (Switch) findViewById(R.id.swsincro);
        sincro = dbgestion.getData(db, "select sincronizacion from gen_sincroMon where sincro_idvend=" + parametros.getString("vend_idvend").toString());
        sincro.moveToFirst();
        // The switch starts on only when the stored flag is exactly "S"; any other value leaves it
        // off.
        if (sincro.getString(sincro.getColumnIndex("sincronizacion")).equals("S")) {
            swsincro.setChecked(true);
        } else {
            swsincro.setChecked(false);
        }
        // The listener is attached after the initial setChecked, so loading the screen does not
        // write the flag back. Each later toggle writes 'S' or 'N' through dbgestion.insert, which
        // is used for any statement, not only inserts.
        swsincro.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    updatesincro = "update gen_sincroMon set sincronizacion='S' where sincro_idvend=" + parametros.getString("vend_idvend").toString();
                } else {
                    updatesincro = "update gen_sincroMon set sincronizacion='N' where sincro_idvend=" + parametros.getString("vend_idvend").toString();
                }
                dbgestion.insert(db, updatesincro);
            }
        });
        // Built once here and shown by btcerrarclick. setCancelable(false) forces the user to
        // choose Aceptar or Cancelar.
        dlgconfirma = new AlertDialog.Builder(this);

        dlgconfirma.setTitle("Confirmación");
        dlgconfirma.setMessage("¿ Esta Seguro de Cerrar el Día ?");
        dlgconfirma.setCancelable(false);
        dlgconfirma.setIcon(R.drawable.alert);
        dlgconfirma.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                boolean connected = false;
                // The close button is hidden while the close runs. Only the two offline branches
                // below show it again.
                View v1 = findViewById(R.id.btcerrar);
                v1.setVisibility(View.GONE);

                // Two checks: checkNetworkStatus looks only at local interfaces, then Online tries
                // a real request to the ping URL.
                if (checkNetworkStatus(ResumeActivityMon.this)) {
                    try {

                        Online task = new Online(ResumeActivityMon.this);
                        // Blocks the calling thread for up to 3 seconds waiting for the ping. A
                        // timeout, an interruption or a task error lands in the catch and counts
                        // as offline.
                        connected = task.execute().get(3, TimeUnit.SECONDS);

                    } catch (Exception e) {
                        System.out.println("error" + e.toString());
                        connected = false;
                    }
                    if (connected) {
                        // Cierre only queues the request. The dialog is assigned right after it,
                        // and Volley delivers its callbacks on the main thread once this handler
                        // returns, so the callbacks dismiss this new dialog.
                        Cierre();
                        dlg = ProgressDialog.show(ResumeActivityMon.this, "", "Sincronizando Ruta!!");

                    } else {
                        v1.setVisibility(View.VISIBLE);
                        image.setImageResource(R.drawable.offline);
                        tvadvertencia.setText("Sin Acceso a Internet");
                        advertencia.show();
                    }

                } else {
                    v1.setVisibility(View.VISIBLE);
                    image.setImageResource(R.drawable.offline);
                    tvadvertencia.setText("Sin Acceso a Internet");
                    advertencia.show();
                }

            }
        });
        dlgconfirma.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Only shows the confirmation dialog; the real work starts in its positive button.
     */
    View.OnClickListener btcerrarclick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dlgconfirma.show();
        }
    };

    /**
     * Runs on getResumen's background thread. Every figure is tied to the sald_fecha of the
     * vendor's latest balance row, not to the device clock. On success it stores the '&'-joined
     * summary in respuesta. Any exception is logged and leaves respuesta unchanged, which is null
     * on first load, and onPostExecute then reports "Falla en la Carga".
     */
    public void Resumen() {
        try {
            String respuestacont;

            // The highest sald_idsald is taken as the current balance row; its sald_fecha is the
            // reporting day.
            Cursor saldos = dbgestion.getData(db, "select * from gen_saldosMon where sald_idvend=" + parametros.getString("vend_idvend").toString() + " order by sald_idsald desc limit 1");
            saldos.moveToFirst();

            DateFormat format;
            Date date = null;
            // sald_fecha must be in yyyy-MM-dd form, for example "2020-01-31", for the weekday and
            // day-of-month below.
            format = new SimpleDateFormat("yyyy-MM-dd");
            try {
                date = format.parse(saldos.getString(saldos.getColumnIndex("sald_fecha")));
            } catch (ParseException e) {

            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Day of week with Monday = 1 ... Sunday = 7
            int diaSemana = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            if (diaSemana == 0) {
                diaSemana = 7;
            }
            // Day of month, 1 to 31, matched against vent_dia1 and vent_dia2 for biweekly and
            // monthly plans.
            int diaMes = calendar.get(Calendar.DATE);


            Cursor Cvendedor = dbgestion.getData(db, "select usua_nombre as campo from gen_usuarioMon where usua_idvend=" + parametros.getString("vend_idvend").toString());
            Cvendedor.moveToFirst();
            vendedor = Cvendedor.getString(Cvendedor.getColumnIndex("campo"));

            String fecha = saldos.getString(saldos.getColumnIndex("sald_fecha"));

            // Credit sales ('C') still in state 'D', excluding rows marked 'E'. Becomes field 1,
            // shown in totclientes.
            Cursor CNuevos = dbgestion.getData(db, "select  case when   count(*) is null then 0 else  count(*) end  as campo from gen_ventasMon where  vent_modifi<>'E' and vent_idvend=" + parametros.get("vend_idvend").toString() + " and vent_estado='D' and vent_tipo='C'");

            CNuevos.moveToFirst();


            // Credit sales created on the reporting day in state 'D' or 'C'. Becomes field 2,
            // shown in nuevos.
            Cursor Cventasnuevas = dbgestion.getData(db, "select  case when   count(*) is null then 0 else  count(*) end  as campo from gen_ventasMon where vent_modifi<>'E' and vent_idvend=" + parametros.get("vend_idvend").toString() + " and vent_tipo='C' and vent_estado in ('D','C') and vent_fecha='" + saldos.getString(saldos.getColumnIndex("sald_fecha")) + "'");

            Cventasnuevas.moveToFirst();

            // Unmodified installments dated on the reporting day, joined to the vendor's sales.
            // Becomes field 3 (Nuevos).
            Cursor cvadicionales = dbgestion.getData(db, "select  case when   count(*) is null then 0 else  count(*) end  as campo from gen_ventasMon,gen_cuotasMon where vent_modifi<>'E' and cuot_modifi='N' and vent_idvent=cuot_idvent and cuot_idvend=" + parametros.get("vend_idvend").toString() + " and  vent_idvend=" + parametros.get("vend_idvend").toString() + " and cuot_fecha='" + saldos.getString(saldos.getColumnIndex("sald_fecha")) + "'");
            cvadicionales.moveToFirst();


            // Built in pieces. It ends with "vent_idvent in " and is completed by the subquery
            // appended after cclientes has run.
            String consultasql = "select  case when   count(*) is null then 0 else  count(*) end  as campo from gen_ventasMon where  vent_estado='D' and vent_modifi<>'E' and vent_idvend=" + parametros.get("vend_idvend").toString() + " and vent_tipo in ('C','P') and (vent_fechaf<='" + saldos.getString(saldos.getColumnIndex("sald_fecha")) + "' or (vent_fechaf>'" + saldos.getString(saldos.getColumnIndex("sald_fecha")) + "' ))  and vent_idvent in ";

            // Counts sales due on the day by plan: 'D' always; 'S' when vent_dia1 equals the
            // weekday; 'Q' when vent_dia1 or vent_dia2 equals the day of month; 'M' when vent_dia1
            // equals it; any non-daily sale created and first due on the day. On Wednesday the
            // 15th, a weekly sale with dia1 '3' and a biweekly one with dia2 '15' both count.
            Cursor cclientes = dbgestion.getData(db, "select   case when   count(*) is null then 0 else  count(*) end  as campo  from gen_ventasMon where vent_idvend=" + parametros.get("vend_idvend").toString() + " and vent_estado='D' and vent_modifi<>'E' and vent_fechaf<='" + saldos.getString(saldos.getColumnIndex("sald_fecha")) + "' and vent_tipo in ('C','P')  and ((vent_frecue='D' or (vent_frecue='S' and vent_dia1='" + diaSemana + "') or (vent_frecue='Q' and (vent_dia1='" + diaMes + "' or vent_dia2='" + diaMes + "'))) or (vent_frecue='M' and vent_dia1='" + diaMes + "')  or (vent_frecue<>'D' and vent_fechaf='" + saldos.getString(saldos.getColumnIndex("sald_fecha")) + "' and vent_fecha='" + saldos.getString(saldos.getColumnIndex("sald_fecha")) + "' )) ");

            cclientes.moveToFirst();
            // Sales that received a paid installment ('P', unmodified) on the reporting day.
            consultasql += "(select cuot_idvent from gen_cuotasMon where cuot_fecha='" + saldos.getString(saldos.getColumnIndex("sald_fecha")) + "' and cuot_estado='P' and cuot_modifi='N' and cuot_idvend=" + parametros.get("vend_idvend").toString() + ")";

            consultasql += " and vent_modifi<>'E' ";

            // The exclusion repeats the due-today rule from cclientes. cvisitados therefore counts
            // payments on sales that were not scheduled for that day.
            consultasql += " and vent_idvent not in ";

            consultasql += "(select  vent_idvent  from gen_ventasMon where vent_idvend=" + parametros.get("vend_idvend").toString() + "  and vent_fechaf<='" + saldos.getString(saldos.getColumnIndex("sald_fecha")) + "' and vent_tipo in ('C','P')  and ((vent_frecue='D' or (vent_frecue='S' and vent_dia1='" + diaSemana + "') or (vent_frecue='Q' and (vent_dia1='" + diaMes + "' or vent_dia2='" + diaMes + "'))) or (vent_frecue='M' and vent_dia1='" + diaMes + "')  or (vent_frecue<>'D' and vent_fechaf='" + saldos.getString(saldos.getColumnIndex("sald_fecha")) + "' and vent_fecha='" + saldos.getString(saldos.getColumnIndex("sald_fecha")) + "'  and vent_modifi<>'E')) and vent_modifi<>'E'";
            consultasql += ") ";

            Cursor cvisitados = dbgestion.getData(db, consultasql);
            cvisitados.moveToFirst();

            // Sales closed (state 'C') on the reporting day.
            Cursor csinpago = dbgestion.getData(db, "select  case when   count(*) is null then 0 else  count(*) end  as campo from gen_ventasMon where vent_modifi<>'E'  and vent_fechac='" + saldos.getString(saldos.getColumnIndex("sald_fecha")) + "' and vent_estado='C' and vent_idvend=" + parametros.get("vend_idvend").toString());
            csinpago.moveToFirst();

            // SUM over no rows is NULL in SQL. The CASE turns that into 0, so parseFloat receives
            // "0" instead of null.
            Cursor Ccuotas = dbgestion.getData(db, "select case when   sum(cuot_valor) is null then 0 else  sum(cuot_valor) end as valor from gen_cuotasMon where cuot_modifi='N' and  cuot_fecha='" + saldos.getString(saldos.getColumnIndex("sald_fecha")) + "' and cuot_idvent in (select vent_idvent from gen_ventasMon where vent_idvend=" + parametros.get("vend_idvend").toString() + ") and cuot_idvend=" + parametros.getString("vend_idvend").toString());
            Ccuotas.moveToFirst();

            Cursor CVentas = dbgestion.getData(db, "select case when   sum(vent_valor) is null then 0 else  sum(vent_valor) end as campo from gen_ventasMon where vent_modifi<>'E' and vent_idvend=" + parametros.get("vend_idvend").toString() + " and vent_tipo='C' and vent_estado in ('D','C')  and vent_fecha='" + saldos.getString(saldos.getColumnIndex("sald_fecha")) + "'");
            CVentas.moveToFirst();

            int Nuevos = Integer.parseInt(cvadicionales.getString(cvadicionales.getColumnIndex("campo")));
            int ventasnuevas = Integer.parseInt(Cventasnuevas.getString(Cventasnuevas.getColumnIndex("campo")));
            int clientes = Integer.parseInt(CNuevos.getString(CNuevos.getColumnIndex("campo")));

            // A count of sales, not money: due today, plus closed today, plus paid off-schedule.
            // For example 10 + 2 + 3 gives 15. It is shown as the denominator next to field 3.
            int recaudoEsperado = Integer.parseInt(cclientes.getString(cclientes.getColumnIndex("campo"))) + Integer.parseInt(csinpago.getString(csinpago.getColumnIndex("campo"))) + Integer.parseInt(cvisitados.getString(cvisitados.getColumnIndex("campo")));

            int verificados = Integer.parseInt(cvisitados.getString(cvisitados.getColumnIndex("campo")));
            Float recaudo = Float.parseFloat(Ccuotas.getString(Ccuotas.getColumnIndex("valor")));
            Double saldoactual = Double.parseDouble(saldos.getString(saldos.getColumnIndex("sald_valori")));
            Float ventas = Float.parseFloat(CVentas.getString(CVentas.getColumnIndex("campo")));

            // Running balance: a starting balance of 500 plus 200 collected, minus 300 in new
            // sales, gives 400.
            Double Saldo = saldoactual + recaudo - ventas;

            // Money expected today, accumulated across the eight plan queries below.
            Double recaudoespetado = 0.0;

            // Daily-plan sales still open whose vent_fechaf is on or before the day, or whose
            // vent_fechafc equals the day.
            String sql = "select vent_idvent,vent_valor,vent_saldo,vent_cuore,vent_numcu,vent_inter from gen_ventasMon where vent_modifi<>'E' and vent_idvend=" + parametros.get("vend_idvend").toString() + " and vent_estado='D' and vent_frecue='D' and (vent_fechaf<='" + saldos.getString(saldos.getColumnIndex("sald_fecha")) + "' or vent_fechafc='" + saldos.getString(saldos.getColumnIndex("sald_fecha")) + "')";

            Cursor diario = dbgestion.getData(db, sql);
            if (diario.moveToFirst()) {
                do {
                    // One installment is principal plus interest, divided by the number of
                    // installments. vent_valor 1000 with vent_inter 20 and vent_numcu 24 gives
                    // (200 + 1000) / 24 = 50.00. Each installment is rounded to cents before it is
                    // added.
                    double total = ((Float.parseFloat(diario.getString(diario.getColumnIndex("vent_valor"))) * (Float.parseFloat(diario.getString(diario.getColumnIndex("vent_inter"))) / 100)) + Float.parseFloat(diario.getString(diario.getColumnIndex("vent_valor")))) / Float.parseFloat(diario.getString(diario.getColumnIndex("vent_numcu")));

                    recaudoespetado = recaudoespetado + round(total, 2);
                } while (diario.moveToNext());
            }
            // Weekly plans due on this weekday, using the same installment formula.
            sql = "select vent_idvent,vent_valor,vent_saldo,vent_cuore,vent_numcu,vent_inter from gen_ventasMon where vent_modifi<>'E' and vent_idvend=" + parametros.get("vend_idvend").toString() + " and vent_estado='D' and vent_frecue='S' and vent_dia1=" + diaSemana + " and (vent_fechaf<='" + saldos.getString(saldos.getColumnIndex("sald_fecha")) + "' or vent_fechafc='" + saldos.getString(saldos.getColumnIndex("sald_fecha")) + "')";

            Cursor semanal = dbgestion.getData(db, sql);
            if (semanal.moveToFirst()) {
                do {
                    double total = (Float.parseFloat(semanal.getString(semanal.getColumnIndex("vent_valor"))) * (Float.parseFloat(semanal.getString(semanal.getColumnIndex("vent_inter"))) / 100) + Float.parseFloat(semanal.getString(semanal.getColumnIndex("vent_valor")))) / Float.parseFloat(semanal.getString(semanal.getColumnIndex("vent_numcu")));

                    recaudoespetado = recaudoespetado + round(total, 2);
                } while (semanal.moveToNext());
            }

            // Biweekly plans whose first or second day matches the day of month.
            sql = "select vent_idvent,vent_valor,vent_saldo,vent_cuore,vent_numcu,vent_inter from gen_ventasMon where vent_modifi<>'E' and vent_idvend=" + parametros.get("vend_idvend").toString() + " and vent_estado='D' and vent_frecue='Q' and (vent_dia1=" + diaMes + " or vent_dia2=" + diaMes + ") and (vent_fechaf<='" + saldos.getString(saldos.getColumnIndex("sald_fecha")) + "' or vent_fechafc='" + saldos.getString(saldos.getColumnIndex("sald_fecha")) + "')";

            Cursor quincenal = dbgestion.getData(db, sql);
            if (quincenal.moveToFirst()) {
                do {
                    double total = ((Float.parseFloat(quincenal.getString(quincenal.getColumnIndex("vent_valor"))) * (Float.parseFloat(quincenal.getString(quincenal.getColumnIndex("vent_inter"))) / 100)) + Float.parseFloat(quincenal.getString(quincenal.getColumnIndex("vent_valor")))) / Float.parseFloat(quincenal.getString(quincenal.getColumnIndex("vent_numcu")));

                    recaudoespetado = recaudoespetado + round(total, 2);
                } while (quincenal.moveToNext());
            }

            // Monthly plans whose vent_dia1 matches the day of month.
            sql = "select vent_idvent,vent_valor,vent_saldo,vent_cuore,vent_numcu,vent_inter from gen_ventasMon where vent_modifi<>'E' and vent_idvend=" + parametros.get("vend_idvend").toString() + " and vent_estado='D' and vent_frecue='M' and vent_dia1=" + diaMes + " and (vent_fechaf<='" + saldos.getString(saldos.getColumnIndex("sald_fecha")) + "' or vent_fechafc='" + saldos.getString(saldos.getColumnIndex("sald_fecha")) + "')";

            Cursor mensual = dbgestion.getData(db, sql);
            if (mensual.moveToFirst()) {
                do {
                    double total = ((Float.parseFloat(mensual.getString(mensual.getColumnIndex("vent_valor"))) * (Float.parseFloat(mensual.getString(mensual.getColumnIndex("vent_inter"))) / 100)) + Float.parseFloat(mensual.getString(mensual.getColumnIndex("vent_valor")))) / Float.parseFloat(mensual.getString(mensual.getColumnIndex("vent_numcu")));

                    recaudoespetado = recaudoespetado + round(total, 2);
                } while (mensual.moveToNext());
            }

            // The four queries from here repeat the plans for sales closed (state 'C') on the
            // reporting day, so a sale paid off today still adds its installment to the expected
            // total.
            sql = "select vent_idvent,vent_valor,vent_saldo,vent_cuore,vent_numcu,vent_inter from gen_ventasMon where vent_modifi<>'E' and vent_idvend=" + parametros.get("vend_idvend").toString() + " and vent_estado='C' and vent_frecue='D' and (vent_fechaf<='" + saldos.getString(saldos.getColumnIndex("sald_fecha")) + "' or vent_fechafc='" + saldos.getString(saldos.getColumnIndex("sald_fecha")) + "') and vent_fechac='" + saldos.getString(saldos.getColumnIndex("sald_fecha")) + "'";

            Cursor Cdiario = dbgestion.getData(db, sql);
            if (Cdiario.moveToFirst()) {
                do {
                    double total = ((Float.parseFloat(Cdiario.getString(Cdiario.getColumnIndex("vent_valor"))) * (Float.parseFloat(Cdiario.getString(Cdiario.getColumnIndex("vent_inter"))) / 100)) + Float.parseFloat(Cdiario.getString(Cdiario.getColumnIndex("vent_valor")))) / Float.parseFloat(Cdiario.getString(Cdiario.getColumnIndex("vent_numcu")));

                    recaudoespetado = recaudoespetado + round(total, 2);
                } while (Cdiario.moveToNext());
            }

            sql = "select vent_idvent,vent_valor,vent_saldo,vent_cuore,vent_numcu,vent_inter from gen_ventasMon where vent_modifi<>'E' and vent_idvend=" + parametros.get("vend_idvend").toString() + " and vent_estado='C' and vent_frecue='S' and vent_dia1=" + diaSemana + " and (vent_fechaf<='" + saldos.getString(saldos.getColumnIndex("sald_fecha")) + "' or vent_fechafc='" + saldos.getString(saldos.getColumnIndex("sald_fecha")) + "') and vent_fechac='" + saldos.getString(saldos.getColumnIndex("sald_fecha")) + "'";

            Cursor Csemanal = dbgestion.getData(db, sql);
            if (Csemanal.moveToFirst()) {
                do {
                    double total = ((Float.parseFloat(Csemanal.getString(Csemanal.getColumnIndex("vent_valor"))) * (Float.parseFloat(Csemanal.getString(Csemanal.getColumnIndex("vent_inter"))) / 100)) + Float.parseFloat(Csemanal.getString(Csemanal.getColumnIndex("vent_valor")))) / Float.parseFloat(Csemanal.getString(Csemanal.getColumnIndex("vent_numcu")));

                    recaudoespetado = recaudoespetado + round(total, 2);
                } while (Csemanal.moveToNext());
            }


            sql = "select vent_idvent,vent_valor,vent_saldo,vent_cuore,vent_numcu,vent_inter from gen_ventasMon where vent_modifi<>'E' and vent_idvend=" + parametros.get("vend_idvend").toString() + " and vent_estado='C' and vent_frecue='Q' and (vent_dia1=" + diaMes + " or vent_dia2=" + diaMes + ") and (vent_fechaf<='" + saldos.getString(saldos.getColumnIndex("sald_fecha")) + "' or vent_fechafc='" + saldos.getString(saldos.getColumnIndex("sald_fecha")) + "') and vent_fechac='" + saldos.getString(saldos.getColumnIndex("sald_fecha")) + "'";

            Cursor Cquincenal = dbgestion.getData(db, sql);
            if (Cquincenal.moveToFirst()) {
                do {
                    double total = ((Float.parseFloat(Cquincenal.getString(Cquincenal.getColumnIndex("vent_valor"))) * (Float.parseFloat(Cquincenal.getString(Cquincenal.getColumnIndex("vent_inter"))) / 100)) + Float.parseFloat(Cquincenal.getString(Cquincenal.getColumnIndex("vent_valor")))) / Float.parseFloat(Cquincenal.getString(Cquincenal.getColumnIndex("vent_numcu")));

                    recaudoespetado = recaudoespetado + round(total, 2);
                } while (Cquincenal.moveToNext());
            }

            sql = "select vent_idvent,vent_valor,vent_saldo,vent_cuore,vent_numcu,vent_inter from gen_ventasMon where vent_modifi<>'E' and vent_idvend=" + parametros.get("vend_idvend").toString() + " and vent_estado='C' and vent_frecue='M' and vent_dia1=" + diaMes + " and (vent_fechaf<='" + saldos.getString(saldos.getColumnIndex("sald_fecha")) + "' or vent_fechafc='" + saldos.getString(saldos.getColumnIndex("sald_fecha")) + "') and vent_fechac='" + saldos.getString(saldos.getColumnIndex("sald_fecha")) + "'";

            Cursor Cmensual = dbgestion.getData(db, sql);
            if (Cmensual.moveToFirst()) {
                do {
                    double total = ((Float.parseFloat(Cmensual.getString(Cmensual.getColumnIndex("vent_valor"))) * (Float.parseFloat(Cmensual.getString(Cmensual.getColumnIndex("vent_inter"))) / 100)) + Float.parseFloat(Cmensual.getString(Cmensual.getColumnIndex("vent_valor")))) / Float.parseFloat(Cmensual.getString(Cmensual.getColumnIndex("vent_numcu")));

                    recaudoespetado = recaudoespetado + round(total, 2);
                } while (Cmensual.moveToNext());
            }
            // Sales flagged vent_show=1. Becomes the last field, 18.
            Cursor adicionales = dbgestion.getData(db, "select case when   count(*) is null then 0 else  count(*) end as campo from gen_ventasMon where vent_modifi<>'E' and vent_idvend=" + parametros.get("vend_idvend").toString() + " and vent_show=1");
            adicionales.moveToFirst();

            int totaladicionales = Integer.parseInt(adicionales.getString(adicionales.getColumnIndex("campo")));

            totalventasnuevas = "" + round(ventasnuevas, 2);
            totalrecaudo = "" + round(recaudo, 2);
            // Expected money rounded to cents. It is field 16 and the divisor for the percentage.
            Double totalesperado = round(recaudoespetado, 2);
            totalegresos = "" + round(0.0, 2);
            totalingresos = "" + round(0.0, 2);
            totalsaldo = "" + round(Saldo, 2);
            totalventas = "" + round(ventas, 2);
            Double porcentaje = 0.0;
            // The guard avoids dividing by zero when nothing is due. Collecting 150 against 200
            // expected gives 75.0.
            if (totalesperado > 0) {
                porcentaje = (recaudo / totalesperado) * 100;
            }
            csinpago.close();
            CNuevos.close();
            saldos.close();
            Cventasnuevas.close();
            cclientes.close();
            Ccuotas.close();
            CVentas.close();
            Cvendedor.close();
            diario.close();
            semanal.close();
            quincenal.close();
            mensual.close();
            cvisitados.close();
            Cdiario.close();
            Csemanal.close();
            Cquincenal.close();
            Cmensual.close();
            // Fields, 0-based: 0 "N", 1 clientes, 2 ventasnuevas, 3 Nuevos, 4 starting balance, 5
            // collected, 6 new sales, 7 and 8 zero amounts, 9 Saldo, 10 recaudoEsperado, 11 vendor
            // name, 12 sald_fecha, 13 "A", 14 "0", 15 percentage to one decimal, 16 expected
            // money, 17 verificados, 18 totaladicionales. A vendor name containing '&' would shift
            // every field after 11.
            respuestacont = "N&" + clientes + "&" + ventasnuevas + "&" + Nuevos + "&" + currencyFormatter.format(Double.parseDouble("" + saldoactual)) + "&" +
                    currencyFormatter.format(Double.parseDouble("" + recaudo)) + "&" + currencyFormatter.format(Double.parseDouble("" + ventas)) + "&" +
                    currencyFormatter.format(Double.parseDouble("0")) + "&" + currencyFormatter.format(Double.parseDouble("0")) + "&" +
                    currencyFormatter.format(Double.parseDouble("" + Saldo)) + "&" + recaudoEsperado + "&" + vendedor + "&" + fecha + "&A&0&" + round(porcentaje, 1) + "&" + currencyFormatter.format(Double.parseDouble("" + totalesperado)) + "&" + verificados + "&" + totaladicionales;

            respuesta = respuestacont;
        } catch (Exception e) {
            Log.i("SQLite", "error" + e.toString());
        }
    }

    /**
     * Scales by 10^places, rounds half up to a long, then scales back: round(3.14159, 2) gives
     * 314.159, then 314, then 3.14. Negative places throw. Math.round clamps scaled values beyond
     * the long range to Long.MIN_VALUE or Long.MAX_VALUE.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();
        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * Queues unsent monitor rows as one batch insert, keeps the matching local update, and posts
     * both the batch and idvend1 to wsLoginMon.php. The local update and the wipe of the vendor's
     * tables run only in the response callback, after the server answers "0".
     */
    public void Cierre() {
        if (checkNetworkStatus(ResumeActivityMon.this)) {
            insertcontabilidad1 = "insert into gen_monitor(moni_idmoni,moni_idvent,moni_estado,moni_observ,moni_idvend,moni_fecha,moni_cons,moni_idusua) values ";
            updatecontabilidad1 = "update gen_monitorMon set moni_sincro='S' where moni_idmoni in (";

            String ordenes = "";
            boolean conta = false;
            Cursor saldos = dbgestion.getData(db, "select * from gen_saldosMon where sald_idvend=" + parametros.getString("vend_idvend").toString() + " order by sald_idsald desc limit 1");
            saldos.moveToFirst();

            // Considers rows in states 'N', 'P' and 'S', in id order, so the tuples follow the
            // order of moni_idmoni.
            Cursor cmon = dbgestion.getData(db, "select * from gen_monitorMon where moni_sincro in ('N','P','S') and moni_idvend=" + parametros.getString("vend_idvend").toString() + "  order by moni_idmoni");
            if (cmon.moveToFirst()) {
                do {
                    // A row with moni_modifi 'S' always produces a delete statement, tagged with
                    // operation 'D', whatever its version or sync state.
                    if (cmon.getString(cmon.getColumnIndex("moni_modifi")).equals("S")) {
                        String idcontabilidad = "delete from gen_monitor where moni_idvend=" + parametros.getString("vend_idvend").toString() + " and moni_idmoni=" + cmon.getString(cmon.getColumnIndex("moni_idmoni"));
                        insertwscont += "(DEFAULT," + cmon.getString(cmon.getColumnIndex("moni_idmoni")) + ",'" + idcontabilidad + "','N','G'," + parametros.getString("vend_idvend").toString() + ",'D','','')" + ",";
                        ordenes += cmon.getString(cmon.getColumnIndex("moni_idmoni")) + ",";
                        conta = true;
                    } else {
                        // Otherwise only rows with moni_version 'N' that were never synced ('N')
                        // produce an insert, tagged 'I'. Other rows are skipped and are not
                        // marked.
                        if (cmon.getString(cmon.getColumnIndex("moni_version")).equals("N") && cmon.getString(cmon.getColumnIndex("moni_sincro")).equals("N")) {
                            // The statement is placed inside a single-quoted literal in the tuple.
                            // Its own values are therefore delimited by the --/ marker, and any
                            // single quote in moni_observ is replaced by the doubled marker rather
                            // than left raw.
                            String idcontabilidad = insertcontabilidad1 + "(" + cmon.getString(cmon.getColumnIndex("moni_idmoni")) + "," + cmon.getString(cmon.getColumnIndex("moni_idvent")) + ",--/" + cmon.getString(cmon.getColumnIndex("moni_estado")) + "--/,--/" + cmon.getString(cmon.getColumnIndex("moni_observ")).replace("'", "--/--/") + "--/," + cmon.getString(cmon.getColumnIndex("moni_idvend")) + ",--/" + cmon.getString(cmon.getColumnIndex("moni_fecha")) + "--/," + cmon.getString(cmon.getColumnIndex("moni_cons")) + "," + cmon.getString(cmon.getColumnIndex("moni_idusua")) + ")";
                            // Tuple columns: DEFAULT id, the record id, the statement, 'N', 'G',
                            // the vendor, the operation, and two empty coordinates.
                            insertwscont += "(DEFAULT," + cmon.getString(cmon.getColumnIndex("moni_idmoni")) + ",'" + idcontabilidad + "','N','G'," + parametros.getString("vend_idvend").toString() + ",'I','','')" + ",";
                            ordenes += cmon.getString(cmon.getColumnIndex("moni_idmoni")) + ",";
                            conta = true;
                        }
                    }
                } while (cmon.moveToNext());
            }
            // Drops the trailing comma: "(a),(b)," becomes "(a),(b)". The tuples then get the
            // sys_sincronizacionMon insert prefix.
            if (conta) {
                insertwscont = insertwscont.substring(0, insertwscont.length() - 1);
                insertwscont = "insert into sys_sincronizacionMon(sincro_idsincro,sincro_id,sincro_sql,sincro_proce,sincro_opcion,sincro_idvend,sincro_oper,sincro_lat,sincro_lon) values " + insertwscont;
            } else {
                insertwscont = "";
                updatecontabilidad1 = "";
            }


            // For ids 4 and 7 of vendor 12 this gives "...where moni_idmoni in (4,7) and
            // moni_idvend=12".
            if (!ordenes.equals("")) {
                ordenes = ordenes.substring(0, ordenes.length() - 1);
                updatecontabilidad1 += ordenes + ") and moni_idvend=" + parametros.getString("vend_idvend").toString();
            } else {
                updatecontabilidad1 = "";
            }


            cmon.close();
            Cursor vendgps = dbgestion.getData(db, "select * from gen_usuarioMon where usua_idvend=" + parametros.getString("vend_idvend").toString());
            vendgps.moveToFirst();
            String url = conf.getUrl() + "/ws/wsLoginMon.php";
            try {

                if (checkNetworkStatus(ResumeActivityMon.this)) {
                    // Volley calls both listeners on the main thread, so views and the database
                    // can be touched directly from them.
                    StringRequest fStringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {

                            System.out.println(response);
                            // The dialog is dismissed on any reply. After this, only a status of
                            // "200" leads to further processing.
                            dlg.dismiss();
                            Toast toast1 = Toast.makeText(ResumeActivityMon.this, "Finalizando Sincronizando", Toast.LENGTH_SHORT);
                            toast1.show();

                            String jsonString = (String) response;
                            try {
                                jsonObject = new JSONObject(jsonString);
                                String status = null;
                                try {
                                    status = jsonObject.getString("status");
                                } catch (JSONException e) {
                                    // DO nothing.
                                }

                                if (status.equals("200")) {
                                    try {

                                        array = new JSONArray(jsonObject.getString("Registros"));

                                    } catch (JSONException e) {
                                        // DO nothing.
                                    }

                                    JSONObject p = null;
                                    try {
                                        p = array.getJSONObject(0);
                                    } catch (JSONException e) {
                                        // DO nothing.
                                    }
                                    try {
                                        respuesta = p.getString("msj").toString();

                                        detalle = p.getString("msj").toString().split("&");
                                        // On "0", the sent rows are first marked 'S'. Then every
                                        // local table row for this vendor is deleted, across seven
                                        // tables, before moving to MainActivity.
                                        if (detalle[0].equals("0")) {
                                            if (!updatecontabilidad1.toString().equals("")) {
                                                // When dbgestion.insert returns "1" for the update,
                                                // respf records "fallo".
                                                if (dbgestion.insert(db, updatecontabilidad1).equals("1")) {
                                                    respf = "fallo";
                                                }
                                            }
                                            dbgestion.insert(db, "delete from gen_usuarioMon where usua_idvend=" + parametros.getString("vend_idvend").toString());
                                            dbgestion.insert(db, "delete from gen_cuotasMon where cuot_idvend=" + parametros.getString("vend_idvend").toString());
                                            dbgestion.insert(db, "delete from gen_ventasMon where vent_idvend=" + parametros.getString("vend_idvend").toString());
                                            dbgestion.insert(db, "delete from gen_clientesMon where clien_idvend=" + parametros.getString("vend_idvend").toString());
                                            dbgestion.insert(db, "delete from gen_monitorMon where moni_idvend=" + parametros.getString("vend_idvend").toString());
                                            dbgestion.insert(db, "delete from gen_saldosMon where sald_idvend=" + parametros.getString("vend_idvend").toString());
                                            dbgestion.insert(db, "delete from gen_productosMon where prod_idvend=" + parametros.getString("vend_idvend").toString());
                                            View v1 = findViewById(R.id.btcerrar);
                                            v1.setVisibility(View.GONE);
                                            Toast toast = Toast.makeText(context, "Cierre y Sincronización Completa", Toast.LENGTH_LONG);
                                            toast.show();
                                            // cerrado is set before leaving, and the
                                            // "accesscierre" extra tells MainActivity that the day
                                            // was closed.
                                            cerrado = true;
                                            Intent i = new Intent(ResumeActivityMon.this, MainActivity.class);
                                            i.putExtra("mensaje", "accesscierre");
                                            startActivity(i);
                                            finish();
                                        } else if (detalle[0].equals("1")) {
                                            View v1 = findViewById(R.id.btcerrar);
                                            v1.setVisibility(View.GONE);
                                            Toast toast = Toast.makeText(context, "Fallo la Sincronización.", Toast.LENGTH_LONG);
                                            toast.show();
                                        }
                                    } catch (JSONException e) {
                                        // DO nothing.
                                    }


                                    // Clears the activity's progress indicator. It is reached only
                                    // for status "200".
                                    onConnectionFinished();

                                }
                            } catch (JSONException e) {
                                // DO nothing.
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            image.setImageResource(R.drawable.offline);
                            tvadvertencia.setText("Fallo la Sincronización");
                            advertencia.show();
                            dlg.dismiss();
                        }
                    }
                    ) {
                        // Volley form-encodes these three fields as the POST body. opcion is
                        // always "C" here.
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("idvend", idvend1);
                            params.put("sqlcont", insertwscont);
                            params.put("opcion", "C");
                            return params;
                        }

                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> headers = new HashMap<String, String>();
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

                    // Caching is disabled, so every close really reaches the server.
                    fStringRequest.setShouldCache(false);
                    addToQueue(fStringRequest);
                } else {
                    // The network can drop between the first check and this one; in that case a
                    // warning is shown and nothing is sent.
                    image.setImageResource(R.drawable.offline);
                    tvadvertencia.setText("Sin Acceso a Internet");
                    advertencia.show();
                }
                saldos.close();
            } catch (Exception e) {
                Log.i("SQLite", "Nuevo registro error " + e.toString());
            }

        } else {
            image.setImageResource(R.drawable.offline);
            tvadvertencia.setText("Sin Acceso a Internet");
            advertencia.show();
        }

    }

    /**
     * Ignores null. The request is tagged with this activity and given a 1,200,000 ms (20-minute)
     * initial timeout with Volley's default retry count and backoff. The queue is fetched again if
     * the field was cleared.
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

    public void onConnectionFinished() {
        setProgressBarIndeterminateVisibility(false);
    }

    public void onConnectionFailed(String error) {
        setProgressBarIndeterminateVisibility(false);
        System.out.println("error ");
    }


    /**
     * Reachability probe that the confirmation handler waits on. It resolves true only when the
     * configured ping URL answers with the expected text.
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
            try {

                String url = conf.getPing();

                // Compares the whole body to "10". A failed fetch returns "", so it yields false,
                // as does any other body.
                return getContents(url).equals("10");


            } catch (Exception e) {
                Log.d("", "Error: could not connect to host ");
                return false;
            }

        }

        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);

        }
    }


    /**
     * Leaving before a close returns to HomeActivityMon with max and aplicar passed back and fixed
     * values for the other extras. After a close it goes to MainActivity with "accesscierre".
     */
    public void salir(View v) {
        Intent i;
        if (!cerrado) {
            i = new Intent(this, HomeActivityMon.class);
            i.putExtra("mensaje", "access");
            i.putExtra("max", max);
            i.putExtra("aplicar", aplicar);
            i.putExtra("timer", "");
            i.putExtra("msjadmin", "");
            i.putExtra("vrf", "0");
        } else {
            i = new Intent(this, MainActivity.class);
            i.putExtra("mensaje", "accesscierre");
        }
        startActivity(i);
        overridePendingTransition(R.layout.fade_in, R.layout.fade_out);
        finish();
    }


    /**
     * True if any interface reports CONNECTED, with no further check. The reachability test itself
     * is done separately by Online.
     */
    public boolean checkNetworkStatus(Context context) {
        ConnectivityManager connectivityManager;
        connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();
        boolean conectado = false;
        for (int i = 0; i < netInfo.length; i++) {
            if (netInfo[i].getState() == NetworkInfo.State.CONNECTED)
                conectado = true;
        }
        return conectado;
    }

    /**
     * Uses 3-second connect and read timeouts. Any malformed URL or I/O failure is printed and the
     * method returns "".
     */
    public static String getContents(String url) {
        String xmlData = "";
        try {
            URL mUrl = new URL(url);
            URLConnection con = mUrl.openConnection();
            con.setConnectTimeout(3000);
            con.setReadTimeout(3000);
            InputStream in = con.getInputStream();
            xmlData = convertStreamToString(in);

        } catch (MalformedURLException e) {
            System.out.println("MALFORMED URL EXCEPTION");
        } catch (IOException e) {
            System.out.println("MALFORMED URL EXCEPTION");
        }
        return xmlData;
    }

    /**
     * Reads UTF-8 lines and joins them without separators, so line breaks are dropped. The stream
     * is closed in every case.
     */
    private static String convertStreamToString(InputStream stream) throws UnsupportedEncodingException {

        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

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
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Loads SQLCipher's native libraries before opening smartmon.db with the given key. On
     * SQLiteException it logs and returns null.
     */
    public SQLiteDatabase InitializeSQLCipher(String pin) {
        SQLiteDatabase sqLiteDatabase = null;
        try {
            SQLiteDatabase.loadLibs(this);
            sqLiteDatabase = SQLiteDatabase.openOrCreateDatabase(this.getDatabasePath("smartmon.db"), pin, null);
        } catch (SQLiteException ex) {
            Log.i("", "Error msj!" + ex.getCause());
        }

        return sqLiteDatabase;
    }


    /**
     * Runs Resumen off the main thread and updates the views afterwards. The result travels
     * through the respuesta field, not through the task's return value.
     */
    private class getResumen extends AsyncTask<String, Void, Object> {

        private Activity context;

        getResumen(Activity cont) {
            context = cont;
        }

        @Override
        protected String doInBackground(String... params) {

            Resumen();

            return null;
        }

        /**
         * Runs on the main thread. A null respuesta means Resumen failed: a toast is shown, the
         * close button is revealed, and no fields are filled.
         */
        protected void onPostExecute(Object result) {

            dlg.dismiss();
            if (respuesta == null) {
                Toast.makeText(context, "Falla en la Carga", Toast.LENGTH_LONG).show();
                findViewById(R.id.btcerrar).setVisibility(View.VISIBLE);
                return;
            }
            Toast toast1 = Toast.makeText(context, "Carga Completa", Toast.LENGTH_LONG);
            toast1.show();


            // Indices follow the layout built in Resumen. For example id[5] is the amount
            // collected and id[15] its percentage.
            String[] id = respuesta.split("&");

            Button v = (Button) findViewById(R.id.btcerrar);


            TextView totclientes = (TextView) findViewById(R.id.totclientes);
            totclientes.setText(id[1]);

            TextView nuevos = (TextView) findViewById(R.id.nuevos);
            nuevos.setText(id[2]);

            TextView verificados = (TextView) findViewById(R.id.verificados);
            // Shows field 3 over field 10, then field 17, the off-schedule payment count, after
            // the "Adicionales" label.
            verificados.setText(Integer.parseInt(id[3]) + "/" + id[10] + " Adicionales: " + id[17]);

            TextView recaudoesperado = (TextView) findViewById(R.id.recaudoesperado);
            recaudoesperado.setText(id[16] + " (100%)");

            TextView recaudo = (TextView) findViewById(R.id.recaudo);
            recaudo.setText(id[5] + " (" + id[15] + "%)");

            TextView ventas = (TextView) findViewById(R.id.ventas);
            ventas.setText(id[6]);


            TextView fecha = (TextView) findViewById(R.id.fecha);
            fecha.setText(id[12]);

            TextView vendedor = (TextView) findViewById(R.id.txttitulo);
            vendedor.setText("Vendedor : " + id[11]);

            // The close button appears only after a summary has loaded or failed to load.
            v.setVisibility(View.VISIBLE);


            super.onPostExecute(result);
        }
    }

}

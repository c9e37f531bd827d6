/*
 * Records one review for a sale and stores it in the encrypted local database. onCreate opens the
 * database and reads the user and seller rows for the seller id in the intent extras, then builds
 * a numeric key prefix from them. The save button checks that an observation is given when the
 * inconsistent option is chosen, then asks for confirmation. On confirmation a background task
 * calls Cuota, which works out the next consecutive number and inserts a gen_monitorMon row; the
 * string it returns decides whether the screen goes back to HomeActivityMon or shows the button
 * again.
 */
package monitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvalix.Configuracion;
import com.lorvalix.R;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class MonitorActivity extends ActionBarActivity {

    /**
     * Prefix built in onCreate from the company and seller ids; Cuota appends the consecutive
     * number to it to form the new row's key.
     */
    private int index = 0;
    private String idusua;
    /**
     * Starting consecutive taken from the user row, used only when the seller has no
     * gen_monitorMon rows yet.
     */
    private String usua_contcons;
    private SQLiteDatabase db;
    /**
     * Assigned in the confirm handler right after the task starts; onPostExecute runs on the UI
     * thread only after that handler returns, so the dialog is set by the time it is dismissed.
     */
    private ProgressDialog dlg;
    private DbgestionMon dbgestion;
    private Configuracion conf;
    Cursor vendgps = null;
    private Bundle parametros;
    private String tmpindex;
    private ImageView image;
    private Toast advertencia;
    private TextView tvadvertencia;
    AlertDialog.Builder dlgcuota;
    /**
     * Extras received from the caller and passed unchanged to HomeActivityMon on both ways back.
     */
    private String max, aplicar;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor);

        ActionBar actionbar = getSupportActionBar();



        actionbar.setIcon(R.mipmap.barra);
        actionbar.setDisplayUseLogoEnabled(true);
        actionbar.setDisplayShowHomeEnabled(true);
        actionbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#c0c0c0")));
        actionbar.setSubtitle(Html.fromHtml("<font color='#250054'>Ingreso Cuota</font>"));

        LayoutInflater inflater = LayoutInflater.from(MonitorActivity.this);
        // The toast view is inflated once; image and text are changed before each show, so one
        // Toast serves both the warning and the success message.
        final View layout = inflater.inflate(R.layout.toast_layout, null);
        View newView = layout.findViewById(R.id.toast_layout_root);
        image = (ImageView) layout.findViewById(R.id.image);
        tvadvertencia = (TextView) layout.findViewById(R.id.text);


        advertencia = new Toast(MonitorActivity.this);
        advertencia.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        // The second setGravity replaces the first, so the toast ends up centred.
        advertencia.setGravity(Gravity.CENTER, 0, 0);
        advertencia.setDuration(Toast.LENGTH_LONG);
        advertencia.setView(newView);

        parametros=this.getIntent().getExtras();
        // The max and aplicar extras must be present; a missing one makes toString throw here.
        max=parametros.getString("max").toString();
        aplicar=parametros.getString("aplicar").toString();

        actionbar.setTitle("Revisiones ");

        dbgestion = new DbgestionMon();
        conf = new Configuracion(this);
        // InitializeSQLCipher returns null if opening fails.
        db =InitializeSQLCipher(conf.getDbkey());
        long idvend = Long.parseLong(parametros.get("vend_idvend").toString());
        // Both lookups expect a row for the seller, since values are read from the first row
        // without checking moveToFirst.
        vendgps = dbgestion.getData(db, "select * from gen_usuarioMon where usua_idvend=" + idvend);
        vendgps.moveToFirst();
        Cursor vendgps1 = dbgestion.getData(db, "select * from gen_vendedoresMon where vend_idvend=" + idvend);
        vendgps1.moveToFirst();

        usua_contcons=vendgps.getString(vendgps.getColumnIndex("usua_contcons"));
        idusua=vendgps1.getString(vendgps1.getColumnIndex("vend_idusua"));
        // Each id is padded by a format string from Configuracion with spaces turned into zeros,
        // then the two are joined and parsed as int. Example: if the left format were "%3s" with
        // usua_idempr "5" and the right "%4s" with usua_idvend "12", this gives "005" + "0012",
        // parsed to 50012.
        index=Integer.parseInt(String.format(conf.getIndexLeft(), vendgps.getString(vendgps.getColumnIndex("usua_idempr"))).replace(' ', '0') + String.format(conf.getIndexRight(), vendgps.getString(vendgps.getColumnIndex("usua_idvend"))).replace(' ', '0'));

        Button btguardar=(Button) findViewById(R.id.btguardar);

        btguardar.setOnClickListener(btguardarclick);



        TextView clientenomb=(TextView) findViewById(R.id.clientenomb);
        TextView clienteapell=(TextView) findViewById(R.id.clienteapell);
        clientenomb.setTextSize(18);
        clientenomb.setText(parametros.get("clientenom").toString());
        clienteapell.setTextSize(18);
        clienteapell.setText(parametros.get("clienteapell").toString());

        //Alerta para guardar cuota
        dlgcuota = new AlertDialog.Builder(this);
        dlgcuota.setTitle("Advertencia");
        dlgcuota.setMessage("¿ Esta Seguro de Guardar ?");
        dlgcuota.setCancelable(false);
        dlgcuota.setIcon(R.drawable.alert);
        dlgcuota.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Button btguardar=(Button) findViewById(R.id.btguardar);
                // Hiding the button keeps a second save from starting while one is running;
                // onPostExecute shows it again only for result "1".
                btguardar.setVisibility(View.GONE);

                new setCuota(MonitorActivity.this).execute();
                dlg = ProgressDialog.show(MonitorActivity.this, "", "Guardando !!");

            }
        });
        dlgcuota.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });



        // Both cursors can close here because the needed values are already copied into fields.
        vendgps.close();
        vendgps1.close();

    }

    /**
     * Runs on the worker thread from setCuota.doInBackground. Returns the string from
     * dbgestion.insert, or "1" when any step throws.
     */
    public  String Cuota() {

        try{

            String estado="";
            RadioButton normal=(RadioButton) findViewById(R.id.normal);
            RadioButton inconsistente=(RadioButton) findViewById(R.id.inconsistente);
            RadioButton sinv=(RadioButton) findViewById(R.id.sinv);
            // Maps the options to N, S or A; with none checked estado stays empty and '' is
            // stored.
            if (normal.isChecked()){
                estado="N";
            }else if (inconsistente.isChecked()){
                estado="S";
            }else if (sinv.isChecked()){
                estado="A";
            }

            EditText observaciones=(EditText)findViewById(R.id.observaciones);
            // escape quotes so the text stays a single SQL literal
            String observ=observaciones.getText().toString().replace("'", "''");



            long idvend = Long.parseLong(parametros.get("vend_idvend").toString());
            long idvent = Long.parseLong(parametros.get("vent_idvent").toString());

            // The date comes from the seller's latest gen_saldosMon row, by highest sald_idsald;
            // with no such row getString throws and Cuota returns "1".
            Cursor fechaulpg = dbgestion.getData(db,"select * from gen_saldosMon where sald_idvend="+idvend+" order by sald_idsald desc limit 1");
            fechaulpg.moveToFirst();
            String fecha=fechaulpg.getString(fechaulpg.getColumnIndex("sald_fecha"));
            fechaulpg.close();

            // The case expression turns a null max, when there are no rows, into 0 so the value
            // always parses.
            Cursor tempcod = dbgestion.getData( db,"select case when  max(moni_cons) is null then 0 else  max(moni_cons) end as id from gen_monitorMon where moni_idvend= "+idvend);
            tempcod.moveToFirst();

            long cons;

            // Example: a highest moni_cons of 41 gives cons 42; with no rows the result is 0, so
            // cons is usua_contcons + 1, such as 100 giving 101.
            if (Integer.parseInt(tempcod.getString(tempcod.getColumnIndex("id")))>0){
                cons=Integer.parseInt(tempcod.getString(tempcod.getColumnIndex("id")))+1;
            }else{
                cons=Long.parseLong(usua_contcons)+1;
            }

            // String joining, not addition: index 50012 and cons 42 give "5001242", which is
            // parsed as the row key.
            tmpindex=index+""+cons;

            // No column list is given, so the value order must match the gen_monitorMon column
            // order; the last three fields are all stored as 'N'.
            String query = "insert into gen_monitorMon VALUES("+Long.parseLong(tmpindex)+","+idvent+","+
                    idvend+",'"+estado+"','"+fecha+"','"+observ+"',"+idusua+
                    ","+cons+",'N','N','N');";


            // onPostExecute treats "0" as stored and "1" as failed.
            String rpta=dbgestion.insert(db,query);

            tempcod.close();
            return rpta;
        }catch (Exception e) {
            System.out.println("entra errror" + e.getMessage());
            return "1";
        }
    }





    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try{
            // Id 1 is the one onOptionsItemSelected matches.
            MenuItem item=menu.add(0, 1, 1,"Resumen");
            item.setIcon(R.drawable.regresar);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }catch (Exception e) {
            Log.i("","Error msj!"+e.getCause());
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The settings item is consumed without any action.
        if (item.getItemId() == R.id.action_settings) {
            return true;
        }



        if(item.getItemId()==1)
        {
            // Goes back with an empty timer, unlike the "C" sent after a save; finish removes this
            // screen from the back stack.
            Intent i = new Intent(MonitorActivity.this, HomeActivityMon.class);
            i.putExtra("mensaje","access");
            i.putExtra("max",max);
            i.putExtra("aplicar",aplicar);
            i.putExtra("timer","");
            i.putExtra("msjadmin","");
            i.putExtra("vrf","0");
            startActivity(i);
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * loadLibs must run before the open call. Opens or creates smartmon.db in the app's database
     * folder with the given key; on SQLiteException it logs and returns null.
     */
    public SQLiteDatabase InitializeSQLCipher(String password){
        SQLiteDatabase sqlitedb=null;
        try{

            SQLiteDatabase.loadLibs( MonitorActivity.this );
            File databaseFile = MonitorActivity.this.getDatabasePath("smartmon.db");
            sqlitedb=SQLiteDatabase.openOrCreateDatabase(databaseFile, password, null);
        }catch (SQLiteException e) {
            Log.i("","Error msj!"+e.getCause());
        }
        return sqlitedb;
    }
    View.OnClickListener btguardarclick =new  View.OnClickListener() {
        @Override
        public void onClick(View v) {

            EditText observaciones = (EditText) findViewById(R.id.observaciones);
            String observ = observaciones.getText().toString();
            RadioButton inconsistente=(RadioButton) findViewById(R.id.inconsistente);

            // An observation is required only for the inconsistent option; any other case goes
            // straight to the confirmation dialog.
            if (observaciones.getText().toString().equals("")&&inconsistente.isChecked()) {
                image.setImageResource(R.drawable.alert);
                tvadvertencia.setText("Ingrese una Observación!!!");
                advertencia.show();
            }else{

                dlgcuota.show();
            }

        }
    };

    /**
     * Runs Cuota off the UI thread and keeps its answer in resp for onPostExecute, which runs on
     * the UI thread.
     */
    private class setCuota extends AsyncTask<String, Void, Object> {

        private Activity context;
        String resp;
        setCuota(Activity context) {this.context = context;}
        @Override
        protected String doInBackground(String... params) {
            // The result is kept in resp and doInBackground returns null, so the result parameter
            // of onPostExecute is always null.
            resp = Cuota();
            return null;
        }

        protected void onPostExecute(Object result) {

            dlg.dismiss();

            // "0" means the row was stored. "1" shows a failure toast and the button again so the
            // user can retry. Any other value leaves the screen as it is with the button hidden.
            if(resp.toString().trim().equals("0")){
                image.setImageResource(R.drawable.ok);
                tvadvertencia.setText("Revisión Registrada");
                advertencia.show();

                Intent i = new Intent(MonitorActivity.this, HomeActivityMon.class);
                i.putExtra("mensaje","access");
                i.putExtra("max",max);
                i.putExtra("aplicar",aplicar);
                i.putExtra("msjadmin","");
                // The "C" timer marks a return after a saved review.
                i.putExtra("timer","C");
                i.putExtra("vrf","0");
                startActivity(i);
                finish();
                finish();


            }else if(resp.toString().trim().equals("1")){
                Toast.makeText(context, "Fallo el Registro Incorrecto", Toast.LENGTH_LONG).show();
                findViewById(R.id.btguardar).setVisibility(View.VISIBLE);
            }


            super.onPostExecute(result);
        }

    }
}

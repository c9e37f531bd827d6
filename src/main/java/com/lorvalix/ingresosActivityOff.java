/*
 * Lists the current vendor's income entries for the active balance date, read from an encrypted
 * local SQLCipher database, and lets the user mark one as deleted. onCreate opens the database,
 * draws the header row and starts Ingresosws, which fills the shared static list on a background
 * thread and then builds one table row per entry. Tapping a row's delete icon stores that entry's
 * id in idcont and shows a confirmation. Confirming runs borrar, which flags the entry, may write
 * a sys_logmovil record, and on success redraws the header and reloads. The list, idcont and rpt
 * are passed between the UI thread and these tasks.
 */
package com.lorvalix;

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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class ingresosActivityOff extends ActionBarActivity {

    /**
     * Every delete icon shares this listener. crearTabla gives each icon its list index as its
     * view id, so the id selects the entry whose cont_idcont borrarws will use once the dialog is
     * confirmed.
     */
    View.OnClickListener borrarpago = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            idcont = clientesMapArray.get(id).get("cont_idcont").toString();
            dlgdel.show();
        }
    };


    private Configuracion conf;
    private ProgressDialog dlg;
    /**
     * Static, so it outlives a single activity instance; Ingresos clears it before refilling. Each
     * map holds one entry's columns as strings; when no entries match it holds one placeholder of
     * empty strings, which crearTabla treats as nothing to draw.
     */
    private static final ArrayList<HashMap<String,String>> clientesMapArray = new ArrayList<HashMap<String,String>>();
    private Dbgestion dbgestion;
    private SQLiteDatabase db;
    private TableLayout table;
    /**
     * idcont is written by the icon listener and read by borrarws; rpt is written in borrar's
     * background step and read in its onPostExecute.
     */
    private String idcont, rpt;
    private String usua_log;
    /**
     * Read from the launching intent and handed back unchanged when returning to HomeActivityOff.
     */
    private String max, aplicar;
    private Bundle parametros;
    AlertDialog.Builder dlgdel;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ingresosoff);
        ActionBar bar;
        bar = getSupportActionBar();
        bar.setIcon(R.mipmap.barra);
        bar.setDisplayUseLogoEnabled(true);
        bar.setDisplayShowHomeEnabled(true);
        bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#c0c0c0")));
        bar.setSubtitle(Html.fromHtml("<font color='#250054'>Gestión de Ingresos</font>"));
        table = (TableLayout)findViewById(R.id.tabla_cuerpo);

        conf = new Configuracion(this);
        bar.setTitle(" ::"+conf.getServer()+":.");
        parametros = this.getIntent().getExtras();
        // Both extras must be present: getString yields null for a missing key, and calling
        // toString on it throws.
        max = parametros.getString("max").toString();
        aplicar = parametros.getString("aplicar").toString();
        dbgestion = new Dbgestion();
        // Ingresosws and the gen_usuario lookup below both query db, so it has to be opened first.
        db=InitializeSQLCipher(conf.getDbkey());
        crearTablacabecera();
        // Loading runs off the UI thread while onCreate goes on to build the dialog and read
        // usua_log; the body rows appear only when the task's onPostExecute calls crearTabla.
        new Ingresosws(this).execute();

        dlgdel = new AlertDialog.Builder(this);
        dlgdel.setTitle("Advertencia");
        dlgdel.setMessage("¿ Desea Borrar el Ingreso ?");
        dlgdel.setCancelable(false);
        dlgdel.setIcon(R.drawable.alert);
        dlgdel.setPositiveButton("Borrar", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The progress dialog is stored in dlg so that borrar's onPostExecute, which runs
                // later on the UI thread, can dismiss it.
                new borrar(ingresosActivityOff.this).execute();
                dlg = ProgressDialog.show(ingresosActivityOff.this, "", "Borrando Ingreso!!");
            }
        });


        dlgdel.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        // usua_log comes from the vendor's gen_usuario row; the value "S" makes borrarws write a
        // sys_logmovil record. moveToFirst is not checked, so a matching row must exist.
        String sql="select * from gen_usuario where usua_idvend="+conf.getCodigo();
        Cursor j = dbgestion.getData(db,sql);
        j.moveToFirst();
        usua_log=j.getString(j.getColumnIndex("usua_log"));
        j.close();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        CrearMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();


        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        // Item id 1 is the "Resumen" entry added by CrearMenu. It returns to HomeActivityOff with
        // the stored max and aplicar plus fixed extras, then finishes this activity.
        if (id == 1) {
            Intent intmain = new Intent(ingresosActivityOff.this,HomeActivityOff.class);
            intmain.putExtra("mensaje", "access");
            intmain.putExtra("max", max);
            intmain.putExtra("aplicar", aplicar);
            intmain.putExtra("timer", "G");
            intmain.putExtra("msjadmin", "");
            intmain.putExtra("vrf", "0");
            startActivity(intmain);
            overridePendingTransition(R.layout.fade_in, R.layout.fade_out);
            finish();
            return true;
        }




        return super.onOptionsItemSelected(item);
    }


    private void CrearMenu(Menu menu) {
        // Arguments are group 0, item id 1 and order 1; onOptionsItemSelected matches on id 1.
        MenuItem mnu1 = menu.add(0, 1, 1, "Resumen");
        mnu1.setIcon(R.drawable.regresar);
        mnu1.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

    }

    /**
     * Runs on borrar's background thread. The row is not removed: setting cont_modifi to 'S' hides
     * it from Ingresos, which only selects 'N', and cont_sincro 'N' is also set. The result of
     * dbgestion.insert is returned unchanged, and borrar treats "0" as success.
     */
    public String borrarws()
    {
        // The entry is read before the update because afterwards cont_modifi is 'S' and this
        // filter would no longer match. Its concept id, amount and date feed the log record.
        String sql="select * from gen_contabilidad where cont_modifi='N' and cont_idcont="+ idcont+" and cont_idvend="+conf.getCodigo();
        Cursor j = dbgestion.getData(db, sql);
        j.moveToFirst();
        String borrar="update gen_contabilidad set cont_modifi='S',cont_sincro='N' where cont_idcont="+idcont+" and cont_idvend="+conf.getCodigo();
        String msj=dbgestion.insert(db,borrar);
        if (msj.equals("0"))
        {
            if (usua_log.equals("S"))
            {
                String sqlConcepto="select ingr_nombre from sys_ingresos where ingr_idingr="+j.getString(j.getColumnIndex("cont_idingr"))+" and ingr_idvend="+conf.getCodigo();
                Cursor j1 = dbgestion.getData(db, sqlConcepto);
                j1.moveToFirst();
                String txt1="Eliminacion  Ingreso concepto "+j1.getString(j1.getColumnIndex("ingr_nombre"))+" por valor $"+j.getString(j.getColumnIndex("cont_valor"));
                DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Calendar cal = Calendar.getInstance();
                String fechactual= dateFormat.format(cal.getTime());
                // The next log id is the current maximum plus one, or 1 when the table is empty;
                // for example, a maximum of 41 gives 42.
                String sqlMaxId="select case when  max(logm_idlogm) is null then 0 else  max(logm_idlogm) end as id from sys_logmovil ";
                Cursor j2 = dbgestion.getData(db,sqlMaxId);
                j2.moveToFirst();
                int idlogm=Integer.parseInt(j2.getString(j2.getColumnIndex("id")))+1;
                // Single quotes in the text are doubled for the SQL literal, so O'Neil becomes
                // O''Neil. Values are the id, vendor code, the fixed 'Ingresos' and 'E', the
                // entry's date, the current timestamp, the text and 'N'.
                String insertmovil = "insert into sys_logmovil VALUES("+idlogm+","+conf.getCodigo()+",'Ingresos','E','"+j.getString(j.getColumnIndex("cont_fecha"))+"','"+fechactual+"','"+txt1.replace("'", "''")+"','N');";
                dbgestion.insert(db,insertmovil);
                j2.close();
                j1.close();
            }
        }
        j.close();
        return msj;

    }

    /**
     * Takes sald_fecha from the vendor's gen_saldos row with sald_estado 'A', then selects that
     * date's entries with cont_modifi 'N', joined to sys_ingresos for their names and ordered by
     * name. Any exception is only logged.
     */
    public void Ingresos()
    {
        Cursor j = null;
        try {
            String sql="select * from gen_saldos where sald_idvend="+conf.getCodigo()+" and sald_estado='A'";
            j = dbgestion.getData(db,sql);
            j.moveToFirst();
            String query="select cont_idcont,cont_fecha,cont_valor,ingr_nombre from " +
                    "gen_contabilidad,sys_ingresos where cont_idingr=ingr_idingr and ingr_idvend="+conf.getCodigo()+" " +
                    " and cont_idvend="+conf.getCodigo()+" and cont_fecha='"+j.getString(j.getColumnIndex("sald_fecha"))+"' and cont_modifi='N' order by ingr_nombre";
            j.close();
            Cursor registros = dbgestion.getData(db,query);
            // The list is cleared only after both queries have run, so a failure in either one
            // leaves the earlier contents in place.
            clientesMapArray.clear();
            if (registros  .moveToFirst()) {
                do {
                    HashMap<String, String> clientesMap = new HashMap<String, String>();
                    clientesMap.put("cont_idcont", registros.getString(registros.getColumnIndex("cont_idcont")));
                    clientesMap.put("ingr_nombre", registros.getString(registros.getColumnIndex("ingr_nombre")));
                    clientesMap.put("cont_fecha",  registros.getString(registros.getColumnIndex("cont_fecha")));
                    clientesMap.put("cont_valor",  registros.getString(registros.getColumnIndex("cont_valor")));
                    clientesMapArray.add(clientesMap);
                }while (registros.moveToNext());
                registros.close();
            }
            else
            {
                // A placeholder keeps the list non-empty after a load, so crearTabla can read
                // element 0 and see an empty name.
                HashMap<String, String> clientesMap = new HashMap<String, String>();
                clientesMap.put("cont_idcont","");
                clientesMap.put("ingr_nombre","");
                clientesMap.put("cont_fecha","");
                clientesMap.put("cont_valor","");
                clientesMapArray.add(clientesMap);
                registros.close();
            }
        } catch (Exception e) {
            Log.i("SQLite", "Nuevo registro error " + e.toString());
            if (j != null) j.close();
        }

    }


    /**
     * Called on the UI thread from onPostExecute. If the list is empty, get(0) throws; the
     * exception is caught and logged and no rows are drawn.
     */
    public void crearTabla()
    {
        try {
            if (!clientesMapArray.get(0).get("ingr_nombre").equals("")) {
                for (int i = 0; i<clientesMapArray.size();i++)
                {
                    int id=i;
                    TableRow tbrow = new TableRow(this);
                    tbrow.setClickable(true);
                    // The row and icon ids both equal i, the list index that borrarpago reads
                    // back.
                    tbrow.setId(id);
                    tbrow.setGravity(Gravity.CENTER);
                    tbrow.setClickable(true);
                    ImageView b = new ImageView(this);
                    b.setBackgroundResource(R.drawable.borrar);
                    b.setPadding(5, 7, 15, 7);
                    b.setId(id);
                    b.setOnClickListener(borrarpago);

                    TextView t1 = new TextView(this);
                    t1.setText(clientesMapArray.get(i).get("ingr_nombre").toString().toUpperCase());
                    t1.setTextSize(18);
                    t1.setGravity(Gravity.RIGHT);

                    TextView t2 = new TextView(this);
                    t2.setText(clientesMapArray.get(i).get("cont_fecha").toString().toUpperCase());
                    t2.setTextSize(18);
                    t2.setGravity(Gravity.RIGHT);

                    TextView t3 = new TextView(this);
                    t3.setText(clientesMapArray.get(i).get("cont_valor").toString().toUpperCase());
                    t3.setTextSize(18);
                    t3.setGravity(Gravity.RIGHT);
                    t2.setBackgroundResource(R.drawable.celda_cuerpo);
                    t1.setBackgroundResource(R.drawable.celda_cuerpo);
                    t3.setBackgroundResource(R.drawable.celda_cuerpo);
                    t2.setHeight(120);
                    t1.setHeight(120);
                    t3.setHeight(120);
                    t2.setGravity(Gravity.CENTER_VERTICAL);
                    t1.setGravity(Gravity.CENTER_VERTICAL);
                    t3.setGravity(Gravity.CENTER_VERTICAL);
                    t3.setPadding(5, 7, 15, 7);
                    t1.setPadding(5, 7, 15, 7);
                    t2.setPadding(5, 7, 15, 7);
                    tbrow.addView(b);
                    tbrow.addView(t1);
                    tbrow.addView(t2);
                    tbrow.addView(t3);
                    // Position i+1 keeps the header at position 0; for example, the third entry
                    // (i=2) is placed at position 3.
                    table.addView(tbrow, i+1);
                }
            }

        } catch (Exception e) {
            Log.i("SQLite", "Nuevo registro error " + e.toString());
        }
    }

    /**
     * Clears every row, then inserts the Ingreso, Fecha and Valor header at index 0, ahead of the
     * body rows that crearTabla adds.
     */
    public void crearTablacabecera() {
        try {
            table.removeAllViewsInLayout();
            TableRow tbrow = new TableRow(this);
            tbrow.setGravity(Gravity.CENTER);
            TextView t0 = new TextView(this);
            t0.setBackgroundResource(R.drawable.celda_cabecera);
            t0.setText("");
            t0.setTextSize(16);
            t0.setTextColor(Color.BLACK);
            t0.setGravity(Gravity.CENTER);
            t0.setPadding(5, 5, 8, 5);
            tbrow.addView(t0);
            TextView t1 = new TextView(this);
            t1.setBackgroundResource(R.drawable.celda_cabecera);
            t1.setText("Ingreso");
            t1.setTextSize(16);
            t1.setTextColor(Color.BLACK);
            t1.setGravity(Gravity.CENTER);
            TextView t2 = new TextView(this);
            t2.setBackgroundResource(R.drawable.celda_cabecera);
            t2.setText("Fecha");
            t2.setTextSize(16);
            t2.setTextColor(Color.BLACK);
            t2.setGravity(Gravity.CENTER);
            TextView t3 = new TextView(this);
            t3.setBackgroundResource(R.drawable.celda_cabecera);
            t3.setText("Valor");
            t3.setTextSize(16);
            t3.setTextColor(Color.BLACK);
            t3.setGravity(Gravity.CENTER);
            t3.setPadding(5, 5, 8, 5);
            t1.setPadding(5, 5, 8, 5);
            t2.setPadding(5, 5, 8, 5);
            tbrow.addView(t1);
            tbrow.addView(t2);
            tbrow.addView(t3);
            table.addView(tbrow, 0);
        } catch (Exception e) {
            Log.i("SQLite", "Nuevo registro error " + e.toString());
        }
    }


    /**
     * Calls Ingresos in doInBackground, then crearTabla in onPostExecute, so the table is drawn
     * only after the list has been filled.
     */
    private class Ingresosws extends AsyncTask<String, Void, Object> {
        private Activity context;
        Ingresosws(Activity context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            Ingresos();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            crearTabla();
            super.onPostExecute(result);
        }

    }

    /**
     * Calls borrarws in the background and keeps its result in rpt for onPostExecute.
     */
    private class borrar extends AsyncTask<String, Void, Object> {
        private Activity context;

        borrar(Activity context) {
            this.context = context;
        }



        @Override
        protected String doInBackground(String... params) {
            rpt = borrarws();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {

            // On "0", the table is emptied, the header redrawn, the list cleared and a fresh load
            // started. Any other result shows an error toast and leaves the table as it was.
            dlg.dismiss();
            String a = rpt.toString();
            if(a.equals("0")) {
                table.removeAllViewsInLayout();
                crearTablacabecera();
                clientesMapArray.clear();
                new Ingresosws(ingresosActivityOff.this).execute();
            }
            else
            {
                Toast.makeText(context,"Error de Borrado del Ingreso!!", Toast.LENGTH_LONG).show();

            }
            super.onPostExecute(result);
        }
    }

    /**
     * Loads the SQLCipher native libraries, then opens or creates smartpay.db in the app's
     * database directory using the given key. On SQLiteException it logs and returns null, and
     * later queries on db then fail.
     */
    public SQLiteDatabase InitializeSQLCipher(String key){

        SQLiteDatabase database = null;
        try {
            //Loads the SQLCipher native libraries
            SQLiteDatabase.loadLibs(this);
            File databaseFile = getDatabasePath("smartpay.db");
            database = SQLiteDatabase.openOrCreateDatabase(databaseFile, key, null);
        } catch (SQLiteException e){
            Log.i("", "Error msj!" + e.getCause());
        }
        return database;
    }


}

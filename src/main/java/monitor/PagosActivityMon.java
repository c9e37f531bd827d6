/*
 * Shows the payments of one sale in a table. onCreate draws the header row, then a background task
 * loads the unmodified gen_cuotasMon rows for the sale id in the intent and the seller code from
 * Configuracion into a shared list. Its onPostExecute builds one table row per entry plus a total
 * row. The list is a static field that Pagos fills on the worker thread and crearTabla reads on
 * the UI thread, so crearTabla must run only after Pagos. Menu item 1 goes back to HomeActivityMon
 * with the max and aplicar extras received.
 */
package monitor;

import android.app.Activity;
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
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lorvalix.Configuracion;
import com.lorvalix.R;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class PagosActivityMon extends ActionBarActivity {
    /**
     * A US English currency format, so 1234.5 shows as "$1,234.50".
     */
    private NumberFormat currencyFormatter;
    private SQLiteDatabase db;
    private TableLayout table;
    /**
     * Static, so every instance shares it; Pagos clears it before each fill.
     */
    private static  final ArrayList<HashMap<String, String>> clientesMapArray = new ArrayList<HashMap<String, String>>();
    private Bundle parametros;
    private DbgestionMon dbgestion;
    private Configuracion conf;
    private String max,aplicar;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pagosoff);
        //Actionbar icon

        ActionBar actionbar = getSupportActionBar();

        actionbar.setIcon(R.mipmap.barra);
        actionbar.setDisplayUseLogoEnabled(true);
        actionbar.setDisplayShowHomeEnabled(true);
        actionbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#c0c0c0")));
        actionbar.setSubtitle(Html.fromHtml("<font color='#250054'>Lista Pagos</font>"));


        table = (TableLayout) findViewById(R.id.tabla_cuerpo);
        TextView cliente=(TextView) findViewById(R.id.txtclientecuota);
        currencyFormatter = NumberFormat.getCurrencyInstance(new Locale("en", "US"));

        dbgestion = new DbgestionMon();
        // InitializeSQLCipher returns null on failure; Pagos then throws on the query and logs it,
        // leaving the list empty.
        db =InitializeSQLCipher(new Configuracion(this).getDbkey());
        conf = new Configuracion(this);
        parametros=this.getIntent().getExtras();
        // The cliente, max and aplicar extras must be present, or toString throws.
        cliente.setText(parametros.getString("cliente").toString());
        max=parametros.getString("max").toString();
        aplicar=parametros.getString("aplicar").toString();

        // The header goes in at index 0 first, so crearTabla can insert data rows from index 1.
        crearTablacabecera();
        new Pagosws(this).execute();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        CrearMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        if(item.getItemId()==1)
        {
            Intent i = new Intent(PagosActivityMon.this, HomeActivityMon.class);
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

    @SuppressWarnings("deprecation")
    private void CrearMenu(Menu menu)
    {
        // The single item id 1 is the one onOptionsItemSelected matches to go back.
        MenuItem item=menu.add(0, 1, 1,"Resumen");
        item.setIcon(R.drawable.regresar);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);




    }



    public  void Pagos() {
        Cursor cursor = null;
        try{
            // Only rows of this sale and seller with cuot_modifi 'N' are loaded, ordered by
            // cuot_numero, which sets the display order.
            cursor = dbgestion.getData(db,"select * from gen_cuotasMon where cuot_idvent="+Long.parseLong(parametros.get("vent_idvent").toString())+
                    " and cuot_idvend="+conf.getCodigo()+" and cuot_modifi='N' order by  cuot_numero");

            HashMap<String, String> clienteMap;
            clientesMapArray.clear();

            if (cursor.moveToFirst()) {
                do {
                    clienteMap = new HashMap<String, String>();

                    // The map key cuot_idcuot holds cuot_numero; crearTabla does not read it and
                    // numbers rows by position instead.
                    clienteMap.put("cuot_idcuot",cursor.getString(cursor.getColumnIndex("cuot_numero")));
                    clienteMap.put("cuot_fecha",cursor.getString(cursor.getColumnIndex("cuot_fecha")));
                    clienteMap.put("cuot_tipo",cursor.getString(cursor.getColumnIndex("cuot_tipo")));
                    clienteMap.put("cuot_valor",cursor.getString(cursor.getColumnIndex("cuot_valor")));

                    clientesMapArray.add(clienteMap);

                } while (cursor.moveToNext());


            }else {

                // With no rows, a single entry of empty strings is added; crearTabla then throws
                // when it parses the empty value, logs it, and adds no data or total row.
                clienteMap = new HashMap<String, String>();
                clienteMap.put("cuot_idcuot","");
                clienteMap.put("cuot_fecha","");
                clienteMap.put("cuot_tipo","");
                clienteMap.put("cuot_valor","");


                clientesMapArray.add(clienteMap);
            }
            cursor.close();



        }catch (Exception e) {
            // On error the list keeps the entries added before the failure.
            Log.i("SQLite", "Nuevo registro error "+e.toString());
            if (cursor != null) cursor.close();
        }
    }


    /**
     * Builds one row per list entry below the header, then a total row. Any exception stops the
     * build, keeping the rows already added, and is only logged.
     */
    public  void crearTabla() {
        TableRow row;
        int i;
        try{

            float scale = getBaseContext().getResources().getDisplayMetrics().density;
            // Row height follows screen density: at density 3.0 rows are 150 and cells 142 high;
            // at 2.0 or less, 90 and 82.
            int valor = 150;
            if(scale<=2.0)
                valor = 90;

            // A running sum of cuot_valor, shown in the total row.
            Double valor_ima=Double.parseDouble("0");
             i=0;
            while (i < clientesMapArray.size()) {
                row = new TableRow(this);
                row.setClickable(true);
                row.setId(i);
                row.setGravity(Gravity.CENTER);
                row.setClickable(true);

                final TextView tvnumero = new TextView(this);
                // Incrementing before the cells makes the shown number 1-based, so i - 1 indexes
                // the current entry, and i is the row's table position after the header.
                i++;
                tvnumero.setText(i + "");
                tvnumero.setTextSize(18);
                tvnumero.setGravity(Gravity.CENTER);

                final TextView tvrazon = new TextView(this);
                tvrazon.setText(clientesMapArray.get(i - 1).get("cuot_fecha").toString());
                tvrazon.setTextSize(18);
                tvrazon.setGravity(Gravity.CENTER);

                String tipo="";

                // Type codes N, C and V map to labels; any other code leaves the cell empty.
                if(clientesMapArray.get(i - 1).get("cuot_tipo").toString().equals("N"))
                    tipo="No Pago";

                else if(clientesMapArray.get(i - 1).get("cuot_tipo").toString().equals("C"))
                    tipo="Cuota";

                else if(clientesMapArray.get(i - 1).get("cuot_tipo").toString().equals("V"))
                    tipo="Valor";

                final TextView tvimatricula = new TextView(this);
                // cuot_valor must parse as a double; if it does not, the rest of the table and the
                // total are skipped.
                tvimatricula.setText(currencyFormatter.format(Double.parseDouble(clientesMapArray.get(i - 1).get("cuot_valor").toString())));

                valor_ima=valor_ima+Double.parseDouble(clientesMapArray.get(i - 1).get("cuot_valor").toString())   ;

                tvimatricula.setTextSize(18);
                tvimatricula.setGravity(Gravity.RIGHT);


                final TextView tvfinicioMor = new TextView(this);
                tvfinicioMor.setText(tipo);
                tvfinicioMor.setTextSize(18);
                tvfinicioMor.setGravity(Gravity.LEFT);

                tvnumero.setGravity(Gravity.CENTER_VERTICAL);
                tvimatricula.setGravity(Gravity.CENTER_VERTICAL);
                tvrazon.setGravity(Gravity.CENTER_VERTICAL);
                tvfinicioMor.setGravity(Gravity.CENTER_VERTICAL);


                tvnumero.setBackgroundResource(R.drawable.celda_cuerpo);
                tvfinicioMor.setBackgroundResource(R.drawable.celda_cuerpo);
                tvrazon.setBackgroundResource(R.drawable.celda_cuerpo);
                tvimatricula.setBackgroundResource(R.drawable.celda_cuerpo);

                tvnumero.setHeight(valor-8);
                tvimatricula.setHeight(valor-8);
                tvrazon.setHeight(valor-8);
                tvfinicioMor.setHeight(valor-8);

                tvnumero.setPadding(5,7,15,7);
                tvimatricula.setPadding(5,7,15,7);
                tvrazon.setPadding(5,7,15,7);
                tvfinicioMor.setPadding(5,7,15,7);

                // Cell order is number, date, type, value, matching the header's Nro, Fecha, Tipo,
                // valor.
                row.addView(tvnumero);
                row.addView(tvrazon);
                row.addView(tvfinicioMor);
                row.addView(tvimatricula);



                table.addView(row, i);
            }

            row = new TableRow(this);
            row.setGravity(Gravity.RIGHT);
            final TextView tvtotal = new TextView(this);
            tvtotal.setText("Total Pagos : "+currencyFormatter.format(valor_ima));
            tvtotal.setTextSize(18);
            tvtotal.setGravity(Gravity.CENTER);
            row.addView(tvtotal);

            // The params are read after addView, which gives the ones the row assigned, so span
            // can be set on them.
            TableRow.LayoutParams params = (TableRow.LayoutParams) tvtotal.getLayoutParams();
            params.span = 5;
            tvtotal.setLayoutParams(params);

            // After the loop i equals the list size. Example: 3 entries fill positions 1 to 3 and
            // the total goes in at 4, the end of the table.
            table.addView(row,i+1);

        }catch (Exception e) {
            Log.i("SQLite", "Nuevo registro error "+e.toString());
        }
    }


    public  void crearTablacabecera() {
        TableRow row;
        try{
            // Clears any earlier rows so the header is the only row before data is added.
            table.removeAllViewsInLayout();

            row = new TableRow(this);
            row.setGravity(Gravity.CENTER);
            final TextView tvnumero = new TextView(this);
            tvnumero.setBackgroundResource(R.drawable.celda_cabecera);
            tvnumero.setText("Nro");
            tvnumero.setTextSize(18);
            tvnumero.setTextColor(Color.BLACK);
            tvnumero.setGravity(Gravity.CENTER);

            final TextView tvrazon = new TextView(this);
            tvrazon.setBackgroundResource(R.drawable.celda_cabecera);
            tvrazon.setText("Fecha");
            tvrazon.setTextSize(18);
            tvrazon.setTextColor(Color.BLACK);
            tvrazon.setGravity(Gravity.CENTER);

            final TextView tvimatricula = new TextView(this);
            tvimatricula.setBackgroundResource(R.drawable.celda_cabecera);
            tvimatricula.setText("Tipo");
            tvimatricula.setTextSize(18);
            tvimatricula.setTextColor(Color.BLACK);
            tvimatricula.setGravity(Gravity.CENTER);

            final TextView tvfinicioMor = new TextView(this);
            tvfinicioMor.setBackgroundResource(R.drawable.celda_cabecera);
            tvfinicioMor.setText("valor");
            tvfinicioMor.setTextSize(18);
            tvfinicioMor.setGravity(Gravity.CENTER);
            tvfinicioMor.setTextColor(Color.BLACK);

            tvimatricula.setPadding(5,5,8,5);
            tvfinicioMor.setPadding(5,5,8,5);
            tvnumero.setPadding(5,5,8,5);
            tvrazon.setPadding(5,5,8,5);


            row.addView(tvnumero);
            row.addView(tvrazon);
            row.addView(tvimatricula);
            row.addView(tvfinicioMor);



            table.addView(row, 0);

        }catch (Exception e) {
            Log.i("SQLite", "Nuevo registro error "+e.toString());
        }
    }

    //inicia conexiona  base de datos local encriptada
    public SQLiteDatabase InitializeSQLCipher(String password){
        SQLiteDatabase sqlitedb=null;
        try{

            // loadLibs must run before the open call. This opens the same smartmon.db file that
            // MonitorActivity uses, and returns null after logging an SQLiteException.
            SQLiteDatabase.loadLibs(PagosActivityMon.this);
            File databaseFile = PagosActivityMon.this.getDatabasePath("smartmon.db");
            sqlitedb=SQLiteDatabase.openOrCreateDatabase(databaseFile, password, null);
        }catch (SQLiteException e) {
            Log.i("","Error msj!"+e.getCause());
        }
        return sqlitedb;
    }

    //hilo
    private class Pagosws extends AsyncTask<String, Void, Object> {
        private Activity context;
        Pagosws(Activity context) {this.context = context;}
        @Override
        protected String doInBackground(String... params) {
            // The query runs off the UI thread, while crearTabla, which creates views, runs in
            // onPostExecute on the UI thread once the list is filled.
            Pagos();
            return null;
        }

        protected void onPostExecute(Object result) {
            crearTabla();
            super.onPostExecute(result);
        }

    }
}

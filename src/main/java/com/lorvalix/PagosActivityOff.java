/*
 * Shows the instalment payments of one sale as a table with a running total, reading them offline
 * from an encrypted SQLCipher database opened with the key from Configuracion. onCreate reads the
 * client, max and aplicar extras, builds the header row and starts Pagosws. That task runs Pagos
 * on a worker thread to fill the shared static list, then runs crearTabla on the UI thread to add
 * one row per entry below the header, plus a total row. The Resumen menu item leaves for one of
 * three screens chosen by the "opcion" extra, passing max and aplicar back unchanged.
 */
package com.lorvalix;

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

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class PagosActivityOff extends ActionBarActivity {

    private Bundle parametros;
    /**
     * Static, so every instance of this activity shares it. Pagos clears and refills it, and
     * crearTabla reads it. Each map holds the keys cuot_idcuot, cuot_fecha, cuot_tipo and
     * cuot_valor as strings.
     */
    private static final ArrayList<HashMap<String, String>> clientesMapArray = new ArrayList<HashMap<String, String>>();
    /**
     * Taken from the incoming extras and passed back unchanged by every navigation branch in
     * onOptionsItemSelected.
     */
    private String max, aplicar;
    private TableLayout table;
    private Configuracion conf;
    private NumberFormat currencyFormatter;
    private Dbgestion dbgestion;
    private SQLiteDatabase db;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pagosoff);
        ActionBar ab = getSupportActionBar();
        ab.setIcon(R.mipmap.barra);
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#c0c0c0"));
        ab.setBackgroundDrawable(colorDrawable);
        ab.setSubtitle(Html.fromHtml("<font color='#250054'>Lista Pagos</font>"));

        table = (TableLayout) findViewById(R.id.tabla_cuerpo);
        final TextView txtcliente = (TextView) findViewById(R.id.txtclientecuota);
        currencyFormatter = NumberFormat.getCurrencyInstance(new Locale("en", "US"));

        dbgestion = new Dbgestion();
        // InitializeSQLCipher returns null when opening fails, in which case the query in Pagos
        // throws and is only logged.
        db = InitializeSQLCipher(new Configuracion(this).getDbkey());

        // Supplies the server name for the title and, through getCodigo, the seller code that
        // filters the query in Pagos.
        conf = new Configuracion(this);
        ab.setTitle(" ::" + conf.getServer() + ":.");

        parametros = this.getIntent().getExtras();
        // The "cliente", "max" and "aplicar" extras must be present; a missing one makes toString
        // throw here and onCreate fails.
        txtcliente.setText(parametros.getString("cliente").toString());
        max = parametros.getString("max").toString();
        aplicar = parametros.getString("aplicar").toString();

        // The header must sit at index 0 before the task runs, because crearTabla inserts its rows
        // from index 1 on.
        crearTablacabecera();
        Pagosws sincronizacion = new Pagosws(this);
        // The database read happens off the UI thread; the table fills in only when onPostExecute
        // runs crearTabla.
        sincronizacion.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        CrearMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        // Id 1 is the Resumen item added in CrearMenu. "V" returns to the sales list, "R" returns
        // to the client list, and any other value returns to the home screen.
        if (id == 1) {
            // regresa a la pantalla de origen segun la opcion recibida
            if (parametros.getString("opcion").toString().equals("V")) {

                Intent i = new Intent(this, ListaVentasActivityOff.class);
                // envia parámetros a la actividad
                i.putExtra("mensaje", "access");
                i.putExtra("max", max);
                i.putExtra("aplicar", aplicar);
                i.putExtra("msjadmin", "");
                i.putExtra("vrf", "0");
                startActivity(i);

            } else if (parametros.getString("opcion").toString().equals("R")) {
                // ITEM RECAUDO
                Intent i = new Intent(this, ClientesActivityOff.class);

                i.putExtra("mensaje", "access");
                i.putExtra("max", max);
                i.putExtra("aplicar", aplicar);
                i.putExtra("msjadmin", "");
                i.putExtra("vrf", "0");
                startActivity(i);
            } else {
                Intent intent = new Intent(this, HomeActivityOff.class);
                //define los parametros de pasos a la actividad Menu para validar el tipo de acceso
                intent.putExtra("mensaje", "access");
                intent.putExtra("max", max);
                intent.putExtra("aplicar", aplicar);
                intent.putExtra("timer", "");
                intent.putExtra("msjadmin", "");
                intent.putExtra("vrf", "0");
                startActivity(intent);
            }
            // Called after each branch so that this screen leaves the back stack once the target
            // screen starts.
            finish();

            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    private void CrearMenu(Menu menu) {
        // Arguments are group 0, item id 1 and order 1; the id is the value that
        // onOptionsItemSelected matches.
        MenuItem itemResumen = menu.add(0, 1, 1, "Resumen");
        itemResumen.setIcon(R.drawable.regresar);
        itemResumen.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    }

    /**
     * Selects the instalments of the sale whose id comes in the "vent_idvent" extra, limited to
     * the current seller's code and to rows with cuot_modifi 'N', ordered by cuot_numero. When no
     * row matches, it adds a single map of empty strings, so the table still shows one blank row
     * and a total of $0.00.
     */
    public void Pagos() {
        Cursor c1 = null;
        try {
            c1 = db.rawQuery("select * from gen_cuotas where cuot_idvent=? and cuot_idvend=? and cuot_modifi='N' order by  cuot_numero",
                    new String[]{parametros.get("vent_idvent").toString(), conf.getCodigo()});
            clientesMapArray.clear();
            if (c1.moveToFirst()) {
                do {
                    HashMap<String, String> map = new HashMap<String, String>();
                    // The instalment number is stored under the key cuot_idcuot; crearTabla
                    // numbers rows by their position instead and never reads this key.
                    map.put("cuot_idcuot", c1.getString(c1.getColumnIndex("cuot_numero")));
                    map.put("cuot_fecha", c1.getString(c1.getColumnIndex("cuot_fecha")));
                    map.put("cuot_tipo", c1.getString(c1.getColumnIndex("cuot_tipo")));
                    map.put("cuot_valor", c1.getString(c1.getColumnIndex("cuot_valor")));
                    clientesMapArray.add(map);
                } while (c1.moveToNext());
                c1.close();

            } else {
                String a = "";
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("cuot_idcuot", a);
                map.put("cuot_fecha", a);
                map.put("cuot_tipo", a);
                map.put("cuot_valor", a);
                clientesMapArray.add(map);
                c1.close();
            }
        }catch (Exception ex)
        {
            Log.i("SQLite","Nuevo registro error " + ex.toString());
            // The cursor can still be null here if rawQuery itself threw, hence the check before
            // closing.
            if (c1 != null) c1.close();
        }

    }

    /**
     * Builds one four-cell row per entry of the shared list: position, date, type label and
     * formatted value. It then adds a total row. It must run on the UI thread and after
     * crearTablacabecera, since rows are inserted after the header at index 0.
     */
    public void crearTabla() {
        int c = 0;
        try {
            // crea filas
            float density = this.getBaseContext().getResources().getDisplayMetrics().density;
            // Picks the row height from screen density. At density 2.0 or below, cells get 90 - 8
            // = 82 px; at density 3.0, they get 150 - 8 = 142 px.
            if (density <= 2.0f) {
                c = 90;
            } else {
                c = 150;
            }
            String tempPrecio ="";
            Double tVal = Double.parseDouble("0");

            int contFilas=0;
            for (int x = 0; x < clientesMapArray.size(); x++) {
                TableRow row = new TableRow(this);
                row.setClickable(true);
                // The row id is its position in the list, so a row's id maps back to
                // clientesMapArray.get(id).
                row.setId(x); // to get which row

                row.setGravity(Gravity.CENTER);
                row.setClickable(true);

                TextView tid = new TextView(this);
                tid.setText("" + (x + 1));
                tid.setTextSize(18);
                tid.setGravity(Gravity.CENTER);

                TextView tdata = new TextView(this);
                tdata.setText(clientesMapArray.get(x).get("cuot_fecha").toString());
                tdata.setTextSize(18);
                tdata.setGravity(Gravity.CENTER);

                // Codes other than N, C, V and A leave the type cell empty.
                String tipo ="";
                if(clientesMapArray.get(x).get("cuot_tipo").toString().equals("N")){
                    tipo="No Pago";
                }else if(clientesMapArray.get(x).get("cuot_tipo").toString().equals("C")){
                    tipo="Cuota";
                }else if(clientesMapArray.get(x).get("cuot_tipo").toString().equals("V")){
                    tipo="Valor";
                }else if(clientesMapArray.get(x).get("cuot_tipo").toString().equals("A")){
                    tipo="Aplazado";
                }

                TextView ttip = new TextView(this);
                ttip.setText(tipo);
                ttip.setTextSize(18);
                ttip.setGravity(Gravity.LEFT);

                // Each value is parsed twice: once for display and once to add to the running
                // total. With the en-US currency format, values 10.5 and 20 show as $10.50 and
                // $20.00, and the total shows as "Total Pagos : $30.50". The empty value of the
                // no-instalments placeholder leaves its cell blank and the total at $0.00.
                if (!clientesMapArray.get(x).get("cuot_valor").toString().equals("")) {
                    tempPrecio = this.currencyFormatter.format(Double.parseDouble(clientesMapArray.get(x).get("cuot_valor").toString()));
                    tVal = tVal + Double.parseDouble(clientesMapArray.get(x).get("cuot_valor").toString());
                }

                TextView tprecio = new TextView(this);
                tprecio.setText(tempPrecio);
                tprecio.setTextSize(18);
                tprecio.setGravity(Gravity.RIGHT);

                // These calls replace the gravity set earlier on each cell, so every cell ends up
                // vertically centred.
                tid.setGravity(Gravity.CENTER_VERTICAL);
                tprecio.setGravity(Gravity.CENTER_VERTICAL);
                tdata.setGravity(Gravity.CENTER_VERTICAL);
                ttip.setGravity(Gravity.CENTER_VERTICAL);

                tid.setBackgroundResource(R.drawable.celda_cuerpo);
                ttip.setBackgroundResource(R.drawable.celda_cuerpo);
                tdata.setBackgroundResource(R.drawable.celda_cuerpo);
                tprecio.setBackgroundResource(R.drawable.celda_cuerpo);

                tid.setHeight(c - 8);
                tprecio.setHeight(c - 8);
                tdata.setHeight(c - 8);
                ttip.setHeight(c - 8);

                tid.setPadding(5, 7, 15, 7);
                tprecio.setPadding(5, 7, 15, 7);
                tdata.setPadding(5, 7, 15, 7);
                ttip.setPadding(5, 7, 15, 7);

                row.addView(tid);
                row.addView(tdata);
                row.addView(ttip);
                row.addView(tprecio);

                // Index contFilas + 1 puts each row just after the header and the rows already
                // added. The first entry goes to index 1, the second to index 2, and so on.
                table.addView(row, contFilas + 1);
                contFilas++;
            }

            // fila de total
            TableRow row = new TableRow(this);
            row.setGravity(Gravity.RIGHT);
            TextView ttotal = new TextView(this);
            ttotal.setText("Total Pagos : " + this.currencyFormatter.format(tVal));
            ttotal.setTextSize(18);
            ttotal.setGravity(Gravity.CENTER);
            row.addView(ttotal);
            // The layout params exist here only because addView just attached the cell to a
            // TableRow; reading them before that call would not give TableRow.LayoutParams.
            TableRow.LayoutParams params = (TableRow.LayoutParams) ttotal.getLayoutParams();
            // The span lets the single total cell stretch across the columns of the data rows.
            params.span = 5;
            ttotal.setLayoutParams(params);

            // After the loop, contFilas equals the number of data rows, so with three entries at
            // indexes 1 to 3 the total lands at index 4.
            table.addView(row, contFilas+1);

        } catch (Exception ex) {
            Log.i("SQLite", "Nuevo registro error " + ex.toString());
        }
    }

    /**
     * Clears the table and puts the four column titles at index 0; all rows from crearTabla are
     * placed relative to this header.
     */
    public void crearTablacabecera() {

        try {
            // cabecera
            table.removeAllViewsInLayout();
            TableRow rowHeader = new TableRow(this);
            rowHeader.setGravity(Gravity.CENTER);

            TextView th4 = new TextView(this);
            th4.setBackgroundResource(R.drawable.celda_cabecera);
            th4.setText("Nro");
            th4.setTextSize(18);
            th4.setTextColor(Color.BLACK);
            th4.setGravity(Gravity.CENTER);

            TextView th6 = new TextView(this);
            th6.setBackgroundResource(R.drawable.celda_cabecera);
            th6.setText("Fecha");
            th6.setTextSize(18);
            th6.setTextColor(Color.BLACK);
            th6.setGravity(Gravity.CENTER);

            TextView th7 = new TextView(this);
            th7.setBackgroundResource(R.drawable.celda_cabecera);
            th7.setText("Tipo");
            th7.setTextSize(18);
            th7.setTextColor(Color.BLACK);
            th7.setGravity(Gravity.CENTER);


            TextView th8 = new TextView(this);
            th8.setBackgroundResource(R.drawable.celda_cabecera);
            th8.setText("valor");
            th8.setTextSize(18);
            th8.setGravity(Gravity.CENTER);
            th8.setTextColor(Color.BLACK);

            /*Paddings*/
            th7.setPadding(5, 5, 8, 5);
            th8.setPadding(5, 5, 8, 5);
            th4.setPadding(5, 5, 8, 5);
            th6.setPadding(5, 5, 8, 5);

            rowHeader.addView(th4);
            rowHeader.addView(th6);
            rowHeader.addView(th7);
            rowHeader.addView(th8);

            table.addView(rowHeader, 0);

        } catch (Exception ex) {
            Log.i("SQLite", "Nuevo registro error " + ex.toString());
        }
    }

    /**
     * Loads the SQLCipher native libraries, which must happen before any database call. It then
     * opens smartpay.db in the app's database folder with the given key, creating the file if
     * absent. On SQLiteException, it logs the cause and returns null.
     */
    public SQLiteDatabase InitializeSQLCipher(String key) {
        SQLiteDatabase database = null;
        try {
            SQLiteDatabase.loadLibs(this);
            File databaseFile = this.getDatabasePath("smartpay.db");
            database = SQLiteDatabase.openOrCreateDatabase(databaseFile, key, null);
        } catch (SQLiteException ex) {
            Log.i("", "Error msj!" + ex.getCause());
        }
        return database;
    }

    /**
     * Moves the query off the UI thread: doInBackground calls Pagos, then onPostExecute calls
     * crearTabla on the UI thread, where views may be changed.
     */
    private class Pagosws extends AsyncTask<String, Void, Object> {
        private Activity context;

        Pagosws(Activity context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            // The result is always null; crearTabla takes its data from the static list that Pagos
            // has just filled, not from the task result.
            Pagos();
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            crearTabla();
            super.onPostExecute(o);
        }
    }
}

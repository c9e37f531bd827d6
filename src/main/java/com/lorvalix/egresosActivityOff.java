/*
 * Lists the expense entries of the vendor's active balance day from a local SQLCipher database in
 * a table, lets the user mark one as deleted, and opens evidence screens for an entry. onCreate
 * opens the database, draws the header row and starts Egresosws, which fills the shared list
 * clientesMapArray through Egresos; its onPostExecute then draws one row per entry with
 * crearTabla. The delete icon stores the entry id in idcont and shows a confirm dialog whose
 * positive button runs borrar; borrar calls borrarws off the UI thread and reloads the table when
 * the result is "0". Each row's views use the row index as their view id, which ties clicks back
 * to clientesMapArray and referenciasmenu.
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
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class egresosActivityOff extends ActionBarActivity {
    /**
     * getData returns a Cursor and insert returns a status string; the code treats "0" as success.
     */
    private Dbgestion dbgestion;
    /**
     * Opened in onCreate before any query runs; stays null if InitializeSQLCipher caught an
     * SQLiteException.
     */
    private SQLiteDatabase db;
    private TableLayout table;
    /**
     * Shown when a deletion starts and dismissed in borrar.onPostExecute.
     */
    private ProgressDialog dlg;
    /**
     * Written by borrarws on the background thread and read in borrar.onPostExecute.
     */
    private String rpt;
    private Configuracion conf;
    /**
     * Static, so it outlives each activity instance. Position i holds the entry drawn in table row
     * i + 1. When the day has no entries it holds one placeholder map with four empty strings.
     */
    private static final ArrayList<HashMap<String, String>> clientesMapArray = new ArrayList<HashMap<String, String>>();
    /**
     * Evidence labels, kept so the popup menu can anchor to the label of the clicked row.
     */
    private List<TextView> referenciasmenu = new ArrayList<TextView>();
    /**
     * Row index of the evidence label last clicked; the popup callback reads it.
     */
    private int indexfoto;
    /**
     * Built once in onCreate and shown again for each delete click.
     */
    AlertDialog.Builder dlgdel;
    /**
     * Set by borrarpago before the confirm dialog opens and read by borrarws.
     */
    private String idcont;
    private Bundle parametros;
    /**
     * max and aplicar come from the intent extras and are passed unchanged to the home, photo,
     * attachment and image screens.
     */
    private String max;
    private String aplicar;
    /**
     * When this equals "S", borrarws also writes a row to sys_logmovil.
     */
    private String usua_log;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_egresosoff);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.mipmap.barra);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#c0c0c0")));
        actionBar.setSubtitle(Html.fromHtml("<font color='#250054'>Gestión de Gastos</font>"));
        table = (TableLayout) findViewById(R.id.tabla_cuerpo);
        conf = new Configuracion(this);
        actionBar.setTitle(" ::" + conf.getServer() + ":.");

        // The extras "max" and "aplicar" must both be present, because toString is called on each
        // value.
        parametros = getIntent().getExtras();
        max = parametros.getString("max").toString();
        aplicar = parametros.getString("aplicar").toString();
        dbgestion = new Dbgestion();
        // The database must be open before the loading task starts, because Egresos queries it.
        db = InitializeSQLCipher(conf.getDbkey());
        // The header takes index 0 first, so crearTabla can insert data rows at i + 1 below it.
        crearTablacabecera();
        // Loading runs in the background; the table rows are drawn on the UI thread in
        // onPostExecute.
        Egresosws hilows = new Egresosws(this);
        hilows.execute();
        dlgdel = new AlertDialog.Builder(this);
        dlgdel.setTitle("Advertencia");
        dlgdel.setMessage("¿ Desea Borrar el Gasto ?");
        dlgdel.setCancelable(false);
        dlgdel.setIcon(R.drawable.alert);
        // dlg is assigned after execute, but borrar's onPostExecute runs on the UI thread after
        // this handler returns, so dlg is set by the time it is dismissed.
        dlgdel.setPositiveButton("Borrar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                borrar hiloborrar = new borrar(egresosActivityOff.this);
                hiloborrar.execute();
                dlg = ProgressDialog.show(egresosActivityOff.this, "", "Borrando Gasto!!");
            }
        });
        dlgdel.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Expects a gen_usuario row for the vendor code, and reads usua_log from the first row.
        Cursor c = dbgestion.getData(db,"select * from gen_usuario where usua_idvend="+conf.getCodigo());
        c.moveToFirst();
        usua_log=c.getString(c.getColumnIndex("usua_log"));
        c.close();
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

        // Menu.FIRST is 1, the id that CrearMenu gives the "Resumen" item. That item returns to
        // HomeActivityOff and finishes this screen.
        if (item.getItemId()==Menu.FIRST){
            // max and aplicar go back to home with the fixed extras below.
            Intent i = new Intent(this, HomeActivityOff.class);
            i.putExtra("mensaje", "access");
            i.putExtra("max", max);
            i.putExtra("aplicar", aplicar);
            i.putExtra("timer", "G");
            i.putExtra("msjadmin", "");
            i.putExtra("vrf","0");
            startActivity(i);
            overridePendingTransition(R.layout.fade_in,R.layout.fade_out);
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds one item with id 1 and order 1, always shown in the action bar.
     */
    private void CrearMenu(Menu menu){
        MenuItem mnu1=menu.add(0,1,1,"Resumen");
        mnu1.setIcon(R.drawable.regresar);
        mnu1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Background loader: doInBackground fills clientesMapArray through Egresos, and onPostExecute
     * draws the rows on the UI thread. Its params, return value and context field are unused.
     */
    private class Egresosws extends AsyncTask<String,Void,Object> {
        private Activity context;

        Egresosws(Activity context) {
            this.context=context;
        }

        @Override
        protected String doInBackground(String... params) {
            Egresos();
            return null;
        }
        @Override
        protected void onPostExecute(Object result) {
            crearTabla();
            super.onPostExecute(result);
        }
    }

    /**
     * Background delete: borrarws runs off the UI thread and its status goes to rpt. On "0" the
     * table is rebuilt from a fresh load; otherwise a toast reports the error.
     */
    private class borrar extends AsyncTask<String,Void,Object> {
        private Activity context;

        borrar(Activity context) {
            this.context=context;
        }

        @Override
        protected String doInBackground(String... params) {
            rpt=borrarws();
            return null;
        }
        @Override
        protected void onPostExecute(Object result) {
            dlg.dismiss();
            if (rpt.toString().equals("0")){
                // The table and the shared list are emptied before a new Egresosws refills them,
                // so no stale rows or entries remain.
                table.removeAllViewsInLayout();
                crearTablacabecera();
                clientesMapArray.clear();
                Egresosws hilows = new Egresosws(egresosActivityOff.this);
                hilows.execute();
            }else{
                Toast.makeText(context, "Error de Borrado del Pago!!", Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * A soft delete: the row is not removed but flagged cont_modifi='S', cont_sincro='N'. Egresos
     * lists only cont_modifi='N' rows, so the entry drops out of the list after the reload.
     */
    public String borrarws() {
        // Read before the update, so the logged concept, value and date come from the entry as it
        // was. The log branch needs this cursor to have a row.
        Cursor c = dbgestion.getData(db, "select * from gen_contabilidad where cont_modifi='N' and cont_idcont=" +idcont+" and cont_idvend="+conf.getCodigo());
        c.moveToFirst();
        String rpt = dbgestion.insert(db,"update gen_contabilidad set cont_modifi='S',cont_sincro='N' where cont_idcont=" + idcont+" and cont_idvend="+conf.getCodigo() );
        // A log entry is written only when the update returned "0" and the user's usua_log is "S".
        if (rpt.equals("0") && usua_log.equals("S")){
            Cursor d= dbgestion.getData(db,"select gast_nombre from sys_gastos where gast_idgast="+c.getString(c.getColumnIndex("cont_idgast"))+ " and gast_idvend="+conf.getCodigo());
            d.moveToFirst();
            // With concept "Taxi" and value 15000 the text is "Eliminacion  Gasto concepto Taxi
            // por valor $15000", with the double space kept.
            String logm_actividad="Eliminacion  Gasto concepto "+d.getString(d.getColumnIndex("gast_nombre"))+" por valor $"+c.getString(c.getColumnIndex("cont_valor"));
            // Device local time at the moment of deletion, in yyyy/MM/dd HH:mm:ss format.
            String logm_fserver=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Calendar.getInstance().getTime());
            // The CASE turns a NULL max on an empty table into 0, so the first log id is 1.
            // Otherwise the next id is max + 1; for example, 41 gives 42.
            Cursor e= dbgestion.getData(db,"select case when  max(logm_idlogm) is null then 0 else  max(logm_idlogm) end as id from sys_logmovil ");
            e.moveToFirst();
            int logm_id;
            logm_id = Integer.parseInt(e.getString(e.getColumnIndex("id")));
            // las comillas simples del texto se duplican para no romper el literal SQL
            String sql="insert into sys_logmovil VALUES("+(logm_id+1)+","+conf.getCodigo()+",'Gastos','E','"+c.getString(c.getColumnIndex("cont_fecha"))+"','"+logm_fserver+"','"+logm_actividad.replace("'", "''")+"','N');";
            dbgestion.insert(db, sql);
            e.close();
            d.close();
        }
        c.close();
        // Returns the update's status; the result of the log insert does not affect it.
        return rpt;
    }

    public void Egresos() {
        Cursor c = null;
        try {
            // Expects one active balance row for the vendor. If none exists, getString on the
            // empty cursor throws before the list is cleared, so clientesMapArray keeps its
            // previous contents.
            c = dbgestion.getData(db, "select * from gen_saldos where sald_idvend="+conf.getCodigo()+" and sald_estado='A'");
            c.moveToFirst();
            // The cursor is replaced by the expense query for that date, and the balance cursor
            // is closed. Only expenses of the active balance day with cont_modifi='N' are listed,
            // sorted by concept name.
            Cursor saldo = c;
            // The join keeps only entries whose concept belongs to the same vendor. The date is
            // compared as a quoted string against sald_fecha.
            c = dbgestion.getData(db, "select cont_idcont,cont_fecha,cont_valor,gast_nombre from gen_contabilidad,sys_gastos " +
                    "where cont_idgast=gast_idgast and gast_idvend="+conf.getCodigo()+"  and cont_idvend="+conf.getCodigo()+
                    "	and cont_fecha='"+saldo.getString(saldo.getColumnIndex("sald_fecha"))+"' and cont_modifi='N' order by gast_nombre");
            saldo.close();
            clientesMapArray.clear();
            if (c.moveToFirst()) {
                do {
                    HashMap<String, String> miFila = new HashMap<>();
                    miFila.put("cont_idcont", c.getString(c.getColumnIndex("cont_idcont")));
                    miFila.put("gast_nombre", c.getString(c.getColumnIndex("gast_nombre")));
                    miFila.put("cont_fecha", c.getString(c.getColumnIndex("cont_fecha")));
                    miFila.put("cont_valor", c.getString(c.getColumnIndex("cont_valor")));
                    clientesMapArray.add(miFila);
                } while (c.moveToNext());
                c.close();
            } else {
                // A placeholder row lets crearTabla's check on index 0 pass without drawing any
                // data row.
                HashMap<String, String> miFila = new HashMap<>();
                miFila.put("cont_idcont","");
                miFila.put("gast_nombre", "");
                miFila.put("cont_fecha", "");
                miFila.put("cont_valor", "");
                clientesMapArray.add(miFila);
                c.close();
            }
        } catch (Exception e) {
            // On the first load an early failure leaves the list empty. crearTabla's get(0) then
            // throws, is caught, and only the header shows.
            Log.i("SQLite", "Nuevo registro error " + e.toString());
            // c is still the balance cursor if the failure came before the expense query.
            if (c != null) c.close();
        }
    }

    public void crearTabla() {
        try {
            // Only index 0 is checked; an empty gast_nombre there marks the placeholder from
            // Egresos.
            if (!clientesMapArray.get(0).get("gast_nombre").equals("")) {
                int i;
                for (i = 0; i < clientesMapArray.size(); i++) {
                    TableRow fila = new TableRow(this);
                    fila.setClickable(true);
                    // The row, delete icon and evidence label all get id i. The click listeners
                    // use that id to index clientesMapArray and referenciasmenu.
                    fila.setId(i);
                    fila.setGravity(Gravity.CENTER);
                    fila.setClickable(true);

                    ImageView imgborrar = new ImageView(this);
                    imgborrar.setBackgroundResource(R.drawable.borrar);
                    imgborrar.setPadding(5, 7, 15, 7);
                    imgborrar.setId(i);
                    imgborrar.setOnClickListener(borrarpago);

                    TextView txtgast = new TextView(this);
                    // The text is upper-cased for display only; the map keeps the values as read.
                    txtgast.setText(clientesMapArray.get(i).get("gast_nombre").toString().toUpperCase());
                    txtgast.setTextSize(18);
                    txtgast.setGravity(Gravity.RIGHT);

                    TextView txtfech = new TextView(this);
                    txtfech.setText(clientesMapArray.get(i).get("cont_fecha").toString().toUpperCase());
                    txtfech.setTextSize(18);
                    txtfech.setGravity(Gravity.RIGHT);

                    TextView txtvalor = new TextView(this);
                    txtvalor.setText(clientesMapArray.get(i).get("cont_valor").toString().toUpperCase());
                    txtvalor.setTextSize(18);
                    txtvalor.setGravity(Gravity.RIGHT);

                    txtfech.setBackgroundResource(R.drawable.celda_cuerpo);
                    txtgast.setBackgroundResource(R.drawable.celda_cuerpo);
                    txtvalor.setBackgroundResource(R.drawable.celda_cuerpo);

                    TextView txtevidencia = new TextView(this);
                    txtevidencia.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btnwhite, 0, 0, 0);
                    txtevidencia.setText(" Evidencia");
                    txtevidencia.setGravity(Gravity.LEFT);
                    txtevidencia.setBackgroundResource(R.drawable.btnazul);
                    txtevidencia.setTextColor(Color.parseColor("#ffffff"));
                    txtevidencia.setId(i);
                    txtevidencia.setOnClickListener(showMenu);
                    txtevidencia.setPadding(5, 7, 15, 7);

                    // add(i, …) inserts at position i. After a reload the new labels occupy 0..n-1
                    // and older ones are pushed behind them, so get(v.getId()) still returns a
                    // current row's label.
                    referenciasmenu.add(i, txtevidencia);

                    // setHeight takes pixels, so the rows are 120 px tall whatever the screen
                    // density.
                    txtfech.setHeight(120);
                    txtgast.setHeight(120);
                    txtvalor.setHeight(120);

                    // This replaces the RIGHT gravity set earlier, so the final gravity of these
                    // cells is CENTER_VERTICAL alone.
                    txtfech.setGravity(Gravity.CENTER_VERTICAL);
                    txtgast.setGravity(Gravity.CENTER_VERTICAL);
                    txtvalor.setGravity(Gravity.CENTER_VERTICAL);

                    txtvalor.setPadding(5, 7, 15, 7);
                    txtgast.setPadding(5, 7, 15, 7);
                    txtfech.setPadding(5, 7, 15, 7);

                    // The column order (icon, evidence, concept, date, value) lines up with the
                    // header's two blank cells followed by Gasto, Fecha and Valor.
                    fila.addView(imgborrar);
                    fila.addView(txtevidencia);
                    fila.addView(txtgast);
                    fila.addView(txtfech);
                    fila.addView(txtvalor);
                    // The offset of one keeps the header at index 0.
                    table.addView(fila, i + 1);
                }
            }
        } catch (Exception e) {
            Log.i("SQLite", "Nuevo registro error " + e.toString());
        }
    }

    public void crearTablacabecera(){
        try {
            // The table is cleared here as well, so calling this alone resets the table to just a
            // header.
            table.removeAllViewsInLayout();
            TableRow fila = new TableRow(this);
            fila.setGravity(Gravity.CENTER);
            TextView txtbo = new TextView(this);
            txtbo.setBackgroundResource(R.drawable.celda_cabecera);
            txtbo.setText("");
            txtbo.setTextSize(16);
            txtbo.setTextColor(Color.BLACK);
            txtbo.setGravity(Gravity.CENTER);
            txtbo.setPadding(5, 5, 8, 5);

            TextView txtvacio = new TextView(this);
            txtvacio.setBackgroundResource(R.drawable.celda_cabecera);
            txtvacio.setText("");
            txtvacio.setTextSize(16);
            txtvacio.setTextColor(Color.BLACK);
            txtvacio.setGravity(Gravity.CENTER);
            txtvacio.setPadding(5, 5, 8, 5);
            // txtvacio is added before txtbo; both are blank, giving the icon and evidence columns
            // empty headings.
            fila.addView(txtvacio);

            TextView txtgast = new TextView(this);
            txtgast.setBackgroundResource(R.drawable.celda_cabecera);
            txtgast.setText("Gasto");
            txtgast.setTextSize(16);
            txtgast.setTextColor(Color.BLACK);
            txtgast.setGravity(Gravity.CENTER);

            TextView txtfech = new TextView(this);
            txtfech.setBackgroundResource(R.drawable.celda_cabecera);
            txtfech.setText("Fecha");
            txtfech.setTextSize(16);
            txtfech.setTextColor(Color.BLACK);
            txtfech.setGravity(Gravity.CENTER);

            TextView txtvalor = new TextView(this);
            txtvalor.setBackgroundResource(R.drawable.celda_cabecera);
            txtvalor.setText("Valor");
            txtvalor.setTextSize(16);
            txtvalor.setTextColor(Color.BLACK);
            txtvalor.setGravity(Gravity.CENTER);
            txtvalor.setPadding(5, 5, 8, 5);
            txtgast.setPadding(5, 5, 8, 5);
            txtfech.setPadding(5, 5, 8, 5);

            fila.addView(txtbo);
            fila.addView(txtgast);
            fila.addView(txtfech);
            fila.addView(txtvalor);
            table.addView(fila, 0);
        } catch (Exception e) {
            Log.i("SQLite", "Nuevo registro error " + e.toString());
        }
    }

    /**
     * loadLibs must run before the database is opened. The file "smartpay.db" in the app's
     * database directory is opened, or created, with the given key. On SQLiteException the cause
     * is logged and null is returned.
     */
    public SQLiteDatabase InitializeSQLCipher(String password) {
        SQLiteDatabase database = null;
        try {
            SQLiteDatabase.loadLibs(this);
            database = SQLiteDatabase.openOrCreateDatabase(this.getDatabasePath("smartpay.db"), password, null);
        } catch (SQLiteException e) {
            Log.i("", "Error msj!" + e.getCause());
        }
        //Retornamos la base de datos
        return database;
    }

    // el listener de imagenes
    View.OnClickListener showMenu =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The view id is the row index set in crearTabla. It is stored in indexfoto because
            // the menu callback runs later.
            indexfoto = v.getId();
            android.support.v7.view.menu.MenuBuilder menuBuilder =new android.support.v7.view.menu.MenuBuilder(egresosActivityOff.this);
            MenuInflater inflater = new MenuInflater(egresosActivityOff.this);
            inflater.inflate(R.menu.textview_popup_menu, menuBuilder);
            // The popup anchors to the evidence label of the same row.
            MenuPopupHelper optionsMenu = new MenuPopupHelper(egresosActivityOff.this, menuBuilder, referenciasmenu.get(indexfoto));
            optionsMenu.setForceShowIcon(true);

            // Set Item Click Listener
            menuBuilder.setCallback(new MenuBuilder.Callback() {
                @Override
                public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item){
                    Intent intent;
                    // Each handled item opens its screen with the concept name as "cliente", the
                    // entry id as "clien_idclien", max, aplicar, opcion "G" and the vendor code,
                    // then finishes this activity.
                    switch (item.getItemId()) {
                        case R.id.addimage:
                            intent = new Intent(egresosActivityOff.this, FotoActivity.class);
                            intent.putExtra("cliente", clientesMapArray.get(indexfoto).get("gast_nombre").toString());
                            intent.putExtra("clien_idclien", clientesMapArray.get(indexfoto).get("cont_idcont").toString());
                            intent.putExtra("max", parametros.get("max").toString());
                            intent.putExtra("aplicar", parametros.get("aplicar").toString());
                            intent.putExtra("opcion", "G");
                            intent.putExtra("vend_idvend", conf.getCodigo());
                            startActivity(intent);
                            overridePendingTransition(R.layout.fade_in,R.layout.fade_out);
                            // The static list would outlive this activity, so it is emptied before
                            // finishing, together with the label list.
                            clientesMapArray.clear();
                            referenciasmenu.clear();
                            finish();
                            return true;
                        case R.id.addgallery:
                            intent = new Intent(egresosActivityOff.this, AdjuntoActivity.class);
                            intent.putExtra("cliente", clientesMapArray.get(indexfoto).get("gast_nombre").toString());
                            intent.putExtra("clien_idclien", clientesMapArray.get(indexfoto).get("cont_idcont").toString());
                            intent.putExtra("max", parametros.get("max").toString());
                            intent.putExtra("aplicar", parametros.get("aplicar").toString());
                            intent.putExtra("opcion", "G");
                            intent.putExtra("vend_idvend", conf.getCodigo());
                            startActivity(intent);
                            overridePendingTransition(R.layout.fade_in,R.layout.fade_out);
                            clientesMapArray.clear();
                            referenciasmenu.clear();
                            finish();
                            return true;
                        case R.id.showimage:
                            intent = new Intent(egresosActivityOff.this, ImagenesActivity.class);
                            intent.putExtra("cliente", clientesMapArray.get(indexfoto).get("gast_nombre").toString());
                            intent.putExtra("clien_idclien", clientesMapArray.get(indexfoto).get("cont_idcont").toString());
                            intent.putExtra("max", parametros.get("max").toString());
                            intent.putExtra("aplicar", parametros.get("aplicar").toString());
                            intent.putExtra("vend_idvend", conf.getCodigo());
                            intent.putExtra("opcion", "G");
                            startActivity(intent);
                            overridePendingTransition(R.layout.fade_in,R.layout.fade_out);
                            clientesMapArray.clear();
                            referenciasmenu.clear();
                            finish();
                            return true;
                        default:
                            // Items not listed are left unhandled.
                            return false;
                    }
                }

                @Override
                public void onMenuModeChange(MenuBuilder menu) {

                }
            });
            optionsMenu.show();
        }

    };


    // el metodo para eliminar el pago
    View.OnClickListener borrarpago =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The id is the row index. Only the entry id is stored here; nothing is changed until
            // "Borrar" is pressed in the dialog.
            int id=v.getId();
            idcont=clientesMapArray.get(id).get("cont_idcont").toString();
            dlgdel.show();
        }
    };

}

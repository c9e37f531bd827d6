/*
 * Shows, as a table, the open sales of the vendor whose code Configuracion gives, read from the
 * encrypted local database, with three buttons per sale that each open another screen for that
 * sale and close this one. onCreate opens the database, builds the header row, loads every
 * matching sale into the ventas list and then builds one row per entry, so the load must run
 * before crearTabla. Row and button ids are positions in ventas, and the click listeners use them
 * to look up the sale, so the list must not change once the table is built. The max and aplicar
 * extras are passed on, as strings, to every screen opened from here.
 */
package monitor;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lorvalix.Configuracion;
import com.lorvalix.R;

import java.util.ArrayList;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * The supervised vendor's open sales, each with review (MonitorActivity), instalments
 * (PagosActivityMon) and reviews (RevisionesActivity); menu "Resumen" opens ResumeActivityMon.
 * Reads the extras max (int or String), aplicar and msjadmin, any of them may be absent.
 */
public class HomeActivityMon extends ActionBarActivity {

    /**
     * Opened once in onCreate and null if opening fails; in that case Ventas fails inside its try,
     * logs, and the table keeps only its header.
     */
    private SQLiteDatabase db;
    private TableLayout table;
    private Configuracion conf;
    private String max, aplicar;
    /**
     * One map per sale, in query order; a sale's position here is the id of its row and of its
     * buttons.
     */
    private final ArrayList<HashMap<String, String>> ventas = new ArrayList<HashMap<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homemon);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setIcon(R.mipmap.barra);
        actionbar.setDisplayUseLogoEnabled(true);
        actionbar.setDisplayShowHomeEnabled(true);
        actionbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#c0c0c0")));
        actionbar.setSubtitle(Html.fromHtml("<font color='#250054'>Ventas del Vendedor</font>"));

        table = (TableLayout) findViewById(R.id.tabla_cuerpo);
        conf = new Configuracion(this);
        // Read through extra, so a missing extra becomes "" and an int max becomes its decimal
        // text, e.g. 30 becomes "30".
        max = extra("max");
        aplicar = extra("aplicar");
        db = InitializeSQLCipher(conf.getDbkey());

        crearTablacabecera();
        Ventas();
        crearTabla();

        // The message dialog is shown only when msjadmin is present and not empty; its only button
        // just closes it.
        if (!extra("msjadmin").equals("")) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setTitle("Mensaje");
            dlg.setMessage(extra("msjadmin"));
            dlg.setPositiveButton("Aceptar", null);
            dlg.show();
        }
    }

    /**
     * Returns "" both when the intent has no extras and when the key is absent, so callers never
     * see null; any other value is turned into text with toString.
     */
    private String extra(String key) {
        Bundle parametros = getIntent().getExtras();
        Object valor = parametros == null ? null : parametros.get(key);
        return valor == null ? "" : valor.toString();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is what onOptionsItemSelected matches; the summary screen gets the same max,
        // aplicar and vendor code that the review screen gets.
        MenuItem item = menu.add(0, 1, 1, "Resumen");
        item.setIcon(R.drawable.regresar);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            Intent i = new Intent(HomeActivityMon.this, ResumeActivityMon.class);
            i.putExtra("max", max);
            i.putExtra("aplicar", aplicar);
            i.putExtra("vend_idvend", conf.getCodigo());
            startActivity(i);
            overridePendingTransition(R.layout.fade_in, R.layout.fade_out);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void Ventas() {
        try {
            // Joins each sale to its client, keeps only this vendor's sales with vent_estado 'D'
            // whose vent_modifi is not 'E', and sorts by client first and last names; every column
            // is read as a string, so values show as stored.
            Cursor c = db.rawQuery("select vent_idvent,clien_nombres,clien_apellidos,vent_valor,vent_saldo"
                    + " from gen_ventasMon,gen_clientesMon"
                    + " where clien_idclien=vent_idclien and vent_idvend=?"
                    + " and vent_estado='D' and vent_modifi<>'E' order by clien_nombres,clien_apellidos",
                    new String[] { conf.getCodigo() });
            while (c.moveToNext()) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("vent_idvent", c.getString(0));
                map.put("clientenom", c.getString(1));
                map.put("clienteapell", c.getString(2));
                map.put("vent_valor", c.getString(3));
                map.put("vent_saldo", c.getString(4));
                ventas.add(map);
            }
            c.close();
        } catch (Exception e) {
            Log.i("SQLite", "Ventas error " + e.toString());
        }
    }

    /**
     * Builds one header or body cell; the padding is 5 left, 7 top, 15 right and 7 bottom pixels.
     */
    private TextView celda(String texto, int fondo) {
        TextView tv = new TextView(this);
        tv.setText(texto);
        tv.setTextSize(18);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setBackgroundResource(fondo);
        tv.setPadding(5, 7, 15, 7);
        return tv;
    }

    /**
     * Button cell: the id set here is the sale's index in ventas, which the listener reads back
     * through v.getId().
     */
    private TextView accion(String texto, int id, View.OnClickListener listener) {
        TextView tv = celda(texto, R.drawable.btnazul);
        tv.setTextColor(Color.parseColor("#ffffff"));
        tv.setId(id);
        tv.setOnClickListener(listener);
        return tv;
    }

    public void crearTablacabecera() {
        // Clears any earlier rows, so the header always ends up alone at index 0 before the body
        // rows are added.
        table.removeAllViewsInLayout();
        TableRow row = new TableRow(this);
        row.setGravity(Gravity.CENTER);
        // The three empty titles sit over the three button columns.
        String[] titulos = { "Cliente", "Valor", "Saldo", "", "", "" };
        for (String titulo : titulos) {
            TextView tv = celda(titulo, R.drawable.celda_cabecera);
            tv.setTextColor(Color.BLACK);
            tv.setGravity(Gravity.CENTER);
            row.addView(tv);
        }
        table.addView(row, 0);
    }

    public void crearTabla() {
        for (int i = 0; i < ventas.size(); i++) {
            TableRow row = new TableRow(this);
            // Row i is added at index i + 1 because index 0 holds the header; e.g. the third sale
            // (i = 2) is the table's fourth child.
            row.setId(i);
            row.setGravity(Gravity.CENTER);
            row.addView(celda(cliente(i), R.drawable.celda_cuerpo));
            row.addView(celda(ventas.get(i).get("vent_valor"), R.drawable.celda_cuerpo));
            row.addView(celda(ventas.get(i).get("vent_saldo"), R.drawable.celda_cuerpo));
            row.addView(accion("Revisar", i, revisar));
            row.addView(accion("Cuotas", i, cuotas));
            row.addView(accion("Revisiones", i, revisiones));
            table.addView(row, i + 1);
        }
    }

    private String cliente(int i) {
        // Joins the first and last name with one space; a null part shows as the text "null".
        return ventas.get(i).get("clientenom") + " " + ventas.get(i).get("clienteapell");
    }

    View.OnClickListener revisar = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unlike the other two buttons, this one sends the vendor code and the two name parts
            // separately instead of the joined cliente text.
            Intent i = new Intent(HomeActivityMon.this, MonitorActivity.class);
            i.putExtra("max", max);
            i.putExtra("aplicar", aplicar);
            i.putExtra("vend_idvend", conf.getCodigo());
            i.putExtra("vent_idvent", ventas.get(v.getId()).get("vent_idvent"));
            i.putExtra("clientenom", ventas.get(v.getId()).get("clientenom"));
            i.putExtra("clienteapell", ventas.get(v.getId()).get("clienteapell"));
            abrir(i);
        }
    };

    View.OnClickListener cuotas = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            abrir(venta(new Intent(HomeActivityMon.this, PagosActivityMon.class), v.getId()));
        }
    };

    View.OnClickListener revisiones = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            abrir(venta(new Intent(HomeActivityMon.this, RevisionesActivity.class), v.getId()));
        }
    };

    /**
     * Shared extras for the instalments and reviews screens: the joined client name, max, aplicar
     * and the sale id looked up by index.
     */
    private Intent venta(Intent i, int id) {
        i.putExtra("cliente", cliente(id));
        i.putExtra("max", max);
        i.putExtra("aplicar", aplicar);
        i.putExtra("vent_idvent", ventas.get(id).get("vent_idvent"));
        return i;
    }

    private void abrir(Intent i) {
        // The fade transition has to follow startActivity to apply to this change; finish then
        // removes this screen, so going back from the next one does not land here.
        startActivity(i);
        overridePendingTransition(R.layout.fade_in, R.layout.fade_out);
        finish();
    }

    public SQLiteDatabase InitializeSQLCipher(String password) {
        SQLiteDatabase sqlitedb = null;
        try {
            // The native libraries are loaded before the open; smartmon.db is created if missing,
            // and a wrong key or any other SQLiteException leaves the result null and only logs
            // the cause.
            SQLiteDatabase.loadLibs(HomeActivityMon.this);
            sqlitedb = SQLiteDatabase.openOrCreateDatabase(getDatabasePath("smartmon.db"), password, null);
        } catch (SQLiteException e) {
            Log.i("", "Error msj!" + e.getCause());
        }
        return sqlitedb;
    }
}

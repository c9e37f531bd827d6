/*
 * Lists the vendor's clients from the encrypted local smartpay.db. onCreate opens the database,
 * then Clientes() loads one map per client with its latest sale, plus the vendor's product list,
 * and crearTabla() turns those maps into table rows. That order matters because crearTabla only
 * reads what Clientes has stored in clientesMapArray. Each row's four buttons carry the row index
 * as their tag. The listeners use that tag to find the client's map and pass its fields to the
 * next screen through abrir, which also closes this one.
 */
package com.lorvalix;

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

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * The vendor's clients, each with the latest sale, and per client: history (HistorialActivityOff),
 * payments (PagosActivityOff), renewal (RenovarActivityOff) and documents (AdjuntoActivity).
 */
public class ClientesActivityOff extends ActionBarActivity {

    /**
     * Keys of each client map. Each name must also appear in the select in Clientes(), because
     * getColumnIndex finds the value by name; a missing one throws inside the try and stops the
     * loading.
     */
    private static final String[] COLUMNAS = {"clien_idclien", "clien_nombres", "clien_apellidos",
            "clien_docume", "clien_direc", "clien_telefo", "clien_movil", "clien_cnombres", "clien_cmovil",
            "clien_cdirec", "vent_idvent", "vent_fecha", "vent_valor", "vent_saldo", "vent_inter",
            "vent_frecue", "vent_dia1", "vent_dia2", "vent_orden", "vent_estado"};

    /**
     * One entry per displayed client, in display order. An entry's index is the tag of its
     * buttons, so the list must not be reordered after crearTabla() runs.
     */
    private final ArrayList<HashMap<String, String>> clientesMapArray = new ArrayList<HashMap<String, String>>();
    /**
     * Incoming extras; abrir reads max and aplicar from here to forward them.
     */
    private Bundle parametros;
    private Configuracion conf;
    private SQLiteDatabase db;
    /**
     * Starts empty so the first product gets no leading "&".
     */
    private String productos = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clientesoff);
        ActionBar ab = getSupportActionBar();
        ab.setIcon(R.mipmap.barra);
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#c0c0c0")));
        ab.setSubtitle(Html.fromHtml("<font color='#250054'>Clientes</font>"));
        conf = new Configuracion(this);
        ab.setTitle(" ::" + conf.getServer() + ":.");

        parametros = getIntent().getExtras();
        // Null when the database cannot be opened. Clientes() then fails inside its try, and the
        // table stays empty.
        db = InitializeSQLCipher(conf.getDbkey());
        // Must run before crearTabla(), which only draws what this has loaded.
        Clientes();
        crearTabla();
    }

    /** Fills clientesMapArray (one entry per client with its latest sale) and productos. */
    public void Clientes() {
        // The vendor code binds every ? below, so only this vendor's products, clients and sales
        // are read.
        String vend = conf.getCodigo();
        try {
            // RenovarActivityOff splits this on "&" and takes the text before "->" as the product id.
            Cursor cp = db.rawQuery("select prod_idprod,prod_nombre from gen_productos where prod_idvend=? order by prod_idprod",
                    new String[]{vend});
            while (cp.moveToNext()) {
                // For example, products 3 "Credito" and 7 "Ahorro" give "3->Credito&7->Ahorro".
                productos += (productos.equals("") ? "" : "&") + cp.getString(0) + "->" + cp.getString(1);
            }
            cp.close();

            // The join against the subquery picks, per client, the newest sale not marked 'E':
            // newest date first, with ties broken by the higher id. A client with no such sale
            // gets no row and is not listed.
            Cursor c = db.rawQuery("select clien_idclien,clien_nombres,clien_apellidos,clien_docume,clien_direc,"
                    + "clien_telefo,clien_movil,clien_cnombres,clien_cmovil,clien_cdirec,vent_idvent,vent_fecha,"
                    + "vent_valor,vent_saldo,vent_inter,vent_frecue,vent_dia1,vent_dia2,vent_orden,vent_estado"
                    + " from gen_clientes,gen_ventas where clien_idclien=vent_idclien and clien_idvend=? and vent_idvend=?"
                    + " and vent_idvent=(select v.vent_idvent from gen_ventas v where v.vent_idclien=clien_idclien"
                    + " and v.vent_idvend=? and v.vent_modifi<>'E' order by v.vent_fecha desc,v.vent_idvent desc limit 1)"
                    + " order by clien_nombres,clien_apellidos", new String[]{vend, vend, vend});
            while (c.moveToNext()) {
                HashMap<String, String> map = new HashMap<String, String>();
                for (String col : COLUMNAS) {
                    String v = c.getString(c.getColumnIndex(col));
                    // SQL NULL becomes "", so the display text shows nothing instead of "null".
                    map.put(col, v == null ? "" : v);
                }
                clientesMapArray.add(map);
            }
            c.close();
        } catch (Exception e) {
            Log.i("SQLite", "Nuevo registro error " + e.toString());
        }
    }

    public void crearTabla() {
        TableLayout table = (TableLayout) findViewById(R.id.tabla_cuerpo);
        // Clears earlier rows so a repeated call does not append a second copy.
        table.removeAllViewsInLayout();
        // US currency format, e.g. 1500 becomes "$1,500.00".
        NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(new Locale("en", "US"));
        for (int x = 0; x < clientesMapArray.size(); x++) {
            HashMap<String, String> m = clientesMapArray.get(x);
            // Even indexes use celda1 and odd ones celda2; the text and its button row share the
            // same background, so each client reads as one band.
            int celda = x % 2 == 0 ? R.drawable.celda1 : R.drawable.celda2;

            TextView descr = new TextView(this);
            // vent_valor and vent_saldo are parsed as doubles before formatting. A sale whose
            // vent_estado is "C" gets " (Cancelada)" appended.
            descr.setText(Html.fromHtml("<font color=#808080><b>" + m.get("clien_nombres") + " " + m.get("clien_apellidos")
                    + "</b></font><br>Doc : " + m.get("clien_docume") + " Movil : " + m.get("clien_movil")
                    + "<br>Venta " + m.get("vent_fecha") + " Valor : " + currencyFormatter.format(Double.parseDouble(m.get("vent_valor")))
                    + " Saldo : " + currencyFormatter.format(Double.parseDouble(m.get("vent_saldo")))
                    + (m.get("vent_estado").equals("C") ? " (Cancelada)" : "")));
            descr.setTextSize(16);
            descr.setPadding(15, 7, 15, 7);
            descr.setBackgroundResource(celda);
            table.addView(descr);

            TableRow botones = new TableRow(this);
            botones.setBackgroundResource(celda);
            botones.setGravity(Gravity.CENTER);
            botones.addView(boton(" Historial", x, showHistorial));
            botones.addView(boton(" Pagos", x, showPagos));
            botones.addView(boton(" Renovar", x, showRenovar));
            botones.addView(boton(" Documentos", x, showDocumentos));
            table.addView(botones);

            // Each client adds three children to the table: the text, the button row and this
            // 5-pixel-high separator.
            View separador = new View(this);
            separador.setBackgroundColor(Color.parseColor("#fdd200"));
            table.addView(separador, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 5));
        }
    }

    /**
     * Builds one button as a styled TextView whose tag is the client's index x in
     * clientesMapArray. Every listener below casts that tag back to Integer to find the map.
     */
    private TextView boton(String texto, int x, View.OnClickListener listener) {
        TextView b = new TextView(this);
        b.setText(texto);
        b.setBackgroundResource(R.drawable.btnazul);
        b.setTextColor(Color.parseColor("#ffffff"));
        b.setPadding(15, 7, 15, 7);
        b.setTag(x);
        b.setOnClickListener(listener);
        return b;
    }

    /**
     * Every navigation from this screen goes through here. It forwards max and aplicar from the
     * incoming extras, applies the fade transition, and calls finish() so Back does not return
     * here.
     */
    private void abrir(Intent intent) {
        intent.putExtra("max", parametros.getString("max"));
        intent.putExtra("aplicar", parametros.getString("aplicar"));
        startActivity(intent);
        overridePendingTransition(R.layout.fade_in, R.layout.fade_out);
        finish();
    }

    View.OnClickListener showHistorial = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HashMap<String, String> m = clientesMapArray.get((Integer) v.getTag());
            Intent intent = new Intent(ClientesActivityOff.this, HistorialActivityOff.class);
            intent.putExtra("cliente", m.get("clien_nombres") + " " + m.get("clien_apellidos"));
            intent.putExtra("clien_idclien", m.get("clien_idclien"));
            intent.putExtra("clien_docume", m.get("clien_docume"));
            intent.putExtra("clien_movil", m.get("clien_movil"));
            intent.putExtra("vent_idvent", m.get("vent_idvent"));
            abrir(intent);
        }
    };

    View.OnClickListener showPagos = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HashMap<String, String> m = clientesMapArray.get((Integer) v.getTag());
            Intent intent = new Intent(ClientesActivityOff.this, PagosActivityOff.class);
            intent.putExtra("cliente", m.get("clien_nombres") + " " + m.get("clien_apellidos"));
            intent.putExtra("vent_idvent", m.get("vent_idvent"));
            intent.putExtra("opcion", "R");
            abrir(intent);
        }
    };

    View.OnClickListener showRenovar = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HashMap<String, String> m = clientesMapArray.get((Integer) v.getTag());
            Intent intent = new Intent(ClientesActivityOff.this, RenovarActivityOff.class);
            // Passes the whole product string, plus the client's own and contact fields and the
            // latest sale's order, value, interest, frequency and days.
            intent.putExtra("productos", productos);
            intent.putExtra("clien_idclien", m.get("clien_idclien"));
            intent.putExtra("clien_docume", m.get("clien_docume"));
            intent.putExtra("clientenom", m.get("clien_nombres"));
            intent.putExtra("clienteapell", m.get("clien_apellidos"));
            intent.putExtra("clien_direc", m.get("clien_direc"));
            intent.putExtra("clien_telefo", m.get("clien_telefo"));
            intent.putExtra("clien_movil", m.get("clien_movil"));
            intent.putExtra("cclientenom", m.get("clien_cnombres"));
            intent.putExtra("cclien_direc", m.get("clien_cdirec"));
            intent.putExtra("cclien_movil", m.get("clien_cmovil"));
            intent.putExtra("vent_orden", m.get("vent_orden"));
            intent.putExtra("vent_valor", m.get("vent_valor"));
            intent.putExtra("vent_inter", m.get("vent_inter"));
            intent.putExtra("vent_frecue", m.get("vent_frecue"));
            intent.putExtra("vent_dia1", m.get("vent_dia1"));
            intent.putExtra("vent_dia2", m.get("vent_dia2"));
            abrir(intent);
        }
    };

    View.OnClickListener showDocumentos = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HashMap<String, String> m = clientesMapArray.get((Integer) v.getTag());
            Intent intent = new Intent(ClientesActivityOff.this, AdjuntoActivity.class);
            intent.putExtra("cliente", m.get("clien_nombres") + " " + m.get("clien_apellidos"));
            intent.putExtra("clien_idclien", m.get("clien_idclien"));
            intent.putExtra("opcion", "H");
            // The vendor code comes from the configuration, not from the client map.
            intent.putExtra("vend_idvend", conf.getCodigo());
            abrir(intent);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the only id onOptionsItemSelected handles; any other id goes to the
        // superclass.
        MenuItem mnu1 = menu.add(0, 1, 1, "Salir");
        mnu1.setIcon(R.drawable.regresar);
        mnu1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            Intent intent = new Intent(this, HomeActivityOff.class);
            // HomeActivityOff shows its administrator dialog only for a non-empty msjadmin, so the
            // empty value below shows none.
            intent.putExtra("vend_idvend", conf.getCodigo());
            intent.putExtra("mensaje", "access");
            intent.putExtra("timer", "");
            intent.putExtra("msjadmin", "");
            intent.putExtra("vrf", "0");
            abrir(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * loadLibs must run before SQLCipher opens the file, which is created if absent and keyed with
     * pwd. Returns null after logging the cause when SQLCipher throws.
     */
    public SQLiteDatabase InitializeSQLCipher(String pwd) {
        SQLiteDatabase database = null;
        try {
            SQLiteDatabase.loadLibs(this);
            File databaseFile = this.getDatabasePath("smartpay.db");
            database = SQLiteDatabase.openOrCreateDatabase(databaseFile, pwd, null);
        } catch (SQLiteException e) {
            Log.i("", "Error msj!" + e.getCause());
        }
        return database;
    }
}

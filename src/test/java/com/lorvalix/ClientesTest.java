/*
 * Robolectric tests of the client list screen. seed writes a vendor, one client and two of her
 * sales with instalments to the server, and clientes logs in and opens the list from Home's menu.
 * tap and texts drive and read the list's table. The single test checks that the list shows only
 * the client's latest sale, that Pagos opens that sale's payments, and that the payments menu
 * leads back to the list. The helpers are static and take the test instance, so other test classes
 * can call them too.
 */
package com.lorvalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;

/** The vendor's clients (ClientesActivityOff), reached from Home's menu. */
public class ClientesTest extends StandInTest {

    /**
     * Vendor 7 (code 4321, all frequencies, variable rate) on the server with products 1 and 2 and client Ana Ruiz
     * (7001, document 10203040): a finished sale 7101 and her latest sale 7102, weekly on Wednesdays, each with
     * instalments.
     */
    static void seed(StandInTest t) {
        // Vendor 7 logs in with code 4321; the update below changes its gen_usuario row, so the
        // vendor must exist first.
        t.vendor("4321", 7, 30, "A", "");
        t.server.sql("update gen_usuario set usua_frecue='N', usua_tipoint='V' where usua_idvend=7");
        t.server.sql("insert into gen_productos values (1,'Nevera','',7,1),(2,'Estufa','',7,1)");
        t.server.sql("insert into gen_clientes (clien_idclien, clien_nombres, clien_apellidos, clien_docume, clien_idempr,"
                + " clien_direc, clien_email, clien_telefo, clien_movil, clien_idvend, clien_version, clien_modifi, clien_cons)"
                + " values (7001,'Ana','Ruiz','10203040',1,'Calle 1','ana@correo.example','5550101','3001112233',7,'S','N',1)");
        // Sale 7101 is closed ('C'): it started 60 days ago, closed 20 days ago and has no
        // instalments left.
        sale(t, 7101, "50000", "0", 'C', -60, -20, "D", 0);
        // Sale 7102 is open ('D') and dated 10 days ago, so it is the later sale and the one the
        // list must show; its 0 close-date argument is ignored because only closed sales get
        // vent_fechac.
        sale(t, 7102, "100000", "60000", 'D', -10, 0, "S", 3);
        // Only instalments 3 and 4 belong to 7102, so its payments total 4000 + 4000 = 8000, the
        // figure the test waits for; the 2000 paid on 7101 must not count.
        t.server.sql("insert into gen_cuotas (cuot_idcuot, cuot_idvent, cuot_numero, cuot_valor, cuot_fecha, cuot_estado, cuot_tipo,"
                + " cuot_observ, cuot_hora, cuot_idvend, cuot_version, cuot_modifi, cuot_cons) values"
                + " (1,7101,1,2000,?,'P','C','','10:00:00',7,'S','N',1), (2,7101,2,0,?,'P','N','','10:00:00',7,'S','N',2),"
                + " (3,7102,1,4000,?,'P','C','','10:00:00',7,'S','N',3), (4,7102,2,4000,?,'P','C','','10:00:00',7,'S','N',4)",
                day(-59), day(-58), day(-9), day(-8));
    }

    /**
     * Inserts one sale of product 1 for client 7001 of vendor 7, with interest 20 and 30
     * instalments fixed; vent_fechaf is the day after vent_fecha.
     */
    private static void sale(StandInTest t, long id, String valor, String saldo, char estado, int fecha, int fechac,
                             String frecue, int dia1) {
        // Placeholders follow the values list: a closed sale gets vent_cuore 0 and vent_fechac
        // from fechac, an open one gets 15 and an empty date; vent_cons is id % 100, so 7101 gets
        // 1 and 7102 gets 2.
        t.server.sql("insert into gen_ventas (vent_idvent, vent_idclien, vent_idvend, vent_idprod, vent_valor, vent_saldo,"
                + " vent_sancion, vent_fecha, vent_inter, vent_numcu, vent_fechaf, vent_tipo, vent_idempr, vent_frecue, vent_dia1,"
                + " vent_estado, vent_cuore, vent_fechac, vent_orden, vent_version, vent_modifi, vent_sincro, vent_cons)"
                + " values (?,7001,7,1,?,?,0,?,20,30,?,'C',1,?,?,?,?,?,4,'S','N','S',?)", id, valor, saldo, day(fecha), day(fecha + 1),
                frecue, dia1, String.valueOf(estado), estado == 'C' ? 0 : 15, estado == 'C' ? day(fechac) : "", id % 100);
    }

    /** Home as the login leaves it, then its menu item "Clientes". */
    static ClientesActivityOff clientes() throws InterruptedException {
        HomeActivityOff home = start(HomeActivityOff.class, login("4321"));
        // Menu item 4 must be the client list; the assertion below fails if the index points
        // anywhere else.
        shadowOf(home).clickMenuItem(4);
        Intent intent = started(home);
        assertEquals(ClientesActivityOff.class.getName(), intent.getComponent().getClassName());
        // The intent Home produced is passed on unchanged, extras included.
        return start(ClientesActivityOff.class, intent);
    }

    /** Taps the client's button (0 Historial, 1 Pagos, 2 Renovar, 3 Documentos) and gives the intent it starts. */
    static Intent tap(ClientesActivityOff clientes, int client, int button) {
        // Each client takes three children of the body table and its buttons sit in the second, so
        // client 0 uses child 1 and client 1 uses child 4.
        TableLayout table = (TableLayout) clientes.findViewById(R.id.tabla_cuerpo);
        ((TableRow) table.getChildAt(client * 3 + 1)).getChildAt(button).performClick();
        return started(clientes);
    }

    /** Every text of a view tree, one a line. */
    static String texts(View v) {
        // Buttons extend TextView, so labels such as " Historial" and " Pagos" appear in the
        // output; a view that is neither text nor a group adds nothing.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            // Children are visited depth first in child order, so the lines follow the layout's
            // order.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    static SQLiteDatabase smartpay(StandInTest t) {
        // Opens the same local SQLCipher file, with the same key, as CuotaTest.rows and
        // EgresosTest.local.
        return SQLiteDatabase.openOrCreateDatabase(t.app.getDatabasePath("smartpay.db"), "admin2015*", null);
    }

    @Test
    public void homeMenuListsTheClientWithHerLatestSaleAndHerPaymentsComeBackHere() throws Exception {
        seed(this);
        ClientesActivityOff clientes = clientes();

        String list = texts(clientes.findViewById(R.id.tabla_cuerpo));
        // The date is day(-10), which belongs to the open sale 7102 and not the closed 7101;
        // amounts carry thousands separators and two decimals.
        assertTrue(list, list.startsWith("Ana Ruiz\nDoc : 10203040 Movil : 3001112233\nVenta " + day(-10)
                + " Valor : $100,000.00 Saldo : $60,000.00\n Historial\n Pagos\n Renovar\n"));

        Intent intent = tap(clientes, 0, 1);
        assertEquals(PagosActivityOff.class.getName(), intent.getComponent().getClassName());
        // The extras give the screen's mode and the sale whose payments it lists, 7102.
        assertEquals("R", intent.getStringExtra("opcion"));
        assertEquals("7102", intent.getStringExtra("vent_idvent"));
        PagosActivityOff pagos = start(PagosActivityOff.class, intent);
        // The payments table fills after the screen starts, so the test polls for the total.
        await(() -> texts(pagos.findViewById(R.id.tabla_cuerpo)).contains("Total Pagos : $8,000.00"));
        assertEquals("Ana Ruiz", ((TextView) pagos.findViewById(R.id.txtclientecuota)).getText().toString());

        // Menu item 1 of the payments screen returns to the client list.
        shadowOf(pagos).clickMenuItem(1);
        assertEquals(ClientesActivityOff.class.getName(), started(pagos).getComponent().getClassName());
    }
}

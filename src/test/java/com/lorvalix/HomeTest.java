/*
 * Covers the home screen that lists the day's collection route. route() stages sales whose
 * frequency, weekday and payments decide which are due today, and the static helpers, also used by
 * ListaVentasTest, read drawn records at fixed offsets in the table. Each record spans fifteen
 * child views, the first a nested table whose first row holds the icon, the summary and the
 * buttons. Taps on a summary, a button or a menu item start another screen, and the tests check
 * that intent's class and extras without running it.
 */
package com.lorvalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HomeTest extends StandInTest {

    /** Vendor 7 (code 1234) with two sales due today, one due tomorrow and one due today but already paid. */
    private void route() {
        vendor("1234", 7, 30, "A", "");
        RouteFixture.product(server, 7);
        RouteFixture.client(server, 7, 101, "José", "Peña");
        RouteFixture.client(server, 7, 102, "Ana", "Ruiz");
        RouteFixture.client(server, 7, 103, "Luis", "Mora");
        RouteFixture.client(server, 7, 104, "Eva", "Sosa");
        // Only 1001 (daily, order 2) and 1002 (weekly on today's weekday, order 1) should be
        // listed: 1003 falls on tomorrow's weekday and 1004 has a paid ("C") instalment today.
        RouteFixture.sale(server, 7, 1001, 101, "D", 0, day(-29), 2);
        RouteFixture.sale(server, 7, 1002, 102, "S", RouteFixture.weekday(0), day(-28), 1);
        RouteFixture.sale(server, 7, 1003, 103, "S", RouteFixture.weekday(1), day(-27), 0);
        RouteFixture.sale(server, 7, 1004, 104, "D", 0, day(-29), 0);
        RouteFixture.cuota(server, 7, 5001, 1004, day(0), "C", 50);
    }

    /** The names of the listed sales, top down (the first line of each record's summary cell). */
    static List<String> names(TableLayout table) {
        List<String> names = new ArrayList<>();
        // Steps by 15 because each record spans fifteen children; i / 15 is the record index, and
        // only the first line of the summary is kept.
        for (int i = 0; i < table.getChildCount(); i += 15) names.add(summary(table, i / 15).getText().toString().split("\n")[0].trim());
        return names;
    }

    /** The name/summary cell of the n-th record. */
    static TextView summary(TableLayout table, int n) {
        // Child n*15 is the record's nested table; cell 1 of its first row is the summary.
        return (TextView) ((TableRow) ((TableLayout) table.getChildAt(n * 15)).getChildAt(0)).getChildAt(1);
    }

    /** The " Pagos" (1) or " Agendar" (3) button of the n-th record. */
    static TextView button(TableLayout table, int n, int which) {
        // The buttons sit in the next child, n*15+1, at cell which + 1, so 1 reads cell 2 and 3
        // reads cell 4.
        return (TextView) ((TableRow) ((TableLayout) table.getChildAt(n * 15 + 1)).getChildAt(0)).getChildAt(which + 1);
    }

    static TableLayout loaded(ListaVentasActivityOff screen) throws InterruptedException {
        final TableLayout table = (TableLayout) screen.findViewById(R.id.tabla_cuerpo);
        // Returns as soon as the first child appears, since the list is loaded in the background.
        await(() -> table.getChildCount() > 0);
        return table;
    }

    @Test
    public void homeListsTheDaysRouteInOrderAndATapOpensTheInstalment() throws Exception {
        route();
        // Setting the admin message in the server config makes home show it in a dialog after
        // login.
        server.sql("update srv_config set conf_valor='Reunión a las 5' where conf_clave='mensajeadmin'");
        HomeActivityOff home = start(HomeActivityOff.class, login("1234"));

        AlertDialog mensaje = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reunión a las 5", shadowOf(mensaje).getMessage().toString());
        assertTrue(mensaje.isShowing());
        TableLayout table = loaded(home);
        // 1002 (order 1) is listed before 1001 (order 2), as names in upper case.
        assertEquals(Arrays.asList("ANA RUIZ", "JOSÉ PEÑA"), names(table));
        assertEquals("Cobros del Día", home.getSupportActionBar().getSubtitle().toString());

        // Record 1 is sale 1001; its tap starts the instalment screen with the sale's values
        // passed as strings, and home finishes.
        summary(table, 1).performClick();
        Intent cuota = started(home);
        assertEquals(CuotaActivityOff.class.getName(), cuota.getComponent().getClassName());
        Bundle e = cuota.getExtras();
        assertEquals("1001", e.getString("vent_idvent"));
        assertEquals("101", e.getString("clien_idclien"));
        assertEquals("José Peña", e.getString("cliente"));
        assertEquals("Credito", e.getString("prod_nombre"));
        // Amounts arrive as decimal strings such as 1200.0.
        assertEquals("1200.0", e.getString("vent_valor"));
        assertEquals("1200.0", e.getString("vent_saldo"));
        assertEquals("50.0", e.getString("vent_cuota"));
        assertEquals("D", e.getString("vent_frecue"));
        assertEquals("300101", e.getString("clien_movil"));
        assertEquals(day(0), e.getString("fechapago"));
        assertEquals("H", e.getString("opcion"));
        assertEquals("1000000", e.getString("max"));
        assertEquals("N", e.getString("aplicar"));
        assertEquals("7", e.getString("vend_idvend"));
        assertTrue(home.isFinishing());
    }

    @Test
    public void pagosAgendarAndTheMenuOpenTheirScreens() throws Exception {
        route();
        Intent login = login("1234");

        HomeActivityOff home = start(HomeActivityOff.class, login);
        // Without the message the latest dialog is still the loading ProgressDialog.
        assertTrue("no message without msjadmin", ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        button(loaded(home), 0, 1).performClick();
        Intent pagos = started(home);
        assertEquals(PagosActivityOff.class.getName(), pagos.getComponent().getClassName());
        assertEquals("1002", pagos.getStringExtra("vent_idvent"));
        assertEquals("Ana Ruiz", pagos.getStringExtra("cliente"));
        assertEquals("V", pagos.getStringExtra("opcion"));

        // A fresh home is started for each check, so each tap acts on an untouched screen.
        home = start(HomeActivityOff.class, login);
        button(loaded(home), 0, 3).performClick();
        Intent agendar = started(home);
        assertEquals(Agendar.class.getName(), agendar.getComponent().getClassName());
        assertEquals("102", agendar.getStringExtra("clien_idclien"));
        assertEquals("Calle 102 # 5-20", agendar.getStringExtra("clien_direc"));
        assertEquals("H", agendar.getStringExtra("opcion"));

        home = start(HomeActivityOff.class, login);
        Class<?>[] screens = {ListaVentasActivityOff.class, EnrutarActivityOff.class, ClientesActivityOff.class,
                egresosActivityOff.class, ingresosActivityOff.class, ResumeActivityOff.class};
        Intent next = null;
        // Menu ids 2 to 7 map in order onto the screens array at index id - 2, and each intent
        // must carry the same max and aplicar extras.
        for (int id = 2; id <= 7; id++) {
            assertTrue(shadowOf(home).clickMenuItem(id));
            next = started(home);
            assertEquals(screens[id - 2].getName(), next.getComponent().getClassName());
            assertEquals("1000000", next.getStringExtra("max"));
            assertEquals("N", next.getStringExtra("aplicar"));
        }
        // Only the last intent is checked for the vendor id.
        assertEquals("7", next.getStringExtra("vend_idvend"));
        assertTrue(home.isFinishing());
    }
}

package com.lorvalix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EnrutarTest extends StandInTest {

    /** Vendor 7 with four clients; each test adds their sales. */
    private void clients() {
        vendor("1234", 7, 30, "A", "");
        RouteFixture.product(server, 7);
        // Sale 1000+i, added by each test, belongs to client 100+i, so sale and client ids line
        // up.
        RouteFixture.client(server, 7, 101, "Ana", "Ruiz");
        RouteFixture.client(server, 7, 102, "Beto", "Gil");
        RouteFixture.client(server, 7, 103, "Carla", "Paz");
        RouteFixture.client(server, 7, 104, "Dario", "Mesa");
    }

    /** Logs in and opens "Enrutar" from the day's route menu, once its list is drawn. */
    private EnrutarActivityOff enrutar(int rows) throws InterruptedException {
        HomeActivityOff home = start(HomeActivityOff.class, login("1234"));
        // Menu item 3 of the home screen starts the route screen; its intent is taken from the
        // started queue and launched by hand to get the instance.
        shadowOf(home).clickMenuItem(3);
        EnrutarActivityOff enrutar = start(EnrutarActivityOff.class, started(home));
        // Waiting for the exact row count keeps the tests from reading a table that is still being
        // filled.
        await(() -> table(enrutar).getChildCount() == rows);
        return enrutar;
    }

    private static TableLayout table(EnrutarActivityOff enrutar) {
        return (TableLayout) enrutar.findViewById(R.id.tabla_cuerpo);
    }

    /** Row n's cells: 1 up arrow, 2 position box, 3 "go" arrow, 4 client id, 5 down arrow, 6 client name. */
    private static TableRow row(EnrutarActivityOff enrutar, int n) {
        return (TableRow) table(enrutar).getChildAt(n);
    }

    private static List<String> names(EnrutarActivityOff enrutar) {
        List<String> names = new ArrayList<>();
        // Cell 6 holds the client name, so this returns the names top to bottom as displayed.
        for (int n = 0; n < table(enrutar).getChildCount(); n++) names.add(((TextView) row(enrutar, n).getChildAt(6)).getText().toString());
        return names;
    }

    private void accept() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the button's listener posted, such as the save and the
        // start of the next screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** vent_idvent -> vent_orden vent_modifi vent_sincro in smartpay.db, by sale id. */
    private List<String> orders() {
        // Opens the same database file the app writes, with the app's key, so the check sees what
        // was stored rather than what is drawn.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("smartpay.db"), "admin2015*", null);
        List<String> rows = new ArrayList<>();
        // Each row becomes "id order modifi sincro", sorted by sale id so the expected lists do
        // not depend on display order.
        Cursor c = db.rawQuery("select vent_idvent, vent_orden, vent_modifi, vent_sincro from gen_ventas order by vent_idvent", null);
        while (c.moveToNext()) rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3));
        c.close();
        db.close();
        return rows;
    }

    @Test
    public void movesSalesUpDownAndToATypedPositionAndSavesTheOrder() throws Exception {
        clients();
        // Sale 1000+i gets order i, so the list opens with 1001, 1002, 1003, 1004 top to bottom.
        for (int i = 1; i <= 4; i++) RouteFixture.sale(server, 7, 1000 + i, 100 + i, "D", 0, day(-29), i);
        EnrutarActivityOff enrutar = enrutar(4);
        assertEquals(Arrays.asList("ANA RUIZ", "BETO GIL", "CARLA PAZ", "DARIO MESA"), names(enrutar));

        // Up on the third row swaps it with the row above, then down on the new first row swaps it
        // with the second: 1001,1002,1003,1004 becomes 1003,1001,1002,1004.
        row(enrutar, 2).getChildAt(1).performClick();                       // Carla up
        row(enrutar, 0).getChildAt(5).performClick();                       // Ana down
        assertEquals(Arrays.asList("CARLA PAZ", "ANA RUIZ", "BETO GIL", "DARIO MESA"), names(enrutar));
        ((EditText) row(enrutar, 3).getChildAt(2)).setText("9");
        // Position 9 is beyond the four rows, so a toast rejects it and the order stays as it was.
        row(enrutar, 3).getChildAt(3).performClick();
        assertEquals("Pocision Destino Incorrecta", toast());
        ((EditText) row(enrutar, 3).getChildAt(2)).setText("1");            // Dario to the top
        // Typing 1 in the last row's box and tapping its go arrow moves 1004 to the top and shifts
        // the other three down one.
        row(enrutar, 3).getChildAt(3).performClick();
        assertEquals(Arrays.asList("DARIO MESA", "CARLA PAZ", "ANA RUIZ", "BETO GIL"), names(enrutar));

        shadowOf(enrutar).clickMenuItem(1);                                  // "Resumen"
        assertEquals("¿ Se Guardará el nuevo orden de las Ventas ?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        accept();
        await(() -> shadowOf(enrutar).peekNextStartedActivity() != null);
        Intent home = started(enrutar);
        assertEquals(HomeActivityOff.class.getName(), home.getComponent().getClassName());
        assertEquals("1000000", home.getStringExtra("max"));
        // The save writes zero-based positions: 1004 at 0, 1003 at 1, 1001 at 2, 1002 at 3, each
        // marked modified (S) and not synced (N).
        assertEquals(Arrays.asList("1001 2 S N", "1002 3 S N", "1003 1 S N", "1004 0 S N"), orders());
    }

    @Test
    public void savesTheOrderOfANewSaleAlreadyChangedOnTheDevice() throws Exception {
        clients();
        for (int i = 1; i <= 3; i++) RouteFixture.sale(server, 7, 1000 + i, 100 + i, "D", 0, day(-29), 10 + i);
        EnrutarActivityOff enrutar = enrutar(3);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("smartpay.db"), "admin2015*", null);
        // Sale 1002 is changed locally to look like a new sale made on the device and not yet
        // synced; the save must still rewrite its position.
        db.execSQL("update gen_ventas set vent_version='N', vent_sincro='N', vent_modifi='S' where vent_idvent=1002");
        db.close();

        row(enrutar, 2).getChildAt(1).performClick();                       // Carla up
        assertEquals(Arrays.asList("ANA RUIZ", "CARLA PAZ", "BETO GIL"), names(enrutar));
        shadowOf(enrutar).clickMenuItem(1);                                  // "Resumen"
        accept();
        await(() -> shadowOf(enrutar).peekNextStartedActivity() != null);
        // Only one move was made, yet all three sales are rewritten with positions 0, 2 and 1 and
        // the same S/N flags.
        assertEquals(Arrays.asList("1001 0 S N", "1002 2 S N", "1003 1 S N"), orders());
    }

    @Test
    public void ordenSegunCobrosPutsTodaysCollectionsFirstThenTodaysNewSales() throws Exception {
        clients();
        RouteFixture.sale(server, 7, 1001, 101, "D", 0, day(-29), 1);
        RouteFixture.sale(server, 7, 1002, 102, "D", 0, day(-29), 5);
        RouteFixture.sale(server, 7, 1003, 103, "D", 0, day(-29), 2);
        // Server orders 0, 1, 2 and 5 for sales 1004, 1001, 1003 and 1002 give the opening list;
        // 1004 is created with a future date and then moved to today so it counts as a sale made
        // today.
        RouteFixture.sale(server, 7, 1004, 104, "D", 0, day(1), 0);
        server.sql("update gen_ventas set vent_fecha=? where vent_idvent=1004", day(0));   // sold today
        // 1003's collection is inserted before 1001's, and both are paid today.
        RouteFixture.cuota(server, 7, 7001, 1003, day(0), "C", 50);                       // collected first
        RouteFixture.cuota(server, 7, 7002, 1001, day(0), "C", 50);
        EnrutarActivityOff enrutar = enrutar(4);
        assertEquals(Arrays.asList("DARIO MESA", "ANA RUIZ", "CARLA PAZ", "BETO GIL"), names(enrutar));

        shadowOf(enrutar).clickMenuItem(2);                                  // "Orden Según Cobros"
        assertEquals("¿ Se Guardará según Orden de Cobros ?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        accept();
        // The list is redrawn in the background, so the test polls for the new order: collected
        // sales in that order, then today's new sale, then the rest.
        await(() -> names(enrutar).equals(Arrays.asList("CARLA PAZ", "ANA RUIZ", "DARIO MESA", "BETO GIL")));
        // Here positions start at 1: 1003 gets 1, 1001 gets 2, 1004 gets 3, while 1002, neither
        // collected nor sold today, keeps server order 5 and flags N/S, so it was not rewritten.
        assertEquals(Arrays.asList("1001 2 S N", "1002 5 N S", "1003 1 S N", "1004 3 S N"), orders());
    }
}

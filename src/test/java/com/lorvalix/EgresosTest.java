/*
 * Robolectric tests of the expenses screen, plus helpers that other screen tests share. gastos
 * writes two expenses to the server, and fromHome opens Home with a login and picks a menu item.
 * rows, row, delete, evidencia and choose read and drive the body table and the evidence popup,
 * and local reads the app's local database to check what a delete left behind. One test deletes an
 * expense, checks its local mark and audit row, and follows the evidence popup to the image
 * screen. The other shows that with logging off a delete writes no audit row.
 */
package com.lorvalix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.CompanyServer;

/** The day's expenses (egresosActivityOff), opened from HomeActivityOff's menu "Gastos". */
public class EgresosTest extends StandInTest {

    /** Vendor 7's expenses of today on the server: 501 Taxi 12000, 502 Almuerzo 8500 (the login brings them). */
    static void gastos(CompanyServer server) {
        // These are concepts 1 and 2 of vendor 7; the expenses below refer to them by concept id.
        server.sql("insert into sys_gastos values (1, 7, 'Taxi'), (2, 7, 'Almuerzo')");
        server.sql("insert into gen_contabilidad values (501, 7, null, 1, 12000, '', ?, '', 1, 'V', 'N', 'S', 0),"
                + " (502, 7, null, 2, 8500, '', ?, '', 1, 'V', 'N', 'S', 0)", day(0), day(0));
    }

    /** Logs in with code 1234, opens HomeActivityOff and picks the menu item; the screen it opens. */
    static <T extends Activity> T fromHome(int item, Class<T> type) throws InterruptedException {
        // The login intent is built here, so each call starts from a fresh login.
        return fromHome(login("1234"), item, type);
    }

    /** Opens HomeActivityOff as the login did and picks the menu item; the screen it opens. */
    static <T extends Activity> T fromHome(Intent login, int item, Class<T> type) {
        HomeActivityOff home = start(HomeActivityOff.class, login);
        // Item 5 is Gastos in these tests.
        shadowOf(home).clickMenuItem(item);
        Intent next = started(home);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }

    /** The rows of the screen's table under its header, each as its texts. */
    static List<String> rows(Activity a) throws InterruptedException {
        TableLayout table = (TableLayout) a.findViewById(R.id.tabla_cuerpo);
        // Rows load after the screen starts, so the helper waits until the table has at least its
        // header.
        await(() -> table.getChildCount() > 0);
        List<String> rows = new ArrayList<>();
        // Row 0 is the header; the trash icon is not a TextView and is left out, while the
        // Evidencia button is kept.
        for (int i = 1; i < table.getChildCount(); i++) {
            TableRow fila = (TableRow) table.getChildAt(i);
            StringBuilder s = new StringBuilder();
            for (int c = 0; c < fila.getChildCount(); c++) {
                if (fila.getChildAt(c) instanceof TextView) s.append('|').append(((TextView) fila.getChildAt(c)).getText());
            }
            // This drops the leading '|'; each row needs at least one TextView, or substring(1)
            // throws.
            rows.add(s.substring(1));
        }
        return rows;
    }

    static TableRow row(Activity a, int i) {
        // i + 1 skips the header, so data row 0 is child 1.
        return (TableRow) ((TableLayout) a.findViewById(R.id.tabla_cuerpo)).getChildAt(i + 1);
    }

    /** Taps the row's trash icon and "Borrar", then waits for the table to reload with `left` rows. */
    static void delete(Activity a, int i, String question, int left) throws InterruptedException {
        // Child 0 is the trash icon, and its confirmation dialog is already there when read on the
        // next line.
        row(a, i).getChildAt(0).performClick();
        AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(question, shadowOf(dlg).getMessage().toString());
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TableLayout table = (TableLayout) a.findViewById(R.id.tabla_cuerpo);
        // left + 1 counts the header, so one expense left means two children.
        await(() -> table.getChildCount() == left + 1);
    }

    /** Taps the row's " Evidencia": the popup's list of items. */
    static ListView evidencia(egresosActivityOff e, int i) {
        View boton = row(e, i).getChildAt(1);
        assertEquals(" Evidencia", ((TextView) boton).getText().toString());
        boton.performClick();
        // The ListView sits somewhere inside the popup's content view, hence the search.
        return find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
    }

    private static ListView find(View v) {
        if (v instanceof ListView) return (ListView) v;
        // The search is depth first and returns the first ListView it meets, or null when the tree
        // has none.
        for (int c = 0; v instanceof ViewGroup && c < ((ViewGroup) v).getChildCount(); c++) {
            ListView l = find(((ViewGroup) v).getChildAt(c));
            if (l != null) return l;
        }
        return null;
    }

    /** Taps the popup item with the id; the screen it opens (this screen finishes). */
    static Intent choose(egresosActivityOff e, ListView popup, int id) {
        for (int p = 0; p < popup.getAdapter().getCount(); p++) {
            // Every item whose id matches is clicked, not just the first.
            if (((MenuItem) popup.getAdapter().getItem(p)).getItemId() == id) popup.performItemClick(null, p, p);
        }
        return started(e);
    }

    static Cursor local(String select, String... args) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("smartpay.db"), "admin2015*", null);
        Cursor c = db.rawQuery(select, args);
        // The cursor comes back on its first row, ready for getString; with no rows moveToFirst
        // fails, but getCount still works, as the last test uses.
        c.moveToFirst();
        return c;
    }

    /** Runs a statement on smartpay.db, as the app's other screens would have. */
    static void localSql(String statement, Object... args) {
        // This uses the framework SQLiteDatabase, opened read-write and without a key, unlike
        // local.
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("smartpay.db").getPath(), null,
                android.database.sqlite.SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(statement, args);
        db.close();
    }

    @Test
    public void listsDeletesAndOffersEvidence() throws Exception {
        vendor("1234", 7, 30, "A", "");
        gastos(server);
        egresosActivityOff e = fromHome(5, egresosActivityOff.class);
        // ALMUERZO is listed before TAXI, names in capitals, each with today's date and its
        // amount.
        assertEquals(Arrays.asList(" Evidencia|ALMUERZO|" + day(0) + "|8500", " Evidencia|TAXI|" + day(0) + "|12000"), rows(e));

        // Data row 1 is TAXI (501), and one row remains.
        delete(e, 1, "¿ Desea Borrar el Gasto ?", 1);
        assertEquals(Arrays.asList(" Evidencia|ALMUERZO|" + day(0) + "|8500"), rows(e));
        Cursor c = local("select cont_modifi, cont_sincro from gen_contabilidad where cont_idcont=501");
        // The local record stays, marked modified and unsynced, instead of being removed.
        assertEquals("S|N", c.getString(0) + "|" + c.getString(1));
        c = local("select logm_idvend, logm_admin, logm_accion, logm_fecha, logm_descri, logm_sincro from sys_logmovil");
        // The log row names vendor 7, module Gastos and action E, with the concept in its stored
        // case and the amount.
        assertEquals("7|Gastos|E|" + day(0) + "|Eliminacion  Gasto concepto Taxi por valor $12000|N",
                c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|"
                        + c.getString(4) + "|" + c.getString(5));

        ListView popup = evidencia(e, 0);
        List<String> items = new ArrayList<>();
        for (int p = 0; p < popup.getAdapter().getCount(); p++) items.add(((MenuItem) popup.getAdapter().getItem(p)).getTitle().toString());
        assertEquals(Arrays.asList("Tomar Foto", "Adjuntar Imagen", "Ver Imágenes"), items);
        // Ver Imágenes opens the image screen for the expense, passing its concept as cliente, its
        // id 502 and option G.
        Intent next = choose(e, popup, R.id.showimage);
        assertEquals(ImagenesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Almuerzo|502|G", next.getStringExtra("cliente") + "|" + next.getStringExtra("clien_idclien")
                + "|" + next.getStringExtra("opcion"));
    }

    @Test
    public void deleteWithLogOffWritesNoAudit() throws Exception {
        vendor("1234", 7, 30, "A", "");
        // usua_log 'N' turns the audit log off.
        server.sql("update gen_usuario set usua_log='N' where usua_idvend=7");
        gastos(server);
        egresosActivityOff e = fromHome(5, egresosActivityOff.class);
        // Data row 0 is ALMUERZO (502), so TAXI is what remains.
        delete(e, 0, "¿ Desea Borrar el Gasto ?", 1);
        assertEquals(Arrays.asList(" Evidencia|TAXI|" + day(0) + "|12000"), rows(e));
        assertEquals("S", local("select cont_modifi from gen_contabilidad where cont_idcont=502").getString(0));
        assertEquals(0, local("select * from sys_logmovil").getCount());
    }
}

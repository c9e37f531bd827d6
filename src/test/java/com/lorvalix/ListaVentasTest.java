/*
 * Tests the other-dates sales list, reached as menu item 2 of home after login, which shows open
 * sales that are neither due today nor paid today. The list loads in the background and is read
 * with HomeTest's record helpers, so each check polls until the expected names appear. The tests
 * cover filtering by id, name and speech input, paging on scroll, a record's arrears colour and
 * details with their call and navigation dialogs, and an empty list once the local day is closed.
 */
package com.lorvalix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListaVentasTest extends StandInTest {

    /** Logs vendor 7 in and opens "Ventas de Otras Fechas" from the day's route menu. */
    private ListaVentasActivityOff otherDates() throws InterruptedException {
        HomeActivityOff home = start(HomeActivityOff.class, login("1234"));
        shadowOf(home).clickMenuItem(2);
        // The started intent is launched by hand to get the list screen instance.
        return start(ListaVentasActivityOff.class, started(home));
    }

    private static void awaitNames(TableLayout table, List<String> names) throws InterruptedException {
        // Polls until the drawn names equal the expected list exactly and in order.
        await(() -> HomeTest.names(table).equals(names));
    }

    @Test
    public void listsTheOtherOpenSalesAndSearchesByIdNameAndVoice() throws Exception {
        vendor("1234", 7, 30, "A", "");
        RouteFixture.product(server, 7);
        RouteFixture.client(server, 7, 101, "José", "Peña");
        RouteFixture.client(server, 7, 102, "Ana", "Ruiz");
        RouteFixture.client(server, 7, 103, "Luis", "Peñaloza");
        RouteFixture.client(server, 7, 104, "Eva", "Sosa");
        // 1001 is due today and 1004 was paid today, so neither is listed; 1003 (order 1) comes
        // before 1002 (order 2).
        RouteFixture.sale(server, 7, 1001, 101, "D", 0, day(-29), 0);                          // due today
        RouteFixture.sale(server, 7, 1002, 102, "S", RouteFixture.weekday(1), day(-27), 2);
        RouteFixture.sale(server, 7, 1003, 103, "S", RouteFixture.weekday(2), day(-26), 1);
        RouteFixture.sale(server, 7, 1004, 104, "S", RouteFixture.weekday(1), day(-27), 3);  // paid today
        RouteFixture.cuota(server, 7, 5001, 1004, day(0), "C", 50);

        ListaVentasActivityOff lista = otherDates();
        TableLayout table = (TableLayout) lista.findViewById(R.id.tabla_cuerpo);
        assertEquals("Ventas de Otras Fechas", lista.getSupportActionBar().getSubtitle().toString());
        awaitNames(table, Arrays.asList("LUIS PEÑALOZA", "ANA RUIZ"));
        assertEquals("Carga Completa", toast());

        EditText buscar = (EditText) lista.findViewById(R.id.buscar);
        // A client id filters to that one record, and a lower-case surname matches the upper-case
        // name.
        buscar.setText("103");
        awaitNames(table, Arrays.asList("LUIS PEÑALOZA"));
        buscar.setText("ruiz");
        awaitNames(table, Arrays.asList("ANA RUIZ"));

        ((ViewGroup) buscar.getParent()).getChildAt(1).performClick();   // the microphone button
        // The microphone is the second child of the search field's parent, and it starts a speech
        // request that expects a result.
        Intent voz = shadowOf(lista).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voz.getAction());
        Intent dicho = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("Peñaloza", "Pena Loza")));
        shadowOf(lista).receiveResult(voz, Activity.RESULT_OK, dicho);
        // Only the first result is used; it goes into the field in lower case without the tilde,
        // and the filter still finds the accented name.
        assertEquals("penaloza", buscar.getText().toString());
        awaitNames(table, Arrays.asList("LUIS PEÑALOZA"));
    }

    @Test
    public void aScrollToTheEndAddsTheNextPageBelowTheFirst() throws Exception {
        vendor("1234", 7, 30, "A", "");
        RouteFixture.product(server, 7);
        List<String> all = new ArrayList<>();
        for (int i = 1; i <= 45; i++) {
            RouteFixture.client(server, 7, 200 + i, "Cliente", String.format("%02d", i));
            // 45 sales with orders 1 to 45 are more than the 40 drawn at first.
            RouteFixture.sale(server, 7, 2000 + i, 200 + i, "S", RouteFixture.weekday(1), day(-27), i);
            all.add(String.format("CLIENTE %02d", i));
        }

        ListaVentasActivityOff lista = otherDates();
        TableLayout table = (TableLayout) lista.findViewById(R.id.tabla_cuerpo);
        awaitNames(table, all.subList(0, 40));
        ((ExampleScrollView) lista.findViewById(R.id.scrolltabla)).onScrollChanged(0, 100000, 0, 99000);
        // Calling the scroll callback with a large y, as if the end were reached, makes the list
        // fetch the last five and append them below the first forty.
        await(() -> HomeTest.names(table).size() == 45);
        assertEquals(all, HomeTest.names(table));

        // Record index 42 is the 43rd sale, 2043.
        HomeTest.summary(table, 42).performClick();
        assertEquals("2043", started(lista).getStringExtra("vent_idvent"));
    }

    @Test
    public void aRecordShowsItsDocumentArrearsColourAndCallsOrGuidesToTheClient() throws Exception {
        vendor("1234", 7, 30, "A", "");
        RouteFixture.product(server, 7);
        RouteFixture.client(server, 7, 101, "José", "Peña");
        RouteFixture.client(server, 7, 102, "Ana", "Ruiz");
        RouteFixture.client(server, 7, 103, "Luis", "Mora");
        for (int i = 1; i <= 3; i++) RouteFixture.sale(server, 7, 1000 + i, 100 + i, "S", RouteFixture.weekday(1), day(-27), i);
        // Sale 1002 gets five unpaid ("N") instalments and 1003 gets ten; with 0, 5 and 10 missed
        // the icons must be normal, orange and red.
        for (int i = 1; i <= 5; i++) RouteFixture.cuota(server, 7, 5000 + i, 1002, day(-20 + i), "N", 0);   // 5 behind
        for (int i = 1; i <= 10; i++) RouteFixture.cuota(server, 7, 6000 + i, 1003, day(-20 + i), "N", 0);  // 10 behind
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        ListaVentasActivityOff lista = otherDates();
        TableLayout table = (TableLayout) lista.findViewById(R.id.tabla_cuerpo);
        awaitNames(table, Arrays.asList("JOSÉ PEÑA", "ANA RUIZ", "LUIS MORA"));
        int[] colours = {R.drawable.normal, R.drawable.orange, R.drawable.red};
        for (int n = 0; n < 3; n++) {
            Drawable icon = icon(table, n).getCompoundDrawables()[0];
            // The icon is compared by the drawable resource it was created from.
            assertEquals("record " + n, colours[n], shadowOf(icon).getCreatedFromResId());
        }

        // Tapping record 1's icon shows its detail rows; child 15+3 has the call cell at 0 and the
        // document text at cell 2.
        icon(table, 1).performClick();
        TableRow valores = (TableRow) table.getChildAt(15 + 3);
        assertEquals(View.VISIBLE, valores.getVisibility());
        assertEquals("CC102", ((TextView) valores.getChildAt(2)).getText().toString());

        valores.getChildAt(0).performClick();
        AlertDialog llamar = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Desea realizar la llamada al contacto?", shadowOf(llamar).getMessage().toString());
        llamar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after accepting lets the listener start the call and show its toast.
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = started(lista);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:300102", call.getDataString());
        assertEquals("Llamando al 300102", toast());

        ((TableRow) table.getChildAt(15 + 9)).getChildAt(0).performClick();
        // Cell 0 of child 15+9 starts navigation; its link encodes the client address, with spaces
        // as %20 and # as %23.
        AlertDialog waze = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Desea Iniciar Waze?", shadowOf(waze).getMessage().toString());
        waze.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent ruta = started(lista);
        assertEquals(Intent.ACTION_VIEW, ruta.getAction());
        assertEquals("https://waze.com/ul?q=Calle%20102%20%23%205-20&navigate=yes", ruta.getDataString());
        assertEquals("Iniciando recorrido con destino Calle 102 # 5-20", toast());
    }

    @Test
    public void withNoOpenDayBothListsStayEmpty() throws Exception {
        vendor("1234", 7, 30, "A", "");
        RouteFixture.product(server, 7);
        RouteFixture.client(server, 7, 101, "José", "Peña");
        RouteFixture.sale(server, 7, 1001, 101, "D", 0, day(-29), 1);
        Intent route = login("1234");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("smartpay.db"), "admin2015*", null);
        // Closing the local day after login leaves no open day, so both lists draw nothing.
        db.execSQL("update gen_saldos set sald_estado='C'");                  // the day was closed
        db.close();

        HomeActivityOff home = start(HomeActivityOff.class, route);
        // Waits for the loading dialog to close, because an empty table is also what shows before
        // loading ends.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, ((TableLayout) home.findViewById(R.id.tabla_cuerpo)).getChildCount());
        shadowOf(home).clickMenuItem(2);
        ListaVentasActivityOff lista = start(ListaVentasActivityOff.class, started(home));
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, ((TableLayout) lista.findViewById(R.id.tabla_cuerpo)).getChildCount());
    }

    /** The colour icon cell of the n-th record (a tap expands its details). */
    private static TextView icon(TableLayout table, int n) {
        // Cell 0 of the record's first nested row holds the colour icon.
        return (TextView) ((TableRow) ((TableLayout) table.getChildAt(n * 15)).getChildAt(0)).getChildAt(0);
    }
}

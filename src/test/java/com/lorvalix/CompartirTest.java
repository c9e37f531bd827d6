/*
 * Robolectric tests of the payment receipt screen. receipt() creates a vendor with one daily sale,
 * records one instalment through the CuotaTest helpers, accepts the receipt offer and starts the
 * receipt from the intent the instalment screen produced. Two tests use the floating button's
 * dialogs to send the receipt through the server. One runs with every network available. The other
 * starts with mobile and Wi-Fi down, then adds an Ethernet network. The third test shares the
 * stored JPEG through a send intent and prints it through the Printer shadow, which records the
 * job instead of printing.
 */
package com.lorvalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The receipt of a payment (Compartir), opened from the instalment screen's "Generar Recibo de Pago". */
public class CompartirTest extends StandInTest {

    /** Pays one instalment of client José Peña's sale 1001 and opens its receipt. */
    private Compartir receipt() throws InterruptedException {
        vendor("1234", 7, 30, "A", "");
        // Printing is turned on, and the area-code list reaches the receipt in the paises extra;
        // choosing spinner index 1 later makes 57 the area code stored on the server.
        server.sql("update gen_usuario set usua_print='S', usua_paises='Seleccione--57--593' where usua_idvend=7");
        RouteFixture.product(server, 7);
        RouteFixture.client(server, 7, 101, "José", "Peña");
        RouteFixture.sale(server, 7, 1001, 101, "D", 0, day(-29), 1);
        // The instalment is paid at the 50 the screen proposes, leaving 1150 of 1200 and 23 of 24
        // instalments, the figures the receipt shows.
        CuotaActivityOff c = CuotaTest.openFirstSale(login("1234"));
        CuotaTest.save(c);
        CuotaTest.dialog("Generar Recibo de Pago").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, so the receipt intent has been started before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Compartir compartir = start(Compartir.class, started(c));
        // A second idle lets the receipt's start-up work finish, so the JPEG under Recibos exists
        // when this returns, as the printing test checks.
        shadowOf(Looper.getMainLooper()).idle();
        return compartir;
    }

    private static String text(Compartir a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static NetworkInfo network(int type, boolean connected) {
        // The detailed state and the plain state both follow the flag, and the network is marked
        // available either way, so only connectivity differs.
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** Taps a button of the latest dialog. */
    private static void tap(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        // Idling ensures the click's effects, such as the next dialog, exist before the caller
        // looks for them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void receiptOfThePaymentIsSentThroughTheServer() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        Compartir r = receipt();
        // The figures are worked as 23 = 1200 / 50 − 1 instalments remaining and 1150 = 1200 − 50
        // as the new balance.
        assertEquals(Arrays.asList(day(0), "José Peña", day(-30), "$ 1200.0", "$ 50", "1.0", "23", "0.0", "$ 0", "$ 1150.0"),
                Arrays.asList(text(r, R.id.fecha), text(r, R.id.cliente), text(r, R.id.fechacredito), text(r, R.id.valor),
                        text(r, R.id.valorpagado), text(r, R.id.cuotaspagadas), text(r, R.id.cuotasrestantes),
                        text(r, R.id.cuotasatrasadas), text(r, R.id.sancion), text(r, R.id.nuevosaldo)));
        // The phone comes from the client record; the area code chosen next is stored apart from
        // it.
        assertEquals("300101", text(r, R.id.movil));
        ((Spinner) r.findViewById(R.id.codarea)).setSelection(1);

        r.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tap(DialogInterface.BUTTON_NEGATIVE);                                  // "Whatsapp del Servidor"
        // The confirmation shows the mobile number the receipt will go to.
        assertEquals("contacto  Número movil 300101",
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        tap(DialogInterface.BUTTON_POSITIVE);                                  // "Compartir Recibo"
        // Sending finishes the screen, so this wait covers the server round trip.
        await(r::isFinishing);

        assertEquals("Recibo Enviado", toast());
        assertEquals(HomeActivityOff.class.getName(), started(r).getComponent().getClassName());
        List<Map<String, Object>> sent = server.query("select * from srv_recibos");
        assertEquals(1, sent.size());
        // The stored row holds the vendor, phone and area code, then the same ten values the
        // screen shows, in the same order.
        assertEquals(Arrays.asList(7, "300101", "57", day(0), "José Peña", day(-30), "$ 1200.0", "$ 50", "1.0", "23", "0.0",
                "$ 0", "$ 1150.0"), Arrays.asList(sent.get(0).values().toArray()));
    }

    /** Without a network the send says so and closes its progress dialog; a third network, connected, is enough. */
    @Test
    public void serverSendWithoutNetworkSaysSoAndOnAThirdNetworkSends() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        Compartir r = receipt();
        ((Spinner) r.findViewById(R.id.codarea)).setSelection(1);
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // With mobile and Wi-Fi both disconnected, the send finds no connected network.
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));

        r.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tap(DialogInterface.BUTTON_NEGATIVE);                                  // "Whatsapp del Servidor"
        tap(DialogInterface.BUTTON_POSITIVE);                                  // "Compartir Recibo"
        // The progress dialog is read from the private field dlg; the wait shows it is dismissed
        // when the send fails, not only when it succeeds.
        ProgressDialog dlg = ReflectionHelpers.getField(r, "dlg");
        await(() -> !dlg.isShowing());
        assertEquals("Sin Acceso a Internet", toast());
        assertTrue(server.query("select * from srv_recibos").isEmpty());

        // Adding a connected Ethernet network, while mobile and Wi-Fi stay down, is enough for the
        // same steps to send.
        cm.setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, network(ConnectivityManager.TYPE_ETHERNET, true));
        r.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tap(DialogInterface.BUTTON_NEGATIVE);
        tap(DialogInterface.BUTTON_POSITIVE);
        await(r::isFinishing);
        assertEquals("Recibo Enviado", toast());
        assertEquals(1, server.query("select * from srv_recibos").size());
    }

    @Test
    @Config(shadows = Printer.class)
    public void sharingAndPrintingHandOnToAndroid() throws Exception {
        Compartir r = receipt();
        // The file name joins vendor 7 and sale 1001; the file must exist and be non-empty before
        // it is shared.
        File jpeg = new File(r.getExternalFilesDir(null), "Recibos/7-1001.jpeg");
        assertTrue(jpeg.length() > 0);

        ByteArrayOutputStream stored = new ByteArrayOutputStream();        // the media store's copy of the image
        // Opening an output stream on this URI writes into stored, so a non-empty stored shows the
        // app wrote the image at id 1 of the external images table.
        Uri image = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        shadowOf(app.getContentResolver()).registerOutputStream(image, stored);
        r.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Here the positive button picks the phone route, where the server tests use the negative
        // one.
        tap(DialogInterface.BUTTON_POSITIVE);                                  // "Whatsapp del Telefono"
        Intent share = started(r);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals("image/jpeg", share.getType());
        // The jid extra is the bare phone plus the suffix in the code, since this test selects no
        // area code.
        assertEquals("300101@s.whatsapp.net", share.getStringExtra("jid"));
        assertEquals("Recibo de Pago", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(image, share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(stored.size() > 0);

        // fab2 prints: it shows a Snackbar and hands the print service a job named after the sale.
        r.findViewById(R.id.fab2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(PagosTest.find(r.getWindow().getDecorView(), "Se presionó el FAB"));   // the Snackbar
        assertEquals("Recibo-1001.jpeg", Printer.job);
        assertNotNull(Printer.document);
    }

    /** The print service, which Robolectric does not have: takes the print job the app hands on. */
    @Implements(PrintManager.class)
    public static class Printer {
        /**
         * The fields are static so the test can read them after the app's call; they keep the last
         * job and are not reset between tests.
         */
        static String job;
        static PrintDocumentAdapter document;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            job = name;
            document = adapter;
            // Only the arguments are recorded; no PrintJob is returned.
            return null;
        }
    }
}

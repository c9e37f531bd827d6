/*
 * Drives the seller's login screens with Robolectric against the test server, and checks the
 * toasts, started screens, stored preferences and local encrypted database that each outcome
 * leaves. The login helper types a code, taps the button and polls until the work has settled, so
 * every assertion after it sees the final state. Tests for a successful login check Configuracion,
 * rows in the local database and the IMEI recorded on the server. Tests for a refusal check the
 * message, an emptied code field and that no database file was created. Other helpers drive the
 * reset and backup dialogs from the menu, and several tests stop the server or silence the ping to
 * reach the offline paths.
 */
package com.lorvalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** The seller's login screen (MainActivity, and Login started with the extra "code"): login, reset, backup. */
public class LoginTest extends StandInTest {

    /** Types the code and taps the login button; waits until the button shows again or a screen was opened. */
    private static void login(Activity a, String code) throws InterruptedException {
        ((EditText) a.findViewById(R.id.username)).setText(code);
        View button = a.findViewById(R.id.btlogin);
        button.performClick();
        // A refusal leaves the screen open and shows the button again, while a success opens
        // another screen and finishes this one. The wait therefore ends on either outcome instead
        // of timing out.
        await(() -> button.getVisibility() == View.VISIBLE || a.isFinishing());
    }

    /**
     * Logs in once on a fresh main screen so the local data gets written, and asserts that home
     * was opened. It returns a second fresh main screen because the first one has already handed
     * over to home.
     */
    private static MainActivity loggedIn(String code) throws InterruptedException {
        MainActivity main = start(MainActivity.class, new Intent());
        login(main, code);
        assertEquals(HomeActivityOff.class.getName(), started(main).getComponent().getClassName());
        return start(MainActivity.class, new Intent());
    }

    /** The number of rows of a query on smartpay.db. */
    private int count(String select, String... args) {
        // Opens the same encrypted file the app writes, using its key. Because this call creates
        // the file when it is missing, the tests check exists() before they make any count.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("smartpay.db"), "admin2015*", null);
        Cursor c = db.rawQuery(select, args);
        int n = c.getCount();
        c.close();
        db.close();
        return n;
    }

    /** Opens the menu item, types the code in its dialog and taps its positive button. */
    private static void menuDialog(Activity main, int item, String code) {
        // The menu item is chosen by position: these tests use 0 for the reset and 1 for the
        // backup upload.
        shadowOf(main).clickMenuItem(item);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click handler posted, so the toast exists
        // before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onlineLoginOfANewVendorFillsTheDatabaseAndOpensHome() throws Exception {
        // Vendor 7 starts with an empty device field. After the login, the last assertion finds
        // the test IMEI in the server's row.
        vendor("4321", 7, 30, "A", "");
        MainActivity main = start(MainActivity.class, new Intent());
        // No local file exists before the login, so every row counted below was written by this
        // login.
        assertFalse(app.getDatabasePath("smartpay.db").exists());

        login(main, "4321");

        assertEquals("Inicio Sesion Correcta", toast());
        Intent home = started(main);
        assertEquals(HomeActivityOff.class.getName(), home.getComponent().getClassName());
        assertEquals("access", home.getStringExtra("mensaje"));
        Configuracion conf = new Configuracion(app);
        assertEquals("7", conf.getCodigo());
        assertEquals("4321", conf.getClave());
        assertEquals(1, count("select * from gen_usuario where usua_idvend=7 and usua_clave='4321'"));
        // The balance row must be open ('A') and dated today in the form day(0) produces.
        assertEquals(1, count("select * from gen_saldos where sald_idvend=7 and sald_estado='A' and sald_fecha=?", day(0)));
        // sincro_clave is compared as a number, without quotes.
        assertEquals(1, count("select * from gen_sincro where sincro_idvend=7 and sincro_clave=4321"));
        assertEquals(IMEI, server.query("select usua_imei from gen_usuario where usua_idvend=7").get(0).get("usua_imei"));
    }

    @Test
    public void refusalsShowTheirTextsAndNothingIsStored() throws Exception {
        // Each seeded vendor should hit one refusal: 1111 is tied to another device, 2222 has 0 as
        // its third argument and is reported as expired, 3333 is inactive, and 4444 loses its
        // balance row on the next line. 9999 does not exist at all.
        vendor("1111", 1, 30, "A", "other-device");
        vendor("2222", 2, 0, "A", IMEI);
        vendor("3333", 3, 30, "I", IMEI);
        vendor("4444", 4, 30, "A", IMEI);
        server.sql("delete from gen_saldos where sald_idvend=4");
        MainActivity main = start(MainActivity.class, new Intent());

        for (String[] c : new String[][]{{"9999", "Codigo Incorrecto"}, {"1111", "Dispositivo no Permitido"},
                {"2222", "Su Cuenta Expiro!!"}, {"3333", "Sistema Inactivo!!"},
                {"4444", "Caja sin Apertura, Comuníquese con el Administrador !!"}}) {
            login(main, c[0]);
            // Using the code as the assertion message shows which case failed.
            assertEquals(c[0], c[1], toast());
            assertEquals("", ((EditText) main.findViewById(R.id.username)).getText().toString());
        }
        assertFalse(main.isFinishing());
        // Five refused logins must leave no local database behind.
        assertFalse(app.getDatabasePath("smartpay.db").exists());

        // With the server stopped, the same code gets the no-internet message instead of the
        // cash-box refusal, so connectivity is checked before any server answer.
        server.stop();
        login(main, "4444");
        assertEquals("Sin Acceso a Internet", toast());
    }

    @Test
    public void offlineLoginOfASyncedVendorOpensHomeWithoutTheServer() throws Exception {
        // Sets the server's dbkey before the first login, so the offline login below can hand it
        // on only from data stored locally.
        server.sql("update srv_config set conf_valor='k-77' where conf_clave='dbkey'");
        vendor("4321", 7, 30, "A", IMEI);
        MainActivity main = loggedIn("4321");
        // The online login has already stored the vendor, and stopping the server forces the
        // second login onto the offline path.
        server.stop();

        login(main, "4321");

        assertEquals("Inicio Sesion Correcta", toast());
        Intent home = started(main);
        assertEquals(HomeActivityOff.class.getName(), home.getComponent().getClassName());
        // The extra "mensaje" tells the paths apart: "access" for online and "offline" here.
        assertEquals("offline", home.getStringExtra("mensaje"));
        assertEquals("7", new Configuracion(app).getCodigo());
        assertEquals("k-77", home.getStringExtra("dbkey"));
    }

    @Test
    public void offlineLoginRefusesAnExpiredAccount() throws Exception {
        vendor("4321", 7, 30, "A", IMEI);
        MainActivity main = loggedIn("4321");
        // The local due date is set to today, and the offline login must already treat that as
        // expired.
        EgresosTest.localSql("update gen_usuario set usua_fecven=? where usua_idvend=7", day(0));
        server.stop();

        login(main, "4321");

        assertEquals("Su Cuenta Expiro!!", toast());
        assertFalse(main.isFinishing());
    }

    @Test
    public void resetDeletesOnlyTheVendorWhoseCodeIsTyped() throws Exception {
        vendor("4321", 7, 30, "A", IMEI);
        vendor("5555", 8, 30, "A", IMEI);
        loggedIn("4321");
        // Both vendors log in on the same device and share one local database, so the users table
        // ends up with two rows.
        MainActivity main = loggedIn("5555");

        // An empty code and an unknown code are each refused, and the count of 2 confirms that
        // nothing was deleted.
        menuDialog(main, 0, "");
        assertEquals("Ingrese Codigo!!!", toast());
        menuDialog(main, 0, "1234");
        assertEquals("Codigo Incorrecto!!!", toast());
        assertEquals(2, count("select * from gen_usuario"));

        // Typing 4321 removes vendor 7's user and balance rows while vendor 8, the last one logged
        // in, keeps its rows. The reset follows the typed code, not the current session.
        menuDialog(main, 0, "4321");
        assertEquals("Base de Datos Borrada Correctamente", toast());
        assertEquals(0, count("select * from gen_usuario where usua_idvend=7"));
        assertEquals(0, count("select * from gen_saldos where sald_idvend=7"));
        assertEquals(1, count("select * from gen_usuario where usua_idvend=8"));
        assertEquals(1, count("select * from gen_saldos where sald_idvend=8"));
    }

    @Test
    public void sendDatabaseUploadsTheBackupByFtp() throws Exception {
        vendor("4321", 7, 30, "A", IMEI);
        MainActivity main = loggedIn("4321");

        menuDialog(main, 1, "4321");
        // The upload finishes in the background. Waiting for either toast makes a failure show up
        // as a wrong message instead of a timeout.
        await(() -> "Archivo cargado Correctamente".equals(toast()) || "Falla en la Carga".equals(toast()));

        assertEquals("Archivo cargado Correctamente", toast());
        // The uploaded name keeps day(0) as it is, while the local backup on external storage uses
        // the same date with its dashes removed.
        File uploaded = new File(tmp.getRoot(), "ftp/smartbck7_" + day(0) + ".db");
        assertTrue(uploaded.isFile());
        File local = new File(Environment.getExternalStorageDirectory(), "smartbck7_" + day(0).replace("-", "") + ".db");
        // Equal bytes show that the server received the local backup unchanged.
        assertTrue(Arrays.equals(Files.readAllBytes(local.toPath()), Files.readAllBytes(uploaded.toPath())));
    }

    @Test
    public void loginStartedWithTheCodeLogsIn() throws Exception {
        vendor("4321", 7, 30, "A", "");
        Login login = start(Login.class, new Intent().putExtra("code", "4321"));
        // Started with the extra "code", Login fills in the field and disables it, so the test
        // only taps the button.
        assertFalse(login.findViewById(R.id.username).isEnabled());

        login.findViewById(R.id.btlogin).performClick();
        await(login::isFinishing);

        assertEquals("Inicio Sesion Correcta", toast());
        assertEquals(HomeActivityOff.class.getName(), started(login).getComponent().getClassName());
        assertEquals("7", new Configuracion(app).getCodigo());
        assertEquals(1, count("select * from gen_usuario where usua_idvend=7 and usua_clave='4321'"));
        assertEquals(1, count("select * from gen_saldos where sald_idvend=7"));
    }

    @Test
    public void aPingThatAnswersNothingShowsNoInternetWithinSeconds() throws Exception {
        vendor("4321", 7, 30, "A", IMEI);
        // With the ping silenced, each screen must give up within 10 seconds of the click.
        silentPing();
        MainActivity main = start(MainActivity.class, new Intent());
        Login login = start(Login.class, new Intent().putExtra("code", "4321"));

        for (Activity a : new Activity[]{main, login}) {
            ((EditText) a.findViewById(R.id.username)).setText("4321");
            long t = System.currentTimeMillis();
            a.findViewById(R.id.btlogin).performClick();
            // The click runs its check inside performClick, so the time measured around it bounds
            // the whole check. The class name in the message tells which screen was too slow.
            assertTrue(a.getClass().getSimpleName(), System.currentTimeMillis() - t < 10000);
            assertEquals("Sin Acceso a Internet", toast());
            assertEquals(View.VISIBLE, a.findViewById(R.id.btlogin).getVisibility());
        }
    }

    @Test
    public void aDeviceWithoutRadioOrDeviceIdLogsIn() throws Exception {
        vendor("4321", 7, 30, "A", "");
        vendor("5555", 8, 30, "A", "");
        // With a null radio version and an empty device id, the login still has to succeed, on
        // MainActivity and on Login alike.
        ShadowBuild.setRadioVersion(null);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("");

        loggedIn("4321");
        Login login = start(Login.class, new Intent().putExtra("code", "5555"));
        login.findViewById(R.id.btlogin).performClick();
        await(login::isFinishing);

        assertEquals(HomeActivityOff.class.getName(), started(login).getComponent().getClassName());
        assertEquals(1, count("select * from gen_usuario where usua_idvend=8"));
    }

    @Test
    public void aSyncReplyWithoutStatus200OrAKeyOrJsonShowsTheFailureAndTheButton() throws Exception {
        vendor("4321", 7, 30, "A", IMEI);
        // These fields form a successful sync answer that carries the app's own version string.
        // Each reply below therefore fails only for its own defect.
        String row = "\"idusuario\":\"7\",\"Mensaje\":\"access\",\"mensajeadmin\":\"\",\"aplicar\":\"N\",\"version\":\""
                + app.getString(R.string.version) + "\"";
        // A one-element array lets the handler lambda read the reply the loop sets before each
        // login.
        final String[] reply = new String[1];
        // Port 0 makes the system pick a free loopback port, and the URL is built from the actual
        // port.
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", ex -> {
            byte[] body = reply[0].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        web.start();
        new Configuracion(app).setUrl("http://127.0.0.1:" + web.getAddress().getPort() + "/lorvalix");
        try {
            MainActivity main = start(MainActivity.class, new Intent());
            Login login = start(Login.class, new Intent().putExtra("code", "4321"));
            // The replies are a non-200 status, a 200 reply shaped as here, and a body that is not
            // JSON. On both screens, each must give the same failure toast, close its dialog and
            // keep the screen open.
            for (String r : new String[]{"{\"status\":\"500\",\"Registros\":[]}",
                    "{\"status\":\"200\",\"Registros\":[{" + row + "}]," + row + "}", "<html>Error</html>"}) {
                for (Activity a : new Activity[]{main, login}) {
                    reply[0] = r;
                    // The toasts are cleared so that the previous round's toast cannot satisfy the
                    // assertion.
                    ShadowToast.reset();
                    login(a, "4321");
                    assertEquals(r, "Falla en la Sincronización Intentelo de Nuevo!!", toast());
                    assertFalse(r, ShadowDialog.getLatestDialog().isShowing());
                    assertFalse(r, a.isFinishing());
                }
            }
        } finally {
            // stop(0) stops at once, and it sits in finally so the port is released even when an
            // assertion fails.
            web.stop(0);
        }
    }

    @Test
    public void sendDatabaseWithoutABalanceRowSaysTheUploadFailed() throws Exception {
        vendor("4321", 7, 30, "A", IMEI);
        MainActivity main = loggedIn("4321");
        // All local balance rows are removed after login, and the backup from either screen must
        // then report a failed upload.
        EgresosTest.localSql("delete from gen_saldos");
        Login login = start(Login.class, new Intent().putExtra("code", "4321"));

        for (Activity a : new Activity[]{main, login}) {
            ShadowToast.reset();
            menuDialog(a, 1, "4321");
            assertEquals("Falla en la Carga", toast());
        }
    }
}

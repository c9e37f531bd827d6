/*
 * Base class for Robolectric tests that run the app against a local CompanyServer. Before each
 * test it starts the server with an FTP root in a temporary folder and writes the server's URL,
 * ping page and FTP host into Configuracion. It also grants the app's runtime permissions and sets
 * the device id. After each test it stops the server. Subclasses seed server rows with server.sql
 * and vendor, drive screens with start and login, and use await to wait for work done on other
 * threads. They read results with toast and started. Every date comes from day, so seeded rows and
 * assertions agree on today.
 */
package com.lorvalix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import standin.CompanyServer;

/** Starts the company server stand-in (FTP on 21, as the app fixes it), points HMPrefs at it, sets the device. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    /**
     * Device id given to the telephony shadow; tests seed it into server user rows so the app's
     * device check matches, and compare the server's stored id against it.
     */
    protected static final String IMEI = "356938035643809";
    /**
     * JUnit creates and deletes this folder around each test, so each test's FTP root starts
     * empty; tests look for uploads under its "ftp" subfolder.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A new server per test, created in startServer and stopped in stopServer; subclasses seed and
     * query it.
     */
    protected CompanyServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The third argument is the FTP root; uploads from the app land as files under tmp/ftp.
        server = CompanyServer.start(0, 21, tmp.newFolder("ftp"));
        Configuracion conf = new Configuracion(app);
        // Url and Ping both point at this server; tests that need another reply overwrite one of
        // them afterwards (LoginActivityMonTest.answer, silentPing).
        conf.setUrl(server.url() + "/lorvalix");
        conf.setPing(server.url() + "/tester.html");
        // Only the FTP host is configurable; the port is the app's fixed 21, which is why the
        // server is started with 21.
        conf.setFtp("127.0.0.1");
        // Granting everything up front keeps permission requests from blocking the flows; a test
        // that needs a refusal denies one afterwards, as the phone-state test does.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CALL_PHONE,
                android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR);
        // The app reads its device id from TelephonyManager, so this value is what it sends at
        // login and checks against usua_imei.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Date in yyyy-MM-dd on the default calendar, shifted by whole days: day(0) is today, day(-30)
     * thirty days back, day(30) thirty days ahead.
     */
    protected static String day(int fromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, fromToday);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /** A vendor on the server: code, id, expiry in days from today, state, device; with an open cash day. */
    protected void vendor(String code, int idvend, int expiresIn, String estado, String imei) {
        // Positional values fill usua_idusua and usua_idvend with the id, then name, password,
        // device, expiry and state; e.g. vendor("1234", 7, 30, "A", IMEI) gives "Vendedor 7",
        // usua_max 1000000 and usua_aplicar 'N', which later arrive in screens' extras as "max"
        // and "aplicar".
        server.sql("insert into gen_usuario (usua_idusua, usua_idvend, usua_saldoi, usua_max, usua_idempr, usua_nombre,"
                + " usua_clave, usua_imei, usua_fecven, usua_estado, usua_aplicar, usua_aplazar, usua_gps, usua_tipoint,"
                + " usua_inter, usua_poli, usua_tipop, usua_valor, usua_nronop, usua_fechap, usua_validadoc,"
                + " usua_updatemovil, usua_log, usua_dir, usua_ventmax, usua_movil, usua_gastos, usua_gastmax,"
                + " usua_numcuotas, usua_sancuo, usua_maxcuotas, usua_wifi, usua_frecue, usua_delcuotas, usua_info,"
                + " usua_sigdia, usua_contcons, usua_cliencons, usua_ventcons, usua_cuotcons, usua_print, usua_online,"
                + " usua_ingr, usua_ingrmax, usua_paises, usua_valida, usua_cuotdia, usua_maxcuotdia) values (?,?,100000,"
                + "1000000,1,?,?,?,?,?,'N','N','N','1','20','N','N','0','0','','N','N','S','N','N','3001234567','S',"
                + "'100000','30','N',60,'N','D','N','N','N',1,1,1,1,'N','N','S','100000','N','N','N',0)",
                idvend, idvend, "Vendedor " + idvend, code, imei, day(expiresIn), estado);
        // Balance row id is idvend * 10 (vendor 7 gives 70, the sald_idsald used in ValidaTest),
        // dated today so the vendor has a cash day open now.
        server.sql("insert into gen_saldos values (?,'100000',?,?,'A','','100000','','08:00:00')",
                idvend * 10, idvend, day(0));
    }

    /** Points the Ping setting at a host that accepts and answers nothing, closing each connection after 15 s. */
    protected void silentPing() throws IOException {
        // Port 0 lets the OS choose a free port; binding to loopback keeps it local.
        final ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Each accepted connection gets its own sleeper that holds it open for 15 s without
        // writing, so a client waits for a reply that never comes while the loop keeps accepting.
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    final Socket s = silent.accept();
                    new Thread(() -> { try { Thread.sleep(15000); s.close(); } catch (Exception ignored) { } }).start();
                }
            } catch (IOException ignored) { }
        });
        // Daemon, so the endless accept loop cannot keep the test JVM alive.
        t.setDaemon(true);
        t.start();
        // Only Ping changes; Url still points at the company server.
        new Configuracion(app).setPing("http://127.0.0.1:" + silent.getLocalPort() + "/tester.html");
    }

    /** Runs the main looper until the condition holds (the app's Volley, AsyncTask and FTP work runs on threads). */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // Deadline of 30 s for the whole wait.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling the main looper runs callbacks that background threads posted to it, such as
            // toasts and screen starts; the sleep gives those threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The text of the latest toast, plain or with the app's toast_layout. */
    protected static String toast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) return null;
        View v = t.getView();
        // A toast with a custom view has its text in that view's R.id.text; a plain toast has no
        // view, so the shadow's recorded text is used.
        return v == null ? ShadowToast.getTextOfLatestToast() : ((TextView) v.findViewById(R.id.text)).getText().toString();
    }

    /** Logs in online with the code through MainActivity; returns the intent it opened HomeActivityOff with. */
    protected static Intent login(String code) throws InterruptedException {
        // A fresh MainActivity each call, taken through create, start and resume by start.
        final MainActivity main = start(MainActivity.class, new Intent());
        ((EditText) main.findViewById(R.id.username)).setText(code);
        main.findViewById(R.id.btlogin).performClick();
        final Intent[] home = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so intents for other screens or
        // without a component are passed over until one for HomeActivityOff appears.
        await(() -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(HomeActivityOff.class.getName())) home[0] = next;
            return home[0] != null;
        });
        return home[0];
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() moves the activity through create, start, post-create, resume and visible, so
        // its views can be clicked at once.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The activity that the given one started last, or null. */
    protected static Intent started(Activity a) {
        // The shadow removes the intent it returns, so a second call gives the next started
        // activity, or null once none are left.
        return shadowOf(a).getNextStartedActivity();
    }
}

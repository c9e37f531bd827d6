/*
 * Drives LoginActivityMon against the company server and checks what ends up in smartmon.db on the
 * device. An online login stores the supervisor, fills the vendor spinner and hides the code
 * field. Continuar then downloads the chosen vendor's route into the *Mon tables and opens
 * HomeActivityMon, and later logins work from those rows without the server. Refusals, replies
 * that are not the expected JSON, a ping host that never answers and a denied phone-state
 * permission each give a toast, with no next screen where that is checked. Menu items 1 and 2
 * empty the tables or upload the database by FTP. answer() swaps the Url for a local HttpServer
 * with a fixed reply.
 */
package monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorvalix.Configuracion;
import com.lorvalix.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** The supervisor's login: server login, vendor choice and download, offline login, and its menus. */
public class LoginActivityMonTest extends SupervisorTest {
    private HttpServer answering;

    /** Points the Url setting at a host that answers every request with this body. */
    private void answer(final String body) throws Exception {
        // Stops any earlier server first, so each call leaves exactly one running, on a new free
        // port.
        stopAnswering();
        answering = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        answering.createContext("/", ex -> {
            // The length is taken from the UTF-8 bytes, not from the string, so the header matches
            // what is written.
            byte[] b = body.getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            // Status is 200 for every body, so only the body's content decides whether the app
            // accepts the reply.
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        answering.start();
        // Only Url changes; Ping still reaches the company server, so the app sees a network and
        // sends its request here.
        new Configuracion(app).setUrl("http://127.0.0.1:" + answering.getAddress().getPort() + "/lorvalix");
    }

    @After
    public void stopAnswering() {
        // answer() also calls this, and tests that never called answer leave the field null.
        if (answering != null) answering.stop(0);
    }

    @Test
    public void loginListsTheVendorsAndContinuarDownloadsTheChosenOne() throws Exception {
        route();
        LoginActivityMon login = openLogin();

        enter(login, "super", "clave1");

        assertEquals("Inicio Sesion Correcta", toast());
        Spinner vendedores = (Spinner) login.findViewById(R.id.vendedores);
        assertEquals(3, vendedores.getCount());
        assertEquals("Seleccione...", vendedores.getItemAtPosition(0));
        assertEquals("7->Vendedor 7", vendedores.getItemAtPosition(1));
        assertEquals("8->Vendedor 8", vendedores.getItemAtPosition(2));
        assertEquals(View.GONE, login.findViewById(R.id.username).getVisibility());
        // The supervisor's row has no vendor id, and its stored password equals md5 of the typed
        // one.
        assertEquals(1, count("select * from gen_usuarioMon where usua_idvend is null and usua_idusua=50 and usua_codigo='super' and usua_clave=?", md5("clave1")));
        assertEquals(2, count("select * from gen_vendedoresMon where vend_idusua=50"));
        // After the login, the server's row for user 50 holds this device's id.
        assertEquals(IMEI, server.query("select usua_imei from gen_usuario where usua_idusua=50").get(0).get("usua_imei"));

        // Position 0 is the "Seleccione..." placeholder, which Continuar refuses.
        continuar(login, 0);
        assertEquals("Seleccione un Vendedor!!!", toast());

        // Position 1 is vendor 7; vendor 8 is never downloaded, as the last count shows.
        continuar(login, 1);

        Intent home = started(login);
        assertEquals(HomeActivityMon.class.getName(), home.getComponent().getClassName());
        assertEquals("access", home.getStringExtra("mensaje"));
        assertEquals("7->Vendedor 7", home.getStringExtra("vendedor"));
        // Continuar stores the chosen vendor's code, its user row (password '1234') and its
        // clients, sales, paid instalments, today's balance row and reviews.
        assertEquals("7", new Configuracion(app).getCodigo());
        assertEquals(1, count("select * from gen_usuarioMon where usua_idvend=7 and usua_clave='1234'"));
        assertEquals(1, count("select * from gen_sincroMon where sincro_idvend=7 and sincronizacion='S'"));
        assertEquals(3, count("select * from gen_clientesMon where clien_idvend=7"));
        assertEquals(3, count("select * from gen_ventasMon where vent_idvend=7"));
        assertEquals(2, count("select * from gen_cuotasMon where cuot_idvend=7 and cuot_modifi='N'"));
        assertEquals(1, count("select * from gen_saldosMon where sald_idvend=7 and sald_fecha=?", day(0)));
        assertEquals(2, count("select * from gen_monitorMon where moni_idvend=7 and moni_modifi='N' and moni_sincro='S'"));
        assertEquals(0, count("select * from gen_usuarioMon where usua_idvend=8"));
    }

    @Test
    public void continuarForAVendorNoLongerAssignedIsRefused() throws Exception {
        route();
        LoginActivityMon login = openLogin();
        enter(login, "super", "clave1");
        // The assignment is removed after the spinner was filled, so the refusal comes from the
        // server's check when Continuar runs.
        server.sql("delete from gen_vendedores where vend_idvend=8");

        continuar(login, 2);

        assertEquals("Falla en la Sincronización Intentelo de Nuevo!!", toast());
        assertNull(started(login));
        // After a refused download no vendor row and no sale is stored.
        assertEquals(0, count("select * from gen_usuarioMon where usua_idvend is not null"));
        assertEquals(0, count("select * from gen_ventasMon"));
    }

    @Test
    public void refusalsShowTheirTextsAndStoreNothing() throws Exception {
        // Accounts on another device, expiring today (0 days), inactive and valid; vendor code
        // 1234 also exists, yet the supervisor login answers it with "Codigo Incorrecto".
        supervisor(51, "otro", "x1", 30, "A", "other-device");
        supervisor(52, "vencido", "x2", 0, "A", IMEI);
        supervisor(53, "inactivo", "x3", 30, "I", IMEI);
        supervisor(54, "super", "clave1", 30, "A", IMEI);
        vendor("1234", 7, 30, "A", IMEI);
        LoginActivityMon login = openLogin();

        for (String[] c : new String[][]{{"super", "mala", "Codigo Incorrecto"}, {"nadie", "clave1", "Codigo Incorrecto"},
                {"1234", "1234", "Codigo Incorrecto"}, {"otro", "x1", "Dispositivo no Permitido"},
                {"vencido", "x2", "Su Cuenta Expiro!!"}, {"inactivo", "x3", "Sistema Inactivo!!"}}) {
            enter(login, c[0], c[1]);
            assertEquals(c[0], c[2], toast());
            // Each refusal empties the password field.
            assertEquals("", ((EditText) login.findViewById(R.id.password)).getText().toString());
        }
        assertNull(started(login));
        // A refused online login does not create the device database.
        assertFalse(app.getDatabasePath("smartmon.db").exists());

        // With the server down and nothing stored, the login has no local account to fall back on.
        server.stop();
        enter(login, "super", "clave1");
        assertEquals("Sin Acceso a Internet", toast());
    }

    @Test
    public void onTheDeviceTheSupervisorGetsItsVendorListAndALoadedVendorOpensWithoutTheServer() throws Exception {
        route();
        server.sql("update srv_config set conf_valor='k-77' where conf_clave='dbkey'");
        // The first login stores the supervisor; the second one, on a new screen, still shows the
        // spinner with both vendors before any vendor is loaded.
        enter(openLogin(), "super", "clave1");
        LoginActivityMon login = openLogin();

        enter(login, "super", "clave1");

        Spinner vendedores = (Spinner) login.findViewById(R.id.vendedores);
        assertEquals(View.VISIBLE, vendedores.getVisibility());
        assertEquals("8->Vendedor 8", vendedores.getItemAtPosition(2));
        continuar(login, 1);
        assertEquals(HomeActivityMon.class.getName(), started(login).getComponent().getClassName());

        // With the code cleared and the server stopped, the offline login opens HomeActivityMon
        // directly and sets the code back to 7, the vendor loaded earlier.
        new Configuracion(app).setCodigo("");
        server.stop();
        login = openLogin();
        enter(login, "super", "clave1");

        Intent home = started(login);
        assertEquals(HomeActivityMon.class.getName(), home.getComponent().getClassName());
        assertEquals("7", new Configuracion(app).getCodigo());

        login = openLogin();
        // A wrong password does not match the stored supervisor, so offline it ends as no internet
        // and opens nothing.
        enter(login, "super", "otra");
        assertEquals("Sin Acceso a Internet", toast());
        assertNull(started(login));
    }

    @Test
    public void eliminarEmptiesTheTablesSoTheNextLoginAsksTheServer() throws Exception {
        home();
        LoginActivityMon login = openLogin();

        // Menu item 1 asks for confirmation before emptying the tables.
        shadowOf(login).clickMenuItem(1);
        accept();

        assertEquals("Base de Datos Borrada Correctamente", toast());
        for (String t : new String[]{"gen_sincroMon", "gen_vendedoresMon", "gen_monitorMon", "gen_usuarioMon", "gen_clientesMon",
                "gen_ventasMon", "gen_cuotasMon", "gen_productosMon", "gen_saldosMon", "gen_documentosMon"}) {
            assertEquals(t, 0, count("select * from " + t));
        }
        // With the tables empty, the login goes to the server again and shows the spinner instead
        // of opening the home screen.
        enter(login, "super", "clave1");
        assertEquals(View.VISIBLE, login.findViewById(R.id.vendedores).getVisibility());
        assertNull(started(login));
    }

    @Test
    public void enviarUploadsTheDatabaseByFtp() throws Exception {
        home();
        LoginActivityMon login = openLogin();

        // Menu item 2 uploads smartmon.db as smartmonbck<code>_<today>.db, e.g.
        // smartmonbck7_<today>.db, and the copy must match the file byte for byte.
        shadowOf(login).clickMenuItem(2);
        accept();
        await(() -> "Archivo cargado Correctamente".equals(toast()) || "Falla en la Carga".equals(toast()));

        assertEquals("Archivo cargado Correctamente", toast());
        File uploaded = new File(tmp.getRoot(), "ftp/smartmonbck7_" + day(0) + ".db");
        assertTrue(uploaded.isFile());
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(app.getDatabasePath("smartmon.db").toPath()), Files.readAllBytes(uploaded.toPath())));
    }

    @Test
    public void offlineLoginRefusesAnExpiredInactiveOrOtherDeviceAccount() throws Exception {
        route();
        enter(openLogin(), "super", "clave1");
        server.stop();
        LoginActivityMon login = openLogin();

        // Each case first resets user 50 to valid (expiry in 30 days, this device, state A) and
        // then breaks one field, so a case never inherits the previous one; expiry today counts as
        // expired offline too.
        for (String[] c : new String[][]{{"usua_fecven='" + day(0) + "'", "Su Cuenta Expiro!!"},
                {"usua_imei='otro'", "Dispositivo no Permitido"}, {"usua_estado='I'", "Sistema Inactivo!!"}}) {
            local("update gen_usuarioMon set usua_fecven='" + day(30) + "', usua_imei='" + IMEI + "', usua_estado='A' where usua_idusua=50");
            local("update gen_usuarioMon set " + c[0] + " where usua_idusua=50");
            enter(login, "super", "clave1");
            assertEquals(c[1], toast());
            // A refused offline login keeps the vendor spinner hidden.
            assertEquals(View.GONE, login.findViewById(R.id.vendedores).getVisibility());
        }
        assertNull(started(login));
    }

    @Test
    public void withoutThePhoneStatePermissionTheLoginStillWorks() throws Exception {
        // Without READ_PHONE_STATE and with no radio version, the login still succeeds; the server
        // then stores a non-empty id other than IMEI.
        shadowOf(app).denyPermissions(android.Manifest.permission.READ_PHONE_STATE);
        org.robolectric.shadows.ShadowBuild.setRadioVersion(null);
        route();
        LoginActivityMon login = openLogin();

        enter(login, "super", "clave1");

        assertEquals("Inicio Sesion Correcta", toast());
        String imei = (String) server.query("select usua_imei from gen_usuario where usua_idusua=50").get(0).get("usua_imei");
        assertFalse(imei.isEmpty() || imei.equals(IMEI));
    }

    @Test
    public void aReplyThatIsNotTheExpectedJsonShowsTheFailureAndTheButtonAgain() throws Exception {
        route();
        LoginActivityMon login = openLogin();
        String url = new Configuracion(app).getUrl();

        // The bodies are: not JSON, JSON without status, status 500, and status 200 with a record.
        // Each must end in the failure toast with the progress dialog closed.
        for (String body : new String[]{"<html>", "{}", "{\"status\":\"500\"}", "{\"status\":\"200\",\"Registros\":[{\"Mensaje\":\"access\"}]}"}) {
            answer(body);
            enter(login, "super", "clave1");
            assertEquals(body, "Falla en la Sincronización Intentelo de Nuevo!!", toast());
            assertFalse(body, ShadowDialog.getLatestDialog().isShowing());
        }

        // The real Url lets the login fill the spinner; switching to "{}" only before Continuar
        // makes just the download fail.
        new Configuracion(app).setUrl(url);
        enter(login, "super", "clave1");
        answer("{}");
        continuar(login, 1);
        assertEquals("Falla en la Sincronización Intentelo de Nuevo!!", toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(started(login));
    }

    @Test
    public void aSilentPingLetsTheLoginReturnOffline() throws Exception {
        silentPing();
        LoginActivityMon login = openLogin();

        long start = System.currentTimeMillis();
        enter(login, "super", "clave1");

        // The ping host holds the connection for 15 s, so finishing within 10 s shows the login
        // gives up on it sooner and reports no internet.
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertEquals("Sin Acceso a Internet", toast());
    }

    @Test
    public void enviarWithoutABalanceRowSendsNothing() throws Exception {
        route();
        // Only the supervisor logged in and no vendor was downloaded, so no balance row is stored
        // locally; after Enviar the FTP root holds only v12.
        enter(openLogin(), "super", "clave1");
        LoginActivityMon login = openLogin();

        shadowOf(login).clickMenuItem(2);
        accept();

        assertFalse(login.isFinishing());
        assertEquals("[v12]", java.util.Arrays.toString(new File(tmp.getRoot(), "ftp").list()));   // only the server's folder
    }
}

/*
 * Covers the vendor's settings screen reached from the summary: the flags it shows, the refresh
 * from the server, the IMEI association request, and the behaviour with a silent ping, only a
 * third network connected, or no radio and no phone-state permission. tap() clicks a view by its
 * visible text, and parametros() logs in vendor 7 and walks Home, "Resumen" and "Parámetros".
 * imei() types a code into the association dialog and confirms it. The server and local database
 * are changed between steps to show which values come from where.
 */
package com.lorvalix;

import static com.lorvalix.ResumeTest.one;
import static com.lorvalix.ResumeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;

/** The vendor's settings (ParametrosActivity), opened by the summary's "Parámetros" button. */
public class ParametrosTest extends StandInTest {

    private static void tap(Activity a, String label) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the label, ignoring case. The
        // first match is clicked, and with no match get(0) throws and fails the test.
        a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** Logged in as vendor 7 (code 4321): Home, "Resumen", "Parámetros". */
    private ParametrosActivity parametros() throws InterruptedException {
        vendor("4321", 7, 30, "A", IMEI);
        ResumeActivityOff r = ResumeTest.resume(ResumeTest.home("4321"));
        tap(r, "Parámetros");
        Intent intent = started(r);
        assertEquals(ParametrosActivity.class.getName(), intent.getComponent().getClassName());
        return start(ParametrosActivity.class, intent);
    }

    private static void imei(ParametrosActivity p, String code) {
        tap(p, "Solicitar Asociación Imei");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the positive button posted, so its toast can be read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheSettingsAndSyncsThemWithTheServer() throws Exception {
        ParametrosActivity p = parametros();
        // These labels reflect the seeded vendor before any server change.
        assertEquals("Activo", text(p, R.id.usua_log));
        assertEquals("Inactivo", text(p, R.id.usua_gps));
        assertEquals("Inactivo", text(p, R.id.usua_ventmax));
        assertEquals("Activo (100000)", text(p, R.id.usua_gastmax));
        assertEquals("3001234567", text(p, R.id.usua_movil));
        assertEquals("Datos+Wifi", text(p, R.id.usua_wifi));
        assertEquals("Todas", text(p, R.id.usua_frecue));

        server.sql("update gen_usuario set usua_gps='S', usua_ventmax='S', usua_max=2000000, usua_sancuo='S', usua_maxcuotas=5,"
                + " usua_frecue='S' where usua_idvend=7");
        server.sql("insert into sys_codigos values (1, 7, 'K77', 'N', ?, NULL, NULL)", day(0));
        server.sql("insert into sys_ws values (2, '/ws/consulta', 7, 7, 'c', '', 'V12', 1, 7)");
        // The old local service row is expected to be replaced. After the sync exactly one row
        // remains, and its URL is the server's relative path joined to the server address.
        ResumeTest.local(app, "insert into sys_ws values (1, 'http://old', 7, 7, 'c', '', 'V12', 1, 7)");

        tap(p, "Sincronizar Configuraciones");
        // The labels update when the background sync finishes, and the gps label is the first sign
        // of it.
        await(() -> "Activo".equals(text(p, R.id.usua_gps)));

        assertEquals("Finalizando Sincronizando", toast());
        assertEquals("Activo (2000000)", text(p, R.id.usua_ventmax));
        assertEquals("Activo (5)", text(p, R.id.usua_sancuo));
        assertEquals("Solo Diario", text(p, R.id.usua_frecue));
        // The new values must also be stored in the local user row, not only shown.
        assertEquals("S 2000000 5", one(app, "select usua_gps||' '||usua_max||' '||usua_maxcuotas from gen_usuario where usua_idvend=7"));
        assertEquals("N", one(app, "select codi_usado from sys_codigos where codi_idvend=7 and codi_clave='K77'"));
        assertEquals("1", one(app, "select count(*) from sys_ws where ws_idvend=7"));
        assertEquals(server.url() + "/ws/consulta", one(app, "select ws_url from sys_ws where ws_idvend=7"));

        tap(p, "Regresar");
        Intent back = started(p);
        assertEquals(ResumeActivityOff.class.getName(), back.getComponent().getClassName());
        // Going back passes the vendor id as a string extra.
        assertEquals("7", back.getStringExtra("vend_idvend"));
    }

    @Test
    public void imeiRequestNeedsTheLoginCodeAndIsRecordedOnTheServer() throws Exception {
        ParametrosActivity p = parametros();

        imei(p, "9999");
        assertEquals("Codigo Incorrecto!!!", toast());
        // A wrong code is refused locally, and the server records nothing.
        assertEquals(0, server.query("select * from srv_autorizaciones").size());

        imei(p, "4321");
        await(() -> "Finalizando Solicitud".equals(toast()));
        assertEquals(IMEI, server.query("select auto_imei from srv_autorizaciones where auto_idvend=7").get(0).get("auto_imei"));
    }

    @Test
    public void syncGivesUpOnAPingServerThatAnswersNothing() throws Exception {
        ParametrosActivity p = parametros();
        silentPing();
        long start = System.currentTimeMillis();
        tap(p, "Sincronizar Configuraciones");
        // The screen must give up on the silent ping within 10 seconds.
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertEquals("Sin Acceso a Internet", toast());
    }

    @Test
    public void syncRunsOnADeviceConnectedByItsThirdNetwork() throws Exception {
        ParametrosActivity p = parametros();
        // Mobile and wifi are disconnected and only ethernet is connected. The sync must still
        // count the device as online and refresh gps.
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        cm.setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        server.sql("update gen_usuario set usua_gps='S' where usua_idvend=7");

        tap(p, "Sincronizar Configuraciones");
        await(() -> "Activo".equals(text(p, R.id.usua_gps)));
    }

    @Test
    public void opensWithoutRadioOrPhoneStatePermissionAndUsesTheBuiltId() throws Exception {
        // The intent is kept so the screen can be started again without walking the menus.
        Intent intent = parametros().getIntent();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("");
        // With an empty device id and a null radio version, the screen still opens.
        ShadowBuild.setRadioVersion(null);
        assertEquals("Activo", text(start(ParametrosActivity.class, intent), R.id.usua_log));

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        // With the phone-state permission denied, the request still reaches the server. The value
        // recorded there is 36 characters long instead of the test IMEI.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        ParametrosActivity p = start(ParametrosActivity.class, intent);
        assertEquals("Activo", text(p, R.id.usua_log));
        imei(p, "4321");
        await(() -> "Finalizando Solicitud".equals(toast()));
        assertEquals(36, server.query("select auto_imei from srv_autorizaciones where auto_idvend=7").get(0).get("auto_imei")
                .toString().length());
    }
}

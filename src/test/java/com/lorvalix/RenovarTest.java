/*
 * Covers creating a new credit for a client from the list: prefilled fields, each validation
 * message on save, approval codes for prices above the limit (checked locally or on the server),
 * the lookup of the document across the vendor's services and the report sent back, the live
 * instalment value with decimal commas, and the failure paths. The helpers open the screen, type
 * into fields, pick spinner positions and answer its dialogs. one() reads a single value from the
 * local database. Each test seeds through ClientesTest, may change rows on the server or locally,
 * and then reads the stored sale or server rows.
 */
package com.lorvalix;

import static com.lorvalix.ClientesTest.clientes;
import static com.lorvalix.ClientesTest.seed;
import static com.lorvalix.ClientesTest.smartpay;
import static com.lorvalix.ClientesTest.tap;
import static com.lorvalix.ClientesTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import standin.CompanyServer;

/** A new credit for a client of the list (RenovarActivityOff). */
public class RenovarTest extends StandInTest {

    /** Logs vendor 7 in and opens the renewal of its client Ana Ruiz from the client list. */
    private RenovarActivityOff renovar() throws InterruptedException {
        // Follows the client list helper with the arguments it takes, and asserts that the tap
        // opens the renewal screen.
        Intent intent = tap(clientes(), 0, 2);
        assertEquals(RenovarActivityOff.class.getName(), intent.getComponent().getClassName());
        return start(RenovarActivityOff.class, intent);
    }

    private static String text(RenovarActivityOff r, int id) {
        return ((EditText) r.findViewById(id)).getText().toString();
    }

    private static void type(RenovarActivityOff r, int id, String text) {
        ((EditText) r.findViewById(id)).setText(text);
    }

    /** Chooses a spinner's entry and lets the screen lay out (a chosen frequency shows its day spinners). */
    private static void select(RenovarActivityOff r, int id, int position) {
        ((Spinner) r.findViewById(id)).setSelection(position);
        // Setting a selection only queues the listener. Idling for a second lets it run and lets
        // the day spinners for the chosen frequency appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        // The instanceof test in the condition makes a view that is not a group return null right
        // away.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editText(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /** Types the code in the approval dialog and taps "Continuar". */
    private static void approve(String code) {
        AlertDialog d = dialog();
        // The approval dialog shows the permitted limit of $1000000.
        assertEquals("Venta Supera el Valor Permitido $1000000!!", shadowOf(d).getMessage().toString());
        // The code field is reached by walking the dialog's views, not by an id.
        editText(d.getWindow().getDecorView()).setText(code);
        // The neutral button is the one labelled "Continuar".
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps "Aceptar" in the save confirmation and waits for the screen to close. */
    private static void confirm(RenovarActivityOff r) throws InterruptedException {
        AlertDialog d = dialog();
        assertEquals("¿ Esta Seguro de Guardar el Registro ?", shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(r::isFinishing);
    }

    private String one(String select, String... args) {
        SQLiteDatabase db = smartpay(this);
        Cursor c = db.rawQuery(select, args);
        // Returns null when the query has no rows, and the tests use that to prove nothing was
        // saved.
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        db.close();
        return v;
    }

    @Test
    public void renewalIsPrefilledAndSavesTheClientAndTheNewCreditThenReturnsHome() throws Exception {
        seed(this);
        RenovarActivityOff r = renovar();
        // Every field and spinner is prefilled from the client and the client's previous sale.
        assertEquals("Ana", text(r, R.id.nombres));
        assertEquals("10203040", text(r, R.id.documento));
        assertEquals("7001", text(r, R.id.consecutivo));
        assertEquals("100000", text(r, R.id.precio));
        assertEquals("20", text(r, R.id.interes));
        assertEquals("Semanal", ((Spinner) r.findViewById(R.id.frecuencia)).getSelectedItem());
        assertEquals("Miercoles", ((Spinner) r.findViewById(R.id.rangofrecuenciasemanal)).getSelectedItem());

        type(r, R.id.precio, "120000");
        type(r, R.id.direccion, "Calle 2");
        // From the saved row, position 10 means 10 instalments.
        select(r, R.id.numcu, 10);
        r.findViewById(R.id.btguardart).performClick();
        confirm(r);

        Intent home = started(r);
        assertEquals(HomeActivityOff.class.getName(), home.getComponent().getClassName());
        assertEquals("V", home.getStringExtra("timer"));
        // The client's new address is saved and marked as modified ('S') and not yet synced ('N').
        assertEquals("Calle 2|S|N", one("select clien_direc||'|'||clien_modifi||'|'||clien_sincro from gen_clientes where clien_idclien=7001"));
        // The balance is 120000 plus 20 percent, which is 144000, to be paid in 10 instalments.
        // The end date is tomorrow and the state is 'D'.
        assertEquals("7001|2|120000|144000|10|" + day(1) + "|S|3|0|D|10|4|N|N|",
                one("select vent_idclien||'|'||vent_idprod||'|'||vent_valor||'|'||vent_saldo||'|'||vent_numcu||'|'||vent_fechaf"
                        + "||'|'||vent_frecue||'|'||vent_dia1||'|'||vent_dia2||'|'||vent_estado||'|'||vent_cuore||'|'||vent_orden"
                        + "||'|'||vent_version||'|'||vent_sincro||'|'||vent_clave from gen_ventas where vent_fecha=?", day(0)));
        // The log line names the consecutive, the client, the document and the price.
        assertEquals("Renovación de Venta consecutivo --7001 del cliente Ana Ruiz con documento 10203040 por valor $120000",
                one("select logm_descri from sys_logmovil where logm_idvend=7 and logm_admin='Renovación Ventas'"));
    }

    @Test
    public void eachCheckOfGuardarStopsTheSaveWithItsMessage() throws Exception {
        seed(this);
        // Turning on document validation and the address requirement lets those checks stop the
        // save.
        server.sql("update gen_usuario set usua_validadoc='S', usua_dir='S' where usua_idvend=7");
        RenovarActivityOff r = renovar();
        // Each step breaks one field (the weekly day of the previous sale among them), taps Guardar and mends it.
        type(r, R.id.documento, "");
        check(r, "Ingrese Documento del Cliente!!!");
        type(r, R.id.documento, "10203040");
        type(r, R.id.nombres, "");
        check(r, "Ingrese el Nombre del Cliente!!!");
        type(r, R.id.nombres, "Ana");
        // A single space counts as an empty mobile number.
        type(r, R.id.movil, " ");
        check(r, "Ingrese Movil del Cliente!!!");
        type(r, R.id.movil, "3001112233");
        type(r, R.id.direccion, "");
        check(r, "Ingrese la Dirección del Cliente!!!");
        type(r, R.id.direccion, "Calle 1");
        // Position 0 is the placeholder, so choosing it counts as no product.
        select(r, R.id.producto, 0);
        check(r, "Seleccione Producto!!!");
        select(r, R.id.producto, 1);
        type(r, R.id.precio, "");
        check(r, "Ingrese Precio del Producto!!!");
        type(r, R.id.precio, "90000");
        // Number of instalments is still unset, so this message comes next.
        check(r, "Seleccione Número de Cuotas!!!");
        select(r, R.id.numcu, 5);
        select(r, R.id.rangofrecuenciasemanal, 0);
        check(r, "Seleccione el Día de la Semana!!!");
        // Frequency 2 needs a first and a second day of the month, and frequency 3 needs one day
        // of the month.
        select(r, R.id.frecuencia, 2);
        check(r, "Seleccione el Primer Día del Mes!!!");
        select(r, R.id.rangofrecuenciaquincenali, 5);
        check(r, "Seleccione Segundo Día del Mes!!!");
        select(r, R.id.frecuencia, 3);
        check(r, "Seleccione Día del Mes!!!");
        select(r, R.id.rangofrecuenciames, 15);
        type(r, R.id.interes, "");
        check(r, "Ingrese Interes del Producto!!!");
        // A comma as decimal separator is refused at save, although the live instalment value
        // accepts it (see the decimal-comma test).
        type(r, R.id.interes, "2,5");
        check(r, "El Interes del Producto es Incorrecto!!!");
        type(r, R.id.interes, "20");

        r.findViewById(R.id.btguardart).performClick();
        assertEquals("¿ Esta Seguro de Guardar el Registro ?", shadowOf(dialog()).getMessage().toString());
        // The confirmation was never answered, so no sale exists for today.
        assertEquals(null, one("select vent_idvent from gen_ventas where vent_fecha=?", day(0)));
    }

    private static void check(RenovarActivityOff r, String message) {
        r.findViewById(R.id.btguardart).performClick();
        assertEquals(message, toast());
    }

    @Test
    public void aPriceAboveMaxNeedsAFreeApprovalCodeOfTheVendor() throws Exception {
        seed(this);
        // The price limit is turned on and logging is off, so the last assertion can expect no log
        // row.
        server.sql("update gen_usuario set usua_ventmax='S', usua_log='N' where usua_idvend=7");
        // Code 111 is already used ('S') and 222 is free.
        server.sql("insert into sys_codigos values (1,7,'111','S','',null,''),(2,7,'222','N','',null,'')");
        RenovarActivityOff r = renovar();
        type(r, R.id.precio, "1500000");
        select(r, R.id.numcu, 10);
        View guardar = r.findViewById(R.id.btguardart);

        for (String[] c : new String[][]{{"999", "Clave Incorrecta"}, {"111", "Clave Usada en Otra Venta!!"}}) {
            guardar.performClick();
            approve(c[0]);
            assertEquals(c[1], toast());
        }
        guardar.performClick();
        approve("222");
        confirm(r);

        assertEquals("222", one("select vent_clave from gen_ventas where vent_fecha=?", day(0)));
        // Saving the sale marks the accepted code as used.
        assertEquals("S", one("select codi_usado from sys_codigos where codi_clave='222'"));
        assertEquals(null, one("select logm_idlogm from sys_logmovil"));
    }

    @Test
    public void anOnlineVendorsCodeIsCheckedAndUsedUpOnTheServer() throws Exception {
        seed(this);
        // With the vendor online, the code check goes to the server.
        server.sql("update gen_usuario set usua_ventmax='S', usua_online='S' where usua_idvend=7");
        server.sql("insert into sys_codigos values (1,7,'333','N','',null,''),(2,7,'444','N','',null,'')");
        RenovarActivityOff r = renovar();
        // The server marks 333 as used after the screen has opened, while the local copy still
        // says unused. The refusal can therefore only come from the server.
        server.sql("update sys_codigos set codi_usado='S' where codi_clave='333'");
        type(r, R.id.precio, "1500000");
        select(r, R.id.numcu, 10);
        View guardar = r.findViewById(R.id.btguardart);

        guardar.performClick();
        approve("333");
        await(() -> "Clave Usada en Otra Venta!!".equals(toast()));

        guardar.performClick();
        approve("444");
        await(() -> "Venta Validada!!".equals(toast()));
        confirm(r);

        assertEquals("444", one("select vent_clave from gen_ventas where vent_fecha=?", day(0)));
        // The code used for the sale is marked as used on the server.
        assertEquals("S", server.query("select codi_usado from sys_codigos where codi_clave='444'").get(0).get("codi_usado"));
    }

    @Test
    public void theLookupFindsTheDocumentOnTheVendorsServicesAndTheReportGoesToTheMatchsService() throws Exception {
        seed(this);
        // Vendor 8 on this server has a client with the same document and one open sale.
        vendor("8888", 8, 30, "A", "");
        server.sql("insert into gen_clientes (clien_idclien, clien_nombres, clien_apellidos, clien_docume, clien_idempr, clien_idvend)"
                + " values (8001,'Ana','Ruiz Perez','10203040',1,8)");
        server.sql("insert into gen_ventas (vent_idvent, vent_idclien, vent_idvend, vent_idprod, vent_valor, vent_saldo, vent_fecha,"
                + " vent_idempr, vent_estado, vent_cuore, vent_numcu) values (8101,8001,8,1,40000,30000,?,1,'D',12,20)", day(-5));
        CompanyServer other = CompanyServer.start(0, 0, tmp.newFolder("ftp-other"));
        try {
            other.sql("insert into gen_usuario (usua_idusua, usua_idvend, usua_nombre, usua_clave, usua_estado) values (9,9,'Otra','9999','A')");
            // Vendor 7's service list points to vendor 8 on this server and vendor 9 on the second
            // server.
            server.sql("insert into sys_ws (ws_idws, ws_url, ws_idvend, ws_idvendedor, ws_clave, ws_sql, ws_vend, ws_idempr) values"
                    + " (1,'/ws/wsClientes.php',7,8,'8888','','',1), (2,?,7,9,'9999','','',1)", other.url() + "/ws/wsClientes.php");
            RenovarActivityOff r = renovar();

            // Calls the lookup directly, as the button's click handler would.
            r.validar(null);
            await(() -> dialog() != null && dialog().findViewById(R.id.tabla_valida) != null);
            TableLayout table = (TableLayout) dialog().findViewById(R.id.tabla_valida);
            assertEquals(15, table.getChildCount());
            // The first five rows show the client's name in upper case, the price and date, the
            // balance with its remaining instalments, the vendor, and the report button.
            assertEquals("ANA RUIZ PEREZ\nValor/Fecha\n40000 (" + day(-5) + ")\nSaldo/C. Restantes\n30000 (12)\nVendedor\nVENDEDOR 8\n\n Reportar\n",
                    texts(table.getChildAt(0)) + texts(table.getChildAt(1)) + texts(table.getChildAt(2)) + texts(table.getChildAt(3))
                            + texts(table.getChildAt(4)));

            ((TableRow) table.getChildAt(4)).getChildAt(1).performClick();
            AlertDialog report = dialog();
            ((EditText) report.findViewById(R.id.observaciones)).setText("No paga desde marzo");
            report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            await(() -> "Operación Registrada con Exito".equals(toast()) || "Error al Registrar la Venta".equals(toast()));
            assertEquals("Operación Registrada con Exito", toast());

            List<Map<String, Object>> reports = server.query("select * from srv_reportes");
            assertEquals(1, reports.size());
            assertEquals(8001L, ((Number) reports.get(0).get("repo_idclien")).longValue());
            assertEquals(8, reports.get(0).get("repo_idvend"));
            assertEquals("Vendedor 7", reports.get(0).get("repo_vendedor"));
            assertEquals("No paga desde marzo", reports.get(0).get("repo_observaciones"));
            // The report goes to the service that found the match, and the second server stays
            // empty.
            assertTrue(other.query("select * from srv_reportes").isEmpty());
        } finally {
            other.stop();
        }
    }

    @Test
    public void aDecimalCommaInPriceOrRateKeepsTheInstalmentValueLive() throws Exception {
        seed(this);
        RenovarActivityOff r = renovar();
        type(r, R.id.precio, "100000,5");
        type(r, R.id.interes, "10");
        select(r, R.id.numcu, 10);
        type(r, R.id.interes, "2,5");
        select(r, R.id.numcu, 5);
        type(r, R.id.precio, "100000");
        // The comma is read as a decimal point. With 2,5 percent, 100000 × 1.025 / 5 = 20500.
        assertEquals("$ 20500.0", ((TextView) r.findViewById(R.id.vrcuota)).getText().toString());
    }

    @Test
    public void theLookupSeesAConnectedNetworkListedAfterTheFirstTwo() throws Exception {
        seed(this);
        RenovarActivityOff r = renovar();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        int[] types = {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET};
        // Only ethernet, the third type, is connected.
        for (int type : types) {
            boolean on = type == ConnectivityManager.TYPE_ETHERNET;
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
        r.validar(null);
        // This message shows that the lookup counted the device as online and went on to its
        // permission check.
        assertEquals("Sin permiso de Consulta!!", toast());
    }

    @Test
    public void aSilentPingHostLeavesTheLookupOfflineWithinSeconds() throws Exception {
        seed(this);
        RenovarActivityOff r = renovar();
        silentPing();
        long start = System.currentTimeMillis();
        r.validar(null);
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertEquals("Sin Acceso a Internet", toast());
    }

    @Test
    public void withoutAnActiveCashDayTheSaveFailsAndTheScreenStays() throws Exception {
        seed(this);
        RenovarActivityOff r = renovar();
        SQLiteDatabase db = smartpay(this);
        // Closing the cash day locally ('C') leaves no active day to record the sale against.
        db.execSQL("update gen_saldos set sald_estado='C'");
        db.close();
        select(r, R.id.numcu, 10);
        r.findViewById(R.id.btguardart).performClick();
        // Accepts the save confirmation.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> r.isFinishing() || "Error al Registrar la Venta".equals(toast()));
        assertEquals("Error al Registrar la Venta", toast());
        assertFalse(r.isFinishing());
        assertEquals(View.VISIBLE, r.findViewById(R.id.btguardart).getVisibility());
        // The failed save leaves the screen open with its button, and writes no sale.
        assertEquals(null, one("select vent_idvent from gen_ventas where vent_fecha=?", day(0)));
    }

    @Test
    public void aRenewalWithoutAFixDoesNotTakeTheCoordinatesOfTheScreenBefore() throws Exception {
        seed(this);
        server.sql("update gen_usuario set usua_gps='S' where usua_idvend=7");
        Intent intent = tap(clientes(), 0, 2);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(4.6);
        fix.setLongitude(-74.1);
        fix.setTime(System.currentTimeMillis());
        // The first screen receives a fix, and then both providers are turned off.
        shadowOf(lm).simulateLocation(fix);
        start(RenovarActivityOff.class, intent);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        // The second screen has no fix of its own and must save 0.0 for both coordinates, not the
        // fix seen before.
        RenovarActivityOff r = start(RenovarActivityOff.class, intent);
        select(r, R.id.numcu, 10);
        r.findViewById(R.id.btguardart).performClick();
        confirm(r);
        assertEquals("0.0|0.0", one("select vent_lat||'|'||vent_lon from gen_ventas where vent_fecha=?", day(0)));
    }
}

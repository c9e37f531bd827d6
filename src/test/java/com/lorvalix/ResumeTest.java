/*
 * Robolectric tests of the day's summary screen, opened from the home screen's menu item 7. The
 * helpers seed the company server with vendor 7's route and write payments, sales and bookkeeping
 * rows into the phone's encrypted SQLCipher database, always after home() has logged in. Each test
 * then opens the summary, waits for its date field to fill, and either checks the figures and the
 * sync switch, runs the two-step bulk no-payment action, or closes the day. The close tests check
 * what reached the server, what the phone kept, and the '&'-joined answer handed to
 * ValidaActivity.
 */
package com.lorvalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigDecimal;
import java.util.Map;

import standin.CompanyServer;

/** The day's summary (ResumeActivityOff, from HomeActivityOff's menu): figures, sync switch, bulk no-pay, the close. */
public class ResumeTest extends StandInTest {

    // ------------------------------------------------------------ helpers, also used by ValidaTest and ParametrosTest

    /** Vendor 7's route on the server: clients 701 and 702, each with a daily sale (7001, 7002) due today. */
    static void route(CompanyServer server) {
        // Sale ids are derived from these client ids, and later tests query 7001 and 7002
        // directly, so the two ids must stay as they are.
        for (long c : new long[]{701, 702}) {
            server.sql("insert into gen_clientes (clien_idclien, clien_nombres, clien_apellidos, clien_docume, clien_idempr,"
                    + " clien_direc, clien_email, clien_telefo, clien_movil, clien_idvend, clien_version, clien_modifi,"
                    + " clien_sincro, clien_cons) values (?, 'Cliente', ?, ?, 1, 'Calle 1', '', '', '3001', 7, 'V', 'N', 'S', 1)",
                    c, "N" + c, "D" + c);
            // The id is the client id plus 6300, so client 701 gets sale 7001 and 702 gets 7002;
            // frequency "D" with dia1 0 makes both due today.
            sale(server, c + 6300, c, "D", 0);
        }
    }

    /** A sale of 10000 at 20% in 12 instalments of 1000, made ten days ago, of the given frequency. */
    static void sale(CompanyServer server, long id, long client, String frecue, int dia1) {
        // A valor of 10000 and a saldo of 12000 over 12 instalments gives 12000 / 12 = 1000 per
        // instalment. That is the 1000 paid() records, and for two sales the $2,000.00 expected
        // collection.
        server.sql("insert into gen_ventas (vent_idvent, vent_idclien, vent_idvend, vent_idprod, vent_valor, vent_saldo,"
                + " vent_sancion, vent_fecha, vent_inter, vent_numcu, vent_fechaf, vent_fechafc, vent_fechanop, vent_fechaant,"
                + " vent_tipo, vent_observ, vent_idempr, vent_frecue, vent_dia1, vent_dia2, vent_estado, vent_cuore, vent_fechac,"
                + " vent_hora, vent_lat, vent_lon, vent_orden, vent_show, vent_version, vent_modifi, vent_sincro, vent_cons,"
                + " vent_clave) values (?, ?, 7, 1, 10000, 12000, 0, ?, 20, 12, ?, '', '', '', 'C', '', 1, ?, ?, 0, 'D', 12,"
                + " '', '08:00:00', '0.0', '0.0', 1, 0, 'V', 'N', 'S', 1, '')", id, client, day(-10), day(-9), frecue, dia1);
    }

    /** Logs in with the code through the launcher and opens the home screen with the extras the login passes. */
    static HomeActivityOff home(String code) throws InterruptedException {
        return start(HomeActivityOff.class, login(code));
    }

    /** Vendor 7's route, logged in at home, with its two sales paid today on the phone (1000 each). */
    private HomeActivityOff paidRoute() throws InterruptedException {
        // Server rows must exist before home() logs in; the two payments are written on the phone
        // only after the login.
        vendor("4321", 7, 30, "A", IMEI);
        route(server);
        HomeActivityOff home = home("4321");
        paid(app, 9001, 7001, 1000);
        paid(app, 9002, 7002, 1000);
        return home;
    }

    /** Home's menu item "Resumen"; waits for the summary to load. */
    static ResumeActivityOff resume(HomeActivityOff home) throws InterruptedException {
        // Robolectric records the started intent instead of launching it, so the summary is
        // started by hand from home's last started intent.
        shadowOf(home).clickMenuItem(7);
        return loaded(start(ResumeActivityOff.class, started(home)));
    }

    static ResumeActivityOff loaded(ResumeActivityOff r) throws InterruptedException {
        // The date field is filled only once loading finishes, so an empty text means the summary
        // is still loading.
        await(() -> text(r, R.id.fecha).length() > 0);
        return r;
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static SQLiteDatabase smartpay(Context c) {
        // Each call opens its own handle; local() and one() close it before returning.
        return SQLiteDatabase.openOrCreateDatabase(c.getDatabasePath("smartpay.db"), "admin2015*", null);
    }

    /** Runs a statement on the phone's database; each ? takes the next value, quoted when it is a String. */
    static void local(Context c, String sql, Object... args) {
        // Placeholders are replaced left to right as text, and strings are wrapped in quotes
        // exactly as given. Text that needs an apostrophe is therefore written straight into the
        // SQL with doubled quotes, as the last test does.
        for (Object a : args) sql = sql.replaceFirst("\\?", a == null ? "NULL" : a instanceof String ? "'" + a + "'" : a.toString());
        SQLiteDatabase db = smartpay(c);
        db.execSQL(sql);
        db.close();
    }

    static String one(Context c, String select, String... args) {
        SQLiteDatabase db = smartpay(c);
        Cursor cur = db.rawQuery(select, args);
        // Only the first column of the first row is returned, as a string; with no row the result
        // is null, while count queries always return a number string.
        String v = cur.moveToFirst() ? cur.getString(0) : null;
        cur.close();
        db.close();
        return v;
    }

    /** A payment made today on the phone, as CuotaActivityOff writes it. */
    static void paid(Context c, long id, long sale, int valor) {
        // The insert is positional, so it follows gen_cuotas' column order; the id is also reused
        // as the last column.
        local(c, "insert into gen_cuotas VALUES(?,?,1,?,?,'P','C','pago','10:00:00','0.0','0.0',7,'N','N','N',?)",
                id, sale, valor, day(0), id);
    }

    /** A new client (703) with a new sale of 5000 (7003) made today on the phone, first instalment tomorrow. */
    static void newSale(Context c) {
        // Version, modifi and sincro are 'N' here, unlike the route's server rows written with
        // 'V', 'N', 'S'.
        local(c, "insert into gen_clientes (clien_idclien, clien_nombres, clien_apellidos, clien_docume, clien_idempr,"
                + " clien_direc, clien_email, clien_telefo, clien_movil, clien_idvend, clien_version, clien_modifi, clien_sincro,"
                + " clien_fecha, clien_hora, clien_cons) values (703, 'Nuevo', 'Cliente', 'D703', 1, 'Calle 3', '', '', '3003', 7,"
                + " 'N', 'N', 'N', ?, '09:00:00', 2)", day(0));
        // Its value of 5000 is the summary's $5,000.00 in sales and the 5000 in the close answer.
        local(c, "insert into gen_ventas (vent_idvent, vent_idclien, vent_idvend, vent_idprod, vent_valor, vent_saldo, vent_sancion,"
                + " vent_fecha, vent_inter, vent_numcu, vent_fechaf, vent_fechafc, vent_fechanop, vent_fechaant, vent_tipo, vent_observ,"
                + " vent_idempr, vent_frecue, vent_dia1, vent_dia2, vent_estado, vent_cuore, vent_fechac, vent_hora, vent_lat, vent_lon,"
                + " vent_orden, vent_show, vent_version, vent_modifi, vent_sincro, vent_cons, vent_clave) values (7003, 703, 7, 1, 5000,"
                + " 6000, 0, ?, 20, 12, ?, '', '', '', 'C', '', 1, 'D', 0, 0, 'D', 12, '', '09:00:00', '0.0', '0.0', 3, 0, 'N', 'N', 'N',"
                + " 2, '')", day(0), day(1));
    }

    /** An expense (cont_idgast) or an income (cont_idingr) entered today on the phone. */
    static void cont(Context c, long id, Integer gasto, Integer ingreso, int valor) {
        // Callers pass exactly one of gasto and ingreso, and the other becomes SQL NULL. In the
        // summary test, gasto 3 shows under gastos and gasto 11 under retiros.
        local(c, "insert into gen_contabilidad VALUES(?,7,?,?,?,'mov',?,'',1,'N','N','N',?)", id, ingreso, gasto, valor, day(0), id);
    }

    /** "Cerrar Día": the close dialog, "Correcto" as given, "Cerrar"; waits until the screen leaves or answers. */
    static void close(ResumeActivityOff r, boolean correcto) throws InterruptedException {
        r.findViewById(R.id.btcerrar).performClick();
        // The close button opens this form, which is the latest dialog at this point.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.observaciones)).setText("sin novedad");
        ((RadioButton) dialog.findViewById(R.id.cbok)).setChecked(correcto);
        // The positive button sends the close.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // && binds tighter than ||, so the wait ends when the screen finishes, or when another
        // dialog appears that is not the progress dialog shown while sending.
        await(() -> r.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != dialog
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
    }

    /** Taps a button of the latest dialog and runs its click, which the dialog posts to the main looper. */
    static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // The click handler is posted to the main looper, so without idling it would never run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String latestMessage() {
        // Gives the message of whatever dialog the last action left on top.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    // ------------------------------------------------------------ tests

    @Test
    public void summaryShowsTheDaysFiguresAndTheSwitchSetsTheSyncFlag() throws Exception {
        vendor("4321", 7, 30, "A", IMEI);
        route(server);
        HomeActivityOff home = home("4321");
        // Only sale 7001 is paid, so one of the two due sales is collected.
        paid(app, 9001, 7001, 1000);
        newSale(app);
        cont(app, 8001, 3, null, 500);
        cont(app, 8002, 11, null, 2000);
        cont(app, 8003, null, 1, 300);

        // The summary counts 3 clients (the two route clients plus the new 703) and 1 new client.
        ResumeActivityOff r = resume(home);

        assertEquals("Vendedor : Vendedor 7", text(r, R.id.txttitulo));
        assertEquals(day(0), text(r, R.id.fecha));
        assertEquals("3", text(r, R.id.totclientes));
        assertEquals("1", text(r, R.id.nuevos));
        assertEquals("1/2 Adicionales: 0", text(r, R.id.verificados));
        assertEquals("$100,000.00", text(r, R.id.saldoi));
        // Two sales due at 1000 each give 2000 expected; the 1000 collected is 1000 / 2000 =
        // 50.0%.
        assertEquals("$2,000.00 (100%)", text(r, R.id.recaudoesperado));
        assertEquals("$1,000.00 (50.0%)", text(r, R.id.recaudo));
        assertEquals("$5,000.00", text(r, R.id.ventas));
        assertEquals("$500.00", text(r, R.id.gastos));
        assertEquals("$2,000.00", text(r, R.id.retiros));
        assertEquals("$300.00", text(r, R.id.ingresos));
        // 100000 + 1000 collected − 5000 sales − 500 expenses − 2000 withdrawals + 300 income =
        // 93800.
        assertEquals("$93,800.00", text(r, R.id.saldoa));
        // The close button is hidden with one of two sales unpaid; in the close test, with both
        // paid, it is visible.
        assertEquals(View.GONE, r.findViewById(R.id.btcerrar).getVisibility());
        // The bulk button stays hidden because usua_aplicar is not set to 'S' here, unlike in the
        // aplicar tests.
        assertEquals(View.GONE, r.findViewById(R.id.btaplica).getVisibility());

        Switch sw = (Switch) r.findViewById(R.id.swsincro);
        assertTrue(sw.isChecked());
        // Each toggle writes the vendor's gen_sincro flag at once, 'N' when off and 'S' when on.
        sw.setChecked(false);
        assertEquals("N", one(app, "select sincronizacion from gen_sincro where sincro_idvend=7"));
        sw.setChecked(true);
        assertEquals("S", one(app, "select sincronizacion from gen_sincro where sincro_idvend=7"));
    }

    @Test
    public void aplicarNoPagosGivesTheDaysUnpaidSalesAZeroNoPayment() throws Exception {
        vendor("4321", 7, 30, "A", IMEI);
        // usua_aplicar 'S' is what shows the bulk no-payment button.
        server.sql("update gen_usuario set usua_aplicar='S' where usua_idvend=7");
        route(server);
        HomeActivityOff home = home("4321");
        paid(app, 9001, 7001, 1000);
        ResumeActivityOff r = resume(home);

        r.findViewById(R.id.btaplica).performClick();
        assertEquals("¿ Esta Seguro de Cancelar Pagos al resto de cobros del Día ?", latestMessage());
        // The first confirmation asks whether to proceed; its positive button leads to the second.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Esta Operación Afectara Todos los Cobros restantes del Dia !!!", latestMessage());
        // In the second dialog the positive button applies no-payments, while the neutral button
        // postpones instead (next test).
        press(DialogInterface.BUTTON_POSITIVE);
        await(r::isFinishing);

        assertEquals("Pagos cancelados correctamente", toast());
        assertEquals(HomeActivityOff.class.getName(), started(r).getComponent().getClassName());
        // Unpaid sale 7002 gets a row of type N, value 0, note "Operacion Masiva" and version N.
        // Paid sale 7001 keeps only its one payment, and the operation logs one "Cuotas Masivo"
        // row.
        assertEquals("N 0 Operacion Masiva N", one(app, "select cuot_tipo||' '||cuot_valor||' '||cuot_observ||' '||cuot_version"
                + " from gen_cuotas where cuot_idvent=7002 and cuot_fecha=?", day(0)));
        assertEquals("1", one(app, "select count(*) from gen_cuotas where cuot_idvent=7001"));
        assertEquals("1", one(app, "select count(*) from sys_logmovil where logm_admin='Cuotas Masivo'"));
    }

    @Test
    public void aplazarCobrosAlsoTakesASaleWhoseLastInstalmentWasPostponed() throws Exception {
        vendor("4321", 7, 30, "A", IMEI);
        server.sql("update gen_usuario set usua_aplicar='S' where usua_idvend=7");
        route(server);
        // Tomorrow's weekday wraps Sunday to Monday: with today 7, 7 % 7 + 1 = 1; with today 3 it
        // is 4.
        int today = RouteFixture.weekday(0);   // the app's weekday: Monday 1 .. Sunday 7
        sale(server, 7004, 701, "S", today % 7 + 1);   // weekly, on tomorrow's weekday
        // Yesterday's instalment of sale 7004 was postponed (type 'A'), although the weekly sale
        // is not due today.
        server.sql("insert into gen_cuotas values (9100, 7004, 1, 0, ?, 'P', 'A', 'aplazada', '10:00:00', '0.0', '0.0', 7,"
                + " 'V', 'N', 'S', 1, 'N')", day(-1));
        HomeActivityOff home = home("4321");
        paid(app, 9001, 7001, 1000);
        ResumeActivityOff r = resume(home);

        r.findViewById(R.id.btaplica).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // The neutral answer postpones, so the rows are written as type 'A' rather than 'N'.
        press(DialogInterface.BUTTON_NEUTRAL);
        await(r::isFinishing);

        assertEquals("Pagos cancelados correctamente", toast());
        assertEquals("A", one(app, "select cuot_tipo from gen_cuotas where cuot_idvent=7002 and cuot_fecha=?", day(0)));
        // Sale 7004 still gets a postponed row today, because its last instalment was a
        // postponement.
        assertEquals("A", one(app, "select cuot_tipo from gen_cuotas where cuot_idvent=7004 and cuot_fecha=?", day(0)));
        assertEquals("1", one(app, "select count(*) from gen_cuotas where cuot_idvent=7001"));
    }

    @Test
    public void closeAppliesTheDayOnTheServerDeletesTheLocalRowsAndASecondLoginDownloadsThem() throws Exception {
        HomeActivityOff home = paidRoute();
        newSale(app);
        cont(app, 8001, 3, null, 500);
        ResumeActivityOff r = resume(home);
        // With both sales paid the close button is visible.
        assertEquals(View.VISIBLE, r.findViewById(R.id.btcerrar).getVisibility());

        close(r, true);

        Intent valida = started(r);
        assertEquals(ValidaActivity.class.getName(), valida.getComponent().getClassName());
        // The last figure is 100000 + 2000 collected − 5000 sales − 500 expenses = 96500.
        assertEquals("0&1&500&0&2000&5000&96500", valida.getStringExtra("respuesta"));
        assertEquals("C", valida.getStringExtra("estado"));
        // Balance row 70 is the one the server marks closed.
        assertEquals("70", valida.getStringExtra("sald_idsald"));
        assertEquals("Cierre y Sincronización Completa", toast());
        // the server applied what the phone sent and closed the day
        assertEquals(0L, server.query("select count(*) as n from sys_sincronizacion where sincro_proce<>'S'").get(0).get("n"));
        // Only the phone's two payments of 1000 are on the server for today.
        assertEquals(2000, ((BigDecimal) server.query("select sum(cuot_valor) as s from gen_cuotas where cuot_fecha=?", day(0)).get(0).get("s")).intValue());
        assertEquals("Nuevo", server.query("select clien_nombres from gen_clientes where clien_idclien=703").get(0).get("clien_nombres"));
        assertEquals("C", server.query("select sald_estado from gen_saldos where sald_idsald=70").get(0).get("sald_estado"));
        assertEquals("C", server.query("select cier_resultado from srv_cierres").get(0).get("cier_resultado"));
        // the phone keeps nothing of the vendor but its sync flag
        assertEquals("0", one(app, "select count(*) from gen_usuario where usua_idvend=7"));
        assertEquals("0", one(app, "select count(*) from gen_cuotas"));
        assertEquals("0", one(app, "select count(*) from gen_ventas"));
        assertEquals("S", one(app, "select sincronizacion from gen_sincro where sincro_idvend=7"));

        // ValidaActivity is started by hand from the recorded intent.
        ValidaActivity v = start(ValidaActivity.class, valida);
        assertEquals("Correcta", text(v, R.id.estadovalida));
        assertEquals("Cierre y Sincronización Correcta", latestMessage());

        // A new active balance for tomorrow, carrying the closing 96500, lets the second login
        // proceed.
        server.sql("insert into gen_saldos values (71, '', 7, ?, 'A', '', '96500', '', '08:00:00')", day(1));
        home("4321");
        // The second login downloads the applied payment back as a server row, with version V,
        // modifi N and sincro S.
        assertEquals("V N S", one(app, "select cuot_version||' '||cuot_modifi||' '||cuot_sincro from gen_cuotas where cuot_idcuot=9001"));
        assertEquals("5000", one(app, "select vent_valor from gen_ventas where vent_idvent=7003"));
        assertEquals(day(1), one(app, "select sald_fecha from gen_saldos where sald_estado='A'"));
    }

    @Test
    public void totalsThatDifferFromTheServersAnswer2KeepEverythingAndValidaShowsBothFigures() throws Exception {
        HomeActivityOff home = paidRoute();
        // a payment the office recorded today that the phone does not have
        server.sql("insert into gen_cuotas values (9200, 7001, 2, 1000, ?, 'P', 'C', 'oficina', '11:00:00', '0.0', '0.0', 7,"
                + " 'V', 'N', 'S', 1, 'N')", day(0));
        ResumeActivityOff r = resume(home);

        // The close is sent with "Correcto" unchecked.
        close(r, false);

        Intent intent = started(r);
        assertEquals(ValidaActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Sincronización Inconsistente.", toast());
        // The server's figure is 3000, and its last figure is 100000 + 3000 = 103000.
        assertEquals("2&0&0&0&3000&0&103000", intent.getStringExtra("respuesta"));
        // On a mismatch nothing is applied: no sync rows, no phone payment, and the balance stays
        // 'A'.
        assertEquals(0L, server.query("select count(*) as n from sys_sincronizacion").get(0).get("n"));
        assertTrue(server.query("select 1 from gen_cuotas where cuot_idcuot=9001").isEmpty());
        assertEquals("A", server.query("select sald_estado from gen_saldos where sald_idsald=70").get(0).get("sald_estado"));
        // The phone keeps both of its payments, 9001 and 9002.
        assertEquals("2", one(app, "select count(*) from gen_cuotas"));

        ValidaActivity v = start(ValidaActivity.class, intent);
        assertEquals("Inconsistente", text(v, R.id.estadovalida));
        assertEquals("Error Inconsistencia de Datos en el Servidor", latestMessage());
        // The local total shows as a decimal (2000.0), the server total as sent (3000).
        assertEquals("2000.0", text(v, R.id.tatalrecaudolocal));
        assertEquals("3000", text(v, R.id.tatalrecaudoserver));
        // The back button returns to the summary.
        v.findViewById(R.id.btatrast).performClick();
        assertEquals(ResumeActivityOff.class.getName(), started(v).getComponent().getClassName());
    }

    @Test
    public void anUnknownDeviceOrADayTheOfficeClosedRefuseTheClose() throws Exception {
        HomeActivityOff home = paidRoute();
        shadowOf(home).clickMenuItem(7);
        // The intent is captured once so the summary can be reopened after each server change.
        Intent toResume = started(home);

        // A device id that no longer matches the server's refuses the close.
        server.sql("update gen_usuario set usua_imei='otro' where usua_idvend=7");
        ResumeActivityOff r = loaded(start(ResumeActivityOff.class, toResume));
        close(r, true);
        assertEquals("La Cuenta no se Reconoce, Consulte su Administrador", latestMessage());

        server.sql("update gen_usuario set usua_imei=? where usua_idvend=7", IMEI);
        // A balance already closed on the server refuses it too.
        server.sql("update gen_saldos set sald_estado='C' where sald_idsald=70");
        r = loaded(start(ResumeActivityOff.class, toResume));
        close(r, true);
        assertEquals("Sistema Cerrado por el Administrador o Información Inconsistente", latestMessage());

        // Neither refusal sends anything or deletes the phone's rows.
        assertEquals(0L, server.query("select count(*) as n from sys_sincronizacion").get(0).get("n"));
        assertEquals("2", one(app, "select count(*) from gen_cuotas"));
        assertEquals("1", one(app, "select count(*) from gen_usuario where usua_idvend=7"));
    }

    @Test
    public void withoutThePhonePermissionOrARadioTheSummaryStillLoads() throws Exception {
        vendor("4321", 7, 30, "A", IMEI);
        route(server);
        HomeActivityOff home = home("4321");
        shadowOf(home).clickMenuItem(7);
        Intent toResume = started(home);

        // The first load runs without the phone-state permission and with a radio version set.
        shadowOf(app).denyPermissions(android.Manifest.permission.READ_PHONE_STATE);
        ShadowBuild.setRadioVersion("1.0");
        assertEquals(day(0), text(loaded(start(ResumeActivityOff.class, toResume)), R.id.fecha));

        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        // The second load has the permission, an empty device id and no radio version.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("");
        ShadowBuild.setRadioVersion(null);
        assertEquals(day(0), text(loaded(start(ResumeActivityOff.class, toResume)), R.id.fecha));
    }

    @Test
    public void withoutTheDaysBalanceRowTheSummaryAndAplicarNoPagosSayTheyFailed() throws Exception {
        vendor("4321", 7, 30, "A", IMEI);
        server.sql("update gen_usuario set usua_aplicar='S' where usua_idvend=7");
        route(server);
        HomeActivityOff home = home("4321");
        shadowOf(home).clickMenuItem(7);
        Intent toResume = started(home);
        // The balance rows are deleted after login, so the summary load fails.
        local(app, "delete from gen_saldos");

        ResumeActivityOff r = start(ResumeActivityOff.class, toResume);
        await(() -> "Fallo la Carga de Datos".equals(toast()));
        // A failed load leaves the close button hidden.
        assertEquals(View.GONE, r.findViewById(R.id.btcerrar).getVisibility());

        r.findViewById(R.id.btaplica).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> "Fallo el Proceso de cancelación de Pagos".equals(toast()));
        // After a failed bulk run the button stays visible, so the user can retry.
        assertEquals(View.VISIBLE, r.findViewById(R.id.btaplica).getVisibility());
    }

    @Test
    public void aPingThatNeverAnswersGivesTheOfflineMessageWithinSeconds() throws Exception {
        HomeActivityOff home = paidRoute();
        ResumeActivityOff r = resume(home);
        // After silentPing(), the close goes no further than the connectivity check.
        silentPing();

        r.findViewById(R.id.btcerrar).performClick();
        // The elapsed time is measured around the confirm press, which idles the main looper.
        long start = System.currentTimeMillis();
        press(DialogInterface.BUTTON_POSITIVE);

        // The offline message has to come within 10 seconds, and the close button stays available.
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertEquals("Sin Acceso a Internet", toast());
        assertEquals(View.VISIBLE, r.findViewById(R.id.btcerrar).getVisibility());
    }

    @Test
    public void aWifiOnlyDeviceCloses() throws Exception {
        HomeActivityOff home = paidRoute();
        ResumeActivityOff r = resume(home);
        // Robolectric keeps its networks in this static map; clearing it and adding one connected
        // Wi-Fi network leaves no mobile network.
        Map<Integer, NetworkInfo> networks = ReflectionHelpers.getStaticField(ShadowConnectivityManager.class, "networkTypeToNetworkInfo");
        networks.clear();
        networks.put(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        close(r, true);

        assertEquals("Cierre y Sincronización Completa", toast());
        assertEquals(ValidaActivity.class.getName(), started(r).getComponent().getClassName());
    }

    @Test
    public void closeSendsNamesAddressesAndNotesWithQuotesAsTyped() throws Exception {
        HomeActivityOff home = paidRoute();
        newSale(app);
        cont(app, 8001, 3, null, 500);
        // Apostrophes are doubled inside the SQL literals; the server must receive them single, as
        // typed.
        local(app, "update gen_clientes set clien_nombres='D''Angelo', clien_direc='Calle 5'' Sur', clien_observ='no ''molestar'''"
                + " where clien_idclien=703");
        local(app, "update gen_clientes set clien_cnombres='O''Neil', clien_modifi='S' where clien_idclien=701");
        local(app, "update gen_ventas set vent_observ='venta de D''Angelo' where vent_idvent=7003");
        local(app, "update gen_cuotas set cuot_observ='pago de D''Angelo' where cuot_idcuot=9001");
        local(app, "update gen_contabilidad set cont_observ='taxi a lo de D''Angelo' where cont_idcont=8001");
        // A log row whose description contains an apostrophe, to check it is also sent intact.
        local(app, "insert into sys_logmovil VALUES(1,7,'Cuotas Masivo','A',?,'10:00:00','cliente D''Angelo','N')", day(0));
        ResumeActivityOff r = resume(home);

        close(r, true);

        assertEquals("Cierre y Sincronización Completa", toast());
        Map<String, Object> c = server.query("select * from gen_clientes where clien_idclien=703").get(0);
        assertEquals("D'Angelo|Calle 5' Sur|no 'molestar'", c.get("clien_nombres") + "|" + c.get("clien_direc") + "|" + c.get("clien_observ"));
        assertEquals("O'Neil", server.query("select clien_cnombres from gen_clientes where clien_idclien=701").get(0).get("clien_cnombres"));
        assertEquals("venta de D'Angelo", server.query("select vent_observ from gen_ventas where vent_idvent=7003").get(0).get("vent_observ"));
        assertEquals("pago de D'Angelo", server.query("select cuot_observ from gen_cuotas where cuot_idcuot=9001").get(0).get("cuot_observ"));
        assertEquals("taxi a lo de D'Angelo", server.query("select cont_observ from gen_contabilidad where cont_idcont=8001").get(0).get("cont_observ"));
        // This server query doubles the quote inside its own SQL literal to match the single
        // apostrophe stored.
        assertEquals(1, server.query("select 1 from sys_logmovil where logm_descri='cliente D''Angelo'").size());
    }
}

/*
 * Robolectric tests of recording an instalment. route and owes write sales and earlier payments to
 * the server, and openFirstSale logs in through Home and taps the first sale on the day's route.
 * tapSave, dialog, save and code step through the confirmation and approval dialogs. After each
 * flow, rows reads the app's local database, and sometimes the tests also query the server. They
 * check the instalment written, the sale's new balance, state and dates, and the audit log.
 * CompartirTest uses openFirstSale, save and dialog to pay an instalment before it opens the
 * receipt.
 */
package com.lorvalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Recording an instalment (CuotaActivityOff), opened from the day's route as the user opens it. */
public class CuotaTest extends StandInTest {

    /** Vendor 7 (code 1234) with one client and daily sale per id given (route order as given), on the server. */
    private void route(long... sales) {
        vendor("1234", 7, 30, "A", "");
        RouteFixture.product(server, 7);
        for (int i = 0; i < sales.length; i++) {
            // Client ids are the sale id minus 900, so sale 1001 belongs to client 101, Cliente0
            // Ruiz; i + 1 sets the route order.
            RouteFixture.client(server, 7, sales[i] - 900, "Cliente" + i, "Ruiz");
            // Each sale is daily ('D'); the assertions below show a balance of 1200 and 24
            // instalments left before any payment.
            RouteFixture.sale(server, 7, sales[i], sales[i] - 900, "D", 0, day(-29), i + 1);
        }
    }

    /** A sale with only `saldo` left of its 1200: the rest paid yesterday. */
    private void owes(long idvent, int saldo) {
        // vent_cuore is the balance counted in instalments of 50, so 50 left gives 1.0 and 100
        // left gives 2.0.
        server.sql("update gen_ventas set vent_saldo=?, vent_cuore=? where vent_idvent=?", saldo, saldo / 50.0, idvent);
        // Yesterday's payment gets id idvent * 10 (10010 for 1001), type V and value 1200 − saldo,
        // for example 1150 when 50 is left.
        RouteFixture.cuota(server, 7, idvent * 10, idvent, day(-1), "V", 1200 - saldo);
    }

    /** Opens the day's route and taps the first sale's name, as the seller does. */
    static CuotaActivityOff openFirstSale(Intent login) throws InterruptedException {
        HomeActivityOff home = start(HomeActivityOff.class, login);
        TableLayout table = (TableLayout) home.findViewById(R.id.tabla_cuerpo);
        // The route table fills asynchronously; its first child is itself a table whose first row
        // holds the sale name in column 1.
        await(() -> table.getChildCount() > 0);
        ((TableRow) ((TableLayout) table.getChildAt(0)).getChildAt(0)).getChildAt(1).performClick();
        // Each call opens whichever sale heads the route; a sale just recorded no longer leads, so
        // repeated calls reach 1002, 1003 and 1004 in turn.
        Intent cuota = started(home);
        assertEquals(CuotaActivityOff.class.getName(), cuota.getComponent().getClassName());
        return start(CuotaActivityOff.class, cuota);
    }

    /** Taps "Guardar" (it answers after 200 ms). */
    static void tapSave(CuotaActivityOff c) {
        c.findViewById(R.id.btguardart).performClick();
        // 250 ms covers the screen's 200 ms delay, so its toast or dialog is there when the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    static AlertDialog dialog(String message) throws InterruptedException {
        // Matching on the message keeps an older dialog, still held as latest, from being taken
        // for the new one.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps "Guardar", accepts "¿ Esta Seguro de Guardar la Cuota ?" and waits for the save. */
    static void save(CuotaActivityOff c) throws InterruptedException {
        tapSave(c);
        dialog("¿ Esta Seguro de Guardar la Cuota ?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A save with no receipt offer finishes the screen; one with an offer shows the receipt
        // question instead, which the caller then answers.
        await(() -> c.isFinishing() || "Generar Recibo de Pago".equals(String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    /** Types the code in the approval dialog and taps "Continuar". */
    private static void code(String title, String clave) throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // The code field is the dialog's custom view, and the neutral button is Continuar.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(clave);
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling lets a check made on the phone answer at once; the online test still polls for
        // its toasts after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows of a query on smartpay.db, each row's columns joined with '|'. */
    List<String> rows(String select, String... args) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("smartpay.db"), "admin2015*", null);
        Cursor c = db.rawQuery(select, args);
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            // The '|' goes only before the second and later columns; an SQL NULL comes back as a
            // null String and prints as null, as vent_fechac does for open sales.
            for (int i = 0; i < c.getColumnCount(); i++) row.append(i == 0 ? "" : "|").append(c.getString(i));
            rows.add(row.toString());
        }
        c.close();
        // The cursor and database are closed on every call, so each call opens the file again.
        db.close();
        return rows;
    }

    @Test
    public void eachKindOfPaymentIsRecorded() throws Exception {
        route(1001, 1002, 1003, 1004);
        // Sale 1001 has 50 left, a single instalment, so its screen proposes 50.0 and paying it
        // closes the sale.
        owes(1001, 50);
        // Sale 1004 becomes weekly with today's weekday as its day, so it stays on today's route.
        server.sql("update gen_ventas set vent_frecue='S', vent_dia1=? where vent_idvent=1004", RouteFixture.weekday(0));
        Intent login = login("1234");

        CuotaActivityOff c = openFirstSale(login);          // 1001: "Cuota", its last instalment
        assertEquals("50.0", ((EditText) c.findViewById(R.id.valort)).getText().toString());
        save(c);
        Intent home = started(c);
        assertEquals(HomeActivityOff.class.getName(), home.getComponent().getClassName());
        assertEquals("C", home.getStringExtra("timer"));

        c = openFirstSale(login);                           // 1002: "Valor" 120
        // cuotavalor switches to a free amount; 120 is more than two instalments of 50 and less
        // than the balance.
        c.findViewById(R.id.cuotavalor).performClick();
        ((EditText) c.findViewById(R.id.valort)).setText("120");
        save(c);

        c = openFirstSale(login);                           // 1003: "No Pago"
        c.findViewById(R.id.nopago).performClick();
        save(c);

        c = openFirstSale(login);                           // 1004: "Aplazar"
        c.findViewById(R.id.aplazar).performClick();
        save(c);

        // Each kind leaves its own cuot_tipo: C for the instalment, V for the free value, N for no
        // payment and A for the postponement; every one is in state P and unmodified.
        assertEquals(Arrays.asList("1001|50|C|P|N", "1002|120|V|P|N", "1003|0|N|P|N", "1004|0|A|P|N"),
                rows("select cuot_idvent, cuot_valor, cuot_tipo, cuot_estado, cuot_modifi from gen_cuotas"
                        + " where cuot_fecha=? and cuot_idvend=7 order by cuot_idvent", day(0)));
        // 1001 closes with balance 0 and today's close date, and 1002 drops to 1200 − 120 = 1080
        // with 1080 / 50 = 21.6 instalments. 1003 keeps its balance but is marked modified, while
        // the postponed 1004 stays unmodified.
        assertEquals(Arrays.asList("1001|0|0|C|" + day(0) + "|S", "1002|1080|21.6|D|null|S", "1003|1200|24|D|null|S",
                        "1004|1200|24|D|null|N"),
                rows("select vent_idvent, vent_saldo, vent_cuore, vent_estado, vent_fechac, vent_modifi from gen_ventas"
                        + " order by vent_idvent"));
        // The first two log rows are the two payments with a value; document CC101 and consecutive
        // 101 come from client 101, and four log rows exist in all.
        assertEquals(Arrays.asList("Inserción de cuota por valor $50.0 de la venta por valor 1000 del cliente Cliente0 Ruiz"
                        + " con documento CC101 consecutivo 101", "Inserción de cuota por valor $120 de la venta por valor 1000"
                        + " del cliente Cliente1 Ruiz con documento CC102 consecutivo 102"),
                rows("select logm_descri from sys_logmovil where logm_idvend=7 and logm_fecha=? order by logm_idlogm limit 2", day(0)));
        assertEquals(4, rows("select * from sys_logmovil").size());
    }

    @Test
    public void underThePolicyEverySecondNonPaymentAddsAnInstalmentAsSanction() throws Exception {
        route(1001, 1002);
        // The policy counts non-payments from day(-30) in steps of 2, and the test's outcome is a
        // sanction of one instalment.
        server.sql("update gen_usuario set usua_poli='A', usua_nronop='2', usua_tipop='C', usua_fechap=? where usua_idvend=7", day(-30));
        // Clearing vent_fechanop on both sales gives them the same start, so only 1001's N
        // instalment of yesterday sets them apart.
        server.sql("update gen_ventas set vent_fechanop=''");
        RouteFixture.cuota(server, 7, 10011, 1001, day(-1), "N", 0);         // 1001 was not paid yesterday
        Intent login = login("1234");

        // There are two passes: the first records 1001 and the second 1002, because a recorded
        // sale leaves the head of the route.
        for (int sale = 0; sale < 2; sale++) {
            CuotaActivityOff c = openFirstSale(login);
            c.findViewById(R.id.nopago).performClick();
            save(c);
        }

        // 1001's second non-payment adds a 50 sanction, giving balance 1250 and 1250 / 50 = 25
        // instalments, with today as its non-payment date and day(-30) in vent_fechaant. 1002, at
        // its first non-payment, is untouched and keeps modifi N.
        assertEquals(Arrays.asList("1001|50|1250|25|" + day(0) + "|" + day(-30) + "|S", "1002|0|1200|24||null|N"),
                rows("select vent_idvent, vent_sancion, vent_saldo, vent_cuore, vent_fechanop, vent_fechaant, vent_modifi"
                        + " from gen_ventas order by vent_idvent"));
        // Both sales still get a plain N instalment; the sanction appears only on the sale.
        assertEquals(Arrays.asList("1001|N", "1002|N"),
                rows("select cuot_idvent, cuot_tipo from gen_cuotas where cuot_fecha=? order by cuot_idvent", day(0)));
    }

    @Test
    public void postponingSetsTheNextDueDateFromTheDatePicker() throws Exception {
        route(1001);
        // usua_aplazar turns on the postponement option that cbfechaf offers.
        server.sql("update gen_usuario set usua_aplazar='S' where usua_idvend=7");
        CuotaActivityOff c = openFirstSale(login("1234"));

        ((Spinner) c.findViewById(R.id.cuotast)).setSelection(1);          // 2 instalments
        // Once the spinner picks two instalments, the amount becomes 2 × 50 = 100.0 and the
        // postponement checkbox is shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("100.0", ((EditText) c.findViewById(R.id.valort)).getText().toString());
        assertEquals(View.VISIBLE, c.findViewById(R.id.cbfechaf).getVisibility());
        c.findViewById(R.id.cbfechaf).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        String[] due = day(5).split("-");
        // DatePickerDialog counts months from 0, hence the − 1.
        picker.updateDate(Integer.parseInt(due[0]), Integer.parseInt(due[1]) - 1, Integer.parseInt(due[2]));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(day(5), ((EditText) c.findViewById(R.id.fechaf)).getText().toString());
        save(c);

        // The balance is 1200 − 100 = 1100 with 22 instalments left; the picked date becomes
        // vent_fechaf, while vent_fechafc holds day(-29).
        assertEquals(Arrays.asList("1100|22|D|" + day(5) + "|" + day(-29)),
                rows("select vent_saldo, vent_cuore, vent_estado, vent_fechaf, vent_fechafc from gen_ventas where vent_idvent=1001"));
        assertEquals(Arrays.asList("100|C"), rows("select cuot_valor, cuot_tipo from gen_cuotas where cuot_idvent=1001"));
    }

    @Test
    public void wrongValuesAreRefusedAndNothingIsWritten() throws Exception {
        route(1001);
        server.sql("update gen_usuario set usua_aplazar='S' where usua_idvend=7");
        CuotaActivityOff c = openFirstSale(login("1234"));
        EditText valor = (EditText) c.findViewById(R.id.valort);

        c.findViewById(R.id.cuotavalor).performClick();
        // Switching to a free amount clears the field, so the first save has no value.
        assertEquals("", valor.getText().toString());
        tapSave(c);
        assertEquals("Ingrese el Valor de la Cuota!!!", toast());

        // 1300 is above the 1200 balance.
        valor.setText("1300");
        tapSave(c);
        assertEquals("El Valor de la Cuota Excede el Saldo!!!", toast());

        valor.setText(".");                                                    // a number begun
        tapSave(c);
        assertEquals("El Valor de la Cuota es Incorrecto!!!", toast());

        // 130 is more than one instalment of 50, which makes the date checkbox usable; the picker
        // is then dismissed, so no date is set.
        valor.setText("130");                                                  // above one instalment: may postpone
        c.findViewById(R.id.cbfechaf).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().dismiss();                              // no date picked
        tapSave(c);
        assertEquals("Dede Seleccionar Fecha de Aplazamiento!!!t", toast());

        // After each refusal, Guardar stays visible and neither the instalment table nor the sale
        // changes.
        assertEquals(View.VISIBLE, c.findViewById(R.id.btguardart).getVisibility());
        assertEquals(0, rows("select * from gen_cuotas").size());
        assertEquals(Arrays.asList("1200|D|N"), rows("select vent_saldo, vent_estado, vent_modifi from gen_ventas"));
    }

    @Test
    public void payingOffBeyondTheLimitNeedsALocalCodeThenOffersTheReceipt() throws Exception {
        route(1001);
        owes(1001, 100);
        // usua_sancuo with usua_maxcuotas 1 makes a payment of two instalments ask for an approval
        // code; printing and the area-code list give the receipt offer and its extras.
        server.sql("update gen_usuario set usua_sancuo='S', usua_maxcuotas=1, usua_print='S', usua_paises='Seleccione--57'"
                + " where usua_idvend=7");
        // An unused code, 4455, is created two days ago; the later check on smartpay.db shows the
        // phone holds its own copy.
        server.sql("insert into sys_codigos values (1, 7, '4455', 'N', ?, null, null)", day(-2));
        CuotaActivityOff c = openFirstSale(login("1234"));
        ((Spinner) c.findViewById(R.id.cuotast)).setSelection(1);          // both instalments left
        shadowOf(Looper.getMainLooper()).idle();

        tapSave(c);
        // A wrong code gives a toast and ends the attempt, so Guardar must be tapped again.
        code("Codigo de Aprobación Cancelar Venta", "9999");
        assertEquals("Clave Incorrecta", toast());
        tapSave(c);
        code("Codigo de Aprobación Cancelar Venta", "4455");
        dialog("¿ Esta Seguro de Guardar la Cuota ?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Accepting the receipt offer starts Compartir with the sale, the vendor and the area-code
        // list, and finishes this screen.
        dialog("Generar Recibo de Pago").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent receipt = started(c);
        assertEquals(Compartir.class.getName(), receipt.getComponent().getClassName());
        assertEquals("1001", receipt.getStringExtra("idvent"));
        assertEquals("7", receipt.getStringExtra("vend_idvend"));
        assertEquals("Seleccione--57", receipt.getStringExtra("paises"));
        assertTrue(c.isFinishing());
        // The sale is paid off with the approving code recorded on it, and the phone's copy of the
        // code is marked used.
        assertEquals(Arrays.asList("0|C|4455"), rows("select vent_saldo, vent_estado, vent_clave from gen_ventas"));
        assertEquals(Arrays.asList("S"), rows("select codi_usado from sys_codigos where codi_clave='4455'"));
    }

    @Test
    public void onlineVendorsCodesAreCheckedByTheServer() throws Exception {
        route(1001);
        owes(1001, 100);
        // With usua_online set, this vendor's codes are checked against the server's sys_codigos.
        server.sql("update gen_usuario set usua_sancuo='S', usua_maxcuotas=1, usua_online='S' where usua_idvend=7");
        server.sql("insert into sys_codigos values (1, 7, '4455', 'N', ?, null, null), (2, 7, '5566', 'N', ?, null, null)",
                day(-2), day(-2));
        Intent login = login("1234");
        // 5566 is marked used only on the server after login, so the phone's copy still shows it
        // unused and only the server can refuse it.
        server.sql("update sys_codigos set codi_usado='S' where codi_clave='5566'");   // used from another phone
        CuotaActivityOff c = openFirstSale(login);
        ((Spinner) c.findViewById(R.id.cuotast)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();

        tapSave(c);
        code("Codigo de Aprobación Cancelar Venta", "5566");
        // These toasts follow the server's answer, so they are polled.
        await(() -> "Clave Usada en Otra Venta!!".equals(toast()));
        tapSave(c);
        code("Codigo de Aprobación Cancelar Venta", "4455");
        await(() -> "Aprobación Exitosa!!".equals(toast()));
        // On approval the server marks 4455 used and sets today as its assignment date.
        assertEquals(Arrays.asList("S", day(0)), new ArrayList<>(
                server.query("select codi_usado, codi_fechaasig from sys_codigos where codi_clave='4455'").get(0).values()));
        dialog("¿ Esta Seguro de Guardar la Cuota ?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(c::isFinishing);

        assertEquals(Arrays.asList("0|C|4455"), rows("select vent_saldo, vent_estado, vent_clave from gen_ventas"));
    }
}

/*
 * Robolectric tests for scheduling a client visit. Each test opens the screen from the first sale
 * of a seeded route, fills date, time, value and note, taps save and confirms. A save updates the
 * client's row in the local encrypted database and adds a calendar event and its reminder; the
 * tests read both back, and check that refused or failed saves change neither. Every test uses
 * client 101, so client() reads the same row each time.
 */
package com.lorvalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Scheduling a visit to a client (Agendar), opened with " Agendar" on the day's route. */
public class AgendarTest extends StandInTest {

    /**
     * Seeds vendor 7 with one product, client 101 and sale 1001 dated 29 days back, then follows
     * the first sale's " Agendar" action and checks it targets Agendar before starting it.
     */
    private Agendar open() throws InterruptedException {
        vendor("1234", 7, 30, "A", "");
        RouteFixture.product(server, 7);
        RouteFixture.client(server, 7, 101, "José", "Peña");
        RouteFixture.sale(server, 7, 1001, 101, "D", 0, day(-29), 1);
        Intent agendar = PagosTest.tapOnFirstSale(login("1234"), " Agendar");
        assertEquals(Agendar.class.getName(), agendar.getComponent().getClassName());
        return start(Agendar.class, agendar);
    }

    /** Taps "Guardar" (it answers after 200 ms). */
    private static void tapSave(Agendar a) {
        a.findViewById(R.id.btguardart).performClick();
        // Idling the main looper for 250 ms runs the delayed reply; without it no toast or dialog
        // would be there yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    private String client() {
        // Reads the scheduling columns of client 101 straight from the app's local database as one
        // list string, e.g. "[, , , , N, S, V]" before any save.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("smartpay.db"), "admin2015*", null);
        Cursor c = db.rawQuery("select clien_fecha, clien_hora, clien_valor, clien_observ, clien_modifi, clien_sincro,"
                + " clien_version from gen_clientes where clien_idclien=101", null);
        c.moveToFirst();
        String row = Arrays.asList(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                c.getString(5), c.getString(6)).toString();
        c.close();
        db.close();
        return row;
    }

    @Test
    public void visitIsSavedToTheClientAndTheCalendar() throws Exception {
        Agendar a = open();
        a.findViewById(R.id.btn_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        String[] d = day(3).split("-");
        // day(3) is yyyy-MM-dd text; the month is lowered by one because DatePickerDialog counts
        // months from zero, e.g. a month of 06 becomes 5.
        date.updateDate(Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        a.findViewById(R.id.btn_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialogs' callbacks fill the fields; the time shows zero-padded, 9 and 5
        // becoming "09:05".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(day(3), ((EditText) a.findViewById(R.id.in_date)).getText().toString());
        assertEquals("09:05", ((EditText) a.findViewById(R.id.in_time)).getText().toString());
        ((EditText) a.findViewById(R.id.vr)).setText("150");
        ((EditText) a.findViewById(R.id.observt)).setText("Cobrar en la tienda");

        tapSave(a);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("\u00BF Esta Seguro de Agendar el Cliente ?", shadowOf(confirm).getMessage().toString());
        // Confirming runs the save; the test waits until the screen finishes.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(a::isFinishing);

        assertEquals("Visita Registrada", toast());
        assertEquals(HomeActivityOff.class.getName(), started(a).getComponent().getClassName());
        // The saved row holds the chosen date, time, value and note, with clien_modifi 'S',
        // clien_sincro 'N' and version 'V'.
        assertEquals(Arrays.asList(day(3), "09:05", "150", "Cobrar en la tienda", "S", "N", "V").toString(), client());
        List<ShadowContentResolver.InsertStatement> calendar = shadowOf(a.getContentResolver()).getInsertStatements();
        // Exactly two calendar inserts: the event first, its reminder second.
        assertEquals(2, calendar.size());
        assertEquals("content://com.android.calendar/events", calendar.get(0).getUri().toString());
        ContentValues event = calendar.get(0).getContentValues();
        assertEquals("Recordatorio Visita cliente ( José Peña )", event.getAsString("title"));
        assertEquals("Movil: 300101 Dirección : Calle 101 # 5-20", event.getAsString("description"));
        long visit = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(day(3) + " 09:05").getTime();
        // Times are compared in whole minutes: dtend is the visit time itself, so the event ends
        // at 09:05.
        assertEquals(visit / 60000, event.getAsLong("dtend") / 60000);
        // dtstart is 60 minutes before dtend, so the event spans the hour before the visit.
        assertEquals(60L, Math.round((event.getAsLong("dtend") - event.getAsLong("dtstart")) / 60000.0)); // the clock runs between the two
        assertEquals(Integer.valueOf(1), event.getAsInteger("hasAlarm"));
        assertEquals("content://com.android.calendar/reminders", calendar.get(1).getUri().toString());
        ContentValues reminder = calendar.get(1).getContentValues();
        // The reminder points at event 1, uses method 1 and fires 60 minutes ahead.
        assertEquals(Arrays.asList(1L, 1, 60), Arrays.asList(reminder.getAsLong("event_id"), reminder.getAsInteger("method"),
                reminder.getAsInteger("minutes")));
    }

    @Test
    public void aFailedSaveIsReportedAndTheScreenStays() throws Exception {
        Agendar a = open();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("smartpay.db"), "admin2015*", null);
        // A trigger that aborts every update of gen_clientes makes the save fail inside the
        // database.
        db.execSQL("create trigger lleno before update on gen_clientes begin select raise(abort, 'disco lleno'); end");
        db.close();
        ((EditText) a.findViewById(R.id.in_date)).setText(day(3));
        ((EditText) a.findViewById(R.id.in_time)).setText("09:05");
        ((EditText) a.findViewById(R.id.vr)).setText("150");

        tapSave(a);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "Fallo el Registro Incorrecto".equals(toast()));
        assertFalse(a.isFinishing());
        // The row stays as seeded, and no calendar insert is made, so the calendar writes follow
        // only a successful update.
        assertEquals(Arrays.asList("", "", "", "", "N", "S", "V").toString(), client());
        assertEquals(0, shadowOf(a.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void dateTimeAndValueAreRequired() throws Exception {
        Agendar a = open();
        // Checks run in the order date, time, value, each refused with its own toast before any
        // confirm dialog; filling one field reveals the next message.
        tapSave(a);
        assertEquals("Seleccione Fecha de Visita!!", toast());
        ((EditText) a.findViewById(R.id.in_date)).setText(day(3));
        tapSave(a);
        assertEquals("Seleccione Hora de Visita!!", toast());
        ((EditText) a.findViewById(R.id.in_time)).setText("09:05");
        tapSave(a);
        assertEquals("Ingrese un Valor!!", toast());

        // After three refusals the save button is still shown and nothing was written.
        assertTrue(a.findViewById(R.id.btguardart).isShown());
        assertEquals(Arrays.asList("", "", "", "", "N", "S", "V").toString(), client());
        assertEquals(0, shadowOf(a.getContentResolver()).getInsertStatements().size());
    }
}

package com.lorvalix;

import static com.lorvalix.ClientesTest.clientes;
import static com.lorvalix.ClientesTest.seed;
import static com.lorvalix.ClientesTest.tap;
import static com.lorvalix.ClientesTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TableLayout;

import org.junit.Test;

/** A client's credit history from the server (HistorialActivityOff), opened from the client list. */
public class HistorialTest extends StandInTest {

    @Test
    public void historyShowsTheClientsFinishedSalesFromTheServerAndATapOpensThePayments() throws Exception {
        seed(this);
        Intent intent = tap(clientes(), 0, 0);
        assertEquals(HistorialActivityOff.class.getName(), intent.getComponent().getClassName());

        HistorialActivityOff historial = start(HistorialActivityOff.class, intent);
        TableLayout table = (TableLayout) historial.findViewById(R.id.tabla_cuerpo);
        // Waits for the first drawn row, since the fetch finishes after the screen starts.
        await(() -> table.getChildCount() > 0);

        String header = texts(historial.findViewById(R.id.tabla_cuerpo2));
        assertTrue(header, header.contains("Ana Ruiz") && header.contains("Doc : 10203040 Movil : 3001112233"));
        // Each sale reads as three header/value pairs: date, amount and interest; instalment
        // count, penalty and missed payments; start date, cancellation date and day count.
        assertEquals("Fecha\nValor\nInteres\n" + day(-60) + "\n$ 50000\n20\nNum. Cuotas\nSanción\nNo Pagos\n 30\n$0.00\n"
                + " (No Pagos : 1)\nFecha Inicial\nFecha Cancelación\nDías Duración\n" + day(-59) + "\n" + day(-20) + "\n40\n",
                texts(table));

        shadowOf(historial).clickMenuItem(1);
        assertEquals(ClientesActivityOff.class.getName(), started(historial).getComponent().getClassName());

        // The fourth child of the table opens payments for sale 7101, passing the client name
        // along.
        table.getChildAt(3).performClick();
        Intent pagos = started(historial);
        assertEquals(PagosActivityOff.class.getName(), pagos.getComponent().getClassName());
        assertEquals("7101", pagos.getStringExtra("vent_idvent"));
        assertEquals("Ana Ruiz", pagos.getStringExtra("cliente"));
    }

    @Test
    public void withoutTheServerItSaysSoAndShowsNoSale() throws Exception {
        seed(this);
        Intent intent = tap(clientes(), 0, 0);
        // Stopping the server before the screen starts makes its connectivity check fail.
        server.stop();

        HistorialActivityOff historial = start(HistorialActivityOff.class, intent);

        assertEquals("Sin Acceso  a Internet", toast());
        assertEquals(0, ((TableLayout) historial.findViewById(R.id.tabla_cuerpo)).getChildCount());
        // The screen stays open after the toast instead of closing.
        assertFalse(historial.isFinishing());
    }

    /** A finished sale without its cancellation date shows no day count; the sales after it are still drawn. */
    @Test
    public void saleWithoutCancellationDateDoesNotStopTheTable() throws Exception {
        seed(this);
        Intent intent = tap(clientes(), 0, 0);
        // Sale 7103 is inserted with an empty vent_fechac, so its block leaves the cancellation
        // date and day count blank.
        server.sql("insert into gen_ventas (vent_idvent, vent_idclien, vent_idvend, vent_idprod, vent_valor, vent_saldo,"
                + " vent_sancion, vent_fecha, vent_inter, vent_numcu, vent_fechaf, vent_tipo, vent_idempr, vent_frecue, vent_dia1,"
                + " vent_estado, vent_cuore, vent_fechac, vent_orden, vent_version, vent_modifi, vent_sincro, vent_cons)"
                + " values (7103,7001,7,1,'30000','0',0,?,20,30,?,'C',1,'D',0,'C',0,'',4,'S','N','S',3)", day(-40), day(-39));

        HistorialActivityOff historial = start(HistorialActivityOff.class, intent);
        TableLayout table = (TableLayout) historial.findViewById(R.id.tabla_cuerpo);
        await(() -> table.getChildCount() > 0);
        String t = texts(table);
        // The added sale is drawn first and the seeded sale is still drawn last, so the blank
        // dates do not stop the table.
        assertTrue(t, t.startsWith("Fecha\nValor\nInteres\n" + day(-40) + "\n$ 30000\n"));
        assertTrue(t, t.contains("Días Duración\n" + day(-39) + "\n\n\n"));
        assertTrue(t, t.endsWith("Días Duración\n" + day(-59) + "\n" + day(-20) + "\n40\n"));
    }

    /** A ping host that answers nothing: the screen opens within seconds, as offline. */
    @Test
    public void silentPingOpensWithinSeconds() throws Exception {
        seed(this);
        Intent intent = tap(clientes(), 0, 0);
        // silentPing makes the reachability check get no reply; starting the screen must still
        // take under ten seconds.
        silentPing();
        long start = System.currentTimeMillis();
        HistorialActivityOff historial = start(HistorialActivityOff.class, intent);
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertEquals("Sin Acceso  a Internet", toast());
        assertEquals(0, ((TableLayout) historial.findViewById(R.id.tabla_cuerpo)).getChildCount());
    }
}

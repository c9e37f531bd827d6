/*
 * Checks that the payments screen, opened from the first sale of the day's route, lists that
 * sale's instalments with their type labels and a total, and that its menu leads back to the list.
 * The seeded data includes another sale's instalment and one flagged as changed, and neither may
 * appear. The helpers find a view by its exact text with a recursive walk, and open the route and
 * tap a labelled button in the first sale's row. Other tests reuse them.
 */
package com.lorvalix;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The payments of one sale (PagosActivityOff), opened with " Pagos" on the day's route. */
public class PagosTest extends StandInTest {

    /** The first view under v showing the text. */
    static View find(View v, String text) {
        // The walk is depth-first and checks a view before its children, so the first match in
        // layout order wins. Null means no match, and a caller that clicks the result then fails
        // with a NullPointerException.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the day's route and taps a button (" Pagos", " Agendar") of the first sale; returns what it started. */
    static Intent tapOnFirstSale(Intent login, String button) throws InterruptedException {
        HomeActivityOff home = start(HomeActivityOff.class, login);
        TableLayout table = (TableLayout) home.findViewById(R.id.tabla_cuerpo);
        // The table is filled in the background, so the wait lasts until at least one row exists.
        await(() -> table.getChildCount() > 0);
        find(table, button).performClick();
        // The route only starts the next screen, so the caller starts it from this intent.
        return started(home);
    }

    @Test
    public void paymentsOfTheSaleWithTheirTotal() throws Exception {
        vendor("1234", 7, 30, "A", "");
        RouteFixture.product(server, 7);
        RouteFixture.client(server, 7, 101, "José", "Peña");
        RouteFixture.client(server, 7, 102, "Ana", "Ruiz");
        // Two sales are seeded for vendor 7. The header assertion below shows that the first row
        // is José's sale 1001.
        RouteFixture.sale(server, 7, 1001, 101, "D", 0, day(-29), 1);
        RouteFixture.sale(server, 7, 1002, 102, "D", 0, day(-29), 2);
        RouteFixture.cuota(server, 7, 11, 1001, day(-4), "C", 50);
        RouteFixture.cuota(server, 7, 12, 1001, day(-3), "N", 0);
        RouteFixture.cuota(server, 7, 13, 1001, day(-2), "V", 120.5);
        RouteFixture.cuota(server, 7, 14, 1001, day(-1), "A", 0);
        RouteFixture.cuota(server, 7, 15, 1001, day(-1), "C", 50);          // replaced by a later change
        RouteFixture.cuota(server, 7, 21, 1002, day(-2), "C", 50);          // another sale
        // Makes each instalment's number its id minus 10, so ids 11 to 14 show as 1 to 4 in the
        // Nro column.
        server.sql("update gen_cuotas set cuot_numero=cuot_idcuot-10");
        // Instalment 15 is flagged as modified and must be left out: its 50 is not in the total.
        server.sql("update gen_cuotas set cuot_modifi='S' where cuot_idcuot=15");

        Intent pagos = tapOnFirstSale(login("1234"), " Pagos");
        assertEquals(PagosActivityOff.class.getName(), pagos.getComponent().getClassName());
        PagosActivityOff p = start(PagosActivityOff.class, pagos);
        TableLayout table = (TableLayout) p.findViewById(R.id.tabla_cuerpo);
        // More than one row is needed because the first row is the header.
        await(() -> table.getChildCount() > 1);

        assertEquals("José Peña", ((TextView) p.findViewById(R.id.txtclientecuota)).getText().toString());
        List<String> rows = new ArrayList<>();
        for (int r = 0; r < table.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) table.getChildAt(r);
            StringBuilder cells = new StringBuilder();
            for (int c = 0; c < row.getChildCount(); c++) cells.append(c == 0 ? "" : "|").append(((TextView) row.getChildAt(c)).getText());
            rows.add(cells.toString());
        }
        // Types map C to Cuota, N to No Pago, V to Valor and A to Aplazado. The total is 50 + 0 +
        // 120.50 + 0 = 170.50.
        assertEquals(Arrays.asList("Nro|Fecha|Tipo|valor", "1|" + day(-4) + "|Cuota|$50.00", "2|" + day(-3) + "|No Pago|$0.00",
                "3|" + day(-2) + "|Valor|$120.50", "4|" + day(-1) + "|Aplazado|$0.00", "Total Pagos : $170.50"), rows);

        shadowOf(p).clickMenuItem(1);                                        // "Resumen": back to the list
        assertEquals(ListaVentasActivityOff.class.getName(), started(p).getComponent().getClassName());
    }
}

/*
 * Opens PagosActivityMon for sale 7001 and checks the client's name and its instalments table.
 */
package monitor;

import static org.junit.Assert.assertEquals;

import android.widget.TableLayout;
import android.widget.TextView;

import com.lorvalix.R;

import org.junit.Test;

/** A sale's instalments and their total. */
public class PagosActivityMonTest extends SupervisorTest {

    @Test
    public void listsTheInstalmentsAndTheirTotal() throws Exception {
        PagosActivityMon pagos = open(home(), 0, 4, PagosActivityMon.class);
        final TableLayout table = (TableLayout) pagos.findViewById(R.id.tabla_cuerpo);
        // Rows are added after the screen opens, hence the wait: rows 1 and 2 are the paid
        // instalments of yesterday and today, row 3 the total of $12,000.00.
        await(() -> table.getChildCount() == 4);

        assertEquals("Ana Gomez", ((TextView) pagos.findViewById(R.id.txtclientecuota)).getText().toString());
        assertEquals("1", cell(table, 1, 0));
        assertEquals(day(-1), cell(table, 1, 1));
        assertEquals("Cuota", cell(table, 1, 2));
        assertEquals("$6,000.00", cell(table, 1, 3));
        assertEquals(day(0), cell(table, 2, 1));
        assertEquals("Total Pagos : $12,000.00", cell(table, 3, 0));
    }
}

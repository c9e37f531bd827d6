/*
 * Checks HomeActivityMon as opened by SupervisorTest.home for vendor 7. It shows the server's
 * admin message in a dialog and lists the vendor's open sales in tabla_cuerpo. Buttons in each row
 * open the review, instalments and reviews screens with that sale's extras. Menu item 1 opens
 * ResumeActivityMon for the day summary.
 */
package monitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.lorvalix.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The supervised vendor's open sales, each with its review, instalments and reviews; the menu's day summary. */
public class HomeActivityMonTest extends SupervisorTest {

    /**
     * Clicks child `button` of table row `row` and checks the screen started. Every one of these
     * screens must receive max "1000000" and aplicar "N", the values StandInTest.vendor seeds for
     * the vendor. The intent is returned for sale-specific checks.
     */
    private static Intent tap(HomeActivityMon home, int row, int button, Class<?> type) {
        ((TableRow) ((TableLayout) home.findViewById(R.id.tabla_cuerpo)).getChildAt(row)).getChildAt(button).performClick();
        Intent i = started(home);
        assertEquals(type.getName(), i.getComponent().getClassName());
        assertEquals("1000000", i.getStringExtra("max"));
        assertEquals("N", i.getStringExtra("aplicar"));
        return i;
    }

    @Test
    public void listsTheOpenSalesAndOpensTheirScreens() throws Exception {
        // Set on the server before home() so the message is in place when the home screen shows
        // its dialog.
        server.sql("update srv_config set conf_valor='Reunión el lunes' where conf_clave='mensajeadmin'");
        HomeActivityMon home = home();

        assertEquals("Reunión el lunes", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        TableLayout table = (TableLayout) home.findViewById(R.id.tabla_cuerpo);
        assertEquals(3, table.getChildCount());
        assertEquals("Ana Gomez", cell(table, 1, 0));
        assertEquals("100000", cell(table, 1, 1));
        assertEquals("120000", cell(table, 1, 2));
        assertEquals("Carla Ruiz", cell(table, 2, 0));

        // Column 3 of row 2 (Carla Ruiz, sale 7003) opens MonitorActivity with the client's first
        // and last names as separate extras.
        Intent review = tap(home, 2, 3, MonitorActivity.class);
        assertEquals("7003", review.getStringExtra("vent_idvent"));
        assertEquals("7", review.getStringExtra("vend_idvend"));
        assertEquals("Carla", review.getStringExtra("clientenom"));
        assertEquals("Ruiz", review.getStringExtra("clienteapell"));
        // Columns 4 and 5 of row 1 (Ana Gomez, sale 7001) open instalments and reviews; both get
        // the full name in one "cliente" extra.
        for (Class<?> screen : new Class<?>[]{PagosActivityMon.class, RevisionesActivity.class}) {
            Intent i = tap(home, 1, screen == PagosActivityMon.class ? 4 : 5, screen);
            assertEquals("7001", i.getStringExtra("vent_idvent"));
            assertEquals("Ana Gomez", i.getStringExtra("cliente"));
        }

        // Menu item id 1 is the day summary; it carries the vendor id and max.
        shadowOf(home).clickMenuItem(1);
        Intent resume = started(home);
        assertEquals(ResumeActivityMon.class.getName(), resume.getComponent().getClassName());
        assertEquals("7", resume.getStringExtra("vend_idvend"));
        assertEquals("1000000", resume.getStringExtra("max"));
    }
}

/*
 * Opens RevisionesActivity from vendor 7's home screen (sale row 0, button 5) and checks the table
 * of sale 7001's two reviews. It also checks that deleting today's review marks it locally and
 * restarts the screen, and that without a balance row no delete is offered.
 */
package monitor;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.lorvalix.R;

import org.junit.Test;

/** A sale's reviews; only those of the vendor's working day can be deleted. */
public class RevisionesActivityTest extends SupervisorTest {

    @Test
    public void listsTheReviewsAndDeletesOneOfTheDay() throws Exception {
        final RevisionesActivity reviews = open(home(), 0, 5, RevisionesActivity.class);
        final TableLayout table = (TableLayout) reviews.findViewById(R.id.tabla_cuerpo);
        // Three children are the header row plus the two reviews.
        await(() -> table.getChildCount() == 3);

        assertEquals(day(0), cell(table, 1, 1));
        assertEquals("Ausente", cell(table, 1, 2));
        assertEquals("No estaba", cell(table, 1, 3));
        assertEquals(day(-1), cell(table, 2, 1));
        assertEquals("Normal", cell(table, 2, 2));
        // A blank first cell means yesterday's review offers no delete.
        assertEquals(" ", cell(table, 2, 0));

        ((TableRow) table.getChildAt(1)).getChildAt(0).performClick();
        accept();
        await(reviews::isFinishing);

        // The delete marks the row (moni_modifi 'S', moni_sincro 'N') instead of removing it, yet
        // the restarted list shows only yesterday's review.
        assertEquals(1, count("select * from gen_monitorMon where moni_idmoni=1000072 and moni_modifi='S' and moni_sincro='N'"));
        Intent again = started(reviews);
        assertEquals(RevisionesActivity.class.getName(), again.getComponent().getClassName());
        final TableLayout after = (TableLayout) start(RevisionesActivity.class, again).findViewById(R.id.tabla_cuerpo);
        await(() -> after.getChildCount() == 2);
        assertEquals(day(-1), cell(after, 1, 1));
    }

    @Test
    public void withoutABalanceRowTheReviewsShowWithoutDelete() throws Exception {
        HomeActivityMon home = home();
        local("delete from gen_saldosMon where sald_idvend=7");

        final TableLayout table = (TableLayout) open(home, 0, 5, RevisionesActivity.class).findViewById(R.id.tabla_cuerpo);
        await(() -> table.getChildCount() == 3);

        assertEquals("No estaba", cell(table, 1, 3));
        // Without a balance row, even today's review gets no delete.
        assertEquals(" ", cell(table, 1, 0));
        assertEquals(" ", cell(table, 2, 0));
    }
}

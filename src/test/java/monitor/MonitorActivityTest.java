/*
 * Opens MonitorActivity from home row 0, button 3, for Ana Gomez's sale 7001. Choosing
 * Inconsistente with no observation is refused with a toast. With an observation, the save is
 * confirmed and the activity finishes, returning to HomeActivityMon with timer "C". The new
 * gen_monitorMon row carries sale, vendor, supervisor 50 and today's date.
 */
package monitor;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lorvalix.R;

import org.junit.Test;

/** A review of one sale: Normal / Inconsistente / Ausente with an observation, on the vendor's working day. */
public class MonitorActivityTest extends SupervisorTest {

    @Test
    public void savesAReviewAndAnInconsistentOneNeedsAnObservation() throws Exception {
        final MonitorActivity review = open(home(), 0, 3, MonitorActivity.class);
        assertEquals("Gomez", ((TextView) review.findViewById(R.id.clienteapell)).getText().toString());

        ((RadioButton) review.findViewById(R.id.inconsistente)).setChecked(true);
        review.findViewById(R.id.btguardar).performClick();
        assertEquals("Ingrese una Observación!!!", toast());

        ((EditText) review.findViewById(R.id.observaciones)).setText("Cobro sin recibo");
        review.findViewById(R.id.btguardar).performClick();
        // The save waits for the confirmation dialog, then the screen finishes; await lets the
        // work posted to the main looper complete.
        accept();
        await(review::isFinishing);

        assertEquals("Revisión Registrada", toast());
        Intent home = started(review);
        assertEquals(HomeActivityMon.class.getName(), home.getComponent().getClassName());
        assertEquals("C", home.getStringExtra("timer"));
        // An Inconsistente review is stored with moni_estado 'S', today's date and the typed
        // observation.
        assertEquals(1, count("select * from gen_monitorMon where moni_idmoni=1000073 and moni_idvent=7001 and moni_idvend=7"
                + " and moni_estado='S' and moni_fecha=? and moni_observ='Cobro sin recibo' and moni_idusua=50 and moni_cons=3"
                + " and moni_version='N' and moni_modifi='N' and moni_sincro='N'", day(0)));
    }
}

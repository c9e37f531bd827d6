package monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.lorvalix.MainActivity;
import com.lorvalix.R;

import org.junit.Test;

import java.util.List;
import java.util.Map;

/** The vendor's day as the supervisor sees it, the sync switch, and the close that sends the reviews. */
public class ResumeActivityMonTest extends SupervisorTest {

    /** Home after the download, with a new review (as MonitorActivity saves it) and today's review deleted (as RevisionesActivity leaves it). */
    private ResumeActivityMon resume() throws Exception {
        HomeActivityMon home = home();
        // Review 1000073 of sale 7001, dated today with moni_sincro 'N', is one the server has not
        // seen yet, so the close must insert it there.
        local("insert into gen_monitorMon VALUES(1000073,7001,7,'S','" + day(0) + "','Cobro sin recibo',50,3,'N','N','N')");
        // Review 1000072 is today's review from route(); moni_modifi 'S' with moni_sincro 'N' is
        // the state a delete leaves, as RevisionesActivityTest checks.
        local("update gen_monitorMon set moni_modifi='S',moni_sincro='N' where moni_idmoni=1000072");
        shadowOf(home).clickMenuItem(1);
        final ResumeActivityMon resume = start(ResumeActivityMon.class, started(home));
        // The close button turns visible once loading ends, including on failure, so the test
        // waits on it rather than on the figures.
        await(() -> resume.findViewById(R.id.btcerrar).getVisibility() == View.VISIBLE);
        return resume;
    }

    private static String text(ResumeActivityMon r, int id) {
        return ((TextView) r.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDayAndTheCloseAppliesTheReviewsOnTheServer() throws Exception {
        final ResumeActivityMon resume = resume();

        assertEquals("Vendedor : Vendedor 7", text(resume, R.id.txttitulo));
        assertEquals(day(0), text(resume, R.id.fecha));
        assertEquals("2", text(resume, R.id.totclientes));
        assertEquals("1", text(resume, R.id.nuevos));
        assertEquals("1/1 Adicionales: 0", text(resume, R.id.verificados));
        // 6,000 matches instalment 70012, the only one that route() dates today, and 50,000 below
        // matches sale 7003, the only sale opened today.
        assertEquals("$6,000.00 (100%)", text(resume, R.id.recaudoesperado));
        assertEquals("$6,000.00 (100.0%)", text(resume, R.id.recaudo));
        assertEquals("$50,000.00", text(resume, R.id.ventas));
        Switch sincro = (Switch) resume.findViewById(R.id.swsincro);
        assertTrue(sincro.isChecked());
        sincro.setChecked(false);
        // Turning the switch off leaves one row for vendor 7 with sincronizacion 'N' in the local
        // gen_sincroMon.
        assertEquals(1, count("select * from gen_sincroMon where sincro_idvend=7 and sincronizacion='N'"));

        resume.findViewById(R.id.btcerrar).performClick();
        // The close first asks for confirmation; accept() taps its positive button.
        accept();
        await(resume::isFinishing);

        assertEquals("Cierre y Sincronización Completa", toast());
        assertEquals(MainActivity.class.getName(), started(resume).getComponent().getClassName());
        List<Map<String, Object>> reviews = server.query("select * from gen_monitor order by moni_idmoni");
        // Sorted by id, the two rows are 1000071 and 1000073, so the close deleted 1000072 on the
        // server and inserted the new review.
        assertEquals(2, reviews.size());
        assertEquals(1000071L, reviews.get(0).get("moni_idmoni"));
        assertEquals("Cobro sin recibo", reviews.get(1).get("moni_observ"));
        assertEquals("S", reviews.get(1).get("moni_estado"));
        assertEquals(day(0), reviews.get(1).get("moni_fecha"));
        assertEquals(7001L, reviews.get(1).get("moni_idvent"));
        assertEquals(50, reviews.get(1).get("moni_idusua"));
        // CompanyServer.apply marks each statement it runs with sincro_proce 'S', so this counts
        // the statements the close queued and the server applied.
        assertEquals(2, server.query("select * from sys_sincronizacionMon where sincro_idvend=7 and sincro_proce='S'").size());
        for (String t : new String[]{"gen_usuarioMon where usua_idvend", "gen_ventasMon where vent_idvend", "gen_cuotasMon where cuot_idvend",
                "gen_clientesMon where clien_idvend", "gen_monitorMon where moni_idvend", "gen_saldosMon where sald_idvend"}) {
            // Each table must have lost every row of vendor 7.
            assertEquals(t, 0, count("select * from " + t + "=7"));
        }
        // The supervisor's own row (usua_idusua 50, no vendor) stays, so the supervisor can still
        // log in.
        assertEquals(1, count("select * from gen_usuarioMon where usua_idusua=50 and usua_idvend is null"));
    }

    @Test
    public void aCloseTheServerRefusesKeepsEverything() throws Exception {
        final ResumeActivityMon resume = resume();
        // CompanyServer finds the vendor by "<usua_idvend>-<usua_clave>", so a changed password
        // makes the close answer "1".
        server.sql("update gen_usuario set usua_clave='9999' where usua_idvend=7");

        resume.findViewById(R.id.btcerrar).performClick();
        accept();
        await(() -> "Fallo la Sincronización.".equals(toast()));

        assertFalse(resume.isFinishing());
        assertEquals(2, server.query("select * from gen_monitor").size());
        assertTrue(server.query("select * from sys_sincronizacionMon").isEmpty());
        // After the refusal the new review is still unsynced and vendor 7's local data is still
        // there.
        assertEquals(1, count("select * from gen_monitorMon where moni_idmoni=1000073 and moni_sincro='N'"));
        assertEquals(1, count("select * from gen_usuarioMon where usua_idvend=7"));
    }

    @Test
    public void anObservationWithAnApostropheReachesTheServerAsTyped() throws Exception {
        final ResumeActivityMon resume = resume();
        // The doubled quote is SQL escaping, so the stored observation holds single apostrophes.
        local("update gen_monitorMon set moni_observ='Dijo ''vuelva el lunes''' where moni_idmoni=1000073");

        resume.findViewById(R.id.btcerrar).performClick();
        accept();
        // Waiting for either outcome makes a failed close fail the assertion below instead of
        // timing out.
        await(() -> resume.isFinishing() || "Fallo la Sincronización.".equals(toast()));

        assertEquals("Cierre y Sincronización Completa", toast());
        assertEquals("Dijo 'vuelva el lunes'", server.query("select moni_observ from gen_monitor where moni_idmoni=1000073").get(0).get("moni_observ"));
    }

    @Test
    public void withoutABalanceRowTheSummaryReportsTheFailureAndKeepsTheClose() throws Exception {
        HomeActivityMon home = home();
        local("delete from gen_saldosMon where sald_idvend=7");
        shadowOf(home).clickMenuItem(1);

        final ResumeActivityMon resume = start(ResumeActivityMon.class, started(home));
        await(() -> resume.findViewById(R.id.btcerrar).getVisibility() == View.VISIBLE);

        assertEquals("Falla en la Carga", toast());
        assertFalse(resume.isFinishing());
    }

    @Test
    public void aSilentPingLetsTheCloseReturnOffline() throws Exception {
        final ResumeActivityMon resume = resume();
        silentPing();
        resume.findViewById(R.id.btcerrar).performClick();

        long start = System.currentTimeMillis();
        accept();

        // The close must give up within 10 seconds of the confirmation.
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertEquals("Sin Acceso a Internet", toast());
        assertEquals(View.VISIBLE, resume.findViewById(R.id.btcerrar).getVisibility());
        // Nothing reached the server's queue, and the button is back so the close can be retried.
        assertTrue(server.query("select * from sys_sincronizacionMon").isEmpty());
    }
}

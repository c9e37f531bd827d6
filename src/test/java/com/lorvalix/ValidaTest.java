/*
 * Opens ValidaActivity with the extras a day close would pass and checks the result screen. It
 * compares the device's totals with the server's and marks the close "Correcta". It then uploads a
 * screenshot of the summary over FTP and, from its back button, returns to MainActivity with the
 * message "accesscierre". No close is run and no server rows are seeded; only the FTP server is
 * used.
 */
package com.lorvalix;

import static com.lorvalix.ResumeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

import java.io.File;

/** The close's result (ValidaActivity), reached from ResumeActivityOff's "Cerrar Día" with the server's answer. */
public class ValidaTest extends StandInTest {

    @Test
    public void showsTheResultUploadsItsScreenshotByFtpAndLeavesToTheLogin() throws Exception {
        start(MainActivity.class, new Intent());   // the launcher has written the FTP settings
        // Code 7, the same as vend_idvend, so the uploaded screenshot can be found under vendor
        // 7's name.
        new Configuracion(app).setCodigo("7");
        // Server and local answers are '&'-separated lists set side by side: e.g. new sales 1
        // against 1.0 and balance 96500 against 96500.0, which is why the screen shows both forms.
        Intent fromClose = new Intent(app, ValidaActivity.class)
                .putExtra("vendedor", "Vendedor 7").putExtra("fechainicial", day(0)).putExtra("cajainicial", "$100,000.00")
                .putExtra("vend_idvend", "7").putExtra("max", "1000000").putExtra("aplicar", "N")
                .putExtra("respuesta", "0&1&500&0&2000&5000&96500").putExtra("estado", "C").putExtra("usua_info", "N")
                .putExtra("sald_idsald", "70").putExtra("respuestalocal", "&1.0&500.0&0.0&2000.0&5000.0&96500.0&0.0");

        ValidaActivity v = start(ValidaActivity.class, fromClose);

        assertEquals("Correcta", text(v, R.id.estadovalida));
        assertEquals("Vendedor 7", text(v, R.id.txttitulo));
        assertEquals("$100,000.00", text(v, R.id.txtcaja));
        assertEquals("1.0", text(v, R.id.tatalventasnuevaslocal));
        assertEquals("1", text(v, R.id.tatalventasnuevasserver));
        assertEquals("96500.0", text(v, R.id.tatalsaldolocal));
        assertEquals("96500", text(v, R.id.tatalsaldoserver));
        // Waiting for either outcome lets a failed upload end the wait at once, and the next
        // assertion shows which text came.
        await(() -> "Resumen de Liquidación Cargado Correctamente".equals(toast()) || "Falla en la Carga".equals(toast()));
        assertEquals("Resumen de Liquidación Cargado Correctamente", toast());
        // The screenshot is named <code>-<sald_idsald>.png (7-70) inside the server's v12 folder.
        File png = new File(tmp.getRoot(), "ftp/v12/7-70.png");
        assertTrue(png.isFile() && png.length() > 0);
        assertEquals(View.VISIBLE, v.findViewById(R.id.btatrast).getVisibility());

        v.findViewById(R.id.btatrast).performClick();
        Intent next = started(v);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("accesscierre", next.getStringExtra("mensaje"));
    }
}

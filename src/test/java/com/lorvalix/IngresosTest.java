/*
 * Checks the income screen, opened as menu item 6 of home, using EgresosTest's helpers to read
 * rows as name|date|amount and to delete one through a confirmation dialog. Deleting keeps the
 * local row but marks it changed and unsynced, and it writes an audit entry.
 */
package com.lorvalix;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;

import java.util.Arrays;

/** The day's income (ingresosActivityOff), opened from HomeActivityOff's menu "Ingresos". */
public class IngresosTest extends StandInTest {

    @Test
    public void listsAndDeletes() throws Exception {
        vendor("1234", 7, 30, "A", "");
        // The doubled quote is SQL escaping and is stored as one apostrophe.
        server.sql("insert into sys_ingresos values (1, 7, 'Aporte de D''Ana'), (2, 7, 'Venta Chatarra')");
        server.sql("insert into gen_contabilidad values (601, 7, 1, null, 50000, '', ?, '', 1, 'V', 'N', 'S', 0),"
                + " (602, 7, 2, null, 7000, '', ?, '', 1, 'V', 'N', 'S', 0),"
                + " (603, 7, 2, null, 9000, '', ?, '', 1, 'V', 'N', 'S', 0)", day(0), day(0), day(-1));
        ingresosActivityOff in = EgresosTest.fromHome(6, ingresosActivityOff.class);
        assertEquals(Arrays.asList("APORTE DE D'ANA|" + day(0) + "|50000", "VENTA CHATARRA|" + day(0) + "|7000"),
                EgresosTest.rows(in));

        EgresosTest.delete(in, 0, "¿ Desea Borrar el Ingreso ?", 1);
        assertEquals(Arrays.asList("VENTA CHATARRA|" + day(0) + "|7000"), EgresosTest.rows(in));
        Cursor c = EgresosTest.local("select cont_modifi, cont_sincro from gen_contabilidad where cont_idcont=601");
        assertEquals("S|N", c.getString(0) + "|" + c.getString(1));
        // the concept's quote stays inside the audit text
        c = EgresosTest.local("select logm_idvend, logm_admin, logm_accion, logm_fecha, logm_descri from sys_logmovil");
        assertEquals("7|Ingresos|E|" + day(0) + "|Eliminacion  Ingreso concepto Aporte de D'Ana por valor $50000",
                c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4));
    }
}

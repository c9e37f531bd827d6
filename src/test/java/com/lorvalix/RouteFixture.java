package com.lorvalix;

import java.util.Calendar;

import standin.CompanyServer;

/**
 * A vendor's route on the stand-in server (its product, clients, open sales and paid instalments) that
 * StandInTest.login brings into smartpay.db. The vendor itself comes from StandInTest.vendor.
 */
final class RouteFixture {
    private RouteFixture() {
    }

    /** The vendor's product, id = the vendor's id, named "Credito". */
    static void product(CompanyServer server, int idvend) {
        server.sql("insert into gen_productos values (?, 'Credito', 'Credito', ?, 1)", idvend, idvend);
    }

    /** A client of the vendor: document "CC" + id, mobile "300" + id, address "Calle <id> # 5-20", a co-debtor. */
    static void client(CompanyServer server, int idvend, long idclien, String nombres, String apellidos) {
        server.sql("insert into gen_clientes (clien_idclien, clien_nombres, clien_apellidos, clien_docume, clien_idempr,"
                + " clien_direc, clien_movil, clien_idvend, clien_version, clien_modifi, clien_sincro, clien_cnombres,"
                + " clien_cmovil, clien_cdirec) values (?,?,?,?,1,?,?,?,'V','N','S','Luz Gil','3109998877','Carrera 7 # 1-2')",
                idclien, nombres, apellidos, "CC" + idclien, "Calle " + idclien + " # 5-20", "300" + idclien, idvend);
    }

    /**
     * An open credit sale of the vendor's product, sold 30 days ago: 1000 at 20% in 24 instalments of 50,
     * nothing paid (balance 1200), as synced from the server (version 'V', sincro 'S', not modified).
     * frecue D/S/Q/M with its day dia1 (weekday Monday=1 for S, day of month for Q/M), first due date fechaf,
     * route position orden.
     */
    static void sale(CompanyServer server, int idvend, long idvent, long idclien, String frecue, int dia1, String fechaf,
                     int orden) {
        server.sql("insert into gen_ventas (vent_idvent, vent_idclien, vent_idvend, vent_idprod, vent_valor, vent_saldo,"
                + " vent_sancion, vent_fecha, vent_inter, vent_numcu, vent_fechaf, vent_fechafc, vent_tipo, vent_idempr,"
                + " vent_frecue, vent_dia1, vent_dia2, vent_estado, vent_cuore, vent_orden, vent_version, vent_modifi,"
                + " vent_codcolor, vent_sincro) values (?,?,?,?,1000,1200,0,?,20,24,?,'','C',1,?,?,0,'D',24,?,'V','N','N','S')",
                idvent, idclien, idvend, idvend, StandInTest.day(-30), fechaf, frecue, dia1, orden);
    }

    /** A paid instalment (cuot_estado 'P', synced, not modified) of a sale; tipo C/V/N/A. */
    static void cuota(CompanyServer server, int idvend, long idcuot, long idvent, String fecha, String tipo, double valor) {
        server.sql("insert into gen_cuotas (cuot_idcuot, cuot_idvent, cuot_numero, cuot_valor, cuot_fecha, cuot_estado,"
                + " cuot_tipo, cuot_observ, cuot_hora, cuot_lat, cuot_lon, cuot_idvend, cuot_version, cuot_modifi,"
                + " cuot_sincro) values (?,?,1,?,?,'P',?,'','09:00:00','0.0','0.0',?,'V','N','S')",
                idcuot, idvent, valor, fecha, tipo, idvend);
    }

    /** The weekday of a day from today as the sales' vent_dia1 counts it (Monday=1 .. Sunday=7). */
    static int weekday(int fromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, fromToday);
        int d = c.get(Calendar.DAY_OF_WEEK) - 1;
        return d == 0 ? 7 : d;
    }
}

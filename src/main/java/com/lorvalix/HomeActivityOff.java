package com.lorvalix;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.text.Normalizer;

/**
 * The day's collection route: the vendor's open sales due on the active balance date, i.e. the
 * sales that ListaVentasActivityOff ("Ventas de Otras Fechas") leaves out. The list, its rows and
 * their taps are inherited; only the date filter, the subtitle and the menu differ.
 */
public class HomeActivityOff extends ListaVentasActivityOff {

    private String max, aplicar, vrf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The logins put "vrf" as an int and "max" from the DB; the other screens put Strings.
        max = extra("max");
        aplicar = extra("aplicar");
        vrf = extra("vrf");
        String msjadmin = extra("msjadmin");
        if (!msjadmin.equals("")) {
            new AlertDialog.Builder(this)
                    .setTitle("Mensaje del Administrador")
                    .setMessage(msjadmin)
                    .setPositiveButton("Aceptar", null)
                    .show();
        }
    }

    private String extra(String clave) {
        Object valor = getIntent().getExtras().get(clave);
        return valor == null ? "" : valor.toString();
    }

    @Override
    protected String subtitulo() { return "Cobros del Día"; }

    @Override
    protected String filtroFecha() { return "in"; }

    /** Lower case without accents, e.g. "José Peña" gives "jose pena". */
    public static String normalizeString(String texto) {
        return Normalizer.normalize(texto.toLowerCase(), Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    // Replaces the parent's menu, whose "Salir" would reopen this screen.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 2, 2, "Ventas de Otras Fechas");
        menu.add(0, 3, 3, "Enrutar");
        menu.add(0, 4, 4, "Clientes");
        menu.add(0, 5, 5, "Gastos");
        menu.add(0, 6, 6, "Ingresos");
        menu.add(0, 7, 7, "Resumen");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 2: intent = new Intent(this, ListaVentasActivityOff.class); break;
            case 3: intent = new Intent(this, EnrutarActivityOff.class); break;
            case 4: intent = new Intent(this, ClientesActivityOff.class); break;
            case 5: intent = new Intent(this, egresosActivityOff.class); break;
            case 6: intent = new Intent(this, ingresosActivityOff.class); break;
            case 7:
                intent = new Intent(this, ResumeActivityOff.class);
                intent.putExtra("vend_idvend", new Configuracion(this).getCodigo());
                break;
            default: return super.onOptionsItemSelected(item);
        }
        intent.putExtra("max", max);
        intent.putExtra("aplicar", aplicar);
        if (locationHelper != null) {
            locationHelper.stopGettingLocationUpdates();
        }
        startActivity(intent);
        overridePendingTransition(R.layout.fade_in, R.layout.fade_out);
        finish();
        return true;
    }
}

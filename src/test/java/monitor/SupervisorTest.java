package monitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Switch;
import android.widget.TextView;

import com.lorvalix.MainActivity;
import com.lorvalix.R;
import com.lorvalix.StandInTest;

import net.sqlcipher.database.SQLiteDatabase;

import org.robolectric.shadows.ShadowAlertDialog;

import java.math.BigInteger;
import java.security.MessageDigest;

/** The supervisor's accounts and a vendor's route on the server, and the way in: MainActivity's modo switch, then LoginActivityMon. */
public abstract class SupervisorTest extends StandInTest {

    /** A supervisor on the server (usua_idvend NULL, its code, the MD5 hex of its password) and the vendors it may review. */
    protected void supervisor(int idusua, String code, String pass, int expiresIn, String estado, String imei, int... vendors) throws Exception {
        server.sql("insert into gen_usuario (usua_idusua, usua_idvend, usua_idempr, usua_nombre, usua_clave, usua_codigo, usua_imei,"
                + " usua_fecven, usua_estado, usua_contcons) values (?,NULL,1,?,?,?,?,?,?,0)",
                idusua, "Supervisor " + idusua, md5(pass), code, imei, day(expiresIn), estado);
        for (int v : vendors) server.sql("insert into gen_vendedores values (?,?)", idusua, v);
    }

    /**
     * Supervisor 50 ("super"/"clave1") of vendors 7 and 8; vendor 7's route: Ana's open daily sale 7001 with two paid
     * instalments (yesterday, today) and two reviews (yesterday, today), Luis's closed sale 7002, Carla's weekly sale 7003 of today.
     */
    protected void route() throws Exception {
        vendor("1234", 7, 30, "A", IMEI);
        vendor("5678", 8, 30, "A", IMEI);
        supervisor(50, "super", "clave1", 30, "A", "", 7, 8);
        client(701, "Ana", "Gomez");
        client(702, "Luis", "Perez");
        client(703, "Carla", "Ruiz");
        sale(7001, 701, 100000, 20, 20, day(-10), day(-9), "D", "D", "");
        sale(7002, 702, 60000, 20, 12, day(-40), day(-39), "D", "C", day(-5));
        sale(7003, 703, 50000, 20, 10, day(0), day(7), "S", "D", "");
        server.sql("insert into gen_cuotas (cuot_idcuot, cuot_idvent, cuot_numero, cuot_valor, cuot_fecha, cuot_estado, cuot_tipo,"
                + " cuot_idvend, cuot_version, cuot_modifi) values (70011,7001,1,6000,?,'P','C',7,'S','N'), (70012,7001,2,6000,?,'P','C',7,'S','N')",
                day(-1), day(0));
        server.sql("insert into gen_monitor values (1000071,7001,'N','Todo bien',7,?,1,50), (1000072,7001,'A','No estaba',7,?,2,50)",
                day(-1), day(0));
    }

    private void client(long id, String nombres, String apellidos) {
        server.sql("insert into gen_clientes (clien_idclien, clien_nombres, clien_apellidos, clien_docume, clien_idempr, clien_idvend,"
                + " clien_version, clien_modifi) values (?,?,?,?,1,7,'S','N')", id, nombres, apellidos, "D" + id);
    }

    private void sale(long id, long client, int valor, int inter, int numcu, String fecha, String fechaf, String frecue, String estado, String fechac) {
        server.sql("insert into gen_ventas (vent_idvent, vent_idclien, vent_idvend, vent_idprod, vent_valor, vent_saldo, vent_fecha,"
                + " vent_inter, vent_numcu, vent_fechaf, vent_tipo, vent_idempr, vent_frecue, vent_dia1, vent_estado, vent_cuore, vent_fechac,"
                + " vent_version, vent_modifi) values (?,?,7,1,?,?,?,?,?,?,'C',1,?,1,?,0,?,'S','N')",
                id, client, valor, valor * (100 + inter) / 100, fecha, inter, numcu, fechaf, frecue, estado, fechac);
    }

    protected static String md5(String s) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
    }

    /** The supervisor's login as its user reaches it: the launcher's modo switch. */
    protected LoginActivityMon openLogin() {
        MainActivity main = start(MainActivity.class, new Intent());
        ((Switch) main.findViewById(R.id.modo)).setChecked(true);
        Intent login = started(main);
        while (started(main) != null) ; // the launcher's permission request
        return start(LoginActivityMon.class, login);
    }

    /** Taps the latest dialog's positive button (its click is delivered through the main looper). */
    protected static void accept() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types code and password and taps "Entrar"; waits for the answer (login button or vendor list back, or a screen opened). */
    protected static void enter(final LoginActivityMon login, String code, String pass) throws InterruptedException {
        ((EditText) login.findViewById(R.id.username)).setText(code);
        ((EditText) login.findViewById(R.id.password)).setText(pass);
        login.findViewById(R.id.btlogin).performClick();
        await(() -> login.findViewById(R.id.btlogin).getVisibility() == View.VISIBLE
                || login.findViewById(R.id.vendedores).getVisibility() == View.VISIBLE || login.isFinishing());
    }

    /** Picks the spinner's entry and taps "Continuar"; waits for the answer. */
    protected static void continuar(final LoginActivityMon login, int entry) throws InterruptedException {
        ((Spinner) login.findViewById(R.id.vendedores)).setSelection(entry);
        login.findViewById(R.id.btcontinuar).performClick();
        await(() -> login.findViewById(R.id.btcontinuar).getVisibility() == View.VISIBLE || login.isFinishing());
    }

    /** The route on the server, the supervisor's login, vendor 7 chosen and downloaded: the screen that opens. */
    protected HomeActivityMon home() throws Exception {
        route();
        LoginActivityMon login = openLogin();
        enter(login, "super", "clave1");
        continuar(login, 1);
        Intent home = started(login);
        assertEquals(HomeActivityMon.class.getName(), home.getComponent().getClassName());
        return start(HomeActivityMon.class, home);
    }

    /** Taps one of a sale's buttons on HomeActivityMon (3 review, 4 instalments, 5 reviews) and starts the screen it opens. */
    protected static <T extends android.app.Activity> T open(HomeActivityMon home, int sale, int button, Class<T> type) {
        ((TableRow) ((TableLayout) home.findViewById(R.id.tabla_cuerpo)).getChildAt(sale + 1)).getChildAt(button).performClick();
        Intent i = started(home);
        assertEquals(type.getName(), i.getComponent().getClassName());
        return start(type, i);
    }

    protected static String cell(TableLayout table, int row, int column) {
        return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
    }

    protected SQLiteDatabase smartmon() {
        return SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("smartmon.db"), "admin2015*", null);
    }

    protected int count(String select, String... args) {
        SQLiteDatabase db = smartmon();
        Cursor c = db.rawQuery(select, args);
        int n = c.getCount();
        c.close();
        db.close();
        return n;
    }

    protected void local(String statement) {
        SQLiteDatabase db = smartmon();
        db.execSQL(statement);
        db.close();
    }
}

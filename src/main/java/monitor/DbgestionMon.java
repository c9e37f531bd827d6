package monitor;

import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * The supervisor's local tables in smartmon.db (suffix Mon), like com.lorvalix.Dbgestion for smartpay.db.
 * The tables the seller part also has keep Dbgestion's columns; there are no primary keys, UNIQUE or
 * NOT NULL, because a sync inserts the server's rows again.
 */
public class DbgestionMon {

	// Creates the tables that are missing; returns "0" on success, "1" if a statement fails
	String crearEsquema(SQLiteDatabase db){
		String res="0";
		try{
		// Exactly two columns: LoginActivityMon inserts ('S',<idusuario>) positionally.
		db.execSQL("CREATE TABLE IF NOT EXISTS gen_sincroMon(" +
				"sincronizacion character(1) DEFAULT 'S', " +
				"sincro_idvend integer" +
				")");

		// One row per vendor the supervisor may review; vend_nombres holds "<id>-><name>".
		db.execSQL("CREATE TABLE IF NOT EXISTS gen_vendedoresMon(" +
				"vend_idvend integer," +
				"vend_idusua integer," +
				"vend_nombres text" +
				")");

		// The supervisor's own row (usua_idvend null) and one row per loaded vendor.
		db.execSQL("CREATE TABLE IF NOT EXISTS gen_usuarioMon(" +
				"usua_idusua INTEGER, " +
				"usua_idvend INTEGER, " +
				"usua_idempr NUMERIC, " +
				"usua_nombre TEXT, " +
				"usua_clave TEXT, " +
				"usua_codigo TEXT, " +
				"usua_imei TEXT, " +
				"usua_fecven TEXT, " +
				"usua_estado TEXT, " +
				"usua_contcons INTEGER" +
				")");

		db.execSQL("CREATE TABLE IF NOT EXISTS gen_clientesMon(" +
				"clien_idclien bigint," +
				"clien_nombres text," +
				"clien_apellidos text," +
				"clien_docume text," +
				"clien_idempr integer," +
				"clien_direc text," +
				"clien_email text," +
				"clien_telefo text," +
				"clien_movil text," +
				"clien_idvend integer," +
				"clien_version text," +
				"clien_modifi text," +
				"clien_sincro character(1) DEFAULT 'N'," +
				"clien_fecha text  DEFAULT ''," +
				"clien_hora text  DEFAULT ''," +
				"clien_observ text  DEFAULT ''," +
				"clien_valor text  DEFAULT ''," +
				"clien_lat text  DEFAULT ''," +
				"clien_lon text  DEFAULT ''," +
				"clien_cnombres text DEFAULT ''," +
				"clien_cmovil text DEFAULT ''," +
				"clien_cdirec text DEFAULT ''," +
				"clien_cons integer" +
				")");

		db.execSQL("CREATE TABLE IF NOT EXISTS gen_ventasMon(" +
				"vent_idvent bigint," +
				"vent_idclien bigint," +
				"vent_idvend integer," +
				"vent_idprod integer," +
				"vent_valor numeric," +
				"vent_saldo numeric DEFAULT 0," +
				"vent_sancion numeric DEFAULT 0," +
				"vent_fecha text," +
				"vent_inter integer," +
				"vent_numcu numeric," +
				"vent_fechaf text," +
				"vent_fechafc text," +
				"vent_fechanop text," +
				"vent_fechaant text," +
				"vent_tipo character(1)," +
				"vent_observ text," +
				"vent_idempr integer," +
				"vent_frecue character(1)," +
				"vent_dia1 integer DEFAULT 0," +
				"vent_dia2 integer DEFAULT 0," +
				"vent_estado character(1) DEFAULT 'D'," +
				"vent_cuore numeric DEFAULT 0," +
				"vent_fechac text," +
				"vent_hora text," +
				"vent_lat text," +
				"vent_lon text," +
				"vent_orden integer," +
				"vent_show integer default 0," +
				"vent_version text," +
				"vent_modifi text," +
				"vent_codcolor text," +
				"vent_sincro character(1) DEFAULT 'N'," +
				"vent_cons integer," +
				"vent_clave text" +
				")");

		db.execSQL("CREATE TABLE IF NOT EXISTS gen_cuotasMon(" +
				"cuot_idcuot bigint," +
				"cuot_idvent bigint," +
				"cuot_numero integer," +
				"cuot_valor numeric," +
				"cuot_fecha text," +
				"cuot_estado character(1)," +
				"cuot_tipo character(1)," +
				"cuot_observ text," +
				"cuot_hora text," +
				"cuot_lat text," +
				"cuot_lon text," +
				"cuot_idvend integer," +
				"cuot_version text," +
				"cuot_modifi text," +
				"cuot_sincro character(1) DEFAULT 'N'," +
				"cuot_cons integer" +
				")");

		db.execSQL("CREATE TABLE IF NOT EXISTS gen_productosMon(" +
				"prod_idprod integer," +
				"prod_nombre text," +
				"prod_descri text," +
				"prod_idvend INTEGER ," +
				"prod_idempr integer" +
				")");

		// The vendor's latest row by sald_idsald gives the working date.
		db.execSQL("CREATE TABLE IF NOT EXISTS gen_saldosMon(sald_idsald integer," +
				"sald_valor text," +
				"sald_idvend integer," +
				"sald_fecha text," +
				"sald_estado character(1)," +
				"sald_horac text," +
				"sald_valori text," +
				"sald_fechac text," +
				"sald_hora text)");

		db.execSQL("CREATE TABLE IF NOT EXISTS gen_documentosMon(" +
				"docu_iddocu integer," +
				"docu_idvend integer," +
				"docu_idclien bigint," +
				"docu_nombre character(1)," +
				"docu_ruta text," +
				"docu_rutalocal text," +
				"docu_idcont bigint" +
				")");

		// The supervisor's reviews; MonitorActivity inserts all 11 columns positionally, a new row
		// with 'N','N','N' in the last three.
		db.execSQL("CREATE TABLE IF NOT EXISTS gen_monitorMon(" +
				"moni_idmoni bigint," +
				"moni_idvent bigint," +
				"moni_idvend integer," +
				"moni_estado text," +
				"moni_fecha text," +
				"moni_observ text," +
				"moni_idusua integer," +
				"moni_cons integer," +
				"moni_version text," +
				"moni_modifi text," +
				"moni_sincro character(1) DEFAULT 'N'" +
				")");
		}catch(SQLiteException ex){res="1";}
		return res;
	}

	// Runs one statement that returns no rows; "0" on success, "1" on SQLiteException
	String insert(SQLiteDatabase db,String query){
		String res="0";
		try{
		db.execSQL(query);
		}catch(SQLiteException ex){System.out.print(ex.getMessage()+" "+ex.getStackTrace());res="1";}
	return res;
	}

	// The caller owns the returned cursor and closes it
	public Cursor getData(SQLiteDatabase db,String query) {
		return db.rawQuery( query, null );
	}
}

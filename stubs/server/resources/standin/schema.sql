-- Stand-in for the company server: the schema of its database (embedded H2), run by standin.CompanyServer
-- when its database is new. It holds the vendors' data that the server serves to the app, with the same
-- tables and columns as the app's own (com.lorvalix.Dbgestion.crearEsquema) plus a few server-only columns,
-- and the server's own tables (srv_*, sync queues, supervisors' reviews).
-- No account is created here: tests and users add the accounts they need.

-- The accounts. A vendor's row has usua_idvend; usua_clave is the login code, usua_imei the device (recorded
-- at the first login when empty), usua_estado 'I' = inactive, usua_fecven the expiry date (yyyy-MM-dd).
-- A supervisor's row (monitor part) has usua_idvend NULL, its login code in usua_codigo (server-only column
-- for the seller part) and the lower-case hex MD5 of its password in usua_clave.
CREATE TABLE gen_usuario(
  usua_idusua INTEGER PRIMARY KEY,
  usua_idvend INTEGER,
  usua_saldoi NUMERIC(20,4),
  usua_max NUMERIC(20,4),
  usua_idempr NUMERIC(20,4),
  usua_nombre VARCHAR NOT NULL,
  usua_clave VARCHAR,
  usua_imei VARCHAR,
  usua_fecven VARCHAR,
  usua_estado VARCHAR,
  usua_aplicar VARCHAR,
  usua_aplazar VARCHAR,
  usua_gps VARCHAR,
  usua_tipoint VARCHAR,
  usua_inter VARCHAR,
  usua_poli VARCHAR,
  usua_tipop VARCHAR,
  usua_valor VARCHAR,
  usua_nronop VARCHAR,
  usua_fechap VARCHAR,
  usua_validadoc VARCHAR,
  usua_updatemovil VARCHAR,
  usua_log VARCHAR,
  usua_dir VARCHAR,
  usua_ventmax VARCHAR,
  usua_movil VARCHAR,
  usua_gastos VARCHAR,
  usua_gastmax VARCHAR,
  usua_numcuotas VARCHAR,
  usua_sancuo VARCHAR,
  usua_maxcuotas INTEGER,
  usua_wifi VARCHAR,
  usua_frecue VARCHAR,
  usua_delcuotas VARCHAR,
  usua_info VARCHAR,
  usua_sigdia VARCHAR,
  usua_contcons INTEGER,
  usua_cliencons INTEGER,
  usua_ventcons INTEGER,
  usua_cuotcons INTEGER,
  usua_print VARCHAR,
  usua_online VARCHAR,
  usua_ingr VARCHAR,
  usua_ingrmax VARCHAR,
  usua_paises VARCHAR,
  usua_valida VARCHAR,
  usua_cuotdia VARCHAR,
  usua_maxcuotdia INTEGER,
  usua_codigo VARCHAR
);

-- The vendors each supervisor (gen_usuario.usua_idusua) may review.
CREATE TABLE gen_vendedores(
  vend_idusua INTEGER,
  vend_idvend INTEGER
);

CREATE TABLE gen_clientes(
  clien_idclien BIGINT PRIMARY KEY,
  clien_nombres VARCHAR,
  clien_apellidos VARCHAR,
  clien_docume VARCHAR,
  clien_idempr INTEGER NOT NULL,
  clien_direc VARCHAR,
  clien_email VARCHAR,
  clien_telefo VARCHAR,
  clien_movil VARCHAR,
  clien_idvend INTEGER,
  clien_version VARCHAR,
  clien_modifi VARCHAR,
  clien_sincro VARCHAR DEFAULT 'N',
  clien_fecha VARCHAR DEFAULT '',
  clien_hora VARCHAR DEFAULT '',
  clien_observ VARCHAR DEFAULT '',
  clien_valor VARCHAR DEFAULT '',
  clien_lat VARCHAR DEFAULT '',
  clien_lon VARCHAR DEFAULT '',
  clien_cnombres VARCHAR DEFAULT '',
  clien_cmovil VARCHAR DEFAULT '',
  clien_cdirec VARCHAR DEFAULT '',
  clien_cons INTEGER,
  clien_notificado VARCHAR
);

CREATE TABLE gen_ventas(
  vent_idvent BIGINT PRIMARY KEY,
  vent_idclien BIGINT,
  vent_idvend INTEGER,
  vent_idprod INTEGER NOT NULL,
  vent_valor NUMERIC(20,4),
  vent_saldo NUMERIC(20,4) DEFAULT 0,
  vent_sancion NUMERIC(20,4) DEFAULT 0,
  vent_fecha VARCHAR,
  vent_inter INTEGER,
  vent_numcu NUMERIC(20,4),
  vent_fechaf VARCHAR,
  vent_fechafc VARCHAR,
  vent_fechanop VARCHAR,
  vent_fechaant VARCHAR,
  vent_tipo VARCHAR,
  vent_observ VARCHAR,
  vent_idempr INTEGER,
  vent_frecue VARCHAR,
  vent_dia1 INTEGER DEFAULT 0,
  vent_dia2 INTEGER DEFAULT 0,
  vent_estado VARCHAR DEFAULT 'D',
  vent_cuore NUMERIC(20,4) DEFAULT 0,
  vent_fechac VARCHAR,
  vent_hora VARCHAR,
  vent_lat VARCHAR,
  vent_lon VARCHAR,
  vent_orden INTEGER,
  vent_show INTEGER DEFAULT 0,
  vent_version VARCHAR,
  vent_modifi VARCHAR,
  vent_codcolor VARCHAR,
  vent_sincro VARCHAR DEFAULT 'N',
  vent_cons INTEGER,
  vent_clave VARCHAR
);

CREATE TABLE gen_cuotas(
  cuot_idcuot BIGINT PRIMARY KEY,
  cuot_idvent BIGINT,
  cuot_numero INTEGER,
  cuot_valor NUMERIC(20,4),
  cuot_fecha VARCHAR,
  cuot_estado VARCHAR,
  cuot_tipo VARCHAR,
  cuot_observ VARCHAR,
  cuot_hora VARCHAR,
  cuot_lat VARCHAR,
  cuot_lon VARCHAR,
  cuot_idvend INTEGER,
  cuot_version VARCHAR,
  cuot_modifi VARCHAR,
  cuot_sincro VARCHAR DEFAULT 'N',
  cuot_cons INTEGER,
  cuot_down VARCHAR
);

CREATE TABLE gen_contabilidad(
  cont_idcont BIGINT PRIMARY KEY,
  cont_idvend INTEGER,
  cont_idingr INTEGER DEFAULT NULL,
  cont_idgast INTEGER DEFAULT NULL,
  cont_valor NUMERIC(20,4),
  cont_observ VARCHAR,
  cont_fecha VARCHAR,
  cont_clave VARCHAR,
  cont_idempr INTEGER,
  cont_version VARCHAR,
  cont_modifi VARCHAR,
  cont_sincro VARCHAR DEFAULT 'N',
  cont_cons INTEGER
);

CREATE TABLE gen_productos(
  prod_idprod INTEGER,
  prod_nombre VARCHAR,
  prod_descri VARCHAR,
  prod_idvend INTEGER,
  prod_idempr INTEGER
);

CREATE TABLE sys_gastos(
  gast_idgast INTEGER,
  gast_idvend INTEGER,
  gast_nombre VARCHAR
);

CREATE TABLE sys_ingresos(
  ingr_idingr INTEGER NOT NULL,
  ingr_idvend INTEGER,
  ingr_nombre VARCHAR
);

-- The vendor's cash days; sald_estado 'A' is the open day (none open: login answers "apertura").
CREATE TABLE gen_saldos(
  sald_idsald INTEGER PRIMARY KEY,
  sald_valor VARCHAR,
  sald_idvend INTEGER,
  sald_fecha VARCHAR,
  sald_estado VARCHAR,
  sald_horac VARCHAR,
  sald_valori VARCHAR,
  sald_fechac VARCHAR,
  sald_hora VARCHAR
);

-- Web services the vendor may query; a ws_url starting with '/' is served as http://127.0.0.1:<port><ws_url>.
CREATE TABLE sys_ws(
  ws_idws INTEGER,
  ws_url VARCHAR,
  ws_idvend INTEGER,
  ws_idvendedor INTEGER,
  ws_clave VARCHAR,
  ws_sql VARCHAR,
  ws_vend VARCHAR,
  ws_idempr INTEGER,
  ws_idvendd INTEGER
);

-- Codes the administrator gives a vendor to approve a sale beyond its limits; codi_usado 'N' free, 'S' used.
CREATE TABLE sys_codigos(
  codi_idcodi INTEGER,
  codi_idvend INTEGER,
  codi_clave VARCHAR,
  codi_usado VARCHAR,
  codi_fecha VARCHAR,
  codi_idusua INTEGER DEFAULT NULL,
  codi_fechaasig VARCHAR
);

-- Images uploaded for expenses (docu_idcont) and clients (docu_idclien); the files are under <FTP root>/Datos/.
CREATE TABLE gen_documentos(
  docu_iddocu INTEGER,
  docu_idvend INTEGER,
  docu_idclien BIGINT,
  docu_nombre VARCHAR,
  docu_ruta VARCHAR,
  docu_rutalocal VARCHAR,
  docu_idcont BIGINT
);

CREATE TABLE sys_logmovil(
  logm_idlogm INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  logm_idvend INTEGER,
  logm_admin VARCHAR,
  logm_accion VARCHAR,
  logm_fecha VARCHAR,
  logm_hora VARCHAR,
  logm_descri VARCHAR,
  logm_sincro VARCHAR DEFAULT 'N'
);

-- The supervisors' reviews of sales.
CREATE TABLE gen_monitor(
  moni_idmoni BIGINT,
  moni_idvent BIGINT,
  moni_estado VARCHAR,
  moni_observ VARCHAR,
  moni_idvend INTEGER,
  moni_fecha VARCHAR,
  moni_cons INTEGER,
  moni_idusua INTEGER
);

-- What the app sends at the day close (seller: sys_sincronizacion, supervisor: sys_sincronizacionMon): one row
-- per statement, quotes written as --/; sincro_proce 'N' until the server has applied it, then 'S'.
CREATE TABLE sys_sincronizacion(
  sincro_idsincro BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  sincro_id BIGINT,
  sincro_sql VARCHAR,
  sincro_proce VARCHAR,
  sincro_opcion VARCHAR,
  sincro_idvend INTEGER,
  sincro_oper VARCHAR,
  sincro_lat VARCHAR,
  sincro_lon VARCHAR
);

CREATE TABLE sys_sincronizacionMon(
  sincro_idsincro BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  sincro_id BIGINT,
  sincro_sql VARCHAR,
  sincro_proce VARCHAR,
  sincro_opcion VARCHAR,
  sincro_idvend INTEGER,
  sincro_oper VARCHAR,
  sincro_lat VARCHAR,
  sincro_lon VARCHAR
);

-- The day closes the vendors send (wsPagoslogV4.php): their totals, the user's verdict and remarks.
CREATE TABLE srv_cierres(
  cier_idvend INTEGER,
  cier_idsald INTEGER,
  cier_fecha VARCHAR,
  cier_imei VARCHAR,
  cier_resultado VARCHAR,
  cier_observaciones VARCHAR,
  cier_totalventasnuevas VARCHAR,
  cier_totalrecaudo VARCHAR,
  cier_totalegresos VARCHAR,
  cier_totalingresos VARCHAR,
  cier_totalsaldo VARCHAR,
  cier_totalventas VARCHAR
);

-- Requests to associate a new device with a vendor (wsAutorizacion.php), for the administrator.
CREATE TABLE srv_autorizaciones(
  auto_idvend INTEGER,
  auto_imei VARCHAR,
  auto_fecha VARCHAR
);

-- Payment receipts the server sends to clients' mobiles (wsEnviarRecibo.php), as the app sent them.
CREATE TABLE srv_recibos(
  reci_idvend INTEGER,
  reci_movil VARCHAR,
  reci_codarea VARCHAR,
  reci_fecha VARCHAR,
  reci_cliente VARCHAR,
  reci_fechacredito VARCHAR,
  reci_valort VARCHAR,
  reci_valorpagado VARCHAR,
  reci_cuotaspagadas VARCHAR,
  reci_cuotasrestantes VARCHAR,
  reci_cuotasatrasadas VARCHAR,
  reci_sancion VARCHAR,
  reci_nuevosaldo VARCHAR
);

-- Reports on clients that vendors send through the sys_ws service setCliente (wsClientes.php).
CREATE TABLE srv_reportes(
  repo_idclien BIGINT,
  repo_idvend INTEGER,
  repo_vendedor VARCHAR,
  repo_idempr VARCHAR,
  repo_observaciones VARCHAR,
  repo_fecha VARCHAR
);

-- The server's own settings: the key of the app's local database, the app version it expects and the
-- administrator's message shown at login.
CREATE TABLE srv_config(
  conf_clave VARCHAR PRIMARY KEY,
  conf_valor VARCHAR
);
INSERT INTO srv_config VALUES ('dbkey', 'admin2015*'), ('version', '61'), ('mensajeadmin', '');

-- FTP accounts: the users and passwords the app's code passes; every one stores into the FTP root.
CREATE TABLE srv_ftp(
  ftp_usuario VARCHAR PRIMARY KEY,
  ftp_clave VARCHAR
);
INSERT INTO srv_ftp VALUES
  ('v12@backup.example', '<FTP_PASSWORD>'),
  ('v12@provider.example', 'FTP_PASSWORD'),
  ('bcklite@backup.example', '<BACKUP_FTP_PASSWORD>'),
  ('bcklite@provider.example', 'DB_KEY_PLACEHOLDER'),
  ('backup-user@backup.example', 'FTP_PASSWORD');

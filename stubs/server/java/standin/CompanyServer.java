/*
 * Stand-in for the company server. It serves, on 127.0.0.1, what the app calls on the company's host: the ping
 * page tester.html; the web services under .../ws/ (seller: wsLoginv11, wsParametros2, wsAutorizacion,
 * wsValidarClaves, wsEnviarRecibo, the day close wsPagoslogV4, the SOAP services wsHistorial and wsClientes (the
 * one sys_ws.ws_url names); supervisor:
 * wsLoginMon, wsLoginMon1); the upload relays gastos.php / documentos.php and the uploaded files under /Datos/;
 * and FTP (Apache FtpServer, files kept in a folder that holds the server's folder v12). It answers from its own
 * data, an embedded H2 database created from standin/schema.sql; tests add the accounts and rows they need with
 * sql(...).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.h2.tools.RunScript;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

public final class CompanyServer {

    private static final String JSON = "application/json; charset=utf-8";
    private static final String XML = "text/xml; charset=utf-8";
    private static final AtomicInteger DATABASES = new AtomicInteger();

    /** Columns the server keeps that the app's tables do not have: never sent in the app's statements. */
    private static final Set<String> SERVER_ONLY = new HashSet<>(Arrays.asList("usua_codigo", "clien_notificado", "cuot_down"));

    /** What the seller's login sends of the vendor's data: reply field, table, the table's vendor column. */
    private static final String[][] LOGIN_TABLES = {
            {"insertusuarios", "gen_usuario", "usua_idvend"},
            {"insertclientes", "gen_clientes", "clien_idvend"},
            {"insertventas", "gen_ventas", "vent_idvend"},
            {"insertproductos", "gen_productos", "prod_idvend"},
            {"insertgastos", "sys_gastos", "gast_idvend"},
            {"insertingresos", "sys_ingresos", "ingr_idvend"},
            {"insertcuotas", "gen_cuotas", "cuot_idvend"},
            {"insertcontabilidad", "gen_contabilidad", "cont_idvend"},
            {"insertsaldos", "gen_saldos", "sald_idvend"},
            {"insertws", "sys_ws", "ws_idvend"},
            {"insertclaves", "sys_codigos", "codi_idvend"},
            {"insertdocumentos", "gen_documentos", "docu_idvend"},
    };

    /** What the supervisor's vendor download sends into smartmon.db: reply field, table, vendor column. */
    private static final String[][] MONITOR_TABLES = {
            {"insertclientes", "gen_clientes", "clien_idvend"},
            {"insertventas", "gen_ventas", "vent_idvend"},
            {"insertproductos", "gen_productos", "prod_idvend"},
            {"insertcuotas", "gen_cuotas", "cuot_idvend"},
            {"insertsaldos", "gen_saldos", "sald_idvend"},
            {"insertdocumentos", "gen_documentos", "docu_idvend"},
    };

    /** The 27 settings wsParametros2 sends, in the app's order. */
    private static final String[] SETTINGS = {"usua_validadoc", "usua_updatemovil", "usua_log", "usua_dir",
            "usua_ventmax", "usua_movil", "usua_gastos", "usua_gastmax", "usua_ingr", "usua_ingrmax", "usua_numcuotas",
            "usua_sancuo", "usua_maxcuotas", "usua_wifi", "usua_frecue", "usua_delcuotas", "usua_aplicar",
            "usua_aplazar", "usua_gps", "usua_max", "usua_info", "usua_sigdia", "usua_print", "usua_online",
            "usua_valida", "usua_cuotdia", "usua_maxcuotdia"};

    /** The 19 fields of a sale in the wsHistorial reply, in the app's order. */
    private static final String HISTORY = "select clien_docume, clien_nombres || ' ' || clien_apellidos as cliente,"
            + " vent_idvent, vent_idvend, clien_idclien, vent_idempr, vent_valor, vent_saldo, vent_cuore,"
            + " (select count(*) from gen_cuotas where cuot_idvent=vent_idvent and cuot_tipo='N') as vent_nopagos,"
            + " vent_numcu, clien_movil, clien_direc, vent_fecha, vent_estado, vent_inter, vent_fechaf, vent_fechac,"
            + " vent_sancion from gen_ventas join gen_clientes on clien_idclien=vent_idclien";

    /** The 17 fields of a sale in the sys_ws getPagos reply, in the app's order (ruta: the vendor's name). */
    private static final String CONSULTA = "select clien_docume, clien_nombres || ' ' || clien_apellidos as cliente,"
            + " vent_idvent, vent_idvend, clien_idclien, vent_idempr, vent_valor, vent_saldo, vent_cuore, vent_numcu,"
            + " clien_movil, clien_direc, vent_fecha, vent_estado, usua_nombre as ruta, cast(vent_idempr as varchar) as empr_razon,"
            + " case when exists (select 1 from srv_reportes where repo_idclien=clien_idclien) then 'S' else 'N' end as alerta"
            + " from gen_ventas join gen_clientes on clien_idclien=vent_idclien left join gen_usuario on usua_idvend=vent_idvend";

    private final Connection db;
    private final File ftpRoot;
    private final FtpServer ftp;
    private final int ftpPort;
    private final HttpServer http;
    private final ExecutorService pool;

    /** Starts the server with a new empty database (only the schema); port 0 takes a free port. */
    public static CompanyServer start(int httpPort, int ftpPort, File ftpRoot) throws IOException {
        return new CompanyServer("jdbc:h2:mem:standin" + DATABASES.incrementAndGet(), httpPort, ftpPort, ftpRoot);
    }

    /** Command line: {@code <httpPort> [ftpPort, default 21] [data folder, default standin-data]}. */
    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("usage: standin.CompanyServer <httpPort> [ftpPort=21] [dataFolder=standin-data]");
            System.exit(2);
        }
        int httpPort = Integer.parseInt(args[0]);
        int ftpPort = args.length > 1 ? Integer.parseInt(args[1]) : 21;
        File data = new File(args.length > 2 ? args[2] : "standin-data").getAbsoluteFile();
        String jdbc = "jdbc:h2:" + new File(data, "company").getPath() + ";AUTO_SERVER=TRUE";
        final CompanyServer server = new CompanyServer(jdbc, httpPort, ftpPort, new File(data, "ftp"));
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                server.stop();
            }
        }));
        System.out.println("company server stand-in: http://127.0.0.1:" + server.httpPort() + "  ftp 127.0.0.1:"
                + server.ftpPort() + " -> " + server.ftpRoot + "  database " + jdbc + " (user sa, no password)");
    }

    private CompanyServer(String jdbcUrl, int httpPort, int ftpPort, File ftpRoot) throws IOException {
        try {
            Properties user = new Properties();
            user.setProperty("user", "sa");
            user.setProperty("password", "");
            db = new org.h2.Driver().connect(jdbcUrl, user);
            if (query("select table_name from information_schema.tables where lower(table_name)='srv_config'").isEmpty()) {
                try (Reader schema = new InputStreamReader(
                        CompanyServer.class.getResourceAsStream("/standin/schema.sql"), StandardCharsets.UTF_8)) {
                    RunScript.execute(db, schema);
                }
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }

        this.ftpRoot = ftpRoot;
        // The root holds the folder of the server's name (V12, the app's Server setting), where the day close's
        // summary images go; the backups go to the root itself.
        new File(ftpRoot, "v12").mkdirs();
        FtpServerFactory ftpFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(ftpPort);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        ftpFactory.addListener("default", listener.createListener());
        ftpFactory.setUserManager(new FtpUsers());
        ftp = ftpFactory.createServer();
        try {
            ftp.start();
        } catch (FtpException e) {
            throw new IOException(e);
        }
        this.ftpPort = ftpFactory.getListener("default").getPort();

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::exchange);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.start();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int ftpPort() {
        return ftpPort;
    }

    /** {@code http://127.0.0.1:<httpPort>}, the host part of the app's Url and Ping settings. */
    public String url() {
        return "http://127.0.0.1:" + httpPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        ftp.stop();
        try {
            db.close();
        } catch (SQLException ignored) {
        }
    }

    /** Runs one statement on the server's database, with {@code ?} parameters. */
    public synchronized void sql(String statement, Object... params) {
        try (PreparedStatement st = db.prepareStatement(statement)) {
            for (int i = 0; i < params.length; i++) st.setObject(i + 1, params[i]);
            st.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The rows of a query, each a map from lower-case column name to value. */
    public synchronized List<Map<String, Object>> query(String select, Object... params) {
        try (PreparedStatement st = db.prepareStatement(select)) {
            for (int i = 0; i < params.length; i++) st.setObject(i + 1, params[i]);
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = st.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int c = 1; c <= md.getColumnCount(); c++) row.put(md.getColumnLabel(c).toLowerCase(), rs.getObject(c));
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.contains("/Datos/")) {
                datos(ex, path.substring(path.indexOf("/Datos/") + 1));
                return;
            }
            switch (name) {
                case "tester.html":
                    reply(ex, 200, "text/html; charset=utf-8", "10");
                    break;
                case "wsLoginv11.php":
                    reply(ex, 200, JSON, login(form(ex)));
                    break;
                case "wsParametros2.php":
                    reply(ex, 200, JSON, parametros(form(ex)));
                    break;
                case "wsAutorizacion.php":
                    reply(ex, 200, JSON, autorizacion(form(ex)));
                    break;
                case "wsValidarClaves.php":
                    reply(ex, 200, JSON, validarClaves(form(ex)));
                    break;
                case "wsEnviarRecibo.php":
                    reply(ex, 200, JSON, enviarRecibo(form(ex)));
                    break;
                case "wsPagoslogV4.php":
                    reply(ex, 200, JSON, cierre(form(ex)));
                    break;
                case "wsHistorial.php":
                    historial(ex);
                    break;
                case "wsClientes.php":
                    clientes(ex);
                    break;
                case "gastos.php":
                case "documentos.php":
                    subir(ex, name.equals("gastos.php"));
                    break;
                case "wsLoginMon.php": {
                    Map<String, String> p = form(ex);
                    reply(ex, 200, JSON, "C".equals(p.get("opcion")) ? cierreMonitor(p) : loginMonitor(p));
                    break;
                }
                case "wsLoginMon1.php":
                    reply(ex, 200, JSON, vendedorMonitor(form(ex)));
                    break;
                default:
                    ex.sendResponseHeaders(404, -1);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- seller services

    /**
     * The vendor's login (perfil 4): checks the code, state, device and expiry against gen_usuario and that the
     * vendor has an open day in gen_saldos; on access records the device when none is, and sends the vendor's
     * rows as one SQL statement per table.
     */
    private String login(Map<String, String> p) {
        List<Map<String, Object>> found = query("select * from gen_usuario where usua_clave=? and usua_idvend is not null", value(p, "password"));
        Map<String, Object> u = found.isEmpty() ? null : found.get(0);
        String mensaje = u == null ? "error_pwd" : refusal(u, value(p, "imei"));
        if (mensaje == null && query("select 1 from gen_saldos where sald_idvend=? and sald_estado='A'", u.get("usua_idvend")).isEmpty()) {
            mensaje = "apertura";
        }
        boolean access = mensaje == null;
        if (access) {
            mensaje = "access";
            recordDevice(u, value(p, "imei"));
        }

        Map<String, String> row = new LinkedHashMap<>();
        row.put("idusuario", u == null ? "" : text(u.get("usua_idvend")));
        row.put("Mensaje", mensaje);
        row.put("mensajeadmin", config("mensajeadmin"));
        row.put("aplicar", u == null ? "" : text(u.get("usua_aplicar")));
        row.put("version", config("version"));
        row.put("dbkey", access ? config("dbkey") : "");
        row.put("max", u == null ? "" : text(u.get("usua_max")));
        for (String[] t : LOGIN_TABLES) {
            row.put(t[0], access ? insertStatement(t[1], appColumns(t[1]) + " where " + t[2] + "=? order by 1", u.get("usua_idvend")) : "");
        }
        return registros(row, true);
    }

    /** The vendor's settings, with its codes and web services as one statement each. */
    private String parametros(Map<String, String> p) {
        Map<String, Object> u = vendor(value(p, "idvendparametros"));
        if (u == null) return "{\"status\":\"401\",\"Registros\":[]}";
        Map<String, String> row = new LinkedHashMap<>();
        for (String s : SETTINGS) row.put(s, text(u.get(s)));
        Object vend = u.get("usua_idvend");
        row.put("sqlcodigos", insertStatement("sys_codigos", appColumns("sys_codigos") + " where codi_idvend=? order by 1", vend));
        row.put("sqlws", insertStatement("sys_ws", appColumns("sys_ws") + " where ws_idvend=? order by 1", vend));
        return registros(row, false);
    }

    /** A request to associate this device with the vendor, kept for the administrator. */
    private String autorizacion(Map<String, String> p) {
        Map<String, Object> u = vendor(value(p, "idvendaut"));
        if (u != null) sql("insert into srv_autorizaciones values (?, ?, ?)", u.get("usua_idvend"), value(p, "imei"), LocalDate.now().toString());
        return registros(one("exito", u != null ? "0" : "1"), false);
    }

    /** Checks one of the vendor's approval codes (sys_codigos) and uses it up. */
    private String validarClaves(Map<String, String> p) {
        Map<String, Object> u = vendor(value(p, "idvend"));
        String respuesta;
        if (u == null) {
            respuesta = "La Cuenta no se Reconoce, Consulte su Administrador";
        } else {
            List<Map<String, Object>> codes = query("select codi_usado from sys_codigos where codi_idvend=? and codi_clave=?", u.get("usua_idvend"), value(p, "clave"));
            if (codes.isEmpty()) respuesta = "Clave Incorrecta";
            else if (!"N".equals(codes.get(0).get("codi_usado"))) respuesta = "Clave Usada en Otra Venta!!";
            else {
                sql("update sys_codigos set codi_usado='S', codi_fechaasig=? where codi_idvend=? and codi_clave=?", value(p, "fecha"), u.get("usua_idvend"), value(p, "clave"));
                respuesta = "0";
            }
        }
        return registros(one("respuesta", respuesta), false);
    }

    /** A payment receipt to send to the client's mobile, kept as the app sent it. */
    private String enviarRecibo(Map<String, String> p) {
        Map<String, Object> u = vendor(value(p, "idvend"));
        Map<String, String> row = new LinkedHashMap<>();
        if (u == null) {
            row.put("respuesta", "1");
            row.put("msj", "La Cuenta no se Reconoce, Consulte su Administrador");
        } else {
            sql("insert into srv_recibos values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", u.get("usua_idvend"), value(p, "movil"),
                    value(p, "codarea"), value(p, "fecha"), value(p, "cliente"), value(p, "fechacredito"), value(p, "valort"),
                    value(p, "valorpagado"), value(p, "cuotaspagadas"), value(p, "cuotasrestantes"), value(p, "cuotasatrasadas"),
                    value(p, "sancion"), value(p, "nuevosaldo"));
            row.put("respuesta", "0");
            row.put("msj", "Recibo Enviado");
        }
        return registros(row, false);
    }

    /**
     * The day close: "4" for an unknown vendor or another device, "3" when the vendor has no open day of that date.
     * Otherwise it stores the statements in sys_sincronizacion, applies them (the rows the app added become the
     * server's: version 'V', synced) and compares its own totals with the app's: the same, it closes the day in
     * gen_saldos and answers "0&ventasnuevas&egresos&ingresos&recaudo&ventas&saldo"; different, "2&..." with its
     * figures and nothing kept; "1" if a statement fails.
     */
    private String cierre(final Map<String, String> p) {
        final Map<String, Object> u = vendor(value(p, "idvend"));
        String msj;
        if (u == null || !sameDevice(u, value(p, "imei"))) {
            msj = "4";
        } else {
            final Object vend = u.get("usua_idvend");
            List<Map<String, Object>> open = query("select * from gen_saldos where sald_idvend=? and sald_estado='A'", vend);
            if (open.isEmpty() || !text(open.get(0).get("sald_fecha")).equals(value(p, "fechalocal"))) {
                msj = "3";
            } else {
                final Map<String, Object> day = open.get(0);
                final BigDecimal[] t = new BigDecimal[7];
                final boolean[] same = {false};
                boolean done = transaction(new Runnable() {
                    public void run() {
                        for (String f : new String[]{"sqlclientes", "sqlventas", "sqlcuotas", "sqlcont", "sqllog"}) {
                            if (!value(p, f).isEmpty()) sql(value(p, f));
                        }
                        apply("sys_sincronizacion", vend);
                        for (String[] x : new String[][]{{"gen_clientes", "clien"}, {"gen_ventas", "vent"}, {"gen_cuotas", "cuot"}, {"gen_contabilidad", "cont"}}) {
                            sql("update " + x[0] + " set " + x[1] + "_version='V', " + x[1] + "_modifi='N', " + x[1] + "_sincro='S' where "
                                    + x[1] + "_idvend=? and " + x[1] + "_version is null", vend);
                        }
                        System.arraycopy(totals(vend, day), 0, t, 0, t.length);
                        same[0] = same(p, "totalventasnuevas", t[0]) && same(p, "totalegresos", t[1].add(t[6]))
                                && same(p, "totalingresos", t[2]) && same(p, "totalrecaudo", t[3])
                                && same(p, "totalventas", t[4]) && same(p, "totalsaldo", t[5]);
                        if (!same[0]) throw new IllegalStateException("the app's totals differ from the server's: nothing kept");
                        sql("update gen_saldos set sald_estado='C', sald_valor=?, sald_fechac=?, sald_horac=? where sald_idsald=?", text(t[5]),
                                LocalDate.now().toString(), LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")), day.get("sald_idsald"));
                        sql("insert into srv_cierres values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", vend, day.get("sald_idsald"),
                                value(p, "fechalocal"), value(p, "imei"), value(p, "resultado"), value(p, "observaciones"),
                                value(p, "totalventasnuevas"), value(p, "totalrecaudo"), value(p, "totalegresos"),
                                value(p, "totalingresos"), value(p, "totalsaldo"), value(p, "totalventas"));
                    }
                });
                String figures = t[5] == null ? "" : "&" + text(t[0]) + "&" + text(t[1]) + "&" + text(t[2]) + "&" + text(t[3])
                        + "&" + text(t[4]) + "&" + text(t[5]);
                msj = done ? "0" + figures : t[5] != null && !same[0] ? "2" + figures : "1";
            }
        }
        return registros(one("msj", msj), false);
    }

    /**
     * The day's totals from the server's data, as the app's summary computes them: new sales (a count), expenses
     * without withdrawals, income, collected, sales, balance, withdrawals.
     */
    private BigDecimal[] totals(Object vend, Map<String, Object> day) {
        String f = text(day.get("sald_fecha"));
        BigDecimal ventasnuevas = number("select count(*) from gen_ventas where vent_idvend=? and vent_tipo='C' and vent_estado in ('D','C') and vent_fecha=?", vend, f);
        BigDecimal ventas = number("select sum(vent_valor) from gen_ventas where vent_idvend=? and vent_tipo='C' and vent_estado in ('D','C') and vent_fecha=?", vend, f);
        BigDecimal recaudo = number("select sum(cuot_valor) from gen_cuotas where cuot_idvend=? and cuot_fecha=?", vend, f);
        BigDecimal egresos = number("select sum(cont_valor) from gen_contabilidad where cont_idvend=? and cont_fecha=? and cont_idingr is null and cont_idgast not in (11,25)", vend, f);
        BigDecimal retiros = number("select sum(cont_valor) from gen_contabilidad where cont_idvend=? and cont_fecha=? and cont_idingr is null and cont_idgast in (11,25)", vend, f);
        BigDecimal ingresos = number("select sum(cont_valor) from gen_contabilidad where cont_idvend=? and cont_fecha=? and cont_idgast is null", vend, f);
        String valori = text(day.get("sald_valori")).trim();
        BigDecimal saldo = (valori.isEmpty() ? BigDecimal.ZERO : new BigDecimal(valori))
                .add(recaudo).subtract(ventas).subtract(egresos).subtract(retiros).add(ingresos);
        return new BigDecimal[]{ventasnuevas, egresos, ingresos, recaudo, ventas, saldo, retiros};
    }

    /** Whether the app's total (a number as "12345.5") equals the server's, to the cent. */
    private static boolean same(Map<String, String> p, String field, BigDecimal server) {
        try {
            return new BigDecimal(value(p, field)).compareTo(server.setScale(2, java.math.RoundingMode.HALF_UP)) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** SOAP urn:Pagos#getPagos: the client's finished (vent_estado 'C') sales, as an array of 19-field structs. */
    private void historial(HttpExchange ex) throws IOException {
        Map<String, String> p = soapParams(body(ex));
        if (vendor(value(p, "idvend")) == null) {
            reply(ex, 500, XML, soapFault("La Cuenta no se Reconoce"));
            return;
        }
        List<Map<String, Object>> sales = query(HISTORY + " where cast(clien_idclien as varchar)=? and vent_estado='C' order by vent_fecha desc, vent_idvent desc",
                value(p, "clien_idclien"));
        reply(ex, 200, XML, soapArray("urn:Pagos", "getPagosResponse", sales));
    }

    /**
     * The SOAP service a sys_ws row names (ws_url "/ws/wsClientes.php"), by SOAPAction. urn:Pagos#getPagos: the
     * sales of the clients with the given document, over all the server's vendors, as an array of 17-field
     * structs (alerta "S" for a client reported before). urn:cliente#setCliente: a report on one of the server's
     * clients, kept in srv_reportes; answers "0", or "1" for an unknown account or client.
     */
    private void clientes(HttpExchange ex) throws IOException {
        String action = ex.getRequestHeaders().getFirst("SOAPAction");
        Map<String, String> p = soapParams(body(ex));
        Map<String, Object> u = vendor(value(p, "idvend"));
        if ("urn:cliente#setCliente".equals(action)) {
            boolean known = u != null && !query("select 1 from gen_clientes where cast(clien_idclien as varchar)=?", value(p, "idclien")).isEmpty();
            if (known) {
                sql("insert into srv_reportes values (?, ?, ?, ?, ?, ?)", value(p, "idclien"), u.get("usua_idvend"),
                        value(p, "repo_vendedor"), value(p, "idempr"), value(p, "observaciones"), LocalDate.now().toString());
            }
            reply(ex, 200, XML, SOAP_OPEN + "<ns1:setClienteResponse xmlns:ns1=\"urn:cliente\"><return xsi:type=\"xsd:string\">"
                    + (known ? "0" : "1") + "</return></ns1:setClienteResponse>" + SOAP_CLOSE);
        } else if (u == null) {
            reply(ex, 500, XML, soapFault("La Cuenta no se Reconoce"));
        } else {
            reply(ex, 200, XML, soapArray("urn:Pagos", "getPagosResponse", query(CONSULTA
                    + " where clien_docume=? order by vent_fecha desc, vent_idvent desc", value(p, "documento"))));
        }
    }

    /**
     * The upload relays: gastos.php (an expense's image, kept in Datos/gastos/) and documentos.php (a client's, in
     * Datos/), a multipart POST whose file part is the image; the query string names it. The expense or the client
     * must already be on the server; the image is recorded in gen_documentos.
     */
    private void subir(HttpExchange ex, boolean gasto) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        addForm(ex.getRequestURI().getRawQuery(), q);
        byte[] file = filePart(ex, body(ex));
        Map<String, Object> u = vendor(value(q, "idvend"));
        String id = value(q, gasto ? "idcont" : "idclien");
        boolean known = u != null && !(gasto
                ? query("select 1 from gen_contabilidad where cast(cont_idcont as varchar)=? and cont_idvend=?", id, u.get("usua_idvend"))
                : query("select 1 from gen_clientes where cast(clien_idclien as varchar)=? and clien_idvend=?", id, u.get("usua_idvend"))).isEmpty();
        String name = new File(value(q, "archivo")).getName();
        if (!known || file == null || name.isEmpty()) {
            reply(ex, 404, "text/plain; charset=utf-8", "no");
            return;
        }
        String path = (gasto ? "Datos/gastos/" : "Datos/") + name;
        File target = new File(ftpRoot, path);
        target.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(target)) {
            out.write(file);
        }
        Object next = query("select coalesce(max(docu_iddocu), 0) + 1 as id from gen_documentos").get(0).get("id");
        sql("insert into gen_documentos values (?, ?, ?, ?, ?, ?, ?)", next, u.get("usua_idvend"), gasto ? null : id,
                value(q, "nombre"), url() + "/" + path, value(q, "rutalocal"), gasto ? id : null);
        reply(ex, 200, "text/plain; charset=utf-8", "ok");
    }

    /** GET of an uploaded file under <FTP root>/Datos/. */
    private void datos(HttpExchange ex, String path) throws IOException {
        File f = new File(ftpRoot, path);
        if (path.contains("..") || !f.isFile()) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        String type = URLConnection.guessContentTypeFromName(f.getName());
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(200, f.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(f.toPath(), out);
        }
    }

    // ---------------------------------------------------------------- supervisor services

    /** The supervisor's login (perfil 2): its own row and the vendors it may review. */
    private String loginMonitor(Map<String, String> p) {
        List<Map<String, Object>> found = query("select * from gen_usuario where usua_codigo=? and usua_idvend is null", value(p, "codigo"));
        Map<String, Object> m = found.isEmpty() || !md5(value(p, "pass")).equalsIgnoreCase(text(found.get(0).get("usua_clave"))) ? null : found.get(0);
        String mensaje = m == null ? "error_pwd" : refusal(m, value(p, "imei"));
        boolean access = mensaje == null;
        if (access) {
            mensaje = "access";
            recordDevice(m, value(p, "imei"));
        }
        Object idusua = m == null ? null : m.get("usua_idusua");
        Map<String, String> row = new LinkedHashMap<>();
        row.put("Mensaje", mensaje);
        row.put("id_usua", text(idusua));
        row.put("dbkey", access ? config("dbkey") : "");
        row.put("insertvendedores", access ? insertStatement("gen_vendedoresMon", "select vend_idvend, vend_idusua,"
                + " vend_idvend || '->' || usua_nombre as vend_nombres from gen_vendedores join gen_usuario on usua_idvend=vend_idvend"
                + " where vend_idusua=? order by vend_idvend", idusua) : "");
        row.put("insertusuarios", access ? insertStatement("gen_usuarioMon", monitorUserColumns() + " where usua_idusua=?", idusua) : "");
        return registros(row, false);
    }

    /** The supervisor's download of one vendor's data ("<id>-><name>" chosen) into smartmon.db. */
    private String vendedorMonitor(Map<String, String> p) {
        String codigovend = value(p, "codigovend");
        String vend = codigovend.contains("->") ? codigovend.substring(0, codigovend.indexOf("->")) : codigovend;
        List<Map<String, Object>> found = query("select u.* from gen_usuario u join gen_vendedores on vend_idvend=u.usua_idvend"
                + " join gen_usuario m on m.usua_idusua=vend_idusua where cast(u.usua_idvend as varchar)=? and m.usua_codigo=?"
                + " and m.usua_clave=? and cast(m.usua_idusua as varchar)=? and m.usua_idvend is null",
                vend, value(p, "username"), md5(value(p, "pass")), value(p, "idusua"));
        Map<String, Object> u = found.isEmpty() ? null : found.get(0);
        boolean access = u != null;
        Map<String, String> row = new LinkedHashMap<>();
        row.put("idusuario", access ? text(u.get("usua_idvend")) : "");
        row.put("Mensaje", access ? "access" : "error_pwd");
        row.put("mensajeadmin", config("mensajeadmin"));
        row.put("aplicar", access ? text(u.get("usua_aplicar")) : "");
        row.put("dbkey", access ? config("dbkey") : "");
        row.put("insertusuarios", access ? insertStatement("gen_usuarioMon", monitorUserColumns() + " where usua_idvend=?", u.get("usua_idvend")) : "");
        for (String[] t : MONITOR_TABLES) {
            row.put(t[0], access ? insertStatement(t[1] + "Mon", appColumns(t[1]) + " where " + t[2] + "=? order by 1", u.get("usua_idvend")) : "");
        }
        row.put("insertmonitor", access ? insertStatement("gen_monitorMon", "select moni_idmoni, moni_idvent, moni_idvend, moni_estado,"
                + " moni_fecha, moni_observ, moni_idusua, moni_cons, 'S' as moni_version, 'N' as moni_modifi, 'S' as moni_sincro"
                + " from gen_monitor where moni_idvend=? order by moni_idmoni", u.get("usua_idvend")) : "");
        row.put("max", access ? text(u.get("usua_max")) : "");
        return registros(row, false);
    }

    /** The supervisor's day close: stores the reviews' statements in sys_sincronizacionMon and applies them. */
    private String cierreMonitor(final Map<String, String> p) {
        final Map<String, Object> u = vendor(value(p, "idvend"));
        boolean done = u != null && transaction(new Runnable() {
            public void run() {
                if (!value(p, "sqlcont").isEmpty()) sql(value(p, "sqlcont"));
                apply("sys_sincronizacionMon", u.get("usua_idvend"));
            }
        });
        return registros(one("msj", done ? "0" : "1"), false);
    }

    // ---------------------------------------------------------------- data

    /** The account named by "<usua_idvend>-<usua_clave>", or null. */
    private Map<String, Object> vendor(String idvend) {
        int dash = idvend.indexOf('-');
        if (dash < 0) return null;
        List<Map<String, Object>> rows = query("select * from gen_usuario where cast(usua_idvend as varchar)=? and usua_clave=?",
                idvend.substring(0, dash), idvend.substring(dash + 1));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Why an account may not log in from this device today, or null. */
    private static String refusal(Map<String, Object> u, String imei) {
        if ("I".equals(u.get("usua_estado"))) return "error_inactivo";
        if (!sameDevice(u, imei)) return "error_movil";
        if (!afterToday(text(u.get("usua_fecven")))) return "error_fecven";
        return null;
    }

    private static boolean sameDevice(Map<String, Object> u, String imei) {
        return text(u.get("usua_imei")).isEmpty() || text(u.get("usua_imei")).equals(imei);
    }

    /** An account with no device recorded gets the one it first logs in from. */
    private void recordDevice(Map<String, Object> u, String imei) {
        if (text(u.get("usua_imei")).isEmpty()) sql("update gen_usuario set usua_imei=? where usua_idusua=?", imei, u.get("usua_idusua"));
    }

    /** Runs the queued statements of a vendor ("--/" stands for a quote) and marks them applied. */
    private void apply(String queue, Object vend) {
        for (Map<String, Object> r : query("select sincro_idsincro, sincro_sql from " + queue
                + " where sincro_idvend=? and sincro_proce='N' order by sincro_idsincro", vend)) {
            sql(text(r.get("sincro_sql")).replace("--/", "'"));
            sql("update " + queue + " set sincro_proce='S' where sincro_idsincro=?", r.get("sincro_idsincro"));
        }
    }

    /** Runs work as one transaction; false (and nothing kept) if a statement fails. */
    private synchronized boolean transaction(Runnable work) {
        try {
            db.setAutoCommit(false);
            try {
                work.run();
                db.commit();
                return true;
            } catch (RuntimeException e) {
                e.printStackTrace();
                db.rollback();
                return false;
            } finally {
                db.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private String config(String key) {
        List<Map<String, Object>> rows = query("select conf_valor from srv_config where conf_clave=?", key);
        return rows.isEmpty() ? "" : text(rows.get(0).get("conf_valor"));
    }

    private BigDecimal number(String select, Object... params) {
        Object v = query(select, params).get(0).values().iterator().next();
        return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }

    /** {@code select <the columns the app's table has> from <table>}. */
    private String appColumns(String table) {
        List<String> cols = new ArrayList<>();
        for (Map<String, Object> c : query("select lower(column_name) as c from information_schema.columns where lower(table_name)=?"
                + " and table_schema='PUBLIC' order by ordinal_position", table)) {
            if (!SERVER_ONLY.contains((String) c.get("c"))) cols.add((String) c.get("c"));
        }
        return "select " + String.join(", ", cols) + " from " + table;
    }

    /** The columns of smartmon.db's gen_usuarioMon. */
    private static String monitorUserColumns() {
        return "select usua_idusua, usua_idvend, usua_idempr, usua_nombre, usua_clave, usua_codigo, usua_imei, usua_fecven,"
                + " usua_estado, usua_contcons from gen_usuario";
    }

    /** The rows of a select as one statement {@code insert into target(cols) values (...),(...);}, or "". */
    private String insertStatement(String target, String select, Object... params) {
        List<Map<String, Object>> rows = query(select, params);
        if (rows.isEmpty()) return "";
        StringBuilder sql = new StringBuilder("insert into ").append(target).append('(')
                .append(String.join(",", rows.get(0).keySet())).append(") values ");
        for (int r = 0; r < rows.size(); r++) {
            sql.append(r == 0 ? "(" : ",(");
            int c = 0;
            for (Map.Entry<String, Object> col : rows.get(r).entrySet()) {
                Object v = col.getValue();
                if (col.getKey().equals("ws_url") && v != null && v.toString().startsWith("/")) v = url() + v;
                sql.append(c++ == 0 ? "" : ",").append(literal(v));
            }
            sql.append(')');
        }
        return sql.append(';').toString();
    }

    private static String literal(Object v) {
        if (v == null) return "NULL";
        if (v instanceof Number) return text(v);
        return "'" + v.toString().replace("'", "''") + "'";
    }

    /** A value as the app reads it: numbers without trailing zeros, null as "". */
    private static String text(Object v) {
        if (v == null) return "";
        if (v instanceof BigDecimal) return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        return v.toString();
    }

    private static boolean afterToday(String date) {
        try {
            return LocalDate.parse(date.length() > 10 ? date.substring(0, 10) : date).isAfter(LocalDate.now());
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- wire formats

    /** Parameters of the query string and of a form-encoded body (lenient: empty pairs, a trailing '&'). */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        addForm(ex.getRequestURI().getRawQuery(), p);
        addForm(new String(body(ex), StandardCharsets.UTF_8), p);
        return p;
    }

    private static void addForm(String encoded, Map<String, String> p) throws IOException {
        if (encoded == null) return;
        for (String pair : encoded.split("&")) {
            if (pair.trim().isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k.trim(), "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static String value(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** The content of the multipart part that carries a filename, or null. */
    private static byte[] filePart(HttpExchange ex, byte[] body) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) return null;
        String boundary = "--" + type.substring(b + 9).replace("\"", "").trim();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (int start = all.indexOf(boundary); start >= 0; ) {
            int next = all.indexOf(boundary, start + boundary.length());
            if (next < 0) break;
            String part = all.substring(start + boundary.length(), next);
            int head = part.indexOf("\r\n\r\n");
            if (head >= 0 && part.substring(0, head).contains("filename=")) {
                String content = part.substring(head + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
            start = next;
        }
        return null;
    }

    /** The children of the rpc element in a SOAP request's Body, by local name. */
    private static Map<String, String> soapParams(byte[] xml) {
        Map<String, String> p = new LinkedHashMap<>();
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Node body = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml))
                    .getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
            for (Node rpc = body.getFirstChild(); rpc != null; rpc = rpc.getNextSibling()) {
                if (!(rpc instanceof Element)) continue;
                for (Node n = rpc.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element) p.put(n.getLocalName(), n.getTextContent());
                }
                break;
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("not a SOAP request", e);
        }
        return p;
    }

    private static final String SOAP_OPEN = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><SOAP-ENV:Body>";
    private static final String SOAP_CLOSE = "</SOAP-ENV:Body></SOAP-ENV:Envelope>";

    /** An rpc/encoded reply whose return is a SOAP-ENC array of structs of xsd:string fields. */
    private static String soapArray(String namespace, String response, List<Map<String, Object>> rows) {
        StringBuilder x = new StringBuilder(SOAP_OPEN).append("<ns1:").append(response).append(" xmlns:ns1=\"").append(namespace)
                .append("\"><return xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"xsd:anyType[").append(rows.size()).append("]\">");
        for (Map<String, Object> row : rows) {
            x.append("<item>");
            for (Map.Entry<String, Object> f : row.entrySet()) {
                x.append('<').append(f.getKey()).append(" xsi:type=\"xsd:string\">").append(xmlText(text(f.getValue())))
                        .append("</").append(f.getKey()).append('>');
            }
            x.append("</item>");
        }
        return x.append("</return></ns1:").append(response).append('>').append(SOAP_CLOSE).toString();
    }

    private static String soapFault(String message) {
        return SOAP_OPEN + "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>" + xmlText(message)
                + "</faultstring></SOAP-ENV:Fault>" + SOAP_CLOSE;
    }

    private static String xmlText(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> one(String key, String value) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put(key, value);
        return row;
    }

    /** {@code {"status":"200","Registros":[row]}}, with the row's fields also at the top level when asked. */
    private static String registros(Map<String, String> row, boolean alsoTopLevel) {
        StringBuilder fields = new StringBuilder();
        for (Map.Entry<String, String> f : row.entrySet()) {
            fields.append(fields.length() == 0 ? "" : ",").append(jsonString(f.getKey())).append(':').append(jsonString(f.getValue()));
        }
        return "{\"status\":\"200\",\"Registros\":[{" + fields + "}]" + (alsoTopLevel && fields.length() > 0 ? "," + fields : "") + "}";
    }

    private static String jsonString(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
                    else b.append(ch);
            }
        }
        return b.append('"').toString();
    }

    private static void reply(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------- FTP

    /** FTP accounts from the table srv_ftp; each stores into the FTP root. */
    private final class FtpUsers implements UserManager {

        public User authenticate(Authentication auth) throws AuthenticationFailedException {
            if (auth instanceof UsernamePasswordAuthentication) {
                UsernamePasswordAuthentication up = (UsernamePasswordAuthentication) auth;
                if (!query("select 1 from srv_ftp where ftp_usuario=? and ftp_clave=?", up.getUsername(), up.getPassword()).isEmpty()) {
                    return user(up.getUsername());
                }
            }
            throw new AuthenticationFailedException("Authentication failed");
        }

        public User getUserByName(String name) {
            return doesExist(name) ? user(name) : null;
        }

        public String[] getAllUserNames() {
            List<String> names = new ArrayList<>();
            for (Map<String, Object> r : query("select ftp_usuario from srv_ftp")) names.add((String) r.get("ftp_usuario"));
            return names.toArray(new String[0]);
        }

        public void delete(String name) {
            sql("delete from srv_ftp where ftp_usuario=?", name);
        }

        public void save(User user) {
            sql("merge into srv_ftp key(ftp_usuario) values (?, ?)", user.getName(), user.getPassword());
        }

        public boolean doesExist(String name) {
            return !query("select 1 from srv_ftp where ftp_usuario=?", name).isEmpty();
        }

        public String getAdminName() {
            return "";
        }

        public boolean isAdmin(String name) {
            return false;
        }

        private User user(String name) {
            BaseUser user = new BaseUser();
            user.setName(name);
            user.setHomeDirectory(ftpRoot.getAbsolutePath());
            user.setAuthorities(Arrays.<Authority>asList(new WritePermission(),
                    new ConcurrentLoginPermission(0, 0), new TransferRatePermission(0, 0)));
            return user;
        }
    }
}

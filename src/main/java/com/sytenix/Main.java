/*
 * Boots the server in a fixed order. applySchema makes sure the database, its tables and the
 * configured company and user rows exist. start then builds the Spring context once, wires three
 * servlets onto a Jetty server and starts it. The context sits in a static field shared by every
 * start call, while each call builds a new Server, so a second start in the same process reuses
 * the beans but listens on its own port. main only picks the port from the settings and then
 * blocks on the running server.
 */
package com.sytenix;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import jakarta.servlet.MultipartConfigElement;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import cn.cerc.db.core.ConfigReader;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlDatabase;

/**
 * Starts the program: reads the settings, applies the schema, creates the Spring context over the
 * module and the stubs, and serves the forms with Jetty at /forms/ and the services at /services/.
 */
public class Main {
    private static final Logger log = LoggerFactory.getLogger(Main.class);

    /**
     * Set by the first start call only; start being synchronized keeps two callers from both
     * building it.
     */
    private static AnnotationConfigApplicationContext context;

    public static void main(String[] args) throws Exception {
        // http.port falls back to 8080; join blocks the main thread until the server stops.
        Server server = start(ConfigReader.instance().getInt("http.port", 8080));
        server.join();
    }

    /** Starts everything once per process; port 0 takes a free port (see the returned server's URI). */
    public static synchronized Server start(int port) throws Exception {
        // Runs on every call, before the context check, which works because its statements create
        // only what is absent and its seed inserts skip existing rows.
        applySchema();
        if (context == null) {
            context = new AnnotationConfigApplicationContext();
            // Registered before scan and refresh, so the holder already points at this context
            // while the scanned beans are being created.
            SpringBean.setContext(context);
            context.scan("com.sytenix", "cn.cerc", "site.diteng");
            context.refresh();
        }
        Server server = new Server(port);
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath("/");
        ServletHolder forms = new ServletHolder(new FormDispatcher(context));
        // Upload forms (Excel imports, attachments) post multipart data.
        forms.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        handler.addServlet(forms, "/forms/*");
        handler.addServlet(new ServletHolder(new ServiceDispatcher()), "/services/*");
        handler.addServlet(new ServletHolder(new FormDispatcher.Home()), "/");
        server.setHandler(handler);
        server.start();
        log.info("serving {}forms/", server.getURI());
        return server;
    }

    /** Creates the database when missing and runs schema.sql, whose statements end with ";" at a line end. */
    public static void applySchema() throws IOException, SQLException {
        ConfigReader config = ConfigReader.instance();
        String url = MysqlDatabase.url();
        int slash = url.indexOf('/', "jdbc:mariadb://".length());
        int query = url.indexOf('?', slash);
        String database = url.substring(slash + 1, query < 0 ? url.length() : query);
        String user = config.getProperty("db.user", "root");
        String password = config.getProperty("db.password", "");
        // This connection leaves out the database, since that database may not exist yet.
        try (Connection conn = DriverManager.getConnection(url.substring(0, slash + 1), user, password);
                Statement st = conn.createStatement()) {
            st.execute("create database if not exists `" + database + "` default character set utf8mb4");
        }
        String schema;
        try (InputStream in = Main.class.getResourceAsStream("/schema.sql")) {
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Connection conn = DriverManager.getConnection(url, user, password);
                Statement st = conn.createStatement()) {
            // A split needs ";" followed by whitespace up to a newline, so a ";" inside a line
            // stays in its statement. A chunk of only "--" lines or blanks is skipped, but a kept
            // chunk runs with its comment lines still in it.
            for (String sql : schema.split(";\\s*\\n")) {
                if (!sql.replaceAll("(?m)^\\s*--.*$", "").isBlank())
                    st.execute(sql);
            }
            // Uses the same connection, after every schema statement has run, so the tables it
            // writes to exist.
            seed(conn, config);
        }
    }

    /** The company and user of the stand-in sign-in exist, so that the caches find them. */
    private static void seed(Connection conn, ConfigReader config) throws SQLException {
        // Each value is an empty string when unset, and the inserts below then run with empty
        // codes.
        String corpNo = config.getProperty("session.corpNo", "");
        String userCode = config.getProperty("session.userCode", "");
        String userName = config.getProperty("session.userName", "");
        // Insert-if-absent in one statement, so restarts add no duplicate company; the company
        // code doubles as its name and short name.
        try (PreparedStatement ps = conn.prepareStatement("insert into ourinfo (CorpNo_, Name_, ShortName_) "
                + "select ?, ?, ? from dual where not exists (select 1 from ourinfo where CorpNo_=?)")) {
            ps.setString(1, corpNo);
            ps.setString(2, corpNo);
            ps.setString(3, corpNo);
            ps.setString(4, corpNo);
            ps.executeUpdate();
        }
        // Same pattern, keyed on company and user code; the user is stored as enabled.
        try (PreparedStatement ps = conn.prepareStatement("insert into userinfo (CorpNo_, Code_, Name_, Enabled_) "
                + "select ?, ?, ?, 1 from dual where not exists (select 1 from userinfo where CorpNo_=? and Code_=?)")) {
            ps.setString(1, corpNo);
            ps.setString(2, userCode);
            ps.setString(3, userName);
            ps.setString(4, corpNo);
            ps.setString(5, userCode);
            ps.executeUpdate();
        }
    }
}

package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleBlob;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleStatement;
import oracle.sql.CLOB;

/**
 * Stand-in for the database server's JDBC driver. The server can't be had, so an H2 database in
 * Oracle mode takes its place: {@code jdbc:oracle:thin:@<rest>} opens {@code jdbc:h2:<rest>}, in the
 * schema named like the user, after the stand-in server script {@code sdo_server.sql} has made the
 * server's own tables, views and functions. H2's objects get the {@code Oracle*} interfaces through
 * {@link Proxy}; SQL text has its {@code x.y.z} column paths turned into H2's {@code (x.y).z}.
 */
public class OracleDriver implements Driver {
    private static final String PREFIX = "jdbc:oracle:";

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        final String user = info.getProperty("user", "SA").toUpperCase();
        final String setup = "CREATE SCHEMA IF NOT EXISTS " + user + "\\;SET SCHEMA " + user
            + "\\;RUNSCRIPT FROM 'classpath:/sdo_server.sql'";
        String rest = url.substring(url.indexOf('@') + 1) + ";MODE=Oracle";
        rest = rest.contains(";INIT=") ? rest.replace(";INIT=", ";INIT=" + setup + "\\;") : rest + ";INIT=" + setup;
        return (Connection) wrap(new org.h2.Driver().connect("jdbc:h2:" + rest, info), OracleConnection.class);
    }

    private static final Pattern TRANSFORM = Pattern.compile("(?i)sdo_cs\\.transform\\((\\w+)\\.(\\w+), *\\w+\\)");

    /**
     * Turns {@code a.tin.BLK_TABLE} into {@code (a.tin).BLK_TABLE}, and hands {@code sdo_cs.transform(F.col, srid)}
     * the table of alias F and the column, whose geometry metadata give the source SRID.
     */
    public static String bridgePaths(String sql) {
        sql = sql.replaceAll("(?<![\\w.'\"])([A-Za-z_]\\w*\\.[A-Za-z_]\\w*)\\.([A-Za-z_]\\w*)(?![\\w.(])", "($1).$2");
        final Matcher call = TRANSFORM.matcher(sql);
        if (call.find()) {
            final Matcher table = Pattern.compile("(\\w+) +" + call.group(1) + "\\b(?![.(])").matcher(sql.substring(call.end()));
            if (table.find()) {
                sql = sql.substring(0, call.end() - 1) + ", '" + table.group(1).toUpperCase() + "', '"
                    + call.group(2).toUpperCase() + "'" + sql.substring(call.end() - 1);
            }
        }
        return sql;
    }

    private static Object wrap(Object target, Class<?> type) {
        return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] { type }, new Bridge(target));
    }

    private static class Bridge implements InvocationHandler {
        private final Object m_target;

        Bridge(Object target) {
            m_target = target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            final String name = method.getName();
            if (name.equals("getCLOB")) return new CLOB(((ResultSet) m_target).getClob((Integer) args[0]));
            if (name.equals("getBLOB")) return wrap(((ResultSet) m_target).getBlob((Integer) args[0]), OracleBlob.class);
            // The real driver's BLOB open and close act on the server's large object; here open
            // does nothing and close only frees the H2 blob.
            if (m_target instanceof Blob && name.equals("open")) return null;
            if (m_target instanceof Blob && name.equals("close")) {
                ((Blob) m_target).free();
                return null;
            }
            // The real driver sends this SQL to the server as written; here it is rewritten for H2
            // first.
            if (args != null && args.length > 0 && args[0] instanceof String
                    && (name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch"))) {
                args[0] = bridgePaths((String) args[0]);
            }
            final Object result;
            try {
                result = method.invoke(m_target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (result instanceof PreparedStatement) return wrap(result, OraclePreparedStatement.class);
            if (result instanceof Statement) return wrap(result, OracleStatement.class);
            if (result instanceof ResultSet) return wrap(result, OracleResultSet.class);
            return result;
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger(OracleDriver.class.getName());
    }
}

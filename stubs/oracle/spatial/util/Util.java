package oracle.spatial.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/** Stand-in for the spatial library's SQL name quoting, on JDBC's {@code Statement.enquoteIdentifier}. */
public class Util {
    public static String enquoteNameSQLName(Connection c, String name) throws SQLException {
        try (Statement s = c.createStatement()) {
            return s.enquoteIdentifier(name, false);
        }
    }

    public static String enquoteTableName(Connection c, String name) throws SQLException {
        return enquoteNameSQLName(c, name);
    }
}

package oracle.spatial.sdovis3d.db;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.driver.OracleDriver;

/** The README's example database, under a name of its own, with extra statements run before the schema loads. */
public class ExampleDb {
    public static String url(String name) {
        // Each name opens a separate in-memory database; INIT runs example.sql on connecting.
        return "jdbc:oracle:thin:@mem:" + name + ";INIT=RUNSCRIPT FROM 'example/example.sql'";
    }

    public static OracleConnection load(String name, String viewpoint, String... sql) throws SQLException {
        DriverManager.registerDriver(new OracleDriver());
        final OracleConnection c = (OracleConnection) DriverManager.getConnection(url(name), "scott", "tiger");
        try (Statement s = c.createStatement()) {
            // Run before setSchema so that the loaded schema sees these rows.
            for (String statement : sql) s.execute(statement);
        }
        Vis3DSchema.setSchema(c, viewpoint);
        return c;
    }
}

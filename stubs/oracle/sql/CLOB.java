package oracle.sql;

import java.io.InputStream;
import java.sql.Clob;
import java.sql.SQLException;

/** Stand-in for the database server's CLOB: wraps the JDBC Clob that the stand-in database returns. */
public class CLOB {
    public static final int MODE_READONLY = 0;

    private final Clob m_clob;

    public CLOB(Clob clob) {
        m_clob = clob;
    }

    /**
     * Does nothing, unlike the driver's CLOB, which opens the LOB.
     */
    public void open(int mode) {
    }

    public InputStream getAsciiStream() throws SQLException {
        return m_clob.getAsciiStream();
    }

    public void close() throws SQLException {
        m_clob.free();
    }
}

package oracle.jdbc;

import java.sql.Blob;
import java.sql.SQLException;

/** Stand-in for the database server's BLOB: a JDBC Blob that is opened and closed around its reads. */
public interface OracleBlob extends Blob {
    void open(LargeObjectAccessMode mode) throws SQLException;

    void close() throws SQLException;
}

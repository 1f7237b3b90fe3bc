package oracle.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.CLOB;

/** Stand-in for the database server's result set: JDBC plus its large object getters. */
public interface OracleResultSet extends ResultSet {
    CLOB getCLOB(int columnIndex) throws SQLException;

    OracleBlob getBLOB(int columnIndex) throws SQLException;
}

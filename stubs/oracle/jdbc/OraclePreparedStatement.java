package oracle.jdbc;

import java.sql.PreparedStatement;

/** Stand-in for the database server's prepared statement type: a plain JDBC prepared statement. */
public interface OraclePreparedStatement extends PreparedStatement, OracleStatement {
}

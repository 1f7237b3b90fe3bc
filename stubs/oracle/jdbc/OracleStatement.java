package oracle.jdbc;

import java.sql.Statement;

/** Stand-in for the database server's statement type: a plain JDBC statement. */
public interface OracleStatement extends Statement {
}

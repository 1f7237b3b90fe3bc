package oracle.jdbc;

import java.sql.Connection;

/** Stand-in for the database server's connection type: a plain JDBC connection. */
public interface OracleConnection extends Connection {
}

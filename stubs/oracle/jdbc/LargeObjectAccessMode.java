package oracle.jdbc;

/** Stand-in for the database server's large object access modes. */
public enum LargeObjectAccessMode {
    MODE_READONLY, MODE_READWRITE
}

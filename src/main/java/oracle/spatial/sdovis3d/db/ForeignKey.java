/*
 * Describes a foreign key constraint as source and target tables, their owners and paired column
 * lists. The name-based constructor fills it from the all_constraints and all_cons_columns
 * dictionary views through a single shared prepared statement. Because of that, prepareStatements
 * must run once a schema connection exists and before that constructor is used. Getters return the
 * stored values, and the qualified getters join owner and table with a dot.
 */
package oracle.spatial.sdovis3d.db;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Vector;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;

public class ForeignKey {
  private final String m_sourceTable;
  private final String m_targetTable;
  private final String[] m_sourceColumns;
  private final String[] m_targetColumns;
  private final String m_sourceTableOwner;
  private final String m_targetTableOwner;

  /**
   * Typed empty array given to toArray so that the result is a real String[] and the cast
   * succeeds.
   */
  public final static String[] STRING_ARRAY_PATTERN = new String[0];

  /**
   * Joins the constraint to its own columns and, by matching position, to the columns of the key
   * it references, so row i pairs the i-th source column with the i-th target column in key order.
   */
  private final static String m_queryStringForeignKey =
    "select\n" +
    "  ucc.table_name, ucc.column_name,\n" +
    "  ucc2.table_name, ucc2.column_name,\n" +
    "  uc.r_owner\n" +
    "from\n" +
    "  all_constraints uc,\n" +
    "  all_cons_columns ucc,\n" +
    "  all_cons_columns ucc2\n" +
    "where\n" +
    "  uc.constraint_name = ? and\n" +
    "  uc.owner = ? and\n" +
    "  ucc.constraint_name  = uc.constraint_name and\n" +
    "  ucc.owner = uc.owner and\n" +
    "  ucc2.constraint_name = uc.r_constraint_name and\n" +
    "  ucc2.owner = uc.r_owner and\n" +
    "  ucc2.position = ucc.position\n" +
    "order by\n" +
    "  ucc.position\n";

  /**
   * Shared by all instances and null until prepareStatements runs; each constructor call rebinds
   * both parameters before executing it.
   */
  private static OraclePreparedStatement m_queryStmForeignKey;

  public static void prepareStatements () {
    try {
      m_queryStmForeignKey = (OraclePreparedStatement) Vis3DSchema.getSchema().getConnection().prepareStatement(m_queryStringForeignKey);
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  protected ForeignKey(final String sourceTable, final String targetTable, final String[] sourceColumns, final String[] targetColumns, final String sourceTableOwner, final String targetTableOwner) {
    m_sourceTable = sourceTable;
    m_targetTable = targetTable;
    m_sourceColumns = sourceColumns;
    m_targetColumns = targetColumns;
    m_sourceTableOwner = sourceTableOwner;
    m_targetTableOwner = targetTableOwner;
  }

  /**
   * An unknown name or owner returns no rows, which leaves both tables and the target owner null
   * and both column arrays empty. Table names and target owner are overwritten on each row, and
   * since all rows belong to one constraint they end with the same values.
   */
  public ForeignKey(final String foreignKeyName, final String sourceTableOwner) {
    String sourceTable = null;
    String targetTable = null;
    String targetTableOwner = null;
    Vector sourceColumns = new Vector();
    Vector targetColumns = new Vector();

    m_sourceTableOwner = sourceTableOwner;

    try {
      m_queryStmForeignKey.setString(1,foreignKeyName);
      m_queryStmForeignKey.setString(2,m_sourceTableOwner);
      OracleResultSet rset = (OracleResultSet)m_queryStmForeignKey.executeQuery();
      while (rset.next()) {
        sourceTable = rset.getString(1);
        sourceColumns.add(rset.getString(2));
        targetTable = rset.getString(3);
        targetColumns.add(rset.getString(4));
        targetTableOwner = rset.getString(5);
      }

      m_sourceTable = sourceTable;
      m_targetTable = targetTable;
      m_sourceColumns = (String[])sourceColumns.toArray(STRING_ARRAY_PATTERN);
      m_targetColumns = (String[])targetColumns.toArray(STRING_ARRAY_PATTERN);
      m_targetTableOwner = targetTableOwner;

    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  public String getSourceTableOwner() { return m_sourceTableOwner; }

  public String getSourceTable() {
    return m_sourceTable;
  }

  public String getQualifiedSourceTable() {
    return getSourceTableOwner()+"."+getSourceTable();
  }

  public String getTargetTableOwner() { return m_targetTableOwner; }

  public String getTargetTable() {
    return m_targetTable;
  }

  public String getQualifiedTargetTable() {
    return getTargetTableOwner()+"."+getTargetTable();
  }

  /**
   * Returns the stored array itself, so changes made by a caller affect this key.
   */
  public String[] getSourceColumns() {
    return m_sourceColumns;
  }

  public String[] getTargetColumns() {
    return m_targetColumns;
  }

  @Override
  public String toString() {
    return "("+m_sourceTable+":"+Arrays.asList(m_sourceColumns)+" > "+m_targetTable+":"+Arrays.asList(m_targetColumns)+")";
  }
}

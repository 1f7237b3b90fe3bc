/*
 * Models a theme whose table holds TIN geometries, split into one sub-theme per pyramid level of
 * its TIN block table. Construction runs in a fixed order. First the definition passes to the
 * superclass; getBaseTable reads the themeTable attribute from it. getTINBlockTable then finds the
 * single block table referenced by that table's rows. Only after that does
 * createLogicalTINBlockThemes read the highest PCBLK_MIN_RES value in the block table and build
 * the level themes. specifyGeometryInQuery supplies the select items and the FROM entry for
 * querying the theme table.
 */
package oracle.spatial.sdovis3d.db;

import static oracle.spatial.sdovis3d.Vis3dXPaths.Vis3dResolver.RESOLVER;

import java.sql.SQLException;
import java.util.Vector;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleStatement;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Node;

public class DbThemeOfTINs extends DbTheme
{
  protected final String m_TINblockTableName;
  protected final Vector<DbThemeOfTINsByPyramidLevel> m_TINBlockThemes;


  private static final Logger logger =
      Logger.getLogger("oracle.spatial.sdovis3d.db.DbThemeOfTINs");


  protected DbThemeOfTINs(String themeName, String baseTableName,
                          String geometryColumn, String[] qualifiedBasetable, String styleName,
                          int sridID, XMLDocument definition)
  {
    super(themeName, baseTableName, geometryColumn, qualifiedBasetable, styleName, sridID, definition);

    try {
      // m_TINblockTableName must be set before createLogicalTINBlockThemes runs, because
      // getMaxPyramidLevel builds its query from it.
      m_TINblockTableName = getTINBlockTable();
      m_TINBlockThemes = createLogicalTINBlockThemes();
    } catch (SQLException e) {
      throw  new RuntimeException(e);
    }
  }

  public Vector<DbThemeOfTINsByPyramidLevel> getTINBlockThemes()
  {
    return m_TINBlockThemes;
  }

  /**
   * Requires exactly one distinct BLK_TABLE value across the base table. No rows, or a second
   * distinct value, throws a RuntimeException.
   */
  public String getTINBlockTable() throws SQLException
  {
    final String getTINBlockTable =
      "select distinct a.tin.BLK_TABLE from " + this.getBaseTable() + " a";

    String defaultTINBlockTable = null;

    OracleConnection c = Vis3DSchema.getSchema().getConnection();

    try (OracleStatement stmt = (OracleStatement) c.createStatement()) {
      try (OracleResultSet rs = (OracleResultSet) stmt.executeQuery(getTINBlockTable)) {
        if(rs.next()) {
          defaultTINBlockTable = rs.getString(1);
        } else {
          throw new RuntimeException("A TIN table must refer to a TIN Block table.");
        }

        if(rs.next()) {
          throw new RuntimeException("A TIN table can only refer to a single TIN Block table.");
        }
      }
    }
    return defaultTINBlockTable;
  }


  @Override
  public String getBaseTable()
  {
    try
    {
      // A missing themeTable attribute gives a null node, and the resulting NullPointerException
      // is wrapped like any other failure.
      Node n = ((XMLElement) m_definition.getDocumentElement()).selectSingleNode(
              "/vis3d:theme3d/vis3d:typeSpecificMD/vis3d:SDO/@themeTable",
              RESOLVER);

      return n.getNodeValue();
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  public int getMaxPyramidLevel() throws SQLException
  {
    final String getMaxResQuery =
      "select max(%1$s) from %2$s";

    OracleConnection c = Vis3DSchema.getSchema().getConnection();

    // The column and table names are quoted through Util before being substituted into the format
    // string.
    String actualGetMaxResQuery =
      String.format(getMaxResQuery,
        Util.enquoteNameSQLName(c,"PCBLK_MIN_RES"),
        Util.enquoteTableName(c, m_TINblockTableName)
    );

    int maxPyramidLevel = -1;

    try (OracleStatement stmt = (OracleStatement)c.createStatement()) {
      try (OracleResultSet rs =
           (OracleResultSet)stmt.executeQuery(actualGetMaxResQuery)) {
        // An aggregate query returns one row even for an empty table, and a NULL maximum is read
        // by getInt as 0.
        if(rs.next()) {
          maxPyramidLevel = rs.getInt(1);
        } else {
          throw new RuntimeException("No result for " + actualGetMaxResQuery);
        }
      }
    }

    return maxPyramidLevel;
  }

  private Vector<DbThemeOfTINsByPyramidLevel> createLogicalTINBlockThemes()
  {
    Vector<DbThemeOfTINsByPyramidLevel> themeBlocks =
      new Vector<DbThemeOfTINsByPyramidLevel>();
    try
    {
      int maxRes = getMaxPyramidLevel();
      logger.info("Max pyramid level " + maxRes);
      // Levels are added from the highest down to 1, and each sub-theme is also given the maximum.
      // For example, a maximum of 3 gives levels 3, 2 and 1, while a maximum of 0 or less gives an
      // empty vector.
      for(int pyramidLevel = maxRes; pyramidLevel >= 1; pyramidLevel--)
      {
        themeBlocks.add(
          new DbThemeOfTINsByPyramidLevel(this, m_TINblockTableName,
            pyramidLevel, maxRes));
      }
      return themeBlocks;
    }
    catch (SQLException e)
    {
      throw new RuntimeException(e);
    }
  }


  @Override
  protected void specifyGeometryInQuery(Vector<String> sq, Vector<String> frm)
  {
    // When the table SRID and the target SRID are the same object, the raw geometry and the
    // TRIANGLES column are selected. Otherwise only the geometry is selected, transformed to the
    // target SRID number and aliased GEOM.
    if(this.getTableSRID() == this.getTargetSRID())
    {
      sq.add("F." + this.getGeometryColumn());
      sq.add("F.TRIANGLES");
    } else {
      System.out.println("!!!SRIDs are different: "
          + this.getTableSRID() + " != "
          + this.getTargetSRID());
      sq.add("sdo_cs.transform(F." + this.getGeometryColumn()
          + ", " + this.getTargetSRID().m_srid + ") \"GEOM\"");
    }
    
    // Schema and table come from the qualified base table and take the alias F used by the select
    // items above.
    frm.add(super.m_qualifiedBaseTable[0] + "." + super.m_qualifiedBaseTable[1]
        + " " + "F");
  }

  @Override
  public int getGeometryColumnType()
  {
    return 3;
  }
}

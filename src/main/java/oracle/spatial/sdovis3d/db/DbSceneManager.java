/*
 * Reads every 3D theme and every scene once, while the manager is being built, and keeps them in
 * two maps keyed by name for the lookup methods. A theme row is accepted only when its type is
 * TIN. Its base table is split into owner and table, its SRID comes from the geometry metadata and
 * its XML definition is parsed from a CLOB. The TIN theme and each of its pyramid-level themes are
 * then stored under their own names. Scenes are read afterwards with the same statement.
 */
package oracle.spatial.sdovis3d.db;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleStatement;
import oracle.spatial.util.Logger;
import oracle.sql.CLOB;
import oracle.xml.parser.v2.XMLDocument;

/**
 * The themes of user_sdo_3dthemes (a TIN theme with its pyramid levels) and the scenes of
 * user_sdo_scenes, by name.
 */
public class DbSceneManager {
    private static final Logger logger = Logger.getLogger("oracle.spatial.sdovis3d.db.DbSceneManager");

    /**
     * Holds TIN themes and their level themes side by side, so a later put under a name already
     * present replaces the earlier entry.
     */
    private final HashMap<String, DbTheme> m_themes = new HashMap<String, DbTheme>();
    private final HashMap<String, DbScene> m_scenes = new HashMap<String, DbScene>();

    protected DbSceneManager() {
        // The schema's connection must exist before this runs; Vis3DSchema.setSchema assigns
        // SCHEMA before it builds this manager.
        final OracleConnection c = Vis3DSchema.getSchema().getConnection();
        try (OracleStatement stmt = (OracleStatement) c.createStatement()) {
            try (OracleResultSet rs = (OracleResultSet) stmt.executeQuery(
                    "select name, base_table, theme_column, style_name, theme_type, definition from user_sdo_3dthemes")) {
                while (rs.next()) {
                    final String name = rs.getString(1);
                    final String baseTable = rs.getString(2);
                    final String column = rs.getString(3);
                    // "OWNER.T" gives {"OWNER", "T"}, while a bare "T" gives {connected user name,
                    // "T"}, so index 0 is always an owner and index 1 a table.
                    final String[] qualifiedBaseTable = baseTable.contains(".") ? baseTable.split("\\.")
                            : new String[] { c.getMetaData().getUserName(), baseTable };
                    // A null or non-TIN type is logged and skipped, so lookupTheme later returns
                    // null for that name; the comparison ignores case, so "tin" is accepted.
                    if (!"TIN".equalsIgnoreCase(rs.getString(5))) {
                        logger.error("Theme " + name + " of type " + rs.getString(5) + " is not supported - will be skipped.");
                        continue;
                    }
                    final DbThemeOfTINs theme = new DbThemeOfTINs(name, baseTable, column, qualifiedBaseTable,
                            rs.getString(4), getTableSrid(qualifiedBaseTable[1], column), parse(rs.getCLOB(6)));
                    m_themes.put(name, theme);
                    // Each level is registered under its own getName(), so a scene can refer to a
                    // single level as well as to the whole TIN theme.
                    for (DbThemeOfTINsByPyramidLevel level : theme.getTINBlockThemes()) m_themes.put(level.getName(), level);
                }
            }
            // Runs only after the theme loop has finished, so every theme is already stored when a
            // DbScene receives this manager.
            try (OracleResultSet rs = (OracleResultSet) stmt.executeQuery("select name, definition from user_sdo_scenes")) {
                while (rs.next()) m_scenes.put(rs.getString(1), new DbScene(rs.getString(1), rs.getCLOB(2), this));
            }
        } catch (SQLException e) {
            // Any SQL or CLOB read failure aborts construction, and no manager that is only partly
            // loaded is returned.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Finds the row by table and column name only; when no metadata row exists, this throws
     * instead of falling back to a default SRID.
     */
    private static int getTableSrid(String table, String column) throws SQLException {
        try (PreparedStatement stmt = Vis3DSchema.getSchema().getConnection().prepareStatement(
                "select srid from user_sdo_geom_metadata where table_name = ? and column_name = ?")) {
            stmt.setString(1, table);
            stmt.setString(2, column);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) throw new RuntimeException("No geometry metadata for " + table + "." + column + ".");
                return rs.getInt(1);
            }
        }
    }

    private static XMLDocument parse(CLOB clob) throws SQLException, IOException {
        // Opened read-only for the read and closed in finally, so the CLOB is released even when
        // parsing throws.
        clob.open(CLOB.MODE_READONLY);
        try (InputStream in = clob.getAsciiStream()) {
            return DbScene.parseXML(in);
        } finally {
            clob.close();
        }
    }

    /** Null when there is no scene of that name. */
    public DbScene lookupScene(String sceneName) {
        return m_scenes.get(sceneName);
    }

    /** Null when there is no theme of that name. */
    public DbTheme lookupTheme(String themeName) {
        return m_themes.get(themeName);
    }
}

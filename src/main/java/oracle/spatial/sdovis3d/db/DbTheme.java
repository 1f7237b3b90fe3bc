/*
 * Builds and runs the SQL that selects a theme's rows. The constructor resolves the table and
 * target SRIDs, the style and the primary-key columns in key order. When the style names a texture
 * foreign key, it also prepares a statement that fetches one shared texture by its key and records
 * whether that column is a BLOB. Every getThemeDataResultSet variant ends in query, which asks the
 * subclass for geometry columns and then adds key, colour, texture id and texture coordinate
 * columns. It appends the subclass's restriction and the caller's condition, then binds parameters
 * in the order of the where list.
 */
package oracle.spatial.sdovis3d.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.TreeMap;
import java.util.Vector;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.SdoId;
import oracle.spatial.sdovis3d.Vis3dNavigation;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;

import static oracle.spatial.sdovis3d.db.SdoIteratorFromTheme.GEOM_TABLE_ALIAS;
import static oracle.spatial.sdovis3d.db.SdoIteratorFromTheme.TEXTURE_BITMAP_TABLE_ALIAS;
import static oracle.spatial.sdovis3d.db.SdoIteratorFromTheme.TEXTURE_COORD_TABLE_ALIAS;

/**
 * A theme: the rows of a base table with a geometry column, drawn as its definition's style says.
 * Its rows are selected with the columns that {@link SdoIteratorFromResultSet} reads: the geometry
 * part from {@link #specifyGeometryInQuery}, then the key ({@code ID_n}), the colour, the texture id
 * ({@code TEXTURE_ID_n}, the texture foreign key's columns) and the texture coordinates (through the
 * texture coordinates foreign key).
 */
public abstract class DbTheme {
    protected final String m_themeName;
    protected final String m_baseTableName;
    protected final String m_geometryColumn;
    public final String[] m_qualifiedBaseTable; // {owner, table}
    protected final String m_styleName;
    protected final DbSrid m_tableSRID;
    protected final DbSrid m_targetSRID;
    protected final XMLDocument m_definition;
    protected final Style m_style;
    protected final String[] m_keyColumns;

    /**
     * Linked by DbThemeOfTINsByPyramidLevel's constructor, which hangs each new level below the
     * finest one so far; both stay null for a theme without levels.
     */
    public DbTheme m_detailTheme;
    public DbTheme m_generalizationTheme;

    /** 1: the texture column holds BLOBs, 2: URLs. */
    public final int m_textureColumnType;
    /**
     * Null, with m_textureColumnType 0, when the style has no texture bitmap foreign key;
     * otherwise it selects the bitmap column by every target column of that key, each bound as one
     * parameter in order.
     */
    public final String m_queryStringSingleSharedTexture;
    public final OraclePreparedStatement m_queryStmSingleSharedTexture;

    protected DbTheme(String themeName, String baseTableName, String geometryColumn, String[] qualifiedBasetable,
                      String styleName, int sridID, XMLDocument definition) {
        m_themeName = themeName;
        m_baseTableName = baseTableName;
        m_geometryColumn = geometryColumn;
        m_qualifiedBaseTable = qualifiedBasetable;
        m_styleName = styleName;
        m_definition = definition;
        m_tableSRID = DbSrid.getSRID(sridID);
        final Element root = definition.getDocumentElement();
        // Without a srid attribute on the definition's root, the data is shown in the table's own
        // coordinate system.
        m_targetSRID = root.hasAttribute("srid") ? DbSrid.findSRID(root) : m_tableSRID;
        m_style = new Style((XMLElement) root, null, qualifiedBasetable[0]);
        try {
            // Sorting by KEY_SEQ makes the ID_n columns and the parts of each SdoId follow key
            // order: KEY_SEQ 2 read before KEY_SEQ 1 still yields {first, second}. A table with no
            // primary key gives an empty array, so query adds no ID columns.
            final TreeMap<Integer, String> keyColumns = new TreeMap<Integer, String>();
            try (ResultSet rs = Vis3DSchema.getSchema().getConnection().getMetaData().getPrimaryKeys(null, qualifiedBasetable[0], qualifiedBasetable[1])) {
                while (rs.next()) keyColumns.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
            }
            m_keyColumns = keyColumns.values().toArray(ForeignKey.STRING_ARRAY_PATTERN);

            final ForeignKey textureFK = m_style.getTextureStyle().getTextureBitmapFK();
            if (textureFK == null) {
                m_queryStringSingleSharedTexture = null;
                m_queryStmSingleSharedTexture = null;
                m_textureColumnType = 0;
            } else {
                final Vector<String> where = new Vector<String>();
                // Target columns (A, B) give "<alias>.A = ? and <alias>.B = ?", joined below into
                // the where clause.
                for (String column : textureFK.getTargetColumns()) where.add(TEXTURE_BITMAP_TABLE_ALIAS + "." + column + " = ?");
                m_queryStringSingleSharedTexture = "select " + TEXTURE_BITMAP_TABLE_ALIAS + "." + m_style.getTextureStyle().getTextureBitmapColumnName()
                    + " from " + textureFK.getQualifiedTargetTable() + " " + TEXTURE_BITMAP_TABLE_ALIAS
                    + " where " + String.join(" and ", where);
                // Prepared once per theme and kept for single-texture lookups; each pyramid level
                // runs this constructor too, so each level prepares its own.
                m_queryStmSingleSharedTexture = (OraclePreparedStatement) Vis3DSchema.getSchema().getConnection().prepareStatement(m_queryStringSingleSharedTexture);
                // Decided from the prepared statement's metadata before it has run; any column
                // type other than BLOB counts as 2.
                m_textureColumnType = m_queryStmSingleSharedTexture.getMetaData().getColumnType(1) == Types.BLOB ? 1 : 2;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public String getName() {
        return m_themeName;
    }

    public String getBaseTable() {
        return m_baseTableName;
    }

    public String getGeometryColumn() {
        return m_geometryColumn;
    }

    public Style getStyle() {
        return m_style;
    }

    public DbSrid getTableSRID() {
        return m_tableSRID;
    }

    public DbSrid getTargetSRID() {
        return m_targetSRID;
    }

    /** Adds the geometry columns to the select list and the base table, as alias F, to the from list. */
    protected abstract void specifyGeometryInQuery(Vector<String> sq, Vector<String> frm);

    /** 3: a TIN block with its triangles. */
    public abstract int getGeometryColumnType();

    /** Conditions that every query of this theme adds, with their parameters. */
    protected void restrictQuery(Vector<String> where, Vector<Object> params) {
    }

    /** All rows. No image is selected, so thumbnailOnly changes nothing. */
    public OracleResultSet getThemeDataResultSet(boolean thumbnailOnly) {
        return query(null);
    }

    /** The rows that interact with the tile. */
    public OracleResultSet getThemeDataResultSet(JGeometry tileGeom, boolean thumbnailOnly) {
        // The tile's ordinates are boxed into one Double array and bound as a single parameter;
        // the cast to Object keeps varargs from spreading the array into one parameter per
        // ordinate.
        return query("sdo_anyinteract(" + GEOM_TABLE_ALIAS + "." + m_geometryColumn + ", ?) = 'TRUE'", (Object) toArray(tileGeom.getOrdinatesArray()));
    }

    /** The rows around the centre: those whose extent holds it. */
    public OracleResultSet getThemeDataResultSet(Vis3dNavigation.Point3dSdo center, boolean thumbnailOnly) {
        // Builds a one-point geometry from the centre's x, y and z and sends it through the same
        // anyinteract path as a tile.
        return getThemeDataResultSet(new JGeometry(new double[] { center.x, center.y, center.z }), thumbnailOnly);
    }

    /** The rows that lie inside one feature of the generalization theme. */
    public OracleResultSet getThemeDataResultSet_Detail(SdoId generalizedFeatureId, boolean thumbnailOnly) {
        // m_generalizationTheme must be set. The subquery finds the coarser feature by all of its
        // key columns under alias G, so the id needs one part per key column, in key order.
        final DbTheme general = m_generalizationTheme;
        final Vector<String> key = new Vector<String>();
        for (String column : general.m_keyColumns) key.add("G." + column + " = ?");
        // The cast to Object[] spreads the id's parts into separate parameters, one for each
        // "G.column = ?" in the subquery.
        return query("sdo_inside(" + GEOM_TABLE_ALIAS + "." + m_geometryColumn + ", (select G." + general.m_geometryColumn
            + " from " + general.m_qualifiedBaseTable[0] + "." + general.m_qualifiedBaseTable[1] + " G where "
            + String.join(" and ", key) + ")) = 'TRUE'", (Object[]) generalizedFeatureId.m_id);
    }

    private static Double[] toArray(double[] ordinates) {
        final Double[] result = new Double[ordinates.length];
        for (int i = 0; i < ordinates.length; i++) result[i] = ordinates[i];
        return result;
    }

    private OracleResultSet query(String condition, Object... conditionParams) {
        final String f = GEOM_TABLE_ALIAS + ".";
        final Vector<String> sq = new Vector<String>();
        final Vector<String> frm = new Vector<String>();
        final Vector<String> where = new Vector<String>();
        final Vector<Object> params = new Vector<Object>();
        specifyGeometryInQuery(sq, frm);
        // A key of (A, B) adds <alias>.A "ID_1" and <alias>.B "ID_2"; SdoIteratorFromResultSet
        // reads these labels back by number until one is missing.
        for (int i = 0; i < m_keyColumns.length; i++) sq.add(f + m_keyColumns[i] + " \"ID_" + (i + 1) + "\"");
        final String colorColumn = m_style.getColorStyle().getColorColumn();
        if (colorColumn != null) sq.add(f + colorColumn + " \"COLOR\"");
        final ForeignKey textureFK = m_style.getTextureStyle().getTextureBitmapFK();
        if (textureFK != null) {
            final String[] columns = textureFK.getSourceColumns();
            // These are the texture foreign key's source columns on the base row, read back as the
            // tuple's texture SdoId.
            for (int i = 0; i < columns.length; i++) sq.add(f + columns[i] + " \"TEXTURE_ID_" + (i + 1) + "\"");
        }
        String from = String.join(", ", frm);
        final ForeignKey coordsFK = m_style.getTextureStyle().getTextureCoordsFK();
        if (coordsFK != null) {
            final String tc = TEXTURE_COORD_TABLE_ALIAS + ".";
            sq.add(tc + m_style.getTextureStyle().getTextureCoordsColumnName() + " \"TEXTURE_COORDS\"");
            final Vector<String> on = new Vector<String>();
            for (int i = 0; i < coordsFK.getSourceColumns().length; i++) on.add(f + coordsFK.getSourceColumns()[i] + " = " + tc + coordsFK.getTargetColumns()[i]);
            // A left join keeps rows that have no texture coordinate row; for those,
            // TEXTURE_COORDS comes back null.
            from += " left join " + coordsFK.getQualifiedTargetTable() + " " + TEXTURE_COORD_TABLE_ALIAS + " on " + String.join(" and ", on);
        }
        // Subclass conditions and their parameters go first, then the caller's, so the where
        // placeholders and params stay in step; a level theme's PCBLK_MIN_RES value is therefore
        // bound before a tile geometry.
        restrictQuery(where, params);
        if (condition != null) {
            where.add(condition);
            for (Object param : conditionParams) params.add(param);
        }
        // With neither a restriction nor a condition, the where clause is left out and every row
        // is selected.
        final String sql = "select " + String.join(", ", sq) + " from " + from + (where.isEmpty() ? "" : " where " + String.join(" and ", where));
        try {
            // The statement is not closed here. It stays with the returned result set, and
            // SdoIteratorFromResultSet closes it once hasNext runs out of rows.
            final OraclePreparedStatement stmt = (OraclePreparedStatement) Vis3DSchema.getSchema().getConnection().prepareStatement(sql);
            for (int i = 0; i < params.size(); i++) stmt.setObject(i + 1, params.get(i));
            return (OracleResultSet) stmt.executeQuery();
        } catch (SQLException e) {
            // The generated SQL is put into the message, so the failing query can be read from the
            // exception.
            throw new RuntimeException("Query: " + sql, e);
        }
    }

    @Override
    public String toString() {
        return m_themeName;
    }
}

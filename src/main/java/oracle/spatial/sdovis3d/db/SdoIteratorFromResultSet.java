/*
 * Turns the rows of a theme query into the fields of the current tuple. The constructor maps every
 * column label to its index once. hasNext then advances the result set and decodes the first
 * column's numeric array as ordinates, the optional TRIANGLES and TEXTURE_COORDS arrays, the ID_n
 * and TEXTURE_ID_n columns as SdoIds and COLOR as a colour. Any part the query did not select, or
 * that is null in the row, is left null. Each hasNext overwrites all of these fields, so a tuple
 * must be taken before the next call.
 */
package oracle.spatial.sdovis3d.db;

import java.awt.Color;
import java.sql.Array;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

import javax.vecmath.Color3f;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.SdoId;
import oracle.spatial.sdovis3d.SdoIterator;

/**
 * Reads the rows of a theme query (see {@link DbTheme}) into the fields of the current tuple:
 * {@link #hasNext()} reads the next row, which the subclass's {@code next()} hands out. The geometry
 * is the first column; the other parts are found by their labels.
 */
public abstract class SdoIteratorFromResultSet extends SdoIterator {
    protected final DbTheme m_resultSetTheme;
    protected final ResultSet m_resultSet;
    protected final String m_tag;
    /**
     * Keyed by label exactly as the query wrote it, such as ID_1 or COLOR; the quoted aliases in
     * DbTheme.query keep that case.
     */
    private final HashMap<String, Integer> m_columns = new HashMap<String, Integer>();
    /**
     * After the rows run out, later hasNext calls return false without touching the result set,
     * whose statement is already closed.
     */
    private boolean m_done = false;

    protected SdoId m_id;
    protected Object m_data;
    protected JGeometry m_geom;
    protected Object m_pcBlock;
    protected int[] m_TINBlock;
    protected Object m_DEMBlock;
    protected Color3f m_color;
    protected SdoId m_textureId;
    protected float[] m_textureCoords;

    protected SdoIteratorFromResultSet(DbTheme theme, ResultSet resultSet, String tag) {
        m_resultSetTheme = theme;
        m_resultSet = resultSet;
        m_tag = tag;
        try {
            final ResultSetMetaData md = resultSet.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) m_columns.put(md.getColumnLabel(i), i);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean hasNext() {
        if (m_done) return false;
        try {
            if (!m_resultSet.next()) {
                m_done = true;
                // Closing the statement that DbTheme.query prepared also closes this result set,
                // so neither is left open once the rows are used up.
                m_resultSet.getStatement().close();
                return false;
            }
            final Object[] geom = (Object[]) m_resultSet.getArray(1).getArray();
            final double[] ordinates = new double[geom.length];
            // Each element is converted through Number, so the driver may return any numeric type;
            // for example, BigDecimal 12.5 becomes 12.5.
            for (int i = 0; i < geom.length; i++) ordinates[i] = ((Number) geom[i]).doubleValue();
            m_geom = new JGeometry(ordinates);
            final Object[] triangles = array("TRIANGLES");
            m_TINBlock = triangles == null ? null : new int[triangles.length];
            for (int i = 0; triangles != null && i < triangles.length; i++) m_TINBlock[i] = ((Number) triangles[i]).intValue();
            m_id = id("ID_");
            m_textureId = id("TEXTURE_ID_");
            final Integer color = m_columns.get("COLOR");
            // The integer is read as packed RGB by java.awt.Color, so 0xFF0000 gives (1, 0, 0).
            // Checking getObject first makes SQL null give no colour; getInt would have returned
            // 0, which is black.
            m_color = color == null || m_resultSet.getObject(color) == null ? null : new Color3f(new Color(m_resultSet.getInt(color)));
            final Object[] coords = array("TEXTURE_COORDS");
            m_textureCoords = coords == null ? null : new float[coords.length];
            for (int i = 0; coords != null && i < coords.length; i++) m_textureCoords[i] = ((Number) coords[i]).floatValue();
            return true;
        } catch (SQLException e) {
            throw new RuntimeException(m_resultSetTheme + " (" + m_tag + ")", e);
        }
    }

    private Object[] array(String label) throws SQLException {
        final Integer column = m_columns.get(label);
        final Array array = column == null ? null : m_resultSet.getArray(column);
        return array == null ? null : (Object[]) array.getArray();
    }

    /** The values of the columns labelled prefix1, prefix2, ...; null when there are none or all are null. */
    private SdoId id(String prefix) throws SQLException {
        final Vector<String> parts = new Vector<String>();
        boolean allNull = true;
        // Counting stops at the first missing number, so labels ID_1, ID_2 and ID_4 give a
        // two-part id.
        for (int i = 1; m_columns.containsKey(prefix + i); i++) {
            final String part = m_resultSet.getString(m_columns.get(prefix + i));
            allNull &= part == null;
            parts.add(part);
        }
        // A row whose parts are all null gets no id, and so does a query with no such columns,
        // because allNull then stays true.
        return allNull ? null : new SdoId(parts.toArray(ForeignKey.STRING_ARRAY_PATTERN));
    }
}

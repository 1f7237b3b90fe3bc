package oracle.spatial.sdovis3d;

import java.util.Arrays;
import java.util.Iterator;

import javax.vecmath.Color3f;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.db.DbTheme;

/**
 * Hands out the tuples of a theme or stream. {@link #hasNext()} moves to the next tuple, which
 * {@link #next()} then returns, so the two are called in turn.
 */
public abstract class SdoIterator implements Iterator<SdoIterator.Sdo3dTuple> {
    /** Level of detail of the tuples, 1 for the most general. */
    public int m_lod = 1;

    public abstract boolean hasNext();

    public abstract Sdo3dTuple next();

    /** Makes the iterator of one tuple's detail, when it is asked for. */
    public interface SdoIteratorGenerator {
        /**
         * Called on the data loading thread by loadDetail, once the feature's next level is to be
         * filled.
         */
        SdoIterator getIterator();
    }

    /**
     * One feature: its geometry (x, y, z ordinates) and, for a TIN block, the vertex indices of its
     * triangles, three a triangle; colour, texture id and texture coordinates (u, v a vertex) where
     * the style names them; and the generator of its detail, if any.
     */
    public static class Sdo3dTuple {
        public final DbTheme m_theme;
        public final SdoId m_id;
        public final Object m_data;
        public final JGeometry m_geom;
        public final Object m_pcBlock;
        /**
         * Indices into the geometry's vertices, vertex k being ordinates 3k to 3k+2. Null makes
         * Vis3dFeatureBG draw the bare points.
         */
        public final int[] m_TINBlock;
        public final Object m_DEMBlock;
        /**
         * Given to every vertex of the feature alike; null leaves the geometry uncoloured.
         */
        public final Color3f m_color;
        public final SdoId m_textureId;
        /**
         * Read through the same indices as the triangles, so it holds two floats for each vertex
         * the triangles use.
         */
        public final float[] m_textureCoords;
        public final SdoIteratorGenerator m_detail;
        /**
         * The level this tuple was loaded at, shown when the feature is picked.
         */
        public final int m_lod;

        public Sdo3dTuple(DbTheme theme, SdoId id, Object data, JGeometry geom, Object pcBlock, int[] TINBlock,
                          Object DEMBlock, Color3f color, SdoId textureId, float[] textureCoords,
                          SdoIteratorGenerator detail, int lod) {
            m_theme = theme;
            m_id = id;
            m_data = data;
            m_geom = geom;
            m_pcBlock = pcBlock;
            m_TINBlock = TINBlock;
            m_DEMBlock = DEMBlock;
            m_color = color;
            m_textureId = textureId;
            m_textureCoords = textureCoords;
            m_detail = detail;
            m_lod = lod;
        }

        public JGeometry getGeom() {
            return m_geom;
        }

        public float[] getTextureCoords() {
            return m_textureCoords;
        }

        /**
         * Only a tuple with a generator can switch to a finer level; its switch distance is 0
         * otherwise.
         */
        public boolean hasDetail() {
            return m_detail != null;
        }

        @Override
        public String toString() {
            // Without a theme only the id is printed.
            return (m_theme == null ? "" : m_theme.getName() + " ") + m_id;
        }

        /**
         * The lines printed to the console when the feature is picked.
         */
        public String[] toStrings() {
            return new String[] {
                "Theme: " + (m_theme == null ? "" : m_theme.getName()),
                "Id: " + m_id,
                "Level of detail: " + m_lod,
                "Texture: " + m_textureId,
                "Geometry: " + m_geom,
                "Triangles: " + Arrays.toString(m_TINBlock),
            };
        }
    }
}

/*
 * Iterates over a theme's features and picks one of four queries by constructor: features within a
 * tile geometry, the detail features of one generalized feature, features around a center point,
 * or all features. Each constructor passes the theme's result set and a query tag to the
 * result-set superclass and starts at level of detail 1. next() wraps the inherited current-row
 * fields into a tuple. When the theme has a detail theme, next() also attaches a generator that
 * later builds the next level's iterator for that row's id, with the level raised by one.
 */
package oracle.spatial.sdovis3d.db;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.SdoId;
import oracle.spatial.sdovis3d.SdoIterator;
import oracle.spatial.sdovis3d.Vis3dNavigation;

public class SdoIteratorFromTheme extends SdoIteratorFromResultSet {
    protected final static String GEOM_TABLE_ALIAS = "F";
    protected final static String TEXTURE_BITMAP_TABLE_ALIAS = "TB";
    protected final static String TEXTURE_COORD_TABLE_ALIAS = "TC";
    
    protected final DbTheme m_theme;
    protected final JGeometry m_standardTileGeom;
    protected final SdoId m_generalizedFeatureId;
    protected final Vis3dNavigation.Point3dSdo m_center;
    /**
     * The thumbnailOnly flag as given; it is handed on to every detail generator, so each deeper
     * level queries in the same mode.
     */
    protected final boolean m_queryImageIdOnly;
    
    /**
     * Labels passed to the superclass that record which of the four queries produced the result
     * set.
     */
    public final static String QUERY_TAG_ALL = "all";
    public final static String QUERY_TAG_AROUND_CENTER = "around center";
    public final static String QUERY_TAG_MORE_DETAIL = "more detail";
    public final static String QUERY_TAG_WITHIN_TILE = "within tile";
    
    public SdoIteratorFromTheme (
            final DbTheme theme,
            final JGeometry tileGeom,
            final boolean thumbnailOnly)
    {
        super(theme,theme.getThemeDataResultSet(tileGeom,thumbnailOnly),QUERY_TAG_WITHIN_TILE);
        m_theme = theme;
        m_standardTileGeom = tileGeom;
        m_generalizedFeatureId = null;
        m_center = null;
        m_queryImageIdOnly = thumbnailOnly;
        // Every constructor starts at level 1; deeper levels are assigned by
        // DetailIteratorGenerator after construction.
        m_lod = 1;
    }
    
    public SdoIteratorFromTheme (
            final DbTheme theme,
            final SdoId generalizedFeatureId,
            final boolean thumbnailOnly)
    {
        super(theme,theme.getThemeDataResultSet_Detail(generalizedFeatureId,thumbnailOnly),QUERY_TAG_MORE_DETAIL);
        m_theme = theme;
        m_standardTileGeom = null;
        m_generalizedFeatureId = generalizedFeatureId;
        m_center = null;
        m_queryImageIdOnly = thumbnailOnly;
        m_lod = 1;
    }
    
    public SdoIteratorFromTheme (
            final DbTheme theme,
            final Vis3dNavigation.Point3dSdo center,
            final boolean thumbnailOnly)
    {
        super(theme,theme.getThemeDataResultSet(center,thumbnailOnly),QUERY_TAG_AROUND_CENTER);
        m_theme = theme;
        m_standardTileGeom = null;
        m_generalizedFeatureId = null;
        m_center = center;
        m_queryImageIdOnly = thumbnailOnly;
        m_lod = 1;
    }
    
    public SdoIteratorFromTheme (
            final DbTheme theme,
            final boolean thumbnailOnly)
    {
        super(theme,theme.getThemeDataResultSet(thumbnailOnly),QUERY_TAG_ALL);
        m_theme = theme;
        m_standardTileGeom = null;
        m_generalizedFeatureId = null;
        m_center = null;
        m_queryImageIdOnly = thumbnailOnly;
        m_lod = 1;
    }
    
    /**
     * Builds a new tuple on each call from the current row; the generator captures this row's id,
     * so the detail query runs only when someone asks for it.
     */
    @Override
    public SdoIterator.Sdo3dTuple next() {
        return new SdoIterator.Sdo3dTuple(
                m_theme,
                m_id,
                m_data,
                m_geom,
                m_pcBlock,
                m_TINBlock,
                m_DEMBlock,
                m_color,
                m_textureId,
                m_textureCoords,
                m_theme.m_detailTheme != null ?
                        new DetailIteratorGenerator(m_theme.m_detailTheme,m_id,m_queryImageIdOnly,m_lod+1) :
                        null,
                m_lod);
    }
    
    
    /**
     * Holds what is needed to build a detail iterator later: the detail theme, the parent feature
     * id, the thumbnail flag and the level to assign.
     */
    public static class DetailIteratorGenerator implements SdoIterator.SdoIteratorGenerator {
        private final DbTheme m_detailTheme;
        private final SdoId m_generalizedFeatureId;
        private final boolean m_queryImageIdOnly;
        private final int m_lod;
        
        protected DetailIteratorGenerator (
                final DbTheme detailTheme,
                final SdoId generalizedFeatureId,
                final boolean queryImageIdOnly,
                final int lod) {
            // Rejects a null detail theme when the generator is created rather than when
            // getIterator runs the query.
            if (detailTheme == null) throw new RuntimeException("No NULL theme allowed as DetailTheme.");
            m_detailTheme = detailTheme;
            m_generalizedFeatureId = generalizedFeatureId;
            m_queryImageIdOnly = queryImageIdOnly;
            m_lod = lod;
        }
        
        @Override
        public SdoIterator getIterator () {
            SdoIterator iter = new SdoIteratorFromTheme(m_detailTheme,m_generalizedFeatureId,m_queryImageIdOnly);
            iter.m_lod = m_lod;
            return iter;
        }
    }
}

package oracle.spatial.sdovis3d;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;
import com.sun.j3d.utils.picking.PickTool;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Material;
import javax.media.j3d.PointArray;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.TextureAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

import oracle.spatial.sdovis3d.db.SharedDbTextures;
import oracle.spatial.sdovis3d.db.Style;

/**
 * One feature of a theme, from its tuple: a TIN block's triangles in J3D local coordinates (its
 * points where no triangles were selected), coloured, lit and textured as the theme's style says,
 * with a {@link Vis3dTag} as pick data.
 */
public class Vis3dFeatureBG extends BranchGroup {

    private static final Color3f WHITE = new Color3f(1, 1, 1);
    private static final Color3f BLACK = new Color3f(0, 0, 0);

    /** The finer level is shown from this many times the feature's radius on. */
    private static final double DETAIL_DISTANCE_PER_RADIUS = 1;

    private final SdoIterator.Sdo3dTuple m_tuple;
    private final Vis3dNavigation.Point3dJ3dLocal m_center;
    private final double m_radius;
    private final Appearance m_appearance = new Appearance();

    public Vis3dFeatureBG(SdoIterator.Sdo3dTuple tuple) {
        // requestTexture and loadDetail read the parent Switch after the group has gone live.
        setCapability(ALLOW_PARENT_READ);
        m_tuple = tuple;
        final Style style = tuple.m_theme.getStyle();
        final Vis3dNavigation navigation = tuple.m_theme.getTargetSRID().m_navigation;
        // The transform below writes in place; the copy leaves the geometry's own array in SDO
        // coordinates.
        final double[] coords = tuple.getGeom().getOrdinatesArray().clone();
        // i + 2 < length skips a trailing partial triple, and n below drops it too.
        for (int i = 0; i + 2 < coords.length; i += 3) navigation.tfmSdoToJ3dLocalCS(coords, i);
        final int n = coords.length / 3;

        final Geometry geometry;
        if (tuple.m_TINBlock == null) {
            final PointArray points = new PointArray(n, GeometryArray.COORDINATES);
            points.setCoordinates(0, coords);
            geometry = points;
        } else {
            final GeometryInfo info = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
            info.setCoordinates(coords);
            info.setCoordinateIndices(tuple.m_TINBlock);
            if (tuple.m_color != null) {
                // One entry per vertex, looked up through the triangle indices like the
                // coordinates.
                final Color3f[] colors = new Color3f[n];
                Arrays.fill(colors, tuple.m_color);
                info.setColors(colors);
                info.setColorIndices(tuple.m_TINBlock);
            }
            if (tuple.getTextureCoords() != null) {
                // One set of 2D (u, v) coordinates, so getTextureCoords() needs 2n floats.
                info.setTextureCoordinateParams(1, 2);
                info.setTextureCoordinates(0, tuple.getTextureCoords());
                info.setTextureCoordinateIndices(0, tuple.m_TINBlock);
            }
            if (style.getNormalsStyle().getGenerateNormals()) {
                // Normals are made before getIndexedGeometryArray() so that the array carries
                // them.
                new NormalGenerator().generateNormals(info);
                final Material material = new Material(WHITE, BLACK, WHITE, BLACK, 1);
                // Lets the vertex colours drive the ambient and diffuse lighting instead of the
                // material's white.
                material.setColorTarget(Material.AMBIENT_AND_DIFFUSE);
                m_appearance.setMaterial(material);
            }
            geometry = info.getIndexedGeometryArray();
        }
        // Capabilities cannot be set once the shape is live, and the texture is written only after
        // it arrives.
        m_appearance.setCapability(Appearance.ALLOW_TEXTURE_WRITE);
        // With no culling a triangle shows from both sides, whatever the order of its vertices.
        m_appearance.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0));
        m_appearance.setTextureAttributes(new TextureAttributes());
        final Shape3D shape = new Shape3D(geometry, m_appearance);
        shape.setUserData(new Vis3dTag(tuple));
        // Clicks pick with GEOMETRY_INTERSECT_INFO, which needs these capabilities on the shape.
        PickTool.setCapabilities(shape, PickTool.INTERSECT_FULL);
        addChild(shape);

        // Seeded with the first vertex, so the geometry needs at least one full vertex. Fewer than
        // three ordinates throw here.
        final BoundingBox box = new BoundingBox(new Point3d(coords[0], coords[1], coords[2]), new Point3d(coords[0], coords[1], coords[2]));
        for (int i = 3; i + 2 < coords.length; i += 3) box.combine(new Point3d(coords[i], coords[i + 1], coords[i + 2]));
        final Point3d lower = new Point3d(), upper = new Point3d();
        box.getLower(lower);
        box.getUpper(upper);
        m_center = new Vis3dNavigation.Point3dJ3dLocal((lower.x + upper.x) / 2, (lower.y + upper.y) / 2, (lower.z + upper.z) / 2);
        // Half the box diagonal. For example, a box from (0,0,0) to (6,8,0) gives center (3,4,0)
        // and radius 5.
        m_radius = lower.distance(upper) / 2;
    }

    public SdoIterator.Sdo3dTuple getTuple() {
        return m_tuple;
    }

    public Vis3dNavigation.Point3dJ3dLocal getJ3DLocalCenter() {
        return m_center;
    }

    /** 0 for a feature without detail, which never switches. */
    public double getJ3DLocalDistanceTriggeringMoreDetail() {
        // For example, radius 50 gives 50 local units.
        return m_tuple.hasDetail() ? DETAIL_DISTANCE_PER_RADIUS * m_radius : 0;
    }

    /**
     * Asks for the feature's shared texture, once it is held by its level of detail: the level
     * switches only after the texture has come. A map tile that is not loaded yet is queued for the
     * data loading thread, from the style's textureMapTiles URL followed by the texture id and ".png".
     */
    public void requestTexture() {
        // Without a texture id or a bitmap column there is nothing to load, and the level keeps
        // its distance.
        if (m_tuple.m_textureId == null || m_tuple.m_theme.getStyle().getTextureStyle().getTextureBitmapFK() == null) return;
        // Needs the feature already under its Switch, so addFeature adds before asking. Child 0 is
        // the finer level that loadDetail fills.
        final Vis3dThemeSubSubLOD lod = ((Vis3dThemeSubBG) ((Switch) getParent()).getChild(0)).m_parentLOD;
        lod.temporarilyReduceDistance();
        m_appearance.setUserData(lod);
        final int reduced = lod.m_distanceReduced;
        SharedDbTextures.requestLoadingOfSharedTexture(m_tuple.m_theme, m_tuple.m_textureId, m_appearance);
        final String mapTiles = m_tuple.m_theme.getStyle().getTextureStyle().isTextureURLDefined();
        // The URL is loaded only if the shared request left the level's counter as it was after
        // the reduction.
        if (mapTiles != null && lod.m_distanceReduced == reduced) {
            try {
                // The id's string form joins key values with commas, so values 3 and 7 give the
                // tile prefix followed by "3,7.png".
                SharedDbTextures.loadTextureAsync(m_tuple.m_theme, m_tuple.m_textureId, new URL(mapTiles + m_tuple.m_textureId + ".png"));
            } catch (MalformedURLException e) {
                // A bad tile prefix fails here, on the thread that added the feature.
                throw new RuntimeException(e);
            }
        }
    }
}

/*
 * Starts the whole viewer once for the class on the stored viewpoint DEMO_VIEW, then checks the
 * live window and its scene graph: the start viewpoint and menu, how a feature with detail gets a
 * LOD and switch, how loaded textures restore LOD distances, animation, navigation, and picking
 * the ground under the mouse. Every test shares the static window and its canvas, so a test that
 * moves the eye displays DEMO_VIEW again before it ends, leaving the start position for the next
 * test in whatever order they run. start awaits the cache images, so the viewer has already loaded
 * both TIN levels before any test runs.
 */
package oracle.spatial.sdovis3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.function.BooleanSupplier;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Switch;
import javax.vecmath.Point3f;

import oracle.spatial.sdovis3d.Vis3dNavigation.Point3dJ3dLocal;
import oracle.spatial.sdovis3d.Vis3dNavigation.Point3dSdo;
import oracle.spatial.sdovis3d.db.DbAnimation;
import oracle.spatial.sdovis3d.db.DbTheme;
import oracle.spatial.sdovis3d.db.DbViewpoint;
import oracle.spatial.sdovis3d.db.ExampleDb;
import oracle.spatial.sdovis3d.db.SdoIteratorFromTheme;
import oracle.spatial.sdovis3d.db.SharedDbTextures;
import oracle.spatial.sdovis3d.db.Vis3DSchema;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The viewer, started as the README starts it, under Xvfb. */
public class ViewerTest {
    /**
     * Relative to the working directory; the viewer writes each theme's textures below it as
     * OnDemand/<theme>/<id>.png.
     */
    private static final File CACHE = new File("TextureCache");

    @BeforeClass
    public static void start() throws Exception {
        // Clearing first means the await below can pass only on images written by this start.
        deleteAll(CACHE);
        // Arguments are the connection URL of a database named "viewer", the user, the password
        // and the viewpoint to open.
        WrapVis3D.main(new String[] { ExampleDb.url("viewer"), "scott", "tiger", "DEMO_VIEW" });
        // the data loading thread has filled the finer level and loaded both levels' textures
        await(() -> new File(CACHE, "OnDemand/TIN_DEMO_L1/1.png").exists() && new File(CACHE, "OnDemand/TIN_DEMO_L2/1.png").exists());
    }

    /** A later start of the program must not find the images that this test's start left on disk. */
    @AfterClass
    public static void stop() {
        deleteAll(CACHE);
    }

    /**
     * Depth first, because File.delete fails on a directory that still has entries; listFiles
     * gives null for a plain file or a missing path, so a cache that was never made is no error.
     */
    static void deleteAll(File file) {
        final File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteAll(child);
        file.delete();
    }

    /**
     * Polls every 5 ms up to 2000 times, about ten seconds, and stops as soon as the condition
     * holds; the final assert checks it once more, so a timeout fails the test.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) Thread.sleep(5);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Read live from the canvas, so successive calls follow the eye while an animation or pan
     * moves it.
     */
    private static Point3dSdo eye() {
        return WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_eye;
    }

    /**
     * Heights get a tolerance of 10 against 1e-3 for x and y, e.g. (10.1, 47.0, 22000) and
     * (10.1005, 47.0, 22008) count as near.
     */
    private static boolean near(Point3dSdo a, Point3dSdo b) {
        return Math.abs(a.x - b.x) < 1e-3 && Math.abs(a.y - b.y) < 1e-3 && Math.abs(a.z - b.z) < 10;
    }

    static DbTheme theme(String name) {
        return Vis3DSchema.getSchema().getSceneManager().lookupTheme(name);
    }

    @Test
    public void startsOnTheStoredViewpoint() {
        assertTrue(WrapVis3D.WRAPPER.isShowing());
        assertEquals(DbViewpoint.getViewpoint("DEMO_VIEW").m_sdoEye, eye());
        assertEquals("Viewpoints", WrapVis3D.WRAPPER.getJMenuBar().getMenu(0).getText());
        assertEquals("DEMO_VIEW", WrapVis3D.WRAPPER.getJMenuBar().getMenu(0).getItem(0).getText());
    }

    @Test
    public void aFeatureWithDetailSwitchesToItsFilledNextLevel() throws Exception {
        // A level-0 group with no parent LOD; addFeature hangs a holder under it with the LOD as
        // child 0 and a Switch as child 1, whose child 0 is the next level and child 1 the
        // feature.
        final Vis3dThemeSubBG level0 = new Vis3dThemeSubBG(0, null);
        final SdoIterator coarsest = new SdoIteratorFromTheme(theme("TIN_DEMO_L2"), false);
        // TIN_DEMO_L2 holds a single coarse feature, which DbThemeTest checks.
        coarsest.hasNext();
        WrapVis3D.WRAPPER.addFeature(level0, coarsest.next());
        final BranchGroup holder = (BranchGroup) level0.getChild(0);
        final Vis3dThemeSubSubLOD lod = (Vis3dThemeSubSubLOD) holder.getChild(0);
        final Switch features = (Switch) holder.getChild(1);
        final Vis3dFeatureBG feature = (Vis3dFeatureBG) features.getChild(1);
        final Vis3dThemeSubBG level1 = (Vis3dThemeSubBG) features.getChild(0);
        // The LOD drives that switch from the feature's center, so the next level replaces the
        // feature once the eye gets close enough.
        assertSame(features, lod.getSwitch(0));
        assertSame(lod, level1.m_parentLOD);
        assertEquals(1, level1.m_level);
        assertEquals(new Point3f(feature.getJ3DLocalCenter()), positionOf(lod));
        // the texture is in memory already, so only the detail still holds the distance down
        await(() -> lod.m_distanceReduced == 0 && level1.numFeatures() == 4);
        // Once restored, the switching distance is the feature's own trigger distance, within 1.
        assertEquals(feature.getJ3DLocalDistanceTriggeringMoreDetail(), lod.getDistance(0), 1);
        // The same holder layout one level down; TIN_DEMO_L1 has no detail level, so its trigger
        // distance is 0.
        final Vis3dFeatureBG fine = (Vis3dFeatureBG) ((Switch) ((BranchGroup) level1.getChild(0)).getChild(1)).getChild(1);
        assertEquals(0, fine.getJ3DLocalDistanceTriggeringMoreDetail(), 0);
    }

    private static Point3f positionOf(Vis3dThemeSubSubLOD lod) {
        final Point3f position = new Point3f();
        lod.getPosition(position);
        return position;
    }

    @Test
    public void aTextureRequestShowsThePlaceholderUntilTheTextureRevertsTheDistance() throws Exception {
        // One switching distance, 100, at the origin; the appearance carries the LOD as user data
        // so the texture request can find it and revert the reduced distance.
        final Vis3dThemeSubSubLOD lod = new Vis3dThemeSubSubLOD(new float[] { 100 }, new Point3f(), null);
        final Appearance appearance = new Appearance();
        // Java 3D lets a texture be set on the appearance only with this capability.
        appearance.setCapability(Appearance.ALLOW_TEXTURE_WRITE);
        lod.temporarilyReduceDistance();
        appearance.setUserData(lod);
        SharedDbTextures.requestLoadingOfSharedTexture(theme("TIN_DEMO_L1"), SdoId.transformTextureIdStringToTextureId("1"), appearance);
        // No waiting: these hold because the texture of TIN_DEMO_L1 id 1 is already in memory, as
        // start made sure.
        assertEquals(0, lod.m_distanceReduced);
        assertEquals(100, lod.getDistance(0), 0);
        final Appearance placeholder = new Appearance();
        placeholder.setCapability(Appearance.ALLOW_TEXTURE_WRITE);
        SharedDbTextures.requestLoadingOfSharedTexture(theme("TIN_DEMO_L2"), SdoId.transformTextureIdStringToTextureId("9"), placeholder);
        assertEquals(64, appearance.getTexture().getWidth());
        // The level-2 texture 9 has not arrived, so its appearance gets the default texture
        // meanwhile.
        assertEquals(Vis3DConfig.DEFAULT_TEXTURE.getWidth(), placeholder.getTexture().getWidth());
    }

    @Test
    public void anAnimationPlaysItsMovesInOrder() throws Exception {
        final DbAnimation flight = DbAnimation.getAnimation("DEMO_FLIGHT");
        // animate returns before the moves are done, hence the awaits: first the eye reaches move
        // 0 while still away from move 1, then it ends exactly on move 1.
        flight.animate();
        await(() -> near(eye(), flight.m_sdoEye[0]));
        assertFalse(near(eye(), flight.m_sdoEye[1]));
        await(() -> eye().epsilonEquals(flight.m_sdoEye[1], 1e-6));
        DbViewpoint.getViewpoint("DEMO_VIEW").display();
    }

    @Test
    public void theDefaultsInterpolateStraightAndPanByAQuarterOfTheHeight() throws Exception {
        final Point3dSdo result = new Point3dSdo();
        final Vis3dNavigation xy = new Vis3dNavigationXY();
        // The plain XY navigation goes straight: 170 + 0.25 × (−340) = 85, and fixing poles leaves
        // that alone.
        xy.interpolateSingleSdoPointConsideringPoles(new Point3dSdo(170, 0, 0), new Point3dSdo(-170, 0, 0), 0.25, result);
        assertEquals(new Point3dSdo(85, 0, 0), result);
        xy.fixCoordinatesBeyondPoles(result);
        assertEquals(new Point3dSdo(85, 0, 0), result);
        // Longitude and latitude take the short way across the 180° meridian, 20° wide: 170 + 0.25
        // × 20 = 175.
        new Vis3dNavigationLonLat().interpolateSingleSdoPointConsideringPoles(new Point3dSdo(170, 0, 0), new Point3dSdo(-170, 0, 0), 0.25, result);
        assertEquals(175, result.x, 1e-9);

        final Point3dSdo start = new Point3dSdo(eye());
        // Panning moves y by a quarter of the height, e.g. a height of 4000 shifts y by 1000.
        xy.pan(0);
        await(() -> eye().epsilonEquals(new Point3dSdo(start.x, start.y + start.z / 4, start.z), 1e-6));
        DbViewpoint.getViewpoint("DEMO_VIEW").display();
    }

    @Test
    public void aClickOnTheGroundMeetsItOnTheNearSideOfTheEarth() {
        final Vis3dNavigationLonLat lonLat = new Vis3dNavigationLonLat();
        // The eye is 22 km above a point south of the ground point center looks at.
        final Point3dJ3dLocal eye = lonLat.tfmSdoToJ3dLocalCS(new Point3dSdo(10.1, 46.93, 22000));
        final Point3dJ3dLocal center = lonLat.tfmSdoToJ3dLocalCS(new Point3dSdo(10.1, 47.1, 0));
        final Point3dJ3dLocal mouse = new Point3dJ3dLocal();
        // A point 1e-4 of the way from the eye toward center, so the ray from the eye through it
        // heads straight at center; of the ray's two meetings with the earth, the near one must be
        // center.
        mouse.interpolate(eye, center, 1e-4);
        assertTrue(lonLat.tfmMouseLocationToSdoAssumingHeight0(mouse, eye).epsilonEquals(new Point3dSdo(10.1, 47.1, 0), 1e-6));
    }
}

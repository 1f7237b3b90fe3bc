/*
 * Starts the viewer on the example database whose textures are given by URL, then requests shared
 * textures for single features and checks that each loaded image is 32 pixels wide. Each request
 * carries a level-of-detail object with a temporarily reduced distance, and the test waits for
 * that reduction to return to zero before reading the texture.
 */
package oracle.spatial.sdovis3d;

import static oracle.spatial.sdovis3d.ViewerTest.await;
import static oracle.spatial.sdovis3d.ViewerTest.theme;
import static org.junit.Assert.assertEquals;

import javax.media.j3d.Appearance;
import javax.vecmath.Point3f;

import oracle.spatial.sdovis3d.db.ExampleDb;
import oracle.spatial.sdovis3d.db.SharedDbTextures;

import org.junit.BeforeClass;
import org.junit.Test;

/** Textures whose column holds URLs, and map tiles whose URL the style gives. */
public class UrlTexturesTest {
    @BeforeClass
    public static void start() throws Exception {
        // The viewer is started once for the class.
        WrapVis3D.main(new String[] { ExampleDb.url("urls"), "scott", "tiger", "TILES_VIEW" });
        Thread.sleep(1000);
        // Waits a second and then until the texture request queue is empty, so the tests' own
        // requests do not queue behind startup loading.
        await(() -> SharedDbTextures.m_cacheTextureRequests.isEmpty());
    }

    /** The texture that a feature of the theme gets, once its level of detail may switch. */
    private static Appearance texture(String theme, String id) throws Exception {
        final Vis3dThemeSubSubLOD lod = new Vis3dThemeSubSubLOD(new float[] { 100 }, new Point3f(), null);
        final Appearance appearance = new Appearance();
        appearance.setCapability(Appearance.ALLOW_TEXTURE_WRITE);
        // The distance is reduced before the request is made, because the wait below depends on it
        // coming back to 0.
        lod.temporarilyReduceDistance();
        appearance.setUserData(lod);
        SharedDbTextures.requestLoadingOfSharedTexture(theme(theme), SdoId.transformTextureIdStringToTextureId(id), appearance);
        // m_distanceReduced returning to 0 is what the test waits for before it reads the
        // appearance's texture.
        await(() -> lod.m_distanceReduced == 0);
        return appearance;
    }

    @Test
    public void aUrlColumnTextureIsLoadedFromItsUrl() throws Exception {
        assertEquals(32, texture("TIN_URL_L2", "3").getTexture().getWidth());
    }

    @Test
    public void mapTilesOfBothLevelsAreLoadedByTheDataLoadingThread() throws Exception {
        assertEquals(32, texture("TIN_MAPTILES_L2", "1").getTexture().getWidth());
        for (String id : new String[] { "2", "3", "4", "5" }) assertEquals(32, texture("TIN_MAPTILES_L1", id).getTexture().getWidth());
    }
}

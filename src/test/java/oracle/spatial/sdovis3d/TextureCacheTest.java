package oracle.spatial.sdovis3d;

import static oracle.spatial.sdovis3d.ViewerTest.await;
import static oracle.spatial.sdovis3d.ViewerTest.theme;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import javax.media.j3d.Appearance;

import oracle.spatial.sdovis3d.db.ExampleDb;
import oracle.spatial.sdovis3d.db.SharedDbTextures;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A start that finds textures in the disk caches: on demand (written by an earlier start) and at startup. */
public class TextureCacheTest {
    private static final File CACHE = new File("TextureCache");

    @BeforeClass
    public static void start() throws Exception {
        // Clears anything left from an earlier run before seeding.
        ViewerTest.deleteAll(CACHE);
        // Seeds texture 1 of level 2 in the on-demand cache and of level 1 in the startup cache,
        // both from the 32-pixel image.
        for (String folder : new String[] { "OnDemand/TIN_DEMO_L2", "AtStartup/TIN_DEMO_L1" }) {
            new File(CACHE, folder).mkdirs();
            Files.copy(new File("example/tiles/2.png").toPath(), new File(CACHE, folder + "/1.png").toPath());
        }
        // The viewer starts only after seeding, so the startup cache is on disk when it looks.
        WrapVis3D.main(new String[] { ExampleDb.url("cache"), "scott", "tiger", "DEMO_VIEW" });
    }

    /** A later start of the program must not find the images that this test's start left on disk. */
    @AfterClass
    public static void stop() {
        ViewerTest.deleteAll(CACHE);
    }

    private static int textureWidth(String theme) throws Exception {
        final Appearance appearance = new Appearance();
        appearance.setCapability(Appearance.ALLOW_TEXTURE_WRITE);
        // Waits for pending texture requests to drain before making a new one.
        await(() -> SharedDbTextures.m_cacheTextureRequests.isEmpty());
        SharedDbTextures.requestLoadingOfSharedTexture(theme(theme), SdoId.transformTextureIdStringToTextureId("1"), appearance);
        return appearance.getTexture().getWidth();
    }

    @Test
    public void bothLevelsTakeTheirTextureFromTheDiskNotTheDatabase() throws Exception {
        Thread.sleep(1000);
        // the database's texture is 64 pixels wide, the cached one 32
        assertEquals(32, textureWidth("TIN_DEMO_L2"));
        assertEquals(32, textureWidth("TIN_DEMO_L1"));
        // The level found in the startup cache must not also be written to the on-demand cache.
        assertFalse(new File(CACHE, "OnDemand/TIN_DEMO_L1").exists());
    }
}

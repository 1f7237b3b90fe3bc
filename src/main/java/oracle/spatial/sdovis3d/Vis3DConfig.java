package oracle.spatial.sdovis3d;

import java.awt.image.BufferedImage;

/**
 * Settings of the viewer.
 */
public class Vis3DConfig {
    /** Shown until a feature's own texture has loaded: a blank placeholder. */
    public static final BufferedImage DEFAULT_TEXTURE = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
}

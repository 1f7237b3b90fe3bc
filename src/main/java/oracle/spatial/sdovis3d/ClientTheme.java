package oracle.spatial.sdovis3d;

import javax.media.j3d.Appearance;
import javax.media.j3d.Texture2D;

/**
 * The viewer's side of a theme.
 */
public class ClientTheme {
    /**
     * Once the appearance is live, this needs its ALLOW_TEXTURE_WRITE capability, which
     * Vis3dFeatureBG sets.
     */
    public static void setTexture(Texture2D texture, Appearance appearance) {
        appearance.setTexture(texture);
    }
}

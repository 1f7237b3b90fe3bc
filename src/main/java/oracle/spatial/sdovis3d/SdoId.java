package oracle.spatial.sdovis3d;

import java.util.Arrays;

/**
 * The id of a feature or a texture: the values of its key columns, as strings. Its string form
 * names the cached texture files, so {@link #transformTextureIdStringToTextureId} reverses it.
 */
public class SdoId {
    /**
     * A value holding a comma comes back as two values, so the round trip works only for values
     * without commas.
     */
    private static final String SEPARATOR = ",";

    public final String[] m_id;

    public SdoId(String[] id) {
        m_id = id;
    }

    public static SdoId transformTextureIdStringToTextureId(String textureId) {
        // The limit -1 keeps trailing empty values, so "a,," gives three values, not one.
        return new SdoId(textureId.split(SEPARATOR, -1));
    }

    @Override
    public String toString() {
        return String.join(SEPARATOR, m_id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SdoId && Arrays.equals(m_id, ((SdoId) o).m_id);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(m_id);
    }
}

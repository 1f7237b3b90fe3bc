package oracle.spatial.sdovis3d;

import oracle.xml.parser.v2.NSResolver;

/**
 * The namespace of the scene, theme, viewframe and animation definitions, bound to the prefix
 * {@code vis3d} in their XPaths.
 */
public class Vis3dXPaths {
    public static final String PREFIX = "vis3d";
    public static final String NAMESPACE = "urn:sdovis3d";

    public static class Vis3dResolver implements NSResolver {
        public static final Vis3dResolver RESOLVER = new Vis3dResolver();

        @Override
        public String resolveNamespacePrefix(String prefix) {
            // Only the vis3d prefix resolves. Any other prefix in the XPaths finds no namespace.
            return PREFIX.equals(prefix) ? NAMESPACE : null;
        }
    }
}

/*
 * Declares an empty class with no fields or methods.
 */
package oracle.spatial.sdovis3d.db;

public class TextureLoadingTest {
}

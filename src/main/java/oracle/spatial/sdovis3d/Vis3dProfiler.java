/*
 * An empty class: it holds no state and defines no behaviour.
 */
package oracle.spatial.sdovis3d;

public class Vis3dProfiler {

}

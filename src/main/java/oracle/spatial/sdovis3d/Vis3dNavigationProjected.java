/*
 * Projected coordinate systems inherit all navigation unchanged from the Cartesian XY behaviour.
 */
package oracle.spatial.sdovis3d;

    public class Vis3dNavigationProjected extends Vis3dNavigationXY {


    }

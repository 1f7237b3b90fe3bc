/*
 * Navigation for vertical coordinate systems, where the viewpoint does not move horizontally. The
 * local-CS transforms leave coordinates as they are, and panning and tilting return new points
 * equal to their inputs.
 */
package oracle.spatial.sdovis3d;

import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;

import java.awt.Point;

import oracle.spatial.sdovis3d.db.DbViewpoint;

public class Vis3dNavigationVertical extends Vis3dNavigation {


    /**
     * Divides the orbit behaviour's current factors by 10, so each call compounds: two calls leave
     * one hundredth of the original. The rotation centre is the centre point converted through the
     * viewpoint's own SRID navigation.
     */
    @Override
    public void updateOrbitControls(OrbitBehavior orbitBehavior, DbViewpoint vp, Point3dSdo eye, Point3dSdo center) {
        orbitBehavior.setZoomFactor(orbitBehavior.getZoomFactor() / 10);
        orbitBehavior.setRotXFactor(orbitBehavior.getRotXFactor() / 10);
        orbitBehavior.setRotYFactor(orbitBehavior.getRotYFactor() / 10);
        orbitBehavior.setTransXFactor(orbitBehavior.getTransXFactor() / 10);
        orbitBehavior.setTransYFactor(orbitBehavior.getTransYFactor() / 10);
        orbitBehavior.setRotationCenter(vp.m_srid.m_navigation.tfmSdoToJ3dGlobalCS(center));
    }


    @Override 
    public void tfmSdoToJ3dLocalCS(double[] coords, int ofs) {
    }


    @Override
    public void tfmJ3dLocalCSToSdo(double[] coords, int ofs) { // coords not used
    }


    @Override
    public Point3dSdo panNS(Point3dSdo location_xy_or_sdo, boolean screenUp) {
        return new Point3dSdo(location_xy_or_sdo);
    }


    @Override
    public Point3dSdo panEW(Point3dSdo location_xy_or_sdo, boolean screenRight) {
        return new Point3dSdo(location_xy_or_sdo);
    }


    @Override
    public Point3dSdo tiltCenter(Point3dSdo eye_sdo, Point3dSdo center_sdo, double angleX, double angleY) {
        return new Point3dSdo(center_sdo);
    }


    @Override
    public Point tfmSdoToJ2dPixelCS(Point3dSdo location_sdo) {
        return new Point(0, 0);
    }


    @Override
    public Point3dSdo tfmMouseLocationToSdoAssumingHeight0(Point3dJ3dLocal pixel_j3dlocal, Point3dJ3dLocal eye_j3dlocal) {
        return new Point3dSdo(0, 0, 0);
    }


}

/*
 * Navigation for Cartesian or projected coordinates, where SDO and local Java 3D coordinates
 * coincide because both local-CS transforms leave values untouched. Panning steps a quarter of the
 * height, and tilting rotates the eye-to-centre vector directly. Mouse picking intersects the view
 * ray with the plane z = 0.
 */
package oracle.spatial.sdovis3d;

import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;

import java.awt.Point;

import javax.vecmath.Matrix3d;

import oracle.spatial.sdovis3d.db.DbViewpoint;

public class Vis3dNavigationXY extends Vis3dNavigation { // cartesian or projected coordinate system


    /**
     * The factors are fixed and do not depend on height. The orbit pivots about a point 1000 units
     * below z = 0, under the viewpoint's eye x and y.
     */
    @Override
    public void updateOrbitControls(OrbitBehavior orbitBehavior, DbViewpoint vp, Point3dSdo eye, Point3dSdo center) {
        orbitBehavior.setProportionalZoom(false);
        orbitBehavior.setZoomFactor(0.1);
        orbitBehavior.setRotXFactor(0.0001);
        orbitBehavior.setRotYFactor(0.0001);
        orbitBehavior.setTransXFactor(0.01);
        orbitBehavior.setTransYFactor(0.01);
        orbitBehavior.setRotationCenter(new Point3dJ3dGlobal(vp.m_eye.getSdoX(), vp.m_eye.getSdoY(), -1000));
    }
    

    @Override 
    public void tfmSdoToJ3dLocalCS(double[] coords, int ofs) {
    }


    @Override
    public void tfmJ3dLocalCSToSdo(double[] coords, int ofs) {
    }


    /**
     * Example: a height of 400 steps 100 units north or south, with no clamping.
     */
    @Override
    public Point3dSdo panNS(Point3dSdo location_xy_or_sdo, boolean screenUp) {
        final double delta = 0.25 * location_xy_or_sdo.z;
        double y = screenUp ? location_xy_or_sdo.y + delta : location_xy_or_sdo.y - delta;
        return new Point3dSdo(location_xy_or_sdo.x, y, location_xy_or_sdo.z);
    }


    @Override
    public Point3dSdo panEW(Point3dSdo location_xy_or_sdo, boolean screenRight) {
        final double delta = 0.25 * location_xy_or_sdo.z;
        double x = screenRight ? location_xy_or_sdo.x + delta : location_xy_or_sdo.x - delta;
        return new Point3dSdo(x, location_xy_or_sdo.y, location_xy_or_sdo.z);
    }


    /**
     * No scaling is needed because x, y and z share units. The rotation is about X when angleX is
     * non-zero, otherwise about Y.
     */
    @Override
    public Point3dSdo tiltCenter(Point3dSdo eye_sdo, Point3dSdo center_sdo, double angleX, double angleY) {
        Vector3dSdo camera2center_sdo = new Vector3dSdo(center_sdo);
        camera2center_sdo.sub(eye_sdo); 
        Matrix3d rotation = new Matrix3d();
        if (angleX!=0) rotation.rotX(angleX);
                  else rotation.rotY(angleY);
        rotation.transform(camera2center_sdo);
        Point3dSdo result = new Point3dSdo();
        result.add(eye_sdo, camera2center_sdo);
        return result;
    }


    @Override
    public Point tfmSdoToJ2dPixelCS(Point3dSdo location_sdo) {
        return new Point(0, 0);
    }


    /**
     * k is the distance along the unit ray from the mouse point to z = 0. Example: mouse z 10 and
     * ray.z -0.5 give k 20. The point then passes through the no-op transform unchanged.
     */
    @Override
    public Point3dSdo tfmMouseLocationToSdoAssumingHeight0(Point3dJ3dLocal mouseLocation_j3dlocal, Point3dJ3dLocal eye_j3dlocal) {
        Vector3dJ3dLocal ray = new Vector3dJ3dLocal(eye_j3dlocal);
        ray.sub(mouseLocation_j3dlocal);
        ray.normalize();
        final double k = (-mouseLocation_j3dlocal.z)/(ray.z);
        Point3dJ3dLocal p = new Point3dJ3dLocal(mouseLocation_j3dlocal.x + k * ray.x, mouseLocation_j3dlocal.y + k * ray.y, mouseLocation_j3dlocal.z + k * ray.z);
        double[] p_sdo = { p.x, p.y, p.z };
        tfmJ3dLocalCSToSdo(p_sdo, 0);
        return new Point3dSdo(p_sdo);
    }


}

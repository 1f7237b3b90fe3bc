/*
 * Geographic navigation: SDO points are longitude and latitude in degrees plus a height, placed on
 * a sphere of radius EARTH_RADIUS centred on the local Java 3D origin. The two local-CS transforms
 * convert in place between these and Cartesian X/Y/Z, and the mouse pick, tilt and pixel mapping
 * build on them. pan reads the current eye and centre from the shared WrapVis3D.WRAPPER canvas
 * state.
 */
package oracle.spatial.sdovis3d;

import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;

import java.awt.Point;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;

import oracle.spatial.sdovis3d.db.DbViewpoint;

public class Vis3dNavigationLonLat extends Vis3dNavigation {

    private static final double EARTH_RADIUS = 6378137;


    /**
     * Converts the three values starting at ofs in place, with the height extending the radius.
     * Example: lon 90, lat 0, height 0 gives X 0 (up to rounding), Y EARTH_RADIUS, Z 0.
     */
    @Override
    public void tfmSdoToJ3dLocalCS(double[] coords, int ofs) { // coords have LonLat + height

        final double LON = coords[ofs+0] * Math.PI / 180;
        final double LAT = coords[ofs+1] * Math.PI / 180;
        final double H   = coords[ofs+2];

        final double X = (EARTH_RADIUS + H) * Math.cos(LAT) * Math.cos(LON);
        final double Y = (EARTH_RADIUS + H) * Math.cos(LAT) * Math.sin(LON);
        final double Z = (EARTH_RADIUS + H) * Math.sin(LAT);

        coords[ofs+0] = X;
        coords[ofs+1] = Y;
        coords[ofs+2] = Z;
    }


    /**
     * Latitude is atan2 of Z against the equatorial distance. That distance is rebuilt as
     * Y/sin(LON), or as X/cos(LON) when the sine is exactly zero. Height is the distance from the
     * origin minus the radius. Example: (0, EARTH_RADIUS, 0) gives 90, 0, 0.
     */
    @Override
    public void tfmJ3dLocalCSToSdo(double[] coords, int ofs) { // return coords with LonLat + height

        final double X = coords[ofs+0];
        final double Y = coords[ofs+1];
        final double Z = coords[ofs+2];

        final double LON = Math.atan2(Y, X);
        final double LAT = Math.sin(LON) == 0 ? Math.atan2(Z, X / Math.cos(LON)) : Math.atan2(Z, Y / Math.sin(LON));

        final double H = Math.sqrt(X * X  + Y * Y + Z * Z) - EARTH_RADIUS;

        coords[ofs+0] = LON * 180 / Math.PI;
        coords[ofs+1] = LAT * 180 / Math.PI;
        coords[ofs+2] = H;
    }


    /**
     * The factors scale with eye height, so motion slows near the ground. At a height equal to
     * EARTH_RADIUS, the zoom factor is 0.2 * 0.5 = 0.1 and both rotation factors are 0.07.
     */
    @Override
    public void updateOrbitControls(OrbitBehavior orbitBehavior, DbViewpoint vp, Point3dSdo eye, Point3dSdo center) {
        orbitBehavior.setProportionalZoom(true);
        orbitBehavior.setMinRadius(EARTH_RADIUS / getFactor());
        orbitBehavior.setZoomFactor(0.2 * eye.getSdoZ() / (EARTH_RADIUS + eye.getSdoZ()));
        orbitBehavior.setRotXFactor(0.07 * eye.getSdoZ() / EARTH_RADIUS);
        orbitBehavior.setRotYFactor(0.07 * eye.getSdoZ() / EARTH_RADIUS);
        orbitBehavior.setTransXFactor(0.07 * eye.getSdoZ() / getFactor());
        orbitBehavior.setTransYFactor(0.07 * eye.getSdoZ() / getFactor());
        orbitBehavior.setRotationCenter(ORIGIN);
    }


    /**
     * Moves the eye along a great circle by a quarter of its height. angle is the heading in
     * radians: 0 is north, and positive values turn toward east. ffiN is the new colatitude from
     * the spherical law of cosines, and lonN is the longitude change. The target centre lies below
     * the target eye at half its height.
     */
    @Override
    public void pan(double angle) {
        final Point3dSdo eye    = WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_eye;
        final Point3dSdo center = WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_center;

        final double delta = 0.25 * eye.z;
        final double ffi = delta / EARTH_RADIUS;
        final double ffiN = Math.acos(Math.cos(ffi) * Math.cos((90 - eye.y) * Math.PI / 180) +
                Math.sin((90 - eye.y) * Math.PI / 180) * Math.sin(ffi) * Math.cos(angle));
        final double lonN = Math.asin(Math.sin(ffi) * Math.sin(angle) / Math.sin(ffiN));
        final Point3dSdo targetEye = new Point3dSdo(180 / Math.PI * lonN + eye.x, 90 - 180 / Math.PI * ffiN, eye.z);

        interpolateSdoAnimation(eye, center, targetEye, new Point3dSdo(targetEye.x, targetEye.y, 0.5 * targetEye.z), 1000, false);
    }


    /**
     * Example: a height of 1,000,000 moves 250,000 metres along a meridian, which is 250,000 / (pi
     * * 6378137) * 180, about 2.25 degrees. The result is clamped to the poles.
     */
    @Override
    public Point3dSdo panNS(Point3dSdo location_sdo, boolean screenUp) {
        final double delta = 0.25 * location_sdo.z / (Math.PI * EARTH_RADIUS) * 180;
        double y = screenUp ? location_sdo.y + delta : location_sdo.y - delta;
        if (y > 90)  y = 90;
        if (y < -90) y = -90;
        return new Point3dSdo(location_sdo.x, y, location_sdo.z);
    }


    /**
     * The step is divided by the circumference of the latitude circle, so steps grow toward the
     * poles: at latitude 60 the same height moves about 4.49 degrees. Longitude is not wrapped
     * here.
     */
    @Override
    public Point3dSdo panEW(Point3dSdo location_sdo, boolean screenRight) { // center=(lon, lat)
        final double delta = 0.25 * location_sdo.z / (2 * Math.PI * Math.cos(Math.PI / 180 * location_sdo.y) * EARTH_RADIUS) * 360;
        final double x = screenRight ? location_sdo.x + delta : location_sdo.x - delta;
        return new Point3dSdo(x, location_sdo.y, location_sdo.z);
    }


    /**
     * Degree offsets are scaled to metres at radius EARTH_RADIUS plus eye height before rotating,
     * and scaled back afterwards. At latitude 0 and height 0 that is about 111,319 metres per
     * degree. Only one axis turns per call: X when angleX is non-zero, otherwise Y.
     */
    @Override
    public Point3dSdo tiltCenter(Point3dSdo eye_sdo, Point3dSdo center_sdo, double angleX, double angleY) {
        Vector3dSdo camera2center_sdo = new Vector3dSdo(center_sdo);
        final double zInMeter = EARTH_RADIUS + eye_sdo.z;
        camera2center_sdo.sub(eye_sdo);
        camera2center_sdo.set( //  sdo-coords of vector are distorted, j3d-coords are not: transform vector so that j3d-coords are not distorted
            camera2center_sdo.x * (Math.PI * zInMeter / 180 * Math.cos(Math.PI / 180 * eye_sdo.y)),
            camera2center_sdo.y * (Math.PI * zInMeter / 180),
            camera2center_sdo.z);
        Matrix3d rotation = new Matrix3d();
        if (angleX!=0) rotation.rotX(angleX);
                  else rotation.rotY(angleY);
        rotation.transform(camera2center_sdo);
        camera2center_sdo.setSdoX(camera2center_sdo.x / (Math.PI * zInMeter / 180 * Math.cos(Math.PI / 180 * eye_sdo.y)));
        camera2center_sdo.setSdoY(camera2center_sdo.y / (Math.PI * zInMeter / 180));
        Point3dSdo result = new Point3dSdo();
        result.add(eye_sdo, camera2center_sdo);
        return result;
    }


    /**
     * Solves |m + k*ray| = EARTH_RADIUS for the line from the mouse point toward the eye and takes
     * the larger root. If the line misses the sphere, the square root and the returned coordinates
     * are NaN.
     */
    @Override
    public Point3dSdo tfmMouseLocationToSdoAssumingHeight0(Point3dJ3dLocal mouseLocation_j3dlocal, Point3dJ3dLocal eye_j3dlocal) {
        Vector3dJ3dLocal ray = new Vector3dJ3dLocal(eye_j3dlocal);
        ray.sub(mouseLocation_j3dlocal);
        ray.normalize();
        Vector3dJ3dLocal sphereMidpoint2EyePoint = new Vector3dJ3dLocal(-mouseLocation_j3dlocal.x, -mouseLocation_j3dlocal.y, -mouseLocation_j3dlocal.z);
        final double dot = ray.dot(sphereMidpoint2EyePoint);
        final double k = dot + Math.sqrt(dot * dot - sphereMidpoint2EyePoint.dot(sphereMidpoint2EyePoint) + EARTH_RADIUS*EARTH_RADIUS);
        Point3dJ3dLocal p = new Point3dJ3dLocal(mouseLocation_j3dlocal.x + k * ray.x, mouseLocation_j3dlocal.y + k * ray.y, mouseLocation_j3dlocal.z + k * ray.z);
        double[] p_sdo = { p.x, p.y, p.z };
        tfmJ3dLocalCSToSdo(p_sdo, 0);
        return new Point3dSdo(p_sdo);
    }


    /**
     * Order matters: global coordinates first, then image plate, then pixels. The int cast
     * truncates toward zero.
     */
    @Override
    public Point tfmSdoToJ2dPixelCS(Point3dSdo location_sdo) {
        Point3dJ3dGlobal location_j3dglobal = tfmSdoToJ3dGlobalCS(location_sdo);
        Transform3D tfm = new Transform3D();
        WrapVis3D.WRAPPER.m_canvas3d.getVworldToImagePlate(tfm);
        tfm.transform(location_j3dglobal);
        Point2d location_j2dpixel = new Point2d();
        WrapVis3D.WRAPPER.m_canvas3d.getPixelLocationFromImagePlate(location_j3dglobal, location_j2dpixel);
        return new Point((int) location_j2dpixel.x, (int) location_j2dpixel.y);
    }


    /**
     * Handles a path that crosses the antimeridian. The smaller longitude is shifted by 360 so
     * interpolation takes the short way, and the result is then wrapped. Example: 170 to -170 at
     * frac 0.75 runs from 170 to 190, giving 185, which is stored as -175.
     */
    @Override
    public void interpolateSingleSdoPointConsideringPoles(Point3dSdo start_sdo, Point3dSdo end_sdo, double frac, Point3dSdo result) {
        if (end_sdo.x - start_sdo.x > 180) {
            result.interpolate(new Point3dSdo(start_sdo.x + 360, start_sdo.y, start_sdo.z), end_sdo, frac);
            if (result.x > 180) result.setSdoX(result.x - 360);
        } else if (start_sdo.x - end_sdo.x > 180) {
            result.interpolate(start_sdo, new Point3dSdo(end_sdo.x + 360, end_sdo.y, end_sdo.z), frac);
            if (result.x > 180) result.setSdoX(result.x - 360);
        } else {
            result.interpolate(start_sdo, end_sdo, frac);
        }
    }


    /**
     * Wraps by only one 360-degree step: 190 becomes -170, but 600 becomes 240.
     */
    @Override
    public void fixCoordinatesBeyondPoles(Point3dSdo location_sdo) {
        if (location_sdo.x > 180) location_sdo.setSdoX(location_sdo.x - 360);
        if (location_sdo.x < -180) location_sdo.setSdoX(location_sdo.x + 360);
    }

}

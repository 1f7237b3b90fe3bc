/*
 * Base of the camera code for one kind of coordinate system. Subclasses supply the SDO to J3D
 * local transforms, the pans and tilts, and the mapping of mouse points to the ground. This class
 * builds the J3D global transforms on top of them by dividing by getFactor. The lookAt methods set
 * the view transform and write the shared current viewpoint on WrapVis3D.WRAPPER's canvas, which
 * pan, moveBy and the key handlers read back. Animated moves run frame by frame on one daemon
 * thread, so WrapVis3D.start must have run before any camera call.
 */
package oracle.spatial.sdovis3d;

import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;

import java.awt.Point;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.media.j3d.Transform3D;
import javax.media.j3d.View;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import oracle.spatial.sdovis3d.db.DbViewpoint;
import oracle.spatial.sdovis3d.db.Vis3DSchema;

/**
 * Moves the camera in one kind of coordinate system. SDO coordinates are the database's; J3D local
 * coordinates are those of the features' geometry (the subclass's transform); J3D global ones are
 * those of the view, J3D local divided by {@link #getFactor()}.
 */
public abstract class Vis3dNavigation {

    public static final Point3dJ3dGlobal ORIGIN = new Point3dJ3dGlobal(0, 0, 0);

    /** Milliseconds between two frames of a camera move. */
    private static final long FRAME_MILLIS = 20;

    /** Plays the camera moves one after another. */
    private static final ExecutorService MOVES = Executors.newSingleThreadExecutor(r -> {
        // A daemon thread, so a move that is still running or queued does not keep the JVM alive.
        // Because there is one thread, queued moves run strictly in the order they were submitted.
        final Thread thread = new Thread(r, "Camera moves");
        thread.setDaemon(true);
        return thread;
    });

    // ----------------------------------------------- Points and vectors

    public static class Point3dAny extends Point3d {
        public Point3dAny() {
        }

        public Point3dAny(double x, double y, double z) {
            super(x, y, z);
        }

        /**
         * These accessors read and write the raw x, y and z fields with no transform, whatever
         * subclass the point belongs to.
         */
        public double getSdoX() {
            return x;
        }

        public double getSdoY() {
            return y;
        }

        public double getSdoZ() {
            return z;
        }

        public void setSdoX(double value) {
            x = value;
        }

        public void setSdoY(double value) {
            y = value;
        }
    }

    public static class Point3dSdo extends Point3dAny {
        public Point3dSdo() {
        }

        public Point3dSdo(double x, double y, double z) {
            super(x, y, z);
        }

        /**
         * Reads only p[0], p[1] and p[2], so the array needs at least three values.
         */
        public Point3dSdo(double[] p) {
            super(p[0], p[1], p[2]);
        }

        /**
         * Copies the three doubles, so the new point does not share state with t. moveBy relies on
         * this.
         */
        public Point3dSdo(Tuple3d t) {
            super(t.x, t.y, t.z);
        }
    }

    public static class Point3dJ3dLocal extends Point3dAny {
        public Point3dJ3dLocal() {
        }

        public Point3dJ3dLocal(double x, double y, double z) {
            super(x, y, z);
        }
    }

    public static class Point3dJ3dGlobal extends Point3dAny {
        public Point3dJ3dGlobal() {
        }

        public Point3dJ3dGlobal(double x, double y, double z) {
            super(x, y, z);
        }
    }

    public static class Vector3dSdo extends Vector3d {
        public Vector3dSdo() {
        }

        public Vector3dSdo(double x, double y, double z) {
            super(x, y, z);
        }

        public Vector3dSdo(Tuple3d t) {
            super(t);
        }

        public void setSdoX(double value) {
            x = value;
        }

        public void setSdoY(double value) {
            y = value;
        }
    }

    public static class Vector3dJ3dLocal extends Vector3d {
        public Vector3dJ3dLocal() {
        }

        public Vector3dJ3dLocal(double x, double y, double z) {
            super(x, y, z);
        }

        public Vector3dJ3dLocal(Tuple3d t) {
            super(t);
        }
    }

    public static class Vector3dJ3dGlobal extends Vector3d {
        public Vector3dJ3dGlobal() {
        }
    }

    // ----------------------------------------------- What each coordinate system does

    public abstract void tfmSdoToJ3dLocalCS(double[] coords, int ofs);

    /**
     * The inverse of tfmSdoToJ3dLocalCS(double[], int). Like that method, it works on the three
     * values starting at coords[ofs].
     */
    public abstract void tfmJ3dLocalCSToSdo(double[] coords, int ofs);

    /**
     * Called by updateControls after lookAt(DbViewpoint) and after each animation, with the
     * current SDO eye and center.
     */
    public abstract void updateOrbitControls(OrbitBehavior orbitBehavior, DbViewpoint vp, Point3dSdo eye, Point3dSdo center);

    /**
     * Returns a new eye position. WrapVis3D's key handler moves both eye and center by the
     * difference to it.
     */
    public abstract Point3dSdo panNS(Point3dSdo location_sdo, boolean screenUp);

    public abstract Point3dSdo panEW(Point3dSdo location_sdo, boolean screenRight);

    /**
     * Returns a new center. The key handler keeps the eye fixed and animates the center to this
     * point, passing angleY 0.
     */
    public abstract Point3dSdo tiltCenter(Point3dSdo eye_sdo, Point3dSdo center_sdo, double angleX, double angleY);

    /**
     * Used by the double-click fly-to. Both points are in J3D local coordinates, already converted
     * from global with getFactor.
     */
    public abstract Point3dSdo tfmMouseLocationToSdoAssumingHeight0(Point3dJ3dLocal mouseLocation_j3dlocal, Point3dJ3dLocal eye_j3dlocal);

    public abstract Point tfmSdoToJ2dPixelCS(Point3dSdo location_sdo);

    /** Moves eye and center a quarter of the eye height along the bearing (0 is north, screen up). */
    public void pan(double angle) {
        final Point3dSdo eye = WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_eye;
        // Bearing 0 gives delta (0, 0.25*z, 0), a move to the north; pi/2 gives (0.25*z, 0, 0), a
        // move to the east. With the eye at z 4000, one step moves 1000 units over one second.
        moveBy(new Vector3dSdo(0.25 * eye.z * Math.sin(angle), 0.25 * eye.z * Math.cos(angle), 0), 1000, false);
    }

    /** Moves the current eye and center by the same vector. */
    public void moveBy(Vector3dSdo delta, long timeElapsed, boolean recordHistory) {
        final WrapVis3D.SdoViewpoint now = WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo;
        // Works on copies, so the shared current viewpoint is changed only by lookAt, one frame at
        // a time.
        final Point3dSdo newEye = new Point3dSdo(now.m_eye);
        final Point3dSdo newCenter = new Point3dSdo(now.m_center);
        newEye.add(delta);
        newCenter.add(delta);
        interpolateSdoAnimation(now.m_eye, now.m_center, newEye, newCenter, timeElapsed, recordHistory);
    }

    public void interpolateSingleSdoPointConsideringPoles(Point3dSdo start_sdo, Point3dSdo end_sdo, double frac, Point3dSdo result) {
        // The base interpolates linearly: frac 0.5 between (0,0,0) and (10,20,0) gives (5,10,0).
        result.interpolate(start_sdo, end_sdo, frac);
    }

    /**
     * Does nothing in the base. Each interpolated eye and center passes through it, so a subclass
     * can adjust coordinates there.
     */
    public void fixCoordinatesBeyondPoles(Point3dSdo location_sdo) {
    }

    public double getFactor() {
        // A factor of 1 makes J3D global equal J3D local. With a factor of 1000, a local x of 5000
        // becomes a global x of 5.
        return 1;
    }

    // ----------------------------------------------- Transforms

    public Point3dJ3dLocal tfmSdoToJ3dLocalCS(Point3dSdo location_sdo) {
        // The abstract transform works in place on an array, so the point is copied into one and
        // read back.
        final double[] coords = { location_sdo.x, location_sdo.y, location_sdo.z };
        tfmSdoToJ3dLocalCS(coords, 0);
        return new Point3dJ3dLocal(coords[0], coords[1], coords[2]);
    }

    public Point3dJ3dGlobal tfmSdoToJ3dGlobalCS(Point3dSdo location_sdo) {
        final Point3dJ3dLocal local = tfmSdoToJ3dLocalCS(location_sdo);
        return new Point3dJ3dGlobal(local.x / getFactor(), local.y / getFactor(), local.z / getFactor());
    }

    public Point3dJ3dLocal tfmJ3dGlobalToJ3dLocalCS(Point3d location_j3dglobal) {
        // Multiplies by the factor, undoing the division in tfmSdoToJ3dGlobalCS. It takes a plain
        // Point3d because callers pass virtual-world points taken from the canvas.
        return new Point3dJ3dLocal(location_j3dglobal.x * getFactor(), location_j3dglobal.y * getFactor(), location_j3dglobal.z * getFactor());
    }

    /** The up vector is taken at the eye: its tip is the eye moved by it. */
    public void tfmSdoToJ3dGlobalCS(Point3dSdo eye_sdo, Point3dSdo center_sdo, Vector3dSdo up_sdo,
                                    Point3dJ3dGlobal eye, Point3dJ3dGlobal center, Vector3dJ3dGlobal up) {
        eye.set(tfmSdoToJ3dGlobalCS(eye_sdo));
        center.set(tfmSdoToJ3dGlobalCS(center_sdo));
        final Point3dSdo tip_sdo = new Point3dSdo(eye_sdo);
        tip_sdo.add(up_sdo);
        // Up is converted as the difference of two transformed points, so a transform that is not
        // linear still gives the right direction at the eye. It is normalized because the
        // transform can change its length.
        up.sub(tfmSdoToJ3dGlobalCS(tip_sdo), eye);
        up.normalize();
    }

    // ----------------------------------------------- Camera

    /** Shows the viewpoint at once and fits the mouse controls to it. */
    public void lookAt(DbViewpoint vp) {
        // Must run before updateControls, which reads the current eye and center that this call
        // has just written.
        lookAt(vp.m_sdoEye, vp.m_sdoCenter, vp.m_sdoUp);
        updateControls(vp);
    }

    private void updateControls(DbViewpoint vp) {
        final WrapVis3D.Vis3dCanvas3D canvas = WrapVis3D.WRAPPER.m_canvas3d;
        updateOrbitControls(canvas.m_orbit, vp, canvas.m_currentViewpoints.m_sdo.m_eye, canvas.m_currentViewpoints.m_sdo.m_center);
        // the orbit behavior takes the new view transform as its start
        canvas.m_orbit.setViewingPlatform(canvas.m_orbit.getViewingPlatform());
    }

    /** Sets the view transform, clip distances and current viewpoint; the clip distances follow the eye's distance to the center. */
    public void lookAt(Point3dSdo eye_sdo, Point3dSdo center_sdo, Vector3dSdo up_sdo) {
        final Point3dJ3dGlobal eye = new Point3dJ3dGlobal();
        final Point3dJ3dGlobal center = new Point3dJ3dGlobal();
        final Vector3dJ3dGlobal up = new Vector3dJ3dGlobal();
        tfmSdoToJ3dGlobalCS(eye_sdo, center_sdo, up_sdo, eye, center, up);
        final Transform3D tfm = new Transform3D();
        // Transform3D.lookAt builds the world-to-eye matrix. Inverting it gives the view
        // platform's placement in the world, which is what the view platform transform holds.
        tfm.lookAt(eye, center, up);
        tfm.invert();
        final WrapVis3D.Vis3dCanvas3D canvas = WrapVis3D.WRAPPER.m_canvas3d;
        canvas.m_orbit.getViewingPlatform().getViewPlatformTransform().setTransform(tfm);
        final View view = canvas.getView();
        // Clamped to at least 1. An eye 500 units from the center gets clip distances 5 and 50000;
        // an eye at distance 0.2 gets 0.01 and 100.
        final double distance = Math.max(eye.distance(center), 1);
        view.setFrontClipDistance(distance / 100);
        view.setBackClipDistance(distance * 100);
        // Tuple set copies the values in, so the caller's points are not aliased by the shared
        // current viewpoint.
        canvas.m_currentViewpoints.m_sdo.m_eye.set(eye_sdo);
        canvas.m_currentViewpoints.m_sdo.m_center.set(center_sdo);
        canvas.m_currentViewpoints.m_sdo.m_up.set(up_sdo);
    }

    /** Moves the camera from start to end over the given milliseconds, after the moves asked for before. */
    public void interpolateSdoAnimation(Point3dSdo startEye, Point3dSdo startCenter, Vector3dSdo startUp,
                                        Point3dSdo endEye, Point3dSdo endCenter, Vector3dSdo endUp,
                                        long timeElapsed, boolean recordHistory) {
        // Copied on the calling thread, because callers may pass the live current viewpoint, which
        // lookAt rewrites every frame; without the copies the start would drift during the move.
        final Point3dSdo eye0 = new Point3dSdo(startEye), center0 = new Point3dSdo(startCenter);
        final Point3dSdo eye1 = new Point3dSdo(endEye), center1 = new Point3dSdo(endCenter);
        final Vector3dSdo up0 = new Vector3dSdo(startUp), up1 = new Vector3dSdo(endUp);
        MOVES.execute(() -> {
            final long start = System.currentTimeMillis();
            double frac = 0;
            while (frac < 1) {
                // Elapsed time over duration, capped at 1: for a 1000 ms move, 250 ms in gives
                // 0.25. A duration of 0 or less gives 1, so the move jumps to its end in a single
                // frame.
                frac = timeElapsed <= 0 ? 1 : Math.min(1, (System.currentTimeMillis() - start) / (double) timeElapsed);
                final Point3dSdo eye = new Point3dSdo(), center = new Point3dSdo();
                final Vector3dSdo up = new Vector3dSdo();
                interpolateSingleSdoPointConsideringPoles(eye0, eye1, frac, eye);
                interpolateSingleSdoPointConsideringPoles(center0, center1, frac, center);
                fixCoordinatesBeyondPoles(eye);
                fixCoordinatesBeyondPoles(center);
                // Up is interpolated linearly here; tfmSdoToJ3dGlobalCS normalizes it later.
                up.interpolate(up0, up1, frac);
                lookAt(eye, center, up);
                try {
                    // Waits 20 ms between frames, about 50 frames a second, and does not wait
                    // after the last frame.
                    Thread.sleep(frac < 1 ? FRAME_MILLIS : 0);
                } catch (InterruptedException e) {
                    // An interruption ends the move where it stands, without refitting the orbit
                    // controls.
                    return;
                }
            }
            // Once the last frame has shown, the orbit controls are fitted to the schema's
            // viewpoint and the final eye and center.
            updateControls(Vis3DSchema.getSchema().m_viewpoint);
        });
    }

    /** The same move, keeping the current up vector. */
    public void interpolateSdoAnimation(Point3dSdo startEye, Point3dSdo startCenter, Point3dSdo endEye, Point3dSdo endCenter,
                                        long timeElapsed, boolean recordHistory) {
        // The same live up vector is passed as both start and end, so up stays constant. The other
        // overload copies it before the move is queued.
        final Vector3dSdo up = WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_up;
        interpolateSdoAnimation(startEye, startCenter, up, endEye, endCenter, up, timeElapsed, recordHistory);
    }
}

/*
 * Opens a window on a Java 3D SimpleUniverse whose scene holds one branch for each displayed
 * theme, each starting with a level 0 filled from the theme's coarsest tuples. The static WRAPPER
 * is the instance that the camera code reads the canvas and current viewpoint from. A daemon data
 * loading thread takes features from m_coupledPolygons, fills their next level with detail, then
 * streams textures and runs the queued texture requests. Keys and clicks become camera moves
 * through the navigation of the schema viewpoint's SRID, so Vis3DSchema.setSchema must come before
 * start.
 */
package oracle.spatial.sdovis3d;

import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;
import com.sun.j3d.utils.picking.PickCanvas;
import com.sun.j3d.utils.picking.PickResult;
import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.BorderLayout;
import java.awt.GraphicsConfiguration;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.View;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.WindowConstants;
import javax.vecmath.Point3d;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.driver.OracleDriver;
import oracle.spatial.sdovis3d.Vis3dNavigation.Point3dSdo;
import oracle.spatial.sdovis3d.Vis3dNavigation.Vector3dSdo;
import oracle.spatial.sdovis3d.db.DbAnimation;
import oracle.spatial.sdovis3d.db.DbTheme;
import oracle.spatial.sdovis3d.db.DbThemeOfTINs;
import oracle.spatial.sdovis3d.db.DbViewpoint;
import oracle.spatial.sdovis3d.db.SdoIteratorFromTheme;
import oracle.spatial.sdovis3d.db.SharedDbTextures;
import oracle.spatial.sdovis3d.db.Vis3DSchema;

/**
 * The viewer: a window showing the scene of a viewpoint, the mouse and key controls, and the data
 * loading thread that adds the finer levels of detail and the textures.
 */
public class WrapVis3D extends JFrame {

    /**
     * Assigned by start. Camera code that runs before that would dereference null.
     */
    public static WrapVis3D WRAPPER;

    /**
     * Bounds of unlimited radius, so the ambient light and the orbit behavior act wherever the
     * view is.
     */
    private static final BoundingSphere EVERYWHERE = new BoundingSphere(new Point3d(), Double.MAX_VALUE);
    /**
     * pi/36 radians is 5 degrees of tilt for each Page Up or Page Down press.
     */
    private static final double TILT_ANGLE = Math.PI / 36;
    private static final long MOVE_MILLIS = 1000;
    private static final long IDLE_MILLIS = 100;

    public final Vis3dCanvas3D m_canvas3d;
    public final Vis3dSceneBG m_sceneBG = new Vis3dSceneBG();
    /** Features whose next level is still to be loaded. */
    public final Set<Vis3dFeatureBG> m_coupledPolygons = new HashSet<Vis3dFeatureBG>();

    /**
     * Arguments: connect string, user, password, viewpoint name.
     */
    public static void main(String[] args) throws SQLException {
        DriverManager.registerDriver(new OracleDriver());
        // Needs at least four arguments: args[0] to args[2] open the connection and args[3]
        // selects the viewpoint.
        final OracleConnection connection = (OracleConnection) DriverManager.getConnection(args[0], args[1], args[2]);
        // Must come before start, because the constructor and navigation() read the schema.
        Vis3DSchema.setSchema(connection, args[3]);
        start(Vis3DSchema.getSchema().m_viewpoint);
    }

    /** Opens the window on the viewpoint's scene and starts the data loading thread. */
    public static WrapVis3D start(DbViewpoint viewpoint) {
        // WRAPPER is set before the viewpoint is displayed and before the loader starts, because
        // loadData and the camera code read it.
        WRAPPER = new WrapVis3D(viewpoint);
        viewpoint.display();
        final Thread loader = new Thread(WRAPPER::loadData, "Data loading");
        loader.setDaemon(true);
        loader.start();
        return WRAPPER;
    }

    /**
     * The fields are final and are updated in place with set, so any code holding these objects
     * sees each new camera position.
     */
    public static class SdoViewpoint {
        public final Point3dSdo m_eye = new Point3dSdo();
        public final Point3dSdo m_center = new Point3dSdo();
        public final Vector3dSdo m_up = new Vector3dSdo();
    }

    /** The camera now. */
    public static class CurrentViewpoints {
        public final SdoViewpoint m_sdo = new SdoViewpoint();
    }

    public static class Vis3dCanvas3D extends Canvas3D {
        public final CurrentViewpoints m_currentViewpoints = new CurrentViewpoints();
        public final OrbitBehavior m_orbit;

        public Vis3dCanvas3D(GraphicsConfiguration config) {
            super(config);
            // REVERSE_ALL reverses the rotate, translate and zoom directions of the mouse. Without
            // scheduling bounds the behavior would never run.
            m_orbit = new OrbitBehavior(this, OrbitBehavior.REVERSE_ALL);
            m_orbit.setSchedulingBounds(EVERYWHERE);
        }
    }

    /** Reports each distinct failure once. */
    public static class Vis3dExceptionHandler {
        private static final Set<String> RAISED = new HashSet<String>();

        /**
         * Failures count as duplicates when their toString matches, which means the same class and
         * message. The lock is needed because both the loader thread and other threads may report.
         */
        public static void raiseOnce(Exception e) {
            synchronized (RAISED) {
                if (RAISED.add(e.toString())) e.printStackTrace();
            }
        }
    }

    private WrapVis3D(DbViewpoint viewpoint) {
        super("Vis3D - " + viewpoint.m_scene.m_sceneName);
        // Heavyweight popups, so the menus draw above the heavyweight Canvas3D instead of behind
        // it.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);
        m_canvas3d = new Vis3dCanvas3D(SimpleUniverse.getPreferredConfiguration());
        final SimpleUniverse universe = new SimpleUniverse(m_canvas3d);
        universe.getViewingPlatform().setViewPlatformBehavior(m_canvas3d.m_orbit);
        final View view = m_canvas3d.getView();
        // With VIRTUAL_EYE, the clip distances that lookAt sets are measured from the eye in
        // virtual-world units.
        view.setFrontClipPolicy(View.VIRTUAL_EYE);
        view.setBackClipPolicy(View.VIRTUAL_EYE);

        final AmbientLight light = new AmbientLight();
        light.setInfluencingBounds(EVERYWHERE);
        m_sceneBG.addChild(light);
        for (Iterator<DbTheme> themes = viewpoint.m_scene.getDisplayedThemes(); themes.hasNext();) {
            final DbTheme theme = themes.next();
            // For a TIN theme, the first of its TIN block themes is used as the coarsest; any
            // other theme is used as it is.
            final DbTheme coarsest = theme instanceof DbThemeOfTINs ? ((DbThemeOfTINs) theme).getTINBlockThemes().get(0) : theme;
            final Vis3dThemeBG themeBG = new Vis3dThemeBG();
            themeBG.setPickable(viewpoint.m_scene.containsPickableTheme(theme));
            final Vis3dThemeSubBG level0 = new Vis3dThemeSubBG(0, null);
            themeBG.addChild(level0);
            // Every coarsest tuple is read here, on the constructing thread, before the window is
            // shown.
            for (SdoIterator iter = new SdoIteratorFromTheme(coarsest, false); iter.hasNext();) addFeature(level0, iter.next());
            m_sceneBG.addChild(themeBG);
        }
        // Features added before this call join a graph that is not live yet. Later additions, such
        // as loadDetail's, go into a live graph.
        universe.addBranchGraph(m_sceneBG);

        setJMenuBar(createMenus(viewpoint));
        m_canvas3d.addKeyListener(new Keys());
        m_canvas3d.addMouseListener(new Clicks());
        getContentPane().add(m_canvas3d, BorderLayout.CENTER);
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setSize(800, 600);
        setVisible(true);
        // Gives the canvas the focus, so the Keys listener receives the arrow and page keys.
        m_canvas3d.requestFocus();
    }

    private JMenuBar createMenus(DbViewpoint viewpoint) {
        final JMenuBar bar = new JMenuBar();
        final JMenu viewpoints = new JMenu("Viewpoints");
        for (Map.Entry<String, DbViewpoint> entry : DbViewpoint.VIEWPOINTS.entrySet()) {
            final JMenuItem item = new JMenuItem(entry.getKey());
            // Each lambda captures its own entry, so every item animates its own viewpoint.
            item.addActionListener(e -> entry.getValue().animate());
            viewpoints.add(item);
        }
        final JMenu animations = new JMenu("Animations");
        for (Map.Entry<String, DbAnimation> entry : DbAnimation.ANIMATIONS.entrySet()) {
            final JMenuItem item = new JMenuItem(entry.getKey());
            item.addActionListener(e -> entry.getValue().animate());
            animations.add(item);
        }
        final JMenu features = new JMenu("Feature");
        // The same submenu that a single click appends picked features to.
        features.add(viewpoint.m_scene.m_sceneSubMenuUnderFeatureMenu);
        bar.add(viewpoints);
        bar.add(animations);
        bar.add(features);
        return bar;
    }

    /** Adds the tuple's feature to the level and asks for its texture. */
    public void addFeature(Vis3dThemeSubBG level, SdoIterator.Sdo3dTuple tuple) {
        final Vis3dFeatureBG feature = new Vis3dFeatureBG(tuple);
        // Must come before requestTexture, which goes through getParent() to the Switch and its
        // level.
        level.addFeature(feature, m_coupledPolygons);
        feature.requestTexture();
    }

    /** Fills the next level of the feature with its detail, then lets its level of detail switch. */
    public void loadDetail(Vis3dFeatureBG feature) {
        // The feature's parent is a Switch whose child 0 is the next level to fill, which is also
        // what requestTexture assumes.
        final Vis3dThemeSubBG next = (Vis3dThemeSubBG) ((Switch) feature.getParent()).getChild(0);
        // Each detail tuple goes through addFeature, so finer features can in turn be recorded for
        // loading.
        for (SdoIterator iter = feature.getTuple().m_detail.getIterator(); iter.hasNext();) addFeature(next, iter.next());
        // Comes only after all detail has been added. It undoes the temporary distance reduction
        // so the level can switch.
        next.m_parentLOD.revertDistance();
    }

    /** The data loading thread: the recorded features' detail, then the requested textures. */
    private void loadData() {
        while (true) {
            try {
                Vis3dFeatureBG feature = null;
                // Takes at most one feature per pass, under the set's lock, and removes it before
                // loading. The detail is loaded outside the lock, so threads adding to the set are
                // not blocked for the whole load.
                synchronized (m_coupledPolygons) {
                    final Iterator<Vis3dFeatureBG> features = m_coupledPolygons.iterator();
                    if (features.hasNext()) {
                        feature = features.next();
                        features.remove();
                    }
                }
                if (feature != null) loadDetail(feature);
                // Textures are streamed on every pass, whether or not a feature was loaded.
                SharedDbTextures.streamTexturesFromDB();
                while (!SharedDbTextures.m_cacheTextureRequests.isEmpty()) SharedDbTextures.m_cacheTextureRequests.remove(0).execute();
                // Sleeps only when no feature was waiting, so a backlog of features is worked
                // through without pauses.
                if (feature == null) Thread.sleep(IDLE_MILLIS);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                // The loop keeps going after reporting. The failed feature was already removed
                // from the set, so it is not tried again.
                Vis3dExceptionHandler.raiseOnce(e);
            }
        }
    }

    private static Vis3dNavigation navigation() {
        // Looked up on each call, from the SRID of the schema's current viewpoint.
        return Vis3DSchema.getSchema().m_viewpoint.m_srid.m_navigation;
    }

    /** Moves eye and center by the eye's move. */
    private static void moveEye(Point3dSdo newEye) {
        // Example: eye (100,200,50) and a new eye (100,300,50) give delta (0,100,0); eye and
        // center both move by it over one second.
        final Vector3dSdo delta = new Vector3dSdo(newEye);
        delta.sub(WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_eye);
        navigation().moveBy(delta, MOVE_MILLIS, true);
    }

    /** Arrow keys pan, Page Up and Page Down tilt. */
    private static class Keys extends KeyAdapter {
        @Override
        public void keyPressed(KeyEvent e) {
            final SdoViewpoint now = WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo;
            final Vis3dNavigation navigation = navigation();
            switch (e.getKeyCode()) {
            case KeyEvent.VK_UP:
            case KeyEvent.VK_DOWN:
                moveEye(navigation.panNS(now.m_eye, e.getKeyCode() == KeyEvent.VK_UP));
                break;
            case KeyEvent.VK_LEFT:
            case KeyEvent.VK_RIGHT:
                moveEye(navigation.panEW(now.m_eye, e.getKeyCode() == KeyEvent.VK_RIGHT));
                break;
            case KeyEvent.VK_PAGE_UP:
            case KeyEvent.VK_PAGE_DOWN:
                final double angle = e.getKeyCode() == KeyEvent.VK_PAGE_UP ? TILT_ANGLE : -TILT_ANGLE;
                // The eye stays where it is and only the center moves, by plus or minus 5 degrees
                // through tiltCenter.
                navigation.interpolateSdoAnimation(now.m_eye, now.m_center, now.m_eye,
                    navigation.tiltCenter(now.m_eye, now.m_center, angle, 0), MOVE_MILLIS, true);
                break;
            default:
            }
        }
    }

    /** A click lists the picked feature's tag; a double click flies to the clicked ground. */
    private class Clicks extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // AWT first delivers a click with count 1, so the first click of a double click also
            // runs the pick below.
            if (e.getClickCount() == 2) {
                flyTo(e.getX(), e.getY());
                return;
            }
            final PickCanvas pick = new PickCanvas(m_canvas3d, m_sceneBG);
            pick.setMode(PickCanvas.GEOMETRY_INTERSECT_INFO);
            pick.setShapeLocation(e);
            final PickResult result = pick.pickClosest();
            // Nothing is done when nothing is hit or when the closest shape's user data is not a
            // Vis3dTag.
            if (result == null || !(result.getObject().getUserData() instanceof Vis3dTag)) return;
            final Vis3dTag tag = (Vis3dTag) result.getObject().getUserData();
            // Each click adds another item to the menu, even when the same feature is picked
            // again.
            Vis3DSchema.getSchema().m_viewpoint.m_scene.m_sceneSubMenuUnderFeatureMenu.add(new JMenuItem(tag.toString()));
            for (String line : tag.toStrings()) System.out.println(line);
        }

        private void flyTo(int x, int y) {
            final Point3d mouse = new Point3d(), eye = new Point3d();
            m_canvas3d.getPixelLocationInImagePlate(x, y, mouse);
            m_canvas3d.getCenterEyeInImagePlate(eye);
            final Transform3D imagePlateToVworld = new Transform3D();
            m_canvas3d.getImagePlateToVworld(imagePlateToVworld);
            // Both points are carried from image-plate to virtual-world, that is J3D global,
            // coordinates before being scaled to local ones.
            imagePlateToVworld.transform(mouse);
            imagePlateToVworld.transform(eye);
            final Vis3dNavigation navigation = navigation();
            final Point3dSdo center = navigation.tfmMouseLocationToSdoAssumingHeight0(
                navigation.tfmJ3dGlobalToJ3dLocalCS(mouse), navigation.tfmJ3dGlobalToJ3dLocalCS(eye));
            final Vector3dSdo delta = new Vector3dSdo(center);
            // The delta runs from the current center to the clicked ground point. Moving the eye
            // by the same delta keeps the view direction.
            delta.sub(m_canvas3d.m_currentViewpoints.m_sdo.m_center);
            navigation.moveBy(delta, MOVE_MILLIS, true);
        }
    }
}

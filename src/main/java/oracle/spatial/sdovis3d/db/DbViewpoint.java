/*
 * Loads every named view frame from the user_sdo_viewframes table once, when the class is first
 * initialized, and keeps them in a map keyed by name. Each definition is parsed as XML. The
 * constructor reads eye, center and up in SDO coordinates and converts them into the global Java
 * 3D frame through the navigation of the viewpoint's SRID. It then binds the named scene, which
 * must use the same SRID instance. The animation methods take the canvas's current viewpoint as
 * the start, derive a duration from the eye heights when none is given, and hand everything to the
 * end SRID's navigation for interpolation.
 */
package oracle.spatial.sdovis3d.db;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;

import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleStatement;
import oracle.spatial.sdovis3d.Vis3dNavigation;
import oracle.spatial.sdovis3d.Vis3dXPaths;
import oracle.spatial.sdovis3d.WrapVis3D;
import oracle.sql.CLOB;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;

public class DbViewpoint {
    
    /**
     * Parsed view frame document; the constructor runs all of its XPath lookups against it.
     */
    private final XMLDocument m_definition;

    public final DbScene m_scene;

    /**
     * Eye, center and up in the global Java 3D frame, created empty and then filled by
     * tfmSdoToJ3dGlobalCS from the SDO values below, which the animation methods use as their
     * targets.
     */
    public final Vis3dNavigation.Point3dJ3dGlobal m_eye;
    public final Vis3dNavigation.Point3dJ3dGlobal m_center;
    public final Vis3dNavigation.Point3dSdo m_sdoEye;
    public final Vis3dNavigation.Point3dSdo m_sdoCenter;
    public final Vis3dNavigation.Vector3dJ3dGlobal m_up;
    public final Vis3dNavigation.Vector3dSdo m_sdoUp;

    public final DbSrid m_srid;
    public final String m_viewpointName;

    /**
     * Filled by the static block below; if a name appeared on two rows, put would keep the later
     * row's viewpoint.
     */
    public static final HashMap<String,DbViewpoint> VIEWPOINTS;
    static {
        final String query =
            "select\n" +
            "  name,\n" +
            "  definition\n" +
            "from\n" +
            "  user_sdo_viewframes";
        String viewpointName;
        CLOB clob;
        InputStream definition;
        VIEWPOINTS = new HashMap<>();
        // Any SQL, XPath or stream failure while loading is rethrown as a RuntimeException, which
        // aborts class initialization instead of leaving a partly filled map in use.
        try (OracleStatement stm = (OracleStatement)Vis3DSchema.getSchema().getConnection().createStatement()) {
            OracleResultSet rset = (OracleResultSet)stm.executeQuery(query);
            while (rset.next()) {
                viewpointName = rset.getString(1);
                clob = rset.getCLOB(2);
                // The CLOB is opened read-only before its stream is taken. After parsing, also
                // when it fails, the stream is closed first and then the CLOB.
                clob.open(CLOB.MODE_READONLY);
                definition = clob.getAsciiStream();
                try {
                    // Building a viewpoint looks up its scene through the scene manager, so scenes
                    // must already be available when this class is first used.
                    VIEWPOINTS.put(viewpointName,new DbViewpoint(viewpointName,DbScene.parseXML(definition)));
                } finally {
                    definition.close();
                    clob.close();
                }
            }
            rset.close();
        } catch (SQLException se) {
            throw new RuntimeException(se);
        } catch (XSLException xe) {
            throw new RuntimeException(xe);
        } catch (IOException iox) {
            throw new RuntimeException(iox);
        }
    }
    
    /**
     * Throws with the list of known viewpoints instead of returning null, so callers need no null
     * check.
     */
    public static DbViewpoint getViewpoint (String name) {
        DbViewpoint viewpoint = VIEWPOINTS.get(name);
        if (viewpoint != null) return viewpoint;
        throw new RuntimeException("Cannot find viewpoint '"+name+"' in list: "+VIEWPOINTS.toString());
    }
    
    protected DbViewpoint (final String viewpointName, final XMLDocument scene) throws XSLException {
        m_viewpointName = viewpointName;
        
        m_definition = scene;
        // Every lookup is an absolute path from the document root, resolved with the vis3d prefix
        // resolver; the eye, center and up elements must each carry x, y and z attributes that
        // Double.parseDouble accepts.
        Node viewPointNode = ((XMLElement)m_definition.getDocumentElement()).selectSingleNode("/vis3d:viewFrame3d/vis3d:viewPoint3d",Vis3dXPaths.Vis3dResolver.RESOLVER);
        Node eyeNode = ((XMLElement)m_definition.getDocumentElement()).selectSingleNode("/vis3d:viewFrame3d/vis3d:viewPoint3d/vis3d:eye",Vis3dXPaths.Vis3dResolver.RESOLVER);
        Node eyeNodeX= eyeNode.getAttributes().getNamedItem("x"); Node eyeNodeY= eyeNode.getAttributes().getNamedItem("y"); Node eyeNodeZ= eyeNode.getAttributes().getNamedItem("z");
        Node centerNode = ((XMLElement)m_definition.getDocumentElement()).selectSingleNode("/vis3d:viewFrame3d/vis3d:viewPoint3d/vis3d:center",Vis3dXPaths.Vis3dResolver.RESOLVER);
        Node centerNodeX= centerNode.getAttributes().getNamedItem("x"); Node centerNodeY= centerNode.getAttributes().getNamedItem("y"); Node centerNodeZ= centerNode.getAttributes().getNamedItem("z");
        Node upNode = ((XMLElement)m_definition.getDocumentElement()).selectSingleNode("/vis3d:viewFrame3d/vis3d:viewPoint3d/vis3d:up",Vis3dXPaths.Vis3dResolver.RESOLVER);
        Node upNodeX= upNode.getAttributes().getNamedItem("x"); Node upNodeY= upNode.getAttributes().getNamedItem("y"); Node upNodeZ= upNode.getAttributes().getNamedItem("z");
        // node() selects the first child of sceneName, whose value is used as the scene name.
        Node sceneNameNode = ((XMLElement)m_definition.getDocumentElement()).selectSingleNode("/vis3d:viewFrame3d/vis3d:sceneName/node()",Vis3dXPaths.Vis3dResolver.RESOLVER);
        
        // The SRID comes from the viewPoint3d element itself; it is later compared with the
        // scene's SRID by identity.
        m_srid = DbSrid.findSRID(viewPointNode);
        
        m_eye = new Vis3dNavigation.Point3dJ3dGlobal(); m_center = new Vis3dNavigation.Point3dJ3dGlobal(); m_up = new Vis3dNavigation.Vector3dJ3dGlobal();
        m_sdoEye = new Vis3dNavigation.Point3dSdo(Double.parseDouble(eyeNodeX.getNodeValue()),Double.parseDouble(eyeNodeY.getNodeValue()),Double.parseDouble(eyeNodeZ.getNodeValue()));
        m_sdoCenter = new Vis3dNavigation.Point3dSdo(Double.parseDouble(centerNodeX.getNodeValue()),Double.parseDouble(centerNodeY.getNodeValue()),Double.parseDouble(centerNodeZ.getNodeValue()));
        m_sdoUp = new Vis3dNavigation.Vector3dSdo(Double.parseDouble(upNodeX.getNodeValue()),Double.parseDouble(upNodeY.getNodeValue()),Double.parseDouble(upNodeZ.getNodeValue()));
        // Converts all three SDO values in one call and writes them into the J3D objects, which is
        // why those are created empty just above.
        m_srid.m_navigation.tfmSdoToJ3dGlobalCS(m_sdoEye,m_sdoCenter,m_sdoUp,m_eye,m_center,m_up);
        
        m_scene = Vis3DSchema.getSchema().getSceneManager().lookupScene(sceneNameNode.getNodeValue());
        if (m_scene == null) throw new RuntimeException ("Scene "+sceneNameNode.getNodeValue()+" could not be found.");
        
        // Compares object identity, so the scene must hold the very same DbSrid instance; a
        // mismatch fails while loading rather than during navigation.
        if (m_scene.getSRID() != m_srid) {
            throw new RuntimeException("Viewpoint "+m_viewpointName+" (SRID "+m_srid+") refers to scene "+m_scene.m_sceneName+" with different SRID "+m_scene.getSRID()+".");
        }
    }
    
    public void display() {
        System.out.println("Display "+toString());
        // Moves the view straight to this viewpoint without animation, unlike animate().
        m_srid.m_navigation.lookAt(this);
    }
    
    /**
     * Returns a new point one unit from eye toward center, without modifying the passed center
     * object; for example eye (0,0,0) and center (0,0,10) give (0,0,1).
     */
    public Vis3dNavigation.Point3dJ3dLocal normalizeJ3dLocalCenter(Vis3dNavigation.Point3dJ3dLocal eye, Vis3dNavigation.Point3dJ3dLocal center) {
        Vis3dNavigation.Vector3dJ3dLocal vec = new Vis3dNavigation.Vector3dJ3dLocal();

        vec.sub(center, eye);
        vec.normalize();

        center = new Vis3dNavigation.Point3dJ3dLocal();
        center.add(eye, vec);
        return center;
    }
    
    public void animate() {
        // Always records the move in history; callers that must not record it use the overloads
        // with the flag.
        animateFromSdoCurrentToViewpoint(true);
    }
    
    public void animateFromSdoCurrentToViewpoint(final boolean recordHistory) {
        animateFromSdoCurrentToY(m_sdoEye,m_sdoCenter,m_sdoUp,m_srid,recordHistory);
    }
    
    public void animateFromSdoCurrentToViewpoint(final long timeElapsed, final boolean recordHistory) {
        animateFromSdoCurrentToY(m_sdoEye,m_sdoCenter,m_sdoUp,m_srid,timeElapsed,recordHistory);
    }
    
    public static void animateFromSdoCurrentToY (
            final Vis3dNavigation.Point3dSdo endEye,
            final Vis3dNavigation.Point3dSdo endCenter,
            final Vis3dNavigation.Vector3dSdo endUp,
            final DbSrid endSrid,
            final boolean recordHistory) {
        // The start state is read from the canvas's current SDO viewpoint when the call is made.
        animateFromSdoXToY (
            WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_eye,
            WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_center,
            WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_up,
            endEye,endCenter,endUp,endSrid,recordHistory);
    }
    
    public static void animateFromSdoCurrentToY (
            final Vis3dNavigation.Point3dSdo endEye,
            final Vis3dNavigation.Point3dSdo endCenter,
            final Vis3dNavigation.Vector3dSdo endUp,
            final DbSrid endSrid,
            final long timeElapsed,
            final boolean recordHistory) {
        animateFromSdoXToY (
            WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_eye,
            WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_center,
            WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_up,
            endEye,endCenter,endUp,endSrid,timeElapsed,recordHistory);
    }
    
    /**
     * The larger eye height is always divided by the smaller, so the ratio is at least 1 and
     * zooming in or out takes the same time; for example heights 8000 and 1000 give a ratio of 8,
     * log2 of 3 and a duration of 4500, while equal heights give 0.
     */
    public static void animateFromSdoXToY (
            final Vis3dNavigation.Point3dSdo startEye,
            final Vis3dNavigation.Point3dSdo startCenter,
            final Vis3dNavigation.Vector3dSdo startUp,
            final Vis3dNavigation.Point3dSdo endEye,
            final Vis3dNavigation.Point3dSdo endCenter,
            final Vis3dNavigation.Vector3dSdo endUp,
            final DbSrid endSrid,
            final boolean recordHistory) {
        // duration: 1500 per doubling (log2) of the ratio between start and end eye heights
        animateFromSdoXToY(startEye,startCenter,startUp,endEye,endCenter,endUp,endSrid,(int)Math.ceil(Math.log(startEye.z>endEye.z?startEye.z/endEye.z:endEye.z/startEye.z)/Math.log(2.0)*1500),recordHistory);
    }
    
    /**
     * Start and end values are passed unconverted to the end SRID's navigation, which performs the
     * whole interpolation and the optional history record.
     */
    public static void animateFromSdoXToY (
            final Vis3dNavigation.Point3dSdo startEye,
            final Vis3dNavigation.Point3dSdo startCenter,
            final Vis3dNavigation.Vector3dSdo startUp,
            final Vis3dNavigation.Point3dSdo endEye,
            final Vis3dNavigation.Point3dSdo endCenter,
            final Vis3dNavigation.Vector3dSdo endUp,
            final DbSrid endSrid,
            final long timeElapsed,
            final boolean recordHistory) {
        endSrid.m_navigation.interpolateSdoAnimation(startEye,startCenter,startUp,endEye,endCenter,endUp,timeElapsed,recordHistory);
    }
    
    @Override
    public String toString() {
        return "Viewframe '"+m_viewpointName+"'";
    }
}

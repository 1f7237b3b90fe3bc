/*
 * Loads sequences of viewpoints from the user_sdo_animations table once, when the class is first
 * initialised, and keeps them in a map keyed by name. Each row's XML is parsed through
 * DbScene.parseXML. The constructor then resolves the named scene and its SRID and reads every
 * viewPoint3d element into parallel arrays indexed by viewpoint position: SDO eye, center and up,
 * their converted j3dGlobal counterparts, and fade-in, pause and fade-out values. animate walks
 * those arrays in order and hands each consecutive pair of viewpoints to DbViewpoint.
 */
package oracle.spatial.sdovis3d.db;

import static oracle.spatial.sdovis3d.Vis3dXPaths.Vis3dResolver.RESOLVER;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;

import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleStatement;
import oracle.spatial.sdovis3d.Vis3dNavigation.Point3dJ3dGlobal;
import oracle.spatial.sdovis3d.Vis3dNavigation.Point3dSdo;
import oracle.spatial.sdovis3d.Vis3dNavigation.Vector3dJ3dGlobal;
import oracle.spatial.sdovis3d.Vis3dNavigation.Vector3dSdo;
import oracle.sql.CLOB;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DbAnimation
{
  
  /**
   * Parsed animation XML, which the constructor's XPath queries read.
   */
  private final XMLDocument m_definition;
  
  public final DbScene m_scene;            // the scene, in database terms
  /**
   * The nine arrays from here on share one index, so entry i of each belongs to the i-th
   * viewPoint3d element in document order. All nine have the same length.
   */
  public final Point3dJ3dGlobal[] m_j3dGlobalEye; // the j3dGlobal viewpoints
  public final Point3dJ3dGlobal[] m_j3dGlobalCenter;
  public final Vector3dJ3dGlobal[] m_j3dGlobalUp;
  public final Point3dSdo[] m_sdoEye;
  public final Point3dSdo[] m_sdoCenter;
  public final Vector3dSdo[] m_sdoUp;
  public final DbSrid m_srid;              // the SRID, in database terms
  public final String m_animationName;
  /**
   * Parsed as long values from the viewpoint's fadeIn, pause and fadeOut attributes.
   */
  public final long[] m_fadeInMillis;
  public final long[] m_pauseMillis;
  public final long[] m_fadeOutMillis;
  
  // static members for managing all animations
  public final static HashMap<String, DbAnimation> ANIMATIONS;
  
  /**
   * Returns null when no loaded row had that name.
   */
  public static DbAnimation getAnimation(String name)
  {
    return ANIMATIONS.get(name);
  }
  
  /**
   * Runs once, on first use of the class, so Vis3DSchema must already supply a working connection.
   * Any SQL, XML or I/O failure is rethrown unchecked, which makes class initialisation fail.
   */
  static
  {
    // load animation definitions from database table USER_SDO_ANIMATIONS
    final String getRowsSQL = 
      "select\n" +
      "  name,\n" +
      "  definition\n" +
      "from\n" +
      "  user_sdo_animations";
    
    ANIMATIONS = new HashMap<String, DbAnimation>();
    
    try (OracleStatement stmt = (OracleStatement) Vis3DSchema.getSchema().getConnection().createStatement())
    {
      OracleResultSet rs = (OracleResultSet) stmt.executeQuery(getRowsSQL);
      
      while (rs.next())
      {
        String animationName = rs.getString(1);
        // The CLOB is opened read-only before streaming, and closed after parsing, also when
        // parsing fails.
        CLOB animationCLOB = rs.getCLOB(2);
        animationCLOB.open(CLOB.MODE_READONLY);
        InputStream animationInputStream = animationCLOB.getAsciiStream();
        
        try
        {
          // A later row with the same name replaces an earlier one in the map. A definition that
          // fails to parse or validate stops the loading of all remaining rows.
          ANIMATIONS.put(animationName, new DbAnimation(animationName, DbScene.parseXML(animationInputStream)));
        }
        finally
        {
          animationInputStream.close();
          animationCLOB.close();
        }
      }
      
      rs.close();
    }
    catch (SQLException e)
    {
      throw new RuntimeException(e);
    }
    catch (XSLException e)
    {
      throw new RuntimeException(e);
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
  }
  
  
  protected DbAnimation(String animationName, XMLDocument definition) throws XSLException
  {
    this.m_animationName = animationName;
    this.m_definition = definition;
    
    // get the srid of the scene this animation is defined on
    Node n = 
      ((XMLElement) m_definition.getDocumentElement()).selectSingleNode(
          "/vis3d:animation3d/vis3d:sceneName/node()",
          RESOLVER);
    
    // The scene is picked by the text of sceneName, and m_srid is taken from that scene, so each
    // viewpoint is checked against the scene's SRID.
    m_scene = Vis3DSchema.getSchema().getSceneManager().lookupScene(n.getNodeValue());
    m_srid = m_scene.getSRID();
    
    NodeList nl = 
      ((XMLElement) m_definition.getDocumentElement()).selectNodes(
          "/vis3d:animation3d/vis3d:viewPoint3d",
          RESOLVER);
    
    // initialize state and views
    m_j3dGlobalEye = new Point3dJ3dGlobal[nl.getLength()];
    m_j3dGlobalCenter = new Point3dJ3dGlobal[nl.getLength()];
    m_j3dGlobalUp     = new Vector3dJ3dGlobal[nl.getLength()];
    m_sdoEye      = new Point3dSdo[nl.getLength()];
    m_sdoCenter   = new Point3dSdo[nl.getLength()];
    m_sdoUp       = new Vector3dSdo[nl.getLength()];
    m_fadeInMillis = new long[nl.getLength()];
    m_pauseMillis = new long[nl.getLength()];
    m_fadeOutMillis = new long[nl.getLength()];
    
    // initialize the transformed viewpoints as well
    for (int vpid = 0; vpid < nl.getLength(); vpid++)
    {
      Node p = nl.item(vpid);
      
      // look up the SDO coordinates for the eye point (position)
      Node eye = ((XMLElement) p).selectSingleNode("vis3d:eye", RESOLVER);
      Node eye_x = eye.getAttributes().getNamedItem("x");
      Node eye_y = eye.getAttributes().getNamedItem("y");
      Node eye_z = eye.getAttributes().getNamedItem("z");
      
      // and for the center point (target of view)
      Node center = ((XMLElement) p).selectSingleNode("vis3d:center", RESOLVER);
      Node center_x = center.getAttributes().getNamedItem("x");
      Node center_y = center.getAttributes().getNamedItem("y");
      Node center_z = center.getAttributes().getNamedItem("z");
      
      // and for the up vector (up in view)
      Node up = ((XMLElement) p).selectSingleNode("vis3d:up", RESOLVER);
      Node up_x = up.getAttributes().getNamedItem("x");
      Node up_y = up.getAttributes().getNamedItem("y");
      Node up_z = up.getAttributes().getNamedItem("z");
      
      Node nodeSrid = p.getAttributes().getNamedItem("srid");
      Node nodeFadeIn = p.getAttributes().getNamedItem("fadeIn");
      Node nodePause = p.getAttributes().getNamedItem("pause");
      Node nodeFadeOut = p.getAttributes().getNamedItem("fadeOut");
      
      // fadeIn, pause and fadeOut are required. A missing attribute gives a null node here, and a
      // non-numeric value makes parseLong throw NumberFormatException.
      m_fadeInMillis[vpid] = Long.parseLong(nodeFadeIn.getNodeValue());
      m_pauseMillis[vpid] = Long.parseLong(nodePause.getNodeValue());
      m_fadeOutMillis[vpid] = Long.parseLong(nodeFadeOut.getNodeValue());
      
      // The srid attribute is optional on a viewpoint. When it is present, findSRID reads the
      // viewpoint element, and its result is compared with != against the scene's DbSrid. Any
      // other DbSrid object stops construction.
      if (nodeSrid != null && DbSrid.findSRID(p) != this.m_srid)
      {
        throw new RuntimeException(
            "Animation " + m_animationName + " (SRID " + 
            DbSrid.findSRID(p) +
            ") refers to scene " + m_scene.m_sceneName + " with different SRID " +
            m_srid + ".");
      }
      
      // New objects, passed as the last three arguments of the conversion call at the end of this
      // iteration.
      m_j3dGlobalEye[vpid] = new Point3dJ3dGlobal();
      m_j3dGlobalCenter[vpid] = new Point3dJ3dGlobal();
      m_j3dGlobalUp[vpid] = new Vector3dJ3dGlobal();
      
      m_sdoEye[vpid] = new Point3dSdo(
          Double.parseDouble(eye_x.getNodeValue()),
          Double.parseDouble(eye_y.getNodeValue()),
          Double.parseDouble(eye_z.getNodeValue()));
      m_sdoCenter[vpid] = new Point3dSdo(
          Double.parseDouble(center_x.getNodeValue()),
          Double.parseDouble(center_y.getNodeValue()),
          Double.parseDouble(center_z.getNodeValue()));
      m_sdoUp[vpid] = new Vector3dSdo(
          Double.parseDouble(up_x.getNodeValue()),
          Double.parseDouble(up_y.getNodeValue()),
          Double.parseDouble(up_z.getNodeValue()));

      // Converts this viewpoint's SDO eye, center and up with the navigation of the scene's SRID,
      // using the three j3dGlobal objects created above as the remaining arguments.
      m_srid.m_navigation.tfmSdoToJ3dGlobalCS(
          m_sdoEye[vpid], m_sdoCenter[vpid], m_sdoUp[vpid], 
          m_j3dGlobalEye[vpid], m_j3dGlobalCenter[vpid], m_j3dGlobalUp[vpid]);
    }
  }
  
  
  public void display()
  {
    System.out.println("Display " + toString());
  }
  
  public void animate()
  {
    // 1000 is the lead added before the first viewpoint. It is also the fallback whenever a
    // viewpoint's fadeOut is zero or negative.
    long timeUntilNextAnimationStart = 1000;
    for (int vp = 0;  vp < m_j3dGlobalEye.length;  vp++)
    {
      if (vp == 0)
      {
        // The first viewpoint starts from whatever the current view is, not from a stored
        // viewpoint.
        DbViewpoint.animateFromSdoCurrentToY(
            m_sdoEye[vp], m_sdoCenter[vp], m_sdoUp[vp], m_srid, 
            timeUntilNextAnimationStart + m_fadeInMillis[vp], false);
      }
      else
      {
        // Each later viewpoint starts from the viewpoint before it in the arrays.
        DbViewpoint.animateFromSdoXToY(
            m_sdoEye[vp - 1], m_sdoCenter[vp - 1], m_sdoUp[vp - 1], 
            m_sdoEye[vp], m_sdoCenter[vp], m_sdoUp[vp],
            m_srid, timeUntilNextAnimationStart + m_fadeInMillis[vp], false);
      }
      // The previous viewpoint's fadeOut becomes the lead added to the next fadeIn. Example:
      // fadeIn {500, 200} and fadeOut {0, 300} give viewpoint 0 the value 1000 + 500 = 1500. Its
      // fadeOut of 0 resets the lead to 1000, so viewpoint 1 gets 1000 + 200 = 1200.
      timeUntilNextAnimationStart = m_fadeOutMillis[vp];
      if (timeUntilNextAnimationStart <= 0)
      {
        timeUntilNextAnimationStart = 1000;
      }
    }
  }
  
  
  public String toString()
  {
    return "Animation '" + m_animationName + "'";
  }
  
}

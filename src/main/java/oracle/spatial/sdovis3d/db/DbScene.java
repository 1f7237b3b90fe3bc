/*
 * Builds one scene from the XML definition held in a CLOB. The document is parsed with a shared
 * DocumentBuilder that rejects DOCTYPE declarations, the scene SRID is read from the scene3d root,
 * and the theme names flagged display or pickable are resolved through the DbSceneManager. Themes
 * that cannot be found are logged and recorded as invalid, while a theme whose target SRID differs
 * from the scene's stops construction. Callers then query the two theme sets, and the static
 * parseXML methods are also used by DbAnimation.
 */
package oracle.spatial.sdovis3d.db;

import static oracle.spatial.sdovis3d.Vis3dXPaths.Vis3dResolver.RESOLVER;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JMenu;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.spatial.util.Logger;
import oracle.sql.CLOB;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DbScene
{
  public final String m_sceneName;
  private final Vector<DbTheme> m_displayedThemes;
  private final Vector<DbTheme> m_pickableThemes;
  private final Vector<String> m_invalidThemes;
  private final XMLDocument m_definition;     // the XML definition of the scene
  private final int m_numberDisplayedThemes;  // number of displayed themes in the definition
  private final Style m_style;
  private final DbSrid m_srid;
  public final JMenu m_sceneSubMenuUnderFeatureMenu;
  

  private final static DocumentBuilderFactory PARSER_DBF = DocumentBuilderFactory.newInstance();
  private final static DocumentBuilder PARSER_SAFEBUILDER;
  private static Logger logger = Logger.getLogger("oracle.spatial.sdovis3d.db.DbScene");


  /**
   * If the disallow-doctype-decl feature cannot be set, class initialisation fails instead of
   * continuing with a builder that lacks it.
   */
  static
  {
    DocumentBuilder dB = null;

    try {
      PARSER_DBF.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      dB = PARSER_DBF.newDocumentBuilder();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    PARSER_SAFEBUILDER = dB;
  }



  // XML parsing helper method for avoiding XXE
  public static XMLDocument parseXML(InputStream inputStreamXML)
  {
    // Every SAXException, not only a rejected DOCTYPE, is logged with the DOCTYPE message and
    // rethrown as a RuntimeException. The parse result is cast to XMLDocument, so the factory must
    // produce Oracle XML documents.
    XMLDocument xml = null;

    try {
      xml = (XMLDocument) DbScene.PARSER_SAFEBUILDER.parse(inputStreamXML);
    } catch (SAXException e) {
      logger.error("A DOCTYPE was passed into the XML document");
      throw new RuntimeException();
    } catch(IOException ioe)  {
      logger.error("IOException occurred, XXE may still possible: " + ioe.getMessage());
      throw new RuntimeException();
    }

    return xml;
  }

  public static XMLDocument parseXML(URL urlXML)
  {
    XMLDocument xml = null;

    try {
      // Passes the URL as a string, so the builder fetches the resource itself. Errors are handled
      // the same way as in the stream version.
      xml = (XMLDocument) DbScene.PARSER_SAFEBUILDER.parse(urlXML.toString());
    } catch (SAXException e) {
      logger.error("A DOCTYPE was passed into the XML document");
      throw new RuntimeException();
    } catch(IOException ioe)  {
     logger.error("IOException occurred, XXE may still possible: " + ioe.getMessage());
     throw new RuntimeException();
    }

    return xml;
  }


  /**
   * Consumes the CLOB, which is opened read-only and closed after parsing. Any failure here,
   * including an SRID mismatch in loadThemes, is wrapped in a RuntimeException.
   */
  protected DbScene(String sceneName, CLOB sceneCLOB, DbSceneManager sceneManager)
  {
    m_sceneName = sceneName;
    m_displayedThemes = new Vector<DbTheme>();
    m_pickableThemes = new Vector<DbTheme>();
    m_invalidThemes = new Vector<String>();
    // FIXME: m_style
    m_style = null;

    // Each scene gets its own submenu, labelled with the scene name.
    m_sceneSubMenuUnderFeatureMenu = new JMenu(sceneName);
    
    try
    {
      sceneCLOB.open(CLOB.MODE_READONLY);
      InputStream sceneInputStream = sceneCLOB.getAsciiStream();
      // The stream and the CLOB are closed also when parsing fails.
      try
      {
        m_definition = parseXML(sceneInputStream);
      }
      finally
      {
        sceneInputStream.close();
        sceneCLOB.close();
      }
      
      // extract the SRID
      m_srid = DbSrid.findSRID(
          ((XMLElement) m_definition.getDocumentElement()).selectSingleNode(
              "/vis3d:scene3d",
              RESOLVER));
      logger.info("Scene srid (" + sceneName + "): " + m_srid);
      
      NodeList nl;
      
      // how many displayed themes?
      nl = ((XMLElement) m_definition.getDocumentElement()).selectNodes(
              "/vis3d:scene3d/vis3d:theme[@display=\"true\"]/text()",
              RESOLVER);
      // Counts every theme entry marked display="true", including names that are later skipped as
      // not found, so it can exceed the size of m_displayedThemes.
      m_numberDisplayedThemes = nl.getLength();

      // which themes to display? 
      nl = ((XMLElement) m_definition.getDocumentElement()).selectNodes(
              "/vis3d:scene3d/vis3d:theme[@display=\"true\"]/text()",
              RESOLVER);
      
      // add themes to scene
      loadThemes(nl, m_displayedThemes, m_invalidThemes, sceneManager);
      
      
      // which themes are pickable? 
      nl = ((XMLElement) m_definition.getDocumentElement()).selectNodes(
              "/vis3d:scene3d/vis3d:theme[@pickable=\"true\"]/text()",
              RESOLVER);
      
      // add themes to scene
      loadThemes(nl, m_pickableThemes, m_invalidThemes, sceneManager);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  
  /**
   * A theme that is both displayed and pickable is looked up twice and added to both sets. A
   * missing name that appears in both lists is recorded twice in invalidSet.
   */
  private void loadThemes(
      NodeList nl, Vector<DbTheme> addSet, 
      Vector<String> invalidSet,
      DbSceneManager sceneManager)
  {
    for (int i = 0; i < nl.getLength(); i++)
    {
      Node n = nl.item(i);
      String themeName = n.getNodeValue();
      DbTheme t = sceneManager.lookupTheme(themeName);
      if (t == null)
      {
        logger.error("Theme " + themeName + " could not be found - will be skipped.");
        invalidSet.add(themeName);
        continue;
      }
      // The SRIDs are compared as objects with !=, so the theme's target SRID must be the same
      // DbSrid instance as the scene's.
      if (t.getTargetSRID() != m_srid)
      {
        throw new RuntimeException(
            "Scene " + 
            m_sceneName + 
            " (SRID " + m_srid + 
            ") contains theme " +
            t.getName() + 
            " with different SRID " + 
            t.getTargetSRID() + ".");
      }
      
      addSet.add(t);
    }
  }
  
  
  public Style getStyle()
  {
    return m_style;
  }
  
  public int numberDisplayedThemes()
  {
    return m_numberDisplayedThemes;
  }
  
  public Iterator<DbTheme> getDisplayedThemes()
  {
    // An empty displayed set is treated as an error, and the message lists the theme names whose
    // lookup failed.
    if(m_displayedThemes.size() == 0)
    {
      throw new RuntimeException(
        "Scene " + 
        m_sceneName + 
        " contains no displayed theme. Themes " + 
        m_invalidThemes +
        " were invalid.");
    }
    return m_displayedThemes.iterator();
  }

  
  public Iterator<DbTheme> getPickableThemes()
  {
    return m_pickableThemes.iterator();
  }

  
  public String toString()
  {
    return m_sceneName + " " + m_displayedThemes.toString();
  }

  
  public DbSrid getSRID()
  {
    return m_srid;
  }

  
  public boolean containsDisplayedTheme(DbTheme theme)
  {
    if (m_displayedThemes.contains(theme))
    {
      return true;
    }
    
    // Follows the generalization chain recursively, so a theme counts as displayed when any theme
    // further along its chain is displayed.
    if (theme.m_generalizationTheme != null)
    {
      return containsDisplayedTheme(theme.m_generalizationTheme);
    }
    
    return false;
  }
  
  
  public boolean containsPickableTheme(DbTheme theme)
  {
    // Unlike containsDisplayedTheme, this does not follow generalization themes.
    return m_pickableThemes.contains(theme);
  }
  
}

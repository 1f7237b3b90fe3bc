/*
 * Hands out the tuples of one link from an XML document fetched from a URL. The constructor parses
 * it and selects every /tuples/tuple element up front. hasNext moves a cursor over that node list,
 * and next turns the element under the cursor into an Sdo3dTuple for the given theme. Geometry,
 * triangle indices and texture coordinates are whitespace-separated numbers in child elements, and
 * the ids come from attributes.
 */
package oracle.spatial.sdovis3d.ws;

import java.net.URL;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.SdoId;
import oracle.spatial.sdovis3d.SdoIterator;
import oracle.spatial.sdovis3d.db.DbScene;
import oracle.spatial.sdovis3d.db.DbTheme;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Hands out the tuples that one link streams:
 * <pre>
 * &lt;tuples&gt;
 *   &lt;tuple id="1,7" textureId="1"&gt;
 *     &lt;geometry&gt;x y z x y z ...&lt;/geometry&gt;
 *     &lt;triangles&gt;0 1 2 ...&lt;/triangles&gt;
 *     &lt;textureCoordinates&gt;u v u v ...&lt;/textureCoordinates&gt;
 *   &lt;/tuple&gt;
 * &lt;/tuples&gt;
 * </pre>
 * Ids are {@link SdoId} strings; triangles, texture id and coordinates may be left out.
 */
public class SdoIteratorFromStreamingServlet extends SdoIterator {
    private final DbTheme m_theme;
    private final NodeList m_tuples;
    /**
     * Starts before the first tuple so that the first hasNext moves to index 0; next reads the
     * node at the cursor, so it must follow a hasNext that returned true.
     */
    private int m_position = -1;

    public SdoIteratorFromStreamingServlet(DbTheme theme, URL url) {
        m_theme = theme;
        try {
            // The whole response is read here; later calls only walk the nodes selected now.
            m_tuples = ((XMLElement) DbScene.parseXML(url).getDocumentElement()).selectNodes("/tuples/tuple", null);
        } catch (XSLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean hasNext() {
        return ++m_position < m_tuples.getLength();
    }

    @Override
    public Sdo3dTuple next() {
        final XMLElement tuple = (XMLElement) m_tuples.item(m_position);
        try {
            final double[] geometry = numbers(tuple, "geometry");
            final double[] triangles = numbers(tuple, "triangles");
            final double[] coords = numbers(tuple, "textureCoordinates");
            int[] TINBlock = null;
            if (triangles != null) {
                TINBlock = new int[triangles.length];
                // Indices are parsed as doubles and truncated by the cast, so "2" becomes 2.0 and
                // then 2.
                for (int i = 0; i < triangles.length; i++) TINBlock[i] = (int) triangles[i];
            }
            float[] textureCoords = null;
            if (coords != null) {
                textureCoords = new float[coords.length];
                for (int i = 0; i < coords.length; i++) textureCoords[i] = (float) coords[i];
            }
            // Both ids go through the texture-id string parser; when the textureId attribute is
            // absent, the texture id is null.
            final SdoId textureId = tuple.hasAttribute("textureId") ? SdoId.transformTextureIdStringToTextureId(tuple.getAttribute("textureId")) : null;
            // Parts the stream does not carry, such as the row data and the colour, are passed as
            // null.
            return new Sdo3dTuple(m_theme, SdoId.transformTextureIdStringToTextureId(tuple.getAttribute("id")), null,
                new JGeometry(geometry), null, TINBlock, null, null, textureId, textureCoords, null, m_lod);
        } catch (XSLException e) {
            throw new RuntimeException(e);
        }
    }

    /** The numbers of the child element's text; null when there is no such element. */
    private static double[] numbers(XMLElement tuple, String child) throws XSLException {
        final Node text = tuple.selectSingleNode(child + "/text()", null);
        if (text == null) return null;
        // Trimming first stops leading whitespace from producing an empty first part, so " 1 2\n 3
        // " gives {1, 2, 3}.
        final String[] parts = text.getNodeValue().trim().split("\\s+");
        final double[] numbers = new double[parts.length];
        for (int i = 0; i < parts.length; i++) numbers[i] = Double.parseDouble(parts[i]);
        return numbers;
    }
}

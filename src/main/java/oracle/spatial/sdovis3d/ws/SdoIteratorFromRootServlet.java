/*
 * Builds one combined SdoIterator from a root XML document. The document at the given URL is
 * parsed, and each text node matched by /abc/def becomes a URL. A streaming-servlet iterator is
 * created for each of these URLs, and the resulting iterator of iterators is passed to the
 * superclass. All reading and parsing happens eagerly inside the constructor. IO, XPath and URL
 * errors are rethrown as unchecked RuntimeException.
 */
package oracle.spatial.sdovis3d.ws;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Vector;

import oracle.spatial.sdovis3d.SdoIterator;
import oracle.spatial.sdovis3d.SdoIteratorFromSdoIterators;
import oracle.spatial.sdovis3d.db.DbScene;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.NodeList;

/**
 * Reads a root document and creates an SdoIterator that iterates 
 * over SdoIterators it got from the documents linked from the root
 * document.
 *
 */
public class SdoIteratorFromRootServlet extends SdoIteratorFromSdoIterators
{
    public SdoIteratorFromRootServlet(URL root)
    {
        // The helper is static because an argument to a super(...) call can only use static
        // members.
        super(makeRequest(root));
    }


    private static Iterator<SdoIterator> makeRequest(URL url)
    {
        try
        {
            XMLDocument doc = DbScene.parseXML(url.openStream());
            return parseResponse(doc);
        }
        catch(IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    private static Iterator<SdoIterator> parseResponse(XMLDocument doc)
    {
        try
        {
            Vector<SdoIterator> iters = new Vector<SdoIterator>();
            XMLElement docEl = (XMLElement) doc.getDocumentElement();
            // If no nodes match, the superclass receives an empty iterator with no child
            // iterators.
            NodeList links = docEl.selectNodes("/abc/def/text()", null);
            for(int i = 0; i < links.getLength(); i++)
            {
                try{
                    // One malformed link aborts the whole construction, and the iterators already
                    // built are discarded.
                    URL url = new URL(links.item(i).getNodeValue());
                    iters.add(new SdoIteratorFromStreamingServlet(null, url));
                }catch(MalformedURLException e) { throw new RuntimeException(e); }
            }
            // Vector keeps insertion order, so children are visited in the order their links
            // appear in the document.
            return iters.iterator();
        } catch (XSLException e) { throw new RuntimeException(e);}
    }

}

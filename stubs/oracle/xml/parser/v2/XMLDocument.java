package oracle.xml.parser.v2;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Element;

/**
 * Stand-in for the XML parser's document class, on Xerces: the parser builds its elements as
 * {@link XMLElement}s (see {@link XMLDocumentBuilderFactory}).
 */
public class XMLDocument extends DocumentImpl {
    @Override
    public Element createElementNS(String namespaceURI, String qualifiedName, String localName) {
        return new XMLElement(this, namespaceURI, qualifiedName, localName);
    }
}

package oracle.xml.parser.v2;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;

/**
 * Stand-in for the XML parser's JAXP factory: a namespace-aware Xerces factory whose documents are
 * {@link XMLDocument}s. Named in META-INF/services, so {@code DocumentBuilderFactory.newInstance()}
 * finds it.
 */
public class XMLDocumentBuilderFactory extends DocumentBuilderFactoryImpl {
    public XMLDocumentBuilderFactory() {
        setNamespaceAware(true);
        setAttribute("http://apache.org/xml/properties/dom/document-class-name", XMLDocument.class.getName());
    }
}

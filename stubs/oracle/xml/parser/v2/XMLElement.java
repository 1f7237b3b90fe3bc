/*
 * Evaluates each XPath freshly through javax.xml.xpath against this element, resolving prefixes
 * only through the given resolver; the reverse lookups getPrefix and getPrefixes return null.
 */
package oracle.xml.parser.v2;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementNSImpl;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the XML parser's element class, on Xerces: XPath selection through
 * {@code javax.xml.xpath}, with prefixes resolved by the given {@link NSResolver}.
 */
public class XMLElement extends ElementNSImpl {
    protected XMLElement(CoreDocumentImpl owner, String namespaceURI, String qualifiedName, String localName) {
        super(owner, namespaceURI, qualifiedName, localName);
    }

    public NodeList selectNodes(String xpath, NSResolver resolver) throws XSLException {
        return (NodeList) select(xpath, resolver, XPathConstants.NODESET);
    }

    public Node selectSingleNode(String xpath, NSResolver resolver) throws XSLException {
        return (Node) select(xpath, resolver, XPathConstants.NODE);
    }

    private Object select(String xpath, final NSResolver resolver, QName type) throws XSLException {
        final XPath xp = XPathFactory.newInstance().newXPath();
        if (resolver != null) {
            xp.setNamespaceContext(new NamespaceContext() {
                public String getNamespaceURI(String prefix) {
                    return resolver.resolveNamespacePrefix(prefix);
                }

                public String getPrefix(String uri) {
                    return null;
                }

                public Iterator<String> getPrefixes(String uri) {
                    return null;
                }
            });
        }
        try {
            return xp.evaluate(xpath, this, type);
        } catch (XPathExpressionException e) {
            throw new XSLException(e);
        }
    }
}

package oracle.xml.parser.v2;

/** Stand-in for the XML parser's XPath failure. */
public class XSLException extends Exception {
    public XSLException(Throwable cause) {
        super(cause);
    }
}

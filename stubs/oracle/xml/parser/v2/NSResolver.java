package oracle.xml.parser.v2;

/** Stand-in for the XML parser's namespace prefix resolver. */
public interface NSResolver {
    String resolveNamespacePrefix(String prefix);
}

package oracle.spatial.sdovis3d.db;

import oracle.xml.parser.v2.XMLDocument;

/**
 * A theme of map tiles, whose textures are loaded with the tiles rather than shared.
 */
public abstract class DbThemeOfMapTiles extends DbTheme {
    /**
     * Adds nothing to DbTheme; subclasses supply the geometry part of the query.
     */
    protected DbThemeOfMapTiles(String themeName, String baseTableName, String geometryColumn, String[] qualifiedBasetable,
                                String styleName, int sridID, XMLDocument definition) {
        super(themeName, baseTableName, geometryColumn, qualifiedBasetable, styleName, sridID, definition);
    }
}

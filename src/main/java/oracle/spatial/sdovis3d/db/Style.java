/*
 * Wraps one XML style element and exposes its color, texture and normals settings through three
 * small helper classes, each keeping a back reference to the Style. Every setting is read on
 * demand by an XPath query through getNodeValue, which turns an absent node or a failed query into
 * null. Callers test for null to learn whether an option is set. TextureStyle differs: it reads
 * its two foreign key paths once, at construction, and keeps the parsed ForeignKey objects.
 */
package oracle.spatial.sdovis3d.db;

import oracle.spatial.sdovis3d.Vis3dXPaths;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

public class Style {
    protected final XMLElement m_style;
    protected final ColorStyle m_colorStyle;
    protected final TextureStyle m_textureStyle;
    protected final NormalsStyle m_normalsStyle;
    protected final Style m_defaultStyle;
    protected final String m_themeBaseTableOwner;
    
    public Style(XMLElement style, Style defaultStyle, String themeBaseTableOwner) {
        // The owner and the element must be assigned before the helpers are built. TextureStyle's
        // constructor runs getNodeValue against m_style and passes m_themeBaseTableOwner to
        // ForeignKey, so reversing the order would hand it nulls.
        m_themeBaseTableOwner = themeBaseTableOwner;
        m_defaultStyle = defaultStyle;
        m_style = style;
        m_colorStyle = new ColorStyle(this);
        m_textureStyle = new TextureStyle(this);
        m_normalsStyle = new NormalsStyle(this);
    }

    public ColorStyle
    getColorStyle() {
        return (((m_colorStyle == null) && (m_defaultStyle != null)) ? m_defaultStyle.getColorStyle() : m_colorStyle);
    }

    public TextureStyle
    getTextureStyle() {
        return (((m_textureStyle == null) && (m_defaultStyle != null)) ? m_defaultStyle.getTextureStyle() : m_textureStyle);
    }

    public NormalsStyle
    getNormalsStyle() {
        return (((m_normalsStyle == null) && (m_defaultStyle != null)) ? m_defaultStyle.getNormalsStyle() : m_normalsStyle);
    }

    protected String
    getNodeValue(String xPath) {
        String nodeValue;
        try {
            // selectSingleNode returns null when nothing matches, and calling getNodeValue on that
            // null raises the NullPointerException caught below. A path that cannot be evaluated
            // raises XSLException instead.
            nodeValue = m_style.selectSingleNode(xPath, Vis3dXPaths.Vis3dResolver.RESOLVER).getNodeValue();
        } catch (NullPointerException e) {
            // The node may not legally exist.  In that case, return null.
            nodeValue = null;
        } catch (XSLException e) {
            // The node may not legally exist.  In that case, return null.
            nodeValue = null;
        }
        return (nodeValue);
    }


    public static class ColorStyle {
        private final Style m_style;

        public ColorStyle(Style style) {
            m_style = style;
        }

        public String
        getColorColumn() {
            return (m_style.getNodeValue("//vis3d:defaultStyle/vis3d:color/vis3d:valueColumn/text()"));
        }

    }

    public static class TextureStyle {
        private final Style m_style;
        private final ForeignKey m_textureBitmapFK;
        private final ForeignKey m_textureCoordFK;

        public TextureStyle(Style style) {
            String foreignKey;
            foreignKey = style.getNodeValue("//vis3d:defaultStyle/vis3d:texture/vis3d:textureBLOB/vis3d:foreignKey/text()");
            String coordsForeignKey;
            coordsForeignKey = style.getNodeValue("//vis3d:defaultStyle/vis3d:texture/vis3d:textureCoordinates/vis3d:foreignKey/text()");
            m_style = style;
            // A ForeignKey is built only when the foreign key text exists. Otherwise the field
            // stays null, and getTextureBitmapFK returns null.
            if (foreignKey != null) {
                m_textureBitmapFK = new ForeignKey(foreignKey, m_style.m_themeBaseTableOwner);
            } else {
                m_textureBitmapFK = null;
            }

            if (coordsForeignKey != null) {
                m_textureCoordFK = new ForeignKey(coordsForeignKey, m_style.m_themeBaseTableOwner);
            } else {
                m_textureCoordFK = null;
            }

        }

        public String
        getTextureBitmapColumnName() {
            return (m_style.getNodeValue("//vis3d:defaultStyle/vis3d:texture/vis3d:textureBLOB/vis3d:valueColumn/text()"));
        }

        public ForeignKey
        getTextureBitmapFK() {
            return (m_textureBitmapFK);
        }

        public String
        getTextureCoordsColumnName() {
            return (m_style.getNodeValue("//vis3d:defaultStyle/vis3d:texture/vis3d:textureCoordinates/vis3d:valueColumn/text()"));
        }

        public ForeignKey
        getTextureCoordsFK() {
            return (m_textureCoordFK);
        }

        /**
         * Returns the text of an elevationColor node only when its interpolateColors attribute
         * equals "true". Null means the node is absent, lacks that attribute value, or has no
         * text.
         */
        public String
        isElevationDefined() {
            return (m_style.getNodeValue("//vis3d:defaultStyle/vis3d:elevationColor[@interpolateColors=\"true\"]/text()"));
        }

        public String
        isTextureURLDefined() {
            return (m_style.getNodeValue("//vis3d:defaultStyle/vis3d:texture/vis3d:textureMapTiles/text()"));
        }

        public String
        isIntensityColorDefined() {
            return (m_style.getNodeValue("//vis3d:defaultStyle/vis3d:intensityColor/text()"));
        }

        public String
        isCategoryColorDefined() {
            return (m_style.getNodeValue("//vis3d:defaultStyle/vis3d:categoryColor/text()"));
        }

        public String
        isRGBColorDefined() {
            return (m_style.getNodeValue("//vis3d:defaultStyle/vis3d:rgbColor/text()"));
        }

    }

    public static class NormalsStyle {
        private final Style m_style;

        public NormalsStyle(Style style) {
        m_style = style;
        }

        public boolean
        getGenerateNormals() {
            // The generateNormals node must be present: when it is absent, getNodeValue yields
            // null and this call throws NullPointerException. Any text other than TRUE, in any
            // letter case, gives false.
            return (m_style.getNodeValue("//vis3d:defaultStyle/vis3d:normals/vis3d:generateNormals/text()").equalsIgnoreCase("TRUE"));
        }
    }

}

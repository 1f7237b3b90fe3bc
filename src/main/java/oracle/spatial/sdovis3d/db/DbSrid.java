/*
 * Keeps one instance per SRID number. getSRID returns the cached instance or creates one, and
 * creating one asks the database for the system's kind and picks a navigation class from it.
 * findSRID reads the number from an XML node's srid attribute and goes through the same cache.
 */
package oracle.spatial.sdovis3d.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import oracle.spatial.sdovis3d.Vis3dNavigation;
import oracle.spatial.sdovis3d.Vis3dNavigationLonLat;
import oracle.spatial.sdovis3d.Vis3dNavigationProjected;
import oracle.spatial.sdovis3d.Vis3dNavigationVertical;
import oracle.spatial.sdovis3d.Vis3dNavigationXY;

import org.w3c.dom.Node;

/**
 * A coordinate system, with the navigation that its kind asks for. There is one instance per SRID,
 * so SRIDs compare with {@code ==}.
 */
public class DbSrid {
    /**
     * Used only inside the synchronized getSRID, and entries are never removed, so an instance
     * lives for the rest of the program.
     */
    private static final HashMap<Integer, DbSrid> SRIDS = new HashMap<Integer, DbSrid>();

    public final int m_srid;
    public final Vis3dNavigation m_navigation;

    private DbSrid(int srid) {
        m_srid = srid;
        m_navigation = createNavigation(srid);
    }

    /** The SRID named by the node's {@code srid} attribute. */
    public static DbSrid findSRID(Node node) {
        return getSRID(Integer.parseInt(node.getAttributes().getNamedItem("srid").getNodeValue()));
    }

    public static synchronized DbSrid getSRID(int srid) {
        DbSrid result = SRIDS.get(srid);
        if (result == null) {
            // The constructor's database query runs while the class lock is held, so a second
            // caller asking for the same number waits for the result and does not create a
            // duplicate.
            result = new DbSrid(srid);
            SRIDS.put(srid, result);
        }
        return result;
    }

    private static Vis3dNavigation createNavigation(int srid) {
        String kind = null;
        try (PreparedStatement stmt = Vis3DSchema.getSchema().getConnection().prepareStatement(
                "select coord_ref_sys_kind from mdsys.sdo_coord_ref_sys where srid = ?")) {
            stmt.setInt(1, srid);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) kind = rs.getString(1);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // An SRID with no row leaves kind null and, like any kind not matched here, ends with XY
        // navigation; GEOGRAPHIC2D and GEOGRAPHIC3D both give lon/lat navigation.
        if ("GEOGRAPHIC2D".equals(kind) || "GEOGRAPHIC3D".equals(kind)) return new Vis3dNavigationLonLat();
        if ("PROJECTED".equals(kind)) return new Vis3dNavigationProjected();
        if ("VERTICAL".equals(kind)) return new Vis3dNavigationVertical();
        return new Vis3dNavigationXY();
    }

    @Override
    public String toString() {
        return String.valueOf(m_srid);
    }
}

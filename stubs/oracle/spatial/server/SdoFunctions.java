package oracle.spatial.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Stand-in for the database server's spatial operators and {@code sdo_cs.transform}, as H2 functions
 * (see sdo_server.sql). A geometry is the array of its x, y, z ordinates; the operators compare the
 * geometries' bounding boxes in x and y, and answer 'TRUE' or 'FALSE' like the server's.
 */
public class SdoFunctions {

    /** 'TRUE' when the two geometries' boxes meet. */
    public static String anyInteract(Double[] a, Double[] b) {
        final double[] p = box(a), q = box(b);
        return p[0] <= q[2] && q[0] <= p[2] && p[1] <= q[3] && q[1] <= p[3] ? "TRUE" : "FALSE";
    }

    /** 'TRUE' when the first geometry's box lies inside the second one's. */
    public static String inside(Double[] a, Double[] b) {
        final double[] p = box(a), q = box(b);
        return q[0] <= p[0] && p[2] <= q[2] && q[1] <= p[1] && p[3] <= q[3] ? "TRUE" : "FALSE";
    }

    private static double[] box(Double[] g) {
        final double[] box = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
        for (int i = 0; i + 1 < g.length; i += 3) {
            box[0] = Math.min(box[0], g[i]);
            box[1] = Math.min(box[1], g[i + 1]);
            box[2] = Math.max(box[2], g[i]);
            box[3] = Math.max(box[3], g[i + 1]);
        }
        return box;
    }

    /**
     * The geometry's ordinates from the SRID of its table's column (the geometry metadata) to the
     * given SRID; heights are kept. The stand-in driver adds the table and column to the call.
     */
    public static Double[] transform(Connection c, Double[] geom, int srid, String table, String column) throws SQLException {
        final int from;
        try (PreparedStatement s = c.prepareStatement("select srid from user_sdo_geom_metadata where table_name = ? and column_name = ?")) {
            s.setString(1, table);
            s.setString(2, column);
            try (ResultSet r = s.executeQuery()) {
                // Unlike the server's sdo_cs.transform, which takes the source SRID from the
                // geometry, this reads it from the column's metadata and fails without it.
                if (!r.next()) throw new SQLException("No geometry metadata for " + table + "." + column);
                from = r.getInt(1);
            }
        }
        final CRSFactory crs = new CRSFactory();
        final CoordinateTransform tfm = new CoordinateTransformFactory().createTransform(
            crs.createFromName("EPSG:" + from), crs.createFromName("EPSG:" + srid));
        final Double[] result = geom.clone();
        final ProjCoordinate out = new ProjCoordinate();
        for (int i = 0; i + 1 < geom.length; i += 3) {
            tfm.transform(new ProjCoordinate(geom[i], geom[i + 1]), out);
            result[i] = out.x;
            result[i + 1] = out.y;
        }
        return result;
    }
}

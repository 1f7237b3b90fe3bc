package oracle.spatial.geometry;

import java.util.Arrays;

/** Stand-in for the database's geometry type: the ordinates that the stand-in database stores for a geometry. */
public class JGeometry {
    private final double[] m_ordinates;

    public JGeometry(double[] ordinates) {
        m_ordinates = ordinates;
    }

    public double[] getOrdinatesArray() {
        return m_ordinates;
    }

    @Override
    public String toString() {
        return "JGeometry" + Arrays.toString(m_ordinates);
    }
}

/*
 * Tag object carrying one SDO 3D tuple, delegating both string forms to that tuple.
 */
package oracle.spatial.sdovis3d;

public class Vis3dTag {

    public final SdoIterator.Sdo3dTuple m_tuple;

    public Vis3dTag(SdoIterator.Sdo3dTuple tuple) {
        m_tuple = tuple;
    }


    @Override
    public String toString() {
        return m_tuple.toString();
    }


    public String[] toStrings() {
        return m_tuple.toStrings();
    }


}

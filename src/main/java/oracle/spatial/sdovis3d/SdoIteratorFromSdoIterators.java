/*
 * Chains several iterators into one: hasNext skips used-up or empty sources until one has a tuple,
 * and next reads from that source, so hasNext must be called before each next.
 */
package oracle.spatial.sdovis3d;

import java.util.Iterator;

/**
 * The tuples of several iterators, one iterator after another.
 */
public class SdoIteratorFromSdoIterators extends SdoIterator {
    private final Iterator<SdoIterator> m_iterators;
    private SdoIterator m_current;

    public SdoIteratorFromSdoIterators(Iterator<SdoIterator> iterators) {
        m_iterators = iterators;
    }

    @Override
    public boolean hasNext() {
        while (m_current == null || !m_current.hasNext()) {
            if (!m_iterators.hasNext()) return false;
            m_current = m_iterators.next();
        }
        return true;
    }

    @Override
    public Sdo3dTuple next() {
        return m_current.next();
    }
}

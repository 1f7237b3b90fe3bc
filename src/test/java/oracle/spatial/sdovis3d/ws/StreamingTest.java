/*
 * Writes root and stream documents into a temporary folder and reads them through
 * SdoIteratorFromRootServlet using file URLs. A root lists its stream links in def elements; the
 * iterator yields the tuples of each linked stream in turn, in the order the root lists them. Each
 * tuple element gives an id, an optional texture id, ordinates, triangle indexes and texture
 * coordinates. Further tests cover a root with no links and a link without a scheme, which fails
 * in the constructor.
 */
package oracle.spatial.sdovis3d.ws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import oracle.spatial.sdovis3d.SdoIterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Root documents linking tuple streams, as files. */
public class StreamingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * TemporaryFolder removes the files after each test; the file: URL is what the iterator reads.
     */
    private URL file(String name, String content) throws Exception {
        final File file = folder.newFile(name);
        Files.writeString(file.toPath(), content);
        return file.toURI().toURL();
    }

    private URL stream(String name, String... tuples) throws Exception {
        return file(name, "<tuples>" + String.join("", tuples) + "</tuples>");
    }

    @Test
    public void aRootGivesTheTuplesOfItsStreamsInOrder() throws Exception {
        final URL first = stream("first.xml",
            "<tuple id=\"1,1\" textureId=\"7\"><geometry>0 0 1 1 0 2 0 1 3</geometry><triangles>0 1 2</triangles>"
                + "<textureCoordinates>0 0 1 0 0 1</textureCoordinates></tuple>",
            "<tuple id=\"1,2\"><geometry>5 5 0</geometry></tuple>");
        final URL second = stream("second.xml", "<tuple id=\"2,1\"><geometry>9 9 9</geometry></tuple>");
        // Each URL's text is a file: URL, written straight into a def element.
        final SdoIterator iter = new SdoIteratorFromRootServlet(file("root.xml", "<abc><def>" + first + "</def><def>" + second + "</def></abc>"));
        final List<String> ids = new ArrayList<String>();
        assertTrue(iter.hasNext());
        final SdoIterator.Sdo3dTuple tuple = iter.next();
        ids.add(tuple.toString());
        assertArrayEquals(new double[] { 0, 0, 1, 1, 0, 2, 0, 1, 3 }, tuple.getGeom().getOrdinatesArray(), 0);
        // The triangle indexes point into the three vertices; the texture coordinates are one u, v
        // pair per vertex.
        assertArrayEquals(new int[] { 0, 1, 2 }, tuple.m_TINBlock);
        assertArrayEquals(new float[] { 0, 0, 1, 0, 0, 1 }, tuple.getTextureCoords(), 0);
        assertEquals("7", tuple.m_textureId.toString());
        while (iter.hasNext()) {
            final SdoIterator.Sdo3dTuple next = iter.next();
            // Tuples without a textureId attribute have a null texture id.
            assertNull(next.m_textureId);
            ids.add(next.toString());
        }
        assertEquals(List.of("1,1", "1,2", "2,1"), ids);
    }

    @Test
    public void aRootWithoutLinksGivesNoTuples() throws Exception {
        // Only def elements are read as links, so the ghi link is ignored and no tuple results.
        assertFalse(new SdoIteratorFromRootServlet(file("root.xml", "<abc><ghi>file:/x</ghi></abc>")).hasNext());
    }

    @Test
    public void aMalformedLinkFailsInTheConstructor() throws Exception {
        // The link has no scheme, so building its URL throws MalformedURLException, which the
        // constructor passes on as the cause of a RuntimeException.
        final URL root = file("root.xml", "<abc><def>no-scheme/stream.xml</def></abc>");
        try {
            new SdoIteratorFromRootServlet(root);
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof MalformedURLException);
            return;
        }
        // Reached only if the constructor returned without failing.
        throw new AssertionError("no failure");
    }
}

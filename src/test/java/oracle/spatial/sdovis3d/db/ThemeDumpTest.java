/*
 * Runs the theme-dump program's main with standard output captured and checks the printed text:
 * the first record's geometry and texture coordinates, the record count, and ordinates converted
 * from a theme stored in another SRID. Each test opens a database of its own name; one also checks
 * that the viewer draws the converted rows as points.
 */
package oracle.spatial.sdovis3d.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.media.j3d.PointArray;
import javax.media.j3d.Shape3D;

import oracle.spatial.sdovis3d.SdoIterator;
import oracle.spatial.sdovis3d.Vis3dFeatureBG;

import org.junit.Test;

/** The theme-dump program, run as the README runs it. */
public class ThemeDumpTest {
    /**
     * Output goes to an auto-flushing buffer, and the finally restores System.out even when main
     * throws, as it does for an unknown theme.
     */
    static String dump(String url, String theme) throws Exception {
        final PrintStream out = System.out;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            Vis3DTestOfVisSchemaAbstraction.main(new String[] { url, "scott", "tiger", theme });
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    @Test
    public void printsTheFirstRecordAndCountsTheBlocks() throws Exception {
        final String out = dump(ExampleDb.url("dump"), "TIN_DEMO");
        assertTrue(out, out.contains("First record:\nJGeometry[10.0, 47.0, 423.3, 10.05, 47.0, 425.3,"));
        assertTrue(out, out.contains("\n[0.0, 0.0, 0.25, 0.0, 0.5, 0.0,"));
        assertTrue(out, out.contains("Total # of records: 5\nTime: "));
    }

    @Test
    public void aThemeStoredInAnotherSridPrintsItsGeometryInTheTargetSrid() throws Exception {
        final String out = dump(ExampleDb.url("dumpUtm"), "TIN_UTM");
        // Skips the 10 characters of "JGeometry[" and stops at the first ']', splitting the
        // ordinates on ", ".
        final String[] ordinates = out.substring(out.indexOf("JGeometry[") + 10, out.indexOf(']')).split(", ");
        final double[] expected = { 9.0, 47.0, 300, 9.01, 47.0, 310, 9.0, 47.01, 320 };
        // Converted coordinates match only to 1e-7 degrees, while heights pass unchanged.
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], Double.parseDouble(ordinates[i]), 1e-7);
        assertTrue(out, out.contains("Total # of records: 1\n"));
    }

    @Test
    public void theViewerDrawsTransformedRowsAsPoints() throws Exception {
        ExampleDb.load("viewUtm", null);
        final SdoIterator iter = new SdoIteratorFromTheme(Vis3DSchema.getSchema().getSceneManager().lookupTheme("TIN_UTM_L1"), false);
        iter.hasNext();
        final Shape3D shape = (Shape3D) new Vis3dFeatureBG(iter.next()).getChild(0);
        // Three vertices: the 9 ordinates of the row taken three at a time.
        assertEquals(3, ((PointArray) shape.getGeometry()).getVertexCount());
    }

    @Test(expected = NullPointerException.class)
    public void anUnknownThemeFails() throws Exception {
        dump(ExampleDb.url("dumpUnknown"), "NO_SUCH_THEME");
    }
}

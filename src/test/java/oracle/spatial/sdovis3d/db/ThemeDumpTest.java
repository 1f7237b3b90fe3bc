package oracle.spatial.sdovis3d.db;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The theme-dump program, run as the README runs it. */
public class ThemeDumpTest {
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

    @Test(expected = NullPointerException.class)
    public void anUnknownThemeFails() throws Exception {
        dump(ExampleDb.url("dumpUnknown"), "NO_SUCH_THEME");
    }
}

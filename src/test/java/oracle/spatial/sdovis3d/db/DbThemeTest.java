/*
 * Loads the example database once under its own name, adding TIN_PLAIN, a second TIN theme over
 * the same TIN_DEMO table, and two scenes naming the unknown theme NOPE, then checks what the
 * shared scene manager built. Tests cover scene loading with unknown themes or mixed SRIDs, the
 * chain of TIN levels, texture queries from styles, foreign keys, the four kinds of theme query
 * and the detail iterators. All tests read through the one manager kept from that load.
 */
package oracle.spatial.sdovis3d.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.SdoIterator;
import oracle.spatial.sdovis3d.Vis3dNavigation;

import org.junit.BeforeClass;
import org.junit.Test;

/** Scenes, themes, styles, foreign keys, TIN levels and the theme queries on the example data. */
public class DbThemeTest {
    /**
     * The namespace attribute put on each XML root so its elements are read in urn:sdovis3d.
     */
    private static final String NS = "xmlns=\"urn:sdovis3d\"";

    private static DbSceneManager manager;

    @BeforeClass
    public static void load() throws Exception {
        // The statements run before the schema loads, so the added themes and scenes are part of
        // the manager's contents.
        ExampleDb.load("themes", null,
            "INSERT INTO USER_SDO_3DTHEMES VALUES ('TIN_PLAIN', NULL, 'TIN_DEMO_BLK', 'BLK_POINTS', NULL, 'TIN', "
                + "'<theme3d " + NS + " srid=\"4326\"><typeSpecificMD><SDO themeTable=\"TIN_DEMO\"/></typeSpecificMD></theme3d>')",
            "INSERT INTO USER_SDO_SCENES VALUES ('PARTLY', NULL, '<scene3d " + NS + " srid=\"4326\">"
                + "<theme display=\"true\">NOPE</theme><theme display=\"true\">TIN_DEMO</theme></scene3d>')",
            "INSERT INTO USER_SDO_SCENES VALUES ('NONE', NULL, '<scene3d " + NS + " srid=\"4326\">"
                + "<theme display=\"true\">NOPE</theme></scene3d>')");
        manager = Vis3DSchema.getSchema().getSceneManager();
    }

    /**
     * Drains the iterator, collecting each tuple's id; pass a fresh iterator each time.
     */
    private static List<String> ids(SdoIterator iter) {
        final List<String> ids = new ArrayList<String>();
        while (iter.hasNext()) ids.add(iter.next().m_id.toString());
        return ids;
    }

    @Test
    public void aSceneSkipsUnknownThemesAndFailsWithoutAnyKnownOne() {
        final Iterator<DbTheme> displayed = manager.lookupScene("PARTLY").getDisplayedThemes();
        assertSame(manager.lookupTheme("TIN_DEMO"), displayed.next());
        assertFalse(displayed.hasNext());
        try {
            // NONE names only NOPE, so asking for its themes throws, listing the invalid names in
            // brackets.
            manager.lookupScene("NONE").getDisplayedThemes();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("Themes [NOPE] were invalid."));
        }
    }

    @Test
    public void aSceneWithAThemeOfAnotherSridFailsToLoad() throws Exception {
        try {
            // A database of its own: a scene in 4326 holding a theme in 32632 makes the load
            // itself throw.
            ExampleDb.load("otherSrid", null,
                "INSERT INTO USER_SDO_3DTHEMES VALUES ('TIN_OTHER_SRID', NULL, 'TIN_DEMO_BLK', 'BLK_POINTS', NULL, 'TIN', "
                    + "'<theme3d " + NS + " srid=\"32632\"><typeSpecificMD><SDO themeTable=\"TIN_DEMO\"/></typeSpecificMD></theme3d>')",
                "INSERT INTO USER_SDO_SCENES VALUES ('MIXED', NULL, '<scene3d " + NS + " srid=\"4326\">"
                    + "<theme display=\"true\">TIN_OTHER_SRID</theme></scene3d>')");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("contains theme TIN_OTHER_SRID with different SRID 32632."));
        }
    }

    @Test
    public void tinLevelsRunFromTheCoarsestAndAreDisplayedThroughTheirGeneralization() {
        final DbThemeOfTINs tin = (DbThemeOfTINs) manager.lookupTheme("TIN_DEMO");
        // The block themes run coarsest first, so index 0 is L2 and index 1 is L1.
        final DbTheme l2 = tin.getTINBlockThemes().get(0), l1 = tin.getTINBlockThemes().get(1);
        assertEquals(2, tin.getTINBlockThemes().size());
        assertSame(l2, manager.lookupTheme("TIN_DEMO_L2"));
        assertSame(l1, manager.lookupTheme("TIN_DEMO_L1"));
        assertSame(tin, l2.m_generalizationTheme);
        assertSame(l2, l1.m_generalizationTheme);
        assertSame(l1, l2.m_detailTheme);
        // L1 ends the chain, which runs TIN_DEMO, L2, L1 through the generalization and detail
        // links.
        assertNull(l1.m_detailTheme);
        final DbScene scene = manager.lookupScene("DEMO_SCENE");
        // L1 counts as displayed because DEMO_SCENE holds it through that chain; TIN_PLAIN's L1,
        // from the same table, does not.
        assertTrue(scene.containsDisplayedTheme(l1));
        assertFalse(scene.containsDisplayedTheme(((DbThemeOfTINs) manager.lookupTheme("TIN_PLAIN")).getTINBlockThemes().get(1)));
    }

    @Test
    public void aStyleWithATextureKeyQueriesTheTextureAndOneWithoutDoesNot() {
        final DbTheme textured = manager.lookupTheme("TIN_DEMO_L1");
        // A style with a texture key yields a single-texture query on the schema-qualified texture
        // table.
        assertEquals("select TB.IMAGE from SCOTT.TIN_DEMO_TEX TB where TB.ID = ?", textured.m_queryStringSingleSharedTexture);
        assertEquals(1, textured.m_textureColumnType);
        final SdoIterator iter = new SdoIteratorFromTheme(textured, false);
        iter.hasNext();
        assertEquals("1", iter.next().m_textureId.toString());

        final DbTheme plain = manager.lookupTheme("TIN_PLAIN_L1");
        // Without a texture key no texture statement is prepared and tuples carry no texture id or
        // coordinates.
        assertNull(plain.getStyle().getTextureStyle().getTextureBitmapFK());
        assertNull(plain.m_queryStmSingleSharedTexture);
        final SdoIterator plainIter = new SdoIteratorFromTheme(plain, false);
        plainIter.hasNext();
        final SdoIterator.Sdo3dTuple plainTuple = plainIter.next();
        assertNull(plainTuple.m_textureId);
        assertNull(plainTuple.getTextureCoords());
        // The geometry is still read: 75 ordinates, i.e. 25 points of x, y and z.
        assertEquals(75, plainTuple.getGeom().getOrdinatesArray().length);
    }

    @Test
    public void aForeignKeyThatMatchesNothingIsEmpty() {
        // A key name matching nothing gives nulls and empty column arrays rather than an
        // exception.
        final ForeignKey fk = new ForeignKey("NO_SUCH_FK", "SCOTT");
        assertNull(fk.getSourceTable());
        assertNull(fk.getTargetTable());
        assertEquals(0, fk.getSourceColumns().length);
        assertEquals(0, fk.getTargetColumns().length);
        final ForeignKey coords = new ForeignKey("BLK_TEXCOORDS_FK", "SCOTT");
        assertArrayEquals(new String[] { "OBJ_ID", "BLK_ID" }, coords.getSourceColumns());
        assertEquals("SCOTT.TIN_DEMO_TEXCOORDS", coords.getQualifiedTargetTable());
    }

    @Test
    public void theFourQueries() {
        final DbTheme l1 = manager.lookupTheme("TIN_DEMO_L1");
        // The whole theme gives 5 rows, the level alone its four blocks in id order.
        assertEquals(5, ids(new SdoIteratorFromTheme(manager.lookupTheme("TIN_DEMO"), false)).size());
        assertEquals(List.of("1,2", "1,3", "1,4", "1,5"), ids(new SdoIteratorFromTheme(l1, false)));
        // Two x, y, z corners make a window around the south-west block only, so only 1,2 comes
        // back.
        final JGeometry southWest = new JGeometry(new double[] { 10.01, 47.01, 0, 10.04, 47.04, 0 });
        assertEquals(List.of("1,2"), ids(new SdoIteratorFromTheme(l1, southWest, false)));
        // A point query returns the one block at 10.15, 47.15.
        assertEquals(List.of("1,5"), ids(new SdoIteratorFromTheme(l1, new Vis3dNavigation.Point3dSdo(10.15, 47.15, 0), false)));
    }

    @Test
    public void aDetailGeneratorIteratesTheNextLevelInsideItsFeature() {
        final SdoIterator top = new SdoIteratorFromTheme(manager.lookupTheme("TIN_DEMO_L2"), false);
        assertTrue(top.hasNext());
        final SdoIterator.Sdo3dTuple coarse = top.next();
        assertFalse(top.hasNext());
        // The only coarse feature's detail iterates the next level, which yields the same four
        // blocks.
        final SdoIterator detail = coarse.m_detail.getIterator();
        assertEquals(2, detail.m_lod);
        assertEquals(List.of("1,2", "1,3", "1,4", "1,5"), ids(detail));
        final SdoIterator fine = new SdoIteratorFromTheme(manager.lookupTheme("TIN_DEMO_L1"), false);
        fine.hasNext();
        // L1 is the finest level, so its tuples offer no detail.
        assertFalse(fine.next().hasDetail());
    }
}

package oracle.spatial.sdovis3d.db;

import java.util.Vector;

/**
 * One pyramid level of a TIN theme: the block table's rows of that level. Levels are made from the
 * coarsest down; each one is the detail theme of the one made before it (of the TIN theme for the
 * coarsest level), which is its generalization theme.
 */
public class DbThemeOfTINsByPyramidLevel extends DbTheme {
    private final DbThemeOfTINs m_tin;
    private final int m_pyramidLevel;

    protected DbThemeOfTINsByPyramidLevel(DbThemeOfTINs tin, String blockTable, int pyramidLevel, int maxPyramidLevel) {
        // For example, TIN theme TIN_DEMO at level 2 gives TIN_DEMO_L2. The level reads the block
        // table under the TIN's owner, with the TIN's style, SRID and definition.
        super(tin.getName() + "_L" + pyramidLevel, blockTable, tin.getGeometryColumn(),
              new String[] { tin.m_qualifiedBaseTable[0], blockTable }, tin.m_styleName, tin.getTableSRID().m_srid, tin.m_definition);
        m_tin = tin;
        m_pyramidLevel = pyramidLevel;
        // Appends this level to the end of the detail chain that starts at the TIN theme, so the
        // order of construction decides the chain.
        DbTheme coarser = tin;
        while (coarser.m_detailTheme != null) coarser = coarser.m_detailTheme;
        m_generalizationTheme = coarser;
        coarser.m_detailTheme = this;
    }

    @Override
    protected void specifyGeometryInQuery(Vector<String> sq, Vector<String> frm) {
        m_tin.specifyGeometryInQuery(sq, frm);
    }

    @Override
    protected void restrictQuery(Vector<String> where, Vector<Object> params) {
        where.add(SdoIteratorFromTheme.GEOM_TABLE_ALIAS + ".PCBLK_MIN_RES = ?");
        params.add(m_pyramidLevel);
    }

    @Override
    public int getGeometryColumnType() {
        return m_tin.getGeometryColumnType();
    }
}

/*
 * Theme root group that routes its sub-groups into one inner transform group, so a single
 * transform can move the whole theme.
 */
package oracle.spatial.sdovis3d;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Node;
import javax.media.j3d.TransformGroup;

public class Vis3dThemeBG extends BranchGroup {

    final private TransformGroup m_tfmGroup; // parent of all Vis3dThemeSubBG children

    // ----------------------------------------------- Constructor

    public Vis3dThemeBG() {
        this.setCapability(ALLOW_CHILDREN_EXTEND);
        this.setCapability(ALLOW_CHILDREN_READ);
        this.setCapability(ALLOW_CHILDREN_WRITE);
        m_tfmGroup = new TransformGroup();
        m_tfmGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        m_tfmGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        // Calls the superclass directly because the override below would reject a TransformGroup.
        super.addChild(m_tfmGroup);
    }


    /**
     * Any node other than a Vis3dThemeSubBG raises a RuntimeException instead of being added.
     */
    @Override
    public void addChild(Node node) {
        if (node instanceof Vis3dThemeSubBG) {
            m_tfmGroup.addChild(node);
        } else
            throw new RuntimeException("No " + node.getClass() + " allowed as child of " + this.getClass() + ".");
    }
    


}

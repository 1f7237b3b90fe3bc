/*
 * Scene root group whose addChild override admits only ambient lights and theme branch groups into
 * the Java 3D graph.
 */
package oracle.spatial.sdovis3d;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Node;

public class Vis3dSceneBG extends BranchGroup {


    @Override
    public void addChild(Node node) { // other children are silently ignored
        if (node instanceof AmbientLight || node instanceof Vis3dThemeBG) {
            super.addChild(node);
        }
    }


}

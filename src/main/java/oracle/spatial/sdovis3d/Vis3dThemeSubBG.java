/*
 * One level of a feature hierarchy. addFeature wraps each feature in a distance LOD that drives a
 * switch. The switch's child 0 is an empty sub-group one level deeper and child 1 is the feature,
 * so nearer views can show finer detail. Each feature, with its LOD and switch, sits in one
 * detachable holder, so numFeatures and removeFeature count holders.
 */
package oracle.spatial.sdovis3d;

import java.util.Set;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Switch;
import javax.vecmath.Point3f;

public class Vis3dThemeSubBG extends BranchGroup {


    public final int m_level;
    public final Vis3dThemeSubSubLOD m_parentLOD;


    public Vis3dThemeSubBG(int level, Vis3dThemeSubSubLOD parentLOD) {
        this.setCapability(ALLOW_CHILDREN_EXTEND);
        this.setCapability(ALLOW_CHILDREN_READ);
        this.setCapability(ALLOW_CHILDREN_WRITE);
        this.setCapability(ALLOW_PARENT_READ);
        m_level = level;
        m_parentLOD = parentLOD;
    }


    public int numFeatures() {
        return this.numChildren();
    }


    public void removeFeature(int idx) {
        this.removeChild(idx);
    }


    public void addFeature(Vis3dFeatureBG feature, Set<Vis3dFeatureBG> coupledPolygons) {
        // Only features with detail are recorded, under a lock on the shared set.
        if (coupledPolygons!=null && feature.getTuple().hasDetail()) synchronized(coupledPolygons) { coupledPolygons.add(feature); }

        final Vis3dThemeSubSubLOD container = new Vis3dThemeSubSubLOD(new float[] { (float)feature.getJ3DLocalDistanceTriggeringMoreDetail() }, new Point3f(feature.getJ3DLocalCenter()), this);
        // The trigger distance starts at one hundredth of its value until revertDistance is called
        // on this LOD.
        container.temporarilyReduceDistance();
        final Switch featureContainer = container.createSwitch(feature, this);
        container.addSwitch(featureContainer);
        // scheduling radius is the parent feature's detail distance, or a very large default at top level
        final double radiusMax = this.getParent() instanceof Switch ? ((Vis3dFeatureBG)((Switch)this.getParent()).getChild(1)).getJ3DLocalDistanceTriggeringMoreDetail() : Double.NaN;
        // Example: if the parent feature's detail distance is 500, this LOD is scheduled within
        // 500 of the feature centre.
        container.setSchedulingBounds(new BoundingSphere(feature.getJ3DLocalCenter(), Double.isNaN(radiusMax) ? 10000000000D : radiusMax));
        
        final BranchGroup holder = new BranchGroup();
        holder.addChild(container);
        holder.addChild(featureContainer);
        holder.setCapability(BranchGroup.ALLOW_DETACH); // allow removal
        this.addChild(holder);
    }


}

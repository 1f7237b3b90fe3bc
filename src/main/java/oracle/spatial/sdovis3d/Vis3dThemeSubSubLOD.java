/*
 * Distance LOD for one feature. It re-arms an every-frame wakeup so its switch selection is
 * re-evaluated each frame. A counter ensures that nested distance reductions are undone only by
 * the last revert.
 */
package oracle.spatial.sdovis3d;

import java.util.Enumeration;

import javax.media.j3d.DistanceLOD;
import javax.media.j3d.Switch;
import javax.media.j3d.WakeupOnElapsedFrames;
import javax.vecmath.Point3f;

public class Vis3dThemeSubSubLOD extends DistanceLOD {


    final private WakeupOnElapsedFrames wakeupCondition = new WakeupOnElapsedFrames(0);
    public final Vis3dThemeSubBG m_themeSubBG;


    public Vis3dThemeSubSubLOD(float[] distances, Point3f center, Vis3dThemeSubBG themeSubBG) {
        super(distances, center);
        m_themeSubBG = themeSubBG;
    }


    /**
     * The switch initially shows child 1, the feature. The caller must still register the switch
     * with addSwitch.
     */
    public Switch createSwitch(Vis3dFeatureBG feature, Vis3dThemeSubBG themeSubBG) {
        final Vis3dThemeSubBG themeSubSubBG = new Vis3dThemeSubBG(themeSubBG.m_level + 1, this);
        final Switch featureContainer = new Switch(1);
        featureContainer.setCapability(Switch.ALLOW_SWITCH_WRITE);
        featureContainer.setCapability(Switch.ALLOW_CHILDREN_READ);
        featureContainer.addChild(themeSubSubBG);
        featureContainer.addChild(feature);
        return featureContainer;
    }


    public int m_distanceReduced = 0;


    /**
     * Example: a distance of 500 reduced twice stays at 5. The first revert keeps 5 and the second
     * restores 500. A revert without a matching reduction throws.
     */
    public void temporarilyReduceDistance() {
        if (m_distanceReduced == 0) setDistance(0, getDistance(0) / 100);
        m_distanceReduced++;
    }
    
    
    public void revertDistance() {
        m_distanceReduced--;
        if (m_distanceReduced == 0) setDistance(0, getDistance(0) * 100);
        if (m_distanceReduced  < 0) throw new RuntimeException();
    }


    @Override
    public void initialize() {
        super. initialize();
        wakeupOn(wakeupCondition);
    }


    /**
     * Each wakeupOn fires once, so it is re-armed after every stimulus.
     */
    @Override
    public void processStimulus(Enumeration wakeup) {
        super.processStimulus(wakeup);
        wakeupOn(wakeupCondition);
    }


}

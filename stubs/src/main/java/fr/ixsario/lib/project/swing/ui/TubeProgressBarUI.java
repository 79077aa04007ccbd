// Plain stand-in for the maker's renderer fr.ixsario.lib.project.swing.ui.TubeProgressBarUI (not to be had):
// BasicProgressBarUI paints the bar; the tube effect and the corner arc are only kept.
package fr.ixsario.lib.project.swing.ui;

import javax.swing.plaf.basic.BasicProgressBarUI;

public class TubeProgressBarUI extends BasicProgressBarUI {

    protected boolean useTubeEffect;
    protected int cornerArcDiameter;

    public void setUseTubeEffect(boolean useTubeEffect) {
        this.useTubeEffect = useTubeEffect;
    }

    public void setCornerArcDiameter(int cornerArcDiameter) {
        this.cornerArcDiameter = cornerArcDiameter;
    }

}

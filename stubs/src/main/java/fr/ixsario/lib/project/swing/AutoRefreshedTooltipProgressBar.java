// Stand-in for the maker's fr.ixsario.lib.project.swing.AutoRefreshedTooltipProgressBar (not to be had).
package fr.ixsario.lib.project.swing;

import javax.swing.JProgressBar;

/**
 * A {@link JProgressBar} whose tooltip follows its string
 */
public class AutoRefreshedTooltipProgressBar extends JProgressBar {

    private static final long serialVersionUID = -2986437120398574113L;

    public AutoRefreshedTooltipProgressBar(int min, int max) {
        super(min, max);
    }

    @Override
    public void setString(String s) {
        super.setString(s);
        setToolTipText(s);
    }

}

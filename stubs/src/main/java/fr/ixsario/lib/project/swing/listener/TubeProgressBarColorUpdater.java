// Stand-in for the maker's fr.ixsario.lib.project.swing.listener.TubeProgressBarColorUpdater (not to be had).
package fr.ixsario.lib.project.swing.listener;

import fr.ixsario.lib.project.progress.IProgressable;

import java.awt.Color;

import javax.swing.JProgressBar;

/**
 * Moves a {@link JProgressBar} to the progression of a source, shows it as a percentage of the maximum, and colours
 * the bar from red toward green as it fills
 */
public class TubeProgressBarColorUpdater {

    protected final JProgressBar progressBar;

    public TubeProgressBarColorUpdater(JProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void progressionChanged(IProgressable source, int progression, String info) {
        progressBar.setValue(progression);
        double ratio = progressBar.getPercentComplete();
        progressBar.setString(String.format("%.2f%%", 100 * ratio));
        progressBar.setForeground(new Color((float) (1 - ratio), (float) ratio, 0f));
    }

}

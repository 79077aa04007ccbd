/*
 * Shows an operation's progress as a titled panel whose centre swaps between a loading spinner and
 * a tube-styled bar painting its own text. The exposed color updater is the listener for
 * progression events, and each event picks the mode: a negative value gives the spinner with the
 * info text as its tooltip. A zero from an IMaxProgressable sets the bar's maximum. The panel
 * starts in spinner mode with the bar reading 0%.
 */
package fr.ixsario.image.operation.view;

import fr.ixsario.image.operation.util.IMaxProgressable;
import fr.ixsario.lib.project.progress.IProgressable;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.AutoRefreshedTooltipProgressBar;
import fr.ixsario.lib.project.swing.icons.Icons;
import fr.ixsario.lib.project.swing.listener.TubeProgressBarColorUpdater;
import fr.ixsario.lib.project.swing.ui.TubeProgressBarUI;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

public class ImageProgressPanel extends JPanel {

    private static final long serialVersionUID = 4562514243351562592L;

    protected final static ImageIcon LOADING_ICON = new ImageIcon(
            Icons.class.getResource("loading.gif"));

    protected final static String FORMAT = "%.2f%%";

    /**
     * Text shown on the bar before any progression updates it.
     */
    protected final static String DEFAULT_PROGRESS = "0%";

    protected final JLabel indeterminateProgressLabel;

    protected final JLabel progressTitle;

    protected volatile boolean indeterminate;

    protected final JProgressBar progressBar;

    protected TubeProgressBarColorUpdater tubeProgressBarColorUpdater;

    public ImageProgressPanel(MessageManager messageManager) {
        super(new BorderLayout(5, 5));
        indeterminateProgressLabel = new JLabel(LOADING_ICON);
        progressTitle = new JLabel(messageManager.getMessage("Image.Operation.Progression"));
        final TubeProgressBarUI progressBarUI = new TubeProgressBarUI();
        progressBarUI.setUseTubeEffect(true);
        progressBarUI.setCornerArcDiameter(20);
        progressBar = new AutoRefreshedTooltipProgressBar(0, 100);
        progressBar.setFont(new Font("Dialog", Font.PLAIN, 12));
        progressBar.setBorder(new EmptyBorder(0, 0, 0, 0));
        progressBar.setUI(progressBarUI);
        progressBar.setString(DEFAULT_PROGRESS);
        progressBar.setStringPainted(true);

        // The mode switch happens before the inherited handling, which still runs for every
        // progression, negative ones included.
        tubeProgressBarColorUpdater = new TubeProgressBarColorUpdater(progressBar) {
            @Override
            public void progressionChanged(IProgressable source, int progression, String info) {
                // Negative progression means the amount of work is unknown.
                if (progression < 0) {
                    setProgressIndeterminate(true);
                    indeterminateProgressLabel.setToolTipText(info);
                } else {
                    if (indeterminateProgressLabel.getToolTipText() != null) {
                        indeterminateProgressLabel.setToolTipText(null);
                    }
                    // Only a zero progression from an IMaxProgressable resets the range. For
                    // example, a maximum of 250 turns the bar's 0–100 range into 0–250, while a
                    // maximum of 0 keeps the spinner. Within this listener, this is the only path
                    // back to the bar once the spinner is shown.
                    if ((progression == 0) && (source instanceof IMaxProgressable)) {
                        int max = ((IMaxProgressable) source).getMaxProgress();
                        progressBar.setMaximum(max);
                        setProgressIndeterminate(max == 0);
                    }
                }
                super.progressionChanged(source, progression, info);
            }
        };

        add(progressTitle, BorderLayout.WEST);
        // The field starts false, so this call passes the change guard and puts the spinner in the
        // centre; without it the centre would stay empty.
        setProgressIndeterminate(true);
    }

    public TubeProgressBarColorUpdater getTubeProgressBarColorUpdater() {
        return tubeProgressBarColorUpdater;
    }

    public boolean isProgressIndeterminate() {
        return indeterminate;
    }

    public void setProgressIndeterminate(boolean indeterminate) {
        // The guard skips the remove, add and re-layout when the mode does not change.
        if (this.indeterminate != indeterminate) {
            this.indeterminate = indeterminate;
            // Both components are removed before one is re-added, so exactly one of them occupies
            // CENTER.
            remove(progressBar);
            remove(indeterminateProgressLabel);
            if (indeterminate) {
                add(indeterminateProgressLabel, BorderLayout.CENTER);
                progressBar.setToolTipText(null);
            } else {
                add(progressBar, BorderLayout.CENTER);
            }
            revalidate();
            repaint();
        }
    }

}

/*
 * Shows an ImageProgressPanel in a window and leaves it in its initial indeterminate state for two
 * seconds. It then steps the panel's color updater from 0 up to the source's maximum of 50, one
 * step every 100 ms. All Swing work goes through invokeAndWait, so the panel is touched only on
 * the event thread while main sleeps between steps.
 */
package fr.ixsario.image.operation.view;

import fr.ixsario.image.operation.util.IMaxProgressable;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.listener.TubeProgressBarColorUpdater;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * An example for a caller: an {@link ImageProgressPanel} in a window, indeterminate first, then driven by an
 * {@link IMaxProgressable} up to its maximum
 */
public class ImageProgressPanelExample {

    public static void main(String[] args) throws Exception {
        ImageProgressPanel panel = new ImageProgressPanel(new MessageManager("fr.ixsario.image.operation"));
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame(ImageProgressPanel.class.getSimpleName());
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setContentPane(panel);
            frame.setSize(400, 80);
            frame.setVisible(true);
        });
        Thread.sleep(2000);
        IMaxProgressable source = () -> 50;
        TubeProgressBarColorUpdater updater = panel.getTubeProgressBarColorUpdater();
        for (int progression = 0; progression <= source.getMaxProgress(); progression++) {
            // The lambda needs an effectively final local, so the loop counter is copied here
            // first.
            int value = progression;
            SwingUtilities.invokeAndWait(() -> updater.progressionChanged(source, value, null));
            Thread.sleep(100);
        }
    }

}

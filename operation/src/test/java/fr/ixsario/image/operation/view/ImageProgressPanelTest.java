/*
 * Checks, without a display, how the panel's color updater switches the bar. The title comes from
 * the message bundle. The bar is indeterminate at start and while the source's maximum is 0. It
 * turns determinate, with the source's maximum, once that maximum is positive. A progression of -1
 * makes it indeterminate again, with the given message as the label's tooltip.
 */
package fr.ixsario.image.operation.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.ixsario.image.operation.util.IMaxProgressable;
import fr.ixsario.lib.project.resource.MessageManager;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImageProgressPanelTest {

    @BeforeClass
    public static void setHeadless() {
        // Headless mode must be set before any AWT toolkit is initialized, which is why it runs
        // once before every test.
        System.setProperty("java.awt.headless", "true");
    }

    @Test
    public void followsTheProgressionOfItsSource() {
        ImageProgressPanel panel = new ImageProgressPanel(new MessageManager("fr.ixsario.image.operation"));
        assertEquals("Progression:", panel.progressTitle.getText());
        assertTrue(panel.isProgressIndeterminate());
        IMaxProgressable noMax = () -> 0;
        panel.getTubeProgressBarColorUpdater().progressionChanged(noMax, 0, null);
        assertTrue(panel.isProgressIndeterminate());
        IMaxProgressable source = () -> 10;
        panel.getTubeProgressBarColorUpdater().progressionChanged(source, 0, null);
        assertFalse(panel.isProgressIndeterminate());
        assertEquals(10, panel.progressBar.getMaximum());
        panel.getTubeProgressBarColorUpdater().progressionChanged(source, -1, "waiting");
        assertTrue(panel.isProgressIndeterminate());
        assertEquals("waiting", panel.indeterminateProgressLabel.getToolTipText());
    }

}

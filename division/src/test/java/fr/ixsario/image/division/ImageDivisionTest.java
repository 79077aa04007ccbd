/*
 * Runs ImageDivision's command-line entry on the sample NeXus files and reads the written result
 * back through jhdf. Three cases are checked: dividing one stack image by one divider image,
 * dividing a whole stack by one image, and rejecting malformed arguments. Each run writes under a
 * JUnit temporary folder. The test expects main to add .nxs to the output base path and to name
 * the top group after the base name's last segment. Results are compared pixel by pixel against
 * ratios computed from the sample contents, and the copied context values are checked too.
 */
package fr.ixsario.image.division;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import io.jhdf.HdfFile;
import io.jhdf.WritableHdfFile;

public class ImageDivisionTest {

    // image k of the sample stack holds k * 12 + i + 1 at the flat index i, the divider holds i + 1
    private static final String STACK = "../stubs/samples/stack.nxs";
    private static final String DIVIDER = "../stubs/samples/divider.nxs";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Opens the output base path plus .nxs and returns the whole dataset at path. The
     * try-with-resources closes the file after getData, so each call reopens it.
     */
    private static Object read(String out, String path) {
        try (HdfFile file = new HdfFile(new File(out + ".nxs"))) {
            return file.getDatasetByPath(path).getData();
        }
    }

    @Test
    public void dividesOneImageWithTheContextOfTheSecond() {
        String out = folder.getRoot() + "/single";
        // Arguments in order: stack file, stack image 1, divider file, divider image 0, context
        // choice 2, output base path. The image index counts from zero, as the expected 12 + i + 1
        // (k = 1) shows.
        ImageDivision.main(new String[] { STACK, "1", DIVIDER, "0", "2", out });
        double[][] image = (double[][]) read(out, "single/result/image");
        // The flat index i maps to row i / 4 and column i % 4 of a 3x4 image. For example, i = 0
        // gives 13 / 1 = 13, and i = 11 gives 24 / 12 = 2.
        for (int i = 0; i < 12; i++) {
            assertEquals((12 + i + 1) / (i + 1.0), image[i / 4][i % 4], 1e-9);
        }
        // Choice 2 makes the copied context the divider's: its scan name and its exposure time.
        assertEquals("divider", read(out, "single/context/scanName"));
        // assertEquals(Object, Object) boxes 0.5 into a Double, so the dataset must read back as
        // one Double and not as an array.
        assertEquals(0.5, read(out, "single/context/exposureTime"));
    }

    @Test
    public void dividesAStackWithTheContextOfTheFirst() {
        String out = folder.getRoot() + "/stack";
        // Five arguments, with no index after the stack: the whole stack is divided by divider
        // image 0, and choice 1 keeps the stack's context.
        ImageDivision.main(new String[] { STACK, DIVIDER, "0", "1", out });
        double[][][] stack = (double[][][]) read(out, "stack/result/image");
        for (int k = 0; k < 3; k++) {
            for (int i = 0; i < 12; i++) {
                // For example, k = 2 and i = 5 give (24 + 6) / 6 = 5.
                assertEquals((k * 12 + i + 1) / (i + 1.0), stack[k][i / 4][i % 4], 1e-9);
            }
        }
        assertEquals("scan1", read(out, "stack/context/scanName"));
        // With the whole stack, exposure time and monitor intensity stay full arrays of one value
        // per image (three here) rather than a single position's value. A delta of 0 demands exact
        // equality.
        assertArrayEquals(new double[] { 1, 2, 3 }, (double[]) read(out, "stack/context/exposureTime"), 0);
        assertArrayEquals(new double[] { 10, 20, 30 },
                (double[]) read(out, "stack/context/intensity_monitors/monitor1/intensity"), 0);
        assertEquals("camera1", read(out, "stack/context/camera"));
        assertEquals("roi1", read(out, "stack/context/region"));
    }

    @Test
    public void refusesWrongInputWithOneErrorAndNoResult() throws Exception {
        // The dataset is tagged as an image, so only its 2x2 size differs from the 3x4 samples.
        Path small = folder.getRoot().toPath().resolve("small.nxs");
        try (WritableHdfFile file = HdfFile.write(small)) {
            file.putGroup("small").putDataset("image", new double[2][2]).putAttribute("interpretation", "image");
        }
        String out = folder.getRoot() + "/wrong";
        // The seven cases are, in order: an extra argument, a missing output path, a non-numeric
        // index, index 3 in a three-image stack, a divider of another size, context choice 3, and
        // a divider file that does not exist.
        String[][] wrongArguments = { { STACK, "1", DIVIDER, "0", "1", out, "2" }, { STACK, DIVIDER, "0", "1" },
                { STACK, "x", DIVIDER, "0", "1", out }, { STACK, "3", DIVIDER, "0", "1", out },
                { STACK, "1", small.toString(), "0", "1", out }, { STACK, "1", DIVIDER, "0", "3", out },
                { STACK, "1", folder.getRoot() + "/missing.nxs", "0", "1", out } };
        // Collects every event reaching logback's root logger, so ERROR events can be counted per
        // run. The appender stays attached once the test ends.
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).addAppender(appender);
        for (String[] args : wrongArguments) {
            // Clearing the list between runs makes each case count only its own events.
            appender.list.clear();
            ImageDivision.main(args);
            // The message is the joined arguments, so a failure names its case. Each case must log
            // exactly one ERROR.
            assertEquals(String.join(" ", args), 1,
                    appender.list.stream().filter(event -> event.getLevel() == Level.ERROR).count());
            // Every case shares the same output path, so a case that writes a result fails here at
            // once.
            assertFalse(new File(out + ".nxs").exists());
        }
    }

}

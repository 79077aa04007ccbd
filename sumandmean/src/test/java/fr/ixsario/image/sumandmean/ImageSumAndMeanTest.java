/*
 * Runs the ImageSum and ImageMean command-line tools end to end on the sample stack and reads
 * their output back with jhdf, from the first argument plus ".nxs". After that path, the arguments
 * pair a stack file with an index expression. Further tests check how IndexesIterator turns such
 * expressions into positions, and that wrong argument lists log exactly one ERROR and leave no
 * output file.
 */
package fr.ixsario.image.sumandmean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

public class ImageSumAndMeanTest {

    // image k of the sample stack holds k * 12 + i + 1 at the flat index i, with an exposure time of k + 1 and a
    // monitor of 10 * (k + 1)
    private static final String STACK = "../stubs/samples/stack.nxs";

    /**
     * The JUnit rule gives each test a new folder and deletes it afterwards, so no test sees
     * another's output.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The tools add ".nxs" to the output path, so the same is done here; the data comes back in
     * jhdf's types (a double[][] for the image).
     */
    private static Object read(String out, String path) {
        try (HdfFile file = new HdfFile(new File(out + ".nxs"))) {
            return file.getDatasetByPath(path).getData();
        }
    }

    @Test
    public void sumsImagesOfSeveralIndexesWithTotalExposureAndWeightedMonitors() {
        String out = folder.getRoot() + "/sum";
        ImageSum.main(new String[] { out, STACK, "1", STACK, "[0-1]", STACK, "2" });
        // The 12 values form a 3 by 4 image, with flat index i at row i / 4 and column i % 4.
        double[][] image = (double[][]) read(out, "sum/result/image");
        for (int i = 0; i < 12; i++) {
            // These are images 0, 1 and 2, each counted once, although index 1 is given twice: at
            // i = 0, 1 + 13 + 25 = 39 = 3 * 1 + 36.
            assertEquals(3 * (i + 1) + 36, image[i / 4][i % 4], 0);
        }
        assertEquals(6.0, read(out, "sum/context/exposureTime"));
        // The monitors are weighted by exposure time and divided by the total exposure 1 + 2 + 3 =
        // 6, giving 140 / 6.
        assertArrayEquals(new double[] { (10 * 1 + 20 * 2 + 30 * 3) / 6.0 },
                (double[]) read(out, "sum/context/intensity_monitors/monitor1/intensity"), 1e-9);
        assertEquals("camera1", read(out, "sum/context/camera"));
    }

    @Test
    public void meansImagesAndExposure() {
        String out = folder.getRoot() + "/mean";
        ImageMean.main(new String[] { out, STACK, "0", STACK, "0;2" });
        double[][] image = (double[][]) read(out, "mean/result/image");
        for (int i = 0; i < 12; i++) {
            // This is the mean of images 0 and 2, with image 0 counted once although given twice:
            // at i = 0, (1 + 25) / 2 = 13.
            assertEquals(i + 13, image[i / 4][i % 4], 0);
        }
        // The exposure is the mean (1 + 3) / 2. The monitor is (10 * 1 + 30 * 3) / 4 = 25,
        // weighted by exposure over a total exposure of 4.
        assertEquals(2.0, read(out, "mean/context/exposureTime"));
        assertArrayEquals(new double[] { (10 * 1 + 30 * 3) / 4.0 },
                (double[]) read(out, "mean/context/intensity_monitors/monitor1/intensity"), 1e-9);
    }

    /**
     * The iterator is built in the initializer of an anonymous ImageSum subclass, so it belongs to
     * an ImageSum instance. Each position is printed with Arrays.toString, which gives "null" for
     * a part it cannot read.
     */
    private static String iterate(String indexes, int... shape) throws Exception {
        List<String> positions = new ArrayList<>();
        new ImageSum() {
            {
                IndexesIterator iterator = new IndexesIterator(indexes, shape);
                while (iterator.hasNext()) {
                    positions.add(Arrays.toString(iterator.next()));
                }
            }
        };
        return String.join(" ", positions);
    }

    /**
     * The timeout makes an iterator that never ends fail the test instead of hanging it.
     */
    @Test(timeout = 10000)
    public void iteratesIndexes() throws Exception {
        // ";" keeps the given order, and ranges include both bounds whatever their order. ":2"
        // sets a step, and braces give several dimensions: {0,2} to {1,1} in a 2 by 3 shape runs
        // in row-major order. An unreadable part yields null, and the rest still follows.
        assertEquals("[2] [0]", iterate("2;0", 3));
        assertEquals("[0] [1] [2]", iterate("[0-2]", 3));
        assertEquals("[0] [1] [2]", iterate("[2-0]", 3));
        assertEquals("[0] [2] [4]", iterate("[0-4:2]", 6));
        assertEquals("[1] [2] [0]", iterate("[1-2];0", 3));
        assertEquals("[0, 2] [1, 0] [1, 1]", iterate("[{0,2}-{1,1}]", 2, 3));
        assertEquals("[1, 2]", iterate("{1,2}", 2, 3));
        assertEquals("null [2]", iterate("[1];2", 3));
        assertEquals("[0] null [2]", iterate("0;[a-2];2", 3));
    }

    @Test
    public void refusesWrongInputWithOneErrorAndNoResult() throws Exception {
        Path small = folder.getRoot().toPath().resolve("small.nxs");
        try (WritableHdfFile file = HdfFile.write(small)) {
            // The 2 by 2 image here does not match the 3 by 4 image of the sample stack.
            file.putGroup("small").putDataset("image", new double[2][2]).putAttribute("interpretation", "image");
        }
        String out = folder.getRoot() + "/wrong";
        // The lists are, in order: a file without an index, a second pair followed by a lone file,
        // an index that is not a number, index 3, and the 2 by 2 file.
        String[][] wrongArguments = { { out, STACK, "0", STACK }, { out, STACK, "0", STACK, "0", STACK },
                { out, STACK, "0", STACK, "x" }, { out, STACK, "0", STACK, "3" },
                { out, STACK, "0", STACK, "0", small.toString(), "0" } };
        // The appender is attached to logback's root logger, so it catches every event the tools
        // log. It is cleared before each run so that the count covers that run alone.
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).addAppender(appender);
        for (String[] args : wrongArguments) {
            appender.list.clear();
            ImageSum.main(args);
            assertEquals(String.join(" ", args), 1,
                    appender.list.stream().filter(event -> event.getLevel() == Level.ERROR).count());
            // All runs share one output path, so this shows that each wrong run wrote nothing.
            assertFalse(new File(out + ".nxs").exists());
        }
    }

}

/*
 * Sums or averages images taken from one or more scans into one result image, then saves it with
 * exposure and monitor context. doRun checks the arguments and buffers the context. For each scan
 * it walks the requested stack positions, adds each image element by element into the inherited
 * result, and accumulates total exposure time and exposure-weighted monitor values in contextMap.
 * After the loop, monitors are divided by the total exposure, and in mean mode the image and the
 * exposure are divided by the image count before saveResult runs. The count field is shared across
 * the loop and cleared by reset, which runs in a finally block after every attempt.
 */
package fr.ixsario.image.sumandmean;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.util.CDMABoxUtils;
import fr.ixsario.image.operation.util.MapContextDataDelegate;
import fr.ixsario.image.operation.AImageOperation;
import fr.ixsario.image.operation.exception.ImageOperationException;
import fr.ixsario.lib.project.data.FlatData;
import fr.ixsario.lib.project.math.ArrayUtils;
import fr.ixsario.lib.project.math.NumberArrayUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses choose between sum and mean only through the constructor flag: ImageMean passes true
 * and ImageSum passes false.
 */
public abstract class AImageSumOrMean extends AImageOperation {

    protected static final String PACKAGE = AImageSumOrMean.class.getPackage().getName();

    protected final boolean mean;
    /**
     * Number of images added so far. It also marks the first image when monitor values are merged,
     * so it must be zero before each run.
     */
    protected int count;

    public AImageSumOrMean(boolean mean) {
        super(new MessageManager(AImageSumOrMean.PACKAGE));
        this.mean = mean;
        count = 0;
    }

    @Override
    protected void reset() {
        super.reset();
        count = 0;
    }

    protected void doRun(String[] args) {
        String operation = getOperationName();
        if (operation == null) {
            operation = getClass().getSimpleName();
        }
        // The expected layout is the output path, two context arguments, then one or more pairs of
        // scan URI and index expression. For example, 7 arguments give (7-3)/2 = 2 pairs, at
        // indexes 3 and 5, while 6 arguments are rejected because 3 is odd.
        boolean argError = args == null || args.length < 5 || (args.length - 3) % 2 != 0;
        if (argError) {
            error(messageManager.getMessage("Image.Operation.Arguments.Count.Error"), null);
        } else {
            try {
                // Stays NaN until some image reports a valid exposure time, so a run without
                // exposure data removes the exposure entry instead of storing zero.
                double exposure = Double.NaN;
                String path = args[0];
                bufferContext(args, 1);
                int length = (args.length - 3) / 2;
                for (int index = 0; index < length; index++) {
                    int realIndex = 2 * index + 3;
                    String uri = args[realIndex];
                    ScanData scanData = getScanData(uri);
                    checkData(scanData, uri);
                    IndexesIterator iterator = new IndexesIterator(args[realIndex + 1], scanData.getStackShape());
                    IAcquisitionDataManager manager = scanData.getAcquisitionDataManager();
                    int[] shape = scanData.getStackShape();
                    while (iterator.hasNext()) {
                        int[] position = iterator.next();
                        FlatData data = getImageAt(scanData, uri, position);
                        Map<String, Object> tmpMap = new HashMap<>();
                        // This position's monitor values are buffered into a throwaway map so they
                        // can be weighted before they are merged into contextMap.
                        MapContextDataDelegate tmpContextDataDelegate = new MapContextDataDelegate(tmpMap, false);
                        tmpContextDataDelegate.bufferMonitorData(manager, position, shape);
                        // management of exposure time
                        if (manager != null) {
                            double exposureTime = CDMABoxUtils.getDoubleValueAt(manager.getExposureTime(), position);
                            if (!Double.isNaN(exposureTime)) {
                                if (Double.isNaN(exposure)) {
                                    exposure = exposureTime;
                                } else {
                                    exposure += exposureTime;
                                }
                            }
                            // handles monitors
                            String[] monitors = manager.getIntensityMonitorList();
                            for (String monitor : monitors) {
                                String key = MONITOR_PREFIX + monitor;
                                double[] tmpValue = (double[]) tmpMap.get(key);
                                if ((tmpValue != null) && !Double.isNaN(tmpValue[0])) {
                                    // multiply by exposureTime, because we will divide by exposure at the end
                                    tmpValue[0] *= exposureTime;
                                    double[] value = (double[]) contextMap.get(key);
                                    if (value == null) {
                                        contextMap.put(key, tmpValue);
                                    } else if ((count == 0) || Double.isNaN(value[0])) {
                                        value[0] = tmpValue[0];
                                    } else {
                                        value[0] += tmpValue[0];
                                    }
                                }
                            }
                        } // end management of exposure time

                        int[] dimensions = data.getRealShape();
                        double[] value = NumberArrayUtils.extractDoubleArray(data.getValue());
                        if (value == null) {
                            throw generateImageException(uri, position);
                        }
                        if (result == null) {
                            // Cloned so that summing in place never writes into the array taken
                            // from the first image.
                            result = new FlatData(dimensions, value.clone());
                        } else {
                            // Every image must share the first image's shape, because the sum runs
                            // element by element over the flat arrays.
                            if (!ArrayUtils.equals(result.getRealShape(), dimensions)) {
                                throw generateImageDimensionsException(uri, dimensions, result.getRealShape());
                            }
                            double[] orig = (double[]) result.getValue();
                            for (int i = 0; i < orig.length; i++) {
                                orig[i] += value[i];
                            }

                        }
                        count++;
                    }
                }
                if (result == null) {
                    warn(String.format(messageManager.getMessage("Image.Operation.Result.No"), operation), null);
                } else {
                    // finish management of monitors
                    for (Map.Entry<String, Object> entry : contextMap.entrySet()) {
                        String key = entry.getKey();
                        if (key != null && key.startsWith(MONITOR_PREFIX)) {
                            double[] value = (double[]) entry.getValue();
                            value[0] /= exposure;
                        }
                    }
                    // For the mean value, divide the summed images and the total exposure by the number of images
                    if (mean && (count > 0)) {
                        double[] orig = (double[]) result.getValue();
                        for (int i = 0; i < orig.length; i++) {
                            orig[i] /= count;
                        }
                        exposure /= count;
                    }
                    if (Double.isNaN(exposure)) {
                        contextMap.remove(EXPOSURE_TIME);
                    } else {
                        contextMap.put(EXPOSURE_TIME, exposure);
                    }
                    saveResult(path, args);
                }
            } catch (ImageOperationException e) {
                String msg = e.getMessage();
                if (msg == null || msg.trim().isEmpty()) {
                    msg = String.format(messageManager.getMessage("Image.Operation.Error"), operation);
                }
                error(msg, e);
            } finally {
                // Resets the inherited state and count even after an error, so the next run starts
                // from zero.
                reset();
            }
        }
    }

}

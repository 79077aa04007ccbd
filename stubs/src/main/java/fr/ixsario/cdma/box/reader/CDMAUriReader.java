// Stand-in for the maker's fr.ixsario.cdma.box.reader.CDMAUriReader (not to be had): reads the NeXus layout of
// README.md ("The stand-in NeXus layout") through jhdf.
package fr.ixsario.cdma.box.reader;

import fr.ixsario.cdma.box.data.LoadableData;
import fr.ixsario.cdma.box.data.acquisition.Acquisition;
import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.data.sensor.ExperimentConfig;
import fr.ixsario.cdma.box.data.sensor.Sensor;
import fr.ixsario.cdma.box.data.sensor.SensorConfig;
import fr.ixsario.cdma.box.exception.CDMAAccessException;
import fr.ixsario.cdma.box.manager.AcquisitionDataManager;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Logger;

import io.jhdf.HdfFile;
import io.jhdf.api.Attribute;
import io.jhdf.api.Dataset;
import io.jhdf.api.Group;
import io.jhdf.api.Node;

public class CDMAUriReader {

    private static final String INTENSITY = "intensity";

    protected final LoggingTool loggingTool;
    protected final Source<ExperimentConfig> experimentConfigSource;
    protected final Source<Acquisition> acquisitionSource;
    protected File file;

    public CDMAUriReader(String name) {
        loggingTool = new LoggingTool(Logger.getLogger(name));
        experimentConfigSource = new Source<>();
        acquisitionSource = new Source<>();
    }

    public LoggingTool getLoggingTool() {
        return loggingTool;
    }

    public Source<ExperimentConfig> getExperimentConfigSource() {
        return experimentConfigSource;
    }

    public Source<Acquisition> getAcquisitionSource() {
        return acquisitionSource;
    }

    /**
     * Reads a file's cameras and regions: the experiment config is <code>null</code> when the file is missing or
     * not HDF5
     * 
     * @param uri A <code>file:</code> URI, or a plain path
     */
    public void setUri(URI uri) {
        file = uri.getScheme() == null ? new File(uri.getPath()) : new File(uri);
        experimentConfigSource.data = null;
        acquisitionSource.data = null;
        try (HdfFile hdfFile = new HdfFile(file)) {
            List<SensorConfig> sensorConfigs = new ArrayList<>();
            Dataset images = findImages(getEntry(hdfFile));
            String camera = images == null ? null : getStringAttribute(images, "equipment");
            if (camera != null) {
                sensorConfigs.add(new SensorConfig(getStringAttribute(images, "region"), new Sensor(camera)));
            }
            experimentConfigSource.data = new ExperimentConfig(sensorConfigs);
        } catch (RuntimeException e) {
            // not a readable HDF5 file: no experiment config
        }
    }

    /**
     * Loads the file's image stack, with its exposure time and intensity monitors
     */
    public void loadAcquisition(SensorConfig sensorConfig, LoadableData[] loadables) throws CDMAAccessException {
        try (HdfFile hdfFile = new HdfFile(file)) {
            List<ScanData> scanDataList = new ArrayList<>();
            Group entry = getEntry(hdfFile);
            Dataset images = findImages(entry);
            if (images != null) {
                Map<String, Object> namedData = new LinkedHashMap<>();
                List<String> monitors = new ArrayList<>();
                for (Node node : find(entry, n -> (n instanceof Dataset)
                        && AcquisitionDataManager.EXPOSURE_TIME.equals(n.getName()))) {
                    namedData.putIfAbsent(node.getName(), ((Dataset) node).getData());
                }
                for (Node node : find(entry,
                        n -> (n instanceof Group) && "NXintensity_monitor".equals(getStringAttribute(n, "NX_class")))) {
                    Node intensity = ((Group) node).getChild(INTENSITY);
                    if (intensity instanceof Dataset) {
                        monitors.add(node.getName());
                        namedData.put(node.getName(), ((Dataset) intensity).getData());
                    }
                }
                scanDataList.add(new ScanData(entry.getName(), sensorConfig, file, images.getPath(),
                        images.getDimensions(), new AcquisitionDataManager(namedData, monitors.toArray(new String[0]))));
            }
            acquisitionSource.data = new Acquisition(scanDataList);
        } catch (RuntimeException e) {
            throw new CDMAAccessException(e);
        }
    }

    /**
     * Returns the first top-level group whose NX_class is NXentry, else the first top-level group
     */
    protected static Group getEntry(HdfFile hdfFile) {
        Group first = null;
        for (Node node : hdfFile) {
            if (node instanceof Group) {
                if ("NXentry".equals(getStringAttribute(node, "NX_class"))) {
                    return (Group) node;
                } else if (first == null) {
                    first = (Group) node;
                }
            }
        }
        return first;
    }

    /**
     * Returns the first dataset under the entry, depth first, that is an image stack
     */
    protected static Dataset findImages(Group entry) {
        List<Node> images = entry == null ? Collections.emptyList()
                : find(entry, n -> (n instanceof Dataset) && "image".equals(getStringAttribute(n, "interpretation"))
                        && (((Dataset) n).getDimensions().length > 1));
        return images.isEmpty() ? null : (Dataset) images.get(0);
    }

    /**
     * Returns the nodes under a group, depth first, that pass a test
     */
    protected static List<Node> find(Group group, Predicate<Node> test) {
        List<Node> found = new ArrayList<>();
        for (Node node : group) {
            if (test.test(node)) {
                found.add(node);
            }
            if (node instanceof Group) {
                found.addAll(find((Group) node, test));
            }
        }
        return found;
    }

    protected static String getStringAttribute(Node node, String name) {
        Attribute attribute = node.getAttribute(name);
        return (attribute != null) && (attribute.getData() instanceof String) ? (String) attribute.getData() : null;
    }

    public static class LoggingTool {

        private final Logger logger;

        public LoggingTool(Logger logger) {
            this.logger = logger;
        }

        public Logger getLogger() {
            return logger;
        }

    }

    public static class Source<T> {

        protected T data;

        public T getData() {
            return data;
        }

    }

}

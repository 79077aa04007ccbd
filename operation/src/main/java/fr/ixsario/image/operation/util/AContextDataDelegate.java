/*
 * Collects a scan's context (scan name, exposure time, each intensity monitor's data, camera name
 * and region) through bufferData, under keys built from IImageOperation constants. It then offers
 * helpers that create the context group and write those values into it. bufferContext is the entry
 * point and passes the origin on to the monitor overloads. Those overloads end in bufferData, with
 * MONITOR_PREFIX before the monitor's name, and writeMonitorData later strips that prefix to name
 * the group. Each value is buffered whole, or as its single element at the origin, according to
 * isFullData.
 */
package fr.ixsario.image.operation.util;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.data.sensor.SensorConfig;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.util.CDMABoxUtils;
import fr.ixsario.image.operation.IImageOperation;

import java.util.Map;

import org.cdma.IFactory;
import org.cdma.exception.CDMAException;
import org.cdma.interfaces.IGroup;

/**
 * Buffers the context of a scan (name, exposure time, intensity monitors, camera and region), and writes it in the
 * <code>context</code> group of a result
 */
public abstract class AContextDataDelegate implements IContextDataDelegate {

    /**
     * When true, values are buffered whole even if an origin is given. It is set at construction
     * and can be changed later through setFullDataAllowed.
     */
    protected boolean fullDataAllowed;

    public AContextDataDelegate(boolean fullDataAllowed) {
        this.fullDataAllowed = fullDataAllowed;
    }

    @Override
    public boolean isFullDataAllowed() {
        return fullDataAllowed;
    }

    public void setFullDataAllowed(boolean fullDataAllowed) {
        this.fullDataAllowed = fullDataAllowed;
    }

    /**
     * Returns whether the whole data has to be buffered rather than the value at <code>origin</code>
     */
    protected boolean isFullData(int[] origin) {
        // A null origin picks no position, so the data is buffered whole either way. For example,
        // fullDataAllowed false with origin {1} gives false, so only the value at that position is
        // kept.
        return fullDataAllowed || (origin == null);
    }

    @Override
    public void bufferContext(ScanData scanData, int[] origin) throws CDMAException {
        // A null scan buffers nothing. A scan without a data manager still buffers its name and
        // its camera.
        if (scanData != null) {
            bufferData(IImageOperation.SCAN_NAME, scanData.getName());
            IAcquisitionDataManager dataManager = scanData.getAcquisitionDataManager();
            if (dataManager != null) {
                if (isFullData(origin)) {
                    bufferData(IImageOperation.EXPOSURE_TIME, dataManager.getExposureTime());
                } else {
                    // Here exposure time is buffered as a single boxed double, not as an array.
                    bufferData(IImageOperation.EXPOSURE_TIME,
                            CDMABoxUtils.getDoubleValueAt(dataManager.getExposureTime(), origin));
                }
                bufferMonitorData(dataManager, origin, scanData.getStackShape());
            }
            SensorConfig sensorConfig = scanData.getSensorConfig();
            if (sensorConfig != null) {
                // The camera name comes from the config's sensor, and the region from the config's
                // own name.
                bufferData(IImageOperation.CAMERA_PREFIX + IImageOperation.NAME_SUFFIX,
                        sensorConfig.getSensor().getName());
                bufferData(IImageOperation.CAMERA_PREFIX + IImageOperation.REGION_SUFFIX, sensorConfig.getName());
            }
        }
    }

    @Override
    public void bufferMonitorData(IAcquisitionDataManager dataManager) throws CDMAException {
        // A null origin makes isFullData true, so every monitor is buffered whole.
        bufferMonitorData(dataManager, null, null);
    }

    /**
     * Buffers each monitor at <code>origin</code>, as a <code>double[]</code> of one value, or whole
     */
    @Override
    public void bufferMonitorData(IAcquisitionDataManager dataManager, int[] origin, int[] shape)
            throws CDMAException {
        if (dataManager != null) {
            // Monitors are buffered in the order the manager lists them. An empty list buffers
            // nothing.
            for (String monitor : dataManager.getIntensityMonitorList()) {
                Object data = dataManager.getNamedData(monitor);
                if (isFullData(origin)) {
                    bufferMonitorData(monitor, data, Double.NaN);
                } else {
                    // In single-value mode the value is wrapped in a one-element double[]. A
                    // monitor therefore stays an array, unlike the exposure time, which is
                    // buffered as a bare double.
                    bufferMonitorData(monitor, new double[] { CDMABoxUtils.getDoubleValueAt(data, origin) },
                            Double.NaN);
                }
            }
        }
    }

    @Override
    public void bufferMonitorData(String aliasName, Object value, double uid) throws CDMAException {
        // The key is MONITOR_PREFIX plus the alias, and writeMonitorData cuts the prefix off
        // again. The uid does not enter the key.
        bufferData(IImageOperation.MONITOR_PREFIX + aliasName, value);
    }

    protected IGroup createContextGroup(IFactory factory, IGroup rootGroup) throws CDMAException {
        return factory.createGroup(rootGroup, IImageOperation.NODE_CONTEXT);
    }

    /**
     * Writes a monitor's buffered value in <code>intensity_monitors/&lt;monitor&gt;/intensity</code>
     * 
     * @param monitorTypeGroup The groups already created, by name
     */
    protected void writeMonitorData(IFactory factory, IGroup contextGroup, String key, Object value,
            Map<String, IGroup> monitorTypeGroup) throws CDMAException {
        // The map holds the shared intensity_monitors group between calls: the first monitor
        // written creates it, and later ones reuse it. The caller must pass the same map for every
        // monitor of one context group, or that group is created once per monitor.
        IGroup monitorsGroup = monitorTypeGroup.get(IImageOperation.NODE_INTENSITY_MONITORS);
        if (monitorsGroup == null) {
            monitorsGroup = factory.createGroup(contextGroup, IImageOperation.NODE_INTENSITY_MONITORS);
            monitorTypeGroup.put(IImageOperation.NODE_INTENSITY_MONITORS, monitorsGroup);
        }
        // The key must begin with MONITOR_PREFIX. For example, MONITOR_PREFIX + "monitor1" becomes
        // the group monitor1, giving the path intensity_monitors/monitor1/intensity that
        // ImageDivisionTest reads.
        IGroup monitorGroup = factory.createGroup(monitorsGroup, key.substring(IImageOperation.MONITOR_PREFIX.length()));
        monitorGroup.addStringAttribute(IImageOperation.ATTRIBUTE_CLASS, IImageOperation.CLASS_INTENSITY_MONITOR);
        factory.createDataItem(monitorGroup, IImageOperation.NODE_INTENSITY, value);
    }

    protected void writeScanName(IFactory factory, IGroup contextGroup, String imageName, String scanName)
            throws CDMAException {
        factory.createDataItem(contextGroup, IImageOperation.SCAN_NAME, scanName);
    }

    protected void writeDetectorData(IFactory factory, IGroup contextGroup, String camera, String region)
            throws CDMAException {
        // A null camera or region is skipped, so a scan without a sensor config gets neither item.
        if (camera != null) {
            factory.createDataItem(contextGroup, IImageOperation.CAMERA, camera);
        }
        if (region != null) {
            factory.createDataItem(contextGroup, IImageOperation.REGION, region);
        }
    }

}

/*
 * Buffers context values into a caller-supplied map, skipping null, empty, blank and NaN input,
 * and later writes that map as a CDMA context group. Monitor and scan buffering come from
 * AContextDataDelegate; here they are wrapped so that CDMA failures are dropped. writeContext
 * routes each key by prefix: monitor keys go to writeMonitorData, camera name and region are
 * captured, and the scan name gets its own writer. Any other key becomes a plain data item, and
 * detector data is written last.
 */
package fr.ixsario.image.operation.util;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.image.operation.IImageOperation;

import java.util.HashMap;
import java.util.Map;

import org.cdma.IFactory;
import org.cdma.exception.CDMAException;
import org.cdma.interfaces.IGroup;

public class MapContextDataDelegate extends AContextDataDelegate {

    /**
     * The map is held by reference, so entries buffered here are visible to whoever else holds it.
     */
    protected final Map<String, Object> contextMap;

    public MapContextDataDelegate(Map<String, Object> contextMap, boolean fullDataAllowed) {
        super(fullDataAllowed);
        this.contextMap = contextMap;
    }

    @Override
    public void setFullDataAllowed(boolean fullDataAllowed) {
        super.setFullDataAllowed(fullDataAllowed);
    }

    @Override
    public void bufferData(String name, Object value) {
        if (value != null) {
            contextMap.put(name, value);
        }
    }

    @Override
    public void bufferData(String key, String data) {
        // A blank value such as "  " is not stored, and any earlier value under the same key
        // stays.
        if ((data != null) && (!data.trim().isEmpty())) {
            contextMap.put(key, data);
        }
    }

    @Override
    public void bufferData(String key, Object[] data) {
        if ((data != null) && (data.length > 0)) {
            contextMap.put(key, data);
        }
    }

    @Override
    public void bufferData(String key, double[] data) {
        if ((data != null) && (data.length > 0)) {
            contextMap.put(key, data);
        }
    }

    @Override
    public void bufferData(String key, double data) {
        // NaN is skipped, while infinities are boxed and stored like any other number.
        if (!Double.isNaN(data)) {
            contextMap.put(key, data);
        }
    }

    @Override
    public void bufferMonitorData(final IAcquisitionDataManager dataManager, final int[] origin, final int[] shape) {
        // A CDMAException from the inherited buffering is dropped, so this method declares no
        // checked exception and a failure just ends the buffering.
        try {
            super.bufferMonitorData(dataManager, origin, shape);
        } catch (CDMAException e) {
            // nothing to do
        }

    }

    @Override
    public void bufferContext(final ScanData scanData, final int[] origin) {
        try {
            super.bufferContext(scanData, origin);
        } catch (CDMAException e) {
            // nothing needs to be done
        }
    }

    /**
     * cameraAndRegion needs at least two slots. Both slots are reset to null first, so on return
     * they hold the camera name and region found in the map, or null when absent.
     */
    public IGroup writeContext(IFactory factory, IGroup rootGroup, String imageName, String[] cameraAndRegion)
            throws CDMAException {
        IGroup contextGroup = createContextGroup(factory, rootGroup);
        // Passed to every writeMonitorData call so those calls share it during this one write.
        final Map<String, IGroup> monitorTypeGroup = new HashMap<String, IGroup>();
        String camera = null;
        String region = null;
        cameraAndRegion[0] = camera;
        cameraAndRegion[1] = region;
        for (final Map.Entry<String, Object> entry : contextMap.entrySet()) {
            final String key = entry.getKey();
            if (key.startsWith(IImageOperation.MONITOR_PREFIX)) {
                writeMonitorData(factory, contextGroup, key, entry.getValue(), monitorTypeGroup);
            } else if (key.startsWith(IImageOperation.CAMERA_PREFIX)) {
                // The remaining suffix must be exactly NAME_SUFFIX or REGION_SUFFIX; camera keys
                // with any other suffix are not written.
                final String sub = key.substring(IImageOperation.CAMERA_PREFIX.length());
                if (IImageOperation.NAME_SUFFIX.equals(sub)) {
                    // The value must be a String, or the cast throws ClassCastException.
                    camera = (String) entry.getValue();
                    cameraAndRegion[0] = camera;
                } else if (IImageOperation.REGION_SUFFIX.equals(sub)) {
                    region = (String) entry.getValue();
                    cameraAndRegion[1] = region;
                }
            } else if (IImageOperation.SCAN_NAME.equals(key)) {
                // String.valueOf turns a null value into the text "null".
                writeScanName(factory, contextGroup, imageName, String.valueOf(entry.getValue()));
            } else {
                factory.createDataItem(contextGroup, key, entry.getValue());
            }
        }
        monitorTypeGroup.clear();
        // Runs after the loop so camera and region are known whatever order the entries came in.
        writeDetectorData(factory, contextGroup, camera, region);
        return contextGroup;
    }
}

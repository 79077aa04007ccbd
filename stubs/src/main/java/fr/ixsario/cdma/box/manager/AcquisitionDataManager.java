// Part of the stand-in for the maker's fr.ixsario.cdma.box (not to be had): the scalars that CDMAUriReader read.
package fr.ixsario.cdma.box.manager;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Map;

public class AcquisitionDataManager implements IAcquisitionDataManager {

    public static final String EXPOSURE_TIME = "exposureTime";

    private final Map<String, Object> namedData;
    private final String[] monitors;

    /**
     * @param namedData The exposure time and the monitors' intensities, by name
     * @param monitors The monitors' names
     */
    public AcquisitionDataManager(Map<String, Object> namedData, String[] monitors) {
        this.namedData = namedData;
        this.monitors = monitors;
    }

    @Override
    public Object getExposureTime() {
        return namedData.get(EXPOSURE_TIME);
    }

    @Override
    public String[] getIntensityMonitorList() {
        return monitors.clone();
    }

    @Override
    public Object getNamedData(String name) {
        return namedData.get(name);
    }

    @Override
    public int[] getNamedDataShape(String name) {
        Object data = namedData.get(name);
        int[] shape = data == null ? null : new int[0];
        while ((data != null) && data.getClass().isArray()) {
            int length = Array.getLength(data);
            shape = Arrays.copyOf(shape, shape.length + 1);
            shape[shape.length - 1] = length;
            data = length > 0 ? Array.get(data, 0) : null;
        }
        return shape;
    }

}

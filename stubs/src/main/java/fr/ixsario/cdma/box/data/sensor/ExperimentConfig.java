// Stand-in for the maker's fr.ixsario.cdma.box.data.sensor.ExperimentConfig (not to be had): the cameras of a file
// and their regions.
package fr.ixsario.cdma.box.data.sensor;

import java.util.List;
import java.util.stream.Collectors;

public class ExperimentConfig {

    private final List<SensorConfig> sensorConfigs;

    public ExperimentConfig(List<SensorConfig> sensorConfigs) {
        this.sensorConfigs = sensorConfigs;
    }

    public List<Sensor> getDetectorList() {
        return sensorConfigs.stream().map(SensorConfig::getSensor).distinct().collect(Collectors.toList());
    }

    public List<SensorConfig> getAcquisitionConfigListForDetector(Sensor sensor) {
        return sensorConfigs.stream().filter(config -> config.getSensor() == sensor).collect(Collectors.toList());
    }

}

// Stand-in for the maker's fr.ixsario.cdma.box.data.sensor.SensorConfig (not to be had): a camera's region.
package fr.ixsario.cdma.box.data.sensor;

public class SensorConfig {

    private final String name;
    private final Sensor sensor;

    public SensorConfig(String name, Sensor sensor) {
        this.name = name;
        this.sensor = sensor;
    }

    public String getName() {
        return name;
    }

    public Sensor getSensor() {
        return sensor;
    }

}

// Stand-in for the maker's fr.ixsario.cdma.box.data.sensor.Sensor (not to be had): a camera.
package fr.ixsario.cdma.box.data.sensor;

public class Sensor {

    private final String name;

    public Sensor(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}

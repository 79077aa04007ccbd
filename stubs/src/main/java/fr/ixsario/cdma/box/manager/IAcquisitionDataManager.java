// Stand-in for the maker's fr.ixsario.cdma.box.manager.IAcquisitionDataManager (not to be had): the members this
// project calls.
package fr.ixsario.cdma.box.manager;

/**
 * The scalars of a scan: a number, or an array of one value per stack position
 */
public interface IAcquisitionDataManager {

    public Object getExposureTime();

    public String[] getIntensityMonitorList();

    public Object getNamedData(String name);

    public int[] getNamedDataShape(String name);

}

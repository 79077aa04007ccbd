// Stand-in for the maker's fr.ixsario.cdma.box.data.acquisition.Acquisition (not to be had): the scans of a file.
package fr.ixsario.cdma.box.data.acquisition;

import fr.ixsario.cdma.box.data.scan.ScanData;

import java.util.List;

public class Acquisition {

    private final List<ScanData> scanDataList;

    public Acquisition(List<ScanData> scanDataList) {
        this.scanDataList = scanDataList;
    }

    public List<ScanData> getScanDataList() {
        return scanDataList;
    }

}

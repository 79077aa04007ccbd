// Stand-in for CDMA's org.cdma.Factory (CDMA is not to be had): one factory, that reads and writes HDF5 files through
// jhdf. It has no dictionaries.
package org.cdma;

import java.io.File;
import java.net.URI;

import org.cdma.engine.hdf.navigation.HdfDataItem;
import org.cdma.engine.hdf.navigation.HdfDataset;
import org.cdma.engine.hdf.navigation.HdfGroup;
import org.cdma.exception.CDMAException;
import org.cdma.interfaces.IDataItem;
import org.cdma.interfaces.IDataset;
import org.cdma.interfaces.IGroup;

public class Factory implements IFactory {

    public static final String NAME = "SoleilNeXus";

    private static final Factory FACTORY = new Factory();

    private static String dictionariesFolder;

    public static void setDictionariesFolder(String folder) {
        dictionariesFolder = folder;
    }

    public static IFactory getFactory(URI uri) {
        return FACTORY;
    }

    /**
     * Returns a dataset for the file, empty when the file does not exist yet
     */
    @Override
    public IDataset createDatasetInstance(URI uri, boolean withWriteAccess) throws CDMAException {
        return new HdfDataset(NAME, new File(uri), withWriteAccess);
    }

    @Override
    public IGroup createGroup(IGroup parent, String shortName) {
        HdfGroup group = new HdfGroup(shortName);
        ((HdfGroup) parent).addSubgroup(group);
        return group;
    }

    @Override
    public IDataItem createDataItem(IGroup parent, String shortName, Object value) {
        HdfDataItem item = new HdfDataItem(NAME, shortName, false);
        item.setValue(value);
        parent.addDataItem(item);
        return item;
    }

}

// Stand-in for CDMA's org.cdma.engine.hdf.navigation.HdfDataset (CDMA is not to be had): an HDF5 file held in memory,
// read and written whole through jhdf.
package org.cdma.engine.hdf.navigation;

import java.io.File;

import org.cdma.exception.DataAccessException;
import org.cdma.interfaces.IDataset;
import org.cdma.interfaces.IGroup;

import io.jhdf.HdfFile;
import io.jhdf.WritableHdfFile;

public class HdfDataset implements IDataset {

    private final File file;
    private final HdfGroup root;

    /**
     * Opens a file: the groups, attributes and datasets it already holds are read, so that {@link #save()} keeps them
     */
    public HdfDataset(String factoryName, File file, boolean withWriteAccess) throws DataAccessException {
        this.file = file;
        root = new HdfGroup("");
        if (file.isFile()) {
            try (HdfFile hdfFile = new HdfFile(file)) {
                root.read(hdfFile);
            } catch (RuntimeException e) {
                throw new DataAccessException(e);
            }
        }
    }

    @Override
    public IGroup getRootGroup() {
        return root;
    }

    @Override
    public void save() throws DataAccessException {
        try (WritableHdfFile hdfFile = HdfFile.write(file.toPath())) {
            root.write(hdfFile);
        } catch (RuntimeException e) {
            throw new DataAccessException(e);
        }
    }

    @Override
    public void close(boolean unused) throws DataAccessException {
        // everything is written at each save
    }

}

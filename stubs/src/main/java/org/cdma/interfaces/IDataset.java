// Stand-in for CDMA's org.cdma.interfaces.IDataset (CDMA is not to be had): the members this project calls.
package org.cdma.interfaces;

import org.cdma.exception.DataAccessException;

public interface IDataset {

    public IGroup getRootGroup();

    /**
     * Writes the whole tree to the file, replacing it
     */
    public void save() throws DataAccessException;

    public void close(boolean unused) throws DataAccessException;

}

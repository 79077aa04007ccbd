// Stand-in for CDMA's org.cdma.IFactory (CDMA is not to be had): the members this project calls.
package org.cdma;

import java.net.URI;

import org.cdma.exception.CDMAException;
import org.cdma.interfaces.IDataItem;
import org.cdma.interfaces.IDataset;
import org.cdma.interfaces.IGroup;

public interface IFactory {

    public IDataset createDatasetInstance(URI uri, boolean withWriteAccess) throws CDMAException;

    public IGroup createGroup(IGroup parent, String shortName);

    public IDataItem createDataItem(IGroup parent, String shortName, Object value);

}

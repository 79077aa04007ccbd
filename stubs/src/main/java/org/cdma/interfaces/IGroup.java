// Stand-in for CDMA's org.cdma.interfaces.IGroup (CDMA is not to be had): the members this project calls.
package org.cdma.interfaces;

public interface IGroup {

    public void addStringAttribute(String name, String value);

    public IGroup getGroup(String shortName);

    public void addDataItem(IDataItem item);

}

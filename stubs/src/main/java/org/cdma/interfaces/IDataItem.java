// Stand-in for CDMA's org.cdma.interfaces.IDataItem (CDMA is not to be had): the members this project calls.
package org.cdma.interfaces;

public interface IDataItem {

    public void addStringAttribute(String name, String value);

}

// Stand-in for CDMA's org.cdma.engine.hdf.navigation.HdfGroup (CDMA is not to be had): a group kept in memory until
// its HdfDataset is saved.
package org.cdma.engine.hdf.navigation;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cdma.interfaces.IDataItem;
import org.cdma.interfaces.IGroup;

import io.jhdf.api.Attribute;
import io.jhdf.api.Dataset;
import io.jhdf.api.Group;
import io.jhdf.api.Node;
import io.jhdf.api.WritableGroup;
import io.jhdf.api.WritableNode;

public class HdfGroup implements IGroup {

    // the attribute that jhdf adds to every file it writes
    private static final String JHDF_ATTRIBUTE = "_jHDF";

    private final String name;
    protected final Map<String, Object> attributes;
    protected final Map<String, HdfGroup> groups;
    protected final Map<String, HdfDataItem> items;

    public HdfGroup(String name) {
        this.name = name;
        attributes = new LinkedHashMap<>();
        groups = new LinkedHashMap<>();
        items = new LinkedHashMap<>();
    }

    @Override
    public void addStringAttribute(String name, String value) {
        attributes.put(name, value);
    }

    @Override
    public IGroup getGroup(String shortName) {
        return groups.get(shortName);
    }

    public void addSubgroup(HdfGroup group) {
        groups.put(group.name, group);
    }

    @Override
    public void addDataItem(IDataItem item) {
        items.put(((HdfDataItem) item).getName(), (HdfDataItem) item);
    }

    /**
     * Reads the attributes, groups and datasets of a jhdf group
     */
    protected void read(Group source) {
        readAttributes(source, attributes);
        for (Node node : source) {
            if (node instanceof Group) {
                HdfGroup group = new HdfGroup(node.getName());
                group.read((Group) node);
                addSubgroup(group);
            } else if (node instanceof Dataset) {
                HdfDataItem item = new HdfDataItem(null, node.getName(), false);
                item.setValue(((Dataset) node).getData());
                readAttributes(node, item.attributes);
                addDataItem(item);
            }
        }
    }

    private static void readAttributes(Node node, Map<String, Object> attributes) {
        for (Attribute attribute : node.getAttributes().values()) {
            if (!JHDF_ATTRIBUTE.equals(attribute.getName())) {
                attributes.put(attribute.getName(), attribute.getData());
            }
        }
    }

    /**
     * Writes this group's attributes, groups and datasets into a jhdf group
     */
    protected void write(WritableGroup target) {
        writeAttributes(attributes, target);
        for (HdfGroup group : groups.values()) {
            group.write(target.putGroup(group.name));
        }
        for (HdfDataItem item : items.values()) {
            Object value = item.getValue();
            if (value != null) {
                writeAttributes(item.attributes, target.putDataset(item.getName(), value));
            }
        }
    }

    private static void writeAttributes(Map<String, Object> attributes, WritableNode target) {
        for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
            target.putAttribute(attribute.getKey(), attribute.getValue());
        }
    }

}

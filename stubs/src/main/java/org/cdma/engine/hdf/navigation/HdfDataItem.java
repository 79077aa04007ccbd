// Stand-in for CDMA's org.cdma.engine.hdf.navigation.HdfDataItem (CDMA is not to be had): a dataset kept in memory
// until its HdfDataset is saved.
package org.cdma.engine.hdf.navigation;

import fr.ixsario.lib.project.math.ArrayUtils;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cdma.engine.hdf.array.HdfArray;
import org.cdma.exception.CDMAException;
import org.cdma.interfaces.IDataItem;

public class HdfDataItem implements IDataItem {

    private final String name;
    protected final Map<String, Object> attributes;
    protected Object value;
    protected HdfArray array;
    protected boolean partialWriteMode;

    public HdfDataItem(String factoryName, String name, boolean unused) {
        this.name = name;
        attributes = new LinkedHashMap<>();
    }

    public String getName() {
        return name;
    }

    @Override
    public void addStringAttribute(String name, String value) {
        attributes.put(name, value);
    }

    /**
     * Sets the value as written: a String, a String[], a number or a primitive array of any rank
     */
    public void setValue(Object value) {
        this.value = value;
        array = null;
    }

    /**
     * Returns the value, as jhdf writes it
     */
    public Object getValue() {
        return array == null ? value : ArrayUtils.convertArrayDimensionFrom1ToN(array.getStorage(), array.getShape());
    }

    public void setPartialWriteMode(boolean partialWriteMode) {
        this.partialWriteMode = partialWriteMode;
    }

    /**
     * Replaces the data by an array, or, in partial write mode, copies the array's values into the item's whole
     * array at the array's origin
     */
    public void setCachedData(HdfArray array, boolean unused) throws CDMAException {
        if (!partialWriteMode || (this.array == null)) {
            this.array = array;
            value = null;
        } else {
            int[] whole = this.array.getShape();
            int[] origin = array.getOrigin();
            int[] part = array.getShape();
            if ((origin.length != whole.length) || (part.length > whole.length)) {
                throw new CDMAException("Origin of rank " + origin.length + " in an item of rank " + whole.length);
            }
            // the part's shape, with as many leading 1 as the whole array has more dimensions
            int[] partShape = new int[whole.length];
            for (int d = 0; d < whole.length; d++) {
                int index = d - (whole.length - part.length);
                partShape[d] = index < 0 ? 1 : part[index];
            }
            int[] index = new int[whole.length];
            try {
                for (int i = 0; i < Array.getLength(array.getStorage()); i++) {
                    int flat = 0;
                    for (int d = 0; d < whole.length; d++) {
                        int coordinate = origin[d] + index[d];
                        if (coordinate >= whole[d]) {
                            throw new CDMAException("Array at " + Arrays.toString(origin)
                                    + " out of the item's shape " + Arrays.toString(whole));
                        }
                        flat = flat * whole[d] + coordinate;
                    }
                    Array.set(this.array.getStorage(), flat, Array.get(array.getStorage(), i));
                    ArrayUtils.incrementPosition(partShape, index);
                }
            } catch (IllegalArgumentException e) {
                throw new CDMAException(e);
            }
        }
    }

}

// Stand-in for CDMA's org.cdma.engine.hdf.array.HdfArray (CDMA is not to be had).
package org.cdma.engine.hdf.array;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Values of a shape, kept flat in row-major order, that sit at an origin of a whole array
 */
public class HdfArray {

    private final Object storage;
    private final int[] shape;
    private final int[] origin;

    /**
     * A zero-filled array of that type and shape
     */
    public HdfArray(String factoryName, Class<?> type, int[] shape) {
        this(factoryName, Array.newInstance(type, Arrays.stream(shape).reduce(1, (a, b) -> a * b)), shape,
                new int[shape.length]);
    }

    public HdfArray(String factoryName, Object value, int[] shape, int[] origin) {
        this.storage = value;
        this.shape = shape;
        this.origin = origin;
    }

    public Object getStorage() {
        return storage;
    }

    public int[] getShape() {
        return shape;
    }

    public int[] getOrigin() {
        return origin;
    }

}

// Stand-in for the maker's fr.ixsario.lib.project.math.ArrayUtils (not to be had): the members this project calls.
package fr.ixsario.lib.project.math;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Positions in a stack, walked in row-major order (last index fastest)
 */
public class ArrayUtils {

    public static boolean equals(int[] a, int[] b) {
        return Arrays.equals(a, b);
    }

    /**
     * Returns whether <code>a</code> comes after <code>b</code> in row-major order
     */
    public static boolean isGreater(int[] a, int[] b) {
        return (a != null) && (b != null) && (Arrays.compare(a, b) > 0);
    }

    public static boolean isPosition(int[] shape, int[] position) {
        boolean isPosition = (shape != null) && (position != null) && (shape.length == position.length);
        for (int i = 0; isPosition && (i < shape.length); i++) {
            isPosition = (position[i] > -1) && (position[i] < shape[i]);
        }
        return isPosition;
    }

    public static boolean isMaxPosition(int[] shape, int[] position) {
        boolean isMax = isPosition(shape, position);
        for (int i = 0; isMax && (i < shape.length); i++) {
            isMax = position[i] == shape[i] - 1;
        }
        return isMax;
    }

    /**
     * Moves <code>position</code> one step. Past the last position, it is no position of <code>shape</code>.
     */
    public static void incrementPosition(int[] shape, int[] position) {
        int i = position.length - 1;
        position[i]++;
        while ((i > 0) && (position[i] >= shape[i])) {
            position[i--] = 0;
            position[i]++;
        }
    }

    /**
     * Moves <code>position</code> <code>step</code> places, and returns whether it is then a position of
     * <code>shape</code> that does not come after <code>end</code>
     */
    public static boolean incrementStepPosition(int[] shape, int[] position, int step, int[] end) {
        for (int i = 0; i < step; i++) {
            incrementPosition(shape, position);
        }
        return isPosition(shape, position) && !isGreater(position, end);
    }

    /**
     * Returns a flat array as a nested one of that shape (a <code>double[][]</code> for an image)
     */
    public static Object convertArrayDimensionFrom1ToN(Object flat, int... shape) {
        Object result = flat;
        if ((flat != null) && (shape != null) && (shape.length > 1)) {
            result = Array.newInstance(flat.getClass().getComponentType(), shape);
            fill(result, flat, 0, shape, 0);
        }
        return result;
    }

    private static int fill(Object target, Object flat, int offset, int[] shape, int dim) {
        if (dim == shape.length - 1) {
            System.arraycopy(flat, offset, target, 0, shape[dim]);
            offset += shape[dim];
        } else {
            for (int i = 0; i < shape[dim]; i++) {
                offset = fill(Array.get(target, i), flat, offset, shape, dim + 1);
            }
        }
        return offset;
    }

}

// Stand-in for the maker's fr.ixsario.lib.project.math.NumberArrayUtils (not to be had): the members this project calls.
package fr.ixsario.lib.project.math;

import java.lang.reflect.Array;

public class NumberArrayUtils {

    public static double[] extractDoubleArray(Object value) {
        return extractDoubleArray(value, false);
    }

    /**
     * Returns a primitive number array, flat or nested, as a flat <code>double[]</code>, or <code>null</code> for
     * anything else
     * 
     * @param value The array
     * @param copy Whether a <code>double[]</code> should be copied rather than returned as it is
     */
    public static double[] extractDoubleArray(Object value, boolean copy) {
        double[] result;
        if (value instanceof double[]) {
            result = copy ? ((double[]) value).clone() : (double[]) value;
        } else if ((value == null) || !value.getClass().isArray()) {
            result = null;
        } else if (value.getClass().getComponentType().isArray()) {
            double[][] parts = new double[Array.getLength(value)][];
            int length = 0;
            for (int i = 0; (length > -1) && (i < parts.length); i++) {
                parts[i] = extractDoubleArray(Array.get(value, i), false);
                length = parts[i] == null ? -1 : length + parts[i].length;
            }
            result = length < 0 ? null : new double[length];
            int offset = 0;
            for (int i = 0; (result != null) && (i < parts.length); i++) {
                System.arraycopy(parts[i], 0, result, offset, parts[i].length);
                offset += parts[i].length;
            }
        } else if (value.getClass().getComponentType().isPrimitive() && !(value instanceof boolean[])
                && !(value instanceof char[])) {
            result = new double[Array.getLength(value)];
            for (int i = 0; i < result.length; i++) {
                result[i] = ((Number) Array.get(value, i)).doubleValue();
            }
        } else {
            result = null;
        }
        return result;
    }

}

// Stand-in for the maker's fr.ixsario.lib.project.data.FlatData (not to be had): the members this project calls.
package fr.ixsario.lib.project.data;

/**
 * An image: its shape, and its values as a flat primitive array in row-major order
 */
public class FlatData {

    private final int[] realShape;
    private final Object value;

    public FlatData(int[] realShape, Object value) {
        this.realShape = realShape;
        this.value = value;
    }

    public int[] getRealShape() {
        return realShape;
    }

    public Object getValue() {
        return value;
    }

}

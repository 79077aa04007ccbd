/*
 * Divides each value of a dividend image by the matching entry of a divider array and returns the
 * quotients in the dividend's shape, started from the command line through the inherited run.
 */
package fr.ixsario.image.division;

import fr.ixsario.image.operation.TwoImagesOperation;
import fr.ixsario.lib.project.data.FlatData;
import fr.ixsario.lib.project.math.NumberArrayUtils;

public class ImageDivision extends TwoImagesOperation {

    public ImageDivision() {
        super();
    }

    protected boolean isContextIndexInArguments() {
        return true;
    }

    @Override
    protected FlatData doOperation(FlatData dividend, double[] divider) {
        double[] validResult = NumberArrayUtils.extractDoubleArray(dividend.getValue(), true);
        for (int index = 0; index < validResult.length; index++) {
            // Divider needs at least as many entries as validResult; a zero divisor gives Infinity
            // or NaN rather than an exception.
            validResult[index] /= divider[index];
        }
        return new FlatData(dividend.getRealShape(), validResult);
    }

    public static void main(String[] args) {
        new ImageDivision().run(args);
    }

}

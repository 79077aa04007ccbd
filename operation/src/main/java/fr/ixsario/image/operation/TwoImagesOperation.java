/*
 * Specialises the stack-compatible operation for operations that combine each image with one
 * second image: it reads that image from its own scan at a fixed position, checks its shape,
 * passes it as a double array, and picks which scan supplies the context.
 */
package fr.ixsario.image.operation;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.image.operation.exception.ImageOperationException;
import fr.ixsario.lib.project.data.FlatData;
import fr.ixsario.lib.project.math.ArrayUtils;
import fr.ixsario.lib.project.math.NumberArrayUtils;
import fr.ixsario.lib.project.resource.MessageManager;

/**
 * A class that is common for all image operations that need 2 images
 * 
 */
public abstract class TwoImagesOperation extends StackCompatibleImageOperation<double[]> {

    public TwoImagesOperation() {
	super();
    }

    public TwoImagesOperation(MessageManager messageManager) {
	super(messageManager);
    }

    @Override
    protected int getMaxArgumentCount() {
	// Counts the single-image form: scan, position, second scan, second position, optional context
	// index, output; the parent also accepts one fewer, dropping the first position to treat a
	// whole stack.
	return isContextIndexInArguments() ? 6 : 5;
    }

    /**
     * Returns whether context index is in image operation arguments
     * 
     * @return A <code>boolean</code>
     */
    protected abstract boolean isContextIndexInArguments();

    @Override
    protected Accumulator extractOtherDataAndBufferContext(String[] args, int argIndex, String defaultErrorMessage,
	    ScanData scanData, int[] position, int[] stackShape, int[] imageSize, boolean singleImage)
	    throws ImageOperationException {
	double[] secondValue = null;
	ScanData secondScanData = getScanData(args[argIndex++]);
	if (secondScanData == null) {
	    throw generateArgumentException(args[argIndex - 1]);
	}
	int[] secondPosition = parsePosition(args[argIndex++]);
	if (secondPosition == null) {
	    throw generateArgumentException(args[argIndex - 1]);
	} else {
	    FlatData secondData = secondScanData.getImageAt(secondPosition);
	    if (secondData == null) {
		throw generateImageException(args[argIndex - 2], secondPosition);
	    } else if (!ArrayUtils.equals(imageSize, secondData.getRealShape())) {
		throw generateImageDimensionsException(args[argIndex - 2], imageSize, secondData.getRealShape());
	    } else {
		secondValue = NumberArrayUtils.extractDoubleArray(secondData.getValue());
	    }
	}
	int ref;
	if (isContextIndexInArguments()) {
	    try {
		// A value that is not an integer after trimming is reported as an invalid argument at that
		// slot.
		ref = Integer.parseInt(args[argIndex++].trim());
	    } catch (Exception e) {
		throw generateArgumentException(args[argIndex - 1]);
	    }
	} else {
	    // Without the index argument the first scan supplies the context, so the range check below
	    // cannot fail.
	    ref = 1;
	}
	if (ref < 1 || ref > 2) {
	    throw generateArgumentRangeException(args[argIndex - 1], 1, 2);
	} else {
	    if (ref == 1) {
		bufferContext(singleImage, scanData, position);
	    } else {
		// The second source is one fixed image, so its context is buffered as single-image even
		// when the first scan is treated as a stack.
		bufferContext(true, secondScanData, secondPosition);
	    }
	    // argIndex now points at the output argument the parent saves to.
	    return new Accumulator(argIndex, secondValue);
	}
    }

}

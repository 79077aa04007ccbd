package fr.ixsario.image.operation;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.data.iterator.AStackBrowser;
import fr.ixsario.data.iterator.CalculationIterator;
import fr.ixsario.data.manager.ATreatmentManager;
import fr.ixsario.data.manager.ITreatmentManager;
import fr.ixsario.data.manager.TaskManager;
import fr.ixsario.image.operation.exception.ImageOperationException;
import fr.ixsario.lib.project.ICancelable;
import fr.ixsario.lib.project.data.FlatData;
import fr.ixsario.lib.project.math.ArrayUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.cdma.engine.hdf.array.HdfArray;
import org.cdma.engine.hdf.navigation.HdfDataItem;
import org.cdma.engine.hdf.navigation.HdfDataset;
import org.cdma.exception.CDMAException;
import org.cdma.exception.DataAccessException;
import org.cdma.interfaces.IDataItem;

/**
 * A class to treat images in two steps:
 * <ul>
 * <li>Do not take whole stack until last operation: because some operations may need a lot of
 * memory, parse and treat each image separately.</li>
 * <li>Treat images on several slices in parallel</li>
 * </ul>
 * 
 */
public abstract class StackCompatibleImageOperation<T> extends AImageOperation {

    public StackCompatibleImageOperation() {
	super();
    }

    public StackCompatibleImageOperation(final MessageManager messageManager) {
	super(messageManager);
    }

    /**
     * Returns which is the maximum number of arguments this operation can have (important to know if
     * it administrates stacks or not)
     * 
     * @return An <code>int</code>
     */
    protected abstract int getMaxArgumentCount();

    /**
     * One argument fewer than getMaxArgumentCount() means the whole stack, since no position
     * argument is given. Exactly the maximum means one image at the given position.
     */
    @Override
    protected void doRun(String[] args) {
	String operation = getOperation();
	String defaultErrorMessage = String.format(messageManager.getMessage("Image.Operation.Error"), operation);
	if (args != null && (args.length == getMaxArgumentCount() || args.length == getMaxArgumentCount() - 1)) {
	    try {
		int argIndex = 0;
		// args[0] is the scan URI, reused later in image error messages and by the stack operator.
		ScanData scanData = getScanData(args[argIndex++]);
		if (scanData == null) {
		    throw generateArgumentException(args[argIndex - 1]);
		} else {
		    int[] stackShape = scanData.getStackShape();
		    boolean singleImage = args.length == getMaxArgumentCount();
		    int[] position;
		    int[] imageSize;
		    if (singleImage) {
			position = parsePosition(args[argIndex++]);
			if (position == null) {
			    throw generateArgumentException(args[argIndex - 1]);
			} else {
			    // The image goes into the result field, is replaced by the doOperation output and
			    // then saved.
			    result = scanData.getImageAt(position);
			    if (result == null) {
				throw generateImageException(args[0], position);
			    }
			    imageSize = result.getRealShape();
			}
		    } else {
			position = null;
			imageSize = scanData.getImageSize();
		    }
		    // The subclass consumes its own arguments and returns the next index, which must point
		    // at the output argument.
		    Accumulator accumulator = extractOtherDataAndBufferContext(args, argIndex, defaultErrorMessage,
			    scanData, position, stackShape, imageSize, singleImage);
		    if (accumulator == null) {
			error(defaultErrorMessage, null);
		    } else {
			T otherData = accumulator.getOtherData();
			argIndex = accumulator.getArgumentIndex();
			if (otherData == null) {
			    error(defaultErrorMessage, null);
			} else {
			    if (singleImage) {
				result = doOperation(result, otherData);
				saveResult(args[argIndex++], args);
			    } else {
				// The output shape is the stack shape plus two image dimensions, e.g. stack {10,
				// 20} and image {512, 1024} give {10, 20, 512, 1024}. Only the first two image
				// sizes are copied.
				int[] fullStackShape = Arrays.copyOf(stackShape, stackShape.length + 2);
				System.arraycopy(imageSize, 0, fullStackShape, stackShape.length, 2);
				DataItemWriter dataItemWriter = saveResult(args[argIndex++], args, fullStackShape,
					true);
				HdfDataset writer = null;
				HdfDataItem item = null;
				// Stack output is only possible through an HdfDataset writer whose first item is
				// an HdfDataItem; anything else is reported as an error.
				if (dataItemWriter != null && dataItemWriter.getItems() != null
					&& dataItemWriter.getItems().length > 0) {
				    if (dataItemWriter.getWriter() instanceof HdfDataset) {
					writer = (HdfDataset) dataItemWriter.getWriter();
				    }
				    IDataItem tmp = dataItemWriter.getItems()[0];
				    if (tmp instanceof HdfDataItem) {
					item = (HdfDataItem) tmp;
				    }
				}
				if (writer == null || item == null) {
				    error(defaultErrorMessage, null);
				} else {
				    TaskManager taskManager = generateTaskManager();
				    // A null cancelable is passed, so the browsing is not tied to any cancel
				    // source here.
				    ImageStackOperator imageStackOperator = new ImageStackOperator(args[0],
					    defaultErrorMessage, scanData, writer, item, otherData, null, stackShape);
				    ITreatmentManager<Void, Callable<Void>, ImageOperationException> treatmentManager = new ATreatmentManager<Void, Callable<Void>, ImageOperationException>(
					    null) {

					private CalculationIterator<Void, Callable<Void>, ImageOperationException>[] iterators = new CalculationIterator[] { imageStackOperator };

					@Override
					public void prepareTaskIterators() {
					    // Nothing to do
					}

					@Override
					public CalculationIterator<Void, Callable<Void>, ImageOperationException>[] getTaskIterators() {
					    return iterators;
					}

					@Override
					public String getTaskTitle() {
					    return operation;
					}

				    };
				    taskManager.treatAllTasks(treatmentManager);
				}
			    }
			}
		    }
		}
	    } catch (ImageOperationException e) {
		// A blank or missing exception message falls back to the operation's default error
		// message.
		String msg = e.getMessage();
		if (msg == null || msg.trim().isEmpty()) {
		    msg = defaultErrorMessage;
		}
		error(msg, e);
	    } finally {
		// Runs after success or failure inside the try, but not when the argument count is
		// rejected.
		reset();
	    }
	} else {
	    error(messageManager.getMessage("Image.Operation.Arguments.Count.Error"), null);
	}
    }

    /**
     * Does the image operation
     * 
     * @param image The read image
     * @param otherData Supplementary data useful for operation
     * @return The operation result
     */
    protected abstract FlatData doOperation(FlatData image, T otherData);

    /**
     * Buffers context
     * 
     * @param singleImage Whether it should take only one image
     * @param scanData The {@link ScanData}
     * @param position The considered position
     */
    protected void bufferContext(boolean singleImage, ScanData scanData, int... position) {
	// A single image buffers only the context values at its position; a stack buffers them whole.
	contextDataDelegate.setFullDataAllowed(!singleImage);
	contextDataDelegate.bufferContext(scanData, position);
    }

    /**
     * Parses arguments to extract supplementary data needed for operation, and buffers context
     * 
     * @param args The arguments {@link String}s, the one that indicated the operation executable
     *            excepted
     * @param argIndex The index of the argument that has to be read
     * @param defaultErrorMessage Generic error message
     * @param scanData The current {@link ScanData}
     * @param position The position of the image to treat, or <code>null</code> if we are on a stack
     * @param stackShape Shape of the part of the stack that as to be treated (empty if we are on
     *            only one image)
     * @param imageSize The size of the treated images
     * @param singleImage Whether the operation is on only one image
     * @return An {@link Accumulator}, or <code>null</code> if an error occured
     * @throws ImageOperationException If operation failed
     */
    protected abstract Accumulator
	    extractOtherDataAndBufferContext(String[] args, int argIndex, String defaultErrorMessage, ScanData scanData,
		    int[] position, int[] stackShape, int[] imageSize, boolean singleImage) throws ImageOperationException;

    /**
     * Pairs the parsed supplementary data with the index of the next argument still to read.
     */
    protected class Accumulator {

	protected final int argumentIndex;
	protected final T otherData;

	public Accumulator(int argumentIndex, T otherData) {
	    super();
	    this.argumentIndex = argumentIndex;
	    this.otherData = otherData;
	}

	/**
	 * @return the argumentIndex
	 */
	public int getArgumentIndex() {
	    return argumentIndex;
	}

	/**
	 * @return the otherData
	 */
	public T getOtherData() {
	    return otherData;
	}

    }

    /**
     * Walks every stack position, treating and writing one image at a time, either sequentially or
     * through one Callable per position.
     */
    protected class ImageStackOperator extends AStackBrowser<Void, ImageOperationException> {

	private final String uri;
	private final String defaultErrorMessage;
	private final ScanData scanData;
	private final HdfDataset writer;
	private final HdfDataItem item;
	private final T otherData;

	public ImageStackOperator(String uri, String defaultErrorMessage, ScanData scanData, HdfDataset writer,
		HdfDataItem item, T otherData, ICancelable cancelable, int... shape) {
	    super(cancelable, shape);
	    this.uri = uri;
	    this.defaultErrorMessage = defaultErrorMessage;
	    this.scanData = scanData;
	    this.writer = writer;
	    this.item = item;
	    this.otherData = otherData;
	}

	@Override
	public void close() {
	    try {
		// Closes the writer once browsing ends; a failure is reported rather than thrown.
		writer.close(true);
	    } catch (DataAccessException e) {
		error(defaultErrorMessage, e);
	    }
	}

	@Override
	public void treatDataInASingleThread() throws ImageOperationException {
	    // Starts at the all-zero position and stops when ArrayUtils reports a position outside the
	    // shape.
	    int[] position = new int[shape.length];
	    while (ArrayUtils.isPosition(shape, position)) {
		FlatData sample = scanData.getImageAt(position);
		if (sample == null) {
		    throw generateImageException(uri, position);
		}
		sample = doOperation(sample, otherData);
		try {
		    // Pads the stack position with zeros for the image dimensions, e.g. {3, 7} with a 2D
		    // image gives origin {3, 7, 0, 0}.
		    int[] fullPosition = Arrays.copyOf(position, position.length + sample.getRealShape().length);
		    item.setCachedData(new HdfArray("SoleilNeXus", sample.getValue(), sample.getRealShape(), fullPosition),
			    false);
		    // Saved after each image, so only one treated image is held in memory at a time.
		    writer.save();
		} catch (CDMAException e) {
		    throw new ImageOperationException(e);
		}
		ArrayUtils.incrementPosition(shape, position);
	    }
	}

	@Override
	protected Callable<Void> generateCallableAt(int... position) {
	    return new ImageOperator(uri, scanData, position, writer, item, otherData);
	}

    }

    /**
     * Treats and writes the image at a single stack position; this is the unit of parallel work.
     */
    protected class ImageOperator implements Callable<Void> {

	private final String uri;
	private final ScanData scanData;
	private final int[] position;
	private final HdfDataset writer;
	private final HdfDataItem item;
	private final T otherData;

	public ImageOperator(String uri, ScanData scanData, int[] position, HdfDataset writer, HdfDataItem item,
		T otherData) {
	    this.uri = uri;
	    this.scanData = scanData;
	    // Cloned so that later changes to the caller's position array do not move this task's
	    // target.
	    this.position = position.clone();
	    this.writer = writer;
	    this.item = item;
	    this.otherData = otherData;
	}

	@Override
	public Void call() throws ImageOperationException {
	    try {
		FlatData sample = scanData.getImageAt(position);
		if (sample == null) {
		    throw generateImageException(uri, position);
		} else {
		    sample = doOperation(sample, otherData);
		}
		// All tasks share one item and writer, so setting the cached data and saving must stay
		// together. Without the lock, another thread could replace the data before it is saved.
		synchronized (writer) {
		    int[] fullPosition = Arrays.copyOf(position, position.length + sample.getRealShape().length);
		    item.setCachedData(
			    new HdfArray("SoleilNeXus", sample.getValue(), sample.getRealShape(), fullPosition), false);
		    writer.save();
		}
	    } catch (Exception e) {
		// Other failures are wrapped so that callers only ever see ImageOperationException.
		if (e instanceof ImageOperationException) {
		    throw (ImageOperationException) e;
		} else {
		    throw new ImageOperationException(e);
		}
	    }
	    return null;
	}
    }

}

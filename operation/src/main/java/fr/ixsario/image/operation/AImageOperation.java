/*
 * Shared base for image operations: it reads experiment data from URIs through a CDMA URI reader,
 * parses position and index arguments, and writes an operation's outcome to a NeXus file. The
 * final run method sets the locale, logs the start, hands the raw arguments to a subclass's doRun
 * and logs completion. Inside doRun, subclasses can load images with getScanData or
 * getAcquisition, validate them with checkData and getImageAt, record context with bufferContext,
 * and write everything with saveResult. The context map and the result field are per-instance
 * state that saveResult reads and reset clears. Records sent to java.util.logging, through the
 * handler on the logger named after the operation or through the FakeLogger given to TaskManager,
 * are passed on to this class's slf4j logger.
 */
package fr.ixsario.image.operation;

import fr.ixsario.cdma.box.data.ImageStack;
import fr.ixsario.cdma.box.data.LoadableData;
import fr.ixsario.cdma.box.data.acquisition.Acquisition;
import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.data.sensor.ExperimentConfig;
import fr.ixsario.cdma.box.data.sensor.Sensor;
import fr.ixsario.cdma.box.data.sensor.SensorConfig;
import fr.ixsario.cdma.box.exception.CDMAAccessException;
import fr.ixsario.cdma.box.reader.CDMAUriReader;
import fr.ixsario.cdma.box.util.CDMABoxUtils;
import fr.ixsario.comete.cdma.data.service.CDMAKeyFactory;
import fr.ixsario.data.manager.TaskManager;
import fr.ixsario.image.operation.exception.ImageOperationException;
import fr.ixsario.image.operation.util.MapContextDataDelegate;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.SystemUtils;
import fr.ixsario.lib.project.data.FlatData;
import fr.ixsario.lib.project.math.ArrayUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import java.io.File;
import java.net.URI;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.cdma.Factory;
import org.cdma.IFactory;
import org.cdma.engine.hdf.array.HdfArray;
import org.cdma.engine.hdf.navigation.HdfDataItem;
import org.cdma.engine.hdf.navigation.HdfDataset;
import org.cdma.exception.DataAccessException;
import org.cdma.interfaces.IDataItem;
import org.cdma.interfaces.IDataset;
import org.cdma.interfaces.IGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses only have to implement doRun. The rest of the class supplies reading, argument
 * parsing, validation, saving and logging around the contextMap and result state.
 */
public abstract class AImageOperation implements IImageOperation {

    /**
     * These two separators are used only by buildLoggingStringBuilder, which lays a line out as
     * timestamp, DATE_SEPARATOR, level, HEADER_END, message.
     */
    private static final String DATE_SEPARATOR = " - ";
    private static final String HEADER_END = ": ";

    /**
     * The message bundle base name is this package, so every operation subclass resolves its
     * message keys against the same resources unless the constructor's pushed manager adds more.
     */
    protected static final String MESSAGE_PACKAGE = AImageOperation.class.getPackage().getName();

    /**
     * This map is the backing store handed to contextDataDelegate in the constructor. reset clears
     * it between uses.
     */
    protected final Map<String, Object> contextMap;
    /**
     * bufferContext fills this delegate and saveResult asks it to write the context group and
     * report the camera and region.
     */
    protected final MapContextDataDelegate contextDataDelegate;
    /**
     * The computed image of the operation. checkData compares new image sizes against its real
     * shape once it is set. saveResult writes it as the single result item only when shape and
     * value are both present.
     */
    protected FlatData result;
    protected final MessageManager messageManager;
    /**
     * A single reader whose current URI is replaced on each getAcquisition or getScanData(URI)
     * call, so data read afterwards always refers to the last URI given.
     */
    protected final CDMAUriReader uriReader;
    private final Logger logger;
    private final SimpleDateFormat dateFormat;
    /**
     * Used by getExperimentURIs when registering experiment URIs.
     */
    private final CDMAKeyFactory cdmaKeyFactory;

    /**
     * Delegates with a null manager, so only the bundle under MESSAGE_PACKAGE supplies messages
     * unless pushProperties adds nothing for null.
     */
    protected AImageOperation() {
        this(null);
    }

    /**
     * Exposes the slf4j logger named after the concrete subclass, the same one that error, warn,
     * info and debug write to.
     */
    public Logger getLogger() {
        return logger;
    }

    /**
     * The steps run in this order: messages first, so later exception helpers can format text;
     * then the global CDMA dictionaries folder; then the operation name, which must exist before
     * the reader and the java.util.logging bridge are created with it. Because getOperation calls
     * the overridable getOperationName from this constructor, an override runs before the
     * subclass's own fields are initialised and must not depend on them.
     */
    protected AImageOperation(MessageManager messManager) {
        contextMap = new HashMap<>();
        contextDataDelegate = new MapContextDataDelegate(contextMap, false);
        result = null;
        messageManager = new MessageManager(MESSAGE_PACKAGE);
        messageManager.pushProperties(messManager);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // A process-wide static setting, read from a system property and reapplied each time an
        // operation is constructed.
        Factory.setDictionariesFolder(SystemUtils.getSystemProperty("CDMA_RESOURCES_DIRECTORY"));
        cdmaKeyFactory = new CDMAKeyFactory("data_reduction");
        // Computed once here and used to name both the reader and the java.util.logging logger
        // that receives the handler.
        String operationName = getOperation();
        logger = LoggerFactory.getLogger(getClass().getName());
        uriReader = new CDMAUriReader(operationName);
        // The bridge is installed only when slf4j is backed by logback. Turning off parent
        // handlers on both java.util.logging loggers keeps their records from also reaching the
        // default console handlers, so they are emitted once, through slf4j.
        if (logger instanceof ch.qos.logback.classic.Logger) {
            java.util.logging.Logger.getLogger(operationName).addHandler(new ImageOperationHandler());
            java.util.logging.Logger.getLogger(operationName).setUseParentHandlers(false);
            uriReader.getLoggingTool().getLogger().setUseParentHandlers(false);
        }
    }

    /**
     * Builds text of the form V (D) from the project.version and build.date application messages.
     * A null builder starts a new one, and a null manager leaves the builder untouched, so the
     * result can be empty.
     */
    protected static StringBuilder appendApplicationVersion(MessageManager messageManager,
            StringBuilder builder) {
        if (builder == null) {
            builder = new StringBuilder();
        }
        if (messageManager != null) {
            builder.append(messageManager.getAppMessage("project.version"));
            builder.append(" (");
            builder.append(messageManager.getAppMessage("build.date"));
            builder.append(")");
        }
        return builder;
    }

    /**
     * messageManager is always set by the constructor, so this returns at least the parentheses.
     * saveResult still tests for blank text before using it.
     */
    protected String getApplicationVersion() {
        return appendApplicationVersion(messageManager, null).toString();
    }

    /**
     * Returns the name of the operation. This is the value that has to be saved in Nexus file for "operation" attribute
     *
     * @return The operation name
     */
    protected String getOperationName() {
        return getClass().getSimpleName();
    }

    /**
     * Guards against an override of getOperationName returning null by falling back to the simple
     * class name. The result is therefore never null.
     */
    protected final String getOperation() {
        String operation = getOperationName();
        if (operation == null) {
            operation = getClass().getSimpleName();
        }
        return operation;
    }

    /**
     * Clears buffered context and drops the result, so a following checkData no longer enforces
     * the previous image size and saveResult writes no result image.
     */
    protected void reset() {
        contextMap.clear();
        result = null;
    }

    /**
     * The exception helpers below format a bundled message template. String.valueOf turns a null
     * argument into the text null rather than failing.
     */
    protected ImageOperationException generateArgumentException(String arg) {
        return new ImageOperationException(
                String.format(messageManager.getMessage("Image.Operation.Argument.Error"), String.valueOf(arg)));
    }

    protected ImageOperationException generateArgumentRangeException(Object arg, Object min, Object max) {
        return new ImageOperationException(String.format(messageManager.getMessage("Image.Operation.Argument.Range.Error"),
                String.valueOf(arg), String.valueOf(min), String.valueOf(max)));
    }

    protected ImageOperationException generateURIException(String arg) {
        return new ImageOperationException(
                String.format(messageManager.getMessage("Image.Operation.URI.Error"), String.valueOf(arg)));
    }

    /**
     * Arrays.toString prints the two shapes, for example [100, 200], and yields null for a null
     * array.
     */
    protected ImageOperationException generateImageDimensionsException(String arg, int[] dim1, int[] dim2) {
        return new ImageOperationException(String.format(messageManager.getMessage("Image.Operation.Image.Dimensions.Error"),
                arg, Arrays.toString(dim1), Arrays.toString(dim2)));
    }

    protected ImageOperationException generateImageException(String uri, int[] position) {
        return new ImageOperationException(String.format(messageManager.getMessage("Image.Operation.Image.Error"), uri,
                Arrays.toString(position)));
    }

    /**
     * Accepts either one bare integer or a list wrapped in POSITION_START and POSITION_END, with
     * items separated by POSITION_SEPARATOR. For example, POSITION_START + "2" +
     * POSITION_SEPARATOR + " 5" + POSITION_END gives {2, 5}, and "7" gives {7}. Null, blank text,
     * any unparsable item and any negative item in the wrapped list all give null instead of an
     * exception.
     */
    protected int[] parsePosition(String value) {
        int[] position;
        if (value == null) {
            position = null;
        } else {
            value = value.trim();
            if (value.isEmpty()) {
                position = null;
            } else {
                try {
                    if (value.startsWith(POSITION_START) && value.endsWith(POSITION_END)) {
                        // replace removes every occurrence of the markers, not just the outer
                        // ones. Split takes POSITION_SEPARATOR as a regular expression. Empty
                        // brackets leave one empty item, which then fails parseInt and yields
                        // null.
                        String[] toAnalyze = value.replace(POSITION_START, "").replace(POSITION_END, "")
                                .split(POSITION_SEPARATOR);
                        int idx = 0;
                        position = new int[toAnalyze.length];
                        for (String val : toAnalyze) {
                            int tmp = Integer.parseInt(val.trim());
                            // Stops at the first negative index so a partly filled array is never
                            // returned.
                            if (tmp < 0) {
                                position = null;
                                return position;
                            } else {
                                position[idx++] = tmp;
                            }
                        }
                    } else {
                        position = new int[] { Integer.parseInt(value) };
                    }
                } catch (Exception e) {
                    position = null;
                }
            }
        }
        return position;
    }

    /**
     * First tries the argument as URI syntax. Only if that throws does it try it as a local file
     * path, so a syntactically valid but unreachable URI never falls back to the file system.
     * Failures are logged, never thrown, and the collection is returned, created when null,
     * possibly without a new entry.
     */
    protected Collection<URI> getExperimentURIs(String arg, Collection<URI> uris) {
        if (uris == null) {
            uris = new ArrayList<>();
        }
        URI uri = null;
        Exception creationException = null;
        try {
            uri = URI.create(arg);
        } catch (Exception e) {
            creationException = e;
            uri = null;
        }
        if (uri == null) {
            try {
                File tmp = new File(arg);
                // A file that does not exist leaves creationException set, so the original syntax
                // error is the one logged below.
                if (tmp.exists()) {
                    uri = tmp.toURI();
                    creationException = null;
                }
            } catch (Exception e) {
                uri = null;
            }
        }
        // When URI creation succeeded, or the file fallback cleared the error, uri is non-null
        // here and is registered through CDMABoxUtils.
        if (creationException == null) {
            try {
                CDMABoxUtils.addExperimentUri(uri, uris, true, cdmaKeyFactory);
            } catch (CDMAAccessException e) {
                logger.error(String.format(messageManager.getMessage("Image.Operation.URI.Experiment.Error"), arg), e);
            }
        } else {
            logger.error(String.format(messageManager.getMessage("Image.Operation.URI.Experiment.Error"), arg),
                    creationException);
        }
        return uris;
    }

    /**
     * Points the shared reader at the URI and takes the first non-null detector, then that
     * detector's first non-null acquisition config. Either may remain null and is still passed on.
     * It loads data through loadAcquisition and returns the reader's acquisition, or null when
     * there is no experiment config. Any other exception is wrapped in an ImageOperationException.
     */
    protected Acquisition getAcquisition(URI uri) throws ImageOperationException {
        try {
            Acquisition acquisition = null;
            uriReader.setUri(uri);
            ExperimentConfig config = uriReader.getExperimentConfigSource().getData();
            if (config != null) {
                Collection<Sensor> sensorList = config.getDetectorList();
                Sensor selected = null;
                if (sensorList != null) {
                    for (Sensor sensor : sensorList) {
                        if (sensor != null) {
                            selected = sensor;
                            break;
                        }
                    }
                }
                // selected can be null here when the detector list is null or holds only nulls.
                // What the config returns for null is up to ExperimentConfig.
                Collection<SensorConfig> sensorConfigList = config.getAcquisitionConfigListForDetector(selected);
                SensorConfig selectedConfig = null;
                if (sensorConfigList != null) {
                    for (SensorConfig sensorConfig : sensorConfigList) {
                        if (sensorConfig != null) {
                            selectedConfig = sensorConfig;
                            break;
                        }
                    }
                }
                // Goes through the overridable loadAcquisition, so a subclass changes what is
                // loaded here and in getScanData(URI) together.
                loadAcquisition(selectedConfig);
                acquisition = uriReader.getAcquisitionSource().getData();
            }
            return acquisition;
        } catch (Exception e) {
            // An ImageOperationException is rethrown as is, to keep its specific message. Anything
            // else is wrapped.
            if (e instanceof ImageOperationException) {
                throw (ImageOperationException) e;
            } else {
                throw new ImageOperationException(e);
            }
        }
    }

    /**
     * With no scalar names, it looks for an image stack. Otherwise it looks for any of the named
     * scalars in the acquisition data manager. A null acquisition or an empty scan list gives
     * null.
     */
    protected ScanData getScanData(Acquisition acquisition, String... scalars) throws ImageOperationException {
        try {
            ScanData data = null;
            if (acquisition == null) {
                data = null;
            } else {
                boolean image = scalars == null || scalars.length == 0;
                Collection<ScanData> scanDataList = acquisition.getScanDataList();
                if (scanDataList == null || scanDataList.isEmpty()) {
                    data = null;
                } else {
                    // only the first non-null scan data is checked
                    for (ScanData scanData : scanDataList) {
                        // Only the first non-null entry is examined. For the list [null, A without
                        // images, B with images] and no scalars, the result is null because the
                        // loop stops at A.
                        if (scanData != null) {
                            if (image) {
                                if (scanData.getImageStack() != null) {
                                    data = scanData;
                                }
                            } else {
                                for (String scalar : scalars) {
                                    if (scanData.getAcquisitionDataManager().getNamedDataShape(scalar) != null) {
                                        data = scanData;
                                        break;
                                    }
                                }
                            }
                            // This break sits outside the match test, so a non-matching first
                            // entry still ends the search.
                            break;
                        }
                    }
                }
            }
            return data;
        } catch (Exception e) {
            if (e instanceof ImageOperationException) {
                throw (ImageOperationException) e;
            } else {
                throw new ImageOperationException(e);
            }
        }
    }

    /**
     * Asks the reader to load images only. Subclasses needing other data override this single
     * point.
     */
    protected void loadAcquisition(SensorConfig selectedConfig) throws CDMAAccessException {
        uriReader.loadAcquisition(selectedConfig, new LoadableData[] { LoadableData.IMAGES });
    }

    /**
     * Picks the detector and config the same way as getAcquisition. Unlike
     * getScanData(Acquisition, String...), it scans the whole list for the first non-null entry
     * with an image stack: for [null, A without images, B with images] it returns B.
     */
    protected ScanData getScanData(URI uri) throws ImageOperationException {
        try {
            ScanData data = null;
            uriReader.setUri(uri);
            ExperimentConfig config = uriReader.getExperimentConfigSource().getData();
            if (config != null) {
                Collection<Sensor> sensorList = config.getDetectorList();
                Sensor selected = null;
                if (sensorList != null) {
                    for (Sensor sensor : sensorList) {
                        if (sensor != null) {
                            selected = sensor;
                            break;
                        }
                    }
                }
                Collection<SensorConfig> sensorConfigList = config.getAcquisitionConfigListForDetector(selected);
                SensorConfig selectedConfig = null;
                if (sensorConfigList != null) {
                    for (SensorConfig sensorConfig : sensorConfigList) {
                        if (sensorConfig != null) {
                            selectedConfig = sensorConfig;
                            break;
                        }
                    }
                }
                loadAcquisition(selectedConfig);
                Acquisition acquisition = uriReader.getAcquisitionSource().getData();
                if (acquisition == null) {
                    data = null;
                } else {
                    Collection<ScanData> scanDataList = acquisition.getScanDataList();
                    if (scanDataList == null || scanDataList.isEmpty()) {
                        data = null;
                    } else {
                        for (ScanData scanData : scanDataList) {
                            if (scanData != null && scanData.getImageStack() != null) {
                                data = scanData;
                                break;
                            }
                        }
                    }
                }
            }
            return data;
        } catch (Exception e) {
            if (e instanceof ImageOperationException) {
                throw (ImageOperationException) e;
            } else {
                throw new ImageOperationException(e);
            }
        }
    }

    /**
     * Uses URI.create only, with no file path fallback as in getExperimentURIs, so a path with
     * spaces or backslashes fails here and is wrapped as an ImageOperationException.
     */
    protected ScanData getScanData(String arg) throws ImageOperationException {
        try {
            URI uri = URI.create(arg);
            return getScanData(uri);
        } catch (Exception e) {
            if (e instanceof ImageOperationException) {
                throw (ImageOperationException) e;
            } else {
                throw new ImageOperationException(e);
            }
        }
    }

    /**
     * scanData must not be null because it is used directly. The uri argument serves only in the
     * error message. An image missing its shape or its value is treated like a missing image.
     */
    protected FlatData getImageAt(ScanData scanData, String uri, int[] position) throws ImageOperationException {
        FlatData data = scanData.getImageAt(position);
        if (data == null) {
            throw generateImageException(uri, position);
        } else {
            int[] dimensions = data.getRealShape();
            Object value = data.getValue();
            if (dimensions == null || value == null) {
                throw generateImageException(uri, position);
            }
        }
        return data;
    }

    /**
     * Null scan data means the URI could not be read. Once a result exists, each further stack
     * must have exactly the result's real shape. The first image read before any result exists is
     * therefore never size-checked.
     */
    protected void checkData(ScanData data, String uri) throws ImageOperationException {
        if (data == null) {
            throw generateURIException(uri);
        } else {
            // check if image dimensions are valid
            if (result != null) {
                ImageStack stack = data.getImageStack();
                if (!ObjectUtils.sameObject(stack.getImageSize(), result.getRealShape())) { throw generateImageDimensionsException(uri,
                        stack.getImageSize(), result.getRealShape()); }
            }
        }
    }

    protected void bufferContext(String[] args, int index) throws ImageOperationException {
        // Does nothing unless both args[index] and args[index + 1] exist. For three arguments and
        // index 2 the call is silently ignored, while index 1 reads the URI at 1 and the position
        // at 2.
        if ((args != null) && (args.length > 0) && (index > -1) && (index < args.length) && (index + 1 < args.length)) {
            ScanData scanData = getScanData(args[index]);
            // The scan URI is read first, so a bad URI fails before the position is checked. A
            // position that parsePosition rejects becomes an argument exception.
            int[] position = parsePosition(args[index + 1]);
            if (position == null) {
                throw generateArgumentException(args[index + 1]);
            } else {
                contextDataDelegate.bufferContext(scanData, position);
            }
        }
    }

    /**
     * Strips only the last extension: scan.nxs gives scan and a.b.c gives a.b. A name whose only
     * dot is its first character, such as .data, is kept whole because index 0 is not greater than
     * 0.
     */
    protected String getGroupName(File f) {
        String name = f.getName();
        int index = name.lastIndexOf('.');
        if (index > 0) {
            name = name.substring(0, index);
        }
        return name;
    }

    /**
     * Writes the result image under NODE_IMAGE with no stack shape and no returned writer, so the
     * file is closed before returning.
     */
    protected void saveResult(String path, String[] args) throws ImageOperationException {
        saveResult(path, args, null, false, NODE_IMAGE, NODE_IMAGE);
    }

    /**
     * Same defaults as the two-argument form, but the caller can request stack mode and an open
     * writer.
     */
    protected DataItemWriter saveResult(String path, String[] args, int[] stackShape, boolean resultNeeded)
            throws ImageOperationException {
        return saveResult(path, args, stackShape, resultNeeded, NODE_IMAGE, NODE_IMAGE);
    }

    /**
     * Writes a fresh NeXus file: the root gets creator and mapping dictionary attributes, an entry
     * group named after the file gets class and operation attributes, and under it come the
     * context group with the arguments plus a result group. The result is either the single image
     * in result or empty stack items for later partial writes. With resultNeeded and items
     * created, the open dataset is returned inside a DataItemWriter and the caller must save and
     * close it. Otherwise the method returns null.
     */
    protected DataItemWriter saveResult(String path, String[] args, int[] stackShape, boolean resultNeeded,
            String resultType, String... resultNames) throws ImageOperationException {
        DataItemWriter dataItemWriter = null;
        IDataset dataset = null;
        try {
            // Guarantees the NeXus extension, so out and out + NEXUS_FULL_EXTENSION name the same
            // file.
            if (!path.endsWith(NEXUS_FULL_EXTENSION)) {
                path += NEXUS_FULL_EXTENSION;
            }
            // On Windows, decomposing to NFD then dropping non-ASCII turns an accented letter such
            // as é into plain e. Characters with no ASCII base are removed entirely.
            if (System.getProperty("os.name").toLowerCase().contains("windows")) {
                // remove special characters
                path = Normalizer.normalize(path, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
            }
            File f = new File(path);
            // An existing regular file is replaced after a warning. For a new file, missing parent
            // folders are created first so the dataset can be created there.
            if (f.exists()) {
                if (f.isFile()) {
                    warn(String.format(messageManager.getMessage("Image.Operation.File.Exists"), path), null);
                    f.delete();
                }
            } else {
                File parent = f.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
            }
            // Something that is not a file (a directory) can't be replaced
            if (!f.isFile() && f.exists()) { throw new ImageOperationException(
                    String.format(messageManager.getMessage("Image.Operation.File.Invalid"), path)); }
            // The CDMA factory is chosen from the target URI. A null factory means no plugin
            // handles it.
            URI nexusUri = f.toURI();
            IFactory factory = Factory.getFactory(nexusUri);
            if (factory == null) { throw new ImageOperationException(
                    String.format(messageManager.getMessage("Image.Operation.Export.Factory.Error"), path)); }
            IDataItem[] items = null;
            try {
                // The second argument asks for a dataset opened for writing. A null dataset is
                // reported with the export dataset message.
                dataset = factory.createDatasetInstance(nexusUri, true);
                if (dataset == null) { throw new ImageOperationException(
                        String.format(messageManager.getMessage("Image.Operation.Export.Dataset.Error"), path)); }
                String name = getGroupName(f);
                IGroup root = dataset.getRootGroup();
                // When the version text is blank, the creator attribute holds only the operation
                // name. Otherwise it is the operation name, a space, then the version text.
                String applicationVersion = getApplicationVersion();
                String operation = getOperation();
                if ((applicationVersion == null) || applicationVersion.trim().isEmpty()) {
                    root.addStringAttribute(ATTRIBUTE_CREATOR, operation);
                } else {
                    root.addStringAttribute(ATTRIBUTE_CREATOR, operation + " " + applicationVersion);
                }
                root.addStringAttribute(ATTRIBUTE_MAPPING_DICTIONARY, MAPPING_DICTIONARY);
                // The entry group's name comes from the file name, which lets stack mode find it
                // again after reopening.
                IGroup nxEntry = factory.createGroup(root, name);
                nxEntry.addStringAttribute(ATTRIBUTE_CLASS, CLASS_ENTRY);
                nxEntry.addStringAttribute(ATTRIBUTE_OPERATION, operation);
                // The delegate fills this two-slot array: slot 0 with the camera and slot 1 with
                // the region. Either may remain null.
                String[] cameraAndRegion = new String[2];
                IGroup contextGroup = contextDataDelegate.writeContext(factory, nxEntry, name, cameraAndRegion);
                String camera = cameraAndRegion[0];
                String region = cameraAndRegion[1];
                // generic data creation
                factory.createDataItem(contextGroup, NODE_ARGUMENTS, args);
                // The result group is always created, even when neither branch below adds a data
                // item.
                IGroup resultGroup = factory.createGroup(nxEntry, NODE_RESULT);
                resultGroup.addStringAttribute(ATTRIBUTE_CLASS, CLASS_DATA);
                // Single-image mode needs a complete result and exactly one result name. The flat
                // value is reshaped into nested arrays of the real shape, so a 2 by 3 image
                // becomes two rows of three values.
                if ((result != null) && (result.getRealShape() != null) && (result.getValue() != null)
                        && (resultNames != null) && (resultNames.length == 1) && (resultNames[0] != null)) {
                    items = new IDataItem[] { factory.createDataItem(resultGroup, resultNames[0], ArrayUtils
                            .convertArrayDimensionFrom1ToN(result.getValue(), result.getRealShape())) };
                } else if ((stackShape != null) && (resultNames != null) && (resultNames.length > 0)) {
                    // Use partial write mode for stacks
                    dataset.save();
                    // Stack mode first saves and closes the CDMA dataset so that the reopened HDF
                    // dataset contains the entry and result groups just written. The group lookups
                    // below depend on them.
                    dataset.close(true);
                    dataset = new HdfDataset("SoleilNeXus", new File(nexusUri), true);
                    items = new IDataItem[resultNames.length];
                    int i = 0;
                    for (String resultName : resultNames) {
                        // Each result name gets an item in partial write mode, backed by a double
                        // array of stackShape, so the caller can fill slices later through the
                        // DataItemWriter instead of holding the full stack.
                        HdfDataItem writeItem = new HdfDataItem("SoleilNeXus", resultName, false);
                        writeItem.setPartialWriteMode(true);
                        writeItem.setCachedData(new HdfArray("SoleilNeXus", double.class, stackShape), false);
                        items[i++] = writeItem;
                        dataset.getRootGroup().getGroup(name).getGroup(NODE_RESULT).addDataItem(writeItem);
                    }
                }
                // When neither branch ran, items stays null: only context and arguments are saved,
                // and no writer is returned even if resultNeeded is true.
                if (items != null) {
                    for (IDataItem item : items) {
                        item.addStringAttribute(ATTRIBUTE_INTERPRETATION, resultType);
                        // Equipment and region attributes are added only when the context supplied
                        // both.
                        if ((camera != null) && (region != null)) {
                            item.addStringAttribute(ATTRIBUTE_EQUIPMENT, camera);
                            item.addStringAttribute(ATTRIBUTE_REGION, region);
                        }
                    }
                }
                dataset.save();
            } finally {
                // The finally block runs on success and on failure. With a needed result and
                // existing items, the dataset is left open for the returned writer. Otherwise it
                // is closed here.
                if (resultNeeded && (items != null)) {
                    dataItemWriter = new DataItemWriter(dataset, items);
                } else {
                    dataset.close(true);
                }
            }

        } catch (Exception e) {
            // Only the kept-open case needs closing here, since the finally block already closed
            // the dataset in the other case. Close errors are ignored so the original exception is
            // the one propagated.
            if (resultNeeded && (dataset != null)) {
                try {
                    dataset.close(true);
                } catch (DataAccessException dae) {
                    // ignore
                }
            }
            if (e instanceof ImageOperationException) {
                throw (ImageOperationException) e;
            } else {
                // A null dataset means the failure happened before or during dataset creation, so
                // the export dataset message is used with the cause attached.
                if (dataset == null) {
                    throw new ImageOperationException(String.format(messageManager.getMessage("Image.Operation.Export.Dataset.Error"), path), e);
                } else {
                    throw new ImageOperationException(e);
                }
            }
        }
        return dataItemWriter;
    }

    /**
     * Produces a line such as <timestamp> - WARN: disk full, with a newline and the printed stack
     * trace appended when a throwable is given.
     */
    protected StringBuilder buildLoggingStringBuilder(String lvl, String message, Throwable throwable) {
        StringBuilder builder = new StringBuilder(dateFormat.format(new Date()));
        builder.append(DATE_SEPARATOR).append(lvl).append(HEADER_END).append(message);
        if (throwable != null) {
            builder.append('\n').append(ObjectUtils.printStackTrace(throwable));
        }
        return builder;
    }

    /**
     * This and the three methods below pick the one-argument slf4j call when there is no
     * throwable, and the two-argument form otherwise.
     */
    protected void error(String message, Throwable throwable) {
        if (throwable == null) {
            logger.error(message);
        } else {
            logger.error(message, throwable);
        }
    }

    protected void warn(String message, Throwable throwable) {
        if (throwable == null) {
            logger.warn(message);
        } else {
            logger.warn(message, throwable);
        }
    }

    protected void info(String message, Throwable throwable) {
        if (throwable == null) {
            logger.info(message);
        } else {
            logger.info(message, throwable);
        }
    }

    protected void debug(String message, Throwable throwable) {
        if (throwable == null) {
            logger.debug(message);
        } else {
            logger.debug(message, throwable);
        }
    }

    /**
     * The TaskManager gets a java.util.logging logger whose records end up in this operation's
     * slf4j logger.
     */
    @Override
    public TaskManager generateTaskManager() {
        return new TaskManager(new FakeLogger());
    }

    /**
     * Receives the same arguments passed to run, unchanged.
     */
    protected abstract void doRun(String[] args);

    /**
     * Final, so every operation gets the same locale handling and start and done messages around
     * doRun. If doRun throws, the done message is not logged.
     */
    @Override
    public final void run(String[] args) {
        // EN selects Locale.US and FR selects Locale.FRANCE, compared without regard to case. Any
        // other value, or a missing property, leaves the default locale unchanged. The setting is
        // JVM-wide.
        String language = System.getProperty(LANGUAGE);
        if (EN.equalsIgnoreCase(language)) {
            Locale.setDefault(Locale.US);
        } else if (FR.equalsIgnoreCase(language)) {
            Locale.setDefault(Locale.FRANCE);
        }
        String operation = getOperation();
        info(String.format(messageManager.getMessage("Image.Operation.Start"), operation), null);
        doRun(args);
        info(String.format(messageManager.getMessage("Image.Operation.Done"), operation), null);
    }

    /**
     * A nameless java.util.logging logger without a resource bundle. Every log overload builds a
     * LogRecord and ends in log(LogRecord), which forwards to slf4j without calling the
     * superclass, so no java.util.logging handlers or level filtering apply.
     */
    @SuppressWarnings("serial")
    private class FakeLogger extends java.util.logging.Logger {

        public FakeLogger() {
            super(null, null);
        }

        @Override
        public void log(Level level, String msg) {
            log(level, msg, (Throwable) null);
        }

        @Override
        public void log(Level level, String msg, Object param1) {
            log(level, msg, new Object[] { param1 });
        }

        @Override
        public void log(Level level, String msg, Object[] params) {
            // The parameters are stored on the record, but only the raw message text and the
            // throwable are forwarded below.
            LogRecord lr = new LogRecord(level, msg);
            lr.setParameters(params);
            log(lr);
        }

        @Override
        public void log(Level level, String msg, Throwable thrown) {
            LogRecord lr = new LogRecord(level, msg);
            lr.setThrown(thrown);
            log(lr);
        }

        @Override
        public void log(LogRecord record) {
            // Dispatches on the numeric level. INFO goes to info, LVL_WARNING to warn and
            // LVL_SEVERE to error. Every other level, CONFIG and the FINE family included, goes to
            // debug.
            switch (record.getLevel().intValue()) {
                case 800: // INFO
                    // Qualifying with AImageOperation.this is required because
                    // java.util.logging.Logger declares its own info methods, which would hide the
                    // outer two-argument info. Logger has no warn, error or debug methods, so
                    // those names reach the outer class directly.
                    AImageOperation.this.info(record.getMessage(), record.getThrown());
                    break;
                case LVL_WARNING:
                    warn(record.getMessage(), record.getThrown());
                    break;
                case LVL_SEVERE:
                    error(record.getMessage(), record.getThrown());
                    break;
                default:
                    debug(record.getMessage(), record.getThrown());
                    break;
            }
        }
    }

    /**
     * Installed by the constructor on the java.util.logging logger named after the operation. It
     * maps FINEST, FINER and FINE to debug, LVL_WARNING to warn and LVL_SEVERE to error.
     * Everything else, including INFO and CONFIG, goes to info.
     */
    protected class ImageOperationHandler extends Handler {

        protected final SimpleDateFormat format;

        public ImageOperationHandler() {
            super();
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        }

        /**
         * No level or filter check is done here, so every record the logger hands over is
         * forwarded and slf4j's own level decides what is printed.
         */
        @Override
        public void publish(LogRecord record) {
            Level level = record.getLevel();
            String message = record.getMessage();
            Throwable throwable = record.getThrown();
            switch (level.intValue()) {
                case LVL_FINEST:
                case LVL_FINER:
                case LVL_FINE:
                    debug(message, throwable);
                    break;
                case LVL_WARNING:
                    warn(message, throwable);
                    break;
                case LVL_SEVERE:
                    error(message, throwable);
                    break;
                default:
                    info(message, throwable);
                    break;
            }
        }

        /**
         * Records are passed on immediately, so there is no buffer to flush or resource to
         * release.
         */
        @Override
        public void flush() {
            // nothing to do
        }

        @Override
        public void close() throws SecurityException {
            // nothing to do
        }

    }

    /**
     * A class that contains needed items for saving operation result in a file
     */
    protected class DataItemWriter {

        /**
         * The dataset left open by saveResult. In stack mode this is the reopened HDF dataset that
         * the items were added to.
         */
        private final IDataset writer;
        private final IDataItem[] items;

        /**
         * Built only by saveResult when resultNeeded is true and items exist. The holder of this
         * object owns the dataset and is responsible for saving and closing it.
         */
        public DataItemWriter(IDataset writer, IDataItem... items) {
            super();
            this.writer = writer;
            this.items = items;
        }

        public IDataset getWriter() {
            return writer;
        }

        public IDataItem[] getItems() {
            return items;
        }

    }

    /**
     * Iterates over the positions described by a text argument split on INDEXES_SEPARATOR. Each
     * entry is either a single position in parsePosition syntax, or a range RANGE_START a
     * RANGE_SEPARATOR b RANGE_END with an optional step after STEP_SEPARATOR. Ranges are walked
     * inside shape with ArrayUtils.incrementStepPosition. Unparsable entries come out as null, and
     * returned arrays are clones.
     */
    protected class IndexesIterator implements Iterator<int[]> {

        /**
         * The raw entries. idx points at the entry being consumed and only moves forward.
         */
        private final String[] indexes;
        private final int[] shape;
        private int idx;
        private int[] position;
        /**
         * start and end are both non-null only while a range entry is being walked. They are
         * cleared once the range is exhausted so the next call parses a new entry.
         */
        private int[] start;
        private int[] end;
        /**
         * The range step, set from the entry text or from STEP_DEFAULT each time a range is
         * parsed.
         */
        private int step;

        /**
         * Fails on null input. The split drops trailing empty strings, so no entries remain only
         * when the trimmed text consists entirely of separator matches. Empty text still yields
         * one empty entry.
         */
        public IndexesIterator(String toParse, int[] shape) throws ImageOperationException {
            super();
            this.shape = shape;
            position = null;
            idx = 0;
            start = null;
            end = null;
            if (toParse == null) {
                throw generateArgumentException(String.valueOf(toParse));
            } else {
                toParse = toParse.trim();
                indexes = toParse.split(INDEXES_SEPARATOR);
                if (indexes.length == 0) { throw generateArgumentException(toParse); }
            }
        }

        @Override
        public boolean hasNext() {
            // Nothing is produced for a null or empty shape, even when entries remain.
            boolean hasNext = (shape != null) && (shape.length > 0) && (indexes != null) && (idx < indexes.length);
            if (hasNext) {
                if ((start != null) || (end != null)) {
                    // Inside a range, stepping is tried on a clone so the check does not move the
                    // real position. When no step fits, the answer depends on whether an entry
                    // follows the current one.
                    hasNext = ArrayUtils.incrementStepPosition(shape, position.clone(), step, end);
                    if (!hasNext) {
                        hasNext = idx < indexes.length - 1;
                    }
                }
            }
            return hasNext;
        }

        @Override
        public int[] next() {
            boolean incrementOk = true;
            boolean hasNextInRange = true;
            // With both bounds set, the current range continues by stepping position in place.
            // Otherwise the entry at idx is parsed.
            if ((start != null) && (end != null)) {
                incrementOk = ArrayUtils.incrementStepPosition(shape, position, step, end);
            } else {
                String val = indexes[idx].trim();
                if (val.startsWith(RANGE_START) && val.endsWith(RANGE_END)) {
                    String[] toAnalyze = null;
                    // For a range written as RANGE_START 2 RANGE_SEPARATOR 6 STEP_SEPARATOR 3
                    // RANGE_END, the two pieces give bounds 2 and 6 and step 3. A non-numeric step
                    // makes parseInt throw NumberFormatException out of next.
                    if (val.contains(STEP_SEPARATOR)) {
                        String[] toAnalyzeStep = val.split(STEP_SEPARATOR);
                        // More than one STEP_SEPARATOR leaves toAnalyze null, which the check
                        // below treats as a malformed entry.
                        if (toAnalyzeStep.length == 2) {
                            String valPos = toAnalyzeStep[0];
                            toAnalyze = valPos.replace(RANGE_START, "").split(RANGE_SEPARATOR);
                            String valStep = toAnalyzeStep[1].trim().replace(RANGE_END, "");
                            step = Integer.parseInt(valStep);
                        }
                    } else {
                        toAnalyze = val.replace(RANGE_START, "").replace(RANGE_END, "").split(RANGE_SEPARATOR);
                        step = STEP_DEFAULT;
                    }
                    // A range without exactly two bounds is skipped: null is returned and the
                    // entry is consumed.
                    if (toAnalyze == null || toAnalyze.length != 2) {
                        position = null;
                        idx++;
                    } else {
                        start = parsePosition(toAnalyze[0]);
                        end = parsePosition(toAnalyze[1]);
                        // Bounds given in descending order are swapped so the walk always runs
                        // from the smaller to the larger position.
                        if (ArrayUtils.isGreater(start, end)) {
                            // reverse
                            int[] tmp = start;
                            start = end;
                            end = tmp;
                        }
                        // If either bound fails parsePosition, the range is abandoned: null is
                        // returned and idx moves past the entry.
                        if ((start != null) && (end != null)) {
                            position = start.clone();
                        } else {
                            position = null;
                            start = null;
                            end = null;
                            idx++;
                        }
                    }
                } else {
                    // A single position is consumed in one call and may be null when it does not
                    // parse.
                    position = parsePosition(val);
                    idx++;
                }
            }
            // A look-ahead on a clone tells whether one more step still fits after the position
            // about to be returned.
            if ((start != null) || (end != null)) {
                hasNextInRange = ArrayUtils.incrementStepPosition(shape, position.clone(), step, end);
            }
            // The range closes when the position is the last one in shape, equals end, the
            // in-place step failed, or no further step fits. Moving idx and clearing the bounds
            // then makes the next call read a new entry.
            if (((start != null) || (end != null)) && (ArrayUtils.isMaxPosition(shape, position)
                    || ArrayUtils.equals(position, end) || (!incrementOk) || (!hasNextInRange))) {
                idx++;
                start = null;
                end = null;
            }
            // A clone is returned so callers cannot change the iterator's own position.
            return position == null ? null : position.clone();
        }

        /**
         * Removal makes no sense for positions generated from text, so it is always refused.
         */
        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}

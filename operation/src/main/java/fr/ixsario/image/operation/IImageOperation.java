/*
 * Collects the constants shared by image operations and declares the two entry points each
 * operation provides: run, which receives the program arguments, and generateTaskManager, which
 * supplies the TaskManager used to treat a stack. The constants are log level numbers, keys for
 * context nodes, attribute and node names of the mapping dictionary, NeXus class names and the
 * file extension, delimiters for writing stack positions and ranges as text, and a language
 * property with its two codes. All fields are compile-time constants, so implementing classes can
 * use them unqualified.
 */
package fr.ixsario.image.operation;

import fr.ixsario.data.manager.TaskManager;

/**
 * An interface to define image data operations
 * 
 */
public interface IImageOperation {

    // Log levels
    public static final int LVL_SEVERE = 1000;
    /**
     * Levels drop as severity drops, from 1000 for severe to 300 for finest, so comparing two
     * levels numerically orders them by severity.
     */
    public static final int LVL_WARNING = 900;
    public static final int LVL_FINE = 500;
    public static final int LVL_FINER = 400;
    public static final int LVL_FINEST = 300;

    // Default step
    public static final int STEP_DEFAULT = 1;

    // General node keys
    public static final String SCAN_ORIGIN = "scanOrigin";
    /**
     * No two general keys share a value, but short keys such as energy or gain also appear inside
     * longer ones like beamEnergy or detectorGain, so keys must be matched exactly and not by
     * substring.
     */
    public static final String SCAN_NAME = "scanName";
    public static final String COMMENTS = "comments";
    public static final String EXIT_SLITS = "exitSlits";
    public static final String BEAM_ENERGY = "beamEnergy";
    public static final String ENERGY = "energy";
    public static final String LAMBDA = "lambda";
    public static final String GAMMA_0 = "gamma0";
    public static final String DELTA_0 = "delta0";
    public static final String ENCODER_DELTA = "encoderDelta";
    public static final String SLICES = "slices";
    public static final String LAST_Z_CHANNEL = "lastZChannel";
    public static final String FIRST_Z_CHANNEL = "firstZChannel";
    public static final String LAST_X_CHANNEL = "lastXChannel";
    public static final String FIRST_X_CHANNEL = "firstXChannel";
    public static final String STEP_TIME = "stepTime";
    public static final String ENERGY_STEP = "energyStep";
    public static final String HIGH_ENERGY = "highEnergy";
    public static final String LOW_ENERGY = "lowEnergy";
    public static final String PASS_ENERGY = "passEnergy";
    public static final String LENS_MODE = "lensMode";
    public static final String ACQUISITION_MODE = "acquisitionMode";
    public static final String SWEEPS = "sweeps";
    public static final String Z_POSITIONS = "zPositions";
    public static final String X_POSITIONS = "xPositions";
    public static final String Z0 = "z0";
    public static final String X0 = "x0";
    public static final String SLICE_SCALE = "sliceScale";
    public static final String ENERGY_SCALE = "energyScale";
    public static final String DARK = "dark";
    public static final String DETECTOR_GAIN = "detectorGain";
    public static final String GAIN = "gain";
    public static final String PIXEL_SIZE = "pixelSize";
    public static final String DISTANCE = "distance";
    public static final String SHUTTER_CLOSE_DELAY = "shutterCloseDelay";
    public static final String EXPOSURE_TIME = "exposureTime";
    public static final String DETECTOR_BASED_UNCERTAINTY = "detectorBasedUncertainty";
    public static final String DETECTOR_BIAS = "detectorBias";
    public static final String Z_BIN = "zBin";
    public static final String X_BIN = "xBin";

    // Camera-specific node keys
    public static final String MONITOR_PREFIX = "MONITOR_";
    /**
     * A prefix followed by a suffix, e.g. CAMERA_PREFIX + NAME_SUFFIX, reads CAMERA_NAME; these
     * upper-case pieces differ from the lower-case CAMERA and REGION keys below.
     */
    public static final String CAMERA_PREFIX = "CAMERA_";
    public static final String NAME_SUFFIX = "NAME";
    public static final String REGION_SUFFIX = "REGION";
    public static final String CAMERA = "camera";
    public static final String REGION = "region";

    // Dictionary attribute names
    public static final String ATTRIBUTE_INTERPRETATION = "interpretation";
    public static final String ATTRIBUTE_CREATOR = "creator";
    public static final String ATTRIBUTE_MAPPING_DICTIONARY = "dictionary";
    /**
     * NX_class is the NeXus attribute whose values are class names such as the CLASS_ constants
     * declared further down.
     */
    public static final String ATTRIBUTE_CLASS = "NX_class";
    public static final String ATTRIBUTE_EQUIPMENT = "equipment";
    /**
     * Same text as the REGION node key, so the string region alone cannot tell whether it names a
     * node or an attribute.
     */
    public static final String ATTRIBUTE_REGION = "region";
    public static final String ATTRIBUTE_SCAN = "acquisition_sequence";
    public static final String ATTRIBUTE_OPERATION = "operation";
    public static final String ATTRIBUTE_FORMAT = "format";
    public static final String ATTRIBUTE_UNIT = "unit";
    /**
     * UNIT and UNITS are two distinct attribute names, singular and plural, not aliases.
     */
    public static final String ATTRIBUTE_UNITS = "units";
    public static final String ATTRIBUTE_TARGET = "target";
    public static final String ATTRIBUTE_LONG_NAME = "long_name";
    public static final String ATTRIBUTE_DESCRIPTION = "description";

    // Dictionary name
    public static final String MAPPING_DICTIONARY = "image_operation.xml";

    // Dictionary node names
    public static final String NODE_CONTEXT = "context";
    /**
     * Dictionary node names are snake_case, unlike the camelCase context keys above.
     */
    public static final String NODE_RESULT = "result";
    public static final String NODE_IMAGE = "image";
    public static final String NODE_SPECTRUM = "spectrum";
    public static final String NODE_SCALAR = "scalar";
    public static final String NODE_INTENSITY_MONITORS = "intensity_monitors";
    public static final String NODE_INTENSITY = "intensity";
    public static final String NODE_ARGUMENTS = "arguments";

    // NeXus classes
    public static final String CLASS_ENTRY = "NXentry";
    /**
     * Each class name starts with NX, the prefix NeXus uses for its base classes.
     */
    public static final String CLASS_DATA = "NXdata";
    public static final String CLASS_INSTRUMENT = "NXinstrument";
    public static final String CLASS_INTENSITY_MONITOR = "NXintensity_monitor";
    public static final String CLASS_DETECTOR = "NXdetector";

    // NeXus Internal path separator
    public static final String NXS_INTERNAL_PATH_SEPARATOR = "/";

    // NeXus File extensions
    public static final String NEXUS_EXTENSION = "nxs";
    /**
     * Built at compile time: "." + "nxs" gives ".nxs", so changing NEXUS_EXTENSION updates both
     * constants.
     */
    public static final String NEXUS_FULL_EXTENSION = "." + NEXUS_EXTENSION;

    // Strings for resolving stacks
    public static final String RANGE_START = "[";
    /**
     * All eight stack delimiters are distinct single characters, so each can be found with a
     * one-character search and none can be mistaken for another.
     */
    public static final String RANGE_END = "]";
    public static final String RANGE_SEPARATOR = "-";
    public static final String STEP_SEPARATOR = ":";
    public static final String POSITION_START = "{";
    public static final String POSITION_END = "}";
    public static final String POSITION_SEPARATOR = ",";
    public static final String INDEXES_SEPARATOR = ";";

    // System properties
    public static final String LANGUAGE = "language";

    // Languages
    public static final String EN = "en";
    /**
     * EN and FR are the two lower-case language codes declared for the LANGUAGE property.
     */
    public static final String FR = "fr";

    /**
     * Runs the operation
     * 
     * @param args The program arguments
     */
    public void run(String[] args);

    /**
     * Generates the {@link TaskManager} that treats a stack
     * 
     * @return A {@link TaskManager}
     */
    public TaskManager generateTaskManager();

}

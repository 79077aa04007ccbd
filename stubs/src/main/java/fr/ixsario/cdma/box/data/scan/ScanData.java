// Stand-in for the maker's fr.ixsario.cdma.box.data.scan.ScanData (not to be had): a scan's image stack in an HDF5
// file, read image by image through jhdf.
package fr.ixsario.cdma.box.data.scan;

import fr.ixsario.cdma.box.data.ImageStack;
import fr.ixsario.cdma.box.data.sensor.SensorConfig;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.lib.project.data.FlatData;
import fr.ixsario.lib.project.math.ArrayUtils;
import fr.ixsario.lib.project.math.NumberArrayUtils;

import java.io.File;
import java.util.Arrays;

import io.jhdf.HdfFile;

public class ScanData {

    private final String name;
    private final SensorConfig sensorConfig;
    private final File file;
    private final String imagePath;
    private final int[] dimensions;
    private final ImageStack imageStack;
    private final IAcquisitionDataManager acquisitionDataManager;

    /**
     * @param dimensions The dimensions of the image dataset: the stack's, then the image's two
     */
    public ScanData(String name, SensorConfig sensorConfig, File file, String imagePath, int[] dimensions,
            IAcquisitionDataManager acquisitionDataManager) {
        this.name = name;
        this.sensorConfig = sensorConfig;
        this.file = file;
        this.imagePath = imagePath;
        this.dimensions = dimensions;
        this.imageStack = new ImageStack(Arrays.copyOfRange(dimensions, dimensions.length - 2, dimensions.length));
        this.acquisitionDataManager = acquisitionDataManager;
    }

    public String getName() {
        return name;
    }

    public SensorConfig getSensorConfig() {
        return sensorConfig;
    }

    public ImageStack getImageStack() {
        return imageStack;
    }

    /**
     * Returns the stack's shape: <code>[1]</code> for a single image
     */
    public int[] getStackShape() {
        return dimensions.length == 2 ? new int[] { 1 } : Arrays.copyOf(dimensions, dimensions.length - 2);
    }

    public int[] getImageSize() {
        return imageStack.getImageSize();
    }

    public IAcquisitionDataManager getAcquisitionDataManager() {
        return acquisitionDataManager;
    }

    /**
     * Reads one image, or returns <code>null</code> for a position outside the stack
     */
    public FlatData getImageAt(int[] position) {
        FlatData image = null;
        if (ArrayUtils.isPosition(getStackShape(), position)) {
            int stackRank = dimensions.length - 2;
            long[] offset = new long[dimensions.length];
            int[] sliceShape = new int[dimensions.length];
            for (int i = 0; i < dimensions.length; i++) {
                offset[i] = i < stackRank ? position[i] : 0;
                sliceShape[i] = i < stackRank ? 1 : dimensions[i];
            }
            try (HdfFile hdfFile = new HdfFile(file)) {
                Object slice = hdfFile.getDatasetByPath(imagePath).getData(offset, sliceShape);
                image = new FlatData(getImageSize(), NumberArrayUtils.extractDoubleArray(slice));
            } catch (RuntimeException e) {
                image = null;
            }
        }
        return image;
    }

}

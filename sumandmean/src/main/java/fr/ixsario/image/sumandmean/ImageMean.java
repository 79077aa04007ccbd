package fr.ixsario.image.sumandmean;

public class ImageMean extends AImageSumOrMean {

    public ImageMean() {
        // true makes doRun divide the summed images and the total exposure by the number of
        // images.
        super(true);
    }

    /**
     * Main launcher
     * 
     * @param args Program arguments:
     * <ol>
     * <li>The path of the file that will be created.</li>
     * <li>The context arguments (second and third arguments).</li>
     * <li>Then, pairs of: the scan data, and the indexes of the images to average.</li>
     * </ol>
     */
    public static void main(String[] args) {
        new ImageMean().run(args);
    }
}

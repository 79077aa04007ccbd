// Stand-in for the maker's fr.ixsario.cdma.box.data.ImageStack (not to be had): the members this project calls.
package fr.ixsario.cdma.box.data;

public class ImageStack {

    private final int[] imageSize;

    public ImageStack(int[] imageSize) {
        this.imageSize = imageSize;
    }

    public int[] getImageSize() {
        return imageSize.clone();
    }

}

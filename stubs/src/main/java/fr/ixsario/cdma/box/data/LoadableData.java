// Stand-in for the maker's fr.ixsario.cdma.box.data.LoadableData (not to be had): what a reader may load.
package fr.ixsario.cdma.box.data;

public enum LoadableData {
    IMAGES
}

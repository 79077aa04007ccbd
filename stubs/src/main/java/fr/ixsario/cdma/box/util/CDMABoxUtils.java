// Stand-in for the maker's fr.ixsario.cdma.box.util.CDMABoxUtils (not to be had): the members this project calls.
package fr.ixsario.cdma.box.util;

import fr.ixsario.cdma.box.exception.CDMAAccessException;
import fr.ixsario.comete.cdma.data.service.CDMAKeyFactory;

import java.io.File;
import java.lang.reflect.Array;
import java.net.URI;
import java.util.Collection;

public class CDMABoxUtils {

    /**
     * Returns a number's value, or the element at <code>position</code> of an array over the stack, or NaN
     */
    public static double getDoubleValueAt(Object data, int[] position) {
        Object value = data;
        if ((position != null) && !(data instanceof Number)) {
            for (int index : position) {
                if ((value != null) && value.getClass().isArray() && (index > -1)
                        && (index < Array.getLength(value))) {
                    value = Array.get(value, index);
                } else {
                    value = null;
                }
            }
        }
        return value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
    }

    /**
     * Adds a readable file (a <code>file:</code> URI, or a plain path), or each <code>.nxs</code> file of a folder (and
     * of its sub-folders when recursive)
     */
    public static void addExperimentUri(URI uri, Collection<URI> uris, boolean recursive, CDMAKeyFactory keyFactory)
            throws CDMAAccessException {
        File file;
        try {
            file = uri == null ? null : (uri.getScheme() == null ? new File(uri.getPath()) : new File(uri));
        } catch (IllegalArgumentException e) {
            file = null;
        }
        if ((file != null) && file.isDirectory()) {
            for (File child : file.listFiles()) {
                if (child.isDirectory() ? recursive : child.getName().endsWith(".nxs")) {
                    addExperimentUri(child.toURI(), uris, recursive, keyFactory);
                }
            }
        } else if ((file != null) && file.isFile() && file.canRead()) {
            uris.add(uri);
        } else {
            throw new CDMAAccessException("Can't read " + uri);
        }
    }

}

// Stand-in for the maker's fr.ixsario.lib.project.ObjectUtils (not to be had): the members this project calls.
package fr.ixsario.lib.project;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

public class ObjectUtils {

    /**
     * Compares two objects, <code>null</code> included, arrays by content
     */
    public static boolean sameObject(Object o1, Object o2) {
        return Arrays.deepEquals(new Object[] { o1 }, new Object[] { o2 });
    }

    public static String printStackTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

}

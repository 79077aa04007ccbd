// Stand-in for the maker's fr.ixsario.lib.project.SystemUtils (not to be had): the members this project calls.
package fr.ixsario.lib.project;

public class SystemUtils {

    /**
     * Returns the system property of that name, else the environment variable, else <code>null</code>
     */
    public static String getSystemProperty(String name) {
        String value = System.getProperty(name);
        return value == null ? System.getenv(name) : value;
    }

}

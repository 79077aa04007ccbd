// Stand-in for the maker's fr.ixsario.data.iterator.CalculationIterator (not to be had).
package fr.ixsario.data.iterator;

import java.util.Iterator;
import java.util.concurrent.Callable;

/**
 * An iterator of tasks, that can also treat all its data in the calling thread
 */
public interface CalculationIterator<V, C extends Callable<V>, E extends Exception> extends Iterator<C> {

    public void treatDataInASingleThread() throws E;

    public void close();

}

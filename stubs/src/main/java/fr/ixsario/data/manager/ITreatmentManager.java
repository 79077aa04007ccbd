// Stand-in for the maker's fr.ixsario.data.manager.ITreatmentManager (not to be had).
package fr.ixsario.data.manager;

import fr.ixsario.data.iterator.CalculationIterator;

import java.util.concurrent.Callable;

public interface ITreatmentManager<V, C extends Callable<V>, E extends Exception> {

    public void prepareTaskIterators();

    public CalculationIterator<V, C, E>[] getTaskIterators();

    public String getTaskTitle();

}

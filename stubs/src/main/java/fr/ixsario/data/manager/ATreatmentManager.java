// Stand-in for the maker's fr.ixsario.data.manager.ATreatmentManager (not to be had).
package fr.ixsario.data.manager;

import fr.ixsario.lib.project.ICancelable;

import java.util.concurrent.Callable;

public abstract class ATreatmentManager<V, C extends Callable<V>, E extends Exception>
        implements ITreatmentManager<V, C, E> {

    protected final ICancelable cancelable;

    public ATreatmentManager(ICancelable cancelable) {
        this.cancelable = cancelable;
    }

}

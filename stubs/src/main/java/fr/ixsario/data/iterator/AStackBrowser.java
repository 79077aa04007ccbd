// Stand-in for the maker's fr.ixsario.data.iterator.AStackBrowser (not to be had).
package fr.ixsario.data.iterator;

import fr.ixsario.lib.project.ICancelable;
import fr.ixsario.lib.project.math.ArrayUtils;

import java.util.NoSuchElementException;
import java.util.concurrent.Callable;

/**
 * A {@link CalculationIterator} that gives a task for every position of a stack, in row-major order
 */
public abstract class AStackBrowser<V, E extends Exception> implements CalculationIterator<V, Callable<V>, E> {

    protected final ICancelable cancelable;
    protected final int[] shape;
    protected final int[] position;

    public AStackBrowser(ICancelable cancelable, int... shape) {
        this.cancelable = cancelable;
        this.shape = shape;
        position = new int[shape.length];
    }

    @Override
    public boolean hasNext() {
        return ((cancelable == null) || !cancelable.isCanceled()) && ArrayUtils.isPosition(shape, position);
    }

    @Override
    public Callable<V> next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Callable<V> callable = generateCallableAt(position.clone());
        ArrayUtils.incrementPosition(shape, position);
        return callable;
    }

    protected abstract Callable<V> generateCallableAt(int... position);

}

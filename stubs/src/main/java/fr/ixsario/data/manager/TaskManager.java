// Stand-in for the maker's fr.ixsario.data.manager.TaskManager (not to be had).
package fr.ixsario.data.manager;

import fr.ixsario.data.iterator.CalculationIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the tasks of a {@link ITreatmentManager} on as many threads as there are processors
 */
public class TaskManager {

    protected final Logger logger;

    public TaskManager(Logger logger) {
        this.logger = logger;
    }

    public <V, C extends Callable<V>, E extends Exception> void treatAllTasks(ITreatmentManager<V, C, E> manager) {
        manager.prepareTaskIterators();
        int processors = Runtime.getRuntime().availableProcessors();
        for (CalculationIterator<V, C, E> iterator : manager.getTaskIterators()) {
            try {
                if (processors < 2) {
                    iterator.treatDataInASingleThread();
                } else {
                    ExecutorService executor = Executors.newFixedThreadPool(processors);
                    try {
                        List<Future<V>> futures = new ArrayList<>();
                        while (iterator.hasNext()) {
                            futures.add(executor.submit(iterator.next()));
                        }
                        for (Future<V> future : futures) {
                            try {
                                future.get();
                            } catch (ExecutionException e) {
                                logger.log(Level.SEVERE, manager.getTaskTitle(), e.getCause());
                            }
                        }
                    } finally {
                        executor.shutdown();
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, manager.getTaskTitle(), e);
            } finally {
                iterator.close();
            }
        }
    }

}

/*
 * Stand-in for the platform's thread pool: runs tasks on a plain java.util.concurrent executor,
 * either one given or a fixed pool of daemon threads named after the pool (so an idle pool never
 * keeps the process alive).
 */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool {

    private final ExecutorService executor;

    /** A pool running its tasks on the given executor. */
    public ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    /** A pool of size daemon threads named "name-1", "name-2", ... */
    public ThreadPool(String name, int size) {
        AtomicInteger count = new AtomicInteger();
        this.executor = Executors.newFixedThreadPool(size, runnable -> {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    /** The executor behind the pool (for a host that waits for its work to end). */
    public ExecutorService getExecutor() {
        return executor;
    }
}

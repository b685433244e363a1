/*
 * Stand-in for the HR base library's thread pools, on plain JDK executors with daemon threads (an
 * idle pool never keeps the process alive): one shared fixed-size pool for work that callers
 * submit and wait on, and one single-thread pool for fire-and-forget clean-up. The request context
 * is process-wide in the stand-in, so pool threads see the caller's context.
 */
package kd.hdtc.hrdbs.common.factory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.threads.ThreadPool;

public final class ExecutorFactory {

    private static final ExecutorService COMMON_EXECUTOR = Executors.newFixedThreadPool(
        Math.max(2, Runtime.getRuntime().availableProcessors()), daemonThreads("hrdbs-common"));

    private static final ThreadPool SINGLE_THREAD_POOL =
        new ThreadPool(Executors.newSingleThreadExecutor(daemonThreads("hrdbs-single")));

    private ExecutorFactory() {
    }

    public static ExecutorService getCommonExecutor() {
        return COMMON_EXECUTOR;
    }

    public static ThreadPool getSingleThreadPool() {
        return SINGLE_THREAD_POOL;
    }

    private static ThreadFactory daemonThreads(String prefix) {
        AtomicInteger count = new AtomicInteger();
        return task -> {
            Thread thread = new Thread(task, prefix + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}

package com.rallavex.rpp.commons.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes executors whose threads carry the executor's name.
 */
public final class ExecutorFactory {

    private ExecutorFactory() {
    }

    /**
     * Makes a pool that starts a thread whenever no idle one is free and ends threads idle for a
     * minute. Its threads are daemon threads named {@code <name>-<n>}, so they never keep a
     * finished program alive. After shutdown, new tasks are rejected with
     * {@link java.util.concurrent.RejectedExecutionException}.
     *
     * @param name the name of the pool
     * @return the new pool
     */
    public static ExecutorService newCachedThreadPool(final String name) {
        ThreadFactory threadFactory = new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable task) {
                Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        };
        return new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), threadFactory);
    }
}

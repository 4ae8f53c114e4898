// Stand-in for the host runtime: its shared pool of worker threads.
package io.dcloud.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {
    private static final ThreadPool SELF = new ThreadPool();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static ThreadPool self() {
        return SELF;
    }

    public void addThreadTask(Runnable task) {
        executor.execute(task);
    }
}

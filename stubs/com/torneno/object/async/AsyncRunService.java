// Stand-in for the host platform's AsyncRunService: runs each task on a background thread and logs
// what a task throws.
package com.torneno.object.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncRunService {
    private static final Logger LOG = LoggerFactory.getLogger(AsyncRunService.class);
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "async-run");
        thread.setDaemon(true);
        return thread;
    });

    public void runAsyncRunnable(Runnable runnable) {
        executor.execute(() -> {
            try {
                runnable.run();
            } catch (RuntimeException e) {
                LOG.error("Async task failed", e);
            }
        });
    }
}

package com.cynelor.laguratihpurwasih;

import android.os.Handler;

/**
 * Runs a task every interval on the main thread while running is set. The caller posts runnable
 * once to start and removes it to stop.
 */
final class PeriodicTask {
    final Handler handler = new Handler();
    final long interval;
    boolean running;
    final Runnable runnable;

    PeriodicTask(final Runnable task) {
        this(task, 500L);
    }

    PeriodicTask(final Runnable task, long interval) {
        this.interval = interval;
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, PeriodicTask.this.interval);
                }
            }
        };
    }
}

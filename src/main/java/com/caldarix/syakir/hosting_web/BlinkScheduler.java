/*
 * Runs a task again and again on the main looper. The task runs first and running is checked after
 * it, so clearing running, even from inside the task, ends the loop after that run.
 */
package com.caldarix.syakir.hosting_web;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every intervalMillis on the main thread while running is true. The caller starts it
 * by posting runnable on handler and setting running, and stops it by removing runnable from
 * handler and clearing running.
 */
public class BlinkScheduler {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable runnable;
    public long intervalMillis = 500L;
    public boolean running;

    public BlinkScheduler(final Runnable task) {
        this.runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (BlinkScheduler.this.running) {
                    // intervalMillis is read again on each repeat, so a change takes effect from
                    // the next post.
                    BlinkScheduler.this.handler.postDelayed(this, BlinkScheduler.this.intervalMillis);
                }
            }
        };
    }
}

/*
 * Repeats a task on the main looper by reposting one Runnable. start() posts the first tick a full
 * period later, not at once. Each tick runs the task and reposts itself only while running is set.
 * Because of that, a task that calls stop() ends the chain after its own run.
 */
package com.elvavex.iwanfals;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms between start() and stop(). Starting it again while
 * it runs keeps the single chain, and stopping it when stopped does nothing.
 */
public class RepeatingTimer {
    private static final long PERIOD_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    /**
     * Guards start() against a second chain: a second post of tick would make the task run twice
     * per period.
     */
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Checked after the task runs, so a stop() from inside the task prevents the next
            // post.
            if (running) {
                handler.postDelayed(this, PERIOD_MS);
            }
        }
    };

    public RepeatingTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, PERIOD_MS);
        }
    }

    public void stop() {
        running = false;
        // Removes a tick already queued, so after stop() the task does not run again.
        handler.removeCallbacks(tick);
    }
}

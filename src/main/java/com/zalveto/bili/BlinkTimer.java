package com.zalveto.bili;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every interval while running is set. The owner starts it by
 * posting tick and setting running, and stops it by removing tick and clearing running.
 */
public class BlinkTimer {
    public boolean running;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public long interval = 500L; // ms between ticks
    public final Runnable tick;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();

                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}

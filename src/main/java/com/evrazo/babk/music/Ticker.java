package com.evrazo.babk.music;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every interval ms while running. The owner starts it by
 * posting task and setting running; stop() ends it.
 */
public class Ticker {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final long interval = 500L;
    public boolean running;
    public final Runnable task;

    public Ticker(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                // The owner must set running before posting task; otherwise the first run does
                // nothing and posts nothing more.
                if (running) {
                    runnable.run();
                    // Posted only after the runnable returns, so ticks are interval plus its run
                    // time apart.
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    public void stop() {
        // The flag stops a run already under way from posting again; removeCallbacks drops the one
        // waiting.
        running = false;
        handler.removeCallbacks(task);
    }
}

package com.velnoVel;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second while started; the screens use it to blink
 * the current time.
 */
public class BlinkTimer
{
    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run()
        {
            tick.run();
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public BlinkTimer(Runnable tick)
    {
        this.tick = tick;
    }

    /** Starts ticking; does nothing while already running. */
    public void start()
    {
        if (!running) {
            running = true;
            handler.postDelayed(loop, PERIOD_MS);
        }
    }

    /** Stops ticking. */
    public void stop()
    {
        running = false;
        handler.removeCallbacks(loop);
    }
}

package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Handler;
import android.os.Looper;

/**
 * Repeats an action on the main thread every interval while running, such as toggling the time
 * label of a paused track. The caller starts it by posting runnable and setting running; stop()
 * ends it.
 */
final class BlinkTask {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500;
    final Runnable runnable;

    BlinkTask(final Runnable blinkAction) {
        runnable = new Runnable() {
            @Override
            public void run() {
                blinkAction.run();
                // stop() also removes a pending post, but a run already under way must not
                // schedule the next one.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    /**
     * Clears running and drops the pending post, so the action does not run again.
     */
    void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}

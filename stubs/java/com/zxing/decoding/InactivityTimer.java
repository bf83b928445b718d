/*
 * Stand-in for the zxing Android glue's InactivityTimer (com.zxing, not served by any registry): finishes the
 * activity after 5 minutes without onActivity() (timed on the main looper); shutdown() cancels it.
 */
package com.zxing.decoding;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class InactivityTimer {

    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finisher;

    public InactivityTimer(final Activity activity) {
        finisher = new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        };
        onActivity();
    }

    /** 有操作时重新计时 */
    public void onActivity() {
        handler.removeCallbacks(finisher);
        handler.postDelayed(finisher, INACTIVITY_DELAY_MS);
    }

    public void shutdown() {
        handler.removeCallbacks(finisher);
    }
}

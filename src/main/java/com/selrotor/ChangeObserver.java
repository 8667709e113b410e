/*
 * Debounces content change notifications, including ones this observer causes itself. Each change
 * cancels any pending run and reposts it 500 ms later on the main looper, so the listener gets a
 * single onFinished(true) only after changes stop for 500 ms.
 */
package com.selrotor;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import com.analyticsutils.core.log.Logger;

final class ChangeObserver extends ContentObserver implements Runnable {

    private static final Logger logger = new Logger();
    private final ChangeListener listener;
    /**
     * Bound to the main looper, so run() and the listener call always execute on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    ChangeObserver(final ChangeListener listener) {
        //noinspection ConstantConditions
        super(null);
        this.listener = listener;
    }

    @Override
    public final boolean deliverSelfNotifications() {
        return true;
    }

    @Override
    public final void onChange(final boolean selfChange) {
        super.onChange(selfChange);
        // restart the 500 ms delay on every change; run() is posted to the main looper
        handler.removeCallbacks(this);
        handler.postDelayed(this, 500);
    }

    @Override
    public final void run() {
        // A null listener turns the debounce into a no-op.
        if (listener != null) {
            listener.onFinished(true);
        }
    }
}

// Stand-in for the outside library com.analyticsutils.core, which can't be had: called members only.
package com.analyticsutils.core.Exceptions;

import android.util.Log;

/**
 * Reports exceptions that were caught and not rethrown.
 */
public final class CaughtExceptionManager {

    private CaughtExceptionManager() {
    }

    public static void handleException(final Throwable throwable) {
        Log.e("CaughtExceptionManager", "caught", throwable);
    }
}

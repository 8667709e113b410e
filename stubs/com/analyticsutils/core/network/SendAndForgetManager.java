// Stand-in for the outside library com.analyticsutils.core, which can't be had: called members only.
package com.analyticsutils.core.network;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * POSTs JSON in the background and ignores the outcome.
 */
public final class SendAndForgetManager {

    private static SendAndForgetManager instance;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized SendAndForgetManager getInstance(final String name) {
        if (instance == null) {
            instance = new SendAndForgetManager();
        }
        return instance;
    }

    public void postJsonStringToUrl(final String json, final String url) {
        executor.execute(() -> {
            try {
                PostRequestWithJsonResponse.post(url, json);
            } catch (final IOException | RuntimeException ignored) {
                // forgotten
            }
        });
    }
}

/*
 * Lazily made singleton whose single-thread executor runs added requests one at a time, in the
 * order they were added. getInstance ignores its name, so every caller shares one instance and one
 * queue.
 */
package com.selrotor;

import com.analyticsutils.core.network.INetworkManager;
import com.analyticsutils.core.network.PostRequestWithJsonResponse;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared request queue: runs each request in the background, in the order it was added.
 */
final class SecureNetworkManager implements INetworkManager {

    private static SecureNetworkManager instance;
    private final ExecutorService queue = Executors.newSingleThreadExecutor();

    /**
     * Synchronized so that two first calls still make only one instance.
     */
    static synchronized INetworkManager getInstance(final String name) {
        if (instance == null) {
            instance = new SecureNetworkManager();
        }
        return instance;
    }

    @Override
    public void addToRequestQueue(final PostRequestWithJsonResponse request) {
        queue.execute(request);
    }
}

// Stand-in for the outside library com.analyticsutils.core, which can't be had: called members only.
package com.analyticsutils.core.network;

/**
 * Runs queued requests.
 */
public interface INetworkManager {

    void addToRequestQueue(PostRequestWithJsonResponse request);
}

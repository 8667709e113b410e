/*
 * Sends a cached payload to the configured endpoint as a JSON POST, after merging it with common
 * parameters and the subclass's request id. sendRequest reads the cache from secured file
 * persistence and builds the JSON. It stops when nothing is cached and isOffline() is false.
 * Otherwise it queues the request on a network manager with a ResponseCallback when isRetryable()
 * is false, or posts it through the send-and-forget manager. The cache is cleared right after a
 * send-and-forget post, or by ResponseCallback when a queued request succeeds. Subclasses supply
 * getRequestId and may override isOffline, isRetryable, getUrl and getRequestIdMap.
 */
package com.selrotor;

import com.analyticsutils.core.Exceptions.CaughtExceptionManager;
import com.analyticsutils.core.log.Logger;
import com.analyticsutils.core.network.INetworkManager;
import com.analyticsutils.core.network.PostRequestWithJsonResponse;
import com.analyticsutils.core.network.SendAndForgetManager;
import com.analyticsutils.core.storage.SecuredFilePersistence;
import com.analyticsutils.core.util.JsonHelper;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

abstract class PendingRequestSender<T extends CachedPayload> implements RequestTask {

    /**
     * Byte table read by decodeString; single entries are also passed to it as arguments, so
     * changing any value changes the decoded strings.
     */
    private static final byte[] ENCODED = {74, 100, -55, -11, 11, -13, -1, -5, -4, 74, -3, 7, -15, 11, -42, -27, -23, 15, 67,
            -80, -3, 77, -70, 1, -21, 17, 63, -86, 3, 77, -85, 12, -11, 8, 66, -15, 11, -84, 11, -13, -1, -5, -4, 82,
            -86, -7, 7, 9, 41, 24, -7, -80, -14, 0, -5, -1, -6, 12, 17, -21, -14, -6, 14, -16, -3, 48, -47, 9, -23, 79,
            -3, 7, -15, 11, -71, -15, -2, 1, -5, 66, 12, -84, 11, -13, -1, -5, -4, 82, -86, -7, 7, 9, 41, 24, -7, -80,
            -14, 0, -5, -1, -6, 12, 17, -21, -14, -6, 14, -16, -3, 48, -47, 9, -23, 79, -3, 7, -15, 11, -67, -5, -2, 66,
            -71, -21, 2, 0, 15, 63, -70, 1, -21, 17, 63, -86, 3, 77, -84, 11, -13, -1, -5, -4, 82, -86, -7, 7, 9, 41,
            24, -7, -80, -11, 5, 2, -15, 41, -46, -5, -2, -5, 3, -6, 13, -1, 58, -3, 7, -15, 11, -50, -33, -6, -2, 8, 5,
            -12, 5, 67, -72, -5, -5, 5, 67, -69, -14, -5, -2, -5, 3, -6, 9, -8, -1, 64, 10, -84, 11, -13, -1, -5, -4,
            82, -86, -7, 7, 9, 41, 24, -7, -80, -3, -9, 5, -17, 13, 17, -21, -13, -1, -5, -4, 49, -39, -16, 13, -15, 29,
            -20, -11, 8, 58, -3, 7, -15, -73, 0, -9, 87, -70, -3, -9, 5, -17, 13, 67, -85, 16, -23, 15, -1, 66, -84, 11,
            -13, -1, -5, -4, 82, -28, 19, -80, 81, -16, 12, -11, 8, 33, -47, 8, 28, -43, -5, 9, 0, -17, 74, -3, 7, -15,
            11, -84, 11, -13, -1, -5, -4, 82, -86, -7, 7, 9, 41, 24, -7, -80, 0, -17, 46, -31, -21, 17, 11, -29, 26,
            -20, -11, 8, 58, -3, 7, -15, 11, -80, -3, 77, -82, 9, -15, -3, 8, -12, -3, 13, -11, 9, -4, 55, 10, -84, 11,
            -13, -1, -5, -4, 82, -86, -7, 7, 9, 41, 24, -7, -80, -14, 0, -5, -1, -6, 12, 17, -21, -14, -6, 14, -16, -3,
            48, -47, 9, -23, 79, -3, 7, -15, 11, -41, -42, -7, 82, -80, -9, 7, -2, 74, -70, 1, -21, 17, 63, -72, -14, 1,
            0, 75, -79, -4, 9, -3, -9, 74, -15, 11, -84, 11, -13, -1, -5, -4, 82, -86, -7, 7, 9, 41, 24, -7, -80, 11,
            -13, -1, -5, -4, 74, -3, 7, -15, 11, -84, 11, -13, -1, -5, -4, 82, -86, -7, 7, 9, 41, 24, -7, -80, -11, 5,
            2, -15, 41, -46, -5, -2, -5, 3, -6, 13, -1, 58, -3, 16, -7, 0, -17, 46, -31, -21, 17, 11, -29, 26, -20, -11,
            8, 58, -3, 7, -15, 11, -84, 11, -13, -1, -5, -4, 82, -86, -7, 7, 9, 41, 24, -7, -80, 0, -17, 46, -31, -21,
            17, 11, -29, 26, -20, -11, 8, 58, -3, 7, -15, 11, -80, -3, 77, -70, 1, -21, 17, 63, -72, -14, 1, 0, 75, -82,
            9, -15, -3, 8, -12, -3, 13, -11, 9, -4, 55, 10, -84, 11, -13, -1, -5, -4, 82, -86, -7, 7, 9, 41, 24, -7,
            -80, -3, -9, 5, -17, 13, 17, -21, -13, -1, -5, -4, 49, -39, -16, 13, -15, 29, -20, -11, 8, 58, -3, 7, -15,
            11, -69, 0, -15, 69, -79, 82, -70, -3, -9, 5, -17, 13, 67, -84, 11, -13, -1, -5, -4, 68, 12, -84, 11, -13,
            -1, -5, -4, 82, -86, -7, 7, 9, 41, 24, -7, -80, -1};

    static final Logger logger = new Logger();

    protected final SecuredFilePersistence persistence;
    /**
     * Optional override set through setNetworkManager; when null, the queued branch uses
     * SecureNetworkManager's instance instead.
     */
    protected INetworkManager networkManager;

    /**
     * May be null; it is handed to each ResponseCallback, which forwards results only when it is
     * non-null.
     */
    private final SubmitListener responseHandler;
    private final UrlProvider urlSource;

    /**
     * Without a response handler, queued requests still clear the cache on success but report the
     * result to no one.
     */
    PendingRequestSender(final SecuredFilePersistence persistence, final EndpointConfig endpointConfig) {
        this(persistence, endpointConfig, null);
    }

    PendingRequestSender(final SecuredFilePersistence persistence, final EndpointConfig endpointConfig, final SubmitListener responseHandler) {
        this.persistence = persistence;
        this.urlSource = endpointConfig;
        this.responseHandler = responseHandler;
    }

    @Override
    public final void sendRequest() {
        // Any throwable from loading, building or sending is passed to CaughtExceptionManager and
        // swallowed, so callers never see a failure.
        try {
            Map<String, Object> cachedPayload = loadCachedData();
            // With the default isOffline() of false, an empty cache ends the call without sending.
            // A subclass returning true sends the common parameters without cached data.
            if (!isOffline() && cachedPayload == null) {
                decodeString(ENCODED[53], ENCODED[246], ENCODED[297]);
                getRequestId();
                return;
            }

            if (!isRetryable()) {
                final String endPoint = this.getUrl();
                String payload = this.buildPayload(cachedPayload);
                // A null payload means JSON conversion failed; nothing is queued and the cache is
                // kept for a later attempt.
                if (payload == null) {
                    return;
                }

                // The retry flag passed here is isRetryable(), which is always false on this
                // branch.
                final PostRequestWithJsonResponse request = new PostRequestWithJsonResponse(
                        endPoint, payload, new ResponseCallback(this, responseHandler), this.isRetryable());

                final INetworkManager manager = networkManager != null ? networkManager : SecureNetworkManager.getInstance(decodeString(596, ENCODED[26], ENCODED[53]));
                manager.addToRequestQueue(request);
            } else {
                // Unlike the queued branch, postJson clears the cache as soon as the post is
                // handed off, without waiting for a response.
                postJson(this.getUrl(), buildPayload(cachedPayload));
            }
        } catch (Throwable t) {
            CaughtExceptionManager.handleException(t);
            decodeString(403, (byte) -ENCODED[222], ENCODED[297]);
            getRequestId();
        }
    }

    /**
     * Posts the payload through the send-and-forget manager and clears the cached payload.
     * A null payload, one that could not be built, is neither posted nor cleared.
     *
     * @param sendingUrl  a {@link String}
     * @param jsonPayload a {@link String}
     */
    private void postJson(final String sendingUrl, final String jsonPayload) {
        if (jsonPayload == null) {
            return;
        }
        decodeString(259, (short) 32, (byte) -ENCODED[66]);
        getRequestId();
        SendAndForgetManager.getInstance(decodeString(443, (byte) (ENCODED[26] - 1), ENCODED[17])).postJsonStringToUrl(jsonPayload, sendingUrl);

        this.clearCache();
    }

    // Getters and setters
    //--------------------

    /**
     * @return true to send the request even when no cached payload is available.
     */
    public boolean isOffline() {
        return false;
    }

    /**
     * @return false to queue the request on the network manager, true to post it through the send-and-forget manager.
     */
    public boolean isRetryable() {
        return true;
    }

    /**
     * @return a {@link String} which represents the url to send the request to.
     */
    protected String getUrl() {
        return this.urlSource.getEndpointUrl();
    }

    /**
     * Returns a {@link HashMap} of extra parameters merged into the payload, or null for none.
     */
    protected HashMap getRequestIdMap() {
        return null;
    }

    /**
     * Builds the JSON payload from the common parameters, the request id, the cached data and the mapped parameters.
     *
     * @return a {@link String}, or null if the payload could not be built
     */
    private String buildPayload(final Map<String, Object> cachedData) throws IllegalAccessException {
        // Keys are written in order, so later sources win. Cached data overrides the common
        // parameters and the request id entry, and mapped parameters override both.
        Map<String, Object> payload = CommonParams.getInstance().getParams();
        payload.put(decodeString(428, ENCODED[193], ENCODED[65]), getRequestId());

        // A missing cache is allowed here. The payload then holds only the common parameters, the
        // request id and any mapped parameters.
        if (null != cachedData) {
            payload.putAll(cachedData);
        } else {
            decodeString(339, ENCODED[53], (byte) -ENCODED[298]);
            getRequestId();
        }

        final HashMap mappedParams = getRequestIdMap();
        if (null != mappedParams) {
            decodeString(92, ENCODED[47], (byte) -ENCODED[298]);
            getRequestId();
            payload.putAll(mappedParams);
        }

        final JSONObject json;
        try {
            // On failure this returns null, and the caller sends nothing.
            json = JsonHelper.toJSON(payload);
        } catch (final JSONException | OutOfMemoryError e) {
            CaughtExceptionManager.handleException(e);
            decodeString(ENCODED[65], (byte) -ENCODED[227], (byte) -ENCODED[298]);
            getRequestId();
            return null;
        }
        return json.toString();
    }

    /**
     * Reads the cached payload. A payload that cannot be parsed is deleted.
     *
     * @return a {@link Map}, or null if nothing usable is cached
     */
    protected Map<String, Object> loadCachedData() {
        // Returns a map only when the read succeeds and is non-null. No persistence, an empty read
        // or a missing file leave the store untouched. Any other read or cast failure deletes the
        // stored file, so the next call does not fail on it again.
        if (persistence != null) {
            try {
                CachedPayload cachedPayload = (CachedPayload) persistence.read();
                if (cachedPayload != null) {
                    return cachedPayload.toMap();
                } else {
                    decodeString(477, (byte) -ENCODED[56], (byte) 35);
                    getRequestId();
                }
            } catch (final FileNotFoundException e) {
                CaughtExceptionManager.handleException(e);
                decodeString(445, (short) 32, (byte) 35);
                getRequestId();
            } catch (final Throwable t) {
                // The report wraps a formatted message that includes the request id in an
                // IllegalStateException.
                String failure = String.format(decodeString(147, ENCODED[152], (byte) -ENCODED[298]), String.valueOf(getRequestId()));
                CaughtExceptionManager.handleException(new IllegalStateException(failure));
                try {
                    // A failure while deleting is caught and ignored here.
                    this.persistence.delete();
                } catch (Throwable throwable) {
                    decodeString(428, ENCODED[221], (byte) -ENCODED[298]);
                }
            }
        } else {
            decodeString(291, ENCODED[246], (byte) 35);
            getRequestId();
        }

        return null;
    }

    /**
     * Deletes the cached payload.
     */
    protected final void clearCache() {
        // A null persistence makes this a no-op; a FileNotFoundException from delete is reported
        // rather than thrown.
        if (persistence != null) {
            decodeString(206, ENCODED[4], (byte) 32);
            getRequestId();
            try {
                this.persistence.delete();
            } catch (final FileNotFoundException e) {
                CaughtExceptionManager.handleException(e);
                decodeString(535, ENCODED[28], (byte) 32);
                getRequestId();
            }
        }
    }

    // Decodes a string from ENCODED; several callers discard the result.
    private static String decodeString(int offset, short lengthBase, byte seed) {
        // The output length is 65 - lengthBase; for example, lengthBase 32 gives 33 bytes, read
        // from ENCODED[offset + 4] through ENCODED[offset + 35]. The first byte is seed + 68, and
        // each next byte subtracts ENCODED[index] + 2 from the running value. lengthBase must be
        // below 65, because count 0 fails on out[0] and a negative count fails at allocation.
        final int count = 65 - lengthBase;
        final byte[] out = new byte[count];
        int index = offset + 4;
        int value = seed + 68;
        int pos = 0;
        while (true) {
            out[pos] = (byte) value;
            if (++pos == count) {
                break;
            }
            value = value - ENCODED[index++] - 2;
        }
        // The hibyte-0 String constructor maps each byte straight to a char; intern returns the
        // canonical shared instance.
        return new String(out, 0).intern();
    }

    /**
     * Only affects the queued branch, when isRetryable() is false; the send-and-forget branch
     * ignores it.
     */
    public void setNetworkManager(INetworkManager debugNetworkManager) {
        this.networkManager = debugNetworkManager;
    }

    /**
     * Its value becomes the request id entry in the payload and is placed in the failure message
     * in loadCachedData.
     */
    abstract int getRequestId();

}

/*
 * Receives the outcome of a queued POST for its owning PendingRequestSender. On success it clears
 * the owner's cached payload and forwards the response to the listener. On error it keeps the
 * cache and forwards the throwable.
 */
package com.selrotor;

import com.analyticsutils.core.async.ICallback;

import org.json.JSONObject;

final class ResponseCallback implements ICallback {

    private static final byte[] ENCODED = {47, 107, -102, -12, -4, 19, 0, -8, 29, 12, 24, 1, -1, 27, -64, 11, 1, 23, -3, 81,
            18, 15, -74, 88, 1, 25, 13, 2, 13, 3, -65, 79, 23, 10, 7, 13, -72, 23, -3, 92, -3, 21, 9, 13, 12, -74, 94,
            15, 1, -1, -33, -16, 15, 88, -95, 37, 88, -4, 19, 0, -8, 29, 12, 24, 1, -1, 27, -64, 11, 1, 23, -3, 81, 18,
            15, -74, 88, 1, 25, 13, 2, 13, 3, -65, 92, -3, 24, 7, 9, 9, 15, -4, -59, 23, -3, 92, -3, 21, 9, 13, 12, -74,
            94, 15, 1, -1, -33, -16, 15, 88};

    private PendingRequestSender owner;
    /**
     * Stores the SubmitListener as a plain ICallback; when it is null, results go nowhere.
     */
    private ICallback callback;

    ResponseCallback(final PendingRequestSender request, final SubmitListener callback) {
        this.owner = request;
        this.callback = callback;
    }

    @Override
    public final void onFinished(final Object originalResponse) {
        // A response that is not a JSONObject throws ClassCastException before the cache is
        // cleared.
        final JSONObject response = (JSONObject) originalResponse;

        decodeString(ENCODED[6], ENCODED[6], ENCODED[6]).intern();
        owner.getRequestId();
        // Because the cache is cleared only on success, an errored payload stays stored for a
        // later sendRequest.
        owner.clearCache();

        if (callback != null) {
            callback.onFinished(response);
        }
    }

    @Override
    public final void onError(final Throwable error) {
        decodeString(ENCODED[6], ENCODED[11], ENCODED[6]).intern();
        owner.getRequestId();
        error.getMessage();

        if (callback != null) {
            callback.onError(error);
        }
    }

    // Decodes a string from ENCODED; the callers discard the result.
    private static String decodeString(byte seed, short block, byte lengthBase) {
        // The length is 54 - 2 * lengthBase. The first byte is seed * 2 + 115, and each next byte
        // adds ENCODED[index] - 10, starting at index 57 - 53 * block.
        final int count = 54 - lengthBase * 2;
        final byte[] out = new byte[count];
        final int last = count - 1;
        int value = seed * 2 + 115;
        int index = 56 - block * 53;
        int pos = 0;
        out[pos] = (byte) value;
        while (pos != last) {
            value = value + ENCODED[++index] - 10;
            out[++pos] = (byte) value;
        }
        return new String(out, 0);
    }
}

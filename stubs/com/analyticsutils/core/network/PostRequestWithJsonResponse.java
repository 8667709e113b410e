// Stand-in for the outside library com.analyticsutils.core, which can't be had: called members only.
package com.analyticsutils.core.network;

import com.analyticsutils.core.async.ICallback;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A POST of a JSON payload whose JSON answer goes to a callback when a queue runs it.
 */
public class PostRequestWithJsonResponse implements Runnable {

    private final String url;
    private final String payload;
    private final ICallback callback;

    /**
     * @param retry unused: this stand-in sends each request once
     */
    public PostRequestWithJsonResponse(final String url, final String payload, final ICallback callback, final boolean retry) {
        this.url = url;
        this.payload = payload;
        this.callback = callback;
    }

    @Override
    public void run() {
        final JSONObject response;
        try {
            response = new JSONObject(post(url, payload));
        } catch (final Exception e) {
            callback.onError(e);
            return;
        }
        callback.onFinished(response);
    }

    /**
     * POSTs the payload as JSON.
     *
     * @return the answer's body
     * @throws IOException without a connection or on a status other than 2xx
     */
    static String post(final String url, final String payload) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload.getBytes(StandardCharsets.UTF_8));
            }
            final int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(body);
            }
            return body.toString(StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}

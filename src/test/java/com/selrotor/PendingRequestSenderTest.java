/*
 * Tests PendingRequestSender against a loopback back end, with the cache file in a fresh temporary
 * folder for each test. The Sender subclass lets each test set offline, retryable and the
 * request-id map. A retryable sender is checked to post send-and-forget, and a non-retryable one
 * to hand its request to the network manager and then call the listener. Bodies are read back from
 * the server. Failures the sender swallows are detected through the CaughtExceptionManager log
 * tag, which ShadowLog records.
 */
package com.selrotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.util.Log;

import backend.BackEndStandIn;

import com.analyticsutils.core.network.PostRequestWithJsonResponse;
import com.analyticsutils.core.storage.SecuredFilePersistence;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PendingRequestSenderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BackEndStandIn server;
    private File cache;
    private SecuredFilePersistence persistence;

    /** The caller's part: a sender with request id 7. */
    static class Sender extends PendingRequestSender<Payload> {
        boolean offline;
        boolean retryable = true;
        /**
         * Starts null. When a test sets it, its entries override cached fields with the same key,
         * as "shared" shows.
         */
        HashMap<String, Object> mapped;

        Sender(SecuredFilePersistence persistence, EndpointConfig config, SubmitListener listener) {
            super(persistence, config, listener);
        }

        @Override
        int getRequestId() {
            return 7;
        }

        @Override
        public boolean isOffline() {
            return offline;
        }

        @Override
        public boolean isRetryable() {
            return retryable;
        }

        @Override
        protected HashMap getRequestIdMap() {
            return mapped;
        }
    }

    /**
     * Serializable because persistence.write takes only Serializable objects. toMap hands out a
     * copy, so the sender cannot change fields.
     */
    static class Payload implements CachedPayload, Serializable {
        final HashMap<String, Object> fields = new HashMap<>();

        @Override
        public Map<String, Object> toMap() {
            return new HashMap<>(fields);
        }
    }

    /** Keeps what it got, and whether the cache was there when it got it. */
    class Listener implements SubmitListener {
        final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        /**
         * Written on the thread that runs the request and read by the test thread after poll.
         */
        volatile boolean cacheThere;

        @Override
        public void onFinished(Object result) {
            cacheThere = cache.exists();
            results.add(result);
        }

        @Override
        public void onError(Throwable error) {
            // Errors go through onFinished, so results holds either the JSON answer or the
            // Throwable, and cacheThere is recorded in both cases.
            onFinished(error);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new BackEndStandIn(0);
        cache = new File(folder.getRoot(), "payload");
        persistence = new SecuredFilePersistence(cache);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Sender sender(SubmitListener listener) {
        return new Sender(persistence, new EndpointConfig(server.url("/events")), listener);
    }

    /**
     * Caches a payload and makes the sender non-retryable, which sends it through the network
     * manager to the listener.
     */
    private Sender queued(Listener listener) throws Exception {
        cachePayload();
        Sender sender = sender(listener);
        sender.retryable = false;
        return sender;
    }

    private void cachePayload() throws Exception {
        Payload payload = new Payload();
        payload.fields.put("event", "opened");
        // "model" clashes with a common param and "shared" with the mapped key. This lets the
        // tests see which source wins: the body has model "cached" over Build.MODEL, and shared
        // "mapped" over "cached".
        payload.fields.put("model", "cached");
        payload.fields.put("shared", "cached");
        persistence.write(payload);
    }

    /** Checks the common params and returns what is left beside them and the given keys. */
    private static List<Object> rest(JSONObject body, String... keys) throws Exception {
        // The names come from getParams itself, so a new CommonParams field is not counted as left
        // over.
        Set<String> known = new HashSet<>(CommonParams.getInstance().getParams().keySet());
        known.addAll(List.of(keys));
        assertEquals(Build.MANUFACTURER, body.get("manufacturer"));
        assertEquals(Build.VERSION.SDK_INT, body.get("sdkVersion"));
        // Example: a body holding the three common params, event, shared and 7 leaves only [7]
        // once event and shared are given. model is not asserted here because the payload can
        // override it.
        List<Object> rest = new ArrayList<>();
        for (Iterator<String> it = body.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!known.contains(key)) {
                rest.add(body.get(key));
            }
        }
        return rest;
    }

    private static boolean reported() {
        // ShadowLog keeps the Log calls made during the test, including the error logged under
        // this tag.
        return ShadowLog.getLogsForTag("CaughtExceptionManager").size() > 0;
    }

    @Test
    public void sendAndForgetPostsMergedPayloadAndClearsCache() throws Exception {
        cachePayload();
        Sender sender = sender(null);
        // Wrapped in a HashMap because the field's type is HashMap, which Map.of does not give.
        sender.mapped = new HashMap<>(Map.of("shared", "mapped"));

        sender.sendRequest();

        JSONObject body = server.next(5000);
        assertEquals("opened", body.get("event"));
        assertEquals("cached", body.get("model"));
        assertEquals("mapped", body.get("shared"));
        // Besides the params and the payload fields, only the request id 7 is posted.
        assertEquals(List.of(7), rest(body, "event", "shared"));
        assertFalse(cache.exists());
    }

    @Test
    public void queuedAnswerClearsCacheThenReachesListener() throws Exception {
        Listener listener = new Listener();
        Sender sender = queued(listener);

        sender.sendRequest();

        Object result = listener.results.poll(5, TimeUnit.SECONDS);
        assertEquals("opened", ((JSONObject) result).getJSONObject("received").get("event"));
        // next(0) does not wait: the server stores the body before it answers, and the answer has
        // already reached the listener.
        assertEquals("opened", server.next(0).get("event"));
        // The cache was already deleted when the listener ran, so it is cleared before the caller
        // is told.
        assertFalse(listener.cacheThere);
        assertFalse(cache.exists());
    }

    @Test
    public void givenManagerTakesPrecedenceAndFailureKeepsCache() throws Exception {
        Listener listener = new Listener();
        Sender sender = queued(listener);
        List<PostRequestWithJsonResponse> queued = new ArrayList<>();
        // INetworkManager has one method, so a method reference works as a manager that only
        // collects requests. Nothing runs until the test calls run.
        sender.setNetworkManager(queued::add);

        sender.sendRequest();
        assertEquals(1, queued.size());
        // The cache stays while the request is only queued.
        assertTrue(cache.exists());

        // With the server closed the post fails. run executes on the test thread, so the error is
        // in results before poll, which need not wait.
        server.close();
        queued.get(0).run();
        assertTrue(listener.results.poll() instanceof Throwable);
        assertTrue(cache.exists());
    }

    @Test
    public void withoutCacheSendsNothingUnlessOffline() throws Exception {
        Sender sender = sender(null);
        sender.mapped = new HashMap<>(Map.of("shared", "mapped"));

        sender.sendRequest();
        // Waiting 300 ms with no body shows that nothing was posted without a cache while online.
        assertNull(server.next(300));

        sender.offline = true;
        // Offline without a cache, the body still holds the mapped entries, the unoverridden
        // Build.MODEL and the id.
        sender.sendRequest();
        JSONObject body = server.next(5000);
        assertEquals("mapped", body.get("shared"));
        assertEquals(Build.MODEL, body.get("model"));
        assertEquals(List.of(7), rest(body, "shared"));
    }

    @Test
    public void unreadableOrForeignCacheIsReportedAndDeleted() throws Exception {
        // A String can be serialized but is not a CachedPayload; the test checks it is reported
        // and its file deleted.
        persistence.write("not a payload");
        sender(null).sendRequest();
        assertFalse(cache.exists());
        assertTrue(reported());

        // These bytes are not an object stream, so reading fails; the file is still deleted and
        // nothing is posted.
        Files.write(cache.toPath(), new byte[] {1, 2, 3});
        sender(null).sendRequest();
        assertFalse(cache.exists());
        assertNull(server.next(300));
    }

    @Test
    public void payloadThatIsNoJsonIsNotSentAndCacheKept() throws Exception {
        Payload payload = new Payload();
        // JSONObject refuses NaN, so the body cannot be built; the test checks the failure is
        // reported and the cache kept.
        payload.fields.put("value", Double.NaN);
        persistence.write(payload);
        Sender sender = sender(null);

        sender.sendRequest();
        assertTrue(reported());
        assertTrue(cache.exists());

        List<PostRequestWithJsonResponse> queued = new ArrayList<>();
        sender.setNetworkManager(queued::add);
        sender.retryable = false;
        sender.sendRequest();
        // Even a non-retryable sender queues nothing when its body cannot be built.
        assertTrue(queued.isEmpty());
    }

    @Test
    public void nothingThrownEscapesSendRequest() throws Exception {
        cachePayload();
        // A null config makes the send fail; the test checks the failure is reported instead of
        // thrown, and the cache stays.
        new Sender(persistence, null, null).sendRequest();
        assertTrue(reported());
        assertTrue(cache.exists());
    }
}

/*
 * Shows in one Robolectric test the two ways a cached payload gets posted, and how content changes
 * are debounced. A loopback back end takes the posts, and the payload is written to a temp file
 * through the persistence before each send. The first send is send-and-forget, and it prints the
 * body the server got and whether the cache file is left. The second goes through the queue, and
 * the main thread waits up to five seconds on a latch that the listener counts down on either
 * answer or error. Last, a ChangeObserver on a content uri gets five change notices, and the main
 * looper is advanced so the settled call can print.
 */
package com.selrotor;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Looper;

import backend.BackEndStandIn;

import com.analyticsutils.core.storage.SecuredFilePersistence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The library as a caller uses it; Robolectric's runner stands in for the Android host.
 * Run it with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** A cached payload: the fields it holds. */
    static class Payload extends HashMap<String, Object> implements CachedPayload {
        @Override
        public Map<String, Object> toMap() {
            // The payload is its own field map, so it returns itself and not a copy.
            return this;
        }
    }

    /** The caller's sender: send-and-forget, or queued. */
    static class Sender extends PendingRequestSender<Payload> {
        /**
         * isRetryable returns the negation of this flag. The tests show a retryable sender posting
         * send-and-forget, and a non-retryable one going through the queue to the listener.
         */
        private final boolean queued;

        Sender(SecuredFilePersistence persistence, EndpointConfig config, SubmitListener listener, boolean queued) {
            super(persistence, config, listener);
            this.queued = queued;
        }

        @Override
        int getRequestId() {
            // The id is posted in the body, where PendingRequestSenderTest finds its id as the
            // only value beside the common params and the payload fields.
            return 42;
        }

        @Override
        public boolean isRetryable() {
            return !queued;
        }
    }

    @Test
    public void run() throws Exception {
        // Port 0 takes a free port, and try-with-resources closes the server once the queued
        // answer comes or the wait runs out.
        try (BackEndStandIn server = new BackEndStandIn(0)) {
            EndpointConfig config = new EndpointConfig(server.url("/events"));
            File cache = File.createTempFile("payload", ".bin");
            SecuredFilePersistence persistence = new SecuredFilePersistence(cache);

            Payload opened = new Payload();
            opened.put("event", "opened");
            opened.put("screen", "home");
            persistence.write(opened);
            new Sender(persistence, config, null, false).sendRequest();
            // The post runs in the background, so next waits up to five seconds for the body
            // instead of reading at once.
            System.out.println("send-and-forget: the back end received " + server.next(5000)
                    + "; cache gone: " + !cache.exists());

            Payload closed = new Payload();
            closed.put("event", "closed");
            persistence.write(closed);
            CountDownLatch answered = new CountDownLatch(1);
            new Sender(persistence, config, new SubmitListener() {
                @Override
                public void onFinished(Object result) {
                    System.out.println("queued: the listener got " + result + "; cache gone: " + !cache.exists());
                    answered.countDown();
                }

                @Override
                public void onError(Throwable error) {
                    System.out.println("queued: the listener got the error " + error);
                    answered.countDown();
                }
            }, true).sendRequest();
            // The result of await is ignored: if no answer comes in five seconds, the run goes on
            // and the server is closed.
            answered.await(5, TimeUnit.SECONDS);
        }

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = Uri.parse("content://com.selrotor.example/items");
        resolver.registerContentObserver(uri, true,
                new ChangeObserver(changed -> System.out.println("changes: onFinished(" + changed + ")")));
        // All five notices arrive with no looper time between them. ChangeObserverTest shows one
        // call 500 ms after the last notice, so idling 500 ms is just enough for the print.
        for (int i = 0; i < 5; i++) {
            resolver.notifyChange(uri, null);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}

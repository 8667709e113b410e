/*
 * Checks ChangeObserver's debounce with Robolectric's main looper, whose clock moves only when the
 * test idles it. Each notice pushes the call back, and the listener runs once, on the main looper,
 * 500 ms after the last notice.
 */
package com.selrotor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChangeObserverTest {

    @Test
    public void burstOfChangesGivesOneCallFiveHundredMillisAfterTheLast() {
        List<Boolean> calls = new ArrayList<>();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = Uri.parse("content://com.selrotor.test/items");
        resolver.registerContentObserver(uri, true, new ChangeObserver(changed -> {
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            calls.add(changed);
        }));

        // Notices go out at 0, 300 and 600 ms, and the loop ends at 900 ms, which is 300 ms after
        // the last notice. Another 199 ms reaches 499 ms with no call, and 1 ms more reaches 500
        // ms, which gives exactly one call.
        for (int i = 0; i < 3; i++) {
            resolver.notifyChange(uri, null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199));
        assertEquals(List.of(), calls);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of(true), calls);
    }
}

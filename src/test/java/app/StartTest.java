package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.MessageQueue;

import app.example.DartSide;
import app.player.LivePreviewFactory;
import app.player.VodPlayerFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    static List<?> idleHandlers() {
        MessageQueue queue = Looper.getMainLooper().getQueue();
        synchronized (queue) {
            return new ArrayList<>((List<?>) ReflectionHelpers.getField(queue, "mIdleHandlers"));
        }
    }

    @Test
    public void firstIdlePassMakesFactoriesOnceAndWarmUpReadsStoreOffMainThreadThenSecondPassRuns() throws Exception {
        DartSide dart = new DartSide().start();
        LivePreviewFactory live = dart.activity.livePreviewFactory;
        VodPlayerFactory vod = dart.activity.vodPlayerFactory;
        assertNotNull(live);
        assertNotNull(vod);
        assertTrue(idleHandlers().isEmpty());
        dart.activity.ensureFactories();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7990));
        assertTrue(idleHandlers().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // Re-added while this (main) thread only sleeps: the store was read on another thread.
        for (int i = 0; i < 1000 && idleHandlers().isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(List.of(dart.activity.delayedIdleHandler), idleHandlers());
        assertTrue(ShadowLog.getLogsForTag("MainActivity").isEmpty());
        dart.activity.mainHandler.post(() -> { });
        dart.idle();
        assertTrue(idleHandlers().isEmpty());
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        assertSame(live, dart.activity.livePreviewFactory);
        assertSame(vod, dart.activity.vodPlayerFactory);
    }
}

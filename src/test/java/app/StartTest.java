/*
 * Checks startup under Robolectric. The factories exist once setup has idled the main looper, and
 * ensureFactories keeps the existing instance. After the factory is cleared, it comes back only
 * after the warm-up worker re-adds the delayed idle handler.
 */
package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.example.DartSide;
import app.player.LivePreviewFactory;

import com.anoiptv.anoiptv_flutter.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstIdlePassMakesFactoriesOnceAndWarmUpOffTheMainThreadLetsTheSecondPassRun() throws Exception {
        MainActivity activity = new DartSide().start().activity;
        LivePreviewFactory live = activity.livePreviewFactory;
        assertNotNull(live);
        assertNotNull(activity.vodPlayerFactory);
        activity.ensureFactories();
        assertSame(live, activity.livePreviewFactory);
        // Only the delayed handler's second pass can create it again.
        activity.livePreviewFactory = null;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Splitting 8000 ms into 7990 and 10 lets the test see an idle queue just before the mark
        // and a still-null factory just after it.
        looper.idleFor(Duration.ofMillis(7990));
        assertTrue(looper.isIdle());
        looper.idleFor(Duration.ofMillis(10));
        assertNull(activity.livePreviewFactory);
        // The store is read on another thread, which then posts the handler back to the main queue.
        for (int i = 0; i < 1000 && looper.isIdle(); i++) {
            Thread.sleep(10);
        }
        looper.idle();
        assertNotNull(activity.livePreviewFactory);
        // An empty log means the warm-up read did not fail.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").isEmpty());
    }
}

package app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.example.DartSide;
import app.player.LivePreviewFactory;
import app.player.VodPlayerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstIdlePassCreatesFactoriesOnceAndTheDelayedPassRunsAfterTheWarmUp() throws Exception {
        DartSide dart = new DartSide().start();
        LivePreviewFactory live = dart.activity.livePreviewFactory;
        VodPlayerFactory vod = dart.activity.vodPlayerFactory;
        assertNotNull(live);
        assertNotNull(vod);
        assertTrue(dart.activity.delayedIdleHandler.postedStoreWarmup);
        dart.waitMs(8200);
        assertSame(live, dart.activity.livePreviewFactory);
        assertSame(vod, dart.activity.vodPlayerFactory);
    }
}

/*
 * Checks how LivePreviewFactory recovers from failing or stalled playback, and how it caps, labels
 * and sizes what it plays. Time moves only when Robolectric's paused main looper is idled, so
 * scheduled watchdog, retry and zap tasks run on demand. fakePlayer swaps in a reflective
 * ExoPlayer proxy whose answers are set per method name in a map. Reloads are read back from log
 * lines and state events from DartSide's printed lines, and both counts cover the whole test so
 * far.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.os.Looper;
import android.view.View;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import app.MediaServer;
import app.example.DartSide;

import com.anoiptv.anoiptv_flutter.MainActivity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LivePreviewRepairTest {
    static final String CH = LivePreviewFactory.CHANNEL_NAME;

    @After
    public void clearCodecs() {
        MediaCodecUtil.clearDecoderInfoCache();
    }

    @Test
    public void deadUrlReportsAndReloadsNoFirstFrameGetsReadyAndZapTimeoutRetunes() throws Exception {
        DartSide dart = new DartSide().start();
        LivePreviewFactory f = dart.activity.livePreviewFactory;
        idle(25_000); // the reload throttle counts from boot
        try (MediaServer server = new MediaServer()) {
            dart.view(MainActivity.LIVE_PREVIEW_VIEW, 1, null);
            tune(dart, server.url("dead/x.ts"));
            // Waits up to 100 times at 100 ms for lastReloadTime to turn nonzero, which marks the
            // reload after the dead URL's error.
            for (int i = 0; i < 100 && f.lastReloadTime == 0; i++) dart.waitMs(100);
            // The source error is reported once, as a busy state with the text "Source error", and
            // it causes one reload logged with reason error.
            assertEquals(1, count(dart, "\"busy\":true,\"error\":\"Source error\""));
            assertEquals(List.of("error"), reloads());
            tune(dart, server.url("clip.ts"));
            // Waits up to about 5 s for the good clip to reach READY.
            for (int i = 0; i < 100 && f.player.getPlaybackState() != Player.STATE_READY; i++) dart.waitMs(50);
            f.retryTask.run(); // due 2.5 s after READY, when the 2 s clip has ended
            dart.idle();
            // Exactly one ready state has been printed, and the volume is back at 1.
            assertEquals(1, count(dart, "\"ready\":true"));
            assertEquals(1f, f.player.getVolume(), 0f);
            // After 5 s more of idle, the generation has advanced by exactly one, so one retune
            // ran in that window.
            int gen = f.generation;
            idle(5000);
            assertEquals(gen + 1, f.generation);
            // Disposing view 1 clears the selection and leaves no registered views.
            dart.dispose(1);
            assertNull(f.selectedViewId);
            assertTrue(f.viewsById.isEmpty());
            f.dispose();
        }
    }

    @Test
    public void videoCapsAndMediaItemsFollowScreenModeAndMemory() {
        DartSide dart = new DartSide().start();
        LivePreviewFactory f = dart.activity.livePreviewFactory;
        dart.call(CH, "warm", null);
        // With the default memory, windowed playback is capped at 1280x720 and 2.5 Mbit/s, and
        // fullscreen at 1920x1080 and 4.5 Mbit/s.
        caps(f, false, 1280, 720, 2_500_000);
        caps(f, true, 1920, 1080, 4_500_000);
        // The upper-case .M3U8 ending is still recognised as HLS, and the media id is kept.
        MediaItem hls = f.buildMediaSource("http://h/live/A.M3U8", "id");
        assertEquals("application/x-mpegURL", hls.localConfiguration.mimeType);
        assertEquals("id", hls.mediaId);
        MediaItem.LiveConfiguration live = hls.liveConfiguration;
        // HLS items carry a live configuration: target offset 1500 ms, minimum 0, maximum 12000
        // ms, and playback speed up to 1.02.
        assertEquals(List.of(1500L, 0L, 12000L, 1.02f), List.of(live.targetOffsetMs, live.minOffsetMs, live.maxOffsetMs, live.maxPlaybackSpeed));
        assertEquals("application/dash+xml", mime(f, "http://h/a.mpd"));
        // A /live/ path with no extension is given MPEG-TS, while .mp4 gets no explicit MIME type.
        assertEquals("video/mp2t", mime(f, "http://h/live/7"));
        assertNull(mime(f, "http://h/a.mp4"));
        // A .ts item carries no live configuration.
        assertEquals(MediaItem.LiveConfiguration.UNSET, f.buildMediaSource("http://h/a.ts", "").liveConfiguration);
        f.dispose();
        // From here on, Robolectric's shadow reports 2,000,000,000 bytes of total memory.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 2_000_000_000L;
        shadowOf(dart.activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // Clearing the field first means ensureFactories supplies the factory checked below, built
        // after the memory change.
        dart.activity.livePreviewFactory = null;
        dart.activity.ensureFactories();
        LivePreviewFactory low = dart.activity.livePreviewFactory;
        dart.call(CH, "warm", null);
        // With this memory figure, the windowed caps drop to 854x480 at 1.8 Mbit/s and the
        // fullscreen caps to 1280x720 at 3 Mbit/s.
        caps(low, false, 854, 480, 1_800_000);
        caps(low, true, 1280, 720, 3_000_000);
        live = low.buildMediaSource("http://h/x.m3u8", "").liveConfiguration;
        // HLS also sits further behind the live edge: target 2500 ms, maximum 18000 ms.
        assertEquals(List.of(2500L, 18000L), List.of(live.targetOffsetMs, live.maxOffsetMs));
        low.dispose();
    }

    @Test
    public void watchdogReportsBusyThenReloadsForEachReasonAtMostEvery25s() {
        DartSide dart = new DartSide().start();
        LivePreviewFactory f = dart.activity.livePreviewFactory;
        // Starting 30 s in means the first stall reload is not held back by the throttle.
        idle(30_000);
        Map<String, Object> p = fakePlayer(f);
        p.put("getPlaybackState", Player.STATE_BUFFERING);
        f.scheduleStallCheck();
        // A buffering player is reported busy between 2 s and 3 s after the check is scheduled.
        idle(2000);
        assertEquals(0, count(dart, "\"busy\":true"));
        idle(1000);
        assertEquals(1, count(dart, "\"busy\":true"));
        // The same buffering player is reloaded with reason buffering between 12 s and 13 s.
        idle(9000);
        assertEquals(List.of(), reloads());
        idle(1000);
        assertEquals(List.of("buffering"), reloads());
        // Each later reason starts from lastReloadTime = 0, so the throttle does not hold it back.
        // A source error reloads between 10 s and 11 s. Then idle without an error, and a READY
        // player that still wants to play, each reload within the following 10 s, as idle and
        // frozen.
        p.put("getPlaybackState", Player.STATE_IDLE);
        p.put("getPlayerError", ExoPlaybackException.createForSource(new IOException(), 2000));
        f.lastReloadTime = 0;
        idle(10_000);
        assertEquals(List.of("buffering"), reloads());
        idle(1000);
        p.remove("getPlayerError");
        f.lastReloadTime = 0;
        idle(10_000);
        p.put("getPlaybackState", Player.STATE_READY);
        f.lastReloadTime = 0;
        idle(10_000);
        assertEquals(List.of("buffering", "error", "idle", "frozen"), reloads());
        f.cancelStallCheck();
        // The two direct calls straddle the throttle: "early", after 24,999 ms of idle, is not
        // logged, and "late", 1 ms later, is.
        idle(24_999);
        f.reloadOnStall("early");
        idle(1);
        f.reloadOnStall("late");
        assertEquals(List.of("buffering", "error", "idle", "frozen", "late"), reloads());
    }

    @Test
    public void zapTimeoutRetunesAtMostEvery4sAndStaleTasksDoNothing() {
        DartSide dart = new DartSide().start();
        LivePreviewFactory f = dart.activity.livePreviewFactory;
        idle(30_000);
        // A READY fake player, with the throttle already open after 30 s.
        fakePlayer(f).put("getPlaybackState", Player.STATE_READY);
        int gen = f.generation;
        // A task with the current generation retunes: the generation goes up and lastRetuneMs is
        // stamped.
        new ZapTask(gen, f, f.url, "c").run();
        assertEquals(gen + 1, f.generation);
        long zapped = f.lastRetuneMs;
        // Even with unhealthySinceMs set, both watchdog forms and a zap task built with the old
        // generation do nothing. There is no reload, no state event, and autoPlayAfterReload stays
        // false.
        f.unhealthySinceMs = 1;
        new PlaybackWatchdog(f, gen).run();
        new PlaybackWatchdog(gen, f).run();
        new ZapTask(gen, f, f.url, "c").run();
        dart.idle();
        assertEquals(List.of(), reloads());
        assertEquals(0, count(dart, "state"));
        assertFalse(f.autoPlayAfterReload);
        // At 3999 ms after the retune, a current zap task is refused and leaves the generation and
        // lastRetuneMs unchanged; 1 ms later it retunes.
        idle(3999);
        new ZapTask(gen + 1, f, f.url, "c").run();
        assertEquals(List.of(gen + 1, zapped), List.of(f.generation, f.lastRetuneMs));
        idle(1);
        new ZapTask(gen + 1, f, f.url, "c").run();
        assertEquals(gen + 2, f.generation);
    }

    @Test
    public void messageLessErrorReportsTheCodeName() throws Exception {
        DartSide dart = new DartSide().start();
        LivePreviewFactory f = dart.activity.livePreviewFactory;
        dart.call(CH, "warm", null);
        f.selectedViewId = 1;
        Map<Integer, String> names = new LinkedHashMap<>();
        // Collects every public ERROR_CODE_ constant of PlaybackException with its value, in the
        // order found. If two constants shared a value, only the later name would remain.
        for (Field c : PlaybackException.class.getFields()) {
            if (c.getName().startsWith("ERROR_CODE_")) names.put(c.getInt(null), c.getName());
        }
        // Two more codes with their expected labels: 1000005 reports "custom error code" and 3000
        // reports "invalid error code".
        names.put(1000005, "custom error code");
        names.put(3000, "invalid error code");
        for (Map.Entry<Integer, String> e : names.entrySet()) {
            // Each error has a null message, so the reported text must come from the code alone.
            f.playerListener.onPlayerError(new PlaybackException(null, null, e.getKey()));
            dart.idle();
            assertTrue(e.getValue(), last(dart).endsWith("\"busy\":true,\"error\":\"" + e.getValue() + "\"}"));
        }
        f.dispose();
    }

    @Test
    public void applySizeTakesArgumentThenOwnThenParentSizeAndRemovalKeepsOtherSelection() {
        DartSide dart = new DartSide().start();
        LivePreviewFactory f = dart.activity.livePreviewFactory;
        dart.view(MainActivity.LIVE_PREVIEW_VIEW, 1, null);
        dart.view(MainActivity.LIVE_PREVIEW_VIEW, 2, null);
        PlayerPlatformView one = (PlayerPlatformView) f.viewsById.get(1);
        View v = one.playerView;
        View parent = (View) v.getParent();
        // A width of 0 keeps the current 300 while the height changes to 150.
        one.applySize(300, 200, false);
        one.applySize(0, 150, false);
        assertEquals(List.of(300, 150), List.of(v.getWidth(), v.getHeight()));
        // After the view is collapsed to 0x0, applying 0x0 makes it take the parent's size.
        v.layout(0, 0, 0, 0);
        one.applySize(0, 0, false);
        assertTrue(parent.getWidth() > 1);
        assertEquals(List.of(parent.getWidth(), parent.getHeight()), List.of(v.getWidth(), v.getHeight()));
        // A view made by create outside the harness stays at width 0, even after applySize(500,
        // 0).
        PlayerPlatformView loose = (PlayerPlatformView) f.create(dart.activity, 3, null);
        loose.applySize(500, 0, false);
        assertEquals(0, loose.playerView.getWidth());
        f.selectedViewId = 1;
        // Disposing an unselected view removes it and keeps the selection on view 1.
        dart.dispose(2);
        assertEquals(Integer.valueOf(1), f.selectedViewId);
        assertFalse(f.viewsById.containsKey(2));
    }

    /**
     * Advances the paused main looper's clock by ms, running every task that falls due.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Always tunes view 1 with the media id "m".
     */
    static void tune(DartSide dart, String url) {
        Map<String, Object> args = new HashMap<>();
        args.put("viewId", 1);
        args.put("url", url);
        args.put("mediaId", "m");
        dart.call(CH, "tune", args);
    }

    /**
     * Every proxy call is answered from the map by method name, and later changes to the returned
     * map apply at once. A missing boolean method answers false and any other missing method
     * answers null. That null throws NullPointerException for an int or long return, so
     * getPlaybackState must be set before the factory asks for it.
     */
    static Map<String, Object> fakePlayer(LivePreviewFactory f) {
        Map<String, Object> p = new HashMap<>();
        p.put("getPlayWhenReady", true);
        f.player = (ExoPlayer) Proxy.newProxyInstance(ExoPlayer.class.getClassLoader(), new Class<?>[] {ExoPlayer.class},
                (proxy, m, a) -> p.getOrDefault(m.getName(), m.getReturnType() == boolean.class ? (Object) false : null));
        f.url = "http://h/live/1.ts";
        f.selectedViewId = 1;
        return p;
    }

    /**
     * Sets the screen mode, reapplies the caps, and compares width, height and bitrate on the
     * track selector.
     */
    static void caps(LivePreviewFactory f, boolean full, int w, int h, int bps) {
        f.fullScreen = full;
        f.applyVideoCaps();
        DefaultTrackSelector.Parameters p = f.trackSelector.getParameters();
        assertEquals(List.of(w, h, bps), List.of(p.maxVideoWidth, p.maxVideoHeight, p.maxVideoBitrate));
    }

    static String mime(LivePreviewFactory f, String url) {
        return f.buildMediaSource(url, "").localConfiguration.mimeType;
    }

    /**
     * Keeps only STALL_RELOAD lines under the tag and reduces each to the word after reason=. For
     * example, "STALL_RELOAD reason=idle ..." becomes "idle".
     */
    static List<String> reloads() {
        return ShadowLog.getLogsForTag("VORTEX_ZAP").stream().filter(l -> l.msg.startsWith("STALL_RELOAD"))
                .map(l -> l.msg.replaceAll("STALL_RELOAD reason=(\\w+) .*", "$1")).collect(Collectors.toList());
    }

    /**
     * Counts over every line printed since the harness started.
     */
    static long count(DartSide dart, String text) {
        return dart.printed.stream().filter(l -> l.contains(text)).count();
    }

    static String last(DartSide dart) {
        return dart.printed.get(dart.printed.size() - 1);
    }
}

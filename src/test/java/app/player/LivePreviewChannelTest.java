/*
 * Drives the live preview method channel through DartSide, which sends calls and records each
 * printed reply and event, while a local MediaServer serves the clips. Setup registers two
 * platform views, 1 and 2. The tests check that the single ExoPlayer held by LivePreviewFactory
 * moves between the views, that bad arguments are refused, and how pause, resume and browse
 * suppression stop or retune the player. They also check how relayout and fullscreen reach the
 * views and the track selector. The factory's fields are read directly after each call to see its
 * state.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.ui.AspectRatioFrameLayout;

import app.MediaServer;
import app.example.DartSide;

import com.anoiptv.anoiptv_flutter.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LivePreviewChannelTest {
    private DartSide dart;
    private MediaServer server;
    private LivePreviewFactory factory;
    private PlayerPlatformView v1;
    private PlayerPlatformView v2;

    @Before
    public void start() throws Exception {
        // Both views must exist before viewsById is read, so they are created ahead of the
        // lookups.
        dart = new DartSide().start();
        server = new MediaServer();
        dart.view(MainActivity.LIVE_PREVIEW_VIEW, 1, null);
        dart.view(MainActivity.LIVE_PREVIEW_VIEW, 2, null);
        factory = dart.activity.livePreviewFactory;
        v1 = (PlayerPlatformView) factory.viewsById.get(1);
        v2 = (PlayerPlatformView) factory.viewsById.get(2);
    }

    @After
    public void stop() {
        // Teardown releases the factory and stops the server. It also clears MediaCodecUtil's
        // static decoder cache so that one test's decoder lookups do not carry into the next.
        factory.dispose();
        server.close();
        MediaCodecUtil.clearDecoderInfoCache();
    }

    /**
     * Arguments alternate key and value. For example, call("mute", "viewId", 1, "muted", true)
     * sends {viewId=1, muted=true}. An odd count throws ArrayIndexOutOfBoundsException, and a
     * non-String key throws ClassCastException.
     */
    private DartSide.Reply call(String method, Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return dart.call(LivePreviewFactory.CHANNEL_NAME, method, args);
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 s, then fails if the player is still not READY.
     */
    private void awaitReady(ExoPlayer player) throws InterruptedException {
        for (int i = 0; i < 200 && player.getPlaybackState() != Player.STATE_READY; i++) {
            dart.waitMs(50);
        }
        assertEquals(Player.STATE_READY, player.getPlaybackState());
    }

    @Test
    public void tunesTsThenHlsOnAnotherViewPausesResumesAndStopsForBrowse() throws Exception {
        // warm builds the player before any tune, so the same instance can be followed across both
        // views.
        assertEquals("success", call("warm").kind);
        ExoPlayer player = factory.player;
        assertNotNull(player);
        call("attach", "viewId", 1, "fullscreen", false);
        call("tune", "viewId", 1, "url", server.url("clip.ts"), "mediaId", "a");
        assertSame(player, v1.playerView.getPlayer());
        // The first state event after a tune reports view 1 as busy and not yet ready, with no
        // error.
        assertTrue(dart.printed.contains("dart <- " + LivePreviewFactory.CHANNEL_NAME
                + " state {\"viewId\":1,\"ready\":false,\"busy\":true,\"error\":null}"));
        awaitReady(player);
        // The MIME type follows the URL here: the .ts path gives MPEG-TS, and the .m3u8 path below
        // gives HLS.
        assertEquals("video/mp2t", player.getCurrentMediaItem().localConfiguration.mimeType);
        // Tuning view 2 moves the one player: view 2 now shows it and view 1 shows none.
        call("tune", "viewId", 2, "url", server.url("hls/index.m3u8"), "mediaId", "b");
        assertSame(player, v2.playerView.getPlayer());
        assertNull(v1.playerView.getPlayer());
        assertEquals("application/x-mpegURL", player.getCurrentMediaItem().localConfiguration.mimeType);
        awaitReady(player);
        call("pause");
        assertFalse(player.getPlayWhenReady());
        call("resume");
        assertTrue(player.getPlayWhenReady());
        assertEquals(1f, player.getVolume(), 0f);
        // stopForBrowse drops the player entirely rather than pausing it, and detaches the view.
        call("stopForBrowse");
        assertNull(factory.player);
        assertNull(v2.playerView.getPlayer());
    }

    @Test
    public void missingViewIdBlankUrlFallbackViewAndMuteOfTheSelectedViewOnly() {
        // Each of these methods fails with preview_unavailable when viewId is absent, even when a
        // URL or mute flag is given.
        for (String method : new String[]{"tune", "attach", "mute"}) {
            assertEquals("preview_unavailable", call(method, "url", server.url("clip.ts"), "muted", true).code);
        }
        // attach to the unknown id 9 fails, but tune with the same id below falls back to view 1.
        assertEquals("preview_unavailable", call("attach", "viewId", 9).code);
        assertEquals("notImplemented", call("load").kind);
        // None of the refused calls created a player.
        assertNull(factory.player);
        // The padded URL is stored trimmed.
        call("tune", "viewId", 9, "url", " " + server.url("clip.ts") + " ", "mediaId", "a");
        assertEquals(Integer.valueOf(1), factory.selectedViewId);
        assertSame(factory.player, v1.playerView.getPlayer());
        assertEquals(server.url("clip.ts"), factory.url);
        int generation = factory.generation;
        int printed = dart.printed.size();
        // A blank URL is answered with success but changes nothing: generation, URL and selected
        // view stay as they were, and exactly one more line is printed.
        assertEquals("success", call("tune", "viewId", 2, "url", " ", "mediaId", "b").kind);
        assertEquals(generation, factory.generation);
        assertEquals(server.url("clip.ts"), factory.url);
        assertEquals(Integer.valueOf(1), factory.selectedViewId);
        assertEquals(printed + 1, dart.printed.size());
        // mute changes the volume only when viewId names the selected view 1; muting view 2 leaves
        // the volume at 1.
        call("mute", "viewId", 1, "muted", false);
        assertEquals(1f, factory.player.getVolume(), 0f);
        call("mute", "viewId", 2, "muted", true);
        assertEquals(1f, factory.player.getVolume(), 0f);
        call("mute", "viewId", 1, "muted", true);
        assertEquals(0f, factory.player.getVolume(), 0f);
    }

    @Test
    public void resumeAndUnsuppressRestartAnIdlePlayerAndSuppressReleasesIt() {
        call("tune", "viewId", 1, "url", server.url("clip.ts"), "mediaId", "a");
        ExoPlayer player = factory.player;
        int generation = factory.generation;
        // Unsuppressing a paused player that is not idle resumes it in place, with the generation
        // unchanged.
        call("pause");
        call("setBrowseSuppressed", "suppressed", false);
        assertFalse(factory.stopped);
        assertTrue(player.getPlayWhenReady());
        assertEquals(1f, player.getVolume(), 0f);
        assertEquals(generation, factory.generation);
        // Once the player is stopped and idle, resume retunes it: the generation goes up by one
        // and the player is buffering again.
        player.stop();
        call("pause");
        call("resume");
        assertEquals(generation + 1, factory.generation);
        assertEquals(Player.STATE_BUFFERING, player.getPlaybackState());
        // Unsuppressing an idle player retunes it the same way, so the generation is now two above
        // the start.
        player.stop();
        call("setBrowseSuppressed", "suppressed", false);
        assertEquals(generation + 2, factory.generation);
        assertEquals(Player.STATE_BUFFERING, player.getPlaybackState());
        // Suppression releases the player, detaches view 1 and empties the URL. A later tune to
        // view 2 builds a new player there.
        call("setBrowseSuppressed", "suppressed", true);
        assertNull(factory.player);
        assertNull(v1.playerView.getPlayer());
        assertEquals("", factory.url);
        call("tune", "viewId", 2, "url", server.url("clip.ts"), "mediaId", "a");
        assertNotNull(factory.player);
        assertSame(factory.player, v2.playerView.getPlayer());
    }

    @Test
    public void relayoutSizesEveryOrTheSelectedOrTheNamedViewAndFullscreenSetsCapsAndZoom() {
        List<String> laidOut = new ArrayList<>();
        // Each listener records its view's new size as "id:WxH", which shows which views a
        // relayout reached.
        v1.playerView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> laidOut.add("1:" + (r - l) + "x" + (b - t)));
        v2.playerView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> laidOut.add("2:" + (r - l) + "x" + (b - t)));
        // With no view attached and no viewId given, the size goes to both views.
        call("relayout", "width", 300, "height", 200);
        assertTrue(laidOut.contains("1:300x200") && laidOut.contains("2:300x200"));
        call("attach", "viewId", 2, "fullscreen", false);
        // After view 2 is attached, a hard relayout without viewId reaches only view 2.
        call("relayout", "width", 200, "height", 100, "hard", true);
        assertTrue(laidOut.contains("2:200x100") && !laidOut.contains("1:200x100"));
        // An explicit viewId sizes only that view.
        call("relayout", "viewId", 1, "width", 100, "height", 50);
        assertTrue(laidOut.contains("1:100x50") && !laidOut.contains("2:100x50"));
        // Fullscreen raises the width cap to 1920, or 1280 on a low-RAM device, and switches every
        // view to zoom. Leaving fullscreen lowers the cap to 1280 or 854 and restores fit.
        call("setFullscreen", "fullscreen", true);
        assertEquals(factory.lowRamDevice ? 1280 : 1920, factory.trackSelector.getParameters().maxVideoWidth);
        assertTrue(v1.zoomed && v2.zoomed);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, v1.playerView.getResizeMode());
        call("setFullscreen", "fullscreen", false);
        assertEquals(factory.lowRamDevice ? 854 : 1280, factory.trackSelector.getParameters().maxVideoWidth);
        assertFalse(v1.zoomed || v2.zoomed);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, v2.playerView.getResizeMode());
    }
}

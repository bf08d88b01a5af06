/*
 * Robolectric tests that drive VodPlayerView through the com.anoiptv/vod_player channel as the
 * Dart side would. Each test uses DartSide to create a view with a chosen id and send method
 * calls. It waits for the player to move on, then checks two things: the lines DartSide logged as
 * received from Android, and the ExoPlayer's own track and playback state. Two tests load media
 * from a local MediaServer, closed by try-with-resources. The last test builds subtitle sources by
 * hand to pin down how track labels and state fallbacks are derived.
 */
package app.player;

import static org.junit.Assert.*;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.source.SingleSampleMediaSource;

import app.MediaServer;
import app.example.DartSide;

import com.anoiptv.anoiptv_flutter.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VodPlayerTest {
    private static final String CH = "com.anoiptv/vod_player";

    @After
    public void clearDecoders() {
        // MediaCodecUtil keeps its decoder lookups in a static cache, so clearing it after each
        // test stops one test's results from carrying into the next.
        MediaCodecUtil.clearDecoderInfoCache();
    }

    /**
     * Matches a logged line of the form "dart <- <channel> <method> ..." that contains part as a
     * raw substring, so the key order in the expected JSON text has to match the logged text.
     */
    private static boolean saw(DartSide dart, String method, String part) {
        return dart.printed.stream().anyMatch(l -> l.startsWith("dart <- " + CH + " " + method + " ") && l.contains(part));
    }

    /**
     * Keeps list order; a track map with no label adds a null entry.
     */
    private static List<Object> labels(List<Map<String, Object>> tracks) {
        List<Object> out = new ArrayList<>();
        tracks.forEach(t -> out.add(t.get("label")));
        return out;
    }

    @Test
    public void mkvPlaysWithTwoSubtitleTracksThatSelectPauseSeekAndReport() throws Exception {
        try (MediaServer server = new MediaServer()) {
            DartSide dart = new DartSide().start();
            VodPlayerView view = (VodPlayerView) dart.view(MainActivity.VOD_PLAYER_VIEW, 7, null);
            // Every call carries viewId 7, the id given at creation; a different id would address
            // no view.
            dart.call(CH, "load", Map.of("viewId", 7, "url", server.url("subs.mkv")));
            dart.call(CH, "play", Map.of("viewId", 7));
            // Gives the player time to prepare and start before the logged state and tracksChanged
            // events are checked.
            dart.waitMs(1500);
            assertTrue(saw(dart, "state", "\"playing\":true"));
            assertTrue(saw(dart, "state", "\"viewId\":7}"));
            assertTrue(saw(dart, "tracksChanged", "\"label\":\"Hrvatski\",\"language\":\"hbs-hrv\""));
            assertTrue(saw(dart, "tracksChanged", "\"label\":\"English\",\"language\":\"en\""));
            // Index 1 is the second subtitle in the reported order, English, after Hrvatski.
            assertEquals("success", dart.call(CH, "selectSubtitle", Map.of("viewId", 7, "index", 1)).kind);
            dart.waitMs(200);
            // The test relies on the English text track being group 3 of the file's current track
            // groups.
            Tracks.Group english = view.player.getCurrentTracks().getGroups().get(3);
            assertTrue(english.getTrackFormat(0).label.equals("English") && english.isSelected());
            // Index -1 turns subtitles off, which is checked below as no text track selected and
            // subIndex -1.
            dart.call(CH, "selectSubtitle", Map.of("viewId", 7, "index", -1));
            dart.call(CH, "pause", Map.of("viewId", 7));
            dart.call(CH, "seekTo", Map.of("viewId", 7, "positionMs", 1000));
            dart.waitMs(200);
            assertFalse(view.player.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_TEXT));
            Map<?, ?> state = (Map<?, ?>) dart.call(CH, "getState", Map.of("viewId", 7)).value;
            assertEquals(1000L, state.get("positionMs"));
            // 2023 ms is the expected length of subs.mkv.
            assertEquals(2023L, state.get("durationMs"));
            assertEquals(false, state.get("playing"));
            assertEquals(-1, state.get("subIndex"));
            List<Map<String, Object>> tracks = (List) dart.call(CH, "getSubtitleTracks", Map.of("viewId", 7)).value;
            assertEquals(Arrays.asList("Hrvatski", "English"), labels(tracks));
            assertEquals(false, tracks.get(1).get("selected"));
        }
    }

    @Test
    public void urlThatDoesNotAnswerSendsAnErrorEvent() throws Exception {
        try (MediaServer server = new MediaServer()) {
            DartSide dart = new DartSide().start();
            dart.view(MainActivity.VOD_PLAYER_VIEW, 3, null);
            dart.call(CH, "load", Map.of("viewId", 3, "url", server.url("dead/film.mkv")));
            // A long wait lets the failed load surface as an error event carrying the view id.
            dart.waitMs(5000);
            assertTrue(saw(dart, "error", "{\"message\":\"Source error\",\"viewId\":3}"));
        }
    }

    @Test
    public void disposeRemovesTheViewAndReleasesItsPlayer() {
        DartSide dart = new DartSide().start();
        VodPlayerView view = (VodPlayerView) dart.view(MainActivity.VOD_PLAYER_VIEW, 5, null);
        dart.dispose(5);
        assertFalse(dart.activity.vodPlayerFactory.views.containsKey(5));
        assertTrue(view.player.isReleased());
        // After dispose, calls for that id answer an error with code no_view instead of reaching a
        // released player.
        assertEquals("no_view", dart.call(CH, "getState", Map.of("viewId", 5)).code);
    }

    /**
     * Only the format fields matter here; the track's format comes from the configuration, and
     * 1_000_000 is the duration in microseconds (1 s).
     */
    private static MediaSource sub(String mime, String language, String label) {
        MediaItem.SubtitleConfiguration config = new MediaItem.SubtitleConfiguration.Builder(Uri.parse("http://127.0.0.1:9/s"))
                .setMimeType(mime).setLanguage(language).setLabel(label).build();
        return new SingleSampleMediaSource.Factory(new DefaultHttpDataSource.Factory()).createMediaSource(config, 1_000_000);
    }

    @Test
    public void subtitleLabelsSkipMetadataNormaliseNameAndNumberTracksAndStateFallsBack() throws Exception {
        DartSide dart = new DartSide().start();
        VodPlayerView view = (VodPlayerView) dart.view(MainActivity.VOD_PLAYER_VIEW, 2, null);
        // With no media loaded, the state expects duration 0 and an aspect ratio that falls back
        // to 16/9.
        Map<?, ?> state = view.getPlayerState();
        assertEquals(0L, state.get("durationMs"));
        assertEquals(16 / 9d, (Double) state.get("aspectRatio"), 1e-9);
        // Nine sources give eight labels because the text/x-id3 metadata track is expected to be
        // skipped. The rest map in order: pt-BR becomes Português, " de_AT " is trimmed to
        // Deutsch, and "Croatian (forced)" becomes Hrvatski. "forced sdh" gets a capital F, fi
        // becomes finski, and the track with no name becomes "Prijevod 6" after its position. Both
        // en and "eng" give English, so the second is numbered "English 2".
        view.player.setMediaSource(new MergingMediaSource(sub("text/x-id3", "en", null),
                sub(null, "pt-BR", null), sub(null, null, " de_AT "), sub(null, null, "Croatian (forced)"),
                sub(null, "und", "forced sdh"), sub(null, "fi", null), sub(null, null, null),
                sub(null, "en", null), sub(null, null, "eng")));
        view.player.prepare();
        dart.waitMs(300);
        List<Map<String, Object>> tracks = view.getSubtitleTracks();
        assertEquals(Arrays.asList("Portugu\u00eas", "Deutsch", "Hrvatski", "Forced sdh", "finski", "Prijevod 6",
                "English", "English 2"), labels(tracks));
        // The "und" language of the fourth listed track is reported as an empty string.
        assertEquals("", tracks.get(3).get("language"));
    }
}

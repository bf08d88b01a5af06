/*
 * Checks the text track channel against ExoPlayers created through the video player plugin's
 * create call. MediaServer serves an MKV with two text tracks and a TS clip. dart.listen captures
 * the subtitle event stream, whose items appear in dart.printed behind the EV prefix.
 * TextTrackHandler follows the newest player, drops it on clear and takes it up again on the next
 * call. The last test gives buildTrackList a proxy player to check labels, numbering and selection
 * flags.
 */
package app.player;

import static com.anoiptv.anoiptv_flutter.MainActivity.SUBTITLE_VIEW;
import static com.anoiptv.anoiptv_flutter.MainActivity.TEXT_TRACK_CHANNEL;
import static com.anoiptv.anoiptv_flutter.MainActivity.TEXT_TRACK_EVENTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.Cue;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.ui.SubtitleView;
import app.MediaServer;
import app.example.DartSide;
import com.google.common.collect.ImmutableList;
import io.flutter.plugins.videoplayer.VideoPlayerPlugin;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextTrackTest {
    /**
     * Printed subtitle events start with this prefix, followed by the quoted cue text, e.g. EV +
     * "\"Good day\"".
     */
    private static final String EV = "event " + TEXT_TRACK_EVENTS + " ";
    private MediaServer server;
    private DartSide dart;

    @Before
    public void start() throws Exception {
        server = new MediaServer();
        dart = new DartSide().start();
        // Listening starts before any player exists, so no event is missed.
        dart.listen(TEXT_TRACK_EVENTS);
    }

    @After
    public void stop() {
        server.close();
        MediaCodecUtil.clearDecoderInfoCache();
    }

    private Object call(String method, Object args) {
        return dart.call(TEXT_TRACK_CHANNEL, method, args).value;
    }

    private void create(String file) {
        dart.call(VideoPlayerPlugin.CHANNEL, "create", Map.of("uri", server.url(file)));
    }

    /**
     * Polls status up to 500 times at 20 ms, about 10 s, until the track count is not 0. It
     * returns the last status either way.
     */
    private Map<?, ?> statusOnceTracksKnown() throws Exception {
        Map<?, ?> status = (Map<?, ?>) call("status", null);
        for (int i = 0; i < 500 && status.get("tracks").equals(0); i++) {
            dart.waitMs(20);
            status = (Map<?, ?>) call("status", null);
        }
        return status;
    }

    /**
     * Polls up to about 2 s for the exact event line, then asserts that it arrived.
     */
    private void awaitEvent(String text) throws Exception {
        for (int i = 0; i < 100 && !dart.printed.contains(EV + text); i++) {
            dart.waitMs(20);
        }
        assertTrue(dart.printed.contains(EV + text));
    }

    /**
     * Every listed track reports the media3 cues MIME type, whatever the source format.
     */
    private static Map<String, Object> track(int index, String label, String language, boolean selected) {
        return Map.of("index", index, "label", label, "language", language, "mime", MimeTypes.APPLICATION_MEDIA3_CUES, "selected", selected);
    }

    @Test
    public void statusAndListOfTheMkvPlayer() throws Exception {
        create("subs.mkv");
        // Before any choice, status reports selected -1 while the list marks track 0 as selected.
        assertEquals(Map.of("player", true, "tracks", 2, "selected", -1), statusOnceTracksKnown());
        assertEquals(List.of(track(0, "Hrvatski", "hbs-hrv", true), track(1, "English", "en", false)), call("listTextTracks", null));
    }

    @Test
    public void selectingByIndexOrBareNumberSendsCuesAndBeyondTheLastSelectsNothing() throws Exception {
        // The subtitle view is registered before the player is created, and the selected cues
        // reach it.
        SubtitleView2 view = (SubtitleView2) dart.view(SUBTITLE_VIEW, 1, null);
        create("subs.mkv");
        statusOnceTracksKnown();
        assertEquals(1, call("selectTextTrack", Map.of("index", 1)));
        awaitEvent("\"Good day\"");
        // The view keeps its cues in a private field, which is read by reflection to check the
        // first cue's text.
        Field cues = SubtitleView.class.getDeclaredField("cues");
        cues.setAccessible(true);
        assertEquals("Good day", ((List<Cue>) cues.get(view.view)).get(0).text.toString());
        assertEquals(1, call("selectedIndex", null));
        dart.printed.clear();
        // A bare number works like {"index": n}. Clearing printed first means the wait sees only
        // new events.
        assertEquals(0, call("selectTextTrack", 0));
        awaitEvent("\"Dobar dan\"");
        // An index past the last track is echoed back and stored, but the list then marks no track
        // as selected.
        assertEquals(7, call("selectTextTrack", 7));
        assertEquals(7, call("selectedIndex", null));
        assertEquals(List.of(track(0, "Hrvatski", "hbs-hrv", false), track(1, "English", "en", false)), call("listTextTracks", null));
    }

    @Test
    public void textOffAndClearSendEmptyEventsAndClearDetachesUntilTheNextCall() {
        create("subs.mkv");
        // Passing -1 switches text off by disabling the text track type, and sends an empty event
        // as the second-to-last printed line.
        assertEquals(-1, call("selectTextTrack", -1));
        assertEquals(EV + "\"\"", dart.printed.get(dart.printed.size() - 2));
        ExoPlayer player = dart.activity.textTrackHandler.exoPlayer;
        assertTrue(player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        // clear also sends an empty event and detaches the player; the next status call reattaches
        // the same player.
        assertNull(call("clear", null));
        assertEquals(EV + "\"\"", dart.printed.get(dart.printed.size() - 2));
        assertNull(dart.activity.textTrackHandler.exoPlayer);
        call("status", null);
        assertSame(player, dart.activity.textTrackHandler.exoPlayer);
    }

    @Test
    public void withoutAPlayer() {
        // Without any player, selection fails with no_player, status reports only player false,
        // and the list is empty.
        DartSide.Reply reply = dart.call(TEXT_TRACK_CHANNEL, "selectTextTrack", Map.of("index", 0));
        assertEquals("no_player", reply.code);
        assertEquals(Map.of("player", false), call("status", null));
        assertEquals(List.of(), call("listTextTracks", null));
    }

    @Test
    public void theNewestPlayerIsUsed() throws Exception {
        create("subs.mkv");
        statusOnceTracksKnown();
        ExoPlayer first = dart.activity.textTrackHandler.exoPlayer;
        // After a second create, the handler moves to the newer player, whose TS clip has no text
        // tracks.
        create("clip.ts");
        assertEquals(0, ((Map<?, ?>) call("status", null)).get("tracks"));
        assertNotSame(first, dart.activity.textTrackHandler.exoPlayer);
    }

    private static Format text(String language, String label) {
        return new Format.Builder().setSampleMimeType(MimeTypes.APPLICATION_SUBRIP).setLanguage(language).setLabel(label).build();
    }

    /**
     * Builds a non-adaptive group with every format marked handled and the given per-track
     * selection flags.
     */
    private static Tracks.Group group(boolean[] selected, Format... formats) {
        int[] support = new int[formats.length];
        Arrays.fill(support, C.FORMAT_HANDLED);
        return new Tracks.Group(new TrackGroup(formats), false, support, selected);
    }

    @Test
    public void buildTrackListNamesAndNumbersTextTracksAndFlagsTheGroupsChoiceOnlyWhileNoneWasChosen() {
        // Group one holds three text tracks and an ID3 track, group two is audio, and group three
        // holds three text tracks. Only the six text formats are listed, numbered 0 to 5 across
        // groups.
        Tracks tracks = new Tracks(ImmutableList.of(
                group(new boolean[] {true, false, true, false}, text("eng", null), text("und", " "),
                        new Format.Builder().setSampleMimeType(MimeTypes.APPLICATION_ID3).build(), text("EN-us", null)),
                group(new boolean[] {true}, new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).setLanguage("de").build()),
                group(new boolean[] {false, false, true}, text(null, "Croatian (forced)"), text(null, "director's cut"), text("fi", null))));
        // The proxy answers every method with the same Tracks, so buildTrackList can rely only on
        // calls that return Tracks.
        ExoPlayer player = (ExoPlayer) Proxy.newProxyInstance(ExoPlayer.class.getClassLoader(), new Class<?>[] {ExoPlayer.class}, (p, m, a) -> tracks);
        TextTrackHandler handler = dart.activity.textTrackHandler;
        // Labels come from the language or the label, and "EN-us" after "eng" becomes "English 2".
        // While no index is chosen, the tracks each group marks as selected, 0 and 5, are flagged;
        // the selected ID3 track is not listed at all.
        assertEquals(List.of("0 English true", "1 Prijevod 2 false", "2 English 2 false", "3 Hrvatski false",
                "4 Director's cut false", "5 finski true"), rows(handler.buildTrackList(player)));
        // Once selectedIndex is 3, only track 3 is flagged and the groups' own selection is
        // ignored.
        handler.selectedIndex = 3;
        assertEquals(List.of("0 English false", "1 Prijevod 2 false", "2 English 2 false", "3 Hrvatski true",
                "4 Director's cut false", "5 finski false"), rows(handler.buildTrackList(player)));
    }

    /**
     * Reduces each entry to "index label selected" for a compact comparison.
     */
    private static List<String> rows(List<?> list) {
        List<String> rows = new ArrayList<>();
        for (Object o : list) {
            Map<?, ?> m = (Map<?, ?>) o;
            rows.add(m.get("index") + " " + m.get("label") + " " + m.get("selected"));
        }
        return rows;
    }
}

/*
 * Builds a black-backed PlayerView inside a FrameLayout, plus an ExoPlayer set up for HTTP
 * streams; Flutter shows it through getView and ends it through dispose. Player events go to a
 * PlayerEventListener2 that holds this view. getSubtitleTracks lists the text tracks with display
 * labels, numbers repeated labels and marks the one matching selectedSubtitleIndex. getPlayerState
 * reads the player into a flat map, and emitState sends a copy of it to Flutter as a "state" event
 * keyed by viewId.
 */
package app.player;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import com.anoiptv.anoiptv_flutter.R;

import com.google.common.collect.ImmutableList;

import io.flutter.plugin.platform.PlatformView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

/**
 * Flutter platform view that plays VOD streams in a PlayerView without
 * on-screen controls.
 */
public final class VodPlayerView implements PlatformView {
    /**
     * Sent with every event and equal to the key under which the factory stores this view.
     */
    public final int viewId;
    /**
     * Called directly by emitState; its invoke only posts to the main looper, so the queued work
     * runs later, not inside the caller.
     */
    public final EventEmitter eventEmitter;
    /**
     * Run last in dispose, after the player has been released.
     */
    public final ViewCleanupTask cleanupCallback;
    public final ExoPlayer player;
    public final PlayerView playerView;
    /**
     * The view returned to Flutter; playerView is its only child.
     */
    public final FrameLayout container;

    // Selected subtitle track index
    public int selectedSubtitleIndex = -1;

    /**
     * The view is configured and wrapped before the player is built, and the player is attached to
     * the view before the text parameters are applied and the listener is added.
     */
    public VodPlayerView(Context context, int id, EventEmitter eventEmitter, ViewCleanupTask cleanupCallback) {
        this.viewId = id;
        this.eventEmitter = eventEmitter;
        this.cleanupCallback = cleanupCallback;

        // ── Inflate PlayerView ─────────────────────────────────────────────────
        View inflated = LayoutInflater.from(context).inflate(R.layout.vod_player, null, false);
        // Assumes the layout's root is a PlayerView; any other root makes this cast throw
        // ClassCastException.
        PlayerView playerView = (PlayerView) inflated;

        // With the controller disabled and hidden, no playback controls are drawn over the video.
        playerView.setUseController(false);
        playerView.hideController();
        // Keeps the last frame on screen when the player is reset instead of falling back to the
        // shutter.
        playerView.setKeepContentOnPlayerReset(true);
        // The shutter is the same black as the view background and the wrapping frame.
        playerView.setShutterBackgroundColor(Color.BLACK);
        playerView.setBackgroundColor(Color.BLACK);
        // The buffering spinner never shows; buffering is reported to Flutter through the
        // "buffering" state field instead.
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
        // The video keeps its aspect ratio and any spare space shows the black background.
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        // getSubtitleView can return null, so the caption styling is applied only when a subtitle
        // view exists; it then follows the device's caption style and text size settings.
        SubtitleView subtitleView = playerView.getSubtitleView();
        if (subtitleView != null) {
            subtitleView.setUserDefaultStyle();
            subtitleView.setUserDefaultTextSize();
        }
        // The view takes no focus and no clicks, so it does not consume key or touch input.
        playerView.setFocusable(false);
        playerView.setFocusableInTouchMode(false);
        playerView.setClickable(false);
        // The view, the frame and the frame's child all fill their parent.
        playerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.playerView = playerView;

        // ── Wrap in a FrameLayout with black background ────────────────────────
        FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundColor(Color.BLACK);
        frame.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        frame.addView(this.playerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.container = frame;

        // No subtitle track selected yet
        this.selectedSubtitleIndex = -1;

        // ── Player setup ───────────────────────────────────────────────────────
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();
        // Every HTTP request the player makes sends this fixed browser-like User-Agent.
        httpDataSourceFactory.setUserAgent("Mozilla/5.0 (Linux; Android 10; Fire TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
        // Connecting gives up after 8 s, and a read that stalls gives up after 15 s.
        httpDataSourceFactory.setConnectTimeoutMs(8000);
        httpDataSourceFactory.setReadTimeoutMs(15000);
        // Allows redirects that switch between http and https, which the HTTP data source refuses
        // unless this is set.
        httpDataSourceFactory.setAllowCrossProtocolRedirects(true);

        // Default extractors, used for progressive (non-adaptive) media.
        DefaultExtractorsFactory mediaExtractorFactory = new DefaultExtractorsFactory();

        // Buffer: min 2.5s / max 30s; playback starts with 1s buffered,
        // or with 2s buffered after a rebuffer.
        int minBufferMs = 2500;
        int maxBufferMs = 30000;
        int bufferForPlaybackMs = 1000;
        int bufferForPlaybackAfterRebufferMs = 2000;

        // The current values keep 0 ≤ 1000, 2000 ≤ 2500 ≤ 30000, the order setBufferDurationsMs
        // checks; new values should keep it too.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs).setPrioritizeTimeOverSizeThresholds(true).build();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);
        DefaultTrackSelector.Parameters.Builder parametersBuilder = trackSelector.buildUponParameters();
        // Audio languages are tried in list order; "und" at the end lets tracks tagged as
        // undetermined match before the selector's default choice.
        parametersBuilder.setPreferredAudioLanguages(new String[]{"hr", "hbs", "hrv", "bs", "sr", "en", "und"});
        // Removes the maximum video width and height limits, so the largest video the stream
        // offers can be chosen.
        parametersBuilder.clearVideoSizeConstraints();
        // Lets text tracks that carry no language still be selected automatically.
        parametersBuilder.setSelectUndeterminedTextLanguage(true);
        parametersBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
        trackSelector.setParameters(parametersBuilder.build());
        // Marks the audio as movie content; passing true to setAudioAttributes makes the player
        // manage audio focus.
        AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build();
        ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(context);
        // Every media item is loaded through the HTTP settings and extractors configured above.
        playerBuilder.setMediaSourceFactory(new DefaultMediaSourceFactory(httpDataSourceFactory, mediaExtractorFactory));
        playerBuilder.setLoadControl(loadControl);
        playerBuilder.setTrackSelector(trackSelector);
        playerBuilder.setAudioAttributes(audioAttributes, true);
        ExoPlayer exoPlayer = playerBuilder.build();
        this.playerView.setPlayer(exoPlayer);

        // Starts from the player's current parameters, so the change below for text leaves other
        // settings as they are.
        DefaultTrackSelector.Parameters currentTrackParams = (DefaultTrackSelector.Parameters) exoPlayer.getTrackSelectionParameters();
        DefaultTrackSelector.Parameters.Builder overrideBuilder = currentTrackParams.buildUpon();
        overrideBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
        // Drops any manual text-track override, so text tracks are chosen from the selector's
        // preferences until a new override is set.
        overrideBuilder.clearOverridesOfType(C.TRACK_TYPE_TEXT);
        exoPlayer.setTrackSelectionParameters(overrideBuilder.build());

        // The listener is given this view.
        exoPlayer.addListener(new PlayerEventListener2(this));
        this.player = exoPlayer;
    }

    // ── PlatformView overrides ─────────────────────────────────────────────────

    @Override
    public final View getView() {
        // Flutter embeds the frame, not the PlayerView, so the black frame fills whatever space
        // surrounds the fitted video.
        return this.container;
    }

    @Override
    public final void dispose() {
        // The view is detached before release so that it no longer refers to the released player;
        // cleanupCallback runs only after both steps.
        this.playerView.setPlayer(null);
        this.player.release();
        this.cleanupCallback.invoke();
    }

    // ── Subtitle tracks ────────────────────────────────────────────────────────

    public static boolean isTimedMetadata(String mimeType) {
        // An empty MIME type, which getSubtitleTracks substitutes for a null one, counts as an
        // ordinary subtitle.
        if (mimeType.length() == 0) return false;
        // Lowercasing with Locale.US makes the substring checks case-insensitive; e.g.
        // "application/x-EMSG" matches "emsg", while "text/vtt" matches none of the five.
        String lowerMime = mimeType.toLowerCase(Locale.US);
        return StringsKt.contains(lowerMime, "metadata", false) || StringsKt.contains(lowerMime, "emsg", false) || StringsKt.contains(lowerMime, "id3", false) || StringsKt.contains(lowerMime, "scte", false) || StringsKt.contains(lowerMime, "icy", false);
    }

    /**
     * Lists the text tracks as maps of index, label, language, mime and selected. It first
     * pushes new parameters to the player, so calling it changes player state. Indices count only
     * listed tracks, in group order, starting at 0.
     */
    public final ArrayList getSubtitleTracks() {
        ExoPlayer exoPlayer = this.player;
        DefaultTrackSelector.Parameters currentParams = (DefaultTrackSelector.Parameters) exoPlayer.getTrackSelectionParameters();
        DefaultTrackSelector.Parameters.Builder textEnabledBuilder = currentParams.buildUpon();
        textEnabledBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
        // Re-enables the text track type on a copy of the current parameters, leaving every other
        // parameter unchanged.
        exoPlayer.setTrackSelectionParameters(textEnabledBuilder.build());

        ArrayList<Map<String, Object>> tracks = new ArrayList<>();
        // Counts only listed tracks; it becomes each track's "index" and sets the number in the
        // fallback label.
        int subtitleIndex = 0;
        Tracks currentTracks = exoPlayer.getCurrentTracks();
        ImmutableList<Tracks.Group> trackGroups = currentTracks.getGroups();
        int groupCount = trackGroups.size();
        for (int groupIdx = 0; groupIdx < groupCount; groupIdx++) {
            Tracks.Group trackGroup = trackGroups.get(groupIdx);
            // Only text groups are listed; tracks whose MIME type looks like timed metadata
            // are skipped and take no index.
            if (trackGroup.getType() == C.TRACK_TYPE_TEXT) {
                int trackCount = trackGroup.length;
                for (int trackIdx = 0; trackIdx < trackCount; trackIdx++) {
                    Format trackFormat = trackGroup.getTrackFormat(trackIdx);
                    String sampleMimeType = trackFormat.sampleMimeType;
                    // A null MIME type becomes "", which is also what the map reports as "mime".
                    if (sampleMimeType == null) sampleMimeType = "";
                    if (!isTimedMetadata(sampleMimeType)) {
                        String language = trackFormat.language;
                        // A null, blank or "und" language all end up as ""; e.g. "und" gives ""
                        // and "hr" stays "hr".
                        if (language != null) {
                            if (StringsKt.isBlank(language)) {
                                language = null;
                            } else if (language.equals("und")) {
                                language = null;
                            }
                        } else {
                            language = null;
                        }
                        if (language == null) {
                            language = "";
                        }
                        // The raw label is the language when it is non-empty, else the track's own
                        // non-blank label, else null; e.g. language "" with label "Forced" gives
                        // "Forced".
                        String fallback = trackFormat.label;
                        if (fallback != null && StringsKt.isBlank(fallback)) {
                            fallback = null;
                        }
                        String fallbackLabel = fallback != null ? fallback : "";
                        String rawLabel = language.length() == 0 ? null : language;
                        if (rawLabel == null) {
                            if (fallbackLabel.length() == 0) fallbackLabel = null;
                            rawLabel = fallbackLabel;
                        }

                        String label;
                        if (rawLabel != null && !StringsKt.isBlank(rawLabel)) {
                            String trimmed = StringsKt.trim(rawLabel).toString();
                            String lower = trimmed.toLowerCase(Locale.US);
                            // The lowercased text is cut at the first '-', then the first '_',
                            // then the first '.', then trimmed; e.g. "en_US.utf8" becomes "en" and
                            // "pt-BR" becomes "pt".
                            String normalized = StringsKt.trim(before(before(before(lower, '-'), '_'), '.')).toString();

                            // Known language names and codes mapped to display names
                            String displayName;
                            // rawLabel is non-blank here, so normalized is never null and the
                            // string switch cannot throw; only exact matches on the cut form hit a
                            // case.
                            switch (normalized) {
                                case "hrvatski": case "hr": case "sh": case "cro": case "hbs":
                                case "hrb": case "hrv": case "bcms": case "croatian":
                                    displayName = "Hrvatski";
                                    break;
                                case "spanish": case "es": case "spa":
                                    displayName = "Espa\u00f1ol";
                                    break;
                                case "english": case "en": case "eng":
                                    displayName = "English";
                                    break;
                                case "arabic": case "ar": case "ara":
                                    displayName = "\u0627\u0644\u0639\u0631\u0628\u064a\u0629";
                                    break;
                                case "french": case "fr": case "fra": case "fre":
                                    displayName = "Fran\u00e7ais";
                                    break;
                                case "german": case "de": case "deu": case "ger": case "deutsch":
                                    displayName = "Deutsch";
                                    break;
                                case "korean": case "ko": case "kor":
                                    displayName = "\ud55c\uad6d\uc5b4";
                                    break;
                                case "polish": case "pl": case "pol":
                                    displayName = "Polski";
                                    break;
                                case "turkish": case "tr": case "tur":
                                    displayName = "T\u00fcrk\u00e7e";
                                    break;
                                case "srpski": case "sr": case "scc": case "scr": case "srp": case "serbian":
                                    displayName = "Srpski";
                                    break;
                                case "japanese": case "ja": case "jpn":
                                    displayName = "\u65e5\u672c\u8a9e";
                                    break;
                                case "macedonian": case "mk": case "mkd": case "makedonski":
                                    displayName = "Makedonski";
                                    break;
                                case "romanian": case "ro": case "ron": case "rum":
                                    displayName = "Rom\u00e2n\u0103";
                                    break;
                                case "bs": case "bos": case "bosnian": case "bosanski":
                                    displayName = "Bosanski";
                                    break;
                                case "cs": case "ces": case "cze": case "czech":
                                    displayName = "\u010ce\u0161tina";
                                    break;
                                case "hu": case "hun": case "hungarian":
                                    displayName = "Magyar";
                                    break;
                                case "it": case "ita": case "italiano": case "italian":
                                    displayName = "Italiano";
                                    break;
                                case "nl": case "dut": case "nld": case "dutch":
                                    displayName = "Nederlands";
                                    break;
                                case "pt": case "por": case "portuguese":
                                    displayName = "Portugu\u00eas";
                                    break;
                                case "ru": case "rus": case "russian":
                                    displayName = "\u0420\u0443\u0441\u0441\u043a\u0438\u0439";
                                    break;
                                case "sl": case "slv": case "slovenian": case "slovenski":
                                    displayName = "Slovenski";
                                    break;
                                case "sq": case "alb": case "shqip": case "albanian":
                                    displayName = "Shqip";
                                    break;
                                case "uk": case "ukr": case "ukrainian":
                                    displayName = "\u0423\u043a\u0440\u0430\u0457\u043d\u0441\u044c\u043a\u0430";
                                    break;
                                case "zh": case "chi": case "zho": case "chinese":
                                    displayName = "\u4e2d\u6587";
                                    break;
                                default:
                                    displayName = null;
                                    break;
                            }

                            if (displayName != null) {
                                label = displayName;
                            } else {
                                // These substring checks run on the whole lowercased text rather
                                // than the cut form, so "Croatian (forced)" misses the switch and
                                // still becomes Hrvatski.
                                if (StringsKt.contains(lower, "hrvat", false) || StringsKt.contains(lower, "croat", false)) {
                                    label = "Hrvatski";
                                } else if (StringsKt.contains(lower, "bosan", false) || StringsKt.contains(lower, "bosnia", false)) {
                                    label = "Bosanski";
                                } else if (StringsKt.contains(lower, "srpsk", false) || StringsKt.contains(lower, "serb", false)) {
                                    label = "Srpski";
                                } else if (StringsKt.contains(lower, "sloven", false)) {
                                    label = "Slovenski";
                                } else if (StringsKt.contains(lower, "english", false) || lower.equals("eng")) {
                                    label = "English";
                                } else {
                                    // The trimmed original text, used whenever the steps below
                                    // produce nothing better.
                                    label = trimmed;
                                    // Longer names are kept, with the first letter capitalized
                                    boolean capitalized = false;
                                    // Only text longer than three characters that contains
                                    // whitespace or a lowercase letter is capitalized, using the
                                    // default locale; e.g. "vietnamese" becomes "Vietnamese",
                                    // while "vi" or "VIETNAMESE" goes on to the locale lookup.
                                    if (trimmed.length() > 3) {
                                        for (int i = 0; i < trimmed.length(); i++) {
                                            char ch = trimmed.charAt(i);
                                            if (CharsKt.isWhitespace(ch) || Character.isLowerCase(ch)) {
                                                if (trimmed.length() > 0) {
                                                    label = CharsKt.titlecase(trimmed.charAt(0), Locale.getDefault()) + trimmed.substring(1);
                                                }
                                                capitalized = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (!capitalized) {
                                        // Otherwise try the Croatian display name of the language code
                                        String translatedName;
                                        try {
                                            // Asks for the Croatian display name of the cut code;
                                            // e.g. "vi" gives whatever name the runtime's locale
                                            // data holds. A blank result, or one that only echoes
                                            // the code, is dropped and the trimmed text stays.
                                            String displayLanguage = new Locale(normalized).getDisplayLanguage(new Locale("hr"));
                                            if (StringsKt.isBlank(displayLanguage) || displayLanguage.equalsIgnoreCase(normalized)) {
                                                displayLanguage = null;
                                            }
                                            translatedName = displayLanguage;
                                        } catch (Throwable ignored) {
                                            translatedName = null;
                                        }
                                        if (translatedName != null) {
                                            label = translatedName;
                                        }
                                    }
                                }
                            }
                        } else {
                            // Used when neither the language nor the label is usable; the number
                            // is the 1-based listed position, so the third listed track gets 3.
                            label = "Prijevod " + (subtitleIndex + 1);
                        }

                        tracks.add(MapsKt.mapOf(new Pair[]{
                                new Pair("index", subtitleIndex),
                                new Pair("label", label),
                                new Pair("language", language),
                                new Pair("mime", sampleMimeType),
                                new Pair("selected", subtitleIndex == selectedSubtitleIndex)}));
                        subtitleIndex++;
                    }
                }
            }
        }

        // Second pass: each label is counted, then repeats are numbered. The first occurrence
        // keeps its label and later ones get " 2", " 3"…; e.g. English, English, Deutsch becomes
        // English, English 2, Deutsch.
        HashMap<String, Integer> labelCount = new HashMap<>();
        for (Map<String, Object> track : tracks) {
            Object labelValue = track.get("label");
            String label = labelValue instanceof String ? (String) labelValue : null;
            if (label != null) {
                Integer count = labelCount.get(label);
                labelCount.put(label, (count != null ? count : 0) + 1);
            }
        }
        HashMap<String, Integer> labelsSeen = new HashMap<>();
        ArrayList<Map<String, Object>> numberedTracks = new ArrayList<>(tracks.size());
        for (Map<String, Object> track : tracks) {
            Object labelValue = track.get("label");
            String label = labelValue instanceof String ? (String) labelValue : null;
            if (label != null) {
                Integer count = labelCount.get(label);
                if ((count != null ? count : 0) > 1) {
                    Integer cur = labelsSeen.get(label);
                    Integer next = (cur != null ? cur : 0) + 1;
                    labelsSeen.put(label, next);
                    if (next != 1) {
                        String newLabel = label + " " + next;
                        if (track.isEmpty()) {
                            track = Collections.<String, Object>singletonMap("label", newLabel);
                        } else {
                            // The map from mapOf is read-only, so the renamed entry goes into a
                            // LinkedHashMap copy that keeps the original key order.
                            LinkedHashMap<String, Object> linkedMap = new LinkedHashMap<>(track);
                            linkedMap.put("label", newLabel);
                            track = linkedMap;
                        }
                    }
                }
            }
            numberedTracks.add(track);
        }
        // Tracks whose labels were not renamed are the same map objects as in tracks.
        return numberedTracks;
    }

    // The part of s before the first c, or all of s when c does not occur.
    static String before(String s, char c) {
        // e.g. before("pt-br", '-') is "pt", and before("pt", '-') is "pt".
        return StringsKt.substringBefore(s, c, s);
    }

    // ── State snapshot ─────────────────────────────────────────────────────────

    public final void emitState() {
        Map<String, ? extends Object> stateMap = getPlayerState();
        // The snapshot is copied into a separate LinkedHashMap, sized with mapCapacity, that holds
        // the same entries in the same order.
        Map stateCopy = new LinkedHashMap(MapsKt.mapCapacity(stateMap.size()));
        for (Map.Entry entry : stateMap.entrySet()) {
            stateCopy.put(entry.getKey(), entry.getValue());
        }
        // viewId is boxed to an Integer, which EventEmitter reads back as a Number.
        this.eventEmitter.invoke(this.viewId, "state", stateCopy);
    }

    public final Map getPlayerState() {
        ExoPlayer exoPlayer = this.player;
        // getDuration returns C.TIME_UNSET until the duration is known.
        long totalDurationMs = exoPlayer.getDuration();
        VideoSize videoSize = exoPlayer.getVideoSize();
        // An unknown or zero video size falls back to 16:9 (1.777…); otherwise width divided by
        // height, e.g. 1920×800 gives 2.4.
        double aspectRatio = (videoSize.width <= 0 || videoSize.height <= 0) ? 1.7777777777777777d : ((double) videoSize.width / videoSize.height);
        // Buffering also counts as ready, and an unset duration is reported as 0.
        return MapsKt.mapOf(new Pair[]{
                new Pair("ready", exoPlayer.getPlaybackState() == Player.STATE_READY || exoPlayer.getPlaybackState() == Player.STATE_BUFFERING),
                new Pair("initialized", exoPlayer.getPlaybackState() != Player.STATE_IDLE),
                new Pair("playing", exoPlayer.isPlaying()),
                new Pair("positionMs", exoPlayer.getCurrentPosition()),
                new Pair("durationMs", totalDurationMs == C.TIME_UNSET ? 0L : totalDurationMs),
                new Pair("buffering", exoPlayer.getPlaybackState() == Player.STATE_BUFFERING),
                new Pair("aspectRatio", aspectRatio),
                new Pair("subIndex", this.selectedSubtitleIndex)});
    }
}

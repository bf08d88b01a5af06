package app.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.extractor.DefaultExtractorsFactory;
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
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

/**
 * Flutter platform view that plays VOD streams in a PlayerView without
 * on-screen controls.
 */
public final class VodPlayerView implements PlatformView {
    public final int viewId;
    public final EventEmitter eventEmitter;
    public final ViewCleanupTask listener;
    public final ExoPlayer player;
    public final PlayerView playerView;
    public final FrameLayout container;

    // Selected subtitle track index
    public int selectedSubtitleIndex = -1;

    /**
     * Builds the view, the player and its listener in one pass; the cleanup callback is kept for
     * dispose.
     */
    public VodPlayerView(Context context, int id, EventEmitter eventEmitter, ViewCleanupTask cleanupCallback) {
        this.viewId = id;
        this.eventEmitter = eventEmitter;
        this.listener = cleanupCallback;

        // ── 1. Inflate PlayerView ──────────────────────────────────────────────
        View inflated = LayoutInflater.from(context).inflate(R.layout.vod_player, null, false);
        // The layout's root must be a PlayerView, or this cast throws ClassCastException.
        PlayerView pv = (PlayerView) inflated;

        pv.setUseController(false);
        pv.hideController();
        // Keeps the last frame on screen when the player is reset instead of clearing to the
        // shutter.
        pv.setKeepContentOnPlayerReset(true);
        // -16777216 is 0xFF000000, opaque black, the same colour as the view background and the
        // wrapping frame.
        pv.setShutterBackgroundColor(-16777216);
        pv.setBackgroundColor(-16777216);
        // 0 never shows the buffering spinner; buffering is reported to Flutter through the
        // "buffering" state field instead.
        pv.setShowBuffering(0);
        // 0 is the fit mode, so the video keeps its aspect ratio and any spare space shows the
        // black background.
        pv.setResizeMode(0);
        SubtitleView subtitleView = pv.getSubtitleView();
        if (subtitleView != null) {
            subtitleView.setUserDefaultStyle();
        }
        SubtitleView subtitleView2 = pv.getSubtitleView();
        if (subtitleView2 != null) {
            subtitleView2.setUserDefaultTextSize();
        }
        // The player view takes no focus, touch focus or clicks, so input stays with the
        // surrounding Flutter UI.
        pv.setFocusable(false);
        pv.setFocusableInTouchMode(false);
        pv.setClickable(false);
        // -1 is MATCH_PARENT; the view, the frame and the frame's child all fill their parent.
        pv.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        this.playerView = pv;

        // ── 2. Wrap in a FrameLayout with black background ─────────────────────
        FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundColor(-16777216);
        frame.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        frame.addView(this.playerView, new FrameLayout.LayoutParams(-1, -1));
        this.container = frame;

        // No subtitle track selected yet
        this.selectedSubtitleIndex = -1;

        // ── 3. Player setup ────────────────────────────────────────────────────
        DefaultHttpDataSource.Factory mediaSourceFactory = new DefaultHttpDataSource.Factory();
        mediaSourceFactory.setUserAgent("Mozilla/5.0 (Linux; Android 10; Fire TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
        mediaSourceFactory.setConnectTimeoutMs(8000);
        mediaSourceFactory.setReadTimeoutMs(15000);
        mediaSourceFactory.setAllowCrossProtocolRedirects(true);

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
        parametersBuilder.setPreferredAudioLanguages(new String[]{"hr", "hbs", "hrv", "bs", "sr", "en", "und"});
        parametersBuilder.clearVideoSizeConstraints();
        parametersBuilder.setSelectUndeterminedTextLanguage(true);
        parametersBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
        trackSelector.setParameters(parametersBuilder.build());
        AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build();
        ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(context);
        playerBuilder.setMediaSourceFactory(new DefaultMediaSourceFactory(mediaSourceFactory, mediaExtractorFactory));
        playerBuilder.setLoadControl(loadControl);
        playerBuilder.setTrackSelector(trackSelector);
        playerBuilder.setAudioAttributes(audioAttributes, true);
        ExoPlayer exoPlayer = playerBuilder.build();
        this.playerView.setPlayer(exoPlayer);

        // Starts from the player's current parameters, so the change below for type 3 leaves other
        // settings as they are.
        DefaultTrackSelector.Parameters currentTrackParams = (DefaultTrackSelector.Parameters) exoPlayer.getTrackSelectionParameters();
        currentTrackParams.getClass();
        DefaultTrackSelector.Parameters.Builder overrideBuilder = currentTrackParams.buildUpon();
        overrideBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
        overrideBuilder.clearOverridesOfType(C.TRACK_TYPE_TEXT);
        exoPlayer.setTrackSelectionParameters(overrideBuilder.build());

        exoPlayer.addListener(new PlayerEventListener2(this));
        this.player = exoPlayer;
    }

    // ── PlatformView overrides ─────────────────────────────────────────────────

    @Override
    public final View getView() {
        return this.container;
    }

    @Override
    public final void dispose() {
        // The view is detached before the player is released, and the cleanup callback runs last,
        // so the view never holds a released player.
        this.playerView.setPlayer(null);
        this.player.release();
        this.listener.invoke();
    }

    // ── Subtitle tracks ────────────────────────────────────────────────────────

    public static boolean isTimedMetadata(String mimeType) {
        // An empty MIME type is never metadata; callers map a null MIME type to "", so such tracks
        // are still listed.
        if (mimeType.length() == 0) return false;
        Locale locale = Locale.US;
        String lowerCase = mimeType.toLowerCase(locale);
        // Lower-casing with Locale.US keeps the match independent of the device locale, for
        // example a Turkish dotless i.
        return StringsKt.contains(lowerCase, "metadata", false) || StringsKt.contains(lowerCase, "emsg", false) || StringsKt.contains(lowerCase, "id3", false) || StringsKt.contains(lowerCase, "scte", false) || StringsKt.contains(lowerCase, "icy", false);
    }

    /**
     * Lists the type 3 tracks as maps of index, label, language, mime and selected. It first
     * pushes new parameters to the player, so calling it changes player state. Indices count only
     * listed tracks, in group order, starting at 0.
     */
    public final ArrayList getSubtitleTracks() {
        ExoPlayer exoPlayer = this.player;
        DefaultTrackSelector.Parameters currentParams = (DefaultTrackSelector.Parameters) exoPlayer.getTrackSelectionParameters();
        currentParams.getClass();
        DefaultTrackSelector.Parameters.Builder disabledParamsBuilder = currentParams.buildUpon();
        disabledParamsBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
        exoPlayer.setTrackSelectionParameters(disabledParamsBuilder.build());

        ArrayList<Map<String, Object>> result = new ArrayList<>();
        int subtitleIndex = 0;
        Tracks tracksInfo = exoPlayer.getCurrentTracks();
        tracksInfo.getClass();
        ImmutableList<Tracks.Group> trackGroups = tracksInfo.getGroups();
        int groupCount = trackGroups.size();
        for (int groupIdx = 0; groupIdx < groupCount; groupIdx++) {
            Tracks.Group trackGroup = trackGroups.get(groupIdx);
            // Only groups of type 3 are listed; tracks whose MIME type looks like timed metadata
            // are skipped and take no index.
            if (trackGroup.getType() == C.TRACK_TYPE_TEXT) {
                int trackCount = trackGroup.length;
                for (int trackIdx = 0; trackIdx < trackCount; trackIdx++) {
                    Format trackFormat = trackGroup.getTrackFormat(trackIdx);
                    trackFormat.getClass();
                    String sampleMimeType = trackFormat.sampleMimeType;
                    // A missing MIME type becomes "", which is also what the "mime" field reports.
                    if (sampleMimeType == null) sampleMimeType = "";
                    if (!isTimedMetadata(sampleMimeType)) {
                        String language = trackFormat.language;
                        if (language != null) {
                            // Blank values and "und" count as no language, so the "language" field
                            // is "" for them.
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
                        String fallback = trackFormat.label;
                        if (fallback != null && StringsKt.isBlank(fallback)) {
                            fallback = null;
                        }
                        // The label source is the language, else the fallback string, else null.
                        // For example, language "und" with fallback "Forced" gives rawLabel
                        // "Forced".
                        String str = fallback != null ? fallback : "";
                        String rawLabel = language.length() == 0 ? null : language;
                        if (rawLabel == null) {
                            if (str.length() == 0) str = null;
                            rawLabel = str;
                        }

                        String label;
                        if (rawLabel != null && !StringsKt.isBlank(rawLabel)) {
                            String trimmed = StringsKt.trim(rawLabel).toString();
                            Locale locale = Locale.US;
                            String lower = trimmed.toLowerCase(locale);
                            String normalized = StringsKt.trim(before(before(before(lower, '-'), '_'), '.')).toString();

                            // Known language names and codes mapped to display names
                            String displayName;
                            // Keys must be lower case with no surrounding spaces, since normalized
                            // is built from the lower-cased, trimmed label.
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
                                // Labels not found in the table are matched by word stem instead,
                                // so "Croatian (forced)" still becomes "Hrvatski".
                                String lowerLabel = trimmed.toLowerCase(locale);
                                if (StringsKt.contains(lowerLabel, "hrvat", false) || StringsKt.contains(lowerLabel, "croat", false)) {
                                    label = "Hrvatski";
                                } else if (StringsKt.contains(lowerLabel, "bosan", false) || StringsKt.contains(lowerLabel, "bosnia", false)) {
                                    label = "Bosanski";
                                } else if (StringsKt.contains(lowerLabel, "srpsk", false) || StringsKt.contains(lowerLabel, "serb", false)) {
                                    label = "Srpski";
                                } else if (StringsKt.contains(lowerLabel, "sloven", false)) {
                                    label = "Slovenski";
                                } else if (StringsKt.contains(lowerLabel, "english", false) || lowerLabel.equals("eng")) {
                                    label = "English";
                                } else {
                                    label = trimmed;
                                    // Longer names are kept, with the first letter capitalized
                                    boolean capitalized = false;
                                    // Labels of three characters or fewer never reach
                                    // capitalization and go straight to the locale lookup.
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
                                            // Any exception from the locale lookup is swallowed,
                                            // and a blank name or one equal to the code is
                                            // dropped; in both cases the label stays as trimmed.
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
                            // With no usable label the track is numbered from 1, so index 0
                            // becomes "Prijevod 1".
                            label = "Prijevod " + (subtitleIndex + 1);
                        }

                        // "selected" is true only when the index equals selectedSubtitleIndex; the
                        // initial -1 matches no track.
                        result.add(MapsKt.mapOf(new Pair[]{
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

        // Two passes: count each label, then number repeats. Three "English" tracks become
        // "English", "English 2" and "English 3", and the first keeps its plain label.
        HashMap<String, Integer> labelCount = new HashMap<>();
        for (Map<String, Object> entry : result) {
            Object obj = entry.get("label");
            String label = obj instanceof String ? (String) obj : null;
            if (label != null) {
                Integer cnt = labelCount.get(label);
                labelCount.put(label, (cnt != null ? cnt : 0) + 1);
            }
        }
        HashMap<String, Integer> labelCounter = new HashMap<>();
        ArrayList<Map<String, Object>> result2 = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(result, 10));
        for (Map<String, Object> entry : result) {
            Map<String, Object> map = entry;
            Object obj = map.get("label");
            String label = obj instanceof String ? (String) obj : null;
            if (label != null) {
                Integer cnt = labelCount.get(label);
                if ((cnt != null ? cnt : 0) > 1) {
                    Integer cur = labelCounter.get(label);
                    Integer next = (cur != null ? cur : 0) + 1;
                    labelCounter.put(label, next);
                    if (next != 1) {
                        String newLabel = label + " " + next;
                        if (map.isEmpty()) {
                            map = Collections.<String, Object>singletonMap("label", newLabel);
                            map.getClass();
                        } else {
                            // The renamed entry is a copy, so the map built above is left
                            // unchanged and key order is kept.
                            LinkedHashMap<String, Object> linkedMap = new LinkedHashMap<>(map);
                            linkedMap.put("label", newLabel);
                            map = linkedMap;
                        }
                    }
                }
            }
            result2.add(map);
        }
        return result2;
    }

    // The part of s before the first c, or all of s when c does not occur.
    static String before(String s, char c) {
        return StringsKt.substringBefore(s, c, s);
    }

    // ── State snapshot ─────────────────────────────────────────────────────────

    public final void emitState() {
        int i = this.viewId;
        Map<String, ? extends Object> stateMap = getPlayerState();
        // The copy keeps the key order of the state map.
        Map copyOf = new LinkedHashMap(MapsKt.mapCapacity(stateMap.size()));
        for (Map.Entry entry : stateMap.entrySet()) {
            copyOf.put(entry.getKey(), entry.getValue());
        }
        this.eventEmitter.invoke(i, "state", copyOf);
    }

    public final Map getPlayerState() {
        ExoPlayer exoPlayer = this.player;
        long totalDurationMs = exoPlayer.getDuration();
        VideoSize videoSize = exoPlayer.getVideoSize();
        videoSize.getClass();
        // The ratio falls back to 16:9 (1.7777…) while width or height is 0 or less, for example
        // before the first frame; 1920×1080 gives the same value.
        double aspectRatio = (videoSize.width <= 0 || videoSize.height <= 0) ? 1.7777777777777777d : ((double) videoSize.width / videoSize.height);
        // States 2 and 3 both count as ready, buffering is exactly state 2, and initialized is any
        // state but 1. A duration of Long.MIN_VALUE + 1, the unset time, is reported as 0.
        return MapsKt.mapOf(new Pair[]{
                new Pair("ready", (exoPlayer.getPlaybackState() == 3 || exoPlayer.getPlaybackState() == 2) ? true : false),
                new Pair("initialized", exoPlayer.getPlaybackState() != 1),
                new Pair("playing", exoPlayer.isPlaying()),
                new Pair("positionMs", exoPlayer.getCurrentPosition()),
                new Pair("durationMs", totalDurationMs == -9223372036854775807L ? 0L : totalDurationMs),
                new Pair("buffering", exoPlayer.getPlaybackState() == 2),
                new Pair("aspectRatio", aspectRatio),
                new Pair("subIndex", this.selectedSubtitleIndex)});
    }
}

package app.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import com.anoiptv.anoiptv_flutter.R;

import f0.b1_2;
import f0.c1_2;
import f0.f1_2;
import f0.z0_2;

import io.flutter.plugin.platform.PlatformView;

import n0.c0_2;
import q3.i0_2;
import v2.v_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Flutter platform view that plays VOD streams in a PlayerView without
 * on-screen controls.
 */
public final class VodPlayerView implements PlatformView {
    public final int viewId;
    public final EventEmitter eventEmitter;
    public final ViewCallback listener;
    public final c0_2 player;
    public final PlayerView playerView;
    public final FrameLayout container;

    // Selected subtitle track index
    public int selectedSubtitleIndex = -1;

    /**
     * Builds the view, the player and its listener in one pass; the cleanup callback is kept for
     * dispose.
     */
    public VodPlayerView(Context context, int id, EventEmitter eventEmitter, ViewCallback cleanupCallback) {
        this.viewId = id;
        this.eventEmitter = eventEmitter;
        this.listener = cleanupCallback;

        // ── 1. Inflate PlayerView ──────────────────────────────────────────────
        View inflated = LayoutInflater.from(context).inflate(R.layout.vod_player, null, false);
        // The layout's root must be a PlayerView, or this cast throws ClassCastException.
        PlayerView pv = (PlayerView) inflated;

        pv.setUseController(false);
        v_2 controller = pv.l;
        if (controller != null) {
            controller.g();
        }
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
            subtitleView.a();
        }
        SubtitleView subtitleView2 = pv.getSubtitleView();
        if (subtitleView2 != null) {
            subtitleView2.b();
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
        g2.e_2 mediaSourceFactory = new g2.e_2(1);
        mediaSourceFactory.m = "Mozilla/5.0 (Linux; Android 10; Fire TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
        mediaSourceFactory.i = 8000;
        mediaSourceFactory.j = 15000;
        mediaSourceFactory.k = true;

        l1.n_2 mediaExtractorFactory = new l1.n_2();
        HashMap targetBufferSizes = new HashMap<>();
        targetBufferSizes.put(o0.i_2.c.a, 144179200);

        // Buffer: min 2.5s / max 30s; playback starts with 1s buffered,
        // or with 2s buffered after a rebuffer.
        int minBufferMs = 2500;
        int maxBufferMs = 30000;
        int bufferForPlaybackMs = 1000;
        int bufferForPlaybackAfterRebufferMs = 2000;

        b6.d_2.w(!false);
        // The current values keep 0 ≤ 1000, 2000 ≤ 2500 ≤ 30000, the order these named pairs
        // describe; new values should keep it too.
        n0.g_2.a(bufferForPlaybackMs, 0, "bufferForPlaybackMs", "0");
        n0.g_2.a(bufferForPlaybackAfterRebufferMs, 0, "bufferForPlaybackAfterRebufferMs", "0");
        n0.g_2.a(minBufferMs, bufferForPlaybackMs, "minBufferMs", "bufferForPlaybackMs");
        n0.g_2.a(minBufferMs, bufferForPlaybackAfterRebufferMs, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
        n0.g_2.a(maxBufferMs, minBufferMs, "maxBufferMs", "minBufferMs");
        b6.d_2.w(!false);
        b6.d_2.w(!false);
        h1.d_2 allocator = new h1.d_2();
        // Every buffer duration is passed twice, so both slots of each pair get the same value.
        n0.g_2 loadControl = new n0.g_2(allocator, minBufferMs, minBufferMs, maxBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs, bufferForPlaybackAfterRebufferMs, -1, true, true, 0, false, targetBufferSizes);
        g1.r_2 trackSelector = new g1.r_2(context);
        g1.k_2 parametersBuilder = trackSelector.b();
        parametersBuilder.l = z0_2.d(new String[]{"hr", "hbs", "hrv", "bs", "sr", "en", "und"});
        parametersBuilder.n();
        parametersBuilder.v = true;
        parametersBuilder.o(3, false);
        trackSelector.j(new g1.l_2(parametersBuilder));
        f0.e_2 renderersFactory = new f0.e_2(3);
        n0.l_2 playerBuilder = new n0.l_2(context);
        playerBuilder.c(new d1.r_2(mediaSourceFactory, mediaExtractorFactory));
        playerBuilder.b(loadControl);
        playerBuilder.d(trackSelector);
        b6.d_2.w(!playerBuilder.A);
        playerBuilder.j = renderersFactory;
        playerBuilder.k = true;
        c0_2 exoPlayer = playerBuilder.a();
        this.playerView.setPlayer(exoPlayer);

        // Starts from the player's current parameters, so the change below for type 3 leaves other
        // settings as they are.
        g1.l_2 currentTrackParams = (g1.l_2) exoPlayer.w();
        currentTrackParams.getClass();
        g1.k_2 overrideBuilder = new g1.k_2(currentTrackParams);
        overrideBuilder.j(3, false);
        overrideBuilder.b(3);
        exoPlayer.U(overrideBuilder.a());

        exoPlayer.n.a(new PlayerEventListener2(this));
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
        this.player.H();
        this.listener.execute();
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
        return j5.f_2.f0(lowerCase, "metadata") || j5.f_2.f0(lowerCase, "emsg") || j5.f_2.f0(lowerCase, "id3") || j5.f_2.f0(lowerCase, "scte") || j5.f_2.f0(lowerCase, "icy");
    }

    /**
     * Lists the type 3 tracks as maps of index, label, language, mime and selected. It first
     * pushes new parameters to the player, so calling it changes player state. Indices count only
     * listed tracks, in group order, starting at 0.
     */
    public final ArrayList getSubtitleTracks() {
        c0_2 exoPlayer = this.player;
        g1.l_2 currentParams = (g1.l_2) exoPlayer.w();
        currentParams.getClass();
        g1.k_2 disabledParamsBuilder = new g1.k_2(currentParams);
        disabledParamsBuilder.j(3, false);
        exoPlayer.U(disabledParamsBuilder.a());

        ArrayList<Map<String, Object>> result = new ArrayList<>();
        int subtitleIndex = 0;
        c1_2 tracksInfo = exoPlayer.p();
        tracksInfo.getClass();
        i0_2 trackGroups = tracksInfo.a;
        int groupCount = trackGroups.size();
        for (int groupIdx = 0; groupIdx < groupCount; groupIdx++) {
            b1_2 trackGroup = (b1_2) trackGroups.get(groupIdx);
            // Only groups of type 3 are listed; tracks whose MIME type looks like timed metadata
            // are skipped and take no index.
            if (trackGroup.b.c == 3) {
                int trackCount = trackGroup.a;
                for (int trackIdx = 0; trackIdx < trackCount; trackIdx++) {
                    f0.q_2 trackFormat = trackGroup.a(trackIdx);
                    trackFormat.getClass();
                    String sampleMimeType = trackFormat.n;
                    // A missing MIME type becomes "", which is also what the "mime" field reports.
                    if (sampleMimeType == null) sampleMimeType = "";
                    if (!isTimedMetadata(sampleMimeType)) {
                        String language = trackFormat.d;
                        if (language != null) {
                            // Blank values and "und" count as no language, so the "language" field
                            // is "" for them.
                            if (j5.f_2.j0(language)) {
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
                        String fallback = trackFormat.b;
                        if (fallback != null && j5.f_2.j0(fallback)) {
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
                        if (rawLabel != null && !j5.f_2.j0(rawLabel)) {
                            String trimmed = j5.f_2.t0(rawLabel).toString();
                            Locale locale = Locale.US;
                            String lower = trimmed.toLowerCase(locale);
                            String normalized = j5.f_2.t0(j5.f_2.q0(j5.f_2.q0(j5.f_2.q0(lower, '-'), '_'), '.')).toString();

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
                                if (j5.f_2.f0(lowerLabel, "hrvat") || j5.f_2.f0(lowerLabel, "croat")) {
                                    label = "Hrvatski";
                                } else if (j5.f_2.f0(lowerLabel, "bosan") || j5.f_2.f0(lowerLabel, "bosnia")) {
                                    label = "Bosanski";
                                } else if (j5.f_2.f0(lowerLabel, "srpsk") || j5.f_2.f0(lowerLabel, "serb")) {
                                    label = "Srpski";
                                } else if (j5.f_2.f0(lowerLabel, "sloven")) {
                                    label = "Slovenski";
                                } else if (j5.f_2.f0(lowerLabel, "english") || lowerLabel.equals("eng")) {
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
                                            if (a.a_2.u(ch) || Character.isLowerCase(ch)) {
                                                if (trimmed.length() > 0) {
                                                    label = a.a_2.P(trimmed.charAt(0), Locale.getDefault()) + trimmed.substring(1);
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
                                            if (j5.f_2.j0(displayLanguage) || displayLanguage.equalsIgnoreCase(normalized)) {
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
                            label = a6.b_2.j("Prijevod ", subtitleIndex + 1);
                        }

                        // "selected" is true only when the index equals selectedSubtitleIndex; the
                        // initial -1 matches no track.
                        result.add(t4.r_2.R(new s4.b_2[]{
                                new s4.b_2("index", subtitleIndex),
                                new s4.b_2("label", label),
                                new s4.b_2("language", language),
                                new s4.b_2("mime", sampleMimeType),
                                new s4.b_2("selected", subtitleIndex == selectedSubtitleIndex)}));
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
        ArrayList<Map<String, Object>> result2 = new ArrayList<>(t4.i_2.Z(result));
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

    // ── State snapshot ─────────────────────────────────────────────────────────

    public final void emitState() {
        int i = this.viewId;
        Map<String, ? extends Object> stateMap = getPlayerState();
        // The copy keeps the key order of the state map.
        Map copyOf = new LinkedHashMap(t4.r_2.Q(stateMap.size()));
        for (Map.Entry entry : stateMap.entrySet()) {
            copyOf.put(entry.getKey(), entry.getValue());
        }
        this.eventEmitter.d(i, "state", copyOf);
    }

    public final Map getPlayerState() {
        c0_2 exoPlayer = this.player;
        long totalDurationMs = exoPlayer.r();
        exoPlayer.e0();
        f1_2 videoSize = exoPlayer.n0_3;
        videoSize.getClass();
        // The ratio falls back to 16:9 (1.7777…) while width or height is 0 or less, for example
        // before the first frame; 1920×1080 gives the same value.
        double aspectRatio = (videoSize.a <= 0 || videoSize.b <= 0) ? 1.7777777777777777d : ((double) videoSize.a / videoSize.b);
        // States 2 and 3 both count as ready, buffering is exactly state 2, and initialized is any
        // state but 1. A duration of Long.MIN_VALUE + 1, the unset time, is reported as 0.
        return t4.r_2.R(new s4.b_2[]{
                new s4.b_2("ready", (exoPlayer.t() == 3 || exoPlayer.t() == 2) ? true : false),
                new s4.b_2("initialized", exoPlayer.t() != 1),
                new s4.b_2("playing", exoPlayer.A()),
                new s4.b_2("positionMs", exoPlayer.m()),
                new s4.b_2("durationMs", totalDurationMs == -9223372036854775807L ? 0L : totalDurationMs),
                new s4.b_2("buffering", exoPlayer.t() == 2),
                new s4.b_2("aspectRatio", aspectRatio),
                new s4.b_2("subIndex", this.selectedSubtitleIndex)});
    }
}

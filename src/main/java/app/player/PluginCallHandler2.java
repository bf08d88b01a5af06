/*
 * Serves Flutter method-channel calls for the activity, with kind picking one of four command
 * sets: device identity, app version and APK install, opening a trailer in an installed video app,
 * and control of the live-preview player. Each branch reads the call's method name and arguments,
 * calls into MainActivity or its LivePreviewFactory, and sends exactly one success, error or
 * notImplemented reply. Live-preview commands run ensureFactories first, then work on the
 * factory's view map, selected view id, player, stored url and channel name, and its fullScreen,
 * disposed and stopped flags, which earlier calls leave behind for later ones.
 */
package app.player;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.anoiptv.anoiptv_flutter.MainActivity;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PluginCallHandler2 implements MethodChannel.MethodCallHandler {
    // 0: device identity, 1: version and APK install, 2: trailers, otherwise live preview.
    public final int kind;
    public final MainActivity activity;

    public PluginCallHandler2(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        MainActivity mainActivity = this.activity;
        // kind is fixed at construction, so each instance answers only its own command set and
        // reports notImplemented for anything outside it.
        switch (this.kind) {
            case 0: {
                if (Intrinsics.areEqual(call.method, "getDeviceIdentity")) {
                    String androidId;
                    try {
                        // Any exception from reading android_id is caught, so the
                        // call still succeeds and always returns both keys.
                        androidId = Settings.Secure.getString(mainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
                    } catch (Throwable th) {
                        androidId = null;
                    }
                    Pair[] pairs = new Pair[2];
                    // A null or failed read of the id is sent as an empty string rather than null,
                    // so the caller always gets a string value.
                    pairs[0] = new Pair("androidId", androidId != null ? androidId : "");
                    pairs[1] = new Pair("packageName", mainActivity.getPackageName());
                    result.success(MapsKt.mapOf(pairs));
                } else {
                    result.notImplemented();
                }
                return;
            }
            case 1: {
                String methodName = call.method;
                if (Intrinsics.areEqual(methodName, "getVersion")) {
                    try {
                        int sdkInt = Build.VERSION.SDK_INT;
                        PackageInfo packageInfo;
                        // API 33 and above pass PackageInfoFlags.of(0); older releases use
                        // the int overload with no flags.
                        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                            packageInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(),
                                    PackageManager.PackageInfoFlags.of(0L));
                        } else {
                            packageInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
                        }
                        // From API 28 the long version code is read and cast to int, which keeps
                        // only its low 32 bits; older releases read the int field directly.
                        Integer versionCode = sdkInt >= Build.VERSION_CODES.P ? (int) packageInfo.getLongVersionCode()
                                : packageInfo.versionCode;
                        String versionName = packageInfo.versionName;
                        result.success(MapsKt.mapOf(new Pair("versionCode", versionCode),
                                new Pair("versionName", versionName != null ? versionName : "")));
                    } catch (Exception e) {
                        // Failures such as NameNotFoundException from getPackageInfo become a
                        // version_failed error carrying the exception's message.
                        result.error("version_failed", e.getMessage(), null);
                    }
                } else if (Intrinsics.areEqual(methodName, "installApk")) {
                    // A missing path argument is treated as empty, so null, empty and
                    // whitespace-only paths all produce bad_path before any file is touched.
                    String path = call.argument("path");
                    if (path == null) {
                        path = "";
                    }
                    if (StringsKt.isBlank(path)) {
                        result.error("bad_path", "Missing APK path", null);
                    } else {
                        try {
                            // Whatever installApk returns is sent back as the result; an exception
                            // it throws becomes install_failed with its message.
                            result.success(mainActivity.installApk(new File(path)));
                        } catch (Exception e) {
                            result.error("install_failed", e.getMessage(), null);
                        }
                    }
                } else {
                    result.notImplemented();
                }
                return;
            }
            case 2: {
                // Stays true unless every attempt fails, including all three generic links tried
                // after the app list runs out.
                boolean opened = true;
                if (Intrinsics.areEqual(call.method, "openTrailer")) {
                    String rawKey = call.argument("key");
                    // Surrounding whitespace is trimmed, so " abc " becomes "abc"; a null or empty
                    // key replies false without launching anything.
                    String key = rawKey != null ? StringsKt.trim(rawKey).toString() : null;
                    if (key == null) {
                        key = "";
                    }
                    if (key.length() == 0) {
                        result.success(false);
                        return;
                    }
                    // Two links to the same video, a standard watch URL and a TV-interface URL,
                    // both built by appending the trimmed key.
                    Uri watchUri = Uri.parse("https://www.youtube.com/watch?v=" + key);
                    Uri tvUri = Uri.parse("https://www.youtube.com/tv#/watch/video/idle?v=" + key);
                    // Candidate apps in priority order; the loop stops at the first installed app
                    // that accepts either link.
                    Iterator<String> apps = ArraysKt.asList(new String[]{"com.amazon.firetv.youtube", "com.google.android.youtube.tv", "com.google.android.youtube", "org.smarttube.stable", "com.liskovsoft.smarttubetv.beta", "com.teamsmart.videomanager.tv"}).iterator();
                    while (true) {
                        if (apps.hasNext()) {
                            String app = apps.next();
                            try {
                                // getPackageInfo throws NameNotFoundException for a package that
                                // is not installed, which skips the launch attempts for that app.
                                mainActivity.getPackageManager().getPackageInfo(app, 0);
                                Intent watchIntent = new Intent(Intent.ACTION_VIEW, watchUri).setPackage(app);
                                // The watch link is tried first and the TV link second on the same
                                // app; if both fail, the loop moves on to the next candidate.
                                if (!mainActivity.launchIntent(watchIntent)) {
                                    Intent tvIntent = new Intent(Intent.ACTION_VIEW, tvUri).setPackage(app);
                                    if (mainActivity.launchIntent(tvIntent)) {
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            } catch (PackageManager.NameNotFoundException unused) {
                                // Not installed; try the next app.
                            }
                        } else {
                            // No known app handled it; fall back to generic links.
                            Intent watchIntent = new Intent(Intent.ACTION_VIEW, watchUri);
                            // With no package set, the system picks any handler; the order is
                            // watch link, TV link, then the short link, and false is sent only
                            // when all three fail.
                            if (!mainActivity.launchIntent(watchIntent)) {
                                Intent tvIntent = new Intent(Intent.ACTION_VIEW, tvUri);
                                if (!mainActivity.launchIntent(tvIntent)) {
                                    if (!mainActivity.launchIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/" + key)))) {
                                        opened = false;
                                    }
                                }
                            }
                            // Leaves the loop whether or not a fallback launched; opened already
                            // records the outcome.
                            break;
                        }
                    }
                    result.success(opened);
                    return;
                }
                // Any method other than openTrailer on this kind replies notImplemented.
                result.notImplemented();
                return;
            }
            default: {
                // Factories are built on demand; if the live-preview factory is still null
                // afterwards, every method falls through to notImplemented below.
                mainActivity.ensureFactories();
                LivePreviewFactory livePreviewFactory = mainActivity.livePreviewFactory;
                if (livePreviewFactory != null) {
                    Object arguments = call.arguments;
                    // Arguments that are not a map are treated as an empty map, so every lookup
                    // below returns null and the defaults apply.
                    Map map = arguments instanceof Map ? (Map) arguments : null;
                    if (map == null) {
                        map = MapsKt.emptyMap();
                    }
                    Object viewIdArg = map.get("viewId");
                    Number viewIdNumber = viewIdArg instanceof Number ? (Number) viewIdArg : null;
                    // viewId accepts any Number and is narrowed with intValue, so 7L becomes 7; a
                    // missing or non-numeric value leaves it null.
                    Integer viewId = viewIdNumber != null ? Integer.valueOf(viewIdNumber.intValue()) : null;
                    String method = call.method;
                    if (method != null) {
                        // Default preview volume; mute lowers it to 0 only when muted is a Boolean
                        // true.
                        float volume = 1.0f;
                        switch (method) {
                            case "warm":
                                // Only calls ensurePlayer and replies; no view is selected and no
                                // URL is started here.
                                livePreviewFactory.ensurePlayer();
                                result.success(null);
                                return;
                            case "attach":
                                // The id must have a registered view in viewsById; without one,
                                // attach fails with preview_unavailable and changes no state.
                                PlayerPlatformView attachView = viewId != null ? livePreviewFactory.viewsById.get(viewId) : null;
                                if (viewId == null || attachView == null) {
                                    result.error("preview_unavailable", "Live preview is not ready", null);
                                    return;
                                }
                                // Only a Boolean true counts, so a missing key or any other value
                                // means not fullscreen.
                                boolean attachFullscreen = Intrinsics.areEqual(map.get("fullscreen"), Boolean.TRUE);
                                livePreviewFactory.fullScreen = attachFullscreen;
                                // fullScreen is written before applyVideoCaps runs, and only the
                                // attached view is zoomed to match.
                                livePreviewFactory.applyVideoCaps();
                                attachView.setZoomed(attachFullscreen);
                                // Attach hands the id and view to selectView and never starts
                                // playback itself.
                                livePreviewFactory.selectView(viewId.intValue(), attachView);
                                result.success(null);
                                return;
                            case "tune":
                                // tune needs a viewId even though it may switch to another
                                // registered view further down.
                                if (viewId == null) {
                                    result.error("preview_unavailable", "Live preview is not ready", null);
                                    return;
                                }
                                int tuneViewId = viewId.intValue();
                                Object urlArg = map.get("url");
                                String url = urlArg instanceof String ? (String) urlArg : null;
                                if (url == null) {
                                    url = "";
                                }
                                Object mediaIdArg = map.get("mediaId");
                                String mediaIdValue = mediaIdArg instanceof String ? (String) mediaIdArg : null;
                                String mediaId = mediaIdValue == null ? "" : mediaIdValue;
                                // A blank URL gets a success reply and nothing else: flags, views
                                // and playback stay as they are.
                                if (StringsKt.isBlank(url)) {
                                    result.success(null);
                                    return;
                                }
                                // Both flags are cleared before tuning, as
                                // setBrowseSuppressed(false) also does, so a later tune works
                                // after a pause or dispose.
                                livePreviewFactory.disposed = false;
                                livePreviewFactory.stopped = false;
                                // Fullscreen changes only when the key is present, and then every
                                // registered view is zoomed to the new value, not just the tuned
                                // one.
                                if (map.containsKey("fullscreen")) {
                                    livePreviewFactory.fullScreen = Intrinsics.areEqual(map.get("fullscreen"), Boolean.TRUE);
                                    livePreviewFactory.applyVideoCaps();
                                    for (PlayerPlatformView view : livePreviewFactory.viewsById.values()) {
                                        view.setZoomed(livePreviewFactory.fullScreen);
                                    }
                                }
                                String trimmedUrl = StringsKt.trim(url).toString();
                                livePreviewFactory.url = trimmedUrl;
                                livePreviewFactory.channelName = mediaId;
                                PlayerPlatformView tuneView = livePreviewFactory.viewsById.get(viewId);
                                // Fall back to the first registered view when the requested one is missing.
                                if (tuneView == null && !livePreviewFactory.viewsById.isEmpty()) {
                                    // first takes the entry the map's iteration yields first, and
                                    // tuneViewId switches to that entry's key so selection and
                                    // playback target the fallback view.
                                    Map.Entry<Integer, PlayerPlatformView> entry = CollectionsKt.first(livePreviewFactory.viewsById.entrySet());
                                    tuneView = entry.getValue();
                                    tuneViewId = entry.getKey();
                                }
                                // With no registered view at all, playback still starts below with
                                // the requested id.
                                if (tuneView != null) {
                                    Integer selected = livePreviewFactory.selectedViewId;
                                    // A different view from the selected one is selected, then the
                                    // call replies and starts playback, skipping the rebinding
                                    // branch.
                                    if (selected == null || selected.intValue() != tuneViewId) {
                                        livePreviewFactory.selectView(tuneViewId, tuneView);
                                        // The reply is sent before startPlayback, so an exception
                                        // thrown there does not reach the Dart caller as an error.
                                        result.success(null);
                                        livePreviewFactory.startPlayback(tuneViewId, trimmedUrl, mediaId);
                                        return;
                                    }
                                    // The same view is already selected, so only its PlayerView is
                                    // checked and rebound when it holds a different player or
                                    // none.
                                    ExoPlayer exoPlayer = livePreviewFactory.ensurePlayer();
                                    PlayerView playerView = tuneView.playerView;
                                    if (playerView.getPlayer() != exoPlayer) {
                                        playerView.setPlayer(exoPlayer);
                                    }
                                }
                                // Both paths end with the reply followed by startPlayback on the
                                // chosen id, URL and media id.
                                result.success(null);
                                livePreviewFactory.startPlayback(tuneViewId, trimmedUrl, mediaId);
                                return;
                            case "pause":
                                // pause calls stopPlayback and always replies success.
                                livePreviewFactory.stopPlayback();
                                result.success(null);
                                return;
                            case "resume":
                                livePreviewFactory.resumePlayback();
                                result.success(null);
                                return;
                            case "relayout":
                                Object widthArg = map.get("width");
                                Number widthNumber = widthArg instanceof Number ? (Number) widthArg : null;
                                // A missing or non-numeric width or height becomes 0, and hard is
                                // true only for a Boolean true.
                                int width = widthNumber != null ? widthNumber.intValue() : 0;
                                Object heightArg = map.get("height");
                                Number heightNumber = heightArg instanceof Number ? (Number) heightArg : null;
                                int height = heightNumber != null ? heightNumber.intValue() : 0;
                                boolean hard = Intrinsics.areEqual(map.get("hard"), Boolean.TRUE);
                                // Targets the given view, else the selected one; only when both
                                // ids are absent is the size applied to every registered view. An
                                // id with no registered view changes nothing.
                                Integer relayoutViewId = viewId == null ? livePreviewFactory.selectedViewId : viewId;
                                if (relayoutViewId != null) {
                                    PlayerPlatformView relayoutView = livePreviewFactory.viewsById.get(relayoutViewId);
                                    if (relayoutView != null) {
                                        relayoutView.applySize(width, height, hard);
                                    }
                                } else {
                                    for (PlayerPlatformView view : livePreviewFactory.viewsById.values()) {
                                        view.applySize(width, height, hard);
                                    }
                                }
                                result.success(null);
                                return;
                            case "setFullscreen":
                                // Sets the flag and video caps, zooms the targeted view, then
                                // zooms every registered view to the same value, so all views end
                                // up matching.
                                boolean fullscreen = Intrinsics.areEqual(map.get("fullscreen"), Boolean.TRUE);
                                livePreviewFactory.fullScreen = fullscreen;
                                livePreviewFactory.applyVideoCaps();
                                Integer zoomViewId = viewId == null ? livePreviewFactory.selectedViewId : viewId;
                                if (zoomViewId != null) {
                                    PlayerPlatformView zoomView = livePreviewFactory.viewsById.get(zoomViewId);
                                    if (zoomView != null) {
                                        zoomView.setZoomed(fullscreen);
                                    }
                                }
                                for (PlayerPlatformView view : livePreviewFactory.viewsById.values()) {
                                    view.setZoomed(fullscreen);
                                }
                                result.success(null);
                                return;
                            case "mute":
                                // Unlike relayout and setFullscreen, mute does not fall back to
                                // the selected view when viewId is missing.
                                if (viewId == null) {
                                    result.error("preview_unavailable", "Live preview is not ready", null);
                                    return;
                                }
                                int muteViewId = viewId.intValue();
                                Integer selected = livePreviewFactory.selectedViewId;
                                ExoPlayer player;
                                // Volume changes only when the id is the selected view and a
                                // player exists; otherwise success is still sent with no effect.
                                if (selected != null && selected.intValue() == muteViewId && (player = livePreviewFactory.player) != null) {
                                    if (Intrinsics.areEqual(map.get("muted"), Boolean.TRUE)) {
                                        volume = 0.0f;
                                    }
                                    player.setVolume(volume);
                                }
                                result.success(null);
                                return;
                            case "stopForBrowse":
                                // stopForBrowse disposes unconditionally, whereas
                                // setBrowseSuppressed(true) disposes only while disposed is false.
                                livePreviewFactory.dispose();
                                result.success(null);
                                return;
                            case "setBrowseSuppressed":
                                // false clears the flags and resumes the existing player; true
                                // disposes the factory if it is not already disposed.
                                boolean suppressed = Intrinsics.areEqual(map.get("suppressed"), Boolean.TRUE);
                                if (!suppressed) {
                                    livePreviewFactory.disposed = false;
                                    livePreviewFactory.stopped = false;
                                    // Any Throwable in this block is caught and ignored, so the
                                    // call still replies success even when resuming fails.
                                    try {
                                        ExoPlayer previewPlayer = livePreviewFactory.player;
                                        if (previewPlayer != null) {
                                            // Volume is forced back to 1, which undoes an earlier
                                            // mute.
                                            previewPlayer.setVolume(1.0f);
                                            previewPlayer.setPlayWhenReady(true);
                                            // Restart when the player is idle or has failed; otherwise keep it playing.
                                            boolean restart = false;
                                            // With a blank stored URL there is nothing to restart,
                                            // so only playWhenReady stays on.
                                            if (!StringsKt.isBlank(livePreviewFactory.url)) {
                                                // The idle state restarts; any other state restarts
                                                // only if the player holds an error.
                                                if (previewPlayer.getPlaybackState() == Player.STATE_IDLE) {
                                                    restart = true;
                                                } else {
                                                    restart = previewPlayer.getPlayerError() != null;
                                                }
                                            }
                                            if (restart) {
                                                String resumeUrl = livePreviewFactory.url;
                                                String resumeName = livePreviewFactory.channelName;
                                                Integer resumeViewId = livePreviewFactory.selectedViewId;
                                                // Restarts the stored URL and channel name on the
                                                // selected view, passing -1 when no view is
                                                // selected.
                                                livePreviewFactory.startPlayback(resumeViewId != null ? resumeViewId.intValue() : -1, resumeUrl, resumeName);
                                            } else if (!previewPlayer.getPlayWhenReady()) {
                                                previewPlayer.setPlayWhenReady(true);
                                            }
                                        }
                                    } catch (Throwable th) {
                                    }
                                } else if (!livePreviewFactory.disposed) {
                                    livePreviewFactory.dispose();
                                }
                                result.success(null);
                                return;
                            default:
                                break;
                        }
                    }
                }
                // Reached for unknown method names, a null method, or when no live-preview factory
                // exists.
                result.notImplemented();
                return;
            }
        }
    }
}

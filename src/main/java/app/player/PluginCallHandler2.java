package app.player;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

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

/**
 * Serves four method channels from one class; kind selects which method set this instance answers,
 * and any other method name gets notImplemented.
 */
public final class PluginCallHandler2 implements MethodChannel.MethodCallHandler {
    // 0: device identity, 1: version and APK install, 2: trailers, otherwise live preview.
    public final int kind;
    public final MainActivity activity;

    public PluginCallHandler2(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void onMethodCall(MethodCall sMethodCall, MethodChannel.Result yResult) {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0: {
                sMethodCall.getClass();
                if (Intrinsics.areEqual((String) sMethodCall.method, "getDeviceIdentity")) {
                    String androidId;
                    try {
                        // Any exception from reading android_id is caught, so the
                        // call still succeeds and always returns both keys.
                        androidId = Settings.Secure.getString(mainActivity.getContentResolver(), "android_id");
                    } catch (Throwable th) {
                        // A failed read becomes null here and then "" in the map.
                        androidId = null;
                    }
                    Pair[] pairs = new Pair[2];
                    pairs[0] = new Pair("androidId", androidId != null ? androidId : "");
                    pairs[1] = new Pair("packageName", mainActivity.getPackageName());
                    yResult.success(MapsKt.mapOf(pairs));
                } else {
                    yResult.notImplemented();
                }
                return;
            }
            case 1: {
                sMethodCall.getClass();
                String methodName = (String) sMethodCall.method;
                if (Intrinsics.areEqual(methodName, "getVersion")) {
                    try {
                        int sdkInt = Build.VERSION.SDK_INT;
                        PackageInfo packageInfo;
                        // API 33 and above pass PackageInfoFlags.of(0); older releases use
                        // the int overload with no flags.
                        if (sdkInt >= 33) {
                            packageInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(),
                                    PackageManager.PackageInfoFlags.of(0L));
                        } else {
                            packageInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
                        }
                        // getLongVersionCode exists from API 28. The int cast keeps only the low
                        // 32 bits, so a long code of 0x1_0000_0005 is reported as 5.
                        Integer versionCode = sdkInt >= 28 ? (int) packageInfo.getLongVersionCode()
                                : packageInfo.versionCode;
                        String versionName = packageInfo.versionName;
                        yResult.success(MapsKt.mapOf(new Pair("versionCode", versionCode),
                                new Pair("versionName", versionName != null ? versionName : "")));
                    } catch (Exception e) {
                        // Every lookup failure, including a missing package, becomes a
                        // "version_failed" error instead of reaching the channel.
                        yResult.error("version_failed", e.getMessage(), null);
                    }
                } else if (Intrinsics.areEqual(methodName, "installApk")) {
                    String path = (String) sMethodCall.argument("path");
                    if (path == null) {
                        path = "";
                    }
                    // A missing or whitespace-only path is rejected before any File is built. A
                    // non-blank path's installApk result goes back unchanged.
                    if (StringsKt.isBlank(path)) {
                        yResult.error("bad_path", "Missing APK path", null);
                    } else {
                        try {
                            yResult.success(mainActivity.installApk(new File(path)));
                        } catch (Exception e) {
                            yResult.error("install_failed", e.getMessage(), null);
                        }
                    }
                } else {
                    yResult.notImplemented();
                }
                return;
            }
            case 2: {
                boolean z = true;
                sMethodCall.getClass();
                if (Intrinsics.areEqual((String) sMethodCall.method, "openTrailer")) {
                    String str7 = (String) sMethodCall.argument("key");
                    // The key is trimmed. Null, empty or whitespace-only keys reply false and
                    // launch nothing.
                    String strT0 = str7 != null ? StringsKt.trim(str7).toString() : null;
                    if (strT0 == null) {
                        strT0 = "";
                    }
                    if (strT0.length() == 0) {
                        yResult.success(false);
                        return;
                    }
                    mainActivity.getClass();
                    Uri uri = Uri.parse("https://www.youtube.com/watch?v=" + strT0);
                    Uri uri2 = Uri.parse("https://www.youtube.com/tv#/watch/video/idle?v=" + strT0);
                    // Candidates are tried in this order, and the first installed one that accepts
                    // either link wins, so reordering changes which app opens.
                    Iterator it4 = ArraysKt.asList(new String[]{"com.amazon.firetv.youtube", "com.google.android.youtube.tv", "com.google.android.youtube", "org.smarttube.stable", "com.liskovsoft.smarttubetv.beta", "com.teamsmart.videomanager.tv"}).iterator();
                    while (true) {
                        if (it4.hasNext()) {
                            String str8 = (String) it4.next();
                            try {
                                // Throws NameNotFoundException for an absent package, which moves
                                // on to the next candidate.
                                mainActivity.getPackageManager().getPackageInfo(str8, 0);
                                Intent data = new Intent("android.intent.action.VIEW", uri).setPackage(str8);
                                data.getClass();
                                // The watch URL is tried first, then the TV-style URL, both pinned
                                // to this package.
                                if (!mainActivity.launchIntent(data)) {
                                    Intent data2 = new Intent("android.intent.action.VIEW", uri2).setPackage(str8);
                                    data2.getClass();
                                    if (mainActivity.launchIntent(data2)) {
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
                            Intent intent = new Intent("android.intent.action.VIEW", uri);
                            if (!mainActivity.launchIntent(intent)) {
                                Intent intent2 = new Intent("android.intent.action.VIEW", uri2);
                                if (!mainActivity.launchIntent(intent2)) {
                                    // The short link is the last resort. The call replies false
                                    // only when all three unpinned launches fail.
                                    if (!mainActivity.launchIntent(new Intent("android.intent.action.VIEW", Uri.parse("https://youtu.be/" + strT0)))) {
                                        z = false;
                                    }
                                }
                            }
                            break;
                        }
                    }
                    yResult.success(z);
                    return;
                }
                yResult.notImplemented();
                return;
            }
            default: {
                sMethodCall.getClass();
                // Factories are created lazily, so this runs before livePreviewFactory is read.
                mainActivity.ensureFactories();
                LivePreviewFactory livePreviewFactory = mainActivity.livePreviewFactory;
                if (livePreviewFactory == null) {
                    livePreviewFactory = null;
                }
                if (livePreviewFactory != null) {
                    Object obj = sMethodCall.arguments;
                    // Missing or non-map arguments act as an empty map, so every key lookup below
                    // yields null.
                    Map map = obj instanceof Map ? (Map) obj : null;
                    if (map == null) {
                        map = MapsKt.emptyMap();
                    }
                    Object obj2 = map.get("viewId");
                    Number number = obj2 instanceof Number ? (Number) obj2 : null;
                    // The codec may deliver viewId as Integer or Long. It is narrowed to an
                    // Integer to match the viewsById keys.
                    Integer numValueOf = number != null ? Integer.valueOf(number.intValue()) : null;
                    String str = (String) sMethodCall.method;
                    if (str != null) {
                        float f = 1.0f;
                        switch (str) {
                            case "warm":
                                livePreviewFactory.ensurePlayer();
                                yResult.success(null);
                                return;
                            case "attach":
                                // attach needs both an id and a view registered under it. Unlike
                                // tune, it never falls back to another view.
                                PlayerPlatformView playerPlatformView = numValueOf != null ? (PlayerPlatformView) livePreviewFactory.viewsById.get(numValueOf) : null;
                                if (numValueOf == null || playerPlatformView == null) {
                                    yResult.error("preview_unavailable", "Live preview is not ready", null);
                                    return;
                                }
                                // Only an explicit Boolean true counts; a missing or non-boolean
                                // value means false.
                                boolean zA = Intrinsics.areEqual(map.get("fullscreen"), Boolean.TRUE);
                                livePreviewFactory.fullScreen = zA;
                                livePreviewFactory.applyVideoCaps();
                                playerPlatformView.setZoomed(zA);
                                livePreviewFactory.selectView(numValueOf.intValue(), playerPlatformView);
                                yResult.success(null);
                                return;
                            case "tune":
                                if (numValueOf == null) {
                                    yResult.error("preview_unavailable", "Live preview is not ready", null);
                                    return;
                                }
                                int tuneViewId = numValueOf.intValue();
                                Object obj3 = map.get("url");
                                String str2 = obj3 instanceof String ? (String) obj3 : null;
                                if (str2 == null) {
                                    str2 = "";
                                }
                                Object obj4 = map.get("mediaId");
                                String str3 = obj4 instanceof String ? (String) obj4 : null;
                                String str4 = str3 == null ? "" : str3;
                                // A blank url replies success without touching playback state.
                                if (StringsKt.isBlank(str2)) {
                                    yResult.success(null);
                                    return;
                                }
                                // A tune clears the disposed and stopped flags before playback
                                // starts.
                                livePreviewFactory.disposed = false;
                                livePreviewFactory.stopped = false;
                                // Fullscreen changes only when the key is present, so a tune
                                // without it keeps the current mode. Every registered view follows
                                // the new value.
                                if (map.containsKey("fullscreen")) {
                                    livePreviewFactory.fullScreen = Intrinsics.areEqual(map.get("fullscreen"), Boolean.TRUE);
                                    livePreviewFactory.applyVideoCaps();
                                    Iterator it = livePreviewFactory.viewsById.values().iterator();
                                    while (it.hasNext()) {
                                        ((PlayerPlatformView) it.next()).setZoomed(livePreviewFactory.fullScreen);
                                    }
                                }
                                String trimmedUrl = StringsKt.trim(str2).toString();
                                livePreviewFactory.url = trimmedUrl;
                                livePreviewFactory.channelName = str4;
                                PlayerPlatformView playerPlatformView2 = (PlayerPlatformView) livePreviewFactory.viewsById.get(numValueOf);
                                // Fall back to the first registered view when the requested one is missing.
                                if (playerPlatformView2 == null && !livePreviewFactory.viewsById.isEmpty()) {
                                    Map.Entry entry = (Map.Entry) CollectionsKt.first(livePreviewFactory.viewsById.entrySet());
                                    playerPlatformView2 = (PlayerPlatformView) entry.getValue();
                                    // The id switches to the fallback's key, so binding and
                                    // playback use the view actually found.
                                    tuneViewId = ((Number) entry.getKey()).intValue();
                                }
                                if (playerPlatformView2 != null) {
                                    Integer selected = livePreviewFactory.selectedViewId;
                                    // A view other than the selected one is bound first. Success
                                    // is sent before startPlayback, so the caller has its reply
                                    // even if startPlayback throws.
                                    if (selected == null || selected.intValue() != tuneViewId) {
                                        livePreviewFactory.selectView(tuneViewId, playerPlatformView2);
                                        yResult.success(null);
                                        livePreviewFactory.startPlayback(tuneViewId, trimmedUrl, str4);
                                        return;
                                    }
                                    // The view is already selected: the player is reattached only
                                    // if the view lost it, then playback restarts.
                                    ExoPlayer exoPlayer = livePreviewFactory.ensurePlayer();
                                    PlayerView playerView = playerPlatformView2.playerView;
                                    if (playerView.getPlayer() != exoPlayer) {
                                        playerView.setPlayer(exoPlayer);
                                    }
                                }
                                // With no registered view at all, playback still starts under the
                                // requested id.
                                yResult.success(null);
                                livePreviewFactory.startPlayback(tuneViewId, trimmedUrl, str4);
                                return;
                            case "pause":
                                livePreviewFactory.stopPlayback();
                                yResult.success(null);
                                return;
                            case "resume":
                                livePreviewFactory.resumePlayback();
                                yResult.success(null);
                                return;
                            case "relayout":
                                Object obj5 = map.get("width");
                                Number number2 = obj5 instanceof Number ? (Number) obj5 : null;
                                // A missing width or height becomes 0 and is passed on unchanged.
                                int iIntValue = number2 != null ? number2.intValue() : 0;
                                Object obj6 = map.get("height");
                                Number number3 = obj6 instanceof Number ? (Number) obj6 : null;
                                int iIntValue2 = number3 != null ? number3.intValue() : 0;
                                boolean zA2 = Intrinsics.areEqual(map.get("hard"), Boolean.TRUE);
                                // Without a viewId the selected view is used. If none is selected
                                // either, every registered view is resized.
                                Integer num = numValueOf == null ? livePreviewFactory.selectedViewId : numValueOf;
                                if (num != null) {
                                    PlayerPlatformView playerPlatformView3 = (PlayerPlatformView) livePreviewFactory.viewsById.get(num);
                                    if (playerPlatformView3 != null) {
                                        playerPlatformView3.applySize(iIntValue, iIntValue2, zA2);
                                    }
                                } else {
                                    Iterator it2 = livePreviewFactory.viewsById.values().iterator();
                                    while (it2.hasNext()) {
                                        ((PlayerPlatformView) it2.next()).applySize(iIntValue, iIntValue2, zA2);
                                    }
                                }
                                yResult.success(null);
                                return;
                            case "setFullscreen":
                                // Fullscreen is stored on the factory first; applyVideoCaps reads
                                // it.
                                boolean zA3 = Intrinsics.areEqual(map.get("fullscreen"), Boolean.TRUE);
                                livePreviewFactory.fullScreen = zA3;
                                livePreviewFactory.applyVideoCaps();
                                Integer num2 = numValueOf == null ? livePreviewFactory.selectedViewId : numValueOf;
                                if (num2 != null) {
                                    PlayerPlatformView playerPlatformView4 = (PlayerPlatformView) livePreviewFactory.viewsById.get(num2);
                                    if (playerPlatformView4 != null) {
                                        playerPlatformView4.setZoomed(zA3);
                                    }
                                }
                                Iterator it3 = livePreviewFactory.viewsById.values().iterator();
                                while (it3.hasNext()) {
                                    ((PlayerPlatformView) it3.next()).setZoomed(zA3);
                                }
                                yResult.success(null);
                                return;
                            case "mute":
                                if (numValueOf == null) {
                                    yResult.error("preview_unavailable", "Live preview is not ready", null);
                                    return;
                                }
                                int iIntValue3 = numValueOf.intValue();
                                Integer num3 = livePreviewFactory.selectedViewId;
                                ExoPlayer playerCore;
                                // Volume changes only when viewId is the selected view and a
                                // player exists; otherwise the call still succeeds. muted true
                                // gives 0.0, anything else 1.0.
                                if (num3 != null && num3.intValue() == iIntValue3 && (playerCore = livePreviewFactory.player) != null) {
                                    if (Intrinsics.areEqual(map.get("muted"), Boolean.TRUE)) {
                                        f = 0.0f;
                                    }
                                    playerCore.setVolume(f);
                                }
                                yResult.success(null);
                                return;
                            case "stopForBrowse":
                                livePreviewFactory.dispose();
                                yResult.success(null);
                                return;
                            case "setBrowseSuppressed":
                                // Suppressing disposes at most once, guarded by disposed.
                                // Unsuppressing clears both flags and resumes.
                                boolean zA4 = Intrinsics.areEqual(map.get("suppressed"), Boolean.TRUE);
                                if (!zA4) {
                                    livePreviewFactory.disposed = false;
                                    livePreviewFactory.stopped = false;
                                    try {
                                        ExoPlayer playerCore4 = livePreviewFactory.player;
                                        if (playerCore4 != null) {
                                            // Volume and play-when-ready are restored before
                                            // deciding whether to restart.
                                            playerCore4.setVolume(1.0f);
                                            playerCore4.setPlayWhenReady(true);
                                            // Restart when the player is idle or has failed; otherwise keep it playing.
                                            boolean restart = false;
                                            if (!StringsKt.isBlank(livePreviewFactory.url)) {
                                                // 1 is the idle state; any other state restarts only
                                                // if the player holds an error.
                                                if (playerCore4.getPlaybackState() == 1) {
                                                    restart = true;
                                                } else {
                                                    restart = playerCore4.getPlayerError() != null;
                                                }
                                            }
                                            if (restart) {
                                                String str5 = livePreviewFactory.url;
                                                String str6 = livePreviewFactory.channelName;
                                                Integer num4 = livePreviewFactory.selectedViewId;
                                                // With no selected view, -1 is passed as the view
                                                // id.
                                                livePreviewFactory.startPlayback(num4 != null ? num4.intValue() : -1, str5, str6);
                                            } else if (!playerCore4.getPlayWhenReady()) {
                                                playerCore4.setPlayWhenReady(true);
                                            }
                                        }
                                    } catch (Throwable th) {
                                        // Any throwable while resuming is swallowed, so the call
                                        // still replies success.
                                    }
                                } else if (!livePreviewFactory.disposed) {
                                    livePreviewFactory.dispose();
                                }
                                yResult.success(null);
                                return;
                            default:
                                break;
                        }
                    }
                }
                // Reached for unknown names, a null method name, or when no live preview factory
                // exists.
                yResult.notImplemented();
                return;
            }
        }
    }
}

/*
 * Runs one of two deferred jobs, chosen by which constructor built the task. The live form is a
 * zap timeout: if the factory still has the same generation and URL and is neither disposed nor
 * stopped, it re-tunes the player from scratch, at most once every 4000 ms according to
 * lastRetuneMs. The VOD form forwards a named method call to Flutter with the view id merged into
 * its arguments. The fields are shared between forms, so in the live form viewId holds the
 * generation, channel the URL and payload the channel name.
 */
package app.player;

import android.os.SystemClock;
import android.util.Log;

import androidx.media3.exoplayer.ExoPlayer;

import com.google.common.collect.ImmutableList;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ZapTask implements Runnable {
    public final int mode;
    public final PlatformViewFactory factory;
    public final String channel;
    public final Object payload;
    public final int viewId;

    /**
     * Mode 1: forwards a method call for a VOD view.
     */
    public ZapTask(VodPlayerFactory vodPlayerFactory, String method, Map arguments, int viewId) {
        this.mode = 1;
        this.factory = vodPlayerFactory;
        this.channel = method;
        this.payload = arguments;
        this.viewId = viewId;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                int generation = this.viewId;
                LivePreviewFactory livePreviewFactory = (LivePreviewFactory) this.factory;
                String url = this.channel;
                String channelName = (String) this.payload;
                // A task made before a later re-tune sees a different generation or URL and does
                // nothing. Example: made at generation 3, the factory is now at 4, so this run
                // exits.
                if (generation == livePreviewFactory.generation && !livePreviewFactory.disposed && !livePreviewFactory.stopped && Intrinsics.areEqual(livePreviewFactory.url, url)) {
                    Log.i("VORTEX_ZAP", "ZAP_TIMEOUT forceRetune id=" + channelName);
                    if (!StringsKt.isBlank(url) && !livePreviewFactory.disposed && !livePreviewFactory.stopped) {
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        // Force a full re-tune at most every 4 seconds
                        if (elapsedRealtime - livePreviewFactory.lastRetuneMs >= 4000) {
                            livePreviewFactory.lastRetuneMs = elapsedRealtime;
                            ExoPlayer exoPlayer = livePreviewFactory.player;
                            if (exoPlayer != null) {
                                try {
                                    // Incrementing the generation makes every queued
                                    // PlaybackWatchdog and ZapTask built with the old value do
                                    // nothing.
                                    livePreviewFactory.generation++;
                                    // Cleared so the new load's first frame counts as a fresh
                                    // start and a READY before it schedules a retry.
                                    livePreviewFactory.autoPlayAfterReload = false;
                                    livePreviewFactory.cancelStallCheck();
                                    livePreviewFactory.cancelRetry();
                                    // Muted until the first frame, when PlayerEventListener sets
                                    // the volume again.
                                    exoPlayer.setVolume(0.0F);
                                    exoPlayer.setPlayWhenReady(true);
                                    // stop and clearMediaItems drop the old stream before the same
                                    // URL is set again as a new media source.
                                    exoPlayer.stop();
                                    exoPlayer.clearMediaItems();
                                    exoPlayer.setMediaItems(ImmutableList.of(livePreviewFactory.buildMediaSource(url, channelName)));
                                    exoPlayer.prepare();
                                    exoPlayer.setPlayWhenReady(true);
                                    // Both the stall watch and a retry are armed for the new load.
                                    livePreviewFactory.scheduleStallCheck();
                                    livePreviewFactory.scheduleRetry();
                                } catch (Throwable e) {
                                    // ignored: the re-tune is best effort
                                }
                            }
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                VodPlayerFactory vodPlayerFactory = (VodPlayerFactory) this.factory;
                String method = this.channel;
                Map arguments = (Map) this.payload;
                int targetViewId = this.viewId;
                MethodChannel methodChannel = vodPlayerFactory.channel;
                Map map;
                // An empty argument map becomes a map holding only viewId. Otherwise the arguments
                // are copied, so the caller's map is left unchanged, insertion order is kept and
                // viewId replaces any key of the same name. Example: {position=5000} for view 7
                // becomes {position=5000, viewId=7}.
                if (arguments.isEmpty()) {
                    map = Collections.singletonMap("viewId", targetViewId);
                } else {
                    LinkedHashMap copy = new LinkedHashMap<>(arguments);
                    copy.put("viewId", targetViewId);
                    map = copy;
                }
                // No result handler is given, so replies from Flutter are ignored.
                methodChannel.invokeMethod(method, map, null);
                return;
        }
    }

    /**
     * Mode 0 constructor; the generation is kept in viewId and the URL in channel.
     */
    public ZapTask(int generation, LivePreviewFactory livePreviewFactory, String url, String channelName) {
        this.mode = 0;
        this.viewId = generation;
        this.factory = livePreviewFactory;
        this.channel = url;
        this.payload = channelName;
    }
}

package app.player;

import android.os.SystemClock;
import android.util.Log;

import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;

import kotlin.text.StringsKt;

/**
 * Mode 0 (factory-first constructor) is a one-shot check after a reload. Mode 1 is the periodic
 * stall check that reschedules itself. viewId holds the generation the task was made for, and a
 * run under any other generation does nothing.
 */
public final class PlaybackWatchdog implements Runnable {
    public final int mode;
    public final LivePreviewFactory factory;
    public final int viewId;

    public PlaybackWatchdog(int viewId, LivePreviewFactory livePreviewFactory) {
        this.mode = 1;
        this.viewId = viewId;
        this.factory = livePreviewFactory;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                LivePreviewFactory livePreviewFactory = this.factory;
                // The handle is cleared first so a new retry can be scheduled.
                livePreviewFactory.retryTask = null;
                if (this.viewId != livePreviewFactory.generation || livePreviewFactory.autoPlayAfterReload || livePreviewFactory.disposed || livePreviewFactory.stopped) {
                    return;
                }
                ExoPlayer exoPlayer = livePreviewFactory.player;
                // State 3 is ready. When ready without the first-frame callback, playback is
                // marked started and made audible, unless disposed or stopped.
                if (exoPlayer != null && exoPlayer.getPlaybackState() == 3) {
                    Log.i("VORTEX_ZAP", "SOFT_UNMUTE no first-frame yet id=" + livePreviewFactory.channelName);
                    livePreviewFactory.autoPlayAfterReload = true;
                    exoPlayer.setVolume((livePreviewFactory.disposed || livePreviewFactory.stopped) ? 0.0f : 1.0f);
                    Number number = livePreviewFactory.selectedViewId;
                    if (number != null) {
                        livePreviewFactory.postPlayerUpdate(number.intValue(), true, false, null);
                    }
                    PlayerPlatformView playerPlatformView = (PlayerPlatformView) livePreviewFactory.viewsById.get(livePreviewFactory.selectedViewId);
                    if (playerPlatformView != null) {
                        playerPlatformView.applySize(0, 0, livePreviewFactory.lowRamDevice);
                        return;
                    }
                    return;
                }
                return;
            default:
                LivePreviewFactory livePreviewFactory2 = this.factory;
                // The handle is cleared before any return so scheduleStallCheck can queue the next
                // tick.
                livePreviewFactory2.stallTask = null;
                int generation = livePreviewFactory2.generation;
                int expectedGeneration = this.viewId;
                if (expectedGeneration != generation) {
                    return;
                }
                long busyThresholdMs = livePreviewFactory2.stallThresholdMs;
                if (expectedGeneration != generation) {
                    return;
                }
                if (!StringsKt.isBlank(livePreviewFactory2.url) && !livePreviewFactory2.disposed && !livePreviewFactory2.stopped) {
                    ExoPlayer activePlayer = livePreviewFactory2.player;
                    if (activePlayer == null) {
                        // With no player yet, polling continues.
                        livePreviewFactory2.scheduleStallCheck();
                        return;
                    }
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    Integer num = livePreviewFactory2.selectedViewId;
                    int playbackState = activePlayer.getPlaybackState();
                    ExoPlaybackException playbackError = activePlayer.getPlayerError();
                    // State 2 is buffering. bufferedPositionMs holds the time buffering began,
                    // with 0 meaning not buffering. Example: began at 10000, now 16000, so 6000
                    // ms. Busy is reported at stallThresholdMs and a reload happens at
                    // networkTimeoutMs.
                    if (playbackState == 2) {
                        livePreviewFactory2.lastBufferedPositionMs = 0L;
                        if (livePreviewFactory2.bufferedPositionMs == 0) {
                            livePreviewFactory2.bufferedPositionMs = elapsedRealtime;
                        }
                        long bufferingMs = elapsedRealtime - livePreviewFactory2.bufferedPositionMs;
                        if (num != null && bufferingMs >= busyThresholdMs) {
                            livePreviewFactory2.postPlayerUpdate(num.intValue(), false, true, null);
                        }
                        if (bufferingMs >= livePreviewFactory2.networkTimeoutMs) {
                            livePreviewFactory2.reloadOnStall("buffering");
                            // The clock restarts so the reload waits a full timeout before
                            // repeating.
                            livePreviewFactory2.bufferedPositionMs = elapsedRealtime;
                        }
                    } else {
                        livePreviewFactory2.bufferedPositionMs = 0L;
                        // Healthy unless there is an error, an idle player that should play, or a ready player that does not advance
                        if (playbackError == null && (!activePlayer.getPlayWhenReady() || playbackState != 1 || StringsKt.isBlank(livePreviewFactory2.url)) && (!activePlayer.getPlayWhenReady() || activePlayer.isPlaying() || playbackState != 3)) {
                            livePreviewFactory2.lastBufferedPositionMs = 0L;
                        } else {
                            // lastBufferedPositionMs marks when the unhealthy state began, with 0
                            // meaning healthy.
                            if (livePreviewFactory2.lastBufferedPositionMs == 0) {
                                livePreviewFactory2.lastBufferedPositionMs = elapsedRealtime;
                            }
                            long stalledMs = elapsedRealtime - livePreviewFactory2.lastBufferedPositionMs;
                            if (num != null && stalledMs >= busyThresholdMs) {
                                livePreviewFactory2.postPlayerUpdate(num.intValue(), false, true, null);
                            }
                            // The reason reported puts error ahead of idle, and idle ahead of
                            // frozen.
                            if (stalledMs >= livePreviewFactory2.loadTimeoutMs) {
                                String str = "frozen";
                                if (playbackError != null) {
                                    str = "error";
                                } else if (playbackState == 1) {
                                    str = "idle";
                                }
                                livePreviewFactory2.reloadOnStall(str);
                                livePreviewFactory2.lastBufferedPositionMs = elapsedRealtime;
                            }
                        }
                    }
                    livePreviewFactory2.scheduleStallCheck();
                    return;
                }
                // With no URL, or after dispose or stop, both timers reset and no further tick is
                // scheduled.
                livePreviewFactory2.bufferedPositionMs = 0L;
                livePreviewFactory2.lastBufferedPositionMs = 0L;
                return;
        }
    }

    public PlaybackWatchdog(LivePreviewFactory livePreviewFactory, int viewId) {
        this.mode = 0;
        this.factory = livePreviewFactory;
        this.viewId = viewId;
    }
}

/*
 * Watches the playback of a LivePreviewFactory by reading and writing its fields: generation,
 * player, url, the disposed and stopped flags and two timestamps. The generation stored at
 * construction lets a later re-tune, which increments factory.generation, make tasks already
 * queued do nothing. Each run first clears the factory's handle to itself (retryTask or
 * stallTask). The periodic check reports busy through postPlayerUpdate, calls reloadOnStall once a
 * timeout passes, then calls scheduleStallCheck again while a URL is set and the factory is
 * neither disposed nor stopped.
 */
package app.player;

import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;

import kotlin.text.StringsKt;

/**
 * Mode 0 (factory-first constructor) is a one-shot check after a reload. Mode 1 is the periodic
 * stall check that reschedules itself. A run under any generation other than the one the task was
 * made for does nothing.
 */
public final class PlaybackWatchdog implements Runnable {
    public final int mode;
    public final LivePreviewFactory factory;
    /**
     * The factory generation when the task was made; each run compares it with the current value.
     */
    public final int generation;

    /**
     * The generation-first argument order is what selects mode 1, the periodic stall check.
     */
    public PlaybackWatchdog(int generation, LivePreviewFactory livePreviewFactory) {
        this.mode = 1;
        this.generation = generation;
        this.factory = livePreviewFactory;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Cleared before any check, so the factory stops holding this finished task
                // whatever the outcome.
                factory.retryTask = null;
                // autoPlayAfterReload already true means the first frame or an earlier check has
                // marked playback started, so there is nothing left to do.
                if (this.generation != factory.generation || factory.autoPlayAfterReload || factory.disposed || factory.stopped) {
                    return;
                }
                ExoPlayer exoPlayer = factory.player;
                // When ready without the first-frame callback, playback is marked started and made
                // audible, unless disposed or stopped.
                if (exoPlayer != null && exoPlayer.getPlaybackState() == Player.STATE_READY) {
                    Log.i("VORTEX_ZAP", "SOFT_UNMUTE no first-frame yet id=" + factory.channelName);
                    factory.autoPlayAfterReload = true;
                    exoPlayer.setVolume((factory.disposed || factory.stopped) ? 0.0f : 1.0f);
                    Integer selectedViewId = factory.selectedViewId;
                    if (selectedViewId != null) {
                        // Reports the selected view with ready true, busy false and no error.
                        factory.postPlayerUpdate(selectedViewId, true, false, null);
                    }
                    // Looked up even when selectedViewId is null; if no view is found, nothing is
                    // resized.
                    PlayerPlatformView playerPlatformView = factory.viewsById.get(factory.selectedViewId);
                    if (playerPlatformView != null) {
                        // Sizes of 0 make applySize take the view's own or its parent's size,
                        // deferring if neither is known; lowRamDevice decides whether the video
                        // surface is rebound.
                        playerPlatformView.applySize(0, 0, factory.lowRamDevice);
                        return;
                    }
                    return;
                }
                return;
            default:
                // Cleared first so the factory no longer references this finished run before a new
                // one is scheduled below.
                factory.stallTask = null;
                if (this.generation != factory.generation) {
                    return;
                }
                // Used as the busy-report threshold on both the buffering path and the unhealthy
                // path.
                long busyThresholdMs = factory.stallThresholdMs;
                // Only a non-blank URL on a live factory is watched; otherwise both timers are
                // reset below and no further check is scheduled.
                if (!StringsKt.isBlank(factory.url) && !factory.disposed && !factory.stopped) {
                    ExoPlayer activePlayer = factory.player;
                    if (activePlayer == null) {
                        // No player yet: keep polling without touching either timer.
                        factory.scheduleStallCheck();
                        return;
                    }
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    Integer selected = factory.selectedViewId;
                    int playbackState = activePlayer.getPlaybackState();
                    ExoPlaybackException playbackError = activePlayer.getPlayerError();
                    // bufferingSinceMs holds the time buffering began, with 0 meaning not
                    // buffering. Example: began at 10000, now 16000, so 6000 ms. Busy is reported
                    // at stallThresholdMs and a reload happens at networkTimeoutMs.
                    if (playbackState == Player.STATE_BUFFERING) {
                        // Buffering has its own timer, so the unhealthy timer restarts from zero.
                        factory.unhealthySinceMs = 0L;
                        if (factory.bufferingSinceMs == 0) {
                            factory.bufferingSinceMs = elapsedRealtime;
                        }
                        long bufferingMs = elapsedRealtime - factory.bufferingSinceMs;
                        if (selected != null && bufferingMs >= busyThresholdMs) {
                            factory.postPlayerUpdate(selected, false, true, null);
                        }
                        if (bufferingMs >= factory.networkTimeoutMs) {
                            factory.reloadOnStall("buffering");
                            // Restarting the timer means the next reload needs another full
                            // networkTimeoutMs of buffering.
                            factory.bufferingSinceMs = elapsedRealtime;
                        }
                    } else {
                        // Leaving buffering resets its timer, so a later buffering spell is
                        // measured from its own start.
                        factory.bufferingSinceMs = 0L;
                        // Healthy unless there is an error, an idle player that should play, or a ready player that does not advance
                        if (playbackError == null && (!activePlayer.getPlayWhenReady() || playbackState != Player.STATE_IDLE || StringsKt.isBlank(factory.url)) && (!activePlayer.getPlayWhenReady() || activePlayer.isPlaying() || playbackState != Player.STATE_READY)) {
                            // Any healthy check resets the timer, so time only builds up across
                            // checks that are all unhealthy.
                            factory.unhealthySinceMs = 0L;
                        } else {
                            // unhealthySinceMs marks when the unhealthy state began, with 0
                            // meaning healthy.
                            if (factory.unhealthySinceMs == 0) {
                                factory.unhealthySinceMs = elapsedRealtime;
                            }
                            long stalledMs = elapsedRealtime - factory.unhealthySinceMs;
                            if (selected != null && stalledMs >= busyThresholdMs) {
                                factory.postPlayerUpdate(selected, false, true, null);
                            }
                            // The reload here uses loadTimeoutMs. Example: unhealthy since 20000,
                            // now 32000, loadTimeoutMs 10000, so 12000 ≥ 10000 and a reload runs.
                            if (stalledMs >= factory.loadTimeoutMs) {
                                // An error wins over idle; if neither holds, the player is ready
                                // with playWhenReady set but not playing, which is reported as
                                // frozen.
                                String reason = "frozen";
                                if (playbackError != null) {
                                    reason = "error";
                                } else if (playbackState == Player.STATE_IDLE) {
                                    reason = "idle";
                                }
                                factory.reloadOnStall(reason);
                                // Restarting the timer spaces further reloads at least
                                // loadTimeoutMs apart.
                                factory.unhealthySinceMs = elapsedRealtime;
                            }
                        }
                    }
                    // Every path that reaches here, with or without a report or reload, schedules
                    // the next check.
                    factory.scheduleStallCheck();
                    return;
                }
                // Inactive factory: both timers are reset and this chain of checks ends.
                factory.bufferingSinceMs = 0L;
                factory.unhealthySinceMs = 0L;
                return;
        }
    }

    /**
     * The factory-first argument order is what selects mode 0, the one-shot check.
     */
    public PlaybackWatchdog(LivePreviewFactory livePreviewFactory, int generation) {
        this.mode = 0;
        this.factory = livePreviewFactory;
        this.generation = generation;
    }
}

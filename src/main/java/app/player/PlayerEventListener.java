/*
 * Turns media3 player callbacks into updates on a LivePreviewFactory. When the first frame shows
 * it resets the stall timers, cancels the zap timeout and retry, restores volume and resizes the
 * view; state changes arm the stall check or a retry; errors are reported and trigger a reload.
 * Apart from onIsPlayingChanged, each callback acts only while selectedViewId is set and reports
 * that view's state through postPlayerUpdate. The flags and timestamps it writes, such as
 * autoPlayAfterReload and bufferingSinceMs, are the same fields PlaybackWatchdog and ZapTask read
 * and reset.
 */
package app.player;

import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import kotlin.text.StringsKt;

/**
 * Listener on the live player. onRenderedFirstFrame, onPlaybackStateChanged and onPlayerError do
 * nothing while no view is selected.
 */
public final class PlayerEventListener implements Player.Listener {
    public final LivePreviewFactory controller;
    /**
     * The player whose events arrive here; volume and playWhenReady are read and set on this
     * instance rather than through controller.player.
     */
    public final ExoPlayer player;

    public PlayerEventListener(LivePreviewFactory livePreviewFactory, ExoPlayer exoPlayer) {
        this.controller = livePreviewFactory;
        this.player = exoPlayer;
    }

    /**
     * The first rendered frame is the point where a tune counts as successful: the timers and
     * pending timeouts are cleared, the zap time is logged, audio is restored, ready is reported
     * and the view is sized again.
     */
    @Override // Player.Listener
    public final void onRenderedFirstFrame() {
        boolean audible;
        LivePreviewFactory livePreviewFactory = this.controller;
        Integer selected = livePreviewFactory.selectedViewId;
        if (selected != null) {
            int viewId = selected;
            // Once set, later PlaybackWatchdog one-shot checks and READY events in
            // onPlaybackStateChanged skip their retry.
            livePreviewFactory.autoPlayAfterReload = true;
            // Zero in both timers means not buffering and healthy, so the stall watch started
            // below begins clean.
            livePreviewFactory.bufferingSinceMs = 0;
            livePreviewFactory.unhealthySinceMs = 0;
            livePreviewFactory.cancelZapTimeout();
            livePreviewFactory.cancelRetry();
            // playbackStartMs is zeroed after logging, so the zap time is logged once per start.
            if (livePreviewFactory.playbackStartMs > 0) {
                // Example: start at 50000, first frame at 51250, so ZAP_MS=1250 is logged.
                Log.i("VORTEX_ZAP", "ZAP_MS=" + (SystemClock.elapsedRealtime() - livePreviewFactory.playbackStartMs) + " label=" + livePreviewFactory.nowPlayingLabel + " lowRam=" + livePreviewFactory.lowRamDevice);
                livePreviewFactory.playbackStartMs = 0;
            }
            // Muted while disposed or stopped, so a frame arriving late makes no sound.
            if (livePreviewFactory.disposed || livePreviewFactory.stopped) {
                audible = false;
            } else {
                audible = true;
            }
            ExoPlayer exoPlayer = this.player;
            if (!audible) {
                exoPlayer.setVolume(0.0f);
            } else {
                exoPlayer.setVolume(1.0f);
            }
            // Reports the view as ready and not busy, with no error.
            livePreviewFactory.postPlayerUpdate(viewId, true, false, null);
            // In full screen the view is not resized here.
            if (!livePreviewFactory.fullScreen) {
                PlayerPlatformView playerPlatformView = livePreviewFactory.viewsById.get(selected);
                if (playerPlatformView != null) {
                    // The first pass sizes the view at once without rebinding; the pass 120 ms
                    // later repeats it and rebinds the texture surface only when lowRamDevice is
                    // true.
                    playerPlatformView.applySize(0, 0, false);
                    livePreviewFactory.mainHandler.postDelayed(() -> playerPlatformView.applySize(0, 0, livePreviewFactory.lowRamDevice), 120);
                }
            }
            // Starts the periodic stall watch now that playback has begun.
            livePreviewFactory.scheduleStallCheck();
        }
    }

    /**
     * Arms the check each state needs, then reports the state; ENDED arms nothing and is only
     * reported.
     */
    @Override // Player.Listener
    public final void onPlaybackStateChanged(int playbackState) {
        LivePreviewFactory livePreviewFactory = this.controller;
        Integer selected = livePreviewFactory.selectedViewId;
        if (selected != null) {
            int viewId = selected;
            if (playbackState != Player.STATE_IDLE) {
                if (playbackState != Player.STATE_BUFFERING) {
                    // READY before any first frame schedules a retry; once autoPlayAfterReload is
                    // set, ready is taken as already handled.
                    if (playbackState == Player.STATE_READY && !livePreviewFactory.autoPlayAfterReload) {
                        livePreviewFactory.scheduleRetry();
                    }
                } else {
                    livePreviewFactory.scheduleStallCheck();
                }
            } else {
                ExoPlayer exoPlayer = this.player;
                // An idle player that is meant to play with a URL set is watched; an idle player
                // with nothing to play is left alone.
                if (exoPlayer.getPlayWhenReady() && !StringsKt.isBlank(livePreviewFactory.url)) {
                    livePreviewFactory.scheduleStallCheck();
                }
            }
            // ready mirrors autoPlayAfterReload, so a READY before the first frame is still
            // reported as not ready; busy is true only while buffering. Example: BUFFERING with
            // autoPlayAfterReload false gives (viewId, false, true, null).
            livePreviewFactory.postPlayerUpdate(viewId, livePreviewFactory.autoPlayAfterReload, playbackState == Player.STATE_BUFFERING, null);
        }
    }

    /**
     * Schedules a stall check whenever playback stops while it should be playing and a URL is set;
     * unlike the other callbacks, it needs no selected view and reports nothing.
     */
    @Override // Player.Listener
    public final void onIsPlayingChanged(boolean isPlaying) {
        if (!isPlaying && this.player.getPlayWhenReady()) {
            LivePreviewFactory livePreviewFactory = this.controller;
            if (!StringsKt.isBlank(livePreviewFactory.url)) {
                livePreviewFactory.scheduleStallCheck();
            }
        }
    }

    /**
     * Reports the error for the selected view and then reloads. The text sent is the exception's
     * own message, or, when that is null, a name derived from the error code.
     */
    @Override // Player.Listener
    public final void onPlayerError(PlaybackException error) {
        String codeName;
        Integer selected = this.controller.selectedViewId;
        if (selected != null) {
            int viewId = selected;
            int errorCode = error.errorCode;
            String message = error.getMessage();
            // Only a null message is replaced by a name derived from the code.
            if (message == null) {
                // Maps the code to its constant name through a cascade of switches grouped by
                // range: negative codes, then 1000s, 2000s IO, 3000s parsing, 4000s decoding,
                // 5000s audio track, and finally DRM and video frame processing. Example: 2001
                // misses the first two switches and matches in the third, giving
                // ERROR_CODE_IO_NETWORK_CONNECTION_FAILED.
                switch (errorCode) {
                    case -110:
                        codeName = "ERROR_CODE_CONTENT_ALREADY_PLAYING";
                        break;
                    case -109:
                        codeName = "ERROR_CODE_END_OF_PLAYLIST";
                        break;
                    case -108:
                        codeName = "ERROR_CODE_SETUP_REQUIRED";
                        break;
                    case -107:
                        codeName = "ERROR_CODE_SKIP_LIMIT_REACHED";
                        break;
                    case -106:
                        codeName = "ERROR_CODE_NOT_AVAILABLE_IN_REGION";
                        break;
                    case -105:
                        codeName = "ERROR_CODE_PARENTAL_CONTROL_RESTRICTED";
                        break;
                    case -104:
                        codeName = "ERROR_CODE_CONCURRENT_STREAM_LIMIT";
                        break;
                    case -103:
                        codeName = "ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED";
                        break;
                    case -102:
                        codeName = "ERROR_CODE_AUTHENTICATION_EXPIRED";
                        break;
                    case -100:
                        codeName = "ERROR_CODE_DISCONNECTED";
                        break;
                    case -6:
                        codeName = "ERROR_CODE_NOT_SUPPORTED";
                        break;
                    case -4:
                        codeName = "ERROR_CODE_PERMISSION_DENIED";
                        break;
                    case -3:
                        codeName = "ERROR_CODE_BAD_VALUE";
                        break;
                    case -2:
                        codeName = "ERROR_CODE_INVALID_STATE";
                        break;
                    default:
                        switch (errorCode) {
                            case 1000:
                                codeName = "ERROR_CODE_UNSPECIFIED";
                                break;
                            case 1001:
                                codeName = "ERROR_CODE_REMOTE_ERROR";
                                break;
                            case 1002:
                                codeName = "ERROR_CODE_BEHIND_LIVE_WINDOW";
                                break;
                            case 1003:
                                codeName = "ERROR_CODE_TIMEOUT";
                                break;
                            case 1004:
                                codeName = "ERROR_CODE_FAILED_RUNTIME_CHECK";
                                break;
                            default:
                                switch (errorCode) {
                                    case 2000:
                                        codeName = "ERROR_CODE_IO_UNSPECIFIED";
                                        break;
                                    case 2001:
                                        codeName = "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED";
                                        break;
                                    case 2002:
                                        codeName = "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT";
                                        break;
                                    case 2003:
                                        codeName = "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE";
                                        break;
                                    case 2004:
                                        codeName = "ERROR_CODE_IO_BAD_HTTP_STATUS";
                                        break;
                                    case 2005:
                                        codeName = "ERROR_CODE_IO_FILE_NOT_FOUND";
                                        break;
                                    case 2006:
                                        codeName = "ERROR_CODE_IO_NO_PERMISSION";
                                        break;
                                    case 2007:
                                        codeName = "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED";
                                        break;
                                    case 2008:
                                        codeName = "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE";
                                        break;
                                    default:
                                        switch (errorCode) {
                                            case 3001:
                                                codeName = "ERROR_CODE_PARSING_CONTAINER_MALFORMED";
                                                break;
                                            case 3002:
                                                codeName = "ERROR_CODE_PARSING_MANIFEST_MALFORMED";
                                                break;
                                            case 3003:
                                                codeName = "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED";
                                                break;
                                            case 3004:
                                                codeName = "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED";
                                                break;
                                            default:
                                                switch (errorCode) {
                                                    case 4001:
                                                        codeName = "ERROR_CODE_DECODER_INIT_FAILED";
                                                        break;
                                                    case 4002:
                                                        codeName = "ERROR_CODE_DECODER_QUERY_FAILED";
                                                        break;
                                                    case 4003:
                                                        codeName = "ERROR_CODE_DECODING_FAILED";
                                                        break;
                                                    case 4004:
                                                        codeName = "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES";
                                                        break;
                                                    case 4005:
                                                        codeName = "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED";
                                                        break;
                                                    case 4006:
                                                        codeName = "ERROR_CODE_DECODING_RESOURCES_RECLAIMED";
                                                        break;
                                                    default:
                                                        switch (errorCode) {
                                                            case 5001:
                                                                codeName = "ERROR_CODE_AUDIO_TRACK_INIT_FAILED";
                                                                break;
                                                            case 5002:
                                                                codeName = "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED";
                                                                break;
                                                            case 5003:
                                                                codeName = "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED";
                                                                break;
                                                            case 5004:
                                                                codeName = "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED";
                                                                break;
                                                            default:
                                                                // DRM codes (6000 to 6008) and video frame
                                                                // processing codes (7000, 7001) share this last
                                                                // switch.
                                                                switch (errorCode) {
                                                                    case 6000:
                                                                        codeName = "ERROR_CODE_DRM_UNSPECIFIED";
                                                                        break;
                                                                    case 6001:
                                                                        codeName = "ERROR_CODE_DRM_SCHEME_UNSUPPORTED";
                                                                        break;
                                                                    case 6002:
                                                                        codeName = "ERROR_CODE_DRM_PROVISIONING_FAILED";
                                                                        break;
                                                                    case 6003:
                                                                        codeName = "ERROR_CODE_DRM_CONTENT_ERROR";
                                                                        break;
                                                                    case 6004:
                                                                        codeName = "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED";
                                                                        break;
                                                                    case 6005:
                                                                        codeName = "ERROR_CODE_DRM_DISALLOWED_OPERATION";
                                                                        break;
                                                                    case 6006:
                                                                        codeName = "ERROR_CODE_DRM_SYSTEM_ERROR";
                                                                        break;
                                                                    case 6007:
                                                                        codeName = "ERROR_CODE_DRM_DEVICE_REVOKED";
                                                                        break;
                                                                    case 6008:
                                                                        codeName = "ERROR_CODE_DRM_LICENSE_EXPIRED";
                                                                        break;
                                                                    case 7000:
                                                                        codeName = "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED";
                                                                        break;
                                                                    case 7001:
                                                                        codeName = "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED";
                                                                        break;
                                                                    default:
                                                                        // Any unmatched code of 1000000 or more is named
                                                                        // custom; every other unmatched code, such as -1, 0,
                                                                        // 1005 or 3000, is named invalid.
                                                                        if (errorCode >= 1000000) {
                                                                            codeName = "custom error code";
                                                                            break;
                                                                        } else {
                                                                            codeName = "invalid error code";
                                                                            break;
                                                                        }
                                                                }
                                                        }
                                                }
                                        }
                                }
                        }
                }
                // The derived name becomes the error text sent to Flutter.
                message = codeName;
            }
            // Reported as not ready and busy, carrying the message as the error.
            this.controller.postPlayerUpdate(viewId, false, true, message);
            // Posted to the main handler, so the reload runs after this callback has returned.
            this.controller.mainHandler.post(() -> this.controller.reloadOnStall("error"));
        }
    }
}

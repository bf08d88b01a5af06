package app.player;

import java.util.Collections;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;

/**
 * Forwards player callbacks to one VodPlayerView. Most events just re-emit the view's full state.
 */
public final class PlayerEventListener2 implements Player.Listener {
    public final VodPlayerView session;

    public PlayerEventListener2(VodPlayerView vodPlayerView) {
        this.session = vodPlayerView;
    }

    @Override
    public final void onVideoSizeChanged(VideoSize videoSize) {
        videoSize.getClass();
        this.session.emitState();
    }

    @Override
    public final void onPlayerError(PlaybackException playbackError) {
        playbackError.getClass();
        VodPlayerView vodPlayerView = this.session;
        // A null error message is replaced with "playback error", so the event always carries
        // text.
        vodPlayerView.eventEmitter.invoke(vodPlayerView.viewId, "error", Collections.singletonMap("message", playbackError.getMessage() != null ? playbackError.getMessage() : "playback error"));
    }

    @Override
    public final void onPlaybackStateChanged(int i) {
        this.session.emitState();
    }

    @Override
    public final void onTracksChanged(Tracks tracksInfo) {
        tracksInfo.getClass();
        VodPlayerView vodPlayerView = this.session;
        // The new track list is emitted before the state update.
        vodPlayerView.eventEmitter.invoke(vodPlayerView.viewId, "tracksChanged", Collections.singletonMap("tracks", vodPlayerView.getSubtitleTracks()));
        vodPlayerView.emitState();
    }

    @Override
    public final void onIsPlayingChanged(boolean z) {
        this.session.emitState();
    }
}

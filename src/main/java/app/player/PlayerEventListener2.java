/*
 * Relays Media3 player callbacks for one VodPlayerView to its emitter and state reporting. Changes
 * in video size, playback state and playing state each call emitState. A track change first sends
 * a tracksChanged event with the view's subtitle tracks and then calls emitState. A player error
 * sends an error event under the view's id.
 */
package app.player;

import java.util.Collections;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;

public final class PlayerEventListener2 implements Player.Listener {
    public final VodPlayerView view;

    public PlayerEventListener2(VodPlayerView view) {
        this.view = view;
    }

    @Override
    public final void onVideoSizeChanged(VideoSize videoSize) {
        this.view.emitState();
    }

    @Override
    public final void onPlayerError(PlaybackException playbackError) {
        // The exception message can be null, so "playback error" is sent instead and the event map
        // always holds a string.
        this.view.eventEmitter.invoke(this.view.viewId, "error", Collections.singletonMap("message", playbackError.getMessage() != null ? playbackError.getMessage() : "playback error"));
    }

    @Override
    public final void onPlaybackStateChanged(int playbackState) {
        this.view.emitState();
    }

    @Override
    public final void onTracksChanged(Tracks tracks) {
        this.view.eventEmitter.invoke(this.view.viewId, "tracksChanged", Collections.singletonMap("tracks", this.view.getSubtitleTracks()));
        this.view.emitState();
    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {
        this.view.emitState();
    }
}

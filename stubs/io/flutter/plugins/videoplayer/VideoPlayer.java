// Stand-in for the video_player plugin (io.flutter.plugins.videoplayer.VideoPlayer): one player of the plugin.
package io.flutter.plugins.videoplayer;

import androidx.media3.exoplayer.ExoPlayer;

public final class VideoPlayer {
    private final ExoPlayer exoPlayer;

    public VideoPlayer(ExoPlayer exoPlayer) {
        this.exoPlayer = exoPlayer;
    }

    public ExoPlayer getExoPlayer() {
        return exoPlayer;
    }
}

// Stand-in for the video_player plugin (io.flutter.plugins.videoplayer.VideoPlayerPlugin): "create" {uri} on
// its channel builds a media3 ExoPlayer for the uri, prepares and plays it, and answers its id.
package io.flutter.plugins.videoplayer;

import android.content.Context;
import android.util.LongSparseArray;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

public class VideoPlayerPlugin implements FlutterPlugin {
    public static final String CHANNEL = "flutter.io/videoPlayer";

    private final LongSparseArray<VideoPlayer> videoPlayers = new LongSparseArray<>();
    private long nextId;
    private Context context;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        new MethodChannel(binding.getBinaryMessenger(), CHANNEL).setMethodCallHandler((call, result) -> {
            if (!"create".equals(call.method)) {
                result.notImplemented();
                return;
            }
            String uri = call.argument("uri");
            if (uri == null) {
                result.error("bad_args", "Missing uri", null);
                return;
            }
            ExoPlayer player = new ExoPlayer.Builder(context).build();
            player.setMediaItem(MediaItem.fromUri(uri));
            player.prepare();
            // The plugin's own create does not start playback, since Dart calls play separately;
            // this stub prepares and plays at once.
            player.play();
            long id = nextId++;
            videoPlayers.put(id, new VideoPlayer(player));
            result.success(id);
        });
    }
}

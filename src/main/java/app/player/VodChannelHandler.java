package app.player;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import com.google.common.collect.ImmutableList;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Answers the vod_player method channel. Every call names its view by viewId; an unknown viewId
 * gets an error and any other method name gets notImplemented.
 */
public final class VodChannelHandler implements MethodChannel.MethodCallHandler {
    public final VodPlayerFactory factory;

    public VodChannelHandler(VodPlayerFactory factory) {
        this.factory = factory;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        switch (method) {
            case "load": case "play": case "pause": case "seekTo":
            case "selectSubtitle": case "getSubtitleTracks": case "getState":
                break;
            default:
                result.notImplemented();
                return;
        }
        // The codec may deliver viewId as Integer or Long; the views map is keyed by Integer.
        Number viewId = call.argument("viewId");
        VodPlayerView view = viewId != null ? this.factory.views.get(viewId.intValue()) : null;
        if (view == null) {
            result.error("no_view", "No VOD player for viewId " + viewId, null);
            return;
        }
        ExoPlayer player = view.player;
        switch (method) {
            case "load":
                player.setMediaItem(MediaItem.fromUri((String) call.argument("url")));
                player.prepare();
                result.success(null);
                return;
            case "play":
                player.play();
                result.success(null);
                return;
            case "pause":
                player.pause();
                result.success(null);
                return;
            case "seekTo":
                player.seekTo(((Number) call.argument("positionMs")).longValue());
                result.success(null);
                return;
            case "selectSubtitle":
                selectSubtitle(view, ((Number) call.argument("index")).intValue(), result);
                return;
            case "getSubtitleTracks":
                result.success(view.getSubtitleTracks());
                return;
            default:
                result.success(view.getPlayerState());
                return;
        }
    }

    /**
     * Index counts the tracks the way getSubtitleTracks lists them: text groups in order, timed
     * metadata skipped. -1 sets an empty text override, which keeps subtitles off even after
     * getSubtitleTracks re-enables the text type.
     */
    private static void selectSubtitle(VodPlayerView view, int index, MethodChannel.Result result) {
        ExoPlayer player = view.player;
        Tracks.Group textGroup = null;
        int track = -1;
        int listed = 0;
        search:
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_TEXT) continue;
            for (int t = 0; t < group.length; t++) {
                String mime = group.getTrackFormat(t).sampleMimeType;
                if (VodPlayerView.isTimedMetadata(mime != null ? mime : "")) continue;
                if (index < 0 || listed == index) {
                    textGroup = group;
                    track = t;
                    break search;
                }
                listed++;
            }
        }
        view.selectedSubtitleIndex = index;
        // With no such text track there is nothing to select or turn off.
        if (textGroup != null) {
            TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon();
            builder.setOverrideForType(new TrackSelectionOverride(textGroup.getMediaTrackGroup(),
                    index < 0 ? ImmutableList.<Integer>of() : ImmutableList.of(track)));
            player.setTrackSelectionParameters(builder.build());
        }
        result.success(null);
    }
}

package app.player;

import androidx.media3.common.Player;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;

import io.flutter.plugin.common.EventChannel;

import java.util.List;

/**
 * The listener TextTrackHandler attaches to the video_player ExoPlayer. On each cue change it sends
 * the cues' text, one line per cue, to the event sink and the cues to the subtitle view.
 */
public final class PlayerListener implements Player.Listener {
    public final TextTrackHandler handler;

    public PlayerListener(TextTrackHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onCues(CueGroup cueGroup) {
        List<Cue> cues = cueGroup.cues;
        StringBuilder text = new StringBuilder();
        for (Cue cue : cues) {
            if (cue.text != null) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(cue.text);
            }
        }
        String line = text.toString();
        handler.mainHandler.post(() -> {
            EventChannel.EventSink sink = handler.eventSink;
            if (sink != null) {
                sink.success(line);
            }
            SubtitleView2 view = handler.subtitleView;
            if (view != null) {
                view.view.setCues(cues);
            }
        });
    }
}

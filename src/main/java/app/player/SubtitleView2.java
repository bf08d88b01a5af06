/*
 * Wraps a media3 SubtitleView as a Flutter platform view. The one SubtitleView built in the
 * constructor is what getView returns, and dispose does nothing.
 */
package app.player;

import android.content.Context;
import android.view.View;

import androidx.media3.ui.SubtitleView;

import io.flutter.plugin.platform.PlatformView;

/**
 * Platform view showing the text-track cues; TextTrackHandler sets its cues.
 */
public final class SubtitleView2 implements PlatformView {
    public final SubtitleView view;

    public SubtitleView2(Context context) {
        this.view = new SubtitleView(context);
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void dispose() {
    }
}

package app.player;

import kotlin.Unit;

import androidx.media3.exoplayer.ExoPlayer;

import io.flutter.plugin.platform.PlatformViewFactory;
import kotlin.jvm.functions.Function0;

/**
 * Runs when a platform view goes away and removes it from the factory's map. For the live factory,
 * if it was the selected view, the selection is cleared and clearVideoSurface() is called on the
 * shared player first.
 */
public final class ViewCleanupTask implements Function0<Unit> {
    public final int mode;
    public final PlatformViewFactory factory;
    public final int viewId;

    public ViewCleanupTask(PlatformViewFactory factory, int viewId, int mode) {
        this.mode = mode;
        this.factory = factory;
        this.viewId = viewId;
    }

    @Override
    public final Unit invoke() {
        switch (this.mode) {
            case 0:
                LivePreviewFactory livePreviewFactory = (LivePreviewFactory) this.factory;
                Integer selected = livePreviewFactory.selectedViewId;
                int removedViewId = this.viewId;
                if (selected != null && selected == removedViewId) {
                    livePreviewFactory.selectedViewId = null;
                    ExoPlayer exoPlayer = livePreviewFactory.player;
                    if (exoPlayer != null) {
                        exoPlayer.clearVideoSurface();
                    }
                }
                livePreviewFactory.viewsById.remove(Integer.valueOf(removedViewId));
                return Unit.INSTANCE;
            default:
                ((VodPlayerFactory) this.factory).views.remove(Integer.valueOf(this.viewId));
                return Unit.INSTANCE;
        }
    }
}

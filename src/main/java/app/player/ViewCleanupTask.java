package app.player;

import kotlin.Unit;

import n0.c0_2;

import e5.a_2;

/**
 * Runs when a platform view goes away and removes it from the factory's map. For the live factory,
 * if it was the selected view, the selection is cleared and d() is called on the shared player
 * first.
 */
public final class ViewCleanupTask implements a_2 {
    public final int mode;
    public final io.flutter.plugin.platform.h_2 factory;
    public final int viewId;

    public ViewCleanupTask(io.flutter.plugin.platform.h_2 factory, int viewId, int mode) {
        this.mode = mode;
        this.factory = factory;
        this.viewId = viewId;
    }

    @Override
    public final Object f() {
        switch (this.mode) {
            case 0:
                LivePreviewFactory livePreviewFactory = (LivePreviewFactory) this.factory;
                Integer num = livePreviewFactory.selectedViewId;
                int removedViewId = this.viewId;
                if (num != null && num.intValue() == removedViewId) {
                    livePreviewFactory.selectedViewId = null;
                    c0_2 exoPlayer = livePreviewFactory.player;
                    if (exoPlayer != null) {
                        exoPlayer.d();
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

/*
 * Closes a retry loop with applySize: when the view had no usable size, applySize posts this task,
 * which passes the view's current width and height back in, and while both are still 1 or less
 * applySize posts it again.
 */
package app.player;

import android.view.View;

/**
 * Deferred work on a target object. Mode 0 re-applies a PlayerPlatformView's size once it has one.
 */
public final class DeferredViewTask implements Runnable {
    public final Object target;
    public final boolean flag;
    public final int mode;

    public DeferredViewTask(Object target, boolean flag, int mode) {
        this.mode = mode;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                PlayerPlatformView playerPlatformView = (PlayerPlatformView) this.target;
                View view = playerPlatformView.playerView;
                playerPlatformView.applySize(view.getWidth(), view.getHeight(), this.flag);
                return;
            default:
                return;
        }
    }
}

/*
 * Re-runs applySize(0, 0, false), sizing the view from its own or its parent's current size
 * without rebinding; setZoomed posts mode 0 at once and mode 1 after 32 ms.
 */
package app.player;

public final class PlayerLayoutTask implements Runnable {
    public final int mode;
    public final PlayerPlatformView view;

    public PlayerLayoutTask(int mode, PlayerPlatformView playerPlatformView) {
        this.mode = mode;
        this.view = playerPlatformView;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.view.applySize(0, 0, false);
                return;
            default:
                this.view.applySize(0, 0, false);
                return;
        }
    }
}

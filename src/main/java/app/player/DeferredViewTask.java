package app.player;

import android.view.View;

import i0.k0_2;

import j1.h0_2;

import n0.c0_2;
import n0.x_2;

/**
 * Deferred work on a target object. Mode 0 re-applies a PlayerPlatformView's size once it has one.
 * Any other mode updates a flag on the held player.
 */
public final class DeferredViewTask implements Runnable {
    public final Object target;
    public final boolean flag;
    public final int mode;

    public DeferredViewTask(Object obj, boolean flag, int mode) {
        this.mode = mode;
        this.target = obj;
        this.flag = flag;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        boolean flag = this.flag;
        Object obj = this.target;
        switch (mode) {
            case 0:
                PlayerPlatformView playerPlatformView = (PlayerPlatformView) obj;
                View view = playerPlatformView.playerView;
                playerPlatformView.applySize(view.getWidth(), view.getHeight(), flag);
                return;
            default:
                x_2 holder = ((h0_2) obj).b;
                String str = k0_2.a_3;
                c0_2 player = holder.a;
                // The value is written and event 23 is sent only on a change, so repeated runs
                // with the same flag post nothing.
                if (player.h0_3 != flag) {
                    player.h0_3 = flag;
                    player.n.e(23, new n0.t_2(1, flag));
                    return;
                }
                return;
        }
    }
}

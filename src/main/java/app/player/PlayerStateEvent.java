package app.player;

import h4.i_2;

import s4.b_2;

import t4.r_2;

/**
 * Sends a "state" call on the controller's channel with viewId, ready, busy and error. Error may
 * be null and is passed as is.
 */
public final class PlayerStateEvent implements Runnable {
    public final LivePreviewFactory controller;
    public final String error;
    public final boolean ready;
    public final boolean busy;
    public final int viewId;

    public PlayerStateEvent(LivePreviewFactory livePreviewFactory, int viewId, boolean ready, boolean busy, String error) {
        this.controller = livePreviewFactory;
        this.viewId = viewId;
        this.ready = ready;
        this.busy = busy;
        this.error = error;
    }

    @Override
    public final void run() {
        i_2 channel = this.controller.channel;
        Integer valueOf = Integer.valueOf(this.viewId);
        channel.a("state", r_2.R(new b_2("viewId", valueOf), new b_2("ready", Boolean.valueOf(this.ready)), new b_2("busy", Boolean.valueOf(this.busy)), new b_2("error", this.error)), null);
    }
}

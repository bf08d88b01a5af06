/*
 * Carries one snapshot of a view's playback state and, when run, sends it to Flutter as a "state"
 * method call whose map holds viewId, ready, busy and error, the last possibly null; no result
 * handler is passed, so any reply is dropped.
 */
package app.player;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;

import kotlin.collections.MapsKt;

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
        MethodChannel channel = this.controller.channel;
        channel.invokeMethod("state", MapsKt.mapOf(new Pair("viewId", this.viewId), new Pair("ready", this.ready), new Pair("busy", this.busy), new Pair("error", this.error)), null);
    }
}

/*
 * Creates one VodPlayerView for each Flutter platform view request and records it in views under
 * its view id. The constructor opens a single method channel and hands it a VodChannelHandler that
 * holds this factory. Each view gets an EventEmitter bound to this factory's emit method and a
 * ViewCleanupTask for the same id, which the view runs when it is disposed.
 */
package app.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.LinkedHashMap;

/**
 * Factory for creating VodPlayerView instances.
 * Owns the vod_player method channel and keeps the created views by view id.
 */
public final class VodPlayerFactory extends PlatformViewFactory {
    /**
     * Insertion ordered; a view id passed to create a second time replaces the earlier entry.
     */
    public final LinkedHashMap<Integer, VodPlayerView> views;
    public final MethodChannel channel;
    public final Handler handler;

    public VodPlayerFactory(Context context, BinaryMessenger messenger) {
        super(StandardMessageCodec.INSTANCE);
        // Bound to the main looper, so tasks that emitters post run on the UI thread, whatever
        // thread emits.
        this.handler = new Handler(Looper.getMainLooper());
        this.channel = new MethodChannel(messenger, "com.anoiptv/vod_player");
        this.views = new LinkedHashMap<>();

        this.channel.setMethodCallHandler(new VodChannelHandler(this));
    }

    @Override
    public final PlatformView create(Context context, int viewId, Object args) {
        EventEmitter eventEmitter = new EventEmitter(3, this, VodPlayerFactory.class, "emit", "emit(ILjava/lang/String;Ljava/util/Map;)V", 0, 0);
        ViewCleanupTask cleanupCallback = new ViewCleanupTask(this, viewId, 1);
        VodPlayerView playerView = new VodPlayerView(context, viewId, eventEmitter, cleanupCallback);
        this.views.put(viewId, playerView);
        return playerView;
    }
}

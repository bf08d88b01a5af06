package app.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import d1.b1_2;

import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.LinkedHashMap;

/**
 * Factory for creating VodPlayerView instances.
 * Owns the vod_player method channel and keeps the created views by view id.
 */
public final class VodPlayerFactory extends PlatformViewFactory {
    /**
     * Views are keyed by view id; creating a view with an id already present replaces the earlier
     * entry.
     */
    public final LinkedHashMap<Integer, VodPlayerView> views;
    public final h4.i_2 channel;
    public final Handler handler;

    public VodPlayerFactory(Context context, t0.t_2 messenger) {
        super(h4.q_2.a);
        // Events posted here run on the main thread whatever thread emits them.
        this.handler = new Handler(Looper.getMainLooper());
        this.channel = new h4.i_2(messenger, "com.anoiptv/vod_player");
        this.views = new LinkedHashMap<>();

        this.channel.b(new b1_2(16, this));
    }

    @Override
    public final PlatformView create(Context context, int viewId, Object args) {
        context.getClass();
        EventEmitter eventEmitter = new EventEmitter(3, this, VodPlayerFactory.class, "emit", "emit(ILjava/lang/String;Ljava/util/Map;)V", 0, 0);
        // The callback is given the view id, so dispose can refer back to this view's entry.
        ViewCallback cleanupCallback = new ViewCallback(this, viewId, 1);
        VodPlayerView playerView = new VodPlayerView(context, viewId, eventEmitter, cleanupCallback);
        this.views.put(viewId, playerView);
        return playerView;
    }
}

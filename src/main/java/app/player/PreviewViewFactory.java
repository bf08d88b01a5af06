/*
 * Platform-view factory that hands each view creation to one of the activity's player factories,
 * chosen by kind: 0 selects the live-preview factory and any other value the VOD factory.
 * ensureFactories runs before each lookup, and the view id and creation args, decoded by the
 * standard message codec, are passed through unchanged.
 */
package app.player;

import android.content.Context;

import com.anoiptv.anoiptv_flutter.MainActivity;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

public final class PreviewViewFactory extends PlatformViewFactory {
    public final int kind;
    public final MainActivity activity;

    public PreviewViewFactory(MainActivity mainActivity, int kind) {
        super(StandardMessageCodec.INSTANCE);
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final PlatformView create(Context context, int viewId, Object args) {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                // Factories are ensured first, so the field is set.
                mainActivity.ensureFactories();
                LivePreviewFactory livePreviewFactory = mainActivity.livePreviewFactory;
                return livePreviewFactory.create(context, viewId, args);
            default:
                // Same ensure-then-read order as the live branch; the factory is read from the
                // activity only after ensureFactories returns.
                mainActivity.ensureFactories();
                VodPlayerFactory vodPlayerFactory = mainActivity.vodPlayerFactory;
                return vodPlayerFactory.create(context, viewId, args);
        }
    }
}

package app.player;

import android.content.Context;

import com.anoiptv.anoiptv_flutter.MainActivity;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

/**
 * Builds platform views. kind 0 creates live preview views and any other value creates VOD player
 * views. Creation params use the standard codec.
 */
public final class PreviewViewFactory extends PlatformViewFactory {
    public final int kind;
    public final MainActivity activity;

    public PreviewViewFactory(MainActivity mainActivity, int kind) {
        super(StandardMessageCodec.INSTANCE);
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final PlatformView create(Context context, int i, Object obj) {
        int i2 = this.kind;
        MainActivity mainActivity = this.activity;
        switch (i2) {
            case 0:
                context.getClass();
                // Factories are ensured first. getClass then throws NullPointerException if the
                // field is still null.
                mainActivity.ensureFactories();
                LivePreviewFactory livePreviewFactory = mainActivity.livePreviewFactory;
                livePreviewFactory.getClass();
                return livePreviewFactory.create(context, i, obj);
            default:
                context.getClass();
                mainActivity.ensureFactories();
                VodPlayerFactory vodPlayerFactory = mainActivity.vodPlayerFactory;
                vodPlayerFactory.getClass();
                return vodPlayerFactory.create(context, i, obj);
        }
    }
}

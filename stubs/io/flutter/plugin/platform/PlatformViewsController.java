// Stand-in for Flutter's Android embedding (io.flutter.plugin.platform.PlatformViewsController): keeps the
// registered factories, creates a view when the Dart side asks for one and adds it to the activity's content.
package io.flutter.plugin.platform;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewsController {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();
    private final PlatformViewRegistry registry = (type, factory) -> {
        if (factories.containsKey(type)) {
            return false;
        }
        factories.put(type, factory);
        return true;
    };
    private Context context;
    private ViewGroup container;

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    /** The host's surface: created views become children of container. */
    public void attach(Context context, ViewGroup container) {
        this.context = context;
        this.container = container;
    }

    public PlatformView createView(String viewType, int viewId, Object args) {
        PlatformViewFactory factory = factories.get(viewType);
        if (factory == null) {
            throw new IllegalStateException("No platform view factory registered for " + viewType);
        }
        if (views.containsKey(viewId)) {
            throw new IllegalStateException("Platform view " + viewId + " already exists");
        }
        PlatformView view = factory.create(context, viewId, args);
        views.put(viewId, view);
        if (container != null && view.getView() != null) {
            // Flutter places platform views through its own FlutterView; this stub adds them full
            // size straight into the given container.
            container.addView(view.getView(), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return view;
    }

    public void disposeView(int viewId) {
        PlatformView view = views.remove(viewId);
        if (view == null) {
            throw new IllegalStateException("No platform view " + viewId);
        }
        if (container != null && view.getView() != null) {
            container.removeView(view.getView());
        }
        view.dispose();
    }
}

// Stand-in for Flutter's Android embedding (io.flutter.plugin.platform.PlatformViewRegistry).
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}

// Stand-in for Flutter's Android embedding (io.flutter.plugin.common.BinaryMessenger): values travel as
// plain Java values, with no byte encoding.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets the Android-side handler (a MethodCallHandler or a StreamHandler) for a channel. */
    void setMessageHandler(String channel, Object handler);

    /** Delivers what Android sends on a channel (a MethodCall or an event) to the Dart side. */
    void send(String channel, Object message);
}

// Stand-in for Flutter's Android embedding (io.flutter.embedding.engine.dart.DartExecutor): the messenger
// between Android and the Dart side. Dart-side calls reach the handler registered for their channel; what
// Android sends goes to the Dart side's receiver.
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    /** The Dart side: receives each MethodCall that Android sends on a channel. */
    public interface DartReceiver {
        void receive(String channel, Object message);
    }

    private final Map<String, Object> handlers = new HashMap<>();
    private DartReceiver dartReceiver;

    public void setDartReceiver(DartReceiver receiver) {
        this.dartReceiver = receiver;
    }

    @Override
    public void setMessageHandler(String channel, Object handler) {
        handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, Object message) {
        if (dartReceiver != null) {
            dartReceiver.receive(channel, message);
        }
    }

    /** A method call from the Dart side; a channel with no method handler answers notImplemented. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        Object handler = handlers.get(channel);
        if (handler instanceof MethodChannel.MethodCallHandler) {
            ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), result);
        } else {
            result.notImplemented();
        }
    }

    /** The Dart side starts listening on an event channel; its events go to events. */
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        Object handler = handlers.get(channel);
        if (!(handler instanceof EventChannel.StreamHandler)) {
            throw new IllegalStateException("No stream handler on " + channel);
        }
        ((EventChannel.StreamHandler) handler).onListen(arguments, events);
    }
}

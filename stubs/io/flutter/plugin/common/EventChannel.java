// Stand-in for Flutter's Android embedding (io.flutter.plugin.common.EventChannel).
package io.flutter.plugin.common;

public class EventChannel {
    public interface EventSink {
        /**
         * Only success exists here; Flutter's EventSink also has error and endOfStream.
         */
        void success(Object event);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler);
    }
}

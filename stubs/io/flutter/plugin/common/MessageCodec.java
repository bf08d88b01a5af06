// Stand-in for Flutter's Android embedding (io.flutter.plugin.common.MessageCodec).
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}

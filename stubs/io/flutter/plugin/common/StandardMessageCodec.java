// Stand-in for Flutter's Android embedding (io.flutter.plugin.common.StandardMessageCodec): the stand-in
// host passes values as they are, so the codec only names the standard value types.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}

/*
 * Turns a three-argument Kotlin function call into a post on the receiving factory's main-looper
 * handler. invoke reads its arguments as a view id, an event name and a payload map, then queues a
 * ZapTask carrying them and returns Unit at once.
 */
package app.player;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * Function reference to the factory's emit method; posts each event to the
 * main thread.
 */
public final class EventEmitter extends FunctionReferenceImpl implements Function3 {
    public EventEmitter(int arity, Object receiver, Class owner, String name, String signature, int flags, int version) {
        super(arity, receiver, owner, name, signature, flags);
    }

    @Override
    public final Object invoke(Object id, Object event, Object data) {
        int viewId = ((Number) id).intValue();
        String eventName = (String) event;
        Map<String, ? extends Object> payload = (Map) data;
        // The receiver must be a VodPlayerFactory; VodPlayerFactory.create binds itself, so the
        // cast holds for every emitter it builds.
        VodPlayerFactory factory = (VodPlayerFactory) this.receiver;
        factory.handler.post(new ZapTask(factory, eventName, payload, viewId));
        return Unit.INSTANCE;
    }
}

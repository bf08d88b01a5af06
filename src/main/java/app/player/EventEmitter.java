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
    public EventEmitter(int i, Object receiver, Class owner, String name, String signature, int flags, int version) {
        super(i, receiver, owner, name, signature, flags);
    }

    /**
     * Arguments are the view id, event name and payload. The call returns at once, and the event
     * is sent later on the main looper through the factory's handler.
     */
    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        int intValue = ((Number) obj).intValue();
        String eventName = (String) obj2;
        Map<String, ? extends Object> payload = (Map) obj3;
        VodPlayerFactory vodPlayerFactory = (VodPlayerFactory) this.receiver;
        vodPlayerFactory.handler.post(new ZapTask(vodPlayerFactory, eventName, payload, intValue));
        return Unit.INSTANCE;
    }
}

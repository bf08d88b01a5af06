package app.player;

import java.util.Map;

import kotlin.Unit;

/**
 * Function reference to the factory's emit method; posts each event to the
 * main thread.
 */
public final class EventEmitter extends f5.h_2 implements e5.q_2 {
    public EventEmitter(int i, Object receiver, Class owner, String name, String signature, int flags, int version) {
        super(i, receiver, owner, name, signature, flags, version);
    }

    /**
     * Arguments are the view id, event name and payload. The call returns at once, and the event
     * is sent later on the main looper through the factory's handler.
     */
    @Override
    public final Object d(Object obj, Object obj2, Object obj3) {
        int intValue = ((Number) obj).intValue();
        String eventName = (String) obj2;
        Map<String, ? extends Object> payload = (Map) obj3;
        VodPlayerFactory vodPlayerFactory = (VodPlayerFactory) this.j;
        vodPlayerFactory.handler.post(new ZapTask(vodPlayerFactory, eventName, payload, intValue));
        return Unit.INSTANCE;
    }
}

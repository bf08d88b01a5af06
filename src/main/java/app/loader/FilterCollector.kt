package app.loader

import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

// Flow collector with three behaviours chosen by [type]: 0 emits the stored value of a preference key (or the default
// of its PageScope), 1 drops values until the predicate first fails, 2 emits in the given coroutine context
class FilterCollector : FlowCollector<Any?> {
    val type: Int
    val target: Any?
    val state: Any?
    val extra: Any?

    constructor(to: FlowCollector<Any?>, key: d0.c_2, settings: PageScope) {
        this.type = 0
        this.target = to
        this.state = key
        this.extra = settings
    }

    /**
     * In type 1, matched only ever goes from false to true. After the first value the predicate
     * rejects, every later value passes through without calling it.
     */
    constructor(matched: Ref.BooleanRef, to: FlowCollector<Any?>, predicate: a0.u_2) {
        this.type = 1
        this.target = to
        this.state = matched
        this.extra = predicate
    }

    constructor(to: FlowCollector<Any?>, ctx: CoroutineContext) {
        this.type = 2
        this.target = ctx
        this.state = p5.a_2.k(ctx)
        this.extra = a0.f_2(to, null, 8)
    }

    override suspend fun emit(value: Any?) {
        when(type) {
            0 -> {
                // In type 0 every emitted value must be a d0.a_2, or the cast throws
                // ClassCastException.
                val stored = (value as d0.a_2).c(state as d0.c_2)
                val defaultValue = (extra as PageScope).defaultValue

                (target as FlowCollector<Any?>).emit(SettingsStore.orDefault(stored, defaultValue))
            }
            1 -> {
                val matched = (state as Ref.BooleanRef)
                if (matched.element) {
                    (target as FlowCollector<Any?>).emit(value)
                    return
                }

                // A true result drops the value. The first false result emits that value and ends
                // filtering.
                val dropped = (extra as a0.u_2).e(value) as Boolean
                if (!dropped) {
                    matched.element = true
                    (target as FlowCollector<Any?>).emit(value)
                }
            }
            else -> o5.g_2.b(target as CoroutineContext, value, state, extra)
        }
    }
}

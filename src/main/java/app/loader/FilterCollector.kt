@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.loader

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.withContextUndispatched
import kotlinx.coroutines.internal.threadContextElements
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

// Flow collector with three behaviours chosen by [type]: 0 emits the stored value of a preference key (or the default
// of its PageScope), 1 drops values until the predicate first fails, 2 emits in the given coroutine context
class FilterCollector : FlowCollector<Any?> {
    val type: Int
    val target: Any?
    val state: Any?
    val extra: Any?

    constructor(to: FlowCollector<Any?>, key: Preferences.Key<*>, settings: PageScope) {
        this.type = 0
        this.target = to
        this.state = key
        this.extra = settings
    }

    /**
     * In type 1, matched only ever goes from false to true. After the first value the predicate
     * rejects, every later value passes through without calling it.
     */
    constructor(matched: Ref.BooleanRef, to: FlowCollector<Any?>, predicate: suspend (Any?) -> Boolean) {
        this.type = 1
        this.target = to
        this.state = matched
        this.extra = predicate
    }

    constructor(to: FlowCollector<Any?>, ctx: CoroutineContext) {
        this.type = 2
        this.target = ctx
        this.state = threadContextElements(ctx)
        val emitRef: suspend (Any?) -> Unit = { to.emit(it) }
        this.extra = emitRef
    }

    override suspend fun emit(value: Any?) {
        when(type) {
            0 -> {
                // In type 0 every emitted value must be a Preferences, or the cast throws
                // ClassCastException.
                val stored = (value as Preferences)[state as Preferences.Key<Any?>]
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
                val dropped = (extra as suspend (Any?) -> Boolean)(value)
                if (!dropped) {
                    matched.element = true
                    (target as FlowCollector<Any?>).emit(value)
                }
            }
            else -> withContextUndispatched(target as CoroutineContext, value, state!!, extra as suspend (Any?) -> Unit)
        }
    }
}

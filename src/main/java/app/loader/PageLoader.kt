@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.loader

import app.flows.SettingsFlow
import androidx.datastore.preferences.core.Preferences
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

// Suspending lambda (CoroutineScope) -> value: reads the data store of [settings] once through a flow over the
// preference [key]; [kind] picks which flow is read
class PageLoader(
    val key: String,
    val settings: PageScope,
    completion: Continuation<Any?>?,
    val kind: Int
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Any?>, Any?> {

    // 0 before the first run, 1 while waiting for the value of the flow
    var label = 0

    /**
     * Label 0 is the first run and 1 is the resume with the flow's value. Any other label means
     * the lambda was resumed without being invoked.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            // Rethrows a failure passed in before the first run, so the flow is never built.
            0 -> result.getOrThrow()
            // The flow's value, or its exception, becomes the result of the whole lambda.
            1 -> return result.getOrThrow()
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        // preference key for the requested setting
        val preferenceKey = Preferences.Key<Any?>(key)
        // data flow of the settings data store
        val data = SettingsStore.dataStore(settings.context).data

        // Kinds 0, 2 and any other value all build a PreferenceFlow, with mode 0, 1 and 2
        // respectively. Only kind 1 builds a SettingsFlow.
        val flow = when(kind) {
            0 -> PreferenceFlow(data, preferenceKey, 0)
            1 -> SettingsFlow(data, preferenceKey, settings, 10)
            2 -> PreferenceFlow(data, preferenceKey, 1)
            else -> PreferenceFlow(data, preferenceKey, 2)
        }

        // Must be set before the call below, because a later resume re-enters invokeSuspend and
        // has to take branch 1.
        label = 1
        // Returns COROUTINE_SUSPENDED if the read suspends, otherwise the value directly.
        return suspend { flow.first() }.startCoroutineUninterceptedOrReturn(this)
    }

    /**
     * A fresh instance starts at label 0, so repeated invocations do not share state.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        PageLoader(key, settings, completion as Continuation<Any?>, kind)

    override fun invoke(scope: CoroutineScope, completion: Continuation<Any?>): Any? =
        (create(scope, completion) as PageLoader).invokeSuspend(Result.success(Unit))
}

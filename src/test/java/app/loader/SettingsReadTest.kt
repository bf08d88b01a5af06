/*
 * Checks how PageLoader reads a DataStore preference through SettingsStore, and how
 * FilterCollector passes flow values on. Preferences are written with edit inside runBlocking.
 * Each loader is cast to a suspend block and run by runBlocking, so every read is a new pass over
 * the store.
 */
package app.loader

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.Ref

@RunWith(RobolectricTestRunner::class)
class SettingsReadTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * edit suspends, so runBlocking makes each write finish before the next read.
     */
    private fun store(name: String, value: String) = runBlocking {
        SettingsStore.dataStore(context).edit { it[stringPreferencesKey(name)] = value }
    }

    /**
     * The unchecked cast lets runBlocking run the loader itself as its block, so the loader's
     * result is the block's result.
     */
    @Suppress("UNCHECKED_CAST")
    private fun read(loader: PageLoader) =
        runBlocking(EmptyCoroutineContext, loader as suspend CoroutineScope.() -> Any?)

    private fun read(key: String, default: Any?, kind: Int) = read(PageLoader(key, PageScope(context, default), null, kind))

    @Test
    fun kind1ReadsTheStoredValue() {
        store("t6.theme", "dark")
        assertEquals("dark", read("t6.theme", "light", 1))
    }

    @Test
    fun otherKindsReadTheStoredValueAndOnlyKind1FallsBackToTheDefault() {
        runBlocking { SettingsStore.dataStore(context).edit { it[intPreferencesKey("t6.size")] = 7 } }
        // The key "t6.size" holds the int 7, and kinds 0, 2 and 3 each return 7 rather than the
        // default 1.
        assertEquals(listOf(7, 7, 7), listOf(0, 2, 3).map { read("t6.size", 1, it) })
        // With no stored value, only kind 1 yields the default "def"; kinds 0, 2 and 3 give null.
        assertEquals(listOf(null, "def", null, null), (0..3).map { read("t6.none", "def", it) })
    }

    @Test
    fun oneLoaderReadsAfreshOnEachCall() {
        // One instance reads twice: first the default "en", then "hr" after the write, so no value
        // is kept between runs.
        val loader = PageLoader("t6.lang", PageScope(context, "en"), null, 1)
        assertEquals("en", read(loader))
        store("t6.lang", "hr")
        assertEquals("hr", read(loader))
    }

    @Test
    fun type1DropsValuesUntilThePredicateFirstFailsThenPassesAll() = runBlocking {
        val asked = mutableListOf<Any?>()
        val out = flow<Any?> {
            // The predicate sees 1, 2 and 5 and is not asked again once 5 fails. The later 1
            // therefore passes, and the output is 5, 1, 6.
            flowOf(1, 2, 5, 1, 6).collect(FilterCollector(Ref.BooleanRef(), this) { asked += it; (it as Int) < 3 })
        }.toList()
        assertEquals(listOf(5, 1, 6), out)
        assertEquals(listOf(1, 2, 5), asked)
    }

    @Test
    fun type2EmitsInTheGivenContext() {
        val local = ThreadLocal<String>()
        val seen = mutableListOf<Any?>()
        runBlocking(CoroutineName("outer")) {
            val to = FlowCollector<Any?> { seen.addAll(listOf(it, local.get(), currentCoroutineContext()[CoroutineName]?.name)) }
            // During emit, the downstream sees the name "inner" and the thread-local value "in".
            // After emit returns, the thread-local reads null again and the name is back to
            // "outer".
            FilterCollector(to, coroutineContext + CoroutineName("inner") + local.asContextElement("in")).emit(1)
            seen.addAll(listOf(local.get(), currentCoroutineContext()[CoroutineName]?.name))
        }
        assertEquals(listOf(1, "in", "inner", null, "outer"), seen)
    }
}

package app.loader

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Flow of the value at [key] in each Preferences of [data]; modes 0, 1 and 2 all read the same way
class PreferenceFlow(val data: Flow<Preferences>, val key: Preferences.Key<Any?>, val mode: Int) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        data.collect { collector.emit(it[key]) }
    }
}

package app.flows

import androidx.datastore.preferences.core.Preferences
import app.loader.FilterCollector
import app.loader.PageScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Flow of the value at [key] in each Preferences of [data], or the default of [scope] when none is stored
class SettingsFlow(val data: Flow<Preferences>, val key: Preferences.Key<Any?>, val scope: PageScope, val id: Int) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        data.collect(FilterCollector(collector, key, scope))
    }
}

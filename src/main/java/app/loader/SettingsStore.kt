package app.loader

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File

// The app's settings: one preferences data store for the whole process, kept in the app's files dir
object SettingsStore {
    private var store: DataStore<Preferences>? = null

    @Synchronized
    fun dataStore(context: Context): DataStore<Preferences> {
        var current = store
        if (current == null) {
            val file = File(context.filesDir, "settings.preferences_pb")
            current = PreferenceDataStoreFactory.create { file }
            store = current
        }
        return current
    }

    // The stored value, or [default] when nothing is stored
    fun orDefault(stored: Any?, default: Any?): Any? = stored ?: default
}

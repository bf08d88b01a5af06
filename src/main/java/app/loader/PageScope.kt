package app.loader

import android.content.Context

// What a settings read needs: the context that finds the data store, and the value to use when none is stored
class PageScope(val context: Context, val defaultValue: Any?)

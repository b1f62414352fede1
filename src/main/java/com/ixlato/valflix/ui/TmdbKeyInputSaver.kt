package com.ixlato.valflix.ui

import com.ixlato.valflix.core.Prefs

/** Stores the entered TMDb key and drops cached UI data. */
internal class TmdbKeyInputSaver(private val prefs: Prefs) {
    suspend fun save(value: String): String? {
        // Clears cached UI data once the new key is stored; always returns null.
        prefs.set("api.tmdb", value); UiCache.clear(); return null
    }
}

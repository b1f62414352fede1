package com.ixlato.valflix.ui

import com.ixlato.valflix.tmdb.Shelf
import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide in-memory cache of screen shelves. Each entry keeps the
 * time it was stored and is treated as stale once older than maxAgeMs.
 */
object UiCache {
    private val shelves = ConcurrentHashMap<String, Pair<Long, List<Shelf>>>()

    fun get(key: String, maxAgeMs: Long = 10 * 60_000L): List<Shelf>? {
        val hit = shelves[key] ?: return null
        // An entry exactly maxAgeMs old counts as stale. Stale entries are ignored here, not
        // removed.
        return if (System.currentTimeMillis() - hit.first < maxAgeMs) hit.second else null
    }

    fun put(key: String, value: List<Shelf>) {
        // Overwrites any earlier entry and restarts its age.
        shelves[key] = System.currentTimeMillis() to value
    }

    fun clear() { shelves.clear() }

    /** Drops every entry whose key starts with [prefix]. */
    fun clearPrefix(prefix: String) {
        // Removing through the key view also removes the entries from the map.
        shelves.keys.removeAll { it.startsWith(prefix) }
    }
}

/*
 * The last list entry is the current screen; pushing a screen whose key matches it does nothing.
 */
package com.ixlato.valflix.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixlato.valflix.tmdb.MediaItem

// A tiny history stack.
class Nav(private val stack: SnapshotStateList<Screen>) {
    fun push(screen: Screen) { if (stack.lastOrNull()?.key != screen.key) stack.add(screen) }
    /**
     * The first entry is never removed, so back on one screen does nothing.
     */
    fun back() { if (stack.size > 1) stack.removeAt(stack.lastIndex) }
    fun open(item: MediaItem) = push(Screen.Detail(item.type, item.id))
}

/*
 * Callable that stores each Boolean it receives in the shared firstOnPage map under the shelf's
 * title.
 */
package com.ixlato.valflix.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.ixlato.valflix.tmdb.Shelf

private class FirstOnPageSetter(
    private val firstOnPage: SnapshotStateMap<String, Boolean>,
    private val shelf: Shelf,
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) { firstOnPage[shelf.title] = v }
}

package com.ixlato.valflix.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.ixlato.valflix.AppGraph
import com.ixlato.valflix.core.Prefs
import kotlinx.coroutines.CoroutineScope

/**
 * Adapts settingsList to a plain (Any?) -> Any function type, holding every value it needs.
 */
internal class SettingsTabListLambda(
    private val index: Int,
    private val graph: AppGraph,
    private val map: SnapshotStateMap<*, *>,
    private val function: (SettingsDialog) -> Unit,
    private val layout: Layout,
    private val prefs: Prefs,
    private val scope: CoroutineScope,
    private val context: Context,
) : (Any?) -> Any {
    /**
     * Assumes the argument is always a LazyListScope; anything else throws ClassCastException.
     */
    override fun invoke(p1: Any?): Any =
        settingsList(index, graph, map, function, layout, prefs, scope, context, p1 as LazyListScope)
}

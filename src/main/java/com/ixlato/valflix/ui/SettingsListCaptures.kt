package com.ixlato.valflix.ui

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.ixlato.valflix.AppGraph
import com.ixlato.valflix.core.Prefs
import kotlinx.coroutines.CoroutineScope

/** Holds every value that the settings list's LazyColumn content captures. */
internal class SettingsListCaptures(
    private val index: Int,
    private val graph: AppGraph,
    private val statuses: SnapshotStateMap<*, *>,
    private val open: (SettingsDialog) -> Unit,
    private val layout: Layout,
    private val prefs: Prefs,
    private val scope: CoroutineScope,
    private val context: Context,
)

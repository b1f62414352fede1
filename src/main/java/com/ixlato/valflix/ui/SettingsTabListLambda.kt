package com.ixlato.valflix.ui

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.ixlato.valflix.AppGraph
import com.ixlato.valflix.core.Prefs
import kotlinx.coroutines.CoroutineScope

/**
 * Every value that SettingsList's LazyColumn content (SettingsTab.kt) captures. That content is a
 * lambda, not a settingsList function, so there is nothing here to adapt or invoke.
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
)

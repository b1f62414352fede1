/*
 * Settings row that starts a manual update check in the given coroutine scope, labelled
 * "Checking…" while the shared boolean state is true.
 */
package com.ixlato.valflix.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.ixlato.valflix.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.UpdateRow(scope: CoroutineScope, graph: AppGraph, open: (SettingsDialog) -> Unit, context: Context) {
    // The state object itself, not just its value, is handed to UpdateCheck.
    val checkingState = remember { mutableStateOf(false) }
    val checking by checkingState
    val status = if (checking) "Checking…" else ""
    val onClick = remember(scope, graph, open, context) {
        {
            // checking is a delegated state read, so the remembered lambda sees the latest value
            // on each tap, and no second check starts while it is true. The row never writes the
            // flag itself; only UpdateCheck receives the state object.
            if (!checking) {
                scope.launch { UpdateCheck(open, context, checkingState, graph)() }
            }
        }
    }
    SettingRow("Check for updates", status, "ValFlix also checks by itself each time it starts", onClick)
}

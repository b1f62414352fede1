package com.ixlato.valflix.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.ixlato.valflix.graph

/** The update check at start: shows the update dialog when a newer build exists, else nothing. */
@Composable
fun UpdatePrompt() {
    val graph = LocalContext.current.graph
    var found by remember { mutableStateOf(false) }
    // A failed check is as silent as finding nothing.
    LaunchedEffect(Unit) { found = runCatching { graph.updater.check(false) }.getOrNull() != null }
    if (found) UpdateDialog(onDismiss = { found = false })
}

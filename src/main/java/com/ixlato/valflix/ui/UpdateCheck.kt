package com.ixlato.valflix.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.ixlato.valflix.AppGraph

/** Checks for an update; opens the update dialog if one is found, otherwise shows a toast. */
internal class UpdateCheck(private val open: (SettingsDialog) -> Unit, private val context: Context, private val checking: MutableState<Boolean>, private val graph: AppGraph) {
    suspend operator fun invoke() {
        checking.value = true
        // runCatching turns a thrown error into null, so checking is still reset and a failed
        // check shows the latest-version toast.
        val found = runCatching { graph.updater.check(true) }.getOrNull()
        checking.value = false
        if (found != null) open(SettingsDialog.Update)
        else Toast.makeText(context, "You're on the latest version (0.1.45).", Toast.LENGTH_SHORT).show()
    }
}

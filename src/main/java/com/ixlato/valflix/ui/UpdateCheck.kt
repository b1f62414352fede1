package com.ixlato.valflix.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.ixlato.valflix.AppGraph
import com.ixlato.valflix.update.Updater

/** Checks for an update; opens the update dialog if one is found, otherwise shows a toast. */
internal class UpdateCheck(private val open: (SettingsDialog) -> Unit, private val context: Context, private val checking: MutableState<Boolean>, private val graph: AppGraph) {
    suspend operator fun invoke() {
        checking.value = true
        // runCatching keeps a failed check from skipping the reset of checking; the failure gets
        // its own toast.
        val result = runCatching { graph.updater.check(true) }
        checking.value = false
        if (result.getOrNull() != null) open(SettingsDialog.Update)
        else if (result.isFailure) Toast.makeText(context, "Couldn't check for updates.", Toast.LENGTH_SHORT).show()
        else Toast.makeText(context, "You're on the latest version (${Updater.CURRENT}).", Toast.LENGTH_SHORT).show()
    }
}

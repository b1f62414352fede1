/*
 * Shows how many rows a section shows; clicking asks the caller to open that section's editor.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixlato.valflix.AppGraph

/** One "Rows" entry per section, each opening that section's editor. */
@Composable
internal fun LazyItemScope.RowsRow(graph: AppGraph, section: Section, open: (SettingsDialog) -> Unit) {
    // Each layout pair whose second value is true counts as shown.
    val shown = Rows.layout(graph, section).count { it.second }
    SettingRow("${section.label} rows", "$shown shown", "Choose which rows ${section.label} shows and their order") {
        open(SettingsDialog.RowsEditor(section))
    }
}

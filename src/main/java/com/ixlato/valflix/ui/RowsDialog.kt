/*
 * Edits one section's row layout on a working list of (row id, shown) pairs taken from
 * Rows.layout. Each row toggles or moves within that list only, and Rows.save writes it to
 * graph.prefs when Save is pressed. Reset writes the default through Rows.reset, and Cancel or
 * dismissal drops every edit.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixlato.valflix.graph

/**
 * The rows one section shows and their order: selecting a row shows or hides it, Up and Down
 * move it. Nothing is stored until Save; Reset goes back to the default layout.
 */
@Composable
fun RowsDialog(section: Section, onDismiss: () -> Unit) {
    val graph = LocalContext.current.graph
    val layout = LocalLayout.current
    // remember keeps the working copy across recompositions, and the snapshot list recomposes the
    // column whenever an entry is replaced or moved.
    val rows = remember { Rows.layout(graph, section).toMutableStateList() }
    val save = remember { FocusRequester() }
    // A move past either end does nothing: Up on index 0 targets -1, which is outside the indices.
    // Otherwise the entries swap, e.g. [a, b, c] with move(1, 0) becomes [b, a, c].
    fun move(from: Int, to: Int) { if (to in rows.indices) rows.add(to, rows.removeAt(from)) }

    VfDialog(onDismiss = onDismiss) {
        Text("${section.label} rows", color = VF.text, fontSize = layout.pageTitle * 0.85f, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        // The list is capped at 55% of the screen height and scrolls beyond that.
        LazyColumn(
            Modifier.fillMaxWidth().heightIn(max = layout.screenH * 0.55f),
            contentPadding = PaddingValues(4.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Keyed by row id, so an entry keeps its identity and focus when Up or Down moves it.
            itemsIndexed(rows, key = { _, r -> r.first }) { i, (id, on) ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(Modifier.weight(1f)) {
                        // Selecting replaces the pair at i with its flag flipped.
                        SettingRow(Rows.title(graph, id, section), if (on) "Shown" else "Hidden", Rows.note(id)) { rows[i] = id to !on }
                    }
                    PillButton("Up", onClick = { move(i, i - 1) })
                    PillButton("Down", onClick = { move(i, i + 1) })
                }
            }
        }
        Spacer(Modifier.height(20.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Save stores a plain copy of the working list, then closes.
            PillButton("Save", requester = save, primary = true, onClick = { Rows.save(graph.prefs, section, rows.toList()); onDismiss() })
            // Reset writes the default at once, discarding any unsaved edits.
            PillButton("Reset", onClick = { Rows.reset(graph.prefs, section); onDismiss() })
            PillButton("Cancel", onClick = onDismiss)
        }
        RequestFocusOnce(save)
    }
}

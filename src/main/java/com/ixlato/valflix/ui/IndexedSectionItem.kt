/*
 * Draws the section chip for one list index, marking it selected when the index equals the shared
 * section state.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

private class IndexedSectionItem(
    private val items: List<String>,
    private val sectionState: MutableIntState,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val title = items[i]

            // Tapping stores i, so the tapped chip becomes the selected one.
            SectionChip(title, i == sectionState.intValue) { sectionState.intValue = i }
    }
}

/*
 * Shows the source at a given index as a SourceRow with the scrape's debrid names, and tapping
 * that row passes its source to onPlay.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import com.ixlato.valflix.scrape.ScrapeResult
import com.ixlato.valflix.scrape.Source

class SourceListItemContent(private val items: List<Source>, private val result: ScrapeResult, private val firstFocus: FocusRequester?, private val onPlay: (Source) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items.
        val source = items[index]
        // Only the first row takes the initial focus.
        SourceRow(source, result.debridNames, if (index == 0) firstFocus else null, { onPlay(source) })
    }
}

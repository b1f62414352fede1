/*
 * Emits a source's badges inside a flow row: one pack badge for "season" or "show", then its first
 * six tags.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.ixlato.valflix.scrape.Source

/** Read-only source facts. */
internal class SourceRowBadges(private val source: Source) {
    @Composable
    fun FlowRowScope.Badges() {
        if (source.pack == "season") {
            Badge("SEASON PACK")
        }
        if (source.pack == "show") {
            Badge("SHOW PACK")
        }
        // Tags after the sixth are not shown.
        source.tags.take(6).forEach { tag -> Badge(tag) }
    }
}

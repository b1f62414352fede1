/*
 * Lays out the episodes as a horizontal row of cards. Each card shows the watched mark that
 * graph.watch returns for the show id, season and episode number. Every card gets the same
 * askResume state and passes it to startPlayback on click.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.ixlato.valflix.AppGraph
import com.ixlato.valflix.accounts.WatchMark
import com.ixlato.valflix.tmdb.Details
import com.ixlato.valflix.tmdb.Episode
import com.ixlato.valflix.tmdb.MediaItem

// The selected season's episodes as a row of cards; picking one plays or resumes it.
@Composable
fun LazyItemScope.EpisodeRow(
    layout: Layout,
    graph: AppGraph,
    item: MediaItem,
    nav: Nav,
    details: Details,
    episodes: List<Episode>,
    askResume: MutableState<Pair<Episode?, ResumePoint>?>,
) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = layout.edge, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(layout.gap)
    ) {
        // The list element is ignored here and EpisodeItemContent reads it again by index from the
        // same list. No key is given, so cards are tracked by position in the row.
        itemsIndexed(episodes) { index, _ ->
            EpisodeItemContent(index, episodes, graph, item, nav, details, askResume)
        }
    }
}

/**
 * Precondition: index must lie within items, because items[index] throws for an index out of
 * range. The list passed must be the same one the index was taken from.
 */
@Composable
internal fun LazyItemScope.EpisodeItemContent(
    index: Int,
    items: List<Episode>,
    graph: AppGraph,
    item: MediaItem,
    nav: Nav,
    details: Details,
    askResume: MutableState<Pair<Episode?, ResumePoint>?>,
) {
    val ep = items[index]
    // Watched state of this one episode.
    val mark: WatchMark = graph.watch.episode(item.id, ep.season, ep.number)
    // A click hands this episode and askResume to startPlayback.
    EpisodeCard(
        episode = ep,
        mark = mark,
        onClick = { startPlayback(nav, details, graph, item, askResume, ep) },
    )
}

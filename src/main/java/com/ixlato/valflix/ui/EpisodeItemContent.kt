package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.ixlato.valflix.AppGraph
import com.ixlato.valflix.accounts.WatchMark
import com.ixlato.valflix.tmdb.Details
import com.ixlato.valflix.tmdb.Episode
import com.ixlato.valflix.tmdb.MediaItem

@Composable
internal fun LazyItemScope.EpisodeItemContent(
    index: Int,
    items: List<Episode>,
    graph: AppGraph,
    item: MediaItem,
    nav: Nav,
    details: Details,
    askResume: MutableState<Pair<Episode, ResumePoint>?>,
) {
    // index must fall within items; an out-of-range value throws.
    val ep = items[index]
    // Watched state of this one episode.
    val mark: WatchMark = graph.watch.episode(item.id, ep.season, ep.number)
    // A click hands this episode and askResume to detailsContentStart.
    EpisodeCard(
        ep = ep,
        mark = mark,
        onClick = { detailsContentStart(nav, details, graph, item, askResume, ep) },
    )
}

package com.ixlato.valflix.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixlato.valflix.debrid.DebridService
import com.ixlato.valflix.graph
import com.ixlato.valflix.scrape.ScrapeResult
import com.ixlato.valflix.scrape.Source

// Draws the source list, its empty and loading states, and the debrid link prompt.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SourceList(
    result: ScrapeResult?,
    failed: List<String>,
    noImdbId: Boolean,
    firstFocus: FocusRequester,
    onPlay: (Source) -> Unit,
    onLink: (DebridService) -> Unit,
    modifier: Modifier
) {
    val layout = LocalLayout.current
    val graph = LocalContext.current.graph
    // Sources whose hash is in failed are dropped, and a null result gives an empty list, so the
    // branches below see only playable rows.
    val sources = result?.sources?.filter { it.hash !in failed } ?: emptyList()

    Box(modifier, contentAlignment = Alignment.TopStart) {
        // Branch order matters: a missing IMDb id shows its message even while result is still
        // null, and the no-debrid prompt must come before the general empty case.
        when {
            noImdbId -> Text(
                "This title has no IMDb id on TMDb yet, so the scrapers can't look it up.",
                color = VF.textDim,
                fontSize = layout.body
            )

            // A null result means the search has not finished yet.
            result == null -> Loading(Modifier.align(Alignment.Center), "Searching for sources…")

            sources.isEmpty() && result.noDebrid -> {
                // Sources were found, but there's no debrid service to play them through.
                Column(
                    Modifier.align(Alignment.Center),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // This requester is local to the prompt, and only the first debrid button
                    // takes it and the primary style.
                    val first = remember { FocusRequester() }
                    Text(
                        "Link a debrid service",
                        color = VF.text,
                        fontSize = layout.pageTitle,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "${result.totalFound} sources were found, but torrents only play " +
                            "through a debrid service. Link one and they'll show up here.",
                        color = VF.textDim,
                        fontSize = layout.body,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.widthIn(max = 460.dp)
                    )
                    Spacer(Modifier.height(18.dp))
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // One button per debrid in graph.debrids, each passing its own service to
                        // onLink.
                        graph.debrids.forEachIndexed { index, debrid ->
                            PillButton(
                                label = debrid.name,
                                onClick = { onLink(debrid) },
                                focusRequester = if (index == 0) first else null,
                                primary = index == 0
                            )
                        }
                    }
                    RequestFocusOnce(first)
                }
            }

            sources.isEmpty() -> Column(
                Modifier.align(Alignment.Center),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    "No sources",
                    color = VF.text,
                    fontSize = layout.pageTitle,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(8.dp))
                // The first matching reason wins. With totalFound 12 and hiddenBySize 3 the
                // size-limit message shows, even if the other 9 were also filtered or uncached.
                val msg = when {
                    result.totalFound == 0 -> "None of the scrapers returned anything for this title."
                    result.hiddenBySize > 0 ->
                        "${result.totalFound} were found; ${result.hiddenBySize} are over your size " +
                            "limit (Settings › Sources & Playback)."
                    else ->
                        "${result.totalFound} were found, but none are cached on " +
                            "${result.linkedDebrids.joinToString(", ")} or they're hidden by your filters."
                }
                Text(
                    msg,
                    color = VF.textDim,
                    fontSize = layout.body,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.widthIn(max = 480.dp)
                )
            }

            else -> {
                LazyColumn(
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Rows are keyed by hash, so hashes must be unique within sources; a duplicate
                    // key is rejected by LazyColumn.
                    itemsIndexed(sources, key = { _, s -> s.hash }) { i, s ->
                        SourceRow(
                            source = s,
                            cached = s.cachedOn != null,
                            recommended = s === recommended(sources, result.stream),
                            mobile = result.stream,
                            focusRequester = if (i == 0) firstFocus else null,
                            onClick = { onPlay(s) }
                        )
                    }
                }
                RequestFocusOnce(firstFocus, sources.size)
            }
        }
    }
}

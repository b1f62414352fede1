package com.ixlato.valflix.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.ixlato.valflix.AppGraph
import com.ixlato.valflix.graph
import com.ixlato.valflix.accounts.WatchMark
import com.ixlato.valflix.tmdb.Details
import com.ixlato.valflix.tmdb.Episode
import com.ixlato.valflix.tmdb.MediaItem
import com.ixlato.valflix.tmdb.MediaType
import com.ixlato.valflix.tmdb.SeasonInfo
import com.ixlato.valflix.tmdb.Tmdb
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.absoluteValue

// Scrolls a focused row to the nearest visible edge — and not at all if it's already fully
// in view.
private val scrollOnlyAsNeeded = object : BringIntoViewSpec {
    // The offset is the item's start relative to the container's start, and the return value is
    // how far to scroll. With a 1000 container, an item at 900 of size 200 gives top 900 and
    // intoView 100, so it scrolls 100. An item at -50 of size 200 gives -50 and -850, so it
    // scrolls -50.
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float =
        when {
            offset >= 0 && offset + size <= containerSize -> 0f          // fully visible: don't move
            // An item taller than the container that sticks out past both edges is left where it
            // is, so it never jumps between its two ends.
            offset < 0 && offset + size > containerSize -> 0f            // (covers overlarge items)
            else -> {
                val onTop = offset
                val intoView = offset + size - containerSize
                // The edge needing the shorter move wins, so the item lands flush with the nearest
                // edge.
                if (onTop.absoluteValue < intoView.absoluteValue) onTop else intoView
            }
        }
}

/** Detail screen for any title: loads its details, then shows [DetailsContent]. */
@Composable
fun DetailsScreen(type: MediaType, id: Int) {
    val graph = LocalContext.current.graph
    var details by remember { mutableStateOf<Details?>(null) }
    var failed by remember { mutableStateOf(false) }
    LaunchedEffect(type, id) {
        details = graph.tmdb.details(type, id)
        // failed is set only once the load returns, so the loading spinner shows until then.
        failed = details == null
    }
    val d = details
    when {
        d != null -> DetailsContent(d)
        failed -> Box(Modifier.fillMaxSize(), Alignment.Center) {
            Text("Couldn't load this title.", color = VF.textDim)
        }
        else -> Box(Modifier.fillMaxSize(), Alignment.Center) { Loading() }
    }
}

/**
 * The details page for [d]: header, then the season/episode/cast/recommendations rows.
 * Episodes start as [initialEpisodes] until a season's episodes are loaded.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DetailsContent(d: Details, initialEpisodes: List<Episode> = emptyList()) {
    val context = LocalContext.current
    val graph = context.graph
    val nav = LocalNav.current
    val layout = LocalLayout.current
    val scope = rememberCoroutineScope()

    // Prefs version; re-keys the play target when saved progress changes.
    val prefsVersion = graph.prefs.version.collectAsState()

    val item = d.item
    val playFocus = remember { FocusRequester() }
    val trailerLoading = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // Trakt watchlist membership for this title (null until checked / if not linked).
    val inWatchlist = remember(item.id) { mutableStateOf<Boolean?>(null) }
    val watchlistBusy = remember { mutableStateOf(false) }
    val buttonsFocused = remember { mutableStateOf(false) }

    LaunchedEffect(item.id) {
        // When Trakt isn't linked, inWatchlist stays null.
        if (!graph.trakt.linked) return@LaunchedEffect
        // A failed check becomes null, the same as "not checked", so the button state stays
        // unknown rather than wrong.
        inWatchlist.value = runCatching { graph.trakt.inWatchlist(d.item.type, d.item.id) }.getOrNull()
    }

    // When focus is on the buttons, keep the page scrolled to the very top. Scrolls smoothly
    // (not a jump).
    LaunchedEffect(buttonsFocused.value) {
        if (buttonsFocused.value) {
            // The effect is keyed on focus, so if focus leaves within these 60 ms the coroutine is
            // cancelled and no scroll happens.
            delay(60)   // short pause before scrolling
            // Skip the animation when the page is already at the very top.
            if (listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0) {
                listState.animateScrollToItem(0)
            }
        }
    }

    // Hide season 0 ("Specials") when anything else is available. Fall back to showing it only
    // if it's the show's only season.
    val realSeasons = d.seasons.filter { it.number > 0 }.ifEmpty { d.seasons }
    // rememberSaveable so the season survives navigating into an episode and back.
    val seasonNo = rememberSaveable { mutableIntStateOf(realSeasons.firstOrNull()?.number ?: 1) }
    // This is plain remember, so after recreation episodes go back to the seeded list until the
    // season fetch refills them.
    var episodes by remember { mutableStateOf(initialEpisodes) }

    // Refresh the watch state and, for TV, load this show's per-episode watch status.
    LaunchedEffect(item.id) {
        // These calls run in order: the general refresh finishes before the show's per-episode
        // status is loaded.
        graph.watch.refresh()
        if (item.type == MediaType.TV) graph.watch.loadShow(item.id, d.imdbId)
    }

    // Fetch the selected season's episode list (TV only).
    LaunchedEffect(seasonNo.intValue) {
        if (item.type != MediaType.TV) return@LaunchedEffect
        val eps = graph.tmdb.season(item.id, seasonNo.intValue)
        if (eps.isNotEmpty()) episodes = eps   // don't clobber the seeded list if the fetch fails
    }

    val watchedEpisodes = graph.watch.watchedEpisodes(item.id)
    // This is keyed on prefsVersion so that newly saved progress recomputes the target. It is also
    // keyed on the watched set.
    val playTarget = remember(prefsVersion.value, d, watchedEpisodes) {
        playTargetFor(graph, item, watchedEpisodes, realSeasons)
    }
    // This holds the pending resume choice (episode, point), and the dialog shows only while it is
    // non-null.
    val askResume = remember { mutableStateOf<Pair<Episode?, ResumePoint>?>(null) }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Backdrop image behind the page.
        BackdropLayer(Tmdb.img(item.backdropPath, if (layout.isPhone) "w780" else "w1280"))

        // Scroll a focused row only as far as needed to bring it into view.
        CompositionLocalProvider(LocalBringIntoViewSpec provides scrollOnlyAsNeeded) {
        LazyColumn(
            Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(bottom = 60.dp)
        ) {
            item {
                DetailsHeader(
                    layout, item, playFocus, d, buttonsFocused, graph, playTarget, nav,
                    scope, context, inWatchlist, prefsVersion, askResume,
                    trailerLoading, watchlistBusy
                )
            }
            // The season and episode rows appear only for TV titles that have at least one season.
            if (item.type == MediaType.TV && realSeasons.isNotEmpty()) {
                // Picking a season changes seasonNo, which re-runs the season fetch above.
                item { SeasonRow(layout, realSeasons, seasonNo) }
                item {
                    EpisodeRow(layout, graph, item, nav, d, episodes, askResume)
                }
            }
            if (d.cast.isNotEmpty()) item { CastRow(layout, d) }
            if (d.recommendations.isNotEmpty()) item { RecommendationsRow(d, nav) }
        }
        }
    }

    // "Resume or start over?" dialog for partially-watched items.
    askResume.value?.let { (episode, point) ->
        ResumeDialog(
            point = point,
            onResume = { askResume.value = null; nav.push(Screen.Sources(d, episode, resumePercent = point.percent)) },
            onStartOver = { askResume.value = null; nav.push(Screen.Sources(d, episode, startOver = true)) },
            onDismiss = { askResume.value = null }
        )
    }
}

// "Play" target for TV shows, as Triple(season, episode, resume):
//   - a saved progress entry for this show: resume it, or the next episode once it's past 92%;
//   - otherwise the episode after the highest one marked watched;
//   - otherwise the first episode of the first season.
internal fun playTargetFor(graph: AppGraph, item: MediaItem, watchedEpisodes: Set<String>, realSeasons: List<SeasonInfo>): Triple<Int, Int, Boolean>? =
        if (item.type == MediaType.TV) {
            // The trailing ":" in the prefix stops show 12 from matching keys of show 123.
            val entry = graph.prefs.allProgress().firstOrNull { it.key.startsWith("e:${item.id}:") }
            // Watched keys split on ":" into (season, episode); season 0 is skipped.
            val lastWatched = watchedEpisodes.mapNotNull { key ->
                val n = key.split(":").map { it.toIntOrNull() ?: 0 }
                // Season 0 is skipped here, matching realSeasons hiding Specials. Non-numeric
                // parts become 0, so such keys drop out too.
                if (n[0] > 0) n[0] to n[1] else null
            }.maxWithOrNull(compareBy<Pair<Int, Int>>({ it.first }, { it.second }))
            when {
                entry == null && lastWatched != null ->
                    Triple(lastWatched.first, lastWatched.second + 1, false)
                entry == null ->
                    Triple(realSeasons.firstOrNull()?.number ?: 1, 1, false)
                else -> {
                    val f = entry.key.split(":")   // [e, id, season, ep]
                    val s = f[2].toInt(); val e = f[3].toInt()
                    // durationMs > 0 guards the division. For a 60-minute episode, 55 minutes
                    // (0.917) resumes it, while 56 minutes (0.933) counts as finished.
                    if (entry.durationMs > 0 && entry.positionMs.toDouble() / entry.durationMs > 0.92) {
                        Triple(s, e + 1, false)   // finished → next episode
                    } else {
                        Triple(s, e, true)   // in-progress here → resume it
                    }
                }
            }
        } else {
            null
        }

// Where to resume an item — or an episode (null = movie) — or null to start from the beginning.
internal fun resumePointFor(graph: AppGraph, item: MediaItem, episode: Episode?): ResumePoint? {
    // Local progress counts only after 60 s, and only below 92% when the duration is known. An
    // unknown duration (<= 0) accepts any position over a minute. For example, 30 s is ignored,
    // while 40 of 45 minutes (0.89) resumes.
    graph.prefs.getProgress(graph.prefs.progressKey(item.id, episode?.season, episode?.number))
        ?.takeIf { (pos, dur) -> pos > 60_000L && (dur <= 0 || pos.toDouble() / dur < 0.92) }
        ?.let { return ResumePoint(it.first, null) }
    // No local position, but partially watched per the watch state → resume at that percentage.
    val mark = if (episode == null) graph.watch.movie(item.id)
               else graph.watch.episode(item.id, episode.season, episode.number)
    val p = mark.progress
    // The fraction is turned into a percent, so 0.5 becomes 50. Outside 2%–92%, or once marked
    // watched, playback starts from the beginning.
    if (!mark.watched && p != null && p in 0.02f..0.92f) return ResumePoint(null, p * 100f)
    return null
}

// Start playback, asking to resume first if it was left off part-way.
internal fun startPlayback(nav: Nav, details: Details, graph: AppGraph, item: MediaItem, askResume: MutableState<Pair<Episode?, ResumePoint>?>, episode: Episode?) {
    val point = resumePointFor(graph, item, episode)
    // With no resume point, playback goes straight to sources. Otherwise the choice is handed to
    // the dialog.
    if (point == null) nav.push(Screen.Sources(details, episode)) else askResume.value = episode to point
}

internal fun playShow(target: Triple<Int, Int, Boolean>?, scope: CoroutineScope, graph: AppGraph, item: MediaItem, nav: Nav, details: Details, askResume: MutableState<Pair<Episode?, ResumePoint>?>) {
    // The target is null for anything but TV.
    if (target == null) return
    scope.launch {
        // If neither this season nor the next yields an episode, ep is null and nothing is
        // started.
        val eps = graph.tmdb.season(item.id, target.first)
        val ep = eps.firstOrNull { it.number == target.second }
            // season incomplete / missing → try the next season's first episode
            ?: graph.tmdb.season(item.id, target.first + 1).firstOrNull()
        ep?.let { startPlayback(nav, details, graph, item, askResume, it) }
    }
}

/** "Resume or start over?" prompt; the Resume button gets focus when it opens. */
@Composable
private fun ResumeDialog(
    point: ResumePoint,
    onResume: () -> Unit,
    onStartOver: () -> Unit,
    onDismiss: () -> Unit
) {
    val layout = LocalLayout.current
    val resumeFocus = remember { FocusRequester() }
    VfDialog(onDismiss) {
        Text(
            "Pick up where you left off?", color = VF.text,
            fontSize = layout.pageTitle * 0.8f, fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        // A stored position is preferred. Without one, the percent is used, shown as 0% when that
        // is null too.
        val phrase = point.positionMs?.let { "You stopped at ${formatTime(it)}." }
            ?: "You've watched about ${point.percent?.toInt() ?: 0}% of this."
        Text(phrase, color = VF.textDim, fontSize = layout.body)
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            PillButton(
                "Resume ${point.label()}", Icons.Filled.PlayArrow,
                onClick = onResume, requester = resumeFocus
            )
            PillButton("Play from beginning", onClick = onStartOver)
        }
        // Focus the primary action when the dialog opens.
        RequestFocusOnce(resumeFocus)
    }
}

@Composable internal fun EpisodeCard(episode: Episode, mark: WatchMark, onClick: () -> Unit) {
    val layout = LocalLayout.current
    // Hoisted interaction source so the name color and the synopsis auto-scroll follow focus.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    Column(
        Modifier.width(layout.episodeWidth),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Image forms the selected TILE; the text below sits outside it.
        Focusable(onClick, Modifier.fillMaxWidth().aspectRatio(16f / 9f), source = interactionSource) { _ ->
            Box(Modifier.fillMaxSize().background(VF.card), contentAlignment = Alignment.TopStart) {
                val still = Tmdb.img(episode.stillPath, "w500")
                // With no still, the tile shows only the card background behind the watch overlay.
                if (still != null) AsyncImage(still, episode.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                WatchOverlay(mark)
            }
        }
        Spacer(Modifier.height(8.dp))
        // A runtime of 0 or less omits the minutes suffix.
        Text(
            "EPISODE ${episode.number}" + if (episode.runtime > 0) "  ·  ${episode.runtime}m" else "",
            color = VF.textFaint, fontSize = layout.small, fontWeight = FontWeight.Bold, maxLines = 1
        )
        Text(
            episode.name, color = if (isFocused) Color.White else VF.textDim,
            fontSize = layout.cardTitle, fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis, maxLines = 1
        )
        AutoScrollText(
            episode.overview, color = VF.textFaint, fontSize = layout.small, lineHeight = layout.small * 1.3f, linesWhenCollapsed = 2,
            active = isFocused
        )
    }
}

fun formatTime(ms: Long): String {
    // Seconds are dropped. For example, 5,430,000 ms is 90 minutes and shows as "1h 30m", 45
    // minutes shows as "45m", and anything under a minute shows as "0m".
    val total = ms / 60_000
    val h = total / 60
    val m = total % 60
    return if (total >= 60) "%dh %02dm".format(h, m) else "${total}m"
}

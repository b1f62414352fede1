package com.ixlato.valflix.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ixlato.valflix.AppGraph
import com.ixlato.valflix.player.PlayRequest
import com.ixlato.valflix.scrape.ScrapeQuery
import com.ixlato.valflix.scrape.ScrapeResult
import com.ixlato.valflix.scrape.Source
import com.ixlato.valflix.scrape.SourceEngine
import com.ixlato.valflix.tmdb.Episode
import com.ixlato.valflix.tmdb.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun SourcesScreen(
    item: MediaItem,
    episode: Episode? = null,
    graph: AppGraph,
    // Carried into the Player so leaving it updates the right row.
    shelfId: String? = null,
    seasonNumber: Int? = null,
    // Saved position to ask about before resuming, prefetched by the caller.
    resume: PlaybackProgress? = null,
    onBack: () -> Unit,
) {
    // While set, this message replaces the scraper list entirely. Retry clears it.
    var status by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val layout = LocalLayout.current
    // The running resolve job and the source currently being resolved.
    val job = remember { mutableStateOf<Job?>(null) }
    val resolving = remember { mutableStateOf<Source?>(null) }
    // Row highlighted by the d-pad; -1 when none.
    val selectedIndex = remember { mutableIntStateOf(-1) }
    // The latest scrape result.
    val result = remember { mutableStateOf<ScrapeResult?>(null) }
    val scrapeToken = remember { mutableStateOf<String?>(null) }
    val cleared = remember { mutableStateOf(false) }
    // Hashes of sources that failed to resolve; dropped from the list.
    val failed = remember { mutableStateListOf<String>() }
    // Pending resume prompt.
    val askFor = remember { mutableStateOf<PlayRequest?>(null) }

    // Cancel a live job when leaving the screen.
    DisposableEffect(Unit) { onDispose { job.value?.cancel() } }

    // The prompt composes on top of the screen below rather than in place of it, because this
    // branch doesn't return.
    askFor.value?.let { req ->
        // Ask whether to resume or start over before playing.
        SourceEngine.fastDebridCalls = false
        // Both choices close the prompt first. If req.index is outside req.sources, nothing plays.
        // Only start over passes resetProgress.
        ResumePrompt(
            progress = req.resume,
            meta = req.meta,
            requestFocus = true,
            onOverBgHandled = onBack,
            onStartOver = {
                askFor.value = null
                // Clear the old saved position.
                clear(req.itemId)
                val resolved = req.sources.getOrNull(req.index)
                if (resolved != null) startPlayer(req.item, req.subtitle, req.episode, req.meta, startOver = true, req.resumePercent, graph, context, askFor, resolved.first, resetProgress = true)
            },
            onResume = {
                askFor.value = null
                val resolved = req.sources.getOrNull(req.index)
                if (resolved != null) startPlayer(req.item, req.subtitle, req.episode, req.meta, startOver = false, req.resumePercent, graph, context, askFor, resolved.first)
            },
        )
    }

    // Runs on every composition, including passes where the resume prompt above is shown.
    SourceEngine.fastDebridCalls = true

    val engine = graph.sourceEngine
    // Until the prefs emit, quality reads as P1080 and pinned as false.
    val quality by graph.prefs.quality.collectAsState(initial = Quality.P1080)
    val pinned by graph.prefs.collectPinned().collectAsState(initial = false)
    // Poster tint handed over for this title's backdrop.
    val museum = remember { SharedPosterStore.take("backdrop:${item.id}") }
    val backdropShared = rememberComeInTransition(
        key = "wall.bg",
        exitKey = null,
    )
    // Back targets, frozen at open so a recomposition can't retarget them.
    val onDetail = remember { fromDetail(item) }
    val leagueHub = remember { isLeagueHub(item.id) }
    val hubLive: HubLiveBackTarget? = remember { hubLiveBackTarget(item.id) }
    // Episode to reopen when this came from the backrooms; null otherwise.
    val backrooms = remember { backroomsResumeEpisode(item) }
    // Switches to the mobile sources screen.
    var rentSources by remember { mutableStateOf(false) }
    if (rentSources) {
        SourcesMobileScreen(
            item = item,
            episode = episode,
            season = seasonNumber,
            graph = graph,
            shelfId = shelfId,
            openEpisode = backrooms,
            onBack = { rentSources = false },
        )
        // Returning here leaves the state remembered below out of composition, so it starts fresh
        // when this screen comes back.
        return
    }
    // Bumped on retry to run the scrape again.
    var branch by remember { mutableIntStateOf(0) }
    val isMovie = item is SourceItem.Movie

    // Tinted room behind the list, over a solid fallback.
    Box(modifier = Modifier.fillMaxSize().background(VF.bg)) {
        Room(
            state = RoomState.SETTABLE,
            appearance = RoomAppearance.fromArgb(museum?.argb),
            tintSky = true,
            entrance = museum != null && museum.enterReel == EnterReel.Reels,
            vignetteBottom = museum != null,
            modifier = backdropShared.modifier.fillMaxSize(),
        )
        // Exactly one of the two mats is drawn, chosen by isMovie.
        if (isMovie) MovieWash()
        if (!isMovie) ShowEdges()

        Column(modifier = Modifier.padding(horizontal = layout.hInset).padding(top = layout.vInset)) {
          // Back walks to the recorded origin when there is one, else uses onBack.
          BackBar(onBack = {
            onBg(if (onDetail || leagueHub || hubLive != null || backrooms != null) back(graph.tmdb) else onBack)
          })
          // The placard only shows when a tint was handed over and it carries a label.
          if (museum != null && museum.label.isNotEmpty()) {
            PlacardHost(
                placard = museum,
                exit = if (museum.enterReel == EnterReel.Reels) {
                    PlacardExit(PlacardExitKind.Reels)
                } else {
                    PlacardExit(PlacardExitKind.CurtainCard, museum.argb, museum.enterReel)
                },
                // Keyed on the label so the reveal plays once.
                token = museum.label,
            )
          }
          when {
            // Until the prefs flows emit, playedAt reads 0 and no sources are hidden. Retry clears
            // the failed hashes and the status, then bumps branch to run the scrape again.
            status != null -> Text(status!!, color = VF.textDim, fontSize = layout.body)
            else -> showScraper(
                item, episode, layout, seasonNumber = seasonNumber, maxWidth = layout.reserve - layout.hInset,
                engine, failed, quality = quality, cast = rememberTvCast(graph), watchedRef = graph.watchedRef,
                resumeUpdate = graph.resumeUpdate, shelfId = shelfId, pinned = pinned,
                graph = graph, context = context, branch = branch,
                resumed = resume,
                playedAt = graph.prefs.collectPlayedAt(item.id).collectAsState(initial = 0L).value,
                itemId = item.id, hidden = graph.prefs.collectHiddenSources(item.id)
                    .collectAsState(initial = emptySet()).value,
                onRetry = { failed.clear(); status = null; branch++ },
                onStatus = { s -> status = s },
            )
          }
          if (musePlaying(item.id)) {
            // The tinted wall already shows this title's scene.
          } else when {
            // The first matching case wins, so a title that fits several gets only the first
            // scene.
            item == BackroomsRouter.HOUSE -> {
              Box(modifier = Modifier.fillMaxSize()) {
                FadeCurtain(durationMillis = 300)
                // School hallway, images only, shown instantly.
                LabHallway(amp = 1f, instant = true)
              }
            }
            item.id == BackroomsRouter.LAB -> {
              // Instant when the marathon was already primed.
              MarathonScene(instant = BackroomsRouter.marathonPrimed())
            }
            BackroomsRouter.isMarathon(item) -> {
              DigitalBackrooms(DoorsReel.forTitle(item.id), instant = false, amp = 1f)
            }
          }
        }
        // Edge scrim for movies, over the content.
        if (isMovie && !musePlaying(item.id)) Play()

        // Tint-in fade above the content, with a solid fallback when there's no tint.
        val sky = museum?.mood
        // With a tint, the fallback layer is transparent so only the tint shows. Without one, it
        // paints the solid background.
        backdropShared.Exit(
            fallback = Modifier.fillMaxSize().background(if (sky != null) Color.Transparent else VF.bg),
            tint = if (sky != null) Modifier.fillMaxSize().background(sky) else null,
        )
        EpilogueUnwrap(itemId = item.id)
    }
}

/**
 * Resolves the picked source and plays it. A source that fails to resolve is
 * marked failed and the user is told to try the next one.
 */
private fun play(
    query: ScrapeQuery?,
    scope: CoroutineScope,
    job: MutableState<Job?>,
    selectedIndex: MutableIntState,
    status: MutableState<String?>,
    resolving: MutableState<Source?>,
    engine: SourceEngine,
    failed: SnapshotStateList<String>,
    context: Context,
    result: MutableState<ScrapeResult?>,
    item: MediaItem,
    subtitle: String?,
    episode: Episode?,
    meta: String?,
    startOver: Boolean,
    resumePercent: Float?,
    graph: AppGraph,
    askFor: MutableState<PlayRequest?>,
    source: Source,
) {
    // With no query this returns before touching anything, so a running resolve, the selection and
    // the status are all left as they were.
    val q = query ?: return
    // Only one resolve runs at a time. Cancelling the earlier job keeps a late result from that
    // pick from starting the player or marking its source failed.
    job.value?.cancel()
    selectedIndex.intValue = -1
    status.value = null
    resolving.value = source
    job.value = scope.launch {
        val resolved = engine.resolve(source, q)
        // Cleared before branching, so the resolving marker drops on success and on failure alike.
        resolving.value = null
        if (resolved == null) {
            // Adding the same hash again only adds a duplicate. The entry stays until a retry
            // clears the list.
            failed.add(source.hash)
            // Each id in cachedOn is looked up in the latest result's debridNames, and ids with no
            // name are skipped. Two named ids give "A / B". No names gives a blank string, so the
            // generic wording is used.
            val names = source.cachedOn.mapNotNull { result.value?.debridNames?.get(it) }.joinToString(" / ")
            Toast.makeText(
                context,
                "${names.ifBlank { "Your debrid" }} couldn't play that one after all, so it's been removed. Try the next source.",
                Toast.LENGTH_LONG,
            ).show()
        } else {
            startPlayer(item, subtitle, episode, meta, startOver, resumePercent, graph, context, askFor, resolved.first)
        }
    }
}

/**
 * Edge scrim for movie scenes: darkens toward the corners.
 */
@Composable
private fun BoxScope.Play() {
    // The three colours are spaced evenly across the radius. It stays clear out to 180 px from the
    // centre, reaches black at 360 px and is black beyond that.
    Box(Modifier.matchParentSize().background(Brush.radialGradient(
        listOf(Color.Transparent, Color.Transparent, Color.Black),
        radius = 360f,
    )))
}

/**
 * Dark radial mat behind show scenes, darkest toward the edges.
 */
@Composable
private fun ShowEdges() {
    // The mid stop falls at 385 px, and the outer colour holds from 770 px out to the edges.
    Box(Modifier.fillMaxSize().background(Brush.radialGradient(
        listOf(Color.Transparent, Color(0x26312936), Color(0xEE312936)),
        radius = 770f,
    )))
}

/**
 * Light radial wash behind movie scenes.
 */
@Composable
private fun MovieWash() {
    // The mid stop falls at 310 px, and the outer colour holds from 620 px outward.
    Box(Modifier.fillMaxSize().background(Brush.radialGradient(
        listOf(Color.Transparent, Color(0x3DE7DCE6), Color(0xBDE7DCE6)),
        radius = 620f,
    )))
}

/**
 * One row per lookup, shown while the scrape runs: a spinner until the step
 * finishes, then a dot (filled when it found something) and its count.
 */
@Composable
private fun ScrapeStatusList(steps: List<Triple<String, Int, Boolean>>, result: ScrapeResult?) {
    val layout = LocalLayout.current
    Column(verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
        // Each step is a label, a count found and whether it has finished.
        steps.forEach { (label, found, done) ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                if (done) {
                    Text(
                        if (found > 0) "●" else "○",
                        color = if (found > 0) VF.cached else VF.textFaint,
                        fontSize = layout.small,
                        modifier = Modifier.width(20.dp),
                    )
                } else {
                    CircularProgressIndicator(
                        strokeWidth = 2.dp,
                        color = Color.White,
                        modifier = Modifier.size(12.dp),
                    )
                }
                // Pad the spinner out to the dot's width so the labels line up.
                if (!done) Spacer(Modifier.width(8.dp))
                // A weight without fill lets a long label shrink and cut off at one line, so the
                // count stays visible.
                Text(
                    label,
                    color = VF.textDim,
                    fontSize = layout.small,
                    modifier = Modifier.weight(1f, fill = false),
                    maxLines = 1,
                )
                Spacer(Modifier.width(10.dp))
                // Left empty while running so the row keeps the same layout when the count
                // arrives.
                Text(
                    if (done) "$found" else "",
                    color = VF.textFaint,
                    fontSize = layout.small,
                )
            }
        }
        // Faint summary under the list once a result is in.
        result?.let {
            Spacer(Modifier.height(6.dp))
            // An empty linkedDebrids list reads as "No debrid linked" rather than an empty
            // "Checked on".
            val brand = if (it.linkedDebrids.isEmpty()) "No debrid linked"
                        else "Checked on ${it.linkedDebrids.joinToString(", ")}"
            // Two different counts are shown: totalFound and how many sources are listed, as in
            // "12 found · 8 shown".
            val found = "${it.totalFound} found \u00b7 ${it.sources.size} shown"
            Text(
                "$found\n$brand",
                color = VF.textFaint,
                fontSize = layout.small,
                lineHeight = layout.small * 1.4f,
            )
        }
    }
}

/*
 * Builds the screen that turns TMDb details and an optional episode into a scrape query, searches
 * for sources, shows each scraper's progress beside the results, and hands a resolved URL to a
 * player. Its state lives in remembered holders inside SourcesScreen and is passed by reference
 * into plain helpers (runAutoplay, play, observeAutoplayResume, startPlayer), which launch
 * coroutines on the screen's scope. Autoplay walks the playable candidates in order until one
 * resolves. On resume, a lifecycle observer checks whether the launched player failed before
 * starting; if so, it marks that source failed and walks again. A single job holder keeps at most
 * one resolve cycle alive, and linking a debrid reruns the search.
 */
package com.ixlato.valflix.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.ixlato.valflix.AppGraph
import com.ixlato.valflix.accounts.DeviceLinkable
import com.ixlato.valflix.accounts.KeyLinkable
import com.ixlato.valflix.debrid.DebridService
import com.ixlato.valflix.graph
import com.ixlato.valflix.player.PlayRequest
import com.ixlato.valflix.player.Playback
import com.ixlato.valflix.player.PlaybackEvents
import com.ixlato.valflix.scrape.ScrapeQuery
import com.ixlato.valflix.scrape.ScrapeResult
import com.ixlato.valflix.scrape.Source
import com.ixlato.valflix.scrape.SourceEngine
import com.ixlato.valflix.tmdb.Details
import com.ixlato.valflix.tmdb.Episode
import com.ixlato.valflix.tmdb.MediaItem
import com.ixlato.valflix.tmdb.MediaType
import com.ixlato.valflix.tmdb.Tmdb
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * What the scrapers look for, or null when TMDb has no IMDb id for the title. Anime is also
 * looked up by its absolute number: the episodes of the earlier seasons (Specials left out) plus
 * this one.
 */
internal fun sourcesQuery(details: Details, episode: Episode?): ScrapeQuery? {
    val item = details.item
    // Without an IMDb id there is nothing to scrape, so SourcesScreen skips the search and
    // SourceList shows its no-id message.
    val imdbId = details.imdbId ?: return null
    // Example: episode 4 of season 3, where seasons 1 and 2 have 12 and 13 episodes, gives 12 + 13
    // + 4 = 29. The range 1 until 3 leaves out season 0 and season 3 itself. The result is null
    // for non-anime titles or when there is no episode.
    val absolute = episode?.takeIf { details.isAnime }?.let { ep ->
        details.seasons.filter { it.number in 1 until ep.season }.sumOf { it.episodeCount } + ep.number
    }
    // For a movie, season and episode stay null. A year that isn't numeric becomes 0. Aliases drop
    // blank names and the display title itself, then duplicates.
    return ScrapeQuery(
        imdbId, isMovie = item.type == MediaType.MOVIE, season = episode?.season, episode = episode?.number,
        title = item.title, year = item.year.toIntOrNull() ?: 0,
        aliases = (details.altTitles + details.originalTitle).filter { it.isNotBlank() && it != item.title }.distinct(),
        absoluteEpisode = absolute, isAnime = details.isAnime,
    )
}

/** Finds sources for a movie or an episode, lists them and plays the chosen one. */
@Composable
fun SourcesScreen(details: Details, episode: Episode?, startOver: Boolean = false, resumePercent: Float? = null) {
    val context = LocalContext.current
    val graph = context.graph
    val item = details.item
    val layout = LocalLayout.current
    val scope = rememberCoroutineScope()
    val owner = LocalLifecycleOwner.current
    // Keyed on details and episode, so the query is rebuilt only when they change; the search
    // effect below is keyed on it.
    val query = remember(details, episode) { sourcesQuery(details, episode) }
    val subtitle = episode?.let { "S${it.season} E${it.number} · ${it.name}" }
    val meta = listOfNotNull(item.title, subtitle).joinToString(" · ")
    // Null means the search is still running, and SourceList shows its loading state.
    val result = remember { mutableStateOf<ScrapeResult?>(null) }
    val resolving = remember { mutableStateOf<Source?>(null) }
    // The one resolve coroutine allowed to run; play and runAutoplay both cancel whatever is here
    // before launching their own.
    val job = remember { mutableStateOf<Job?>(null) }
    val askFor = remember { mutableStateOf<PlayRequest?>(null) }
    val selectedIndex = remember { mutableIntStateOf(-1) }
    val autoTotal = remember { mutableIntStateOf(0) }
    // -1 means no autoplay step is in progress. Otherwise it is the candidate index shown as "(n
    // of total)" in the status line.
    val autoIndex = remember { mutableIntStateOf(-1) }
    val linkTarget = remember { mutableStateOf<DebridService?>(null) }
    // Set only when autoplay launches a player; the resume observer reads and clears the url, and
    // uses the hash to mark that source failed.
    val autoLaunchedUrl = remember { mutableStateOf<String?>(null) }
    val autoLaunchedHash = remember { mutableStateOf<String?>(null) }
    val status = remember { mutableStateOf<String?>(null) }
    // Hashes of sources that failed to resolve or to start. The list is remembered without keys,
    // so a rescrape keeps them hidden, both from the list and from autoplay.
    val failed = remember { mutableStateListOf<String>() }
    // Bumped after a debrid is linked, to scrape again.
    val retry = remember { mutableIntStateOf(0) }
    // Live per-provider progress from the shared scraper status, recomposing the status column as
    // providers report counts.
    val statuses by graph.scrapers.status.collectAsState()
    val firstFocus = remember { FocusRequester() }

    // Reruns when the query changes or retry is bumped, cancelling the previous search. Clearing
    // result first brings back the loading state during a rescrape. Autoplay is launched on the
    // screen scope rather than this effect's, so it is stopped through the job holder, not by an
    // effect restart.
    LaunchedEffect(query, retry.intValue) {
        val q = query ?: return@LaunchedEffect
        result.value = null
        result.value = graph.sources.find(q)
        if (graph.prefs.autoplay) runAutoplay(
            q, scope, result, failed, job, graph.sources, context, autoTotal, autoIndex, resolving,
            autoLaunchedUrl, autoLaunchedHash, item, subtitle, episode, meta, startOver, resumePercent, graph, askFor, 0
        )
    }
    // Cancel a live job when leaving the screen.
    DisposableEffect(Unit) { onDispose { job.value?.cancel() } }
    // Keyed on the lifecycle owner, so the resume observer is removed and added again if the owner
    // changes.
    DisposableEffect(owner) {
        observeAutoplayResume(
            owner, autoLaunchedUrl, autoLaunchedHash, failed, query, scope, result, job, graph.sources, context,
            autoTotal, autoIndex, resolving, item, subtitle, episode, meta, startOver, resumePercent, graph, askFor
        )
    }

    Box(Modifier.fillMaxSize()) {
        BackdropLayer(Tmdb.img(item.backdropPath), fade = 0.3f)
        Row(Modifier.fillMaxSize().padding(horizontal = layout.edge, vertical = layout.safeV)) {
            Column(Modifier.width(300.dp)) {
                Text(item.title, color = VF.text, fontSize = layout.pageTitle, fontWeight = FontWeight.Bold, maxLines = 2)
                subtitle?.let { Text(it, color = VF.textDim, fontSize = layout.meta, maxLines = 1) }
                Spacer(Modifier.height(16.dp))
                // The scrapers' status is shared, so without a query of our own it belongs to another title.
                if (query != null) ScrapeStatusList(statuses.map { Triple(it.provider, it.count, it.done) }, result.value)
                Spacer(Modifier.height(12.dp))
                // Shown only while a source is being resolved. The step suffix appears only during
                // autoplay, e.g. autoIndex 1 with autoTotal 5 reads "(2 of 5)".
                resolving.value?.let { s ->
                    val step = if (autoIndex.intValue >= 0) " (${autoIndex.intValue + 1} of ${autoTotal.intValue})" else ""
                    Text("Getting ${s.quality} from ${s.provider}…$step", color = VF.textDim, fontSize = layout.small)
                }
            }
            Spacer(Modifier.width(24.dp))
            // A null query tells SourceList to show the no-IMDb-id message instead of results.
            SourceList(
                result.value, failed, query == null, firstFocus,
                onPlay = {
                    play(query, scope, job, selectedIndex, status, resolving, graph.sources, failed, context, result,
                        item, subtitle, episode, meta, startOver, resumePercent, graph, askFor, it)
                },
                onLink = { linkTarget.value = it },
                Modifier.weight(1f).fillMaxHeight(),
            )
        }
    }

    // startPlayer sets askFor only in player mode 2 for a manual pick; dismissing the dialog
    // clears it.
    askFor.value?.let { req ->
        Dialog(onDismissRequest = { askFor.value = null }) {
            GlassPanel(Modifier.background(Color(0xF21C1C22), RoundedCornerShape(20.dp))) {
                PlayChoiceContent(remember { FocusRequester() }, context, req, askFor)
            }
        }
    }

    // The same linking as Settings: a code when the service offers one, else its API key.
    linkTarget.value?.let { svc ->
        val close = { linkTarget.value = null }
        // The code flow is used only when the service supports it. onLinked bumps retry, so the
        // search runs again with the new debrid.
        if (svc is DeviceLinkable && svc.codeLinking) {
            LinkDialog(svc.name, { svc.startDeviceLink() }, missingSetupHint = null,
                onLinked = { retry.intValue++ }, onDismiss = close)
        } else if (svc is KeyLinkable) {
            // onSubmit returns an error message to show, or null on success. A blank key is
            // rejected without calling the service, and only a null from linkWithKey bumps retry.
            InputDialog(
                title = "Link ${svc.name}",
                help = "Paste your ${svc.name} API key. You'll find it at ${svc.keyUrl.removePrefix("https://")}",
                onDismiss = close,
                onSubmit = { key ->
                    if (key.isBlank()) "Enter a key first."
                    else svc.linkWithKey(key).also { if (it == null) retry.intValue++ }
                },
            )
        }
    }
}

/**
 * Wraps the resolved URL and the title's episode details into a PlayRequest. A null subtitle or
 * meta becomes an empty string.
 */
private fun startPlayer(
    item: MediaItem, subtitle: String?, episode: Episode?, meta: String?,
    startOver: Boolean, resumePercent: Float?, graph: AppGraph, context: Context,
    askFor: MutableState<PlayRequest?>, url: String, autoplay: Boolean = false,
) {
    val request = PlayRequest(
        url = url, title = item.title, subtitle = subtitle.orEmpty(), type = item.type,
        tmdbId = item.id, season = episode?.season, episode = episode?.number,
        meta = meta.orEmpty(), autoplay = autoplay, startOver = startOver,
        resumePercent = resumePercent
    )
    // Mode 1 always opens the external player. Mode 2 uses the built-in player for autoplay and
    // asks for manual picks. Any other value opens the built-in player.
    when (graph.prefs.playerMode) {
        1 -> Playback.external(context, request)
        // Autoplay goes straight to the built-in player; a manual pick asks first.
        2 -> if (autoplay) Playback.builtIn(context, request) else askFor.value = request
        else -> Playback.builtIn(context, request)
    }
}

/**
 * Resolves autoplay candidates in order from `from`, stopping at the first one that yields a URL.
 * Progress is reported through autoIndex, autoTotal and resolving.
 */
private fun runAutoplay(
    query: ScrapeQuery?, scope: CoroutineScope, resultState: MutableState<ScrapeResult?>,
    failed: SnapshotStateList<String>, jobState: MutableState<Job?>,
    engine: SourceEngine, context: Context,
    autoTotal: MutableIntState, autoIndex: MutableIntState, resolving: MutableState<Source?>,
    autoLaunchedUrl: MutableState<String?>, autoLaunchedHash: MutableState<String?>,
    item: MediaItem, subtitle: String?, episode: Episode?, meta: String?,
    startOver: Boolean, resumePercent: Float?, graph: AppGraph,
    askFor: MutableState<PlayRequest?>, from: Int,
) {
    // Without a query there is nothing to resolve against, so no cycle starts.
    val q = query ?: return
    // Only direct sources, or ones cached on at least one debrid, are tried. Example: of 10
    // sources, 6 cached and 1 of those already failed leaves 5 candidates.
    val candidates = resultState.value?.sources
        .orEmpty()
        .filter { (it.isDirect || it.cachedOn.isNotEmpty()) && it.hash !in failed }

    // Cancel any in-flight cycle before starting a new one.
    jobState.value?.cancel()
    jobState.value = scope.launch {
        // If the candidates are empty, the loop below never runs and the toast shows at once.
        autoTotal.intValue = candidates.size
        // Start at `from`; sources already in `failed` were filtered out above.
        for (i in from until candidates.size) {
            val s = candidates[i]
            autoIndex.intValue = i
            resolving.value = s
            // Suspends until the engine answers; null counts as a failed source.
            val r = engine.resolve(s, q)
            if (r == null) {
                failed += s.hash   // remember this one failed so it's skipped next time
                continue
            }
            // Clearing this hides the status line before the player opens. autoIndex keeps its
            // value until the resume observer resets it.
            resolving.value = null
            // Track the launched url and its source hash, so a launch that fails can mark
            // the right source dead when the screen resumes.
            autoLaunchedUrl.value = r.first
            autoLaunchedHash.value = s.hash
            // Clears any failure left from an earlier launch, so on resume a match against this
            // url can only come from this launch.
            PlaybackEvents.lastFailedUrl = null
            startPlayer(item, subtitle, episode, meta, startOver, resumePercent, graph, context, askFor, r.first, autoplay = true)
            // Ends the whole cycle after the first successful launch; any later candidates are
            // tried only if the resume observer finds this one failed.
            return@launch
        }
        // Every candidate faltered — none of the sources would play.
        resolving.value = null
        autoIndex.intValue = -1
        Toast.makeText(context, "None of the sources would play. Pick one from the list " +
            "to see what's wrong.", Toast.LENGTH_LONG).show()
    }
}

/**
 * Registers an observer that acts on ON_RESUME, after autoplay has launched a player. Disposing
 * the effect removes the observer.
 */
private fun DisposableEffectScope.observeAutoplayResume(
    owner: LifecycleOwner, autoLaunchedUrl: MutableState<String?>, autoLaunchedHash: MutableState<String?>,
    failed: SnapshotStateList<String>, query: ScrapeQuery?, scope: CoroutineScope,
    resultState: MutableState<ScrapeResult?>, jobState: MutableState<Job?>,
    engine: SourceEngine, context: Context,
    autoTotal: MutableIntState, autoIndex: MutableIntState, resolving: MutableState<Source?>,
    item: MediaItem, subtitle: String?, episode: Episode?, meta: String?,
    startOver: Boolean, resumePercent: Float?, graph: AppGraph,
    askFor: MutableState<PlayRequest?>,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event != Lifecycle.Event.ON_RESUME) return@LifecycleEventObserver
        // With no autoplay launch pending, resuming does nothing. Clearing the url means each
        // launch is handled on only one resume.
        val url = autoLaunchedUrl.value ?: return@LifecycleEventObserver
        autoLaunchedUrl.value = null
        // Back from a player that failed before it started: mark that source dead and try the rest.
        if (PlaybackEvents.lastFailedUrl == url && PlaybackEvents.lastStartedUrl != url) {
            // Adding the hash makes the candidate filter in runAutoplay skip this source, so
            // restarting at index 0 moves on to the rest.
            autoLaunchedHash.value?.let { failed += it }
            runAutoplay(
                query, scope, resultState, failed, jobState, engine, context, autoTotal, autoIndex,
                resolving, autoLaunchedUrl, autoLaunchedHash, item, subtitle, episode, meta,
                startOver, resumePercent, graph, askFor, 0
            )
        } else {
            // The player started, or no failure was recorded for this url, so the autoplay step
            // counter is reset.
            autoIndex.intValue = -1
        }
    }
    // The effect's onDispose removes the observer again, so it never outlives the screen or the
    // owner.
    owner.lifecycle.addObserver(observer)
    return onDispose { owner.lifecycle.removeObserver(observer) }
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
    // Without a query the pick is ignored.
    val q = query ?: return
    // Cancels any running autoplay or earlier pick, so only the latest choice resolves.
    job.value?.cancel()
    selectedIndex.intValue = -1
    status.value = null
    // Set before launching, so the "Getting …" line appears right away while resolve suspends.
    resolving.value = source
    job.value = scope.launch {
        val resolved = engine.resolve(source, q)
        resolving.value = null
        // The hash goes into failed, and SourceList filters it out at once.
        if (resolved == null) {
            failed.add(source.hash)
            // Builds the debrid names from the keys the source is cached on. A direct source, or
            // keys missing from debridNames, leave this empty, and the toast falls back to "Your
            // debrid".
            val names = source.cachedOn.mapNotNull { result.value?.debridNames?.get(it) }.joinToString(" / ")
            Toast.makeText(
                context,
                "${names.ifBlank { "Your debrid" }} couldn't play that one after all, so it's been removed. Try the next source.",
                Toast.LENGTH_LONG,
            ).show()
        } else {
            // Autoplay stays false here, so player mode 2 opens the choice dialog instead of
            // playing straight away.
            startPlayer(item, subtitle, episode, meta, startOver, resumePercent, graph, context, askFor, resolved.first)
        }
    }
}

/**
 * One row per lookup, shown while the scrape runs: a spinner until the step
 * finishes, then a dot (filled when it found something) and its count.
 */
@Composable
private fun ScrapeStatusList(steps: List<Triple<String, Int, Boolean>>, result: ScrapeResult?) {
    // Each Triple is provider label, count found, and whether that provider has finished.
    val layout = LocalLayout.current
    Column(verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
        steps.forEach { (label, found, done) ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // A finished step shows a filled dot when it found anything and a hollow dot for
                // zero.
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
                // Weight without fill lets a long label shrink to one line, so the count after it
                // stays visible.
                Text(
                    label,
                    color = VF.textDim,
                    fontSize = layout.small,
                    modifier = Modifier.weight(1f, fill = false),
                    maxLines = 1,
                )
                Spacer(Modifier.width(10.dp))
                // Empty while running, so the row keeps its layout until the count is known.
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
            // Lists the debrids the result was checked against, or says none is linked.
            val brand = if (it.linkedDebrids.isEmpty()) "No debrid linked"
                        else "Checked on ${it.linkedDebrids.joinToString(", ")}"
            // Contrasts what the scrapers returned with what passed filtering, e.g. "40 found · 12
            // shown".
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
    // Failed hashes are removed here, so a source dropped by play or autoplay disappears without a
    // new search.
    val sources = result?.sources?.filter { it.hash !in failed } ?: emptyList()

    Box(modifier, contentAlignment = Alignment.TopStart) {
        // Branch order matters: the missing-id message wins, then loading while result is null,
        // then the link prompt only when nothing is playable and no debrid is linked, then the
        // generic empty message, and otherwise the list.
        when {
            noImdbId -> Text(
                "This title has no IMDb id on TMDb yet, so the scrapers can't look it up.",
                color = VF.textDim,
                fontSize = layout.body
            )

            result == null -> Loading(Modifier.align(Alignment.Center), "Searching for sources…")

            sources.isEmpty() && result.noDebrid -> {
                // Sources were found, but there's no debrid service to play them through.
                Column(
                    Modifier.align(Alignment.Center),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // A local requester for the first link button, separate from firstFocus, which
                    // belongs to the first source row.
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
                        // The first debrid's button is primary and takes the focus requester;
                        // choosing any button sends that service to onLink.
                        graph.debrids.forEachIndexed { index, debrid ->
                            PillButton(
                                text = debrid.name,
                                onClick = { onLink(debrid) },
                                requester = if (index == 0) first else null,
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
                // Cases are checked in order. Nothing returned comes first, then sources over the
                // size limit; otherwise the cause is given as no cache hits or the filters.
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
                    // Rows are keyed by hash, and LazyColumn rejects duplicate keys, so hashes
                    // must be unique within the filtered list. Only the first row takes
                    // firstFocus.
                    itemsIndexed(sources, key = { _, s -> s.hash }) { i, s ->
                        SourceRow(
                            source = s,
                            debridNames = result.debridNames,
                            requester = if (i == 0) firstFocus else null,
                            onClick = { onPlay(s) }
                        )
                    }
                }
                RequestFocusOnce(firstFocus, sources.size)
            }
        }
    }
}

// Maps a debrid service id to its colour, falling back to a default.
private fun debridColor(id: String): Color = when (id) {
    "rd" -> Color(0xFFFF9F43)
    "ad" -> Color(0xFFFECA57)
    "pm" -> Color(0xFFFF6B6B)
    "tb" -> Color(0xFFA29BFE)
    "oc" -> Color(0xFF54A0FF)
    else -> VF.cached
}

/**
 * Draws one source as three columns: quality with where it can play, the name with tech chips, and
 * size, provider and seeds on the right.
 */
@Composable
internal fun SourceRow(source: Source, debridNames: Map<String, String>, requester: FocusRequester?, onClick: () -> Unit) {
    val l = LocalLayout.current
    // The content lambda gets the focus state, which brightens the row background while focused.
    Focusable(onClick, Modifier.fillMaxWidth(), RoundedCornerShape(12.dp), focusScale = 1.02f, requester = requester) { focused ->
        Row(
            Modifier
                .fillMaxWidth()
                .background(if (focused) Color.White.copy(alpha = 0.22f) else VF.glass)
                .padding(horizontal = 14.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Quality + debrid badges — debrid badges stack UNDER the quality
            // label so sources cached on multiple debrids show all of them.
            Column(Modifier.width((l.rowTitle.value * 7f).dp)) {
                // Only a quality string equal to "4K" gets the accent colour.
                Text(source.quality, color = if (source.quality == "4K") VF.accent else VF.text, fontSize = l.rowTitle, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                // Badge precedence: a direct source shows ready to play, an empty cachedOn shows
                // uncached, and otherwise there is one badge per debrid. Keys are sorted so the
                // order is stable, and a key missing from debridNames is shown uppercased.
                if (source.isDirect) {
                    Badge("Ready to play", VF.cached, Color.Black)
                } else if (source.cachedOn.isEmpty()) {
                    Badge("UNCACHED", VF.glassStrong)
                } else {
                    source.cachedOn.sorted().forEach { key ->
                        val name = debridNames[key] ?: key.uppercase()
                        Badge(name, debridColor(key), Color.Black)
                        Spacer(Modifier.height(3.dp))
                    }
                }
            }
            // Name + tech chips.
            Column(Modifier.weight(1f)) {
                Text(source.name, color = VF.text, fontSize = l.cardTitle, lineHeight = l.cardTitle * 1.3f, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(5.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    with(SourceRowBadges(source)) { Badges() }
                }
            }
            Spacer(Modifier.width(16.dp))
            // Size + provider + seeds
            Column(horizontalAlignment = Alignment.End) {
                // Shown only when a size is known. It uses two decimals and String.format's
                // default locale, e.g. 1.5 reads "1.50 GB".
                if (source.sizeGb > 0) Text("%.2f GB".format(source.sizeGb), color = VF.text, fontSize = l.meta, fontWeight = FontWeight.SemiBold)
                Text(source.provider.uppercase(), color = VF.textFaint, fontSize = l.small, fontWeight = FontWeight.Bold)
                // Seed count is omitted when it is zero or below, e.g. for direct sources that
                // report none.
                if (source.seeders > 0) Text("${source.seeders} seeds", color = VF.textFaint, fontSize = l.small)
            }
        }
    }
}

package com.ixlato.valflix.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.ixlato.valflix.AppGraph
import com.ixlato.valflix.debrid.DebridService
import com.ixlato.valflix.player.PlayRequest
import com.ixlato.valflix.player.Playback
import com.ixlato.valflix.player.PlaybackEvents
import com.ixlato.valflix.scrape.ScrapeQuery
import com.ixlato.valflix.scrape.ScrapeResult
import com.ixlato.valflix.scrape.Source
import com.ixlato.valflix.scrape.SourceEngine
import com.ixlato.valflix.tmdb.Episode
import com.ixlato.valflix.tmdb.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun SourcesScreen_lambda_5(mutableState: MutableState<ScrapeResult?>) = mutableState.value

private fun SourcesScreen_lambda_8(mutableState: MutableState<Source?>) = mutableState.value

private fun SourcesScreen_lambda_11(mutableState: MutableState<Job?>) = mutableState.value

private fun SourcesScreen_lambda_14(mutableState: MutableState<PlayRequest?>) = mutableState.value

private fun SourcesScreen_lambda_17(mutableState: MutableState<Boolean>) =
    mutableState.value

private fun SourcesScreen_lambda_18(mutableState: MutableState<Boolean>, value: Boolean) {
    mutableState.value = value
}

private fun SourcesScreen_lambda_21(mutableState: MutableIntState) = mutableState.intValue

private fun SourcesScreen_lambda_24(mutableState: MutableState<DebridService?>) =
    mutableState.value

private fun SourcesScreen_lambda_29(mutableState: MutableIntState) = mutableState.intValue

private fun SourcesScreen_lambda_32(mutableState: MutableIntState) = mutableState.intValue

private fun SourcesScreen_lambda_35(mutableState: MutableState<String?>) = mutableState.value

private fun SourcesScreen_lambda_38(mutableState: MutableState<String?>) = mutableState.value

private fun SourcesScreen_startPlayer(
    item: MediaItem, subtitle: String?, episode: Episode?, meta: String?,
    startOver: Boolean, resumePercent: Float?, graph: AppGraph, context: Context,
    askFor: MutableState<PlayRequest?>, url: String, autoplay: Boolean = false,
) {
    // Season and episode stay null when there is no episode.
    val request = PlayRequest(
        url = url, title = item.title, subtitle = subtitle, mediaKind = item.type,
        tmdbId = item.id, season = episode?.season, episode = episode?.number,
        sourceInfo = meta, autoplay = autoplay, startOver = startOver,
        resumePercent = resumePercent
    )
    // Mode 1 hands off to an external player; any mode other than 1 or 2 uses the built-in one.
    when (graph.prefs.playerMode) {
        1 -> Playback.external(context, request)
        // Autoplay goes straight to the built-in player; a manual pick asks first.
        2 -> if (autoplay) Playback.builtIn(context, request) else askFor.value = request
        else -> Playback.builtIn(context, request)
    }
}

private fun SourcesScreen_runAutoplay(
    query: ScrapeQuery?, scope: CoroutineScope, resultState: MutableState<ScrapeResult?>,
    failed: SnapshotStateList<String>, jobState: MutableState<Job?>,
    engine: SourceEngine, context: Context,
    autoTotal: MutableIntState, autoIndex: MutableIntState, resolving: MutableState<Source?>,
    autoLaunchedUrl: MutableState<String?>, autoLaunchedHash: MutableState<String?>,
    item: MediaItem, subtitle: String?, episode: Episode?, meta: String?,
    startOver: Boolean, resumePercent: Float?, graph: AppGraph,
    askFor: MutableState<PlayRequest?>, from: Int,
) {
    // Without a query, nothing is cancelled or started.
    val q = query ?: return
    // Only direct sources or ones cached on a service are tried. With no result yet, this list is
    // empty, so the loop is skipped and the toast shows at once.
    val candidates = resultState.value?.sources
        .orEmpty()
        .filter { (it.isDirect || it.cachedOn.isNotEmpty()) && it.hash !in failed }

    // Cancel any in-flight cycle before starting a new one.
    jobState.value?.cancel()
    jobState.value = scope.launch {
        // This total and the indices below refer to the filtered list, not the full source list.
        autoTotal.intValue = candidates.size
        // Start at `from`; sources already in `failed` were filtered out above.
        for (i in from until candidates.size) {
            val s = candidates[i]
            autoIndex.intValue = i
            resolving.value = s
            val r = engine.resolve(s, q)
            // After a failed resolve, resolving keeps this source until the next iteration
            // replaces it or the loop ends.
            if (r == null) {
                failed += s.hash   // remember this one failed so it's skipped next time
                continue
            }
            resolving.value = null
            // Track the launched url and its source hash, so a launch that fails can mark
            // the right source dead when the screen resumes.
            autoLaunchedUrl.value = r.first
            autoLaunchedHash.value = s.hash
            // Cleared so that a failure recorded for an earlier url can't match on the next
            // resume.
            PlaybackEvents.lastFailedUrl = null
            SourcesScreen_startPlayer(item, subtitle, episode, meta, startOver, resumePercent, graph, context, askFor, r.first, autoplay = true)
            return@launch
        }
        // Every candidate faltered — none of the sources would play.
        resolving.value = null
        autoIndex.intValue = -1
        Toast.makeText(context, "None of the sources would play. Pick one from the list " +
            "to see what's wrong.", Toast.LENGTH_LONG).show()
    }
}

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
        // Clearing the url before checking means a later resume with no new launch does nothing,
        // so one failed launch leads to at most one retry.
        val url = SourcesScreen_lambda_35(autoLaunchedUrl) ?: return@LifecycleEventObserver
        autoLaunchedUrl.value = null
        // Back from a player that failed before it started: mark that source dead and try the rest.
        if (PlaybackEvents.lastFailedUrl == url && PlaybackEvents.lastStartedUrl != url) {
            SourcesScreen_lambda_38(autoLaunchedHash)?.let { failed += it }
            // Starting again at 0 is right because the list is filtered again without the hash
            // just added, so the remaining candidates move up.
            SourcesScreen_runAutoplay(
                query, scope, resultState, failed, jobState, engine, context, autoTotal, autoIndex,
                resolving, autoLaunchedUrl, autoLaunchedHash, item, subtitle, episode, meta,
                startOver, resumePercent, graph, askFor, 0
            )
        } else {
            // Setting -1 ends autoplay progress, either because playback started or because the
            // failure on record belongs to another url.
            autoIndex.intValue = -1
        }
    }
    owner.lifecycle.addObserver(observer)
    // Removing the observer on dispose stops resumes from restarting autoplay for a screen that is
    // gone.
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

/*
 * Builds the action row of a details screen: a play button, a trailer button that appears only
 * when trailer keys exist, and a watchlist toggle that appears only when Trakt is linked. The
 * caller owns every MutableState passed in, and this code reads them for labels and writes them
 * from coroutines in the given scope. Each async button sets its busy flag before the suspend call
 * and clears it after, so taps are ignored while one request is in flight.
 */
package com.ixlato.valflix.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import com.ixlato.valflix.AppGraph
import com.ixlato.valflix.player.Trailers
import com.ixlato.valflix.tmdb.Details
import com.ixlato.valflix.tmdb.Episode
import com.ixlato.valflix.tmdb.MediaItem
import com.ixlato.valflix.tmdb.MediaType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The pill-button row under the title: Resume / Play, Trailer, and the Trakt watchlist
 * toggle.
 */
@Composable
internal fun DetailsActions(
    item: MediaItem,
    graph: AppGraph,
    playTarget: Triple<Int, Int, Boolean>?,
    nav: Nav,
    details: Details,
    scope: CoroutineScope,
    playFocus: FocusRequester,
    context: Context,
    inWatchlist: MutableState<Boolean?>,
    prefsVersion: State<Int>,
    askResume: MutableState<Pair<Episode?, ResumePoint>?>,
    trailerLoading: MutableState<Boolean>,
    watchlistBusy: MutableState<Boolean>,
) {
    // "Resume" when a movie has a saved resume point; shows use the play target instead.
    val resumePoint = if (item.type == MediaType.MOVIE) {
        // re-check whenever resume prefs or the watch mark change
        remember(prefsVersion.value, graph.watch.movie(item.id)) {
            resumePointFor(graph, item, null)
        }
    } else {
        // Shows never get a resume point here, so for them the label and action come only from
        // playTarget.
        null
    }
    val playLabel = when {
        resumePoint != null -> "Resume ${resumePoint.label()}"
        item.type == MediaType.MOVIE -> "Play"
        // playTarget holds season, episode and whether that episode has progress, so Triple(2, 5,
        // true) reads "Resume S2 E5" and Triple(2, 5, false) reads "Play S2 E5".
        playTarget != null -> if (playTarget.third) "Resume S${playTarget.first} E${playTarget.second}"
        else "Play S${playTarget.first} E${playTarget.second}"
        else -> "Play"
    }
    PillButton(
        playLabel, Icons.Filled.PlayArrow,
        {
            if (item.type == MediaType.MOVIE) {
                // Passing a null episode marks this as a movie start, and askResume is handed over
                // so a resume prompt can be raised.
                startPlayback(nav, details, graph, item, askResume, null)
            } else {
                playShow(playTarget, scope, graph, item, nav, details, askResume)
            }
        }, requester = playFocus, primary = true
    )
    if (details.trailerKeys.isNotEmpty()) {
        val trailerLabel = if (trailerLoading.value) "Loading…" else "Trailer"
        PillButton(trailerLabel, onClick = {
            if (trailerLoading.value) return@PillButton // already resolving one
            scope.launch {
                trailerLoading.value = true
                val started = Trailers.play(context, details.trailerKeys, item.title)
                // The flag is cleared before the result is checked, so the button returns to
                // "Trailer" whether or not playback started.
                trailerLoading.value = false
                if (!started) {
                    val reason = Trailers.lastError ?: "unknown error"
                    Toast.makeText(context, "Couldn't play the trailer: $reason", Toast.LENGTH_LONG).show()
                }
            }
        })
    }
    if (graph.trakt.linked) {
        // An unknown membership (null) is treated as not on the list, so the button offers "Add".
        val onList = inWatchlist.value == true
        val wlLabel = when {
            watchlistBusy.value -> "Saving…"
            onList -> "Remove from Watchlist"
            else -> "Add to Watchlist"
        }
        val wlIcon = if (onList) Icons.Filled.Close else Icons.Filled.Add
        PillButton(wlLabel, wlIcon, onClick = {
            if (watchlistBusy.value) return@PillButton
            scope.launch {
                watchlistBusy.value = true
                // onList is the value from the composition that built this lambda, so the request
                // matches the label the user tapped.
                val ok = if (onList) graph.trakt.removeFromWatchlist(item.type, item.id)
                else graph.trakt.addToWatchlist(item.type, item.id)
                watchlistBusy.value = false
                // Only a successful call flips the toggle and clears UiCache; on failure both stay
                // unchanged.
                if (ok) {
                    inWatchlist.value = !onList
                    UiCache.clear()
                }
                val msg = if (!ok) "Trakt didn't accept that. Try again."
                else if (onList) "Removed from your Trakt watchlist" else "Added to your Trakt watchlist"
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
        })
    }
}

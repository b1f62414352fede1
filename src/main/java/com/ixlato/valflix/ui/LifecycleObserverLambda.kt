package com.ixlato.valflix.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.ixlato.valflix.AppGraph
import com.ixlato.valflix.scrape.ScrapeQuery
import com.ixlato.valflix.scrape.Source
import com.ixlato.valflix.scrape.SourceEngine
import com.ixlato.valflix.tmdb.Episode
import com.ixlato.valflix.tmdb.MediaItem
import android.content.Context
import kotlinx.coroutines.CoroutineScope

/**
 * Same captured values as DisposableEffectLambda, but the lifecycle owner comes from each callback
 * rather than from a field, and the owner and event go last.
 */
class LifecycleObserverLambda(private val sourcesState: MutableState<List<Source>>, private val errorState: MutableState<String?>, private val sources: SnapshotStateList<Source>, private val query: ScrapeQuery, private val scope: CoroutineScope, private val loadingState: MutableState<Boolean>, private val progressState: MutableState<String?>, private val engine: SourceEngine, private val context: Context, private val selectedIndex: MutableIntState, private val focusedIndex: MutableIntState, private val playState: MutableState<PlayRequest?>, private val item: MediaItem, private val title: String, private val episode: Episode?, private val subtitle: String?, private val autoPlay: Boolean, private val startPosition: Float?, private val appGraph: AppGraph, private val pendingPlay: MutableState<PendingPlay?>) : LifecycleEventObserver {
    /**
     * Every lifecycle event is forwarded and none are filtered here.
     */
    override fun onStateChanged(owner: LifecycleOwner, event: Lifecycle.Event) {
        onLifecycleChanged(sourcesState, errorState, sources, query, scope, loadingState, progressState, engine, context, selectedIndex, focusedIndex, playState, item, title, episode, subtitle, autoPlay, startPosition, appGraph, pendingPlay, owner, event)
    }
}

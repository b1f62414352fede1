package com.ixlato.valflix.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.LifecycleOwner
import com.ixlato.valflix.AppGraph
import com.ixlato.valflix.scrape.ScrapeQuery
import com.ixlato.valflix.scrape.Source
import com.ixlato.valflix.scrape.SourceEngine
import com.ixlato.valflix.tmdb.Episode
import com.ixlato.valflix.tmdb.MediaItem
import kotlinx.coroutines.CoroutineScope

/**
 * Holds every value the effect body reads so that body can live in onDisposableEffect. The
 * constructor order must match that function's parameter order, with the effect scope added last.
 */
class DisposableEffectLambda(private val owner: LifecycleOwner, private val sourcesState: MutableState<List<Source>>, private val errorState: MutableState<String?>, private val sources: SnapshotStateList<Source>, private val query: ScrapeQuery, private val scope: CoroutineScope, private val loadingState: MutableState<Boolean>, private val progressState: MutableState<String?>, private val engine: SourceEngine, private val context: Context, private val selectedIndex: MutableIntState, private val focusedIndex: MutableIntState, private val playState: MutableState<PlayRequest?>, private val item: MediaItem, private val title: String, private val episode: Episode?, private val subtitle: String?, private val autoPlay: Boolean, private val startPosition: Float?, private val appGraph: AppGraph, private val pendingPlay: MutableState<PendingPlay?>) : Function1<DisposableEffectScope, DisposableEffectResult> {
    /**
     * Each time the effect runs, the same captured values are forwarded, so changed state needs a
     * new instance to be seen.
     */
    override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult {
        return onDisposableEffect(owner, sourcesState, errorState, sources, query, scope, loadingState, progressState, engine, context, selectedIndex, focusedIndex, playState, item, title, episode, subtitle, autoPlay, startPosition, appGraph, pendingPlay, effectScope)
    }
}

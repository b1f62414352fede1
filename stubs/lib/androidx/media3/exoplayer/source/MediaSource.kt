// Stand-in for androidx.media3.exoplayer.source.MediaSource, DefaultMediaSourceFactory,
// ProgressiveMediaSource and MergingMediaSource (Media3 is on Google's Maven only). A source is the
// list of media items it reads, each with the data source factory it reads through; merging joins lists.
package androidx.media3.exoplayer.source

import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource

interface MediaSource {
    val loads: List<Pair<MediaItem, DataSource.Factory>>

    interface Factory {
        fun createMediaSource(mediaItem: MediaItem): MediaSource
    }
}

/** Progressive files and HLS playlists alike: the stand-in only opens the item's URI. */
class DefaultMediaSourceFactory(private val dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
    override fun createMediaSource(mediaItem: MediaItem): MediaSource = ProgressiveMediaSource(mediaItem, dataSourceFactory)
}

class ProgressiveMediaSource internal constructor(item: MediaItem, factory: DataSource.Factory) : MediaSource {
    override val loads = listOf(item to factory)

    class Factory(private val dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
        override fun createMediaSource(mediaItem: MediaItem): MediaSource = ProgressiveMediaSource(mediaItem, dataSourceFactory)
    }
}

class MergingMediaSource(vararg sources: MediaSource) : MediaSource {
    override val loads = sources.flatMap { it.loads }
}

package com.ixlato.valflix.debrid

import com.ixlato.valflix.scrape.Release
import com.ixlato.valflix.scrape.ScrapeQuery

/**
 * Selects the correct video file out of a debrid result: the largest video for a movie, or the
 * episode file matching season/episode for a show pack.
 */
object FilePick {
    private val VIDEO = listOf(".mkv", ".mp4", ".avi", ".m4v", ".mov", ".ts", ".m2ts", ".wmv", ".webm", ".mpg", ".mpeg")

    fun isVideo(name: String): Boolean {
        val n = name.lowercase()
        // The whole lowercased path is searched, so a "sample" or "trailer" folder also excludes
        // its files.
        return VIDEO.any { n.endsWith(it) } && !n.contains("sample") && !n.contains("trailer")
    }

    fun <T> pick(files: List<T>, name: (T) -> String, size: (T) -> Long, q: ScrapeQuery): T? {
        val videos = files.filter { isVideo(name(it)) }
        if (videos.isEmpty()) return null

        if (q.isMovie) return videos.maxByOrNull(size)

        val s = q.season
        val e = q.episode
        if (s != null && e != null) {
            val episodeFiles = videos.filter { f ->
                val base = name(f).substringAfterLast('/')
                Release.hasEpisodeTag(base) && Release.episodeMatch(base, s, e) != null
            }
            // If several files match, the largest wins.
            episodeFiles.maxByOrNull(size)?.let { return it }
            // No tagged match: only a lone video file is taken as the episode.
            return if (videos.size == 1) videos.first() else null
        }
        // A show query without both season and episode falls back to the largest video.
        return videos.maxByOrNull(size)
    }
}

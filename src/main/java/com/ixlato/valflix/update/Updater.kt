package com.ixlato.valflix.update

import com.ixlato.valflix.core.Http
import com.ixlato.valflix.core.str
import java.io.IOException

/** A release newer than this build, as the release feed describes it. */
data class Update(val version: String, val url: String, val notes: String)

/**
 * Checks the release feed, a JSON object {version, url, notes}, for a build newer than this one,
 * and keeps what the last check found for the update dialog.
 */
class Updater {
    /** The newer release the last check found, or null. */
    var latest: Update? = null
        private set

    private var startChecked = false

    /**
     * Returns the newer release, or null when there is none; throws when the feed can't be read. The
     * start-up check (force = false) reads the feed once per process; later ones return null.
     */
    suspend fun check(force: Boolean): Update? {
        if (!force && startChecked) return null
        startChecked = true
        latest = read(FEED_URL)
        return latest
    }

    companion object {
        const val CURRENT = "0.1.45"
        /** The release feed that the update check reads. */
        const val FEED_URL = "https://updates.valflix.example/latest.json"

        /**
         * The release the feed at [url] offers, when it has a version and a url and is newer than [CURRENT].
         * A failed request or a body that isn't a JSON object throws an IOException.
         */
        internal suspend fun read(url: String): Update? {
            val feed = Http.get(url).takeIf { it.ok }?.obj() ?: throw IOException("The update feed can't be read.")
            val version = feed.str("version") ?: return null
            val link = feed.str("url") ?: return null
            return if (isNewer(version, CURRENT)) Update(version, link, feed.str("notes").orEmpty()) else null
        }

        /** Dotted numeric comparison: "0.1.46" and "0.2" are newer than "0.1.45"; a missing part counts as 0. */
        internal fun isNewer(a: String, b: String): Boolean {
            val x = a.split('.').map { it.trim().toIntOrNull() ?: 0 }
            val y = b.split('.').map { it.trim().toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(x.size, y.size)) {
                val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
                if (d != 0) return d > 0
            }
            return false
        }
    }
}

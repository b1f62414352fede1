package com.ixlato.valflix.accounts

/**
 * A single title's watched state, merged from:
 *  1. the phone's local resume store ([com.ixlato.valflix.core.Prefs]);
 *  2. Trakt's history (watched ids + playback progress).
 *
 * @param watched  fully finished, or confirmed watched by Trakt.
 * @param progress fraction watched of a partially-watched title, or
 *                 `null` when it isn't in progress.
 */
data class WatchMark(
    val watched: Boolean,
    val progress: Float?,
) {
    /**
     * Neither finished nor in progress. Returned when no local record or Trakt data gives a mark.
     */
    companion object {
        val NONE = WatchMark(false, null)
    }
}

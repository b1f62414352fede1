package com.ixlato.valflix.core

/**
 * Keys built into the app. None ships with this source: tmdb is blank so the user's own key is
 * asked for, and the client ids are placeholders, as RealDebrid's openClientId is.
 */
object BuiltInKeys {
    const val tmdb = ""
    const val traktId = "YOUR_TRAKT_CLIENT_ID"
    const val premiumizeId = "YOUR_PREMIUMIZE_CLIENT_ID"
}

package com.ixlato.valflix.core

/** Keys built into the app. With tmdb blank, the app asks for the user's own TMDb key. */
object BuiltInKeys {
    const val tmdb = ""
    const val traktId = "YOUR_TRAKT_CLIENT_ID"
    const val premiumizeId = "YOUR_PREMIUMIZE_CLIENT_ID"
}

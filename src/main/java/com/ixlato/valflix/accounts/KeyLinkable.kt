package com.ixlato.valflix.accounts

/** API-key link: user pastes a key from the service settings page. */
interface KeyLinkable : Linkable {
    /**
     * Page where the user copies the key passed to linkWithKey.
     */
    val keyUrl: String
    suspend fun linkWithKey(key: String): String?
}

package com.ixlato.valflix.accounts

/**
 * Uniform link/status/unlink surface for personal services.
 */
interface Linkable {
    val id: String
    val name: String      // canonical brand, e.g. "Premiumize"
    val linked: Boolean
    /**
     * Null means there is no status line to show.
     */
    suspend fun status(): String?   // one-line status or null
    fun unlink()
}

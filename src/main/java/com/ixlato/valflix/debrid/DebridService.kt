package com.ixlato.valflix.debrid

import com.ixlato.valflix.accounts.Linkable
import com.ixlato.valflix.scrape.ScrapeQuery
import com.ixlato.valflix.scrape.Source

import org.json.JSONException

/** A debrid provider the user can link to an account. */
abstract class DebridService : Linkable {
    /**
     * Short label for the provider, such as "AD" for AllDebrid, kept apart from the full display
     * name.
     */
    abstract val short: String
    /** Which of these magnet hashes the account holds cached. */
    @Throws(JSONException::class)
    abstract suspend fun checkCached(hashes: List<String>, q: ScrapeQuery): Set<String>
    /** On-demand: get a directly-streamable link for the source. Null if it can't be unlocked. */
    @Throws(JSONException::class)
    abstract suspend fun resolve(source: Source, q: ScrapeQuery): String?
}

package com.ixlato.valflix.ui

import com.ixlato.valflix.scrape.NzbIndexer
import com.ixlato.valflix.scrape.Usenet

import java.net.URI

/**
 * Test then save for a Usenet indexer: unless the indexer already has a name, its label
 * comes from the indexer URL's host.
 */
internal class UsenetIndexerSave(
    private val usenet: Usenet,
    private val url: String,
    private val indexer: NzbIndexer,
) : suspend (String) -> String? {
    /**
     * A test error is returned as is, and nothing is saved.
     */
    override suspend fun invoke(password: String): String? = usenet.test(url, password) ?: run {
        val label = runCatching {
            URI(url).host.removePrefix("api.").removePrefix("www.").substringBefore('.')
        }.getOrNull()?.replaceFirstChar { it.uppercase() } ?: "Indexer ${indexer.slot}"
        // A configured indexer keeps its name.
        usenet.save(indexer.slot, indexer.name.takeIf { indexer.configured } ?: label, url, password)
        null
    }
}

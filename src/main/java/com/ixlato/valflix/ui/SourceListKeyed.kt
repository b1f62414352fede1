/*
 * Gives each list index a key by passing it and its source to key.
 */
package com.ixlato.valflix.ui

import com.ixlato.valflix.scrape.Source

class SourceListKeyed(private val key: (Int, Source) -> Any, private val items: List<Source>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}

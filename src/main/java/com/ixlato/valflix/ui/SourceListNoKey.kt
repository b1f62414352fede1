/*
 * Returns null for every index, though reading items[index] first still fails on an out-of-range
 * index.
 */
package com.ixlato.valflix.ui

import com.ixlato.valflix.scrape.Source

class SourceListNoKey(private val items: List<Source>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

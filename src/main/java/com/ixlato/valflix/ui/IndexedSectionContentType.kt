package com.ixlato.valflix.ui

/** Content type: every item has none. */
private class IndexedSectionContentType(private val items: List<String>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // An out-of-range i still throws here, though the value is unused.
        items[i]
        return null
    }
}

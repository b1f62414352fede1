package com.ixlato.valflix.ui

/** Item key: hands the index and its item to the caller's key function. */
private class IndexedSectionKey(
    private val key: (Int, String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    /**
     * i must be within items, or items[i] throws.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}

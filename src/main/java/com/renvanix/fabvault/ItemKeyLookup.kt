package com.renvanix.fabvault

/** Maps a lazy-list index to the key of the item at that index in [items]. */
class ItemKeyLookup(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * An out-of-range index throws; key must never return null here.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

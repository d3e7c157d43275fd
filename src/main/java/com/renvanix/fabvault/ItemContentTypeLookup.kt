package com.renvanix.fabvault

/** Content-type sibling of [ItemKeyLookup]: maps a lazy-list index to the content type of the
 *  item at that index in [items].
 */
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An out-of-range index throws; unlike the key, null is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

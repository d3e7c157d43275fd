package com.renvanix.fabvault

private object NullItemKey : (Any?) -> Any? {
    /**
     * Every item maps to null, whatever its value or type.
     */
    override fun invoke(item: Any?): Any? = null
}

package com.renvanix.fabvault

/** Shared lambda that maps every lazy-list item to `null`, used as the default content type. */
val NullContentType: (Any?) -> Any? = { null }

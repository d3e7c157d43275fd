/*
 * Holds immutable content status, with defaults meaning no catalog, nothing installed, idle and
 * zero progress.
 */
package com.renvanix.fabvault

data class ContentState(
    val catalog: ContentCatalog? = null,
    val installed: Map<String, String> = emptyMap(),
    val busy: Boolean = false,
    val message: String = "",
    val progress: Float = 0f,
    val imageRevision: Int = 0,
    val restartRequired: Boolean = false
)

package com.renvanix.fabvault

/**
 * Private to this file; each tab pairs a Screen with its label and icon.
 */
private data class NavTab(
    val screen: Screen,
    val label: String,
    val icon: String,
)

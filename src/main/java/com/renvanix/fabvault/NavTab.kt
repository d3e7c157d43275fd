package com.renvanix.fabvault

/**
 * Each tab pairs a Screen with its label and icon.
 */
internal data class NavTab(
    val screen: Screen,
    val label: String,
    val icon: String,
)

package com.renvanix.fabvault

/**
 * Data class, so infos with equal fields compare equal.
 */
data class VersionInfo(val version: String, val generatedAt: String, val mode: String)

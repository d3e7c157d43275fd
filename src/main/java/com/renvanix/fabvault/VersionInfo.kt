package com.renvanix.fabvault

/**
 * File-private, so only code in this file can construct or read it.
 */
private data class VersionInfo(val version: String, val generatedAt: String, val mode: String)

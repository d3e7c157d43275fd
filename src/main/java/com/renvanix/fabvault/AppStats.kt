/*
 * Groups five Long counts covering cards, printings, images and release notes.
 */
package com.renvanix.fabvault

data class AppStats(
    val cardCount: Long,
    val printingCount: Long,
    val imageCount: Long,
    val releaseNoteCount: Long,
    val releaseNoteEntryCount: Long,
)

/*
 * Immutable metadata for a downloadable card database: its location, packed and unpacked sizes,
 * hashes, and card and printing counts.
 */
package com.renvanix.fabvault

/**
 * Release-note fields default to null, so callers may leave them out.
 */
data class RemoteDatabase(
    val version: String,
    val revision: Long,
    val url: String,
    val bytes: Long,
    val sha256: String,
    val unpackedBytes: Long,
    val entrySha256: String,
    val cardCount: Long,
    val printingCount: Long,
    val releaseNoteCount: Long? = null,
    val releaseNoteEntryCount: Long? = null,
    val releaseNoteLinkCount: Long? = null,
    val releaseNotesVersion: String? = null,
)

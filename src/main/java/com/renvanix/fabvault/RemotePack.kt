/*
 * Immutable metadata for a downloadable image pack: its location, sizes, hash and image count.
 */
package com.renvanix.fabvault

data class RemotePack(
    val code: String,
    val name: String,
    val version: String,
    val url: String,
    val bytes: Long,
    val sha256: String,
    val unpackedBytes: Long,
    val imageCount: Int,
)

/*
 * Holds one release note's text, source details and entry type, plus an optional linked card id.
 */
package com.renvanix.fabvault

data class ReleaseNote(
    val id: String,
    val productName: String,
    val setCode: String,
    val title: String,
    val publishedDate: String,
    val fullText: String,
    val excerpt: String,
    val sourceWarning: String,
    val entryType: String,
    val mechanicKeyword: String,
    val sourceFile: String,
    val linkedCardId: String?
)

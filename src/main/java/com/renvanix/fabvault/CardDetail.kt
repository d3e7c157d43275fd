/*
 * Bundles one card's attributes, rules text and legality strings with its printings and release
 * notes.
 */
package com.renvanix.fabvault

/**
 * Stats stay nullable strings, and printings and release notes default to empty lists when
 * omitted.
 */
data class CardDetail(
    val id: String,
    val displayName: String,
    val pitch: String?,
    val cost: String?,
    val power: String?,
    val defense: String?,
    val health: String?,
    val intelligence: String?,
    val types: String,
    val keywords: String,
    val trueText: String,
    val printedText: String,
    val blitzLegal: String,
    val ccLegal: String,
    val upfLegal: String,
    val silverAgeLegal: String,
    val llStatus: String,
    val sourceUpdatedAt: String,
    val printings: List<Printing> = emptyList(),
    val releaseNotes: List<ReleaseNote> = emptyList(),
)

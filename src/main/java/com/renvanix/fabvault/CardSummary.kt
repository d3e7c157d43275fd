/*
 * Carries display-ready card fields for one search result.
 */
package com.renvanix.fabvault

data class CardSummary(
    val id: String,
    val displayName: String,
    val pitch: String?,
    val cost: String?,
    val power: String?,
    val defense: String?,
    val types: String,
    val classes: String,
    val trueText: String,
    val setCode: String,
    val imagePath: String?
) {
    /**
     * Joins id, set code and image path (blank when null) so entries sharing an id still get
     * distinct keys.
     */
    val stableKey: String get() = "$id-$setCode-${imagePath.orEmpty()}"
}

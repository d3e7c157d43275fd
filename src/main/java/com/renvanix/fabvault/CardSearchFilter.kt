/*
 * Holds every criterion of a card search in one immutable value; blank strings, empty sets and
 * default StatFilter values stand for an unset criterion.
 */
package com.renvanix.fabvault

data class CardSearchFilter(
    val text: String = "",
    val setCode: String = "",
    val collectorNumber: String = "",
    val rarities: Set<String> = emptySet(),
    val finishes: Set<String> = emptySet(),
    val pitchColors: Set<String> = emptySet(),
    val pitch: StatFilter = StatFilter(),
    val cost: StatFilter = StatFilter(),
    val power: StatFilter = StatFilter(),
    val defense: StatFilter = StatFilter(),
    val health: StatFilter = StatFilter(),
    val intelligence: StatFilter = StatFilter(),
    val types: Set<String> = emptySet(),
    val classes: Set<String> = emptySet(),
    val talents: Set<String> = emptySet(),
    val keywords: Set<String> = emptySet(),
    val legalityFormat: String = "",
    val legalityStatus: String = ""
) {
    /**
     * Compares with a freshly built default instance through data-class equality, so this is true
     * only when every field equals its default; a set filled and then emptied counts as default
     * again.
     */
    val isEmpty: Boolean get() = this == CardSearchFilter()
}

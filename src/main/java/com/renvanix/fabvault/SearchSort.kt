/*
 * Enumerates the sort choices, each with a fixed label string.
 */
package com.renvanix.fabvault

enum class SearchSort(val label: String) {
    NameAsc("Name A-Z"),
    SetCollector("Set / Collector Number"),
    Cost("Cost"),
    Pitch("Pitch"),
    Power("Power"),
    Defense("Defense"),
    RecentSearches("Recently searched"),
    RecentViews("Recently viewed"),
}

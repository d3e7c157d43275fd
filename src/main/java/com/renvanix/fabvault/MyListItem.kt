package com.renvanix.fabvault

internal data class MyListItem(
    val id: Long,
    val cardId: String,
    val displayName: String,
    val printingId: String?,
    val quantity: Int,
    val setCode: String,
    val collectorNumber: String,
    val finish: String,
    val imagePath: String?,
    val printings: List<Printing>,
) {
    /**
     * Blank parts are dropped: setCode "S1", collectorNumber "", finish "Foil" gives "S1 Foil".
     */
    val printingLabel: String
        get() = if (printingId == null) "Any Non-Foil"
        else listOf(setCode, collectorNumber, finish).filter { it.isNotBlank() }.joinToString(" ")
}

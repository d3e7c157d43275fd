/*
 * A closed set of destinations: data objects carry no arguments, while data classes carry the ids
 * they need.
 */
package com.renvanix.fabvault

/**
 * Because the class is sealed, a when over Screen can cover every case without an else branch.
 */
sealed class Screen {
    data object Home : Screen()
    data object Vault : Screen()
    data object Search : Screen()
    data object Filters : Screen()
    data object MyList : Screen()
    data object ReleaseNotes : Screen()
    data class MyListDetail(val listId: Long) : Screen()
    data class Detail(val cardId: String, val returnListId: Long? = null) : Screen()
    data class ReleaseNoteDetail(
        val entryId: String,
        val returnCardId: String? = null,
        val returnListId: Long? = null,
    ) : Screen()
    data object Settings : Screen()
}

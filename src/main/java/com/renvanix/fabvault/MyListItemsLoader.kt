/*
 * Fetches the items of one list, fixed at construction, from the repository.
 */
package com.renvanix.fabvault

internal class MyListItemsLoader(
    private val repository: FabRepository,
    private val listId: Long
) {
    suspend operator fun invoke(): List<MyListItem> = repository.myListItems(listId)
}

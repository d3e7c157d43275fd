/*
 * Sets the printing id of the given list item in the repository.
 */
package com.renvanix.fabvault

suspend fun updatePrinting(repository: FabRepository, item: MyListItem, printingId: String) {
    repository.updateMyListPrinting(item.id, printingId)
}

/*
 * Stores a new quantity for the given list item through the repository.
 */
package com.renvanix.fabvault

suspend fun updateQuantity(repository: FabRepository, item: MyListItem, quantity: Int) {
    repository.updateMyListQuantity(item.id, quantity)
}

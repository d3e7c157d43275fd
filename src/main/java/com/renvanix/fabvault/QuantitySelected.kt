/*
 * Saves a chosen quantity for one list item on the IO dispatcher, then bumps a shared counter so
 * readers of that counter can reload.
 */
package com.renvanix.fabvault

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class QuantitySelected(
    private val scope: CoroutineScope,
    private val repository: FabRepository,
    private val item: MyListItem,
    private val refresh: MutableIntState
) : (Int) -> Unit {
    override fun invoke(quantity: Int) {
        scope.launch {
            withContext(Dispatchers.IO) { updateQuantity(repository, item, quantity) }
            // Incremented only after the write completes, so a reload sees the new quantity.
            refresh.intValue++
        }
    }
}

/*
 * Callback that takes a printing id, updates this item's printing, then bumps the refresh counter.
 */
package com.renvanix.fabvault

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PrintingSelector(
    private val scope: CoroutineScope,
    private val repository: FabRepository,
    private val item: MyListItem,
    private val refresh: MutableIntState,
) : (String) -> Unit {
    override fun invoke(printingId: String) {
        // Returns at once; the update and counter bump run later in the given scope.
        scope.launch { updatePrintingAndRefresh(repository, item, printingId, refresh) }
    }
}

package com.renvanix.fabvault

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updatePrintingAndRefresh(repository: FabRepository, item: MyListItem, printingId: String, refresh: MutableIntState) {
    // The counter bump waits for this write and is skipped if it throws.
    withContext(Dispatchers.IO) { updatePrinting(repository, item, printingId) }
    // Bumping the counter makes the list screen reload its items.
    refresh.intValue = refresh.intValue + 1
}

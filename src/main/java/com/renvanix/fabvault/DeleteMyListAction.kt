package com.renvanix.fabvault

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Delete [list] on a background thread, then bump the list-refresh counter and clear the
 * pending-delete target.
 */
internal suspend fun deleteMyListAction(
    repository: FabRepository,
    list: MyCardList,
    refresh: MutableIntState,
    deleteTarget: MutableState<MyCardList?>,
) {
    withContext(Dispatchers.IO) { repository.deleteMyList(list.id) }
    // Runs only after deleteMyList returns; if it throws, the counter and deleteTarget stay
    // unchanged.
    refresh.intValue++
    deleteTarget.value = null
}

package com.renvanix.fabvault

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Run [FabRepository.renameMyList] on a background thread, then bump the list-refresh counter and
 * clear the pending-rename target.
 */
internal suspend fun renameMyListAction(
    repository: FabRepository,
    list: MyCardList,
    name: String,
    refresh: MutableIntState,
    renameTarget: MutableState<MyCardList?>,
) {
    withContext(Dispatchers.IO) { repository.renameMyList(list.id, name) }
    // Reached only after renameMyList returns; if it throws, the refresh is skipped and
    // renameTarget keeps its list.
    refresh.intValue++
    renameTarget.value = null
}

package com.renvanix.fabvault

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Run [FabRepository.createMyList] on a background thread, then bump the list-refresh counter and
 * close the create dialog.
 */
internal suspend fun createMyListAction(
    repository: FabRepository,
    name: String,
    refresh: MutableIntState,
    showCreate: MutableState<Boolean>,
) {
    withContext(Dispatchers.IO) { repository.createMyList(name) }
    // Reached only once createMyList returns; a thrown error skips the refresh and leaves the
    // create dialog open.
    refresh.intValue++
    showCreate.value = false
}

/*
 * Exports a list's code on the IO dispatcher, then shares it as text under the list's current name
 * and leaves share mode.
 */
package com.renvanix.fabvault

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ShareListCodes(
    private val context: Context,
    private val repository: FabRepository,
    private val listId: Long,
    private val name: State<String>,
    private val shareMode: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        val code = withContext(Dispatchers.IO) { repository.exportMyListCode(listId) }
        shareText(context, "${name.value}\n$code")
        // Share mode is cleared only after sharing; if the export throws, it stays on.
        shareMode.value = false
    }
}

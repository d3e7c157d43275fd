/*
 * Imports the list code on the IO dispatcher, then passes the returned Long to onImported or
 * writes an error message.
 */
package com.renvanix.fabvault

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runListImport(repository: FabRepository, value: MutableState<String>, importing: MutableState<Boolean>, error: MutableState<String?>, onImported: (Long) -> Unit) {
    val result = withContext(Dispatchers.IO) { importListCode(repository, value) }
    // Reset before branching, so the flag clears on success and failure alike.
    importing.value = false
    result.onSuccess(onImported)
    // A failure with no message shows the fallback text.
    result.onFailure { error.value = it.message ?: "Invalid code" }
}

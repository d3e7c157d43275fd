/*
 * Builds share sheets from the list's current name and items on the IO dispatcher, then shares
 * them and leaves share mode.
 */
package com.renvanix.fabvault

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ShareListImages(
    private val context: Context,
    private val name: State<String>,
    private val items: State<List<MyListItem>>,
    private val shareMode: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        withContext(Dispatchers.IO) {
            // Errors become a failed Result, which is handled after returning to the caller's
            // context; share mode then stays on.
            runCatching { createMyListShareSheets(context, name.value, items.value) }
        }.onSuccess {
            shareImages(context, it)
            shareMode.value = false
        }.onFailure { Toast.makeText(context, "Unable to generate share image", Toast.LENGTH_LONG).show() }
    }
}

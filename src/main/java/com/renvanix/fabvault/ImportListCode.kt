/*
 * Imports the state's current code, turning any thrown exception into a failed Result.
 */
package com.renvanix.fabvault

import androidx.compose.runtime.MutableState

suspend fun importListCode(repository: FabRepository, value: MutableState<String>): Result<Long> =
    runCatching { repository.importMyListCode(value.value) }

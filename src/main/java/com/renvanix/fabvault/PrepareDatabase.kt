/*
 * Prepares the repository, reporting any thrown exception as a failed Result instead.
 */
package com.renvanix.fabvault

suspend fun prepareDatabase(repository: FabRepository): Result<Unit> =
    runCatching { repository.prepare() }

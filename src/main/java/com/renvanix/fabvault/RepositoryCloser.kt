/*
 * Closes the repository when the enclosing Compose DisposableEffect is disposed.
 */
package com.renvanix.fabvault

import androidx.compose.runtime.DisposableEffectResult

class RepositoryCloser(private val repository: FabRepository) : DisposableEffectResult {
    override fun dispose() = repository.close()
}

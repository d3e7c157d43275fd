/*
 * Returns the repository's filter vocabulary, keyed lists of strings, unchanged.
 */
package com.renvanix.fabvault

suspend fun loadVocabulary(repository: FabRepository): Map<String, List<String>> = repository.filterVocabulary()

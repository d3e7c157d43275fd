/*
 * Searches cards with the query, filter and sort values read from their states at call time.
 */
package com.renvanix.fabvault

import androidx.compose.runtime.MutableState

suspend fun loadSearchResults(repository: FabRepository, query: MutableState<String>, filters: MutableState<CardSearchFilter>, sort: MutableState<SearchSort>): List<CardSummary> =
    repository.searchCards(query.value, filters.value, sort.value)

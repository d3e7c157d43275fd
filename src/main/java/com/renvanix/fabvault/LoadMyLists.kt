package com.renvanix.fabvault

/** Load the user's My Lists from [repository]. */
internal suspend fun loadMyLists(repository: FabRepository): List<MyCardList> = repository.myLists()

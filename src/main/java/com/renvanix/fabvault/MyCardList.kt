/*
 * Holds one saved card list's id, name, creation text and item count.
 */
package com.renvanix.fabvault

data class MyCardList(val id: Long, val name: String, val createdAt: String, val itemCount: Int)

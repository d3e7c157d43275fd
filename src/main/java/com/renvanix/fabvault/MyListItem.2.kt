package com.renvanix.fabvault

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** A row card for a single [MyCardList] inside a `LazyColumn`'s `items(...)`; clicking it
 *  opens the list through [onOpenList].
 */
@Composable
internal fun LazyItemScope.MyListItem(items: List<MyCardList>, index: Int, onOpenList: (MyCardList) -> Unit) {
    // index must be within items, or this throws.
    val item = items[index]
    // Keyed on both values so the lambda survives recomposition but is rebuilt when the callback
    // or item changes, never opening a stale list.
    val onClick = remember(onOpenList, item) { { onOpenList(item) } }
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF131B24)),
    ) { ListCardContent(item) }
}

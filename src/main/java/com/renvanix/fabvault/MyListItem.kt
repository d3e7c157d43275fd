/*
 * Models an entry of a card list with its chosen printing, and renders a card list as a clickable
 * dark row in a lazy list. The row takes its list by index, remembers a click lambda keyed on the
 * callback and the item, and shows the name with a pluralised count through ListCardContent.
 */
package com.renvanix.fabvault

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

data class MyListItem(
    val id: Long,
    val cardId: String,
    val displayName: String,
    val printingId: String?,
    val quantity: Int,
    val setCode: String,
    val collectorNumber: String,
    val finish: String,
    val imagePath: String?,
    val printings: List<Printing>,
) {
    /**
     * A null printingId reads as "Any Non-Foil"; otherwise blank parts are dropped, so set "WTR",
     * number "" and finish "Foil" give "WTR Foil".
     */
    val printingLabel: String
        get() = if (printingId == null) "Any Non-Foil"
        else listOf(setCode, collectorNumber, finish).filter { it.isNotBlank() }.joinToString(" ")
}

/** A row card for a single [MyCardList] inside a `LazyColumn`'s `items(...)`; clicking it
 *  opens the list through [onOpenList].
 */
@Composable
internal fun LazyItemScope.MyCardListRow(items: List<MyCardList>, index: Int, onOpenList: (MyCardList) -> Unit) {
    val item = items[index]
    // Keyed on both, so the same lambda is reused across recompositions until the callback or the
    // item changes.
    val onClick = remember(onOpenList, item) { { onOpenList(item) } }
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF131B24)),
    ) { ListCardContent(item) }
}

/** The name and item count of a list, in light text for the dark row card of [MyCardListRow]. */
@Composable
internal fun ListCardContent(item: MyCardList) {
    Column(Modifier.padding(12.dp)) {
        Text(item.name, color = Color.White, style = MaterialTheme.typography.titleMedium)
        // A count of 1 gives "1 card", while 0 gives "0 cards" and 2 gives "2 cards".
        Text("${item.itemCount} card${if (item.itemCount == 1) "" else "s"}", color = Color(0xFFB8C4D0))
    }
}

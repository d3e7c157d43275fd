/*
 * Compose screens for saved card lists: the overview of every list, one list's items, and the
 * dialog that adds a card to a list. Each screen loads its data on Dispatchers.IO and keeps a
 * refresh counter as the key of its loader, so incrementing the counter reloads the data. Edits
 * run in the screen's coroutine scope and are handed that counter along with the state that shows
 * their dialog. Dialogs appear while a flag is true or a nullable target is non-null, and setting
 * it back to false or null closes them.
 */
package com.renvanix.fabvault

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** "RVA RVA001 Non-Foil": the parts of a printing as MyListItem.printingLabel joins them. */
private fun printingText(p: Printing) = listOf(p.setCode, p.collectorNumber, p.finish).filter { it.isNotBlank() }.joinToString(" ")

/**
 * A toolbar-sized button that draws the drawable resource [icon] at 22dp, with [description] as
 * its accessibility label.
 */
@Composable
private fun ActionIcon(icon: Int, description: String, onClick: () -> Unit) {
    IconButton(onClick = onClick) { Icon(painterResource(icon), description, Modifier.size(22.dp)) }
}

/** A dialog with one text field; [onConfirm] gets the text as typed. */
@Composable
private fun TextDialog(title: String, label: String, confirm: String, initial: String, error: String? = null,
                       onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // The text is remembered without a key, so [initial] is read only when the dialog first enters
    // composition; later changes to it don't reset what was typed.
    var text by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onConfirm(text) }) { Text(confirm) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = {
            Column {
                OutlinedTextField(text, { text = it }, label = { Text(label) }, modifier = Modifier.fillMaxWidth())
                // When [error] is non-null it shows in the error colour below the field, and the
                // dialog stays open so the text can be corrected.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

/** Every saved list with its item count; create, import, rename, delete, and open one. */
@Composable
internal fun MyListsScreen(repository: FabRepository, onOpenList: (Long) -> Unit) {
    val scope = rememberCoroutineScope()
    // Incrementing this counter changes the produceState key below, which reruns loadMyLists; the
    // edit actions receive it for that purpose.
    val refresh = remember { mutableIntStateOf(0) }
    val showCreate = remember { mutableStateOf(false) }
    // A non-null list opens the rename dialog for that list, and setting it back to null closes
    // the dialog.
    val renameTarget = remember { mutableStateOf<MyCardList?>(null) }
    val deleteTarget = remember { mutableStateOf<MyCardList?>(null) }
    var showImport by remember { mutableStateOf(false) }
    // Holds the code that runListImport reads; it is a state object rather than a plain string so
    // that the launched import sees the value set on confirm.
    val code = remember { mutableStateOf("") }
    // Set while an import runs, so repeated taps on Import don't start a second one.
    val importing = remember { mutableStateOf(false) }
    val importError = remember { mutableStateOf<String?>(null) }
    // Until the first load finishes, the screen shows an empty list; every new refresh value
    // starts a fresh load.
    val lists by produceState(emptyList<MyCardList>(), refresh.intValue) {
        value = withContext(Dispatchers.IO) { loadMyLists(repository) }
    }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("My Lists", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            // Clears the previous code and error before opening, so an earlier failure message
            // doesn't reappear in the new dialog.
            ActionIcon(R.drawable.ic_import, "Import list") { code.value = ""; importError.value = null; showImport = true }
            ActionIcon(R.drawable.ic_add, "New list") { showCreate.value = true }
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows are keyed by list id, so each row keeps its identity when the list is reloaded
            // or reordered; Compose needs these keys to be unique.
            items(lists.size, key = { lists[it].id }) { index ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The row gets the whole list and its index, and its click hands back a list
                    // whose id is passed to onOpenList.
                    Box(Modifier.weight(1f)) { MyCardListRow(lists, index) { onOpenList(it.id) } }
                    ActionIcon(R.drawable.ic_edit, "Rename ${lists[index].name}") { renameTarget.value = lists[index] }
                    ActionIcon(R.drawable.ic_delete, "Delete ${lists[index].name}") { deleteTarget.value = lists[index] }
                }
            }
        }
    }

    // The new list starts from an empty name; the action gets the refresh counter and the flag
    // that shows this dialog.
    if (showCreate.value) TextDialog("New list", "Name", "Create", "", onDismiss = { showCreate.value = false }) { name ->
        scope.launch { createMyListAction(repository, name, refresh, showCreate) }
    }
    // The field starts with the list's current name, and the action receives the original list
    // together with the new name.
    renameTarget.value?.let { list ->
        TextDialog("Rename list", "Name", "Save", list.name, onDismiss = { renameTarget.value = null }) { name ->
            scope.launch { renameMyListAction(repository, list, name, refresh, renameTarget) }
        }
    }
    // The confirmation shows the item count as it was when the list was loaded.
    deleteTarget.value?.let { list ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            confirmButton = { TextButton(onClick = { scope.launch { deleteMyListAction(repository, list, refresh, deleteTarget) } }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { deleteTarget.value = null }) { Text("Cancel") } },
            title = { Text("Delete ${list.name}?") },
            text = { Text("Its ${list.itemCount} cards leave the list.") },
        )
    }
    // importError feeds the dialog's error line, so a failed import message shows inside the
    // dialog that is still open.
    if (showImport) TextDialog("Import list", "Shared code", "Import", "", importError.value, onDismiss = { showImport = false }) { text ->
        // The field's text is what runListImport reads; a second tap while importing is ignored.
        code.value = text
        if (!importing.value) {
            importing.value = true
            importError.value = null
            // The trailing lambda closes the dialog and increments refresh, so the overview
            // reloads with the imported list.
            scope.launch { runListImport(repository, code, importing, importError) { showImport = false; refresh.intValue++ } }
        }
    }
}

/** One list's items: printing, quantity, image; sharing as code or images; an item opens its card. */
@Composable
internal fun MyListDetailScreen(repository: FabRepository, listId: Long, onOpenCard: (String) -> Unit, onBack: () -> Unit) {
    // The context is read during composition because the share actions launched below need it and
    // cannot read a composition local themselves.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val refresh = remember { mutableIntStateOf(0) }
    val name = remember { mutableStateOf("") }
    val listItems = remember { mutableStateOf(emptyList<MyListItem>()) }
    val shareMode = remember { mutableStateOf(false) }
    // Reruns when listId changes or refresh is incremented; the name and the items are fetched in
    // one IO block, then assigned together back on the main thread.
    LaunchedEffect(listId, refresh.intValue) {
        val (listName, loaded) = withContext(Dispatchers.IO) { repository.myListName(listId) to MyListItemsLoader(repository, listId)() }
        name.value = listName
        listItems.value = loaded
    }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ActionIcon(R.drawable.ic_arrow_back, "Back", onBack)
            Text(name.value, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            ActionIcon(R.drawable.ic_share, "Share list") { shareMode.value = true }
        }
        // The empty-state line sits above a LazyColumn that is also empty, so only the message is
        // visible.
        if (listItems.value.isEmpty()) Text("No cards yet. Add them from a card's page.")
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Items are keyed by item id, so an edited row keeps its state when the reloaded items
            // replace the old ones.
            items(listItems.value.size, key = { listItems.value[it].id }) { index ->
                val item = listItems.value[index]
                // The printing and quantity handlers are built per row from the same scope,
                // repository, item and refresh counter, so an edit can trigger the reload above.
                ListedCard(item, PrintingSelector(scope, repository, item, refresh), QuantitySelected(scope, repository, item, refresh), onOpenCard)
            }
        }
    }

    // Both share choices receive shareMode and are launched in the screen's scope; Cancel and
    // dismissal only clear the flag.
    if (shareMode.value) AlertDialog(
        onDismissRequest = { shareMode.value = false },
        confirmButton = {
            Row {
                TextButton(onClick = { scope.launch { ShareListCodes(context, repository, listId, name, shareMode)() } }) { Text("As code") }
                TextButton(onClick = { scope.launch { ShareListImages(context, name, listItems, shareMode)() } }) { Text("As images") }
            }
        },
        dismissButton = { TextButton(onClick = { shareMode.value = false }) { Text("Cancel") } },
        title = { Text("Share ${name.value}") },
        text = { Text("A code another device can import, or pictures of the list.") },
    )
}

/** An item row: image and name open the card; the printing menu and the -/+ buttons edit it. */
@Composable
private fun ListedCard(item: MyListItem, onPrinting: (String) -> Unit, onQuantity: (Int) -> Unit, onOpenCard: (String) -> Unit) {
    // Opens and closes the printing menu; it is remembered per row, so each row's menu is
    // independent.
    var choosing by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The 48 by 67dp image and the name below both open the card, using the card id rather
        // than the item id.
        CardImage(item.imagePath, item.displayName, Modifier.size(48.dp, 67.dp).clickable { onOpenCard(item.cardId) })
        Column(Modifier.weight(1f)) {
            Text(item.displayName, style = MaterialTheme.typography.titleMedium, modifier = Modifier.clickable { onOpenCard(item.cardId) })
            Box {
                TextButton(onClick = { choosing = true }) {
                    Text(item.printingLabel)
                    Icon(painterResource(R.drawable.ic_chevron_down), "Choose printing", Modifier.size(18.dp))
                }
                // Picking a printing closes the menu first and then passes that printing's id to
                // onPrinting.
                DropdownMenu(choosing, { choosing = false }) {
                    item.printings.forEach { p ->
                        DropdownMenuItem(text = { Text(printingText(p)) }, onClick = { choosing = false; onPrinting(p.id) })
                    }
                }
            }
        }
        // The value is not clamped here: at quantity 1 this passes 0 and at 5 it passes 4, and
        // onQuantity decides what to do with it.
        ActionIcon(R.drawable.ic_remove, "Fewer ${item.displayName}") { onQuantity(item.quantity - 1) }
        Text("×${item.quantity}")
        ActionIcon(R.drawable.ic_add, "More ${item.displayName}") { onQuantity(item.quantity + 1) }
    }
}

/** Card Detail's "Add to list": pick a list and, optionally, one of the card's printings. */
@Composable
internal fun AddToListDialog(repository: FabRepository, card: CardDetail, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Loaded once when the dialog opens; with no key, lists created later are not picked up while
    // the dialog stays open.
    val lists by produceState(emptyList<MyCardList>()) { value = withContext(Dispatchers.IO) { loadMyLists(repository) } }
    var listId by remember { mutableStateOf<Long?>(null) }
    var printingId by remember { mutableStateOf<String?>(null) }
    // Until a list is picked, the first loaded list counts as chosen; with no lists it is null,
    // which disables Add.
    val chosenList = listId ?: lists.firstOrNull()?.id
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(enabled = chosenList != null, onClick = {
                scope.launch {
                    // The non-null assertion rests on Add being disabled while chosenList is null;
                    // the dialog closes only after the write has finished.
                    withContext(Dispatchers.IO) { repository.addToMyList(chosenList!!, card.id, printingId) }
                    onDismiss()
                }
            }) { Text("Add") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Add ${card.displayName}") },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                Text("List", style = MaterialTheme.typography.titleSmall)
                lists.forEach { ChoiceRow(it.name, it.id == chosenList) { listId = it.id } }
                Text("Printing", style = MaterialTheme.typography.titleSmall)
                // A null printingId means no particular printing, and it is what addToMyList
                // receives when this row is selected.
                ChoiceRow("Any printing", printingId == null) { printingId = null }
                card.printings.forEach { ChoiceRow(printingText(it), it.id == printingId) { printingId = it.id } }
            }
        },
    )
}

@Composable
private fun ChoiceRow(label: String, selected: Boolean, onSelect: () -> Unit) {
    // The whole row and the radio button both call onSelect, so tapping the label selects the row
    // too.
    Row(Modifier.fillMaxWidth().clickable(onClick = onSelect), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected, onSelect)
        Text(label)
    }
}

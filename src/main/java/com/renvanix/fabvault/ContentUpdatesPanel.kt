/*
 * Shows a Compose panel for downloadable content. It watches the state flow from ContentManager
 * and reads the local data revision and rollback flag from CardDataStore. The manager does the
 * real work: checking, pausing, retrying, updating the database, downloading, deleting and rolling
 * back. The panel itself keeps only screen state: the checked series codes, whether the series
 * list is open, and whether the restore dialog is showing. While the manager reports busy, a
 * progress bar and Pause button take the place of Check and Retry, and most other actions are
 * disabled.
 */
package com.renvanix.fabvault

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Uses decimal megabytes with one decimal place, formatted in the default locale. For example,
 * 1,234,567 bytes becomes 1.234567 and shows as "1.2 MB".
 */
fun contentSize(bytes: Long): String = "%.1f MB".format(bytes / 1_000_000.0)

@Composable
fun ContentUpdatesPanel() {
    val context = LocalContext.current
    // The manager is looked up once and kept across recompositions.
    val manager = remember { ContentManager.get(context) }
    // Each new state emitted by the manager recomposes the panel.
    val state by manager.state.collectAsState()
    val data = remember { CardDataStore(context) }
    // Holds series codes picked by the user. It can still hold codes that have since become
    // current, so the download paths below intersect it with the outdated set.
    var selected by remember { mutableStateOf(emptySet<String>()) }
    var expanded by remember { mutableStateOf(false) }
    var confirmRollback by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Content Updates", style = MaterialTheme.typography.titleMedium)
        if (state.message.isNotBlank()) {
            Text(state.message, color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
        }
        if (state.busy) {
            LinearProgressIndicator(progress = { state.progress }, modifier = Modifier.fillMaxWidth())
            OutlinedButton(onClick = manager::pause) { Text("Pause") }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = manager::checkUpdates) { Text("Check updates") }
                OutlinedButton(onClick = manager::retry) { Text("Resume/retry") }
            }
        }

        state.catalog?.let { catalog ->
            if (catalog.database.revision > data.revision) {
                Button(onClick = manager::updateDatabase, enabled = !state.busy) {
                    Text("Update cards & release notes · ${contentSize(catalog.database.bytes)}")
                }
            } else {
                Text("Cards & release notes are up to date.")
            }
            // The server counts line appears only when the note entry count is present. A missing
            // link count is shown as 0.
            catalog.database.releaseNoteEntryCount?.let { notes ->
                Text(
                    "Server: $notes note entries · ${catalog.database.releaseNoteLinkCount ?: 0} card links",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text("${state.installed.size} series installed · ${manager.imageCount} images")

            OutlinedButton(onClick = { expanded = !expanded }) {
                Text(if (expanded) "Hide series" else "Choose image series (${catalog.packs.size})")
            }
            if (expanded) {
                // A series counts as outdated when its installed version differs from the catalog
                // version, and this includes series not installed at all. For example, with
                // installed {A: 2} and catalog A v3, B v1, C v1 plus installed C: 1, the outdated
                // set is {A, B}.
                val outdated = catalog.packs.filter { state.installed[it.code] != it.version }.map { it.code }.toSet()
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.SpaceBetween) {
                    TextButton(
                        onClick = { selected = outdated },
                        enabled = !state.busy && outdated.isNotEmpty(),
                    ) { Text("Select updates") }
                    TextButton(
                        onClick = { selected = emptySet() },
                        enabled = !state.busy && selected.isNotEmpty(),
                    ) { Text("Clear") }
                }
                // Only selected series that are still outdated add to the size. If A is 5 MB and C
                // is selected but already current, the total stays at 5 MB, and the button is
                // disabled when the total is zero.
                val downloadSize = catalog.packs
                    .filter { it.code in selected && state.installed[it.code] != it.version }
                    .sumOf { it.bytes }
                Button(
                    onClick = { manager.downloadPacks(selected intersect outdated) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy && downloadSize > 0,
                ) { Text("Download ${(selected intersect outdated).size} series · ${contentSize(downloadSize)}") }
                catalog.packs.forEach { pack ->
                    val installedVersion = state.installed[pack.code]
                    HorizontalDivider()
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.Start) {
                        // Current series can't be checked, but a code checked earlier keeps its
                        // place in the selection until Clear is pressed.
                        Checkbox(
                            checked = pack.code in selected,
                            onCheckedChange = { checked ->
                                selected = if (checked) selected + pack.code else selected - pack.code
                            },
                            enabled = !state.busy && installedVersion != pack.version,
                        )
                        Column(Modifier.weight(1f)) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text(
                                    "${pack.code} · ${seriesDisplayName(pack.name)}",
                                    modifier = Modifier.weight(1f),
                                )
                                if (installedVersion != null) DownloadedMark()
                            }
                            Text("${pack.imageCount} images · ${contentSize(pack.bytes)}",
                                style = MaterialTheme.typography.bodySmall)
                            // When the installed version is null the series is treated as missing.
                            // Any other mismatch, including an older or newer installed version,
                            // counts as an update.
                            val status = when {
                                installedVersion == null -> "Not downloaded"
                                installedVersion == pack.version -> "Installed"
                                else -> "Update available"
                            }
                            Text(status, style = MaterialTheme.typography.bodySmall)
                            Row(horizontalArrangement = Arrangement.Start) {
                                // Download or Update is offered only for series that don't match
                                // the catalog version.
                                if (installedVersion != pack.version) {
                                    TextButton(
                                        onClick = { manager.downloadPacks(setOf(pack.code)) },
                                        enabled = !state.busy,
                                    ) { Text(if (installedVersion == null) "Download" else "Update") }
                                }
                                // Delete is offered for any installed series, whether it is
                                // current or not.
                                if (installedVersion != null) {
                                    TextButton(onClick = { manager.deletePack(pack.code) },
                                        enabled = !state.busy) { Text("Delete") }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Installed series that the catalog no longer lists can only be deleted.
        val remoteCodes = state.catalog?.packs?.map { it.code }.orEmpty()
        (state.installed.keys - remoteCodes.toSet()).forEach { code ->
            OutlinedButton(onClick = { manager.deletePack(code) }, enabled = !state.busy) {
                // There is one button for each installed code the catalog doesn't list. While no
                // catalog has been loaded yet, the remote code list is empty, so every installed
                // series shows up here.
                Text("Delete $code images")
            }
        }
        // This button only opens the confirmation dialog. The rollback starts from the dialog's
        // Restore button.
        if (data.canRollback) TextButton(onClick = { confirmRollback = true },
            enabled = !state.busy) { Text("Restore previous data") }
    }
    // The dialog sits outside the Column. Confirming closes it first and then asks the manager to
    // roll back, while dismissing or Cancel only closes it.
    if (confirmRollback) {
        AlertDialog(
            onDismissRequest = { confirmRollback = false },
            confirmButton = { TextButton(onClick = { confirmRollback = false; manager.rollback() }) { Text("Restore") } },
            dismissButton = { TextButton(onClick = { confirmRollback = false }) { Text("Cancel") } },
            title = { Text("Restore previous data?") },
            text = { Text("The current cards, release notes, prices, and schedule will be replaced.") },
        )
    }
}

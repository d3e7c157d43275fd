/*
 * Shows a dialog that asks whether to download the image pack for one series code, then follows
 * that download's progress. The dialog reads shared download state from ContentManager, so its
 * buttons and text react to downloads started anywhere, not only here. A local started flag
 * switches it from the question view to the progress view. Before that switch, Later can record a
 * suppression for today through ImagePromptPreference.
 */
package com.renvanix.fabvault

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Replaces only the whole word Unlimited, in any letter case, so "Alpha unlimited" becomes "Alpha
 * UNL" while "Unlimitedx" stays unchanged.
 */
fun seriesDisplayName(value: String): String = value.replace(Regex("\\bUnlimited\\b", RegexOption.IGNORE_CASE), "UNL")

@Composable
fun DownloadedMark() {
    Icon(
        painter = painterResource(R.drawable.ic_downloaded_check),
        contentDescription = "Downloaded",
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.primary,
    )
}

@Composable
fun ImageDownloadPrompt(code: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Remembered so the manager is looked up once for this dialog rather than on every
    // recomposition.
    val manager = remember { ContentManager.get(context) }
    val state by manager.state.collectAsState()
    var skipToday by remember { mutableStateOf(false) }
    // Once set to true it stays true for the life of this dialog, so the question view never comes
    // back.
    var started by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (!started) {
                TextButton(
                    enabled = !state.busy,
                    onClick = {
                        started = true
                        manager.downloadPacks(setOf(code), true, true)
                    }
                ) { Text("Download") }
            } else if (!state.busy) {
                TextButton(onClick = onDismiss) { Text("Done") }
            }
        },
        dismissButton = {
            if (!started) {
                TextButton(onClick = {
                    if (skipToday) ImagePromptPreference(context).suppressToday()
                    onDismiss()
                }) { Text("Later") }
            } else {
                TextButton(onClick = onDismiss) { Text("Hide") }
            }
        },
        title = { Text(if (started) "Downloading $code" else "Download $code images?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                if (started) {
                    Text(state.message)
                    if (state.busy) {
                        // The bar appears only while busy, so after completion only the final
                        // message remains.
                        LinearProgressIndicator(progress = { state.progress }, modifier = Modifier.fillMaxWidth())
                    }
                } else {
                    Text("Download the complete $code series image pack?")
                    // The count and size line appears only once a catalog is loaded and it
                    // contains a pack with this code.
                    state.catalog?.packs?.find { it.code == code }?.let { pack ->
                        Text("${pack.imageCount} images · ${contentSize(pack.bytes)}")
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = skipToday, onCheckedChange = { skipToday = it })
                        Text("Do NOT ask again today")
                    }
                    if (state.busy) Text("Another download is in progress. Please wait.")
                }
            }
        }
    )
}

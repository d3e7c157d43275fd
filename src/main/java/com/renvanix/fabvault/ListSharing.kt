package com.renvanix.fabvault

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/** Sends [text] through the system share sheet. */
fun shareText(context: Context, text: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    context.startActivity(Intent.createChooser(send, "Share list").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Sends the PNG [sheets] as content URIs of the app's FileProvider. */
fun shareImages(context: Context, sheets: List<File>) {
    val uris = ArrayList<Uri>(sheets.map { FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", it) })
    val send = Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(send, "Share list images").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

// TEMPORARY until the list helper writes it.
fun createMyListShareSheets(context: Context, name: String, items: List<MyListItem>): List<File> = TODO()

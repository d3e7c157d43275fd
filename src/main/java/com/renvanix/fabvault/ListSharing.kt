package com.renvanix.fabvault

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.text.TextPaint
import android.text.TextUtils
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

/**
 * Draws the list into 1080x1920 PNG sheets under cacheDir/share/ (the FileProvider's cache path):
 * the name (and page number) on top, then up to 3x3 items, each its image (or MissingCardArtwork) with card name,
 * printing label and quantity below; a new sheet starts when one is full. An empty list still
 * gives one sheet. The sheets of an earlier share are deleted first.
 */
fun createMyListShareSheets(context: Context, name: String, items: List<MyListItem>): List<File> {
    val dir = File(context.cacheDir, "share").apply { mkdirs() }
    dir.listFiles { f -> f.name.startsWith("list-sheet-") }?.forEach { it.delete() }
    val missing = MissingCardArtwork.bitmap(context)
    fun paint(size: Float, color: Int, bold: Boolean = false) = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size; this.color = color; isFakeBoldText = bold
    }
    val title = paint(56f, Color.WHITE, bold = true)
    val cardName = paint(30f, Color.WHITE, bold = true)
    val detail = paint(26f, Color.rgb(0xB8, 0xC4, 0xD0))
    val pages = items.chunked(9).ifEmpty { listOf(emptyList()) }
    return pages.mapIndexed { page, pageItems ->
        val sheet = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(sheet).apply { drawColor(Color.rgb(0x13, 0x1B, 0x24)) }
        fun text(value: String, paint: TextPaint, x: Float, y: Float, width: Float) =
            canvas.drawText(TextUtils.ellipsize(value, paint, width, TextUtils.TruncateAt.END).toString(), x, y, paint)
        text(name, title, 40f, 100f, if (pages.size > 1) 860f else 1000f)
        if (pages.size > 1) canvas.drawText("${page + 1}/${pages.size}", 1040f - detail.measureText("${page + 1}/${pages.size}"), 100f, detail)
        pageItems.forEachIndexed { i, item ->
            val x = 40f + (i % 3) * 340f
            val y = 160f + (i / 3) * 580f
            val image = cardBitmap(context, item.imagePath)
            // Fitted into a 320x448 card frame, keeping the image's own proportions.
            val scale = minOf(320f / image.width, 448f / image.height)
            val w = image.width * scale
            val h = image.height * scale
            canvas.drawBitmap(image, null, RectF(x + (320f - w) / 2, y + (448f - h) / 2, x + (320f + w) / 2, y + (448f + h) / 2), Paint(Paint.FILTER_BITMAP_FLAG))
            if (image !== missing) image.recycle()
            text(item.displayName, cardName, x, y + 486f, 320f)
            text(item.printingLabel, detail, x, y + 520f, 320f)
            text("Quantity ${item.quantity}", detail, x, y + 552f, 320f)
        }
        File(dir, "list-sheet-${page + 1}.png").also { file ->
            file.outputStream().use { sheet.compress(Bitmap.CompressFormat.PNG, 100, it) }
            sheet.recycle()
        }
    }
}

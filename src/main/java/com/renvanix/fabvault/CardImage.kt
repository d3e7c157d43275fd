package com.renvanix.fabvault

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext

/**
 * A card image from an installed pack or the assets (ContentManager.openImage), or
 * MissingCardArtwork where none can be opened; reloaded when packs change.
 */
@Composable
fun CardImage(path: String?, contentDescription: String?, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val manager = remember { ContentManager.get(context) }
    val state by manager.state.collectAsState()
    val bitmap = remember(path, state.imageRevision) { cardBitmap(context, path) }
    Image(bitmap.asImageBitmap(), contentDescription, modifier, contentScale = ContentScale.Fit)
}

/** The image at [path] through ContentManager.openImage, or the shared MissingCardArtwork bitmap. */
fun cardBitmap(context: Context, path: String?): Bitmap =
    path?.takeIf { it.isNotBlank() }?.let { runCatching { ContentManager.get(context).openImage(it).use(BitmapFactory::decodeStream) }.getOrNull() }
        ?: MissingCardArtwork.bitmap(context)

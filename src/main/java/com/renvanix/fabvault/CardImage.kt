package com.renvanix.fabvault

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
    val bitmap = remember(path, state.imageRevision) {
        path?.takeIf { it.isNotBlank() }?.let { runCatching { manager.openImage(it).use(BitmapFactory::decodeStream) }.getOrNull() }
            ?: MissingCardArtwork.bitmap(context)
    }
    Image(bitmap.asImageBitmap(), contentDescription, modifier, contentScale = ContentScale.Fit)
}

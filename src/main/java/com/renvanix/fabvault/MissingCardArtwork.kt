/*
 * Decodes the placeholder card image once at half resolution and shares that one bitmap with every
 * caller.
 */
package com.renvanix.fabvault

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

object MissingCardArtwork {
    @Volatile private var cached: Bitmap? = null

    fun bitmap(context: Context): Bitmap =
        cached ?: synchronized(this) {
            // Checked again inside the lock so that concurrent first callers decode the image only
            // once.
            cached ?: BitmapFactory.decodeResource(
                context.resources,
                R.drawable.fab_missing_image,
                BitmapFactory.Options().apply { inSampleSize = 2 },
            ).also { cached = it }
        }
}

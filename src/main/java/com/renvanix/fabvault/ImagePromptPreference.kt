/*
 * Hides a prompt until the next local midnight by storing that instant in private shared
 * preferences and comparing the clock against it.
 */
package com.renvanix.fabvault

import android.content.Context
import java.time.Clock
import java.time.LocalDate

class ImagePromptPreference(
    context: Context,
    private val clock: Clock = Clock.systemDefaultZone(),
) {
    private val prefs = context.getSharedPreferences("image_download_prompt", Context.MODE_PRIVATE)

    /**
     * With no stored value the default of 0 makes this false.
     */
    fun suppressed(): Boolean = clock.millis() < prefs.getLong("suppressed_until", 0)

    fun suppressToday() {
        val midnight = LocalDate.now(clock).plusDays(1).atStartOfDay(clock.zone)
            .toInstant().toEpochMilli()
        check(prefs.edit().putLong("suppressed_until", midnight).commit())
    }
}

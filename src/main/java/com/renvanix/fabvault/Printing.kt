/*
 * Holds one printing's details plus a derived text key.
 */
package com.renvanix.fabvault

data class Printing(
    val id: String,
    val setCode: String,
    val collectorNumber: String,
    val productName: String,
    val edition: String,
    val finish: String,
    val imagePath: String?
) {
    /**
     * A null imagePath leaves a trailing hyphen.
     */
    val stableKey: String
        get() = "$id-$setCode-${imagePath.orEmpty()}"
}

/*
 * Sorts candidates by a padded code-and-number key, then returns the first usable image path.
 */
package com.renvanix.fabvault

/**
 * Example: code "ab", number "7" gives "AB000000000007".
 */
fun printingOrderKey(code: String, number: String): String {
    // Zero-pad digit runs so numbers sort naturally as text
    return (code.trim() + number.trim()).uppercase()
        .replace(Regex("[0-9]+")) { it.value.padStart(12, '0') }
}

fun firstAvailablePrintingImage(
    candidates: List<PrintingImageCandidate>,
    available: (String) -> Boolean
): String? {
    // Key ties fall back to id; blank or unavailable paths are skipped, and null means none
    // matched.
    return candidates
        .sortedWith(compareBy({ printingOrderKey(it.code, it.number) }, { it.id }))
        .asSequence()
        .flatMap { it.paths.asSequence() }
        .firstOrNull { it.isNotBlank() && available(it) }
}

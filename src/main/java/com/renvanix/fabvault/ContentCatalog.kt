/*
 * Turns raw catalog JSON into a checked ContentCatalog made of one RemoteDatabase, a non-empty
 * list of RemotePack entries and a notes string. parse throws on the first field that fails a
 * check, so a catalog is either fully accepted or rejected. The checks cover schema and app
 * version, sizes, checksums, counts, pack codes, image counts and duplicate codes, and each URL
 * passes through checkedContentUrl before it is stored as a string.
 */
package com.renvanix.fabvault

import org.json.JSONObject

data class ContentCatalog(
    val database: RemoteDatabase,
    val packs: List<RemotePack>,
    val notes: String
) {
    companion object {
        fun parse(raw: String): ContentCatalog {
            val json = JSONObject(raw)
            // Only schema 1 is understood, and the catalog must not target a newer app build
            require(json.getInt("schemaVersion") == 1 && json.getInt("minAppVersionCode") <= BuildConfig.VERSION_CODE) { "This content requires a newer App" }
            // A size must lie in 1..2_000_000_000, so 0 or 3_000_000_000 throws "Invalid package
            // size".
            fun Long.size(): Long = requireNotNull(takeIf { it in 1..2_000_000_000 }) { "Invalid package size" }
            // A checksum must be exactly 64 lowercase hex characters, so uppercase hex is
            // rejected.
            fun String.digest(): String = requireNotNull(takeIf { it.matches(Regex("[a-f0-9]{64}")) }) { "Invalid checksum" }
            val database = json.getJSONObject("database").let {
                // The release-note fields are optional and become null when absent, but a present
                // count must be non-negative.
                RemoteDatabase(
                    it.getString("version"), it.getLong("revision"),
                    checkedContentUrl(it.getString("url")).toString(), it.getLong("bytes").size(), it.getString("sha256").digest(),
                    it.getLong("unpackedBytes").size(), it.getString("entrySha256").digest(), it.getLong("cardCount"), it.getLong("printingCount"),
                    if (it.has("releaseNoteCount")) it.getLong("releaseNoteCount").also { count -> require(count >= 0) } else null,
                    if (it.has("releaseNoteEntryCount")) it.getLong("releaseNoteEntryCount").also { count -> require(count >= 0) } else null,
                    if (it.has("releaseNoteLinkCount")) it.getLong("releaseNoteLinkCount").also { count -> require(count >= 0) } else null,
                    if (it.has("releaseNotesVersion")) it.getString("releaseNotesVersion").digest() else null
                )
            }
            // Rejects a blank version or a revision, card count or printing count that is zero or
            // below.
            require(database.version.isNotBlank() && database.revision > 0 && database.cardCount > 0 && database.printingCount > 0)
            val rawPacks = json.getJSONArray("packs")
            // Between 1 and 1000 packs are allowed.
            require(rawPacks.length() in 1..1000)
            val packs = (0 until rawPacks.length()).map { index ->
                rawPacks.getJSONObject(index).let {
                    val code = it.getString("code")
                    // A code is exactly three uppercase letters or digits, such as "A1B".
                    require(code.matches(Regex("[A-Z0-9]{3}")))
                    val imageCount = it.getInt("imageCount")
                    require(imageCount in 1..100000)
                    RemotePack(
                        code, it.getString("name"), it.getString("version"), checkedContentUrl(it.getString("url")).toString(),
                        it.getLong("bytes").size(), it.getString("sha256").digest(), it.getLong("unpackedBytes").size(), imageCount
                    )
                }
            }
            // Two packs coded "ABC" give 1 distinct code against 2 packs, so the catalog throws.
            require(packs.map { it.code }.distinct().size == packs.size) { "Duplicate series codes" }
            return ContentCatalog(database, packs, json.optString("notes"))
        }
    }
}

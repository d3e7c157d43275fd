/*
 * Serves a card catalogue from one SQLite handle: card search with filters, a cached vault list,
 * card details with printings and release notes, release-note search, and user favorites, recent
 * views and named card lists stored in tables under the user_data schema. The handle is opened
 * lazily by the db getter under a lock shared by all instances and reset by close(), so every
 * query after close() reopens it. searchCards builds one SELECT by passing the same clauses and
 * args lists through each add*Filter helper; each helper appends a SQL fragment and its bound
 * values in placeholder order, and sortSql keeps its own ORDER BY values in a separate list
 * appended after them. Lists can be exported as an "RD2:" code (gzip-compressed JSON in URL-safe
 * Base64) and imported back into a new list inside one transaction.
 */
package com.renvanix.fabvault

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.Base64
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Every query and write here goes through the db getter, so the first call opens the store and
 * later calls reuse that handle until close() or a closed handle forces a new open.
 */
class FabRepository(private val context: Context) {
    /**
     * Read and written only inside databaseLock; null means not yet opened or closed by close().
     */
    @Volatile
    private var dbHandle: SQLiteDatabase? = null
    /**
     * Holds the first result of vaultCards for the life of this repository; close() and the write
     * methods do not clear it, so later calls return the same list.
     */
    private var vaultCache: List<CardSummary>? = null

    /**
     * Under the lock, returns the stored handle if it is still open, otherwise opens a new one and
     * stores it, so a handle closed elsewhere is replaced rather than reused; the lock lives in
     * the companion, so opens from different instances never overlap.
     */
    private val db: SQLiteDatabase
        get() = synchronized(databaseLock) {
            val existing = dbHandle
            if (existing != null && existing.isOpen) {
                existing
            } else {
                CardDataStore(context).open().also { dbHandle = it }
            }
        }

    /**
     * Forces the first open and checks that the cards table has at least one row; on any failure,
     * including a failed open, the handle is reset and the error rethrown, so the next access
     * tries a fresh open.
     */
    fun prepare() {
        try {
            db.rawQuery("SELECT 1 FROM cards LIMIT 1", emptyArray()).use { cursor ->
                if (!cursor.moveToFirst()) error("Packaged card database contains no cards")
            }
        } catch (error: Throwable) {
            close()
            throw error
        }
    }

    /**
     * Used only by offlineSizeLabel, which needs nothing but the file length.
     */
    private fun ensureDatabaseFile(): File = CardDataStore(context).activeFile()

    /**
     * Closing twice, or before any open, only leaves dbHandle null.
     */
    fun close() {
        synchronized(databaseLock) {
            val handle = dbHandle
            if (handle != null && handle.isOpen) handle.close()
            dbHandle = null
        }
    }

    /**
     * When query is blank, filters.text becomes the search terms and the separate text filter is
     * skipped; when query is set, both query and filters.text add token clauses, so a card has to
     * match both; "1=1" keeps the WHERE valid when no filter adds a clause, and all clauses are
     * joined with AND.
     */
    fun searchCards(query: String, filters: CardSearchFilter, sort: SearchSort): List<CardSummary> {
        // For example "CnC" becomes "Command and Conquer" here, and addSearchTerms then splits it
        // into the tokens command, and, conquer.
        val terms = expandAlias(if (query.isBlank()) filters.text else query)
        val args = mutableListOf<String>()
        val clauses = mutableListOf<String>()
        clauses += "1=1"
        addSearchTerms(clauses, args, terms)
        addTextFilter(clauses, args, if (query.isBlank()) null else filters.text)
        addPrintingTextFilter(clauses, args, "set_code", filters.setCode)
        addPrintingTextFilter(clauses, args, "collector_number", filters.collectorNumber)
        addSetFilter(clauses, args, "c.rarity", filters.rarities)
        addPrintingSetFilter(clauses, args, "finish", filters.finishes)
        addTypeFilter(clauses, args, filters.types)
        addSetFilter(clauses, args, "c.classes", filters.classes)
        addSetFilter(clauses, args, "c.talents", filters.talents)
        addKeywordFilter(clauses, args, filters.keywords)
        addPitchColorFilter(clauses, args, filters.pitchColors)
        addStatFilter(clauses, args, "c.pitch", filters.pitch)
        addStatFilter(clauses, args, "c.cost", filters.cost)
        addStatFilter(clauses, args, "c.power", filters.power)
        addStatFilter(clauses, args, "c.defense", filters.defense)
        addStatFilter(clauses, args, "c.health", filters.health)
        addStatFilter(clauses, args, "c.intelligence", filters.intelligence)
        addLegalityFilter(clauses, args, filters.legalityFormat, filters.legalityStatus)

        // Kept apart from args because the ORDER BY placeholders come after every WHERE
        // placeholder in the SQL text; they are appended last when binding.
        val sortArgs = mutableListOf<String>()
        val order = sortSql(sort, terms, sortArgs)
        // The LEFT JOIN on recent_views exists for the recent-view sorts, leaving viewed_at NULL
        // for unseen cards; the subquery gives each card a label and image from its default
        // printings, each MIN taken on its own column, and cards without a default printing get
        // empty strings.
        val sql =
            """
            SELECT c.id, c.display_name, c.pitch, c.cost, c.power, c.defense, c.types, c.classes, c.true_text,
                   COALESCE(p.set_label, '') AS set_code, COALESCE(p.image_path, '') AS image_path
            FROM cards c
            LEFT JOIN user_data.recent_views rv ON rv.card_id = c.id
            LEFT JOIN (
                SELECT card_id,
                       TRIM(MIN(set_code) || ' ' || MIN(collector_number)) AS set_label,
                       MIN(COALESCE(image_local_path_small, image_local_path_normal, '')) AS image_path
                FROM printings
                WHERE is_default_printing = 1
                GROUP BY card_id
            ) p ON p.card_id = c.id
            WHERE ${clauses.joinToString(" AND ")}
            $order
            LIMIT 300
            """.trimIndent()

        // LIMIT 300 applies before dedupeByCardIdentity, so the list can hold fewer than 300 cards
        // even when more rows match.
        return db.rawQuery(sql, (args + sortArgs).toTypedArray()).use { cursor ->
            val out = mutableListOf<CardSummary>()
            while (cursor.moveToNext()) out += cursor.toCardSummary()
            out
        }.dedupeByCardIdentity()
    }

    /**
     * One row per card: the correlated subquery picks the printing that is default first, then has
     * an image, then ranks by finish (non-foil 0, empty 1, rainbow 2, cold 3, other 4), then
     * newest release_date, then lowest id; a card with no image path at all gets the placeholder
     * path.
     */
    fun vaultCards(favoriteOnly: Boolean = false): List<CardSummary> {
        val cards = vaultCache ?: summaryList(
            """
            SELECT c.id, c.display_name, c.pitch, c.cost, c.power, c.defense, c.types, c.classes, c.true_text,
                   TRIM(COALESCE(p.set_code, '') || ' ' || COALESCE(p.collector_number, '')) AS set_code,
                   COALESCE(p.image_local_path_small, p.image_local_path_normal, 'images/cards/placeholder.webp') AS image_path
            FROM cards c
            JOIN printings p ON p.id = (
                SELECT p2.id
                FROM printings p2
                WHERE p2.card_id = c.id
                ORDER BY p2.is_default_printing DESC,
                    CASE WHEN COALESCE(p2.image_local_path_small, p2.image_local_path_normal, '') = '' THEN 1 ELSE 0 END,
                    CASE lower(p2.finish)
                    WHEN 'non-foil' THEN 0
                    WHEN '' THEN 1
                    WHEN 'rainbow' THEN 2
                    WHEN 'cold' THEN 3
                    ELSE 4 END,
                    p2.release_date DESC,
                    p2.id
                LIMIT 1
            )
            WHERE 1=1
            ORDER BY c.display_name COLLATE NOCASE, c.pitch, c.cost
            """.trimIndent()
        ).dedupeByCardIdentity().also { vaultCache = it }
        // The favorites filter runs in memory over the cached list, while the favorite ids
        // themselves are read fresh on every call.
        if (!favoriteOnly) return cards
        val favorites = db.rawQuery("SELECT card_id FROM user_data.favorites", emptyArray()).use { cursor ->
            val ids = HashSet<String>()
            while (cursor.moveToNext()) ids += cursor.getString(0)
            ids
        }
        return cards.filter { it.id in favorites }
    }

    /**
     * Three queries: the card row (null result if absent), its printings, and its release notes;
     * the printings are then re-sorted in Kotlin by printingOrderKey and id, which replaces the
     * SQL order except among rows equal on both keys.
     */
    fun cardDetail(cardId: String): CardDetail? {
        val base = db.rawQuery("SELECT * FROM cards WHERE id = ?", arrayOf(cardId)).use { cursor ->
            if (cursor.moveToFirst()) cursor.toCardDetailBase() else null
        } ?: return null
        val printings = db.rawQuery(
            "SELECT * FROM printings WHERE card_id = ? ORDER BY is_default_printing DESC, release_date DESC, set_code, collector_number, CASE lower(finish) WHEN 'non-foil' THEN 0 WHEN 'rainbow' THEN 1 WHEN 'cold' THEN 2 ELSE 3 END",
            arrayOf(cardId)
        ).use { cursor ->
            val out = mutableListOf<Printing>()
            while (cursor.moveToNext()) out += cursor.toPrinting()
            out
        }.sortedWith(compareBy<Printing> { printingOrderKey(it.setCode, it.collectorNumber) }.thenBy { it.id })
        // cardId is bound three times in placeholder order: first as the linked_card_id output
        // column, then for the entry's own card_id, then for the link table; entries are kept if
        // they name the card directly or through a link, at most 100, highest confidence first.
        val links = db.rawQuery(
            """
            SELECT DISTINCT e.id, e.product_name, e.set_code, e.title, COALESCE(rn.published_date, rn.release_date, '') AS published_date,
                   e.full_text, e.preview_text AS excerpt, COALESCE(rn.source_warning, '') AS source_warning,
                   e.entry_type, COALESCE(e.mechanic_keyword, '') AS mechanic_keyword, COALESCE(e.source_file, rn.source_file, '') AS source_file,
                   ? AS linked_card_id
            FROM release_note_entries e
            LEFT JOIN release_notes rn ON rn.id = e.release_note_id
            WHERE e.card_id = ? OR EXISTS (SELECT 1 FROM card_release_note_links l WHERE l.release_note_entry_id = e.id AND l.card_id = ?)
            ORDER BY e.confidence DESC, e.title, e.product_name
            LIMIT 100
            """.trimIndent(),
            arrayOf(cardId, cardId, cardId)
        ).use { cursor ->
            val out = mutableListOf<ReleaseNote>()
            // Every note here carries the requested card as its linked card.
            while (cursor.moveToNext()) out += cursor.toReleaseNote(cursor.stringOrNull("linked_card_id"))
            out
        }
        return base.copy(printings = printings, releaseNotes = links)
    }

    /**
     * A blank query binds nothing and returns the first 300 entries; otherwise one "%query%" is
     * bound for each of the five LIKE placeholders, and any % or _ typed in the query acts as a
     * LIKE wildcard.
     */
    fun searchReleaseNotes(query: String): List<ReleaseNote> {
        val args = if (query.isBlank()) emptyArray<String>()
        else arrayOf("%$query%", "%$query%", "%$query%", "%$query%", "%$query%")
        val where = if (query.isBlank()) "" else "WHERE e.title LIKE ? OR e.preview_text LIKE ? OR e.full_text LIKE ? OR e.mechanic_keyword LIKE ? OR e.product_name LIKE ?"
        return db.rawQuery(
            """
            SELECT e.id, e.product_name, e.set_code, e.title, COALESCE(rn.published_date, rn.release_date, '') AS published_date,
                   e.full_text, e.preview_text AS excerpt, COALESCE(rn.source_warning, '') AS source_warning,
                   e.entry_type, COALESCE(e.mechanic_keyword, '') AS mechanic_keyword, COALESCE(e.source_file, rn.source_file, '') AS source_file,
                   e.card_id AS linked_card_id
            FROM release_note_entries e
            LEFT JOIN release_notes rn ON rn.id = e.release_note_id
            $where
            ORDER BY CASE e.entry_type WHEN 'card' THEN 0 WHEN 'mechanic' THEN 1 ELSE 2 END, e.title, e.product_name
            LIMIT 300
            """.trimIndent(),
            args
        ).use { cursor ->
            val out = mutableListOf<ReleaseNote>()
            while (cursor.moveToNext()) out += cursor.toReleaseNote(cursor.stringOrNull("linked_card_id"))
            out
        }
    }

    /**
     * The linked card is the entry's own card_id unless it is NULL or empty, then the
     * highest-confidence linked card, then '', which toReleaseNote turns into null.
     */
    fun releaseNoteEntry(entryId: String): ReleaseNote? =
        db.rawQuery(
            """
            SELECT e.id, e.product_name, e.set_code, e.title, COALESCE(rn.published_date, rn.release_date, '') AS published_date,
                   e.full_text, e.preview_text AS excerpt, COALESCE(rn.source_warning, '') AS source_warning,
                   e.entry_type, COALESCE(e.mechanic_keyword, '') AS mechanic_keyword, COALESCE(e.source_file, rn.source_file, '') AS source_file,
                   COALESCE(NULLIF(e.card_id, ''), (SELECT l.card_id FROM card_release_note_links l WHERE l.release_note_entry_id = e.id ORDER BY l.confidence DESC LIMIT 1), '') AS linked_card_id
            FROM release_note_entries e
            LEFT JOIN release_notes rn ON rn.id = e.release_note_id
            WHERE e.id = ?
            LIMIT 1
            """.trimIndent(),
            arrayOf(entryId)
        ).use { cursor -> if (cursor.moveToFirst()) cursor.toReleaseNote(cursor.stringOrNull("linked_card_id")) else null }

    /**
     * GROUP BY c.id folds several links to the same card into one row; results are capped at 30
     * and, unlike the other summary lists, not deduplicated.
     */
    fun releaseNoteCards(entryId: String): List<CardSummary> =
        db.rawQuery(
            """
            SELECT c.id, c.display_name, c.pitch, c.cost, c.power, c.defense, c.types, c.classes, c.true_text,
                   COALESCE(p.set_label, '') AS set_code, COALESCE(p.image_path, '') AS image_path
            FROM card_release_note_links l
            JOIN cards c ON c.id = l.card_id
            LEFT JOIN (
                SELECT card_id,
                       TRIM(MIN(set_code) || ' ' || MIN(collector_number)) AS set_label,
                       MIN(COALESCE(image_local_path_small, image_local_path_normal, '')) AS image_path
                FROM printings
                WHERE is_default_printing = 1
                GROUP BY card_id
            ) p ON p.card_id = c.id
            WHERE l.release_note_entry_id = ?
            GROUP BY c.id
            ORDER BY l.confidence DESC, c.display_name COLLATE NOCASE
            LIMIT 30
            """.trimIndent(),
            arrayOf(entryId)
        ).use { cursor ->
            val out = mutableListOf<CardSummary>()
            while (cursor.moveToNext()) out += cursor.toCardSummary()
            out
        }

    /**
     * Instant.toString() stores ISO-8601 UTC text; INSERT OR REPLACE replaces a row that clashes
     * on a key of the table, so viewing a card again moves its timestamp to now.
     */
    fun recordRecent(cardId: String) {
        db.execSQL("INSERT OR REPLACE INTO user_data.recent_views(card_id, viewed_at) VALUES(?, ?)", arrayOf(cardId, Instant.now().toString()))
    }

    /**
     * true_text is not selected here, so toCardSummary reads it as an empty string; the ten newest
     * views are deduplicated afterwards, which can leave fewer than ten.
     */
    fun recentCards(): List<CardSummary> =
        summaryList(
            """
            SELECT c.id, c.display_name, c.pitch, c.cost, c.power, c.defense, c.types, c.classes,
                   COALESCE(p.set_label, '') AS set_code, COALESCE(p.image_path, '') AS image_path
            FROM user_data.recent_views rv
            JOIN cards c ON c.id = rv.card_id
            LEFT JOIN (
                SELECT card_id,
                       TRIM(MIN(set_code) || ' ' || MIN(collector_number)) AS set_label,
                       MIN(COALESCE(image_local_path_small, image_local_path_normal, '')) AS image_path
                FROM printings
                WHERE is_default_printing = 1
                GROUP BY card_id
            ) p ON p.card_id = c.id
            ORDER BY rv.viewed_at DESC
            LIMIT 10
            """.trimIndent()
        ).dedupeByCardIdentity()

    /**
     * The ten newest favorites by created_at, not deduplicated, with the same label and image
     * subquery as searchCards.
     */
    fun favoriteCards(): List<CardSummary> = summaryList(
        """
        SELECT c.id, c.display_name, c.pitch, c.cost, c.power, c.defense, c.types, c.classes,
               COALESCE(p.set_label, '') AS set_code, COALESCE(p.image_path, '') AS image_path
        FROM user_data.favorites f
        JOIN cards c ON c.id = f.card_id
        LEFT JOIN (
            SELECT card_id,
                   TRIM(MIN(set_code) || ' ' || MIN(collector_number)) AS set_label,
                   MIN(COALESCE(image_local_path_small, image_local_path_normal, '')) AS image_path
            FROM printings
            WHERE is_default_printing = 1
            GROUP BY card_id
        ) p ON p.card_id = c.id
        ORDER BY f.created_at DESC
        LIMIT 10
        """.trimIndent()
    )

    /**
     * True when at least one favorites row exists for the card.
     */
    fun isFavorite(cardId: String): Boolean =
        db.rawQuery("SELECT 1 FROM user_data.favorites WHERE card_id = ?", arrayOf(cardId)).use { it.moveToFirst() }

    /**
     * Marking an existing favorite again goes through INSERT OR REPLACE and writes a new
     * created_at.
     */
    fun setFavorite(cardId: String, favorite: Boolean) {
        if (favorite) {
            db.execSQL("INSERT OR REPLACE INTO user_data.favorites(card_id, created_at) VALUES(?, ?)", arrayOf(cardId, Instant.now().toString()))
        } else {
            db.execSQL("DELETE FROM user_data.favorites WHERE card_id = ?", arrayOf(cardId))
        }
    }

    /**
     * Removes every recent view, which also empties recentCards and the recent-view sort order.
     */
    fun clearRecent() {
        db.execSQL("DELETE FROM user_data.recent_views")
    }

    /**
     * For each column the values are comma lists split and trimmed, deduplicated
     * case-insensitively keeping the first spelling seen, then sorted case-insensitively; rows
     * "Warrior, Guardian" and "warrior" give ["Guardian", "Warrior"]; keys keep the order of the
     * column list.
     */
    fun filterVocabulary(): Map<String, List<String>> {
        val out = linkedMapOf<String, List<String>>()
        listOf("classes", "talents", "card_keywords", "rarity", "finish").forEach { column ->
            val table = if (column in listOf("rarity", "finish")) "printings" else "cards"
            // rarity and finish are read from printings, the rest from cards; "<> ''" also drops
            // NULL rows, so getString(0) always has text.
            val rawValues = db.rawQuery("SELECT DISTINCT $column FROM $table WHERE $column <> ''", null).use { cursor ->
                val values = mutableListOf<String>()
                while (cursor.moveToNext()) {
                    values += cursor.getString(0).split(',').map { it.trim() }.filter { it.isNotBlank() }
                }
                values
            }.distinctBy { it.lowercase() }.sortedBy { it.lowercase() }
            out[column] = rawValues
        }
        return out
    }

    /**
     * Takes the row with the greatest generated_at text; both branches pass the fixed third value
     * "textOnly", and a table with no rows gives "unknown" for version and date.
     */
    fun versionInfo(): VersionInfo =
        db.rawQuery("SELECT version, generated_at, mode FROM data_version ORDER BY generated_at DESC LIMIT 1", emptyArray()).use { cursor ->
            if (cursor.moveToFirst()) VersionInfo(cursor.string("version"), cursor.string("generated_at"), "textOnly")
            else VersionInfo("unknown", "unknown", "textOnly")
        }

    /**
     * Arguments are positional, in this order: cards, printings, downloaded images, release notes,
     * release note entries.
     */
    fun appStats(): AppStats = AppStats(
        scalarLong("SELECT COUNT(*) FROM cards"),
        scalarLong("SELECT COUNT(*) FROM printings"),
        ContentManager.get(context).imageCount.toLong(),
        scalarLong("SELECT COUNT(*) FROM release_notes"),
        scalarLong("SELECT COUNT(*) FROM release_note_entries")
    )

    /**
     * Returns 0 when the query yields no row; COUNT(*) always yields one.
     */
    private fun scalarLong(sql: String): Long =
        db.rawQuery(sql, emptyArray()).use { if (it.moveToFirst()) it.getLong(0) else 0L }

    /**
     * Integer division truncates, so a 1535-byte file shows as 1 KiB.
     */
    fun offlineSizeLabel(): String {
        val file = ensureDatabaseFile()
        val kib = file.length() / 1024
        val images = ContentManager.get(context).imageCount
        return "${kib} KiB database | $images downloaded images"
    }

    /**
     * Runs SQL without parameters and maps each row with toCardSummary.
     */
    private fun summaryList(sql: String): List<CardSummary> = db.rawQuery(sql, emptyArray()).use { cursor ->
        val out = mutableListOf<CardSummary>()
        while (cursor.moveToNext()) out += cursor.toCardSummary()
        out
    }

    /**
     * Lowercases the text and keeps runs of letters and digits of at most 48 characters; if red,
     * yellow or blue is among them the word "pitch" is dropped, and only the first 8 tokens
     * remain. "Red pitch attack" gives "c.pitch = ?" bound to "1" plus one 17-placeholder clause
     * for "attack"; colour words therefore never search text, and empty text adds nothing.
     */
    private fun addSearchTerms(clauses: MutableList<String>, args: MutableList<String>, text: String) {
        val regex = Regex("[\\p{L}\\p{N}]+")
        val rawTokens = regex.findAll(text.lowercase()).map { it.value }.filter { it.length <= 48 }.toMutableList()
        val hasNamedPitchColor = rawTokens.any { it in setOf("red", "yellow", "blue") }
        val tokens = rawTokens
            .filterNot { hasNamedPitchColor && it == "pitch" }
            .take(8)
        tokens.forEach { token ->
            val pitchValue = pitchColorMap[token]
            if (pitchValue != null) {
                clauses += "c.pitch = ?"
                args += pitchValue
            } else {
                clauses += tokenSearchClause()
                // One argument per placeholder in tokenSearchClause()
                repeat(17) { args += "%$token%" }
            }
        }
    }

    /**
     * Null or blank text adds nothing; otherwise aliases are expanded and the text is tokenised
     * like the main query.
     */
    private fun addTextFilter(clauses: MutableList<String>, args: MutableList<String>, text: String?) {
        val value = text?.trim().orEmpty()
        if (value.isBlank()) return
        addSearchTerms(clauses, args, expandAlias(value))
    }

    /**
     * Seventeen LIKE placeholders, ten on cards columns and seven on printings, must match the
     * repeat(17) in addSearchTerms; the set code joined with the collector number, with or without
     * a space, lets a token written as one word match a printing.
     */
    private fun tokenSearchClause(): String =
        """
        (lower(c.canonical_name) LIKE ? OR lower(c.display_name) LIKE ? OR lower(c.true_text) LIKE ? OR lower(c.printed_text) LIKE ?
         OR lower(c.card_keywords) LIKE ? OR lower(c.abilities) LIKE ? OR lower(c.types) LIKE ? OR lower(c.classes) LIKE ? OR lower(c.talents) LIKE ? OR lower(c.rarity) LIKE ?
         OR EXISTS (SELECT 1 FROM printings ps WHERE ps.card_id = c.id AND (
             lower(ps.set_code) LIKE ? OR lower(ps.collector_number) LIKE ? OR lower(ps.set_code || ' ' || ps.collector_number) LIKE ? OR lower(ps.set_code || ps.collector_number) LIKE ?
             OR lower(ps.product_name) LIKE ? OR lower(ps.rarity) LIKE ? OR lower(ps.finish) LIKE ?)))
        """.trimIndent()

    /**
     * column is only ever one of the two literals passed by searchCards; the match is a
     * case-insensitive substring on any printing of the card.
     */
    private fun addPrintingTextFilter(clauses: MutableList<String>, args: MutableList<String>, column: String, value: String) {
        val text = value.trim()
        if (text.isBlank()) return
        clauses += "EXISTS (SELECT 1 FROM printings pf WHERE pf.card_id = c.id AND lower(pf.$column) LIKE ?)"
        args += "%${text.lowercase()}%"
    }

    /**
     * Selected types are ORed; "Attack Action" (exact spelling) needs both words anywhere in
     * types, so {"Attack Action", "Instant"} builds "((… LIKE ? AND … LIKE ?) OR … LIKE ?)" with
     * args %action%, %attack%, %instant%, in the same order as the set is iterated for both
     * passes.
     */
    private fun addTypeFilter(clauses: MutableList<String>, args: MutableList<String>, values: Set<String>) {
        if (values.isEmpty()) return
        clauses += values.joinToString(" OR ", prefix = "(", postfix = ")") {
            if (it == "Attack Action") "(lower(c.types) LIKE ? AND lower(c.types) LIKE ?)" else "lower(c.types) LIKE ?"
        }
        values.forEach {
            if (it == "Attack Action") {
                args += "%action%"
                args += "%attack%"
            } else args += "%${it.lowercase()}%"
        }
    }

    /**
     * Each value is a case-insensitive substring match, ORed across values, so a value also
     * matches longer words that contain it.
     */
    private fun addSetFilter(clauses: MutableList<String>, args: MutableList<String>, column: String, values: Set<String>) {
        if (values.isEmpty()) return
        clauses += values.joinToString(" OR ", prefix = "(", postfix = ")") { "lower($column) LIKE ?" }
        values.forEach { args += "%${it.lowercase()}%" }
    }

    /**
     * One EXISTS with the values ORed inside, so a single printing of the card has to carry any
     * one of them.
     */
    private fun addPrintingSetFilter(clauses: MutableList<String>, args: MutableList<String>, column: String, values: Set<String>) {
        if (values.isEmpty()) return
        clauses += values.joinToString(" OR ", prefix = "EXISTS (SELECT 1 FROM printings pf WHERE pf.card_id = c.id AND (", postfix = "))") {
            "lower(pf.$column) LIKE ?"
        }
        values.forEach { args += "%${it.lowercase()}%" }
    }

    /**
     * Matches each keyword against keywords, text, printed text and types joined by spaces; if any
     * of those columns is NULL the joined text is NULL and the card does not match.
     */
    private fun addKeywordFilter(clauses: MutableList<String>, args: MutableList<String>, values: Set<String>) {
        if (values.isEmpty()) return
        clauses += values.joinToString(" OR ", prefix = "(", postfix = ")") {
            "lower(c.card_keywords || ' ' || c.true_text || ' ' || c.printed_text || ' ' || c.types) LIKE ?"
        }
        values.forEach { args += "%${it.lowercase()}%" }
    }

    /**
     * Unknown colour names are dropped; if none is known, no clause is added and pitch is not
     * restricted.
     */
    private fun addPitchColorFilter(clauses: MutableList<String>, args: MutableList<String>, values: Set<String>) {
        if (values.isEmpty()) return
        val codes = values.mapNotNull { pitchColorMap[it.lowercase()] }
        if (codes.isEmpty()) return
        clauses += codes.joinToString(" OR ", prefix = "(", postfix = ")") { "c.pitch = ?" }
        args += codes
    }

    /**
     * Any, or a blank value, adds nothing, and a colour word becomes its pitch digit for any
     * column; Equals compares the stored text exactly, while every other op is treated as Gte or
     * Lte. Power Gte "5" gives "(c.power GLOB '[0-9]*' AND CAST(c.power AS INTEGER) >= ?)" with
     * "5", so "6" passes and "X" or empty is excluded; "3+" binds "3", and a value with no digits
     * binds "0".
     */
    private fun addStatFilter(clauses: MutableList<String>, args: MutableList<String>, column: String, filter: StatFilter) {
        if (filter.op == CompareOp.Any || filter.value.isBlank()) return
        val raw = pitchColorMap[filter.value.lowercase()] ?: filter.value.trim()
        if (filter.op == CompareOp.Equals) {
            clauses += "$column = ?"
            args += raw
            return
        }
        val operator = if (filter.op == CompareOp.Gte) ">=" else "<="
        clauses += "($column GLOB '[0-9]*' AND CAST($column AS INTEGER) $operator ?)"
        args += raw.filter { it.isDigit() }.ifBlank { "0" }
    }

    /**
     * Status is lowercased with spaces turned into underscores, so "Not Legal" binds "not_legal";
     * only the Silver Age column gets the same space replacement on the stored value, and a format
     * not listed adds no clause.
     */
    private fun addLegalityFilter(clauses: MutableList<String>, args: MutableList<String>, format: String, status: String) {
        if (format.isBlank() || status.isBlank()) return
        val normalized = status.lowercase().replace(' ', '_')
        when (format) {
            "Ultimate Pit Fight" -> {
                clauses += "lower(c.upf_legal) = ?"
                args += normalized
            }
            "Classic Constructed" -> {
                clauses += "lower(c.cc_legal) = ?"
                args += normalized
            }
            "Silver Age" -> {
                clauses += "lower(replace(c.silver_age_status, ' ', '_')) = ?"
                args += normalized
            }
            "Blitz" -> {
                clauses += "lower(c.blitz_legal) = ?"
                args += normalized
            }
            "Living Legend" -> {
                clauses += "lower(c.ll_status) = ?"
                args += normalized
            }
        }
    }

    /**
     * For NameAsc with text, an exact name match ranks 0, a name containing the text ranks 1, all
     * others 2, then by name; these two values go to sortArgs and bind after all WHERE values. The
     * stat sorts turn '' into NULL, which SQLite sorts first in ascending order, and non-numeric
     * text casts to 0.
     */
    private fun sortSql(sort: SearchSort, text: String, args: MutableList<String>): String = when (sort) {
        SearchSort.NameAsc -> {
            if (text.isBlank()) "ORDER BY c.display_name COLLATE NOCASE"
            else {
                args += text.lowercase()
                args += "%${text.lowercase()}%"
                "ORDER BY CASE WHEN lower(c.display_name) = ? THEN 0 WHEN lower(c.display_name) LIKE ? THEN 1 ELSE 2 END, c.display_name COLLATE NOCASE"
            }
        }
        // Both recent sorts order by view time, newest first; cards never viewed have NULL and
        // come after viewed ones in descending order.
        SearchSort.RecentSearches,
        SearchSort.RecentViews -> "ORDER BY rv.viewed_at DESC, c.display_name COLLATE NOCASE"
        SearchSort.SetCollector -> "ORDER BY p.set_label COLLATE NOCASE, c.display_name COLLATE NOCASE"
        SearchSort.Cost -> "ORDER BY CAST(NULLIF(c.cost, '') AS INTEGER), c.display_name COLLATE NOCASE"
        SearchSort.Pitch -> "ORDER BY CAST(NULLIF(c.pitch, '') AS INTEGER), c.display_name COLLATE NOCASE"
        SearchSort.Power -> "ORDER BY CAST(NULLIF(c.power, '') AS INTEGER), c.display_name COLLATE NOCASE"
        SearchSort.Defense -> "ORDER BY CAST(NULLIF(c.defense, '') AS INTEGER), c.display_name COLLATE NOCASE"
    }

    /**
     * item_count sums quantities rather than counting rows, and COALESCE makes it 0 for a list
     * with no items, which the LEFT JOIN keeps.
     */
    fun myLists(): List<MyCardList> = db.rawQuery("SELECT l.id, l.name, l.created_at, COALESCE(SUM(i.quantity), 0) item_count FROM user_data.my_lists l LEFT JOIN user_data.my_list_items i ON i.list_id=l.id GROUP BY l.id ORDER BY l.id", emptyArray()).use { c ->
        buildList { while (c.moveToNext()) add(MyCardList(c.getLong(0), c.getString(1), c.getString(2), c.getInt(3))) }
    }

    /**
     * Blank names become "New List" with no length cap; the result is the new row id, or -1 when
     * the insert fails.
     */
    fun createMyList(name: String): Long {
        val safeName = name.trim().ifBlank { "New List" }
        return db.insert("user_data.my_lists", null, ContentValues().apply {
            put("name", safeName)
            put("created_at", Instant.now().toString())
        })
    }

    /**
     * Trimmed, cut to 80 characters, and replaced by "Untitled List" when nothing remains.
     */
    fun renameMyList(listId: Long, name: String) {
        val safeName = name.trim().take(80).ifBlank { "Untitled List" }
        db.update("user_data.my_lists", ContentValues().apply { put("name", safeName) }, "id=?", arrayOf(listId.toString()))
    }

    /**
     * Items and list are deleted in one transaction, and if no list remains "Default List" is
     * created in the same transaction, so at least one list exists after any successful delete.
     */
    fun deleteMyList(listId: Long) {
        db.beginTransaction()
        try {
            db.delete("user_data.my_list_items", "list_id=?", arrayOf(listId.toString()))
            db.delete("user_data.my_lists", "id=?", arrayOf(listId.toString()))
            if (scalarLong("SELECT COUNT(*) FROM user_data.my_lists") == 0L) createMyList("Default List")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * quantity is not written here, so a new row takes whatever the table supplies;
     * CONFLICT_REPLACE replaces any row that clashes on a unique key of the table.
     */
    fun addToMyList(listId: Long, cardId: String, printingId: String?) {
        db.insertWithOnConflict("user_data.my_list_items", null, ContentValues().apply {
            put("list_id", listId)
            put("card_id", cardId)
            if (printingId != null) put("printing_id", printingId) else putNull("printing_id")
            put("added_at", Instant.now().toString())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * null clears the chosen printing, and myListItems then falls back to its preferred printing
     * for that card.
     */
    fun updateMyListPrinting(itemId: Long, printingId: String?) {
        db.update("user_data.my_list_items", ContentValues().apply { if (printingId != null) put("printing_id", printingId) else putNull("printing_id") }, "id=?", arrayOf(itemId.toString()))
    }

    /**
     * Zero or less removes the item; larger values are capped, so 1200 is stored as 999.
     */
    fun updateMyListQuantity(itemId: Long, quantity: Int) {
        if (quantity <= 0) db.delete("user_data.my_list_items", "id=?", arrayOf(itemId.toString()))
        else db.update("user_data.my_list_items", ContentValues().apply { put("quantity", quantity.coerceAtMost(999)) }, "id=?", arrayOf(itemId.toString()))
    }

    /**
     * Two phases: one query returns each item with the chosen printing, or else a fallback that
     * prefers a non-foil or blank finish, then an image, then the default printing, then the
     * lowest id; then every printing of the listed cards is loaded and attached. Normal images are
     * preferred over small here, and the stored quantity is raised to at least 1.
     */
    fun myListItems(listId: Long): List<MyListItem> {
        val base = db.rawQuery("""
            SELECT i.id, i.card_id, c.display_name, i.printing_id, i.quantity,
                   COALESCE(chosen.set_code, any_nf.set_code, '') set_code,
                   COALESCE(chosen.collector_number, any_nf.collector_number, '') collector_number,
                   COALESCE(chosen.finish, any_nf.finish, '') finish,
                   COALESCE(chosen.image_local_path_normal, chosen.image_local_path_small, any_nf.image_local_path_normal, any_nf.image_local_path_small, '') image_path
            FROM user_data.my_list_items i
            JOIN cards c ON c.id=i.card_id
            LEFT JOIN printings chosen ON chosen.id=i.printing_id
            LEFT JOIN printings any_nf ON any_nf.id=(
                SELECT p.id FROM printings p WHERE p.card_id=i.card_id
                ORDER BY CASE WHEN lower(COALESCE(p.finish,'')) IN ('non-foil','non foil','') THEN 0 ELSE 1 END,
                         CASE WHEN COALESCE(p.image_local_path_normal,p.image_local_path_small,'')='' THEN 1 ELSE 0 END,
                         p.is_default_printing DESC,p.id LIMIT 1
            )
            WHERE i.list_id=? ORDER BY i.added_at,c.display_name
        """.trimIndent(), arrayOf(listId.toString())).use { c ->
            buildList { while (c.moveToNext()) add(MyListItem(
                id=c.getLong(0), cardId=c.getString(1), displayName=c.getString(2), printingId=c.stringOrNull("printing_id"),
                quantity=c.getInt(c.getColumnIndexOrThrow("quantity")).coerceAtLeast(1), setCode=c.stringOrNull("set_code").orEmpty(), collectorNumber=c.stringOrNull("collector_number").orEmpty(),
                finish=c.stringOrNull("finish").orEmpty(), imagePath=c.stringOrNull("image_path"), printings=emptyList()
            )) }
        }
        // An empty list skips the printings query, which would otherwise build an empty IN ().
        if (base.isEmpty()) return base
        val printingsByCard = mutableMapOf<String, MutableList<Printing>>()
        // Batches of 800 keep each statement below the 999 bound-parameter limit of older SQLite
        // builds.
        base.map { it.cardId }.distinct().chunked(800).forEach { ids ->
            val placeholders = ids.joinToString(",") { "?" }
            db.rawQuery("SELECT * FROM printings WHERE card_id IN ($placeholders) ORDER BY card_id,set_code,collector_number,finish,id", ids.toTypedArray()).use { c ->
                while (c.moveToNext()) printingsByCard.getOrPut(c.string("card_id")) { mutableListOf() }.add(c.toPrinting())
            }
        }
        // Items share the printings list of their card; a card with no printings gets an empty
        // list.
        return base.map { it.copy(printings = printingsByCard[it.cardId].orEmpty()) }
    }

    /**
     * A missing list id yields "MyList" instead of failing.
     */
    fun myListName(listId: Long): String = db.rawQuery("SELECT name FROM user_data.my_lists WHERE id=?", arrayOf(listId.toString())).use { c -> if (c.moveToFirst()) c.getString(0) else "MyList" }

    /**
     * Builds {"v":1,"name":…,"items":[{"card","printing" or null,"quantity"}]}, compresses its
     * UTF-8 bytes with gzip, encodes them as URL-safe Base64 without padding and prefixes "RD2:";
     * importMyListCode reverses each step.
     */
    fun exportMyListCode(listId: Long): String {
        val root = JSONObject().put("v", 1).put("name", myListName(listId))
        val arr = JSONArray()
        myListItems(listId).forEach { arr.put(JSONObject().put("card", it.cardId).put("printing", it.printingId ?: JSONObject.NULL).put("quantity", it.quantity)) }
        root.put("items", arr)
        // use closes the GZIPOutputStream before toByteArray, so the gzip trailer is already
        // written.
        val bytes = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(root.toString().toByteArray(Charsets.UTF_8)) } }.toByteArray()
        return "RD2:" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /**
     * The version must be 1 or 2, with a missing "v" read as 1; any exception thrown inside the
     * try skips setTransactionSuccessful, so endTransaction rolls the new list back.
     */
    @Throws(IOException::class, JSONException::class)
    fun importMyListCode(code: String): Long {
        val payload = extractRd2Payload(code)
        // Restores the padding removed on export: a 22-character payload gets (4 - 2) % 4 = 2 "=",
        // one of 24 gets none.
        val clean = payload + "=".repeat((4 - payload.length % 4) % 4)
        // If the URL-safe decoder rejects the text, the MIME decoder is tried, which accepts the
        // standard '+' and '/' alphabet.
        val decoded = runCatching { Base64.getUrlDecoder().decode(clean) }
            .recoverCatching { Base64.getMimeDecoder().decode(clean) }
        val bytes = decoded.getOrElse { throw IllegalArgumentException("Invalid RD2 code", it) }
        val text = GZIPInputStream(bytes.inputStream()).bufferedReader(Charsets.UTF_8).use { it.readText() }
        val json = JSONObject(text)
        require(json.optInt("v", 1) in 1..2) { "Unsupported code version" }
        // The list is created inside the transaction, so a code that fails part-way leaves nothing.
        db.beginTransaction()
        try {
            val listId = createMyList(json.optString("name", "Imported List"))
            val rows = json.getJSONArray("items")
            for (i in 0 until rows.length()) {
                val o = rows.getJSONObject(i)
                val cardId = o.getString("card")
                // Items whose card is not in the cards table are skipped without error.
                if (db.rawQuery("SELECT 1 FROM cards WHERE id=?", arrayOf(cardId)).use { it.moveToFirst() }) {
                    // A JSON null read through optString can come back as the text "null", so that
                    // text is rejected like a blank value, and a printing id is kept only if it
                    // belongs to the same card.
                    val printingId = o.optString("printing").takeIf { it.isNotBlank() && it != "null" }?.takeIf { pid ->
                        db.rawQuery("SELECT 1 FROM printings WHERE id=? AND card_id=?", arrayOf(pid, cardId)).use { it.moveToFirst() }
                    }
                    addToMyList(listId, cardId, printingId)
                    // Sets the quantity on every row of this card in the new list, so when a code
                    // lists a card twice the last quantity wins; missing quantities become 1 and
                    // all are clamped to 1..999.
                    updateMyListQuantityByCard(listId, cardId, o.optInt("quantity", 1).coerceIn(1, 999))
                }
            }
            db.setTransactionSuccessful()
            return listId
        } finally { db.endTransaction() }
    }

    /**
     * Matches by list and card, not by item id, so every row of that card in the list is updated.
     */
    private fun updateMyListQuantityByCard(listId: Long, cardId: String, quantity: Int) {
        db.update("user_data.my_list_items", ContentValues().apply { put("quantity", quantity) }, "list_id=? AND card_id=?", arrayOf(listId.toString(), cardId))
    }

    /**
     * The lookup key is the lowercased text stripped to a-z and 0-9, so "Fyendal's Spring Tunic"
     * becomes "fyendalsspringtunic"; any other text is returned trimmed and otherwise unchanged.
     */
    private fun expandAlias(text: String): String {
        val key = Regex("[^a-z0-9]+").replace(text.lowercase(), "")
        when (key) {
            "cnc" -> return "Command and Conquer"
            "tunic" -> return "Fyendal's Spring Tunic"
            "fyendalsspringtunic" -> return "Fyendal's Spring Tunic"
            "commandandconquer" -> return "Command and Conquer"
        }
        return text.trim()
    }

    companion object {
        /**
         * Shared by every FabRepository, so opening and closing are serialised across instances.
         */
        private val databaseLock = Any()
    }
}

/** Pitch colour words and the value that cards.pitch holds for each. */
internal val pitchColorMap = mapOf("red" to "1", "yellow" to "2", "blue" to "3")

/**
 * Shared list codes come as the list name on one line and "RD2:..." on the next; the payload after
 * the first "RD2:" is returned, whatever text surrounds it.
 */
private fun extractRd2Payload(code: String): String =
    Regex("RD2:([A-Za-z0-9_+/=-]+)").find(code)?.groupValues?.get(1)
        ?: throw IllegalArgumentException("No RD2 code found")

/**
 * Missing columns and SQL NULL both become an empty string.
 */
private fun Cursor.string(column: String): String = stringOrNull(column).orEmpty()

/** Null for a SQL NULL and for a column that the query did not select. */
private fun Cursor.stringOrNull(column: String): String? =
    getColumnIndex(column).takeIf { it >= 0 && !isNull(it) }?.let(::getString)

/**
 * Positional constructor arguments; a blank image path becomes null.
 */
private fun Cursor.toCardSummary() = CardSummary(
    string("id"), string("display_name"), stringOrNull("pitch"), stringOrNull("cost"), stringOrNull("power"),
    stringOrNull("defense"), string("types"), string("classes"), string("true_text"), string("set_code"),
    stringOrNull("image_path")?.ifBlank { null },
)

/**
 * printings and releaseNotes are filled in afterwards by cardDetail through copy.
 */
private fun Cursor.toCardDetailBase() = CardDetail(
    string("id"), string("display_name"), stringOrNull("pitch"), stringOrNull("cost"), stringOrNull("power"),
    stringOrNull("defense"), stringOrNull("health"), stringOrNull("intelligence"), string("types"),
    string("card_keywords"), string("true_text"), string("printed_text"), string("blitz_legal"), string("cc_legal"),
    string("upf_legal"), string("silver_age_status"), string("ll_status"), string("source_updated_at"),
)

/**
 * The image is the first non-blank path among normal, small and large, in that order.
 */
private fun Cursor.toPrinting() = Printing(
    string("id"), string("set_code"), string("collector_number"), string("product_name"), string("edition"),
    string("finish"),
    listOf("image_local_path_normal", "image_local_path_small", "image_local_path_large")
        .firstNotNullOfOrNull { stringOrNull(it)?.ifBlank { null } },
)

/**
 * A blank linked card id becomes null.
 */
private fun Cursor.toReleaseNote(linkedCardId: String?) = ReleaseNote(
    string("id"), string("product_name"), string("set_code"), string("title"), string("published_date"),
    string("full_text"), string("excerpt"), string("source_warning"), string("entry_type"),
    string("mechanic_keyword"), string("source_file"), linkedCardId?.ifBlank { null },
)

/** The same card printed under several ids (equal name and pitch) is listed once, first kept. */
private fun List<CardSummary>.dedupeByCardIdentity(): List<CardSummary> =
    distinctBy { it.displayName.lowercase() to it.pitch.orEmpty() }

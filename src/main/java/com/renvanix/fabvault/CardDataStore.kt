/*
 * Keeps track of which card SQLite database file is active, storing its file name, version label
 * and revision in shared preferences, and attaches a separate user database that holds saved
 * lists. activeFile moves personal data out of the legacy database first. It then returns the
 * stored file, or copies the bundled asset into place. install and rollback check a candidate file
 * against the active data or the saved lists, then record it through select, which also remembers
 * the file it replaces so that it can be restored later. activeFile, install and rollback all
 * synchronize on one shared lock.
 */
package com.renvanix.fabvault

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.time.Instant
import org.json.JSONObject

class CardDataStore(private val context: Context) {
    private val prefs get() = context.getSharedPreferences("rathe_content", Context.MODE_PRIVATE)
    /**
     * The directory is created again on each call if it is missing, so callers never have to
     * prepare it.
     */
    private fun folder(): File = File(context.filesDir, "catalogs").apply { mkdirs() }
    private val userFile get() = File(context.filesDir, "rathe_user.db")
    val revision: Long get() = prefs.getLong("revision", 0L)
    val version: String get() = prefs.getString("version", "Bundled data")!!
    /**
     * True only when select has recorded a previous file name and that file still exists on disk.
     */
    val canRollback: Boolean get() = prefs.getString("previous_file", null)?.let { File(folder(), it).isFile } == true

    fun activeFile(): File = synchronized(lock) {
        migratePersonalData()
        // The stored file is used only if it exists and its revision is not older than the bundled
        // one. For example, with a stored revision of 5 and a bundled revision of 7, the bundled
        // copy is selected instead.
        prefs.getString("file", null)?.let { File(folder(), it) }?.takeIf { it.isFile && revision >= BUNDLED_REVISION }?.let { return it }
        val bundled = context.assets.open("fab_data_version.json").bufferedReader().use { JSONObject(it.readText()) }
        val target = File(folder(), "bundled-$BUNDLED_REVISION.db")
        if (!target.isFile) {
            // The asset is written to a temporary name, synced, and validated before the rename. A
            // partial or corrupt copy therefore never gets the target name, and the next call
            // copies it again.
            val temp = File(folder(), "bundled.copying")
            context.assets.open("fab_cards.db").use { input -> temp.outputStream().use { output -> input.copyTo(output); output.fd.sync() } }
            validate(temp)
            if (!temp.renameTo(target)) error("Unable to prepare offline data")
        }
        // Recording the bundled file through select keeps the replaced file available for
        // rollback.
        select(target, bundled.getString("version"), BUNDLED_REVISION)
        target
    }

    fun open(): SQLiteDatabase {
        val database = SQLiteDatabase.openDatabase(activeFile().absolutePath, null, SQLiteDatabase.OPEN_READWRITE)
        // The user database is attached under a second schema, so a single connection can query
        // card data and saved lists together.
        database.execSQL("ATTACH DATABASE ? AS user_data", arrayOf(userFile.absolutePath))
        return database
    }

    /**
     * Throws IllegalStateException with a message on the first failed check. The cards query names
     * its columns, so a missing column makes rawQuery fail. expected adds a check on the version
     * string and row counts.
     */
    fun validate(file: File, expected: RemoteDatabase? = null) {
        SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY).use { database ->
            database.rawQuery("PRAGMA integrity_check", null).use { check(it.moveToFirst() && it.getString(0) == "ok") { "Database integrity check failed" } }
            database.rawQuery("PRAGMA foreign_key_check", null).use { check(!it.moveToFirst()) { "Invalid card references" } }
            val tables = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null).use { c -> buildSet { while (c.moveToNext()) add(c.getString(0)) } }
            check(tables.containsAll(listOf("cards", "printings", "sets_or_products", "search_index", "release_notes", "release_note_entries", "card_release_note_links", "data_version"))) { "Incompatible database schema" }
            database.rawQuery("SELECT id,display_name,true_text,printed_text,silver_age_status FROM cards LIMIT 1", null).use { check(it.moveToFirst()) { "Empty card database" } }
            // A database must contain at least one card whose name or text matches this term, or
            // it is rejected as unsearchable.
            database.rawQuery("SELECT id FROM cards WHERE lower(display_name) LIKE '%warrior%' OR lower(true_text) LIKE '%warrior%' LIMIT 1", null).use { check(it.moveToFirst()) { "Card search validation failed" } }
            // A link is rejected if its card, entry or release note is missing, or if its entry
            // belongs to a different release note than the link names.
            database.rawQuery("SELECT l.id FROM card_release_note_links l LEFT JOIN cards c ON c.id=l.card_id LEFT JOIN release_note_entries e ON e.id=l.release_note_entry_id LEFT JOIN release_notes n ON n.id=l.release_note_id WHERE c.id IS NULL OR e.id IS NULL OR n.id IS NULL OR e.release_note_id<>l.release_note_id LIMIT 1", null).use { check(!it.moveToFirst()) { "Invalid Release Note card associations" } }
            // A null or empty card_id means the entry names no card. A non-empty one must match an
            // existing card.
            database.rawQuery("SELECT e.id FROM release_note_entries e LEFT JOIN release_notes n ON n.id=e.release_note_id LEFT JOIN cards c ON c.id=e.card_id WHERE n.id IS NULL OR (COALESCE(e.card_id,'')<>'' AND c.id IS NULL) LIMIT 1", null).use { check(!it.moveToFirst()) { "Invalid Release Note entries" } }
            if (expected != null) {
                database.rawQuery("SELECT version FROM data_version LIMIT 1", null).use { check(it.moveToFirst() && it.getString(0) == expected.version) { "Data version mismatch" } }
                listOf("cards" to expected.cardCount, "printings" to expected.printingCount, "release_notes" to expected.releaseNoteCount, "release_note_entries" to expected.releaseNoteEntryCount, "card_release_note_links" to expected.releaseNoteLinkCount).forEach { (table, count) ->
                    if (count != null) database.rawQuery("SELECT COUNT(*) FROM $table", null).use { c -> c.moveToFirst(); check(c.getLong(0) == count) { "Incomplete $table" } }
                }
            }
        }
    }

    fun install(file: File, remote: RemoteDatabase) = synchronized(lock) {
        // The revision must be strictly newer, so installing revision 12 over 12 is refused.
        check(remote.revision > revision) { "This data version is already installed" }
        validate(file, remote)
        // activeFile takes the same lock again. JVM monitors are reentrant, so this does not
        // block.
        val current = activeFile()
        SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY).use { database ->
            database.execSQL("ATTACH DATABASE ? AS previous", arrayOf(current.absolutePath))
            // The new schema may add columns, but every column in the active file must still
            // exist.
            listOf("cards", "printings", "sets_or_products", "release_notes", "release_note_entries", "card_release_note_links", "data_version").forEach { table ->
                check(columns(database, table, "main").containsAll(columns(database, table, "previous"))) { "Update removes required $table fields" }
            }
            // Every card and printing id in the active data must still be present, because saved
            // lists refer to them.
            listOf("cards", "printings").forEach { table ->
                database.rawQuery("SELECT old.id FROM previous.$table old LEFT JOIN main.$table fresh ON fresh.id=old.id WHERE fresh.id IS NULL LIMIT 1", null)
                    .use { check(!it.moveToFirst()) { "Update removes saved identifiers; keep the current data" } }
            }
            database.rawQuery("SELECT fresh.id FROM main.printings fresh JOIN previous.printings old ON old.id=fresh.id WHERE fresh.card_id != old.card_id LIMIT 1", null)
                .use { check(!it.moveToFirst()) { "Update changes existing printing identities" } }
        }
        // The name is built from the revision and the first 16 characters of the hash. If that
        // file already exists, the downloaded file is left unrenamed and the existing file is
        // selected.
        val target = File(folder(), "${remote.revision}-${remote.sha256.take(16)}.db")
        if (!target.exists()) check(file.renameTo(target)) { "Unable to activate database" }
        select(target, remote.version, remote.revision)
    }

    private fun columns(db: SQLiteDatabase, table: String, schema: String) =
        db.rawQuery("PRAGMA $schema.table_info($table)", null).use { c -> buildSet { while (c.moveToNext()) add(c.getString(1)) } }

    fun rollback() = synchronized(lock) {
        // Only one previous file is kept. Because select then records the current file as
        // previous, a second rollback switches back.
        val previous = File(folder(), prefs.getString("previous_file", null) ?: error("No previous data version"))
        validate(previous)
        SQLiteDatabase.openDatabase(previous.absolutePath, null, SQLiteDatabase.OPEN_READONLY).use { database ->
            database.execSQL("ATTACH DATABASE ? AS personal", arrayOf(userFile.absolutePath))
            // Rollback is refused if any favorite, list item or recent view refers to a card that
            // the older data lacks.
            database.rawQuery("SELECT card_id FROM personal.favorites WHERE card_id NOT IN (SELECT id FROM main.cards) UNION SELECT card_id FROM personal.my_list_items WHERE card_id NOT IN (SELECT id FROM main.cards) UNION SELECT card_id FROM personal.recent_views WHERE card_id NOT IN (SELECT id FROM main.cards) LIMIT 1", null)
                .use { check(!it.moveToFirst()) { "Saved lists use new cards; retain the current data" } }
            // List items without a printing are allowed. Only a non-null printing_id must exist in
            // the older data.
            database.rawQuery("SELECT printing_id FROM personal.my_list_items WHERE printing_id IS NOT NULL AND printing_id NOT IN (SELECT id FROM main.printings) LIMIT 1", null)
                .use { check(!it.moveToFirst()) { "Saved lists use new printings; retain the current data" } }
        }
        select(previous, prefs.getString("previous_version", "Previous data")!!, prefs.getLong("previous_revision", 0))
    }

    private fun select(file: File, version: String, revision: Long) {
        val old = prefs.getString("file", null)
        val editor = prefs.edit()
        // Previous values are saved only when the file name changes, so selecting the same file
        // again keeps the existing rollback target. this.version and this.revision still hold the
        // old values here because commit has not run yet.
        if (old != null && old != file.name) editor.putString("previous_file", old).putString("previous_version", this.version).putLong("previous_revision", this.revision)
        // commit writes synchronously and returns false on failure, which turns into an exception
        // here.
        check(editor.putString("file", file.name).putString("version", version).putLong("revision", revision).commit()) { "Unable to save data version" }
    }

    // Moves saved lists out of the legacy card database into a separate user database.
    private fun migratePersonalData() {
        // The user file exists only after the final rename, so its presence marks a finished
        // migration.
        if (userFile.exists()) return
        // Leftovers from an interrupted run are deleted, so migration always starts from empty
        // tables.
        val temp = File(context.filesDir, "rathe_user.copying.db").also(SQLiteDatabase::deleteDatabase)
        SQLiteDatabase.openOrCreateDatabase(temp, null).use { target ->
            target.execSQL("CREATE TABLE favorites(card_id TEXT PRIMARY KEY,created_at TEXT NOT NULL)")
            target.execSQL("CREATE TABLE recent_views(card_id TEXT PRIMARY KEY,viewed_at TEXT NOT NULL)")
            target.execSQL("CREATE TABLE my_lists(id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,created_at TEXT NOT NULL)")
            target.execSQL("CREATE TABLE my_list_items(id INTEGER PRIMARY KEY AUTOINCREMENT,list_id INTEGER NOT NULL,card_id TEXT NOT NULL,printing_id TEXT,quantity INTEGER NOT NULL DEFAULT 1,added_at TEXT NOT NULL,UNIQUE(list_id,card_id))")
            target.execSQL("CREATE INDEX idx_my_list_items_list ON my_list_items(list_id)")
            // The legacy preference names the old card database, with a fixed default when it is
            // unset.
            val old = context.getSharedPreferences("card_data", Context.MODE_PRIVATE).getString("active_database", "fab_cards_v20.db")!!
            // Rejects any stored name with directory parts, so the path stays inside filesDir.
            check(File(old).name == old)
            val file = File(context.filesDir, old)
            if (file.exists()) SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY).use { source ->
                val tables = source.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null).use { c -> buildSet { while (c.moveToNext()) add(c.getString(0)) } }
                target.beginTransaction()
                try {
                    // Only tables present in the legacy file are copied. Within each table, only
                    // columns that also exist in the new schema are kept.
                    listOf("favorites", "recent_views", "my_lists", "my_list_items").filter { it in tables }.forEach { table ->
                        val columns = target.rawQuery("PRAGMA table_info($table)", null).use { c -> buildSet { while (c.moveToNext()) add(c.getString(1)) } }
                        source.rawQuery("SELECT * FROM $table", null).use { c ->
                            val copied = c.columnNames.filter(columns::contains)
                            while (c.moveToNext()) {
                                // Each value is copied with its SQLite storage type, so integers,
                                // floats, blobs and nulls keep their type.
                                target.insertOrThrow(table, null, ContentValues().apply { copied.forEach { when (c.getType(c.getColumnIndexOrThrow(it))) { Cursor.FIELD_TYPE_NULL -> putNull(it); Cursor.FIELD_TYPE_INTEGER -> put(it, c.getLong(c.getColumnIndexOrThrow(it))); Cursor.FIELD_TYPE_FLOAT -> put(it, c.getDouble(c.getColumnIndexOrThrow(it))); Cursor.FIELD_TYPE_BLOB -> put(it, c.getBlob(c.getColumnIndexOrThrow(it))); else -> put(it, c.getString(c.getColumnIndexOrThrow(it))) } } })
                            }
                        }
                    }
                    // All tables are copied in one transaction. An insertOrThrow constraint
                    // failure rolls everything back and throws before the rename.
                    target.setTransactionSuccessful()
                } finally { target.endTransaction() }
            }
            // A default list is added only when no lists were copied.
            target.execSQL("INSERT INTO my_lists(name,created_at) SELECT 'Default List',? WHERE NOT EXISTS(SELECT 1 FROM my_lists)", arrayOf(Instant.now().toString()))
        }
        check(temp.renameTo(userFile)) { "Unable to preserve personal data" }
    }

    companion object {
        /**
         * The lock lives in the companion object, so it is shared by every instance in the
         * process.
         */
        private val lock = Any()
        private const val BUNDLED_REVISION = BuildConfig.DATA_REVISION
    }
}

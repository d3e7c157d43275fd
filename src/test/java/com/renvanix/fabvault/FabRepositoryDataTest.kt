/*
 * Tests FabRepository on the bundled card database under Robolectric: preparing the bundled file,
 * text search, release-note links, database validation, and moving user data out of a legacy
 * database file. Each test builds its own repository lazily, after the @Before step has cleared
 * the ContentManager singleton. Most checks go through public repository calls. Validation is
 * tested differently: a copy of the active file is edited with raw SQL and passed to
 * CardDataStore.validate.
 */
package com.renvanix.fabvault

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FabRepositoryDataTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repository by lazy { FabRepository(context) }

    @Before fun freshContentManager() {
        // Sets the static field named instance to null through reflection (the null receiver is
        // allowed because the field is static), so no object left by an earlier test in the same
        // JVM is reused.
        ContentManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Duplicates are kept: separate cards that share a display name each appear once per card.
     */
    private fun names(query: String) = repository.searchCards(query, CardSearchFilter(), SearchSort.NameAsc).map { it.displayName }

    @Test fun bundledDatabaseIsCopiedValidatedAndOpened() {
        repository.prepare()
        val store = CardDataStore(context)
        assertEquals(BuildConfig.DATA_REVISION, store.revision)
        assertEquals("2026.10.08", store.version)
        // The copy is named after the data revision; for example, revision 5 would give
        // catalogs/bundled-5.db under filesDir.
        assertTrue(File(context.filesDir, "catalogs/bundled-${BuildConfig.DATA_REVISION}.db").isFile)
        assertEquals("2026.10.08", repository.versionInfo().version)
        assertEquals(14L, repository.appStats().cardCount)
    }

    @Test fun searchMatchesTextAliasesAndPitchWords() {
        // Both sides are sorted, so only the matches count and not their order. "warrior" also
        // finds Vessa, Dawnblade, so matching reaches beyond display names.
        assertEquals(listOf("Vessa, Dawnblade", "Warrior's Oath", "Warrior's Oath", "Warrior's Oath").sorted(), names("warrior").sorted())
        // "CnC" occurs in no display name, so this hit comes through an alias.
        assertEquals("Command and Conquer", names("CnC").first())
        assertEquals(listOf("Fyendal's Spring Tunic"), names("tunic"))
        // A colour word is a pitch, and "pitch" itself is dropped beside it.
        val red = repository.searchCards("red pitch oath", CardSearchFilter(), SearchSort.NameAsc)
        assertEquals(listOf("warriors-oath-red"), red.map { it.id })
        assertEquals(listOf("Warrior's Oath"), names("oath").distinct())
    }

    @Test fun releaseNotesAreSearchedAndLinkedToCards() {
        // A query of only whitespace acts as no query and returns all seven entries.
        assertEquals(7, repository.searchReleaseNotes(" ").size)
        assertEquals(listOf("rn-rva-dominate"), repository.searchReleaseNotes("Dominate").filter { it.entryType == "mechanic" }.map { it.id })
        // An entry without a card of its own takes its most confident link.
        assertEquals("bulwark-crash", repository.releaseNoteEntry("rn-rva-dominate")?.linkedCardId)
        // Every card linked to the mechanic entry is returned, not only its most confident link.
        assertEquals(listOf("Bulwark Crash", "Warrior's Oath"), repository.releaseNoteCards("rn-rva-dominate").map { it.displayName })
        val notes = repository.cardDetail("warriors-oath-red")!!.releaseNotes
        assertEquals(setOf("rn-rva-warriors-oath", "rn-rva-dominate"), notes.map { it.id }.toSet())
        // Inside a card's detail, each note names the viewed card as its link, even the mechanic
        // entry whose own link is bulwark-crash.
        assertTrue(notes.all { it.linkedCardId == "warriors-oath-red" })
    }

    @Test fun validateRefusesBrokenOrMismatchedDatabases() {
        val store = CardDataStore(context)
        val bundled = store.activeFile()
        // Overwrites the cached copy on each call, so edits never pile up. It returns the refusal
        // message, or null when validation passes.
        fun refusal(sql: String, expected: RemoteDatabase? = null): String? {
            val copy = File(context.cacheDir, "copy.db").also { bundled.copyTo(it, overwrite = true) }
            // use closes the connection, so the edit is written before validate reads the file.
            SQLiteDatabase.openDatabase(copy.path, null, SQLiteDatabase.OPEN_READWRITE).use { it.execSQL(sql) }
            return runCatching { store.validate(copy, expected) }.exceptionOrNull()?.message
        }
        val remote = RemoteDatabase("2026.10.08", 2, CONTENT_BASE, 1, "", 1, "", 14, 30)
        // WHERE 0 matches no row, so this copy is unchanged and must pass even with an expected
        // description.
        assertEquals(null, refusal("UPDATE cards SET rarity=rarity WHERE 0", remote))
        assertEquals("Incompatible database schema", refusal("DROP TABLE search_index"))
        assertEquals("Card search validation failed", refusal("UPDATE cards SET display_name='x', true_text='y'"))
        assertEquals("Invalid Release Note card associations", refusal("UPDATE card_release_note_links SET release_note_id='rn-rvc' WHERE id=1"))
        assertEquals("Invalid Release Note entries", refusal("UPDATE release_note_entries SET card_id='gone' WHERE id='rn-rvb-cnc'"))
        assertEquals("Data version mismatch", refusal("UPDATE data_version SET version='old'", remote))
        assertEquals("Incomplete printings", refusal("DELETE FROM printings WHERE id='RVB010-R'", remote))
    }

    @Test fun legacyFavoritesRecentsAndListsAreMigrated() {
        // Builds the legacy file before prepare runs. Its favorites table has an extra legacy_flag
        // column that the move must tolerate.
        SQLiteDatabase.openOrCreateDatabase(File(context.filesDir, "fab_cards_v20.db"), null).use {
            it.execSQL("CREATE TABLE favorites(card_id TEXT PRIMARY KEY, created_at TEXT, legacy_flag INTEGER)")
            it.execSQL("INSERT INTO favorites VALUES('ember-sigil','2025-01-01',1)")
            it.execSQL("CREATE TABLE recent_views(card_id TEXT PRIMARY KEY, viewed_at TEXT)")
            it.execSQL("INSERT INTO recent_views VALUES('bulwark-crash','2025-01-02')")
            it.execSQL("CREATE TABLE my_lists(id INTEGER PRIMARY KEY, name TEXT, created_at TEXT)")
            it.execSQL("INSERT INTO my_lists VALUES(7,'Old Deck','2025-01-03')")
            it.execSQL("CREATE TABLE my_list_items(id INTEGER PRIMARY KEY, list_id INTEGER, card_id TEXT, printing_id TEXT, quantity INTEGER, added_at TEXT)")
            it.execSQL("INSERT INTO my_list_items VALUES(1,7,'ember-sigil','RVC001-R',3,'2025-01-03')")
        }
        repository.prepare()
        assertEquals(listOf("Ember Sigil"), repository.favoriteCards().map { it.displayName })
        assertEquals(listOf("Bulwark Crash"), repository.recentCards().map { it.displayName })
        // itemCount here is the quantity sum: one item of quantity 3 gives 3.
        assertEquals(listOf("Old Deck" to 3), repository.myLists().map { it.name to it.itemCount })
        assertEquals("RVC001-R", repository.myListItems(7).single().printingId)
    }
}

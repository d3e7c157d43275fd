/*
 * Robolectric UI tests that drive MainActivity through the bottom tabs and check what each screen
 * shows for the bundled card data. Helper functions look up nodes by text, content description or
 * selectability, and wait up to ten seconds for them because loading is asynchronous. Every test
 * starts after the Search screen lists 14 results, and the outer rule resets the ContentManager
 * singleton so that each activity starts with a new one. The restart test swaps the active
 * database file through preferences and reflection, then confirms the data that the app reopens.
 */
package com.renvanix.fabvault

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each job of the app's screens, run from MainActivity on the bundled data. */
@RunWith(RobolectricTestRunner::class)
class AppScreensTest {
    // The activity starts before @Before, so the stale ContentManager is dropped in an outer rule.
    @get:Rule(order = 0) val freshContentManager = object : ExternalResource() {
        // instance is a static field, so set takes null as its receiver; the next
        // ContentManager.get builds a new manager.
        override fun before() = ContentManager::class.java.getDeclaredField("instance").run { isAccessible = true; set(null, null) }
    }
    /**
     * Order 1 makes the activity launch after the reset in the order-0 rule.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * With substring set, "Ember" would also count nodes whose text only contains it.
     */
    private fun count(text: String, substring: Boolean = false) = rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().size
    /**
     * Waits up to 10 seconds for at least one matching node; waitUntil fails the test if none
     * appears in time.
     */
    private fun waitFor(matcher: SemanticsMatcher) = rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    private fun waitFor(text: String, substring: Boolean = false) = waitFor(hasText(text, substring))
    private fun tap(text: String) {
        waitFor(text)
        val node = rule.onAllNodesWithText(text)[0]
        // The scroll is used only when the node sits inside a scrollable ancestor, so that items
        // further down a list are brought into view before the click.
        if (hasAnyAncestor(hasScrollAction()).matches(node.fetchSemanticsNode())) node.performScrollTo()
        node.performClick()
    }
    private fun back() = rule.onNodeWithContentDescription("Back").performClick()
    /**
     * Matching on isSelectable picks the tab itself rather than any other text with the same
     * label, such as a screen title.
     */
    private fun tab(label: String) = rule.onNode(hasText(label) and isSelectable()).performClick()
    private fun search(text: String) = rule.onNodeWithText("Search cards").performTextInput(text)
    /** Opens a card from Search and closes the image prompt, which every unsuppressed visit shows. */
    private fun openCard(query: String, name: String) { search(query); waitFor("1 result"); tap(name); tap("Later") }

    // Every job starts from the first screen once the bundled cards are listed.
    @Before fun started() = waitFor("14 results")

    @Test fun startsOnSearchListingBundledCards() {
        rule.onNode(hasText("Search") and isSelectable()).assertIsSelected()
        assertEquals(listOf(1, 1), listOf(count("Bulwark Crash"), count("Command and Conquer")))
    }

    @Test fun tabsSwitchScreens() {
        // My Lists is paired with null, so only the tab's selection is checked for it.
        listOf("Home" to "Recently viewed", "Vault" to "14 cards", "Release Notes" to "Search release notes",
            "Settings" to "Content Updates", "My Lists" to null, "Search" to "Search cards").forEach { (label, shown) ->
            tab(label)
            shown?.let(::waitFor)
            rule.onNode(hasText(label) and isSelectable()).assertIsSelected()
        }
    }

    @Test fun homeListsRecentsAndFavoritesAndClearsRecents() {
        openCard("sigil", "Ember Sigil")
        rule.onNodeWithContentDescription("Add favorite").performClick()
        waitFor(hasContentDescription("Remove favorite"))
        tab("Home")
        // After the card is viewed and favorited, Home shows it twice, once under recents and once
        // under favorites; after Clear recent, one copy remains.
        rule.waitUntil(10_000) { count("Ember Sigil") == 2 }
        tap("Clear recent")
        waitFor("No cards viewed yet.")
        assertEquals(1, count("Ember Sigil"))
    }

    @Test fun searchSortsAndOpensResults() {
        search("oath")
        waitFor("3 results")
        tap("Sort: Name A-Z")
        tap("Power")
        waitFor("Sort: Power")
        // From each type line this keeps the text after the first ", " and before " ·", which the
        // final check expects to be the pitch colour.
        val colours = { rule.onAllNodesWithText("Warrior Action Attack", substring = true).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString().substringAfter(", ").substringBefore(" ·") } }
        // Under the Power sort, the three oath results must appear as Blue, Yellow, Red.
        rule.waitUntil(10_000) { colours() == listOf("Blue", "Yellow", "Red") }
        tap("Warrior's Oath")
        tap("Later")
        waitFor("Pitch 3 (Blue)", substring = true)
    }

    @Test fun filtersApplyToSearchAndReset() {
        tap("Filters")
        tap("Guardian")
        rule.onNodeWithContentDescription("Power comparison").performScrollTo().performClick()
        tap(">=")
        rule.onNodeWithText("Power").performScrollTo().performTextInput("5")
        tap("Show results")
        waitFor("1 result")
        assertEquals(1, count("Bulwark Crash"))
        tap("Filters (on)")
        tap("Reset")
        rule.waitUntil(10_000) { count("Reset") == 0 }
        back()
        waitFor("14 results")
    }

    @Test fun vaultShowsEveryCardAndFavoritesOnly() {
        tab("Vault")
        waitFor("14 cards")
        tap("Favorites only")
        waitFor("0 cards")
        tap("Favorites only")
        tap("Bulwark Crash")
        tap("Later")
        waitFor("Keywords: Dominate, Crush")
    }

    @Test fun detailShowsCardAndFollowsReleaseNotesBack() {
        openCard("oath red", "Warrior's Oath")
        waitFor("Pitch 1 (Red)   Cost 1   Power 6   Defense 3")
        // Each of these texts must appear exactly once on the detail screen.
        listOf("Warrior Action Attack", "Keywords: Dominate", "Silver Age: Legal", "Updated 2026-10-01T00:00:00Z").forEach { assertEquals(1, count(it)) }
        val printings = listOf("RVA · RVA001 · Embers of Vanrath · Unlimited · Non-Foil", "RVB · RVB010 · Tides of the Hollow Crown · First · Rainbow")
        // Both printing lines must appear in this order, ignoring other nodes that contain "RV".
        rule.waitUntil(10_000) { rule.onAllNodesWithText("RV", substring = true).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString() }.filter { it in printings } == printings }
        rule.onNodeWithContentDescription("Warrior's Oath").assertExists()
        tap("Dominate")
        waitFor("An attack with dominate can't be defended by more than one card from hand.", substring = true)
        waitFor("Bulwark Crash")
        back()
        // Opening Bulwark Crash from the release note counts as a new visit, so its image prompt
        // has to be dismissed again.
        tap("Later")
        waitFor("Pitch 1 (Red)", substring = true)
        back()
        waitFor("Search cards")
    }

    @Test fun imagePromptShowsOncePerVisit() {
        openCard("conquer", "Command and Conquer")
        // Dismissed, it stays away while the card is open, even as the screen changes.
        rule.onNodeWithContentDescription("Add favorite").performClick()
        waitFor(hasContentDescription("Remove favorite"))
        // The prompt stays hidden after favoriting changes the screen, but reopening the card
        // shows it again.
        assertEquals(0, count("Download RVB images?"))
        back()
        tap("Command and Conquer")
        waitFor("Download RVB images?")
    }

    @Test fun releaseNotesSearchOpensEntryAndItsCards() {
        tab("Release Notes")
        waitFor("Command and Conquer")
        rule.onNodeWithText("Search release notes").performTextInput("barrier")
        // Typing narrows the list, and the wait lasts until the unmatched entry has gone.
        rule.waitUntil(10_000) { count("Command and Conquer") == 0 }
        tap("Arcane Barrier")
        waitFor("Shattered Meridian · RVC · 2026-01-23 · mechanic · Arcane Barrier")
        back()
        rule.onNodeWithText("Search release notes").performTextInput("dominate")
        rule.waitUntil(10_000) { count("Command and Conquer") == 0 }
        tap("Dominate")
        tap("Bulwark Crash")
        tap("Later")
        waitFor("Pitch 3 (Blue)", substring = true)
        back()
        waitFor("Search release notes")
    }

    @Test fun settingsShowsDataFiguresAndUpdates() {
        tab("Settings")
        // Waits for each figure line on Settings, including the card, printing, image and release
        // note counts.
        waitFor("Data version 2026.10.08 · textOnly")
        waitFor("14 cards · 30 printings · 0 images")
        waitFor("3 release notes · 7 note entries")
        waitFor("KiB database | 0 downloaded images", substring = true)
        waitFor("Check updates")
    }

    @Test fun restartOpensNewRepositoryOrShowsPrepareFailure() {
        val context: Context = rule.activity.applicationContext
        tab("Vault")
        waitFor("Bulwark Crash")
        val catalogs = File(context.filesDir, "catalogs")
        // Points CardDataStore at a copy of the bundled data changed by [sql], then flags a restart.
        fun update(name: String, sql: String) {
            // The copy starts from the bundled file for this build's DATA_REVISION and gets its
            // own name, so each update leaves the original untouched.
            val file = File(catalogs, name).also { File(catalogs, "bundled-${BuildConfig.DATA_REVISION}.db").copyTo(it) }
            SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE).use { it.execSQL(sql) }
            // Points the stored file at the copy and raises the revision by one, and commit writes
            // this synchronously before the restart.
            context.getSharedPreferences("rathe_content", Context.MODE_PRIVATE).edit()
                .putString("file", name).putLong("revision", BuildConfig.DATA_REVISION + 1).commit()
            // mutable is ContentManager's private state flow; setting restartRequired on it is
            // what makes the Restart button appear.
            @Suppress("UNCHECKED_CAST")
            (ContentManager::class.java.getDeclaredField("mutable").apply { isAccessible = true }
                .get(ContentManager.get(context)) as MutableStateFlow<ContentState>).update { it.copy(restartRequired = true) }
            tap("Restart")
        }
        // With every card deleted, reopening shows the prepare failure and no tabs, so there is no
        // Vault tab to count.
        update("empty.db", "DELETE FROM cards")
        waitFor("Packaged card database contains no cards")
        assertEquals(0, count("Vault"))
        // A renamed card shows the new data was opened, and the restart notice disappearing shows
        // the flag was cleared.
        update("renamed.db", "UPDATE cards SET display_name='Bulwark Breaker' WHERE id='bulwark-crash'")
        waitFor("Bulwark Breaker")
        assertEquals(0, count("Restart required to use the updated card data."))
    }
}

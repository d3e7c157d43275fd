/*
 * Drives MainActivity through the Compose test rule. Each test seeds lists directly through a
 * separate FabRepository, then taps through the screens and checks the results in the repository
 * or in the intent handed to the share chooser. Rule order matters: the ExternalResource at order
 * 0 runs before the activity rule at order 1 launches the app. Helpers wait up to five seconds for
 * text to appear or vanish, because the app's coroutines run on a queued dispatcher and the screen
 * updates later. Import codes are built by hand with the RD2 encoding to reach inputs the app's
 * own export never produces.
 */
package com.renvanix.fabvault

import android.app.Application
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MyListsTest {
    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    // Before the activity starts: ContentManager must not keep an earlier test's context.
    @get:Rule(order = 0) val fresh = object : ExternalResource() {
        override fun before() {
            ContentManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            // Called before launch, so the app starts with this preference already set for today.
            ImagePromptPreference(context).suppressToday()
        }
    }
    // A standard (queued) test dispatcher resumes the app's coroutines on the main thread, as in
    // the app; the default unconfined one resumes them on the IO thread, where no toast can show.
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    /**
     * Works on the same app storage as the running activity, so lists it creates show up once the
     * screen is reopened.
     */
    private val repository by lazy { FabRepository(context) }

    /**
     * Encodes an import code: JSON gzipped, URL-safe Base64 without padding, prefixed with "RD2:".
     */
    private fun code(json: String) = "RD2:" + Base64.getUrlEncoder().withoutPadding().encodeToString(
        ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(json.toByteArray()) } }.toByteArray())
    /**
     * A set of (card, printing, quantity) triples, so item order and row ids do not affect
     * comparisons.
     */
    private fun contents(listId: Long) = repository.myListItems(listId).map { Triple(it.cardId, it.printingId, it.quantity) }.toSet()

    /**
     * count 0 waits for the text to disappear. waitUntil fails the test if the condition is not
     * met within 5000 ms.
     */
    private fun waitFor(text: String, count: Int = 1) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().size == count }
    private fun tap(description: String) = rule.onNodeWithContentDescription(description).performClick()
    /**
     * Items are added with a null printing, which the list screen shows as "Any Non-Foil". Returns
     * the new list's id.
     */
    private fun list(name: String, vararg cards: String) = repository.createMyList(name).also { id -> cards.forEach { repository.addToMyList(id, it, null) } }
    private fun openList(name: String) { waitFor("My Lists"); rule.onNodeWithText("My Lists").performClick(); waitFor(name); rule.onNodeWithText(name).performClick() }
    private fun chooser(): Intent {
        rule.waitUntil(5000) { shadowOf(context).peekNextStartedActivity() != null }
        // Consumes the started activity, asserts that it is a chooser, and returns the intent it
        // wraps.
        return shadowOf(context).nextStartedActivity.also { assertEquals(Intent.ACTION_CHOOSER, it.action) }.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test fun myListsCreateRenameDeleteAndOpen() {
        // Quantity 2 on the single item makes the list row read "2 cards", so the row counts
        // quantities rather than items.
        repository.myListItems(list("Deck", "warriors-oath-red")).forEach { repository.updateMyListQuantity(it.id, 2) }
        openList("Deck")
        waitFor("Warrior's Oath")
        tap("Back")
        waitFor("2 cards")
        tap("New list")
        // Creating without typing a name gives "New List".
        rule.onNodeWithText("Create").performClick()
        waitFor("New List")
        tap("Rename New List")
        rule.onNode(hasSetTextAction()).performTextReplacement("Trip")
        rule.onNodeWithText("Save").performClick()
        waitFor("Trip")
        // Deleting every list leaves a fresh, empty "Default List".
        listOf("Default List", "Deck", "Trip").forEach { name ->
            tap("Delete $name")
            rule.onNodeWithText("Delete").performClick()
            waitFor(name, 0)
        }
        waitFor("Default List")
        assertEquals(listOf("Default List"), repository.myLists().map { it.name })
    }

    @Test fun addToListFromCardDetail() {
        val trip = list("Trip")
        waitFor("Search cards")
        rule.onNode(hasSetTextAction()).performTextInput("shade step")
        waitFor("Shade Step Kick")
        rule.onNodeWithText("Shade Step Kick").performClick()
        waitFor("Legality")
        tap("Add to list")
        waitFor("Trip")
        rule.onNodeWithText("Trip").performClick()
        // Picking this printing stores RVB020-R with quantity 1.
        rule.onNodeWithText("RVB RVB020 Rainbow").performClick()
        rule.onNodeWithText("Add").performClick()
        rule.waitUntil(5000) { contents(trip).isNotEmpty() }
        assertEquals(setOf(Triple("shade-step-kick", "RVB020-R", 1)), contents(trip))
    }

    @Test fun listDetailChangesPrintingAndQuantityAndOpensTheCard() {
        val deck = list("Deck", "warriors-oath-red")
        openList("Deck")
        waitFor("Any Non-Foil")
        rule.onNodeWithText("Warrior's Oath").performClick()
        waitFor("Legality")
        tap("Back")
        waitFor("Any Non-Foil")
        rule.onNodeWithText("Any Non-Foil").performClick()
        rule.onNodeWithText("RVB RVB010 Rainbow").performClick()
        waitFor("RVB RVB010 Rainbow")
        // Raising the quantity after the printing change keeps the chosen printing RVB010-R.
        tap("More Warrior's Oath")
        waitFor("×2")
        assertEquals(setOf(Triple("warriors-oath-red", "RVB010-R", 2)), contents(deck))
        tap("Fewer Warrior's Oath")
        waitFor("×1")
        // Going below 1 removes the item instead of keeping a zero quantity.
        tap("Fewer Warrior's Oath")
        waitFor("Warrior's Oath", 0)
        assertEquals(emptySet<Any>(), contents(deck))
    }

    @Test fun shareAsCode() {
        val deck = list("Deck", "ember-sigil")
        openList("Deck")
        tap("Share list")
        rule.onNodeWithText("As code").performClick()
        // The shared text is the list name, a newline, then the code, which is the same form the
        // import test pastes back.
        assertEquals("Deck\n" + repository.exportMyListCode(deck), chooser().getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun importSharedCodeWithQuantitiesAndPrintings() {
        val deck = list("Deck", "warriors-oath-red", "command-and-conquer")
        repository.myListItems(deck).forEach {
            repository.updateMyListQuantity(it.id, 3)
            if (it.cardId == "warriors-oath-red") repository.updateMyListPrinting(it.id, "RVB010-R")
        }
        waitFor("My Lists")
        rule.onNodeWithText("My Lists").performClick()
        tap("Import list")
        rule.onNode(hasSetTextAction()).performTextInput("hello")
        rule.onNodeWithText("Import").performClick()
        // Text without a code is refused, and no list is added: the two lists are the Default List
        // and Deck.
        waitFor("No RD2 code found")
        assertEquals(2, repository.myLists().size)
        rule.onNode(hasSetTextAction()).performTextReplacement("Deck\n" + repository.exportMyListCode(deck))
        rule.onNodeWithText("Import").performClick()
        // Two items of quantity 3 make 6. The label shows twice, once for Deck and once for its
        // imported copy.
        waitFor("6 cards", 2)
        val copy = repository.myLists().last()
        assertEquals("Deck", copy.name)
        assertEquals(contents(deck), contents(copy.id))
    }

    @Test fun shareAsImages() {
        list("Deck", "warriors-oath-red", "warriors-oath-yellow", "warriors-oath-blue", "vessa-dawnblade", "command-and-conquer",
            "fyendals-spring-tunic", "shade-step-kick", "kaito-veiled-fist", "bulwark-crash", "stonewall-helm")
        // A plain file where the share folder should be makes image generation fail, which the
        // toast reports. Deleting the file lets the second attempt succeed.
        val share = File(context.cacheDir, "share").apply { writeText("not a folder") }
        openList("Deck")
        tap("Share list")
        rule.onNodeWithText("As images").performClick()
        rule.waitUntil(5000) { ShadowToast.getTextOfLatestToast() == "Unable to generate share image" }
        share.delete()
        rule.onNodeWithText("As images").performClick()
        val uris = chooser().getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(listOf("com.renvanix.fabvault.fileprovider"), uris.map { it.authority }.distinct())
        // Ten items: a full sheet of nine and a second sheet.
        val sheets = listOf(File(share, "list-sheet-1.png"), File(share, "list-sheet-2.png"))
        assertEquals(sheets.map { it.name }, uris.map { it.lastPathSegment })
        // The test expects the second sheet to be 1920 pixels high even though it holds a single
        // card.
        assertEquals(1920, sheets[1].inputStream().use(BitmapFactory::decodeStream).height)
    }

    @Test fun importDropsWhatDoesNotFitAndQuantitiesClamp() {
        // An unknown card is skipped, another card's printing is dropped, quantities clamp to 1..999.
        val odd = repository.importMyListCode(code("""{"name":"Odd","items":[{"card":"no-such-card","quantity":2},
            {"card":"shade-step-kick","printing":"RVA001-N","quantity":0},{"card":"ember-sigil","printing":"RVB030-N","quantity":1200}]}"""))
        assertEquals(setOf(Triple("shade-step-kick", null, 1), Triple("ember-sigil", "RVB030-N", 999)), contents(odd))
        // The quantity update clamps as well as the import: 5000 is stored as 999.
        repository.myListItems(odd).forEach { repository.updateMyListQuantity(it.id, 5000) }
        assertEquals(setOf(999), repository.myListItems(odd).map { it.quantity }.toSet())
        // A code whose items can't be read leaves no list behind.
        val lists = repository.myLists().size
        // A code with no items fails, and the list count is checked afterwards to confirm nothing
        // was created.
        assertTrue(runCatching { repository.importMyListCode(code("""{"name":"Broken"}""")) }.isFailure)
        assertEquals(lists, repository.myLists().size)
    }
}

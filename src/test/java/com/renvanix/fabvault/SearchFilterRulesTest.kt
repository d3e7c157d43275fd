/*
 * Runs searchCards with hand-built CardSearchFilter values against the 14 bundled cards and
 * compares the resulting ids. Most checks use idSet, so only membership matters; sort tests use
 * the ordered list. Favorites and recent views are written through the same repository, which is
 * closed after each test.
 */
package com.renvanix.fabvault

import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The FabRepository rules that Search, Filters, Vault and Home rest on, on the bundled data. */
@RunWith(RobolectricTestRunner::class)
class SearchFilterRulesTest {
    /**
     * Built when the test instance is created, not lazily, so it exists before any test code runs.
     */
    private val repository = FabRepository(ApplicationProvider.getApplicationContext())

    @After fun close() = repository.close()

    /**
     * Defaults to an empty query and name order, so a filter alone decides which cards appear.
     */
    private fun ids(filter: CardSearchFilter, query: String = "", sort: SearchSort = SearchSort.NameAsc) =
        repository.searchCards(query, filter, sort).map { it.id }
    private fun idSet(filter: CardSearchFilter) = ids(filter).toSet()

    @Test fun statFiltersCompareNumbersAndSkipBlankStats() {
        // Only two cards reach power 6 or more; the other two Warrior's Oath colours fall below.
        assertEquals(setOf("warriors-oath-red", "command-and-conquer"), idSet(CardSearchFilter(power = StatFilter(CompareOp.Gte, "6"))))
        // Blank defenses never pass a comparison, even "<=".
        assertEquals(setOf("fyendals-spring-tunic", "veil-of-runes"), idSet(CardSearchFilter(defense = StatFilter(CompareOp.Lte, "1"))))
        // A colour word is a pitch value; non-digits are stripped from a bound ("20+" is 20).
        assertEquals(setOf("warriors-oath-blue", "bulwark-crash", "quickened-tonic"), idSet(CardSearchFilter(pitch = StatFilter(CompareOp.Equals, "Blue"))))
        // "20+" is read as 20, so this keeps heroes with health of at least 20.
        assertEquals(setOf("vessa-dawnblade", "kaito-veiled-fist"), idSet(CardSearchFilter(health = StatFilter(CompareOp.Gte, "20+"))))
        // Any, or a blank value, filters nothing; several stats must all hold.
        assertEquals(14, ids(CardSearchFilter(cost = StatFilter(CompareOp.Any, "9"), intelligence = StatFilter(CompareOp.Lte, " "))).size)
        // Both stat filters must hold: these four cards have power at least 5 and defense exactly
        // 3.
        assertEquals(setOf("warriors-oath-red", "warriors-oath-yellow", "command-and-conquer", "bulwark-crash"),
            idSet(CardSearchFilter(power = StatFilter(CompareOp.Gte, "5"), defense = StatFilter(CompareOp.Equals, "3"))))
    }

    @Test fun pitchColoursAreOredAndUnknownWordsIgnored() {
        // Red and yellow are combined with OR, giving three red and three yellow cards. The
        // capitalisation of the words does not matter.
        assertEquals(setOf("warriors-oath-red", "command-and-conquer", "ember-sigil", "warriors-oath-yellow", "shade-step-kick", "lumen-parry"),
            idSet(CardSearchFilter(pitchColors = setOf("Red", "yellow"))))
        // "green" is not a pitch colour, so the set adds no condition and all 14 cards remain.
        assertEquals(14, ids(CardSearchFilter(pitchColors = setOf("green"))).size)
    }

    @Test fun legalityMatchesEachFormatsColumnAndNeedsBothParts() {
        fun legal(format: String, status: String) = idSet(CardSearchFilter(legalityFormat = format, legalityStatus = status))
        assertEquals(setOf("fyendals-spring-tunic"), legal("Living Legend", "Suspended"))
        assertEquals(setOf("command-and-conquer", "fyendals-spring-tunic", "quickened-tonic"), legal("Silver Age", "Not Legal"))
        assertEquals(setOf("vessa-dawnblade", "kaito-veiled-fist"), legal("Classic Constructed", "Not Legal"))
        assertEquals(setOf("fyendals-spring-tunic"), legal("Ultimate Pit Fight", "Banned"))
        assertEquals(setOf("stonewall-helm"), legal("Blitz", "Banned"))
        // Every bundled card is legal in Commoner, so this filter removes nothing.
        assertEquals(14, legal("Commoner", "Legal").size)
        // A blank status disables the filter even when a format is chosen.
        assertEquals(14, legal("Blitz", "").size)
    }

    @Test fun typesAreOredAndAttackActionNeedsBothWords() {
        val attacks = setOf("warriors-oath-red", "warriors-oath-yellow", "warriors-oath-blue", "command-and-conquer", "shade-step-kick", "bulwark-crash")
        // The types read "Warrior Action Attack": both words, in any order.
        assertEquals(attacks, idSet(CardSearchFilter(types = setOf("Attack Action"))))
        // Other types match as substrings, so "Action" also finds "Defense Reaction".
        assertEquals(attacks + "ember-sigil" + "quickened-tonic" + "lumen-parry", idSet(CardSearchFilter(types = setOf("Action"))))
        // Types in one set combine with OR: the attack actions plus the two heroes.
        assertEquals(attacks + "vessa-dawnblade" + "kaito-veiled-fist", idSet(CardSearchFilter(types = setOf("Attack Action", "Hero"))))
        // Types and classes combine with AND, so only the guardian attack action remains.
        assertEquals(listOf("bulwark-crash"), ids(CardSearchFilter(types = setOf("Attack Action"), classes = setOf("guardian"))))
    }

    @Test fun sortsOrderByStatWithBlankFirstOrByRecentViews() {
        // Power order puts red, the strongest of the three, last.
        assertEquals(listOf("warriors-oath-blue", "warriors-oath-yellow", "warriors-oath-red"), ids(CardSearchFilter(), "oath", SearchSort.Power))
        assertEquals(listOf("fyendals-spring-tunic", "kaito-veiled-fist", "stonewall-helm", "veil-of-runes", "vessa-dawnblade", "lumen-parry"),
            ids(CardSearchFilter(), sort = SearchSort.Cost).take(6))
        repository.recordRecent("veil-of-runes")
        // A single recorded view is enough to bring that card to the front.
        assertEquals("veil-of-runes", ids(CardSearchFilter(), sort = SearchSort.RecentViews).first())
    }

    @Test fun vaultListsEveryCardOrOnlyFavorites() {
        assertEquals(14, repository.vaultCards().size)
        assertTrue(repository.vaultCards(favoriteOnly = true).isEmpty())
        repository.setFavorite("ember-sigil", true)
        repository.setFavorite("bulwark-crash", true)
        // Favorites come back in name order here, unlike favoriteCards, which lists the newest
        // first.
        assertEquals(listOf("bulwark-crash", "ember-sigil"), repository.vaultCards(favoriteOnly = true).map { it.id })
        repository.setFavorite("bulwark-crash", false)
        assertEquals(listOf("ember-sigil"), repository.vaultCards(favoriteOnly = true).map { it.id })
        assertEquals(14, repository.vaultCards().size)
    }

    @Test fun favoritesAndRecentsAreRecordedNewestFirstAndCleared() {
        // The 5 ms sleeps keep timestamps apart. Viewing ember-sigil again moves it to the front
        // without adding a duplicate.
        listOf("ember-sigil", "bulwark-crash", "ember-sigil").forEach { repository.recordRecent(it); Thread.sleep(5) }
        assertEquals(listOf("ember-sigil", "bulwark-crash"), repository.recentCards().map { it.id })
        repository.setFavorite("lumen-parry", true)
        Thread.sleep(5)
        repository.setFavorite("veil-of-runes", true)
        assertEquals(listOf("veil-of-runes", "lumen-parry"), repository.favoriteCards().map { it.id })
        assertTrue(repository.isFavorite("lumen-parry"))
        assertFalse(repository.isFavorite("ember-sigil"))
        repository.clearRecent()
        assertTrue(repository.recentCards().isEmpty())
        // Clearing recent views leaves favorites untouched.
        assertEquals(2, repository.favoriteCards().size)
        // Only the ten latest views are listed.
        repository.vaultCards().forEach { repository.recordRecent(it.id) }
        assertEquals(10, repository.recentCards().size)
    }
}

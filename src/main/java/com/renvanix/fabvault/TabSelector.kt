/*
 * Callback object that forwards a chosen tab, with both screen states, to selectTab.
 */
package com.renvanix.fabvault

import androidx.compose.runtime.MutableState

class TabSelector(
    private val activeTab: MutableState<Screen>,
    private val screen: MutableState<Screen>,
) : (Screen) -> Unit {
    override fun invoke(tab: Screen) {
        selectTab(activeTab, screen, tab)
    }
}

package com.renvevex.lime.fragments

import kotlin.Pair

/**
* Holds the contact tabs, kept sorted by their ordinal.
*/
class ContactTabsUtil {

    /**
     * Backing list; tabs refers to this same list object, so every add or remove here is visible
     * through tabs.
     */
    private val _tabs = mutableListOf<ContactTab>()

    /** Always contains the favorites tab; the other tabs depend on the constructor flags */
    var tabs: List<ContactTab> = _tabs

    constructor(hasTeam: Boolean = false, hasDirectory: Boolean = false, hasPersonal: Boolean = false) {
        initializeTabs(hasTeam, hasDirectory, hasPersonal)
    }

    fun addTab(tab: ContactTab) {
        // A tab already present is ignored. A new one is re-sorted by its enum ordinal, so
        // insertion order never decides its position.
        if (!_tabs.contains(tab)) {
            _tabs.add(tab)
            if (_tabs.size > 1) _tabs.sortBy {
                it.ordinal
            }
        }
    }

    fun removeTab(tab: ContactTab) {
        _tabs.remove(tab)
    }

    private fun initializeTabs(hasTeam: Boolean, hasDirectory: Boolean, hasPersonal: Boolean) {
        // Clearing first means the result depends only on the three flags.
        _tabs.clear()
        _tabs.add(ContactTab.FAVORITES)

        if (hasTeam)
            _tabs.add(ContactTab.TEAM)

        if (hasDirectory)
            _tabs.add(ContactTab.DIRECTORY)

        if (hasPersonal)
            _tabs.add(ContactTab.PERSONAL)

        if (_tabs.size > 1) _tabs.sortBy {
            it.ordinal
        }
    }

    fun getTabFromPosition(position: Int): ContactTab {
        // Any position at or past the end of the list falls back to FAVORITES instead of failing.
        return if (position < _tabs.size)
            _tabs[position]
        else
            ContactTab.FAVORITES
    }

    fun getTeamTabPosition(): Int {
        // Returns -1 when the team tab is absent.
        return tabs.indexOf(ContactTab.TEAM)
    }

    fun printList() {
        println(tabs)
    }

    companion object {
        /** Returns the removed tabs paired with -1 followed by the added tabs paired with 1 */
        fun getDiff(old: List<ContactTab>, new: List<ContactTab>): List<Pair<ContactTab, Int>> {
            // For example, old [FAVORITES, TEAM] and new [FAVORITES, DIRECTORY] give (TEAM, -1)
            // then (DIRECTORY, 1). Tabs in both lists produce nothing.
            val oldChanges = old.minus(new.toSet())
            val newChanges = new.minus(old.toSet())

            val res = mutableListOf<Pair<ContactTab, Int>>()
            oldChanges.forEach {
                res.add(Pair(it, -1))
            }
            newChanges.forEach {
                res.add(Pair(it, 1))
            }
            return res
        }
    }
}

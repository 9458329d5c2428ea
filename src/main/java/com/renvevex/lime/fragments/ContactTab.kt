/*
 * Lists the four contact categories: favorites, team, directory and personal.
 */
package com.renvevex.lime.fragments

enum class ContactTab {
    FAVORITES,
    TEAM,
    DIRECTORY,
    PERSONAL,
}

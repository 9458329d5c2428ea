package com.renvevex.lime.controllers

/**
 * Represents the navigation event to the Welcome screen.
 * As it carries no specific data, it's implemented as a Kotlin data object.
 */
data object WelcomeActivity : NavigateOutside

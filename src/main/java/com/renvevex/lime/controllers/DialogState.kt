/*
 * Carries a single flag that tells observers whether a dialog should be shown.
 */
package com.renvevex.lime.controllers

data class DialogState(val show: Boolean)

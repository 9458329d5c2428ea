package com.renvevex.lime.controllers

/**
 * A NavigateOutside target that opens the disclaimer screen.
 */
data object Disclaimer : NavigateOutside

package com.renvevex.lime.controllers

/**
 * Navigation target that stops the call service.
 */
data object StopCallService: NavigateOutside

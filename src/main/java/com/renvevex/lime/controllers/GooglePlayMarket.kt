/*
 * A singleton NavigateOutside value; LimeSingleActivity opens the store listing when it receives
 * it.
 */
package com.renvevex.lime.controllers

data object GooglePlayMarket : NavigateOutside

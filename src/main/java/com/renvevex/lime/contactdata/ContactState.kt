/*
 * Sealed root for contact UI states; OfflineState and OnlineState implement it.
 */
package com.renvevex.lime.contactdata

sealed interface ContactState

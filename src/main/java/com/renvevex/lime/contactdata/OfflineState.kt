/*
 * Field-less singleton ContactState, so every offline state is the same instance.
 */
package com.renvevex.lime.contactdata

object OfflineState: ContactState

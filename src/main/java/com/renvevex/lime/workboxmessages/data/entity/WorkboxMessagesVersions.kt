/*
 * Message format version numbers; CURRENT_VERSION matches VERSION_2.
 */
package com.renvevex.lime.workboxmessages.data.entity

const val CURRENT_VERSION: Int = 2

// Versions
const val VERSION_1 = 1
const val VERSION_2 = 2

package com.renvevex.libballyhooj.gss.models.state

/**
 * File-private, so only code in this file can read this default of 3.
 */
private const val DEFAULT_MAX_PARTICIPANTS: Int = 3

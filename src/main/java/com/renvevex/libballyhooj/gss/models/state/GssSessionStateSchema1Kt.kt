/*
 * Declares a file-private schema version constant of 1.
 */
package com.renvevex.libballyhooj.gss.models.state

private const val SCHEMA_VERSION: Int = 1

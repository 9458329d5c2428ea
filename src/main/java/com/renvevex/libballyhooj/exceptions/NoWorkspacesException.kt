/*
 * Exception that requires a non-null message and exposes it as message.
 */
package com.renvevex.libballyhooj.exceptions

class NoWorkspacesException(override val message: String) : Exception(message)

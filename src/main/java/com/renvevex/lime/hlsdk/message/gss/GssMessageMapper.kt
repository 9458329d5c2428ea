/*
 * Converts message text to and from the server's format.
 */
package com.renvevex.lime.hlsdk.message.gss

interface GssMessageMapper {
    fun mapFromServerFormat(original: String): String
    fun mapToServerFormat(message: String): String
}

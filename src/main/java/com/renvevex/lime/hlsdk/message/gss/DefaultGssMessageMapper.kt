/*
 * Passes message text through unchanged in both directions.
 */
package com.renvevex.lime.hlsdk.message.gss

class DefaultGssMessageMapper : GssMessageMapper {

    override fun mapFromServerFormat(original: String) = original

    override fun mapToServerFormat(message: String) = message
}

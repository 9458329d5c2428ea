/*
 * Holds a short link, its long form and a signature, and prints each on its own line.
 */
package com.renvevex.libballyhooj.client.models

class HLLink(val shortLink: String, val longLink: String, val signature: String) {

    override fun toString(): String {
        return "HLLink\nshortLink: $shortLink\nlongLink: $longLink\nsignature: $signature"
    }
}

/*
 * Lists three link kinds, each paired with a lowercase string in linkString.
 */
package com.renvevex.libballyhooj.client.models

enum class LinkType(val linkString: String) {
    OTU("otu"),
    MHS("mhs"),
    TPI("tpi")
}

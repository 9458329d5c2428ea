/*
 * Lists the three document-sharing modes: off, navigation and markup.
 */
package com.renvevex.libballyhooj.gss.models.state

enum class DocSharingMode {
    DOC_SHARING_OFF,
    NAVIGATION_MODE,
    MARKUP_MODE
}

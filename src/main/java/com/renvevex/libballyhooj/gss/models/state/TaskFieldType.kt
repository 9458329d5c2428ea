/*
 * Lists seven task field kinds, one of them NONE.
 */
package com.renvevex.libballyhooj.gss.models.state

enum class TaskFieldType {
    LIVE,
    FROZEN,
    GHOP,
    GHOD_NAVIGATION,
    GHOD_MARKUP,
    SCREEN_SHARING,
    NONE,
}

/*
 * Photo modes whose ordinals encode ParamsSchema4's "use_mode".
 */
package com.renvevex.libballyhooj.gss.models.state

enum class PhotoMode {
    PHOTO_MODE_OFF, PHOTO_MODE_FREEZE, PHOTO_MODE_GHOP
}

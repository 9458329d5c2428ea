/*
 * Enumerates two shader roles, SHARING and MERGING, without attached data.
 */
package com.renvevex.lime.hlsdk.models.renderer

enum class ShaderRole {
    SHARING, MERGING
}

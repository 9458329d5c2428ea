/*
 * Names the two menu options that can be selected: the telestration tool and editing.
 */
package com.renvevex.lime.hlsdk.controllers

enum class MenuSelectedOption {
    TELESTRATION_TOOL, EDIT_QKO
}

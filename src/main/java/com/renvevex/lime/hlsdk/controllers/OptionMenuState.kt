/*
 * Names the screens the options menu can show: home, call quality and audio settings.
 */
package com.renvevex.lime.hlsdk.controllers

enum class OptionMenuState {
    HOME_SCREEN, CALL_QUALITY_OPTIONS, AUDIO_SETTINGS,
}

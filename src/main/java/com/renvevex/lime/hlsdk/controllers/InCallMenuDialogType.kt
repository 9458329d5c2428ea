/*
 * Lists the kinds of in-call menu dialog as plain constants.
 */
package com.renvevex.lime.hlsdk.controllers

enum class InCallMenuDialogType {
    MAIN,
    SHARE,
    MERGE,
    PARTICIPANT,
    CAMERA,
    MIC,
    HANGUP,
    CHAT,
    ANNOTATION
}

/*
 * Contract for composing AR frames and running the composer's setup, reset and teardown.
 */
package com.renvevex.lime.hlsdk.models.renderer

interface ARComposeHolder {
    fun composeAR()
    fun setupARComposer()
    fun resetARComposer()
    fun tearDownARComposer()
}

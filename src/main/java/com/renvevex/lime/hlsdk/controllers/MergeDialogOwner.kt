/*
 * Host contract giving the merge dialog camera names and the active index, and taking the chosen
 * camera.
 */
package com.renvevex.lime.hlsdk.controllers

interface MergeDialogOwner: Dismissible {
    val cameraArray: Array<String>
    fun getActiveCamera(): Int
    fun chooseCamera(position: Int)
}

/*
 * Single-method callback that receives the AttachItem to be removed.
 */
package com.renvevex.lime.hlsdk.views.chatbox.models

interface OnClickToRemoveItem {
    fun onClickToRemove(item: AttachItem)
}

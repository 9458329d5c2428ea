/*
 * A lambda doing the same as UploadResourceForFreezeCallback: it forwards the id to
 * updateUsePhotoUri.
 */
package com.renvevex.lime.hlsdk.models.gss

internal val UploadResourceForGHoPCallback: (String) -> Unit = {
    HLGssVideoManager.updateUsePhotoUri(it)
}

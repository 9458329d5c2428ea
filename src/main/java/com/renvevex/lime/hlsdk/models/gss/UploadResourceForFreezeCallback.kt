/*
 * A callback object that passes each resource id straight to HLGssVideoManager.updateUsePhotoUri.
 */
package com.renvevex.lime.hlsdk.models.gss

internal object UploadResourceForFreezeCallback : (String) -> Unit {
    override fun invoke(resourceId: String) {
        HLGssVideoManager.updateUsePhotoUri(resourceId)
    }
}

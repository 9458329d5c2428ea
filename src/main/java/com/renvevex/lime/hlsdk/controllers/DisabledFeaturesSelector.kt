/*
 * Maps a GssSessionState to its list of disabled features by returning the state's
 * disabledFeatures property unchanged.
 */
package com.renvevex.lime.hlsdk.controllers

import com.renvevex.libballyhooj.gss.models.state.Feature
import com.renvevex.libballyhooj.gss.models.state.GssSessionState

internal object DisabledFeaturesSelector : (GssSessionState) -> List<Feature> {
    override fun invoke(state: GssSessionState): List<Feature> {
        return state.disabledFeatures
    }
}

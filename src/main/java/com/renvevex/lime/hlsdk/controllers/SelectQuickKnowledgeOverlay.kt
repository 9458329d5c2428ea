/*
 * Selecting a knowledge overlay only waits for it to initialize and posts its uid, suspending for
 * up to about 3.3 s.
 */
package com.renvevex.lime.hlsdk.controllers

import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationDrawableKnowledge

suspend fun InCallViewModel.selectQuickKnowledgeOverlay(knowledge: TelestrationDrawableKnowledge) {
    notifyOnQkoInitialized(knowledge)
}

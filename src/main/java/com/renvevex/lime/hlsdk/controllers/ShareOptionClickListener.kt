/*
 * Callback contract for the share menu: one method per share option plus a participant choice,
 * extending Dismissible.
 */
package com.renvevex.lime.hlsdk.controllers

import com.renvevex.libballyhooj.gss.models.StateParticipant

interface ShareOptionClickListener : Dismissible {
    fun onFaceToFaceChosen()
    fun onShareKnowledge()
    fun onGHoPChosen()
    fun onGHoDChosen()
    fun onTakePhoto()
    fun onWhiteboard()
    fun onShareScreen()
    fun onParticipantChosen(participant: StateParticipant)
}

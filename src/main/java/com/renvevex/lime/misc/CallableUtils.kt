/*
 * Sends an invite for a contact into the active Galdr call session, and does nothing when no call
 * entry is active.
 */
package com.renvevex.lime.misc

import com.renvevex.libballyhooj.model.Callable
import com.renvevex.lime.hlsdk.client.HLClient

object CallableUtils {

    fun sendInvite(contact: Callable<*>) {
        if (HLClient.hlGaldrClient.getActiveGaldrCallEntryInfo() != null) {
            // On-call groups get a group invite carrying the enterprise id; all other types get a
            // video invite with call id and name. contact.id must be an Int, and enterpriseId must
            // be non-null.
            if (contact.type == Callable.CallableType.ON_CALL_GROUP) {
                val enterpriseId = HLClient.hlGaldrClient.enterpriseId
                val groupId = contact.id as Int
                val entryInfo = HLClient.hlGaldrClient.activeGaldrCallEntryInfo!!
                HLClient.sessionSendGroupInvite(
                    entryInfo.sessionToken, enterpriseId!!, groupId
                )
            } else {
                val entryInfo = HLClient.hlGaldrClient.activeGaldrCallEntryInfo!!
                HLClient.sessionVideoInviteWitchContact(
                    entryInfo.sessionToken, HLClient.getCallId(), contact.id as Int, contact.name
                )
            }
        }
    }
}

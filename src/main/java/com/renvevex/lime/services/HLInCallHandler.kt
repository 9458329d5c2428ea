/*
 * Routes a local file picked during a call to HLClient according to the selection mode. In
 * "give_help" mode the type string is mapped to a KnowledgeType. In "quick_knowledge" mode the
 * file opens as an overlay whatever its type.
 */
package com.renvevex.lime.services

import android.net.Uri
import com.talsatra.common.help_lightning.TorvaTorInCallHandler
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.events.KnowledgeType
import timber.log.Timber

object HLInCallHandler : TorvaTorInCallHandler {

  const val MODE_GIVE_HELP = "give_help"
  const val MODE_QUICK_KNOWLEDGE = "quick_knowledge"

  override fun onKnowledgeSelected(localUri: Uri, knowledgeType: String, selectionMode: String?) {
    if (selectionMode == MODE_GIVE_HELP) {
      // Under give_help, types other than "DOCUMENT" and "IMAGE" are dropped without any log.
      if (knowledgeType == "DOCUMENT") {
        HLClient.onKnowledgeSelected(localUri, KnowledgeType.PDF)
      } else if (knowledgeType == "IMAGE") {
        HLClient.onKnowledgeSelected(localUri, KnowledgeType.IMAGE)
      }
    } else if (selectionMode == MODE_QUICK_KNOWLEDGE) {
      HLClient.onQuickKnowledgeOverlaySelected(localUri)
    } else {
      // A null selection mode also ends up here.
      Timber.e("onKnowledgeSelected, unknown selection mode: %s", selectionMode)
    }
  }
}

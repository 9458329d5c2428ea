/*
 * Passes a chosen knowledge item to the in-call handler as a file URI built from a local path,
 * then signals the selection to observers through LiveData.
 */
package com.talsatra.baseclient.knowledge.view.fragement.attach

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.talsatra.baseclient.activities.main_activity.fragments.details.ItemClickProcessHelper
import com.talsatra.common.BaseTalsaTraApplication
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB
import java.io.File

class AttachKnowledgeFolderViewModel: ViewModel() {
    private val _onItemSelected = MutableLiveData<Boolean>()
    val onItemSelected: LiveData<Boolean> = _onItemSelected

    fun onItemSelected(clickHelper: ItemClickProcessHelper, knowledgeItem: KnowledgeBaseEntityDB, selectionMode: String?) {
        clickHelper.handleOpenKnowledgeItemError("DOWNLOAD_BEFORE_OPEN_ERROR", knowledgeItem, false) {
            localPath ->
            BaseTalsaTraApplication.getInstance().hlInCallHandler.onKnowledgeSelected(Uri.fromFile(File(localPath)), knowledgeItem.knowledgeEntityType, selectionMode)
            // This is set only inside the helper's callback, after the handler has received the
            // URI, and this class never resets it to false.
            _onItemSelected.value = true
        }
    }

}

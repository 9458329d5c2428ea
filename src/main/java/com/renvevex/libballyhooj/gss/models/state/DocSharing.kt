/*
 * Holds one shared document's state: its mode, presenter, page count and current page, the info
 * stored for each page, and which page each participant is showing. The three methods mutate the
 * page and participant maps in place.
 */
package com.renvevex.libballyhooj.gss.models.state

import android.util.SparseArray

data class DocSharing(val uuid: String,
                      var mode: DocSharingMode,
                      val presenterParticipantId: String,
                      var currentPage: Int,
                      val totalPages: Int,
                      val pages: SparseArray<String>,
                      val participantPageShowing: MutableMap<String, Int>) {

    /**
     * SparseArray.put replaces any info already stored for the same pageNum.
     */
    fun updatePage(pageNum: Int, pageInfo: String) {
        pages.put(pageNum, pageInfo)
    }

    fun updateShowing(participantId: String, pageNum: Int) {
        participantPageShowing[participantId] = pageNum
    }

    fun removeShowing(participantId: String) {
        participantPageShowing.remove(participantId)
    }
}

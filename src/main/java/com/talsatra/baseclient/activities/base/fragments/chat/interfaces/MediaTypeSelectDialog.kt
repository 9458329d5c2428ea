/*
 * A bottom sheet offering two choices: tapping take_picture or take_video calls the matching
 * optional callback, then dismisses the sheet. Callers assign onTakePicture and onTakeVideo before
 * the view is inflated; a null callback is skipped but the sheet still closes.
 */
package com.talsatra.baseclient.activities.base.fragments.chat.interfaces

import android.view.View
import com.talsatra.baseclient.R
import com.talsatra.baseclient.knowledge.view.fragement.dialog.BaseBottomSheetDialogFragment

class MediaTypeSelectDialog : BaseBottomSheetDialogFragment() {

    var onTakePicture: OnActionSelected? = null
    var onTakeVideo: OnActionSelected? = null

    override fun getLayoutId(): Int {
        return R.layout.dialog_media_select
    }

    override fun onViewInflated(contentView: View) {
         val dialog = this
        // set listeners
        contentView.run {
            findViewById<View>(R.id.take_picture).setOnClickListener {
                onTakePicture?.onSelected()
                dialog.dismiss()
            }
            findViewById<View>(R.id.take_video).setOnClickListener {
                onTakeVideo?.onSelected()
                dialog.dismiss()
            }
        }
    }
    interface OnActionSelected {
        fun onSelected()
    }
}

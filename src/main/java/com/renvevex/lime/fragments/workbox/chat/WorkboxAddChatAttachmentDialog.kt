/*
 * Shows a bottom sheet of attachment options and passes each tap to the parent fragment when that
 * parent implements OnOptionSelectedListener, then dismisses itself. Whether the knowledge option
 * is visible comes from an argument that newInstance puts in the fragment's bundle and
 * onViewInflated reads back.
 */
package com.renvevex.lime.fragments.workbox.chat

import android.view.View
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import com.talsatra.baseclient.knowledge.view.fragement.dialog.BaseBottomSheetDialogFragment
import com.renvevex.lime.R

class WorkboxAddChatAttachmentDialog : BaseBottomSheetDialogFragment() {

    companion object {
        const val TAG = "WorkboxAddChatAttachmentDialog"
        private const val ARG_KNOWLEDGE_ENABLED = "knowledge_enabled"

        /**
         * Create instances through this factory so that arguments are always
         * set.
         */
        fun newInstance(knowledgeEnabled: Boolean): WorkboxAddChatAttachmentDialog {
            // Storing the flag in arguments rather than a field lets it survive fragment
            // recreation, since the framework restores the arguments bundle.
            return WorkboxAddChatAttachmentDialog().apply {
                arguments = bundleOf(ARG_KNOWLEDGE_ENABLED to knowledgeEnabled)
            }
        }
    }

    /**
     * The parent fragment implements this; if it does not, every option only dismisses the sheet.
     */
    interface OnOptionSelectedListener {
        fun onUploadWithGallery()
        fun onUploadWithDocument()
        fun onCaptureImage()
        fun onRecordVideo()
        fun onUploadWithKnowledge()
        fun onScanQRCode()
    }

    override fun getLayoutId(): Int = R.layout.dialog_workbox_add_attachment

    override fun onViewInflated(contentView: View) {
        // The as? cast yields null when there is no parent or it is not a listener, so the tap is
        // dropped but dismiss still runs; the same pattern repeats for each option below.
        contentView.findViewById<View>(R.id.upload_with_gallery).setOnClickListener {
            (parentFragment as? OnOptionSelectedListener)?.onUploadWithGallery()
            dismiss()
        }

        contentView.findViewById<View>(R.id.upload_with_document).setOnClickListener {
            (parentFragment as? OnOptionSelectedListener)?.onUploadWithDocument()
            dismiss()
        }

        contentView.findViewById<View>(R.id.capture_image).setOnClickListener {
            (parentFragment as? OnOptionSelectedListener)?.onCaptureImage()
            dismiss()
        }

        contentView.findViewById<View>(R.id.capture_video).setOnClickListener {
            (parentFragment as? OnOptionSelectedListener)?.onRecordVideo()
            dismiss()
        }

        contentView.findViewById<View>(R.id.scan_qr_code).setOnClickListener {
            (parentFragment as? OnOptionSelectedListener)?.onScanQRCode()
            dismiss()
        }

        // Hidden when no arguments were supplied
        val knowledgeEnabled = arguments?.getBoolean(ARG_KNOWLEDGE_ENABLED, true) == true
        // A bundle without the key defaults to true, so the option is hidden only for a null
        // bundle or an explicit false, as newInstance(false) produces.
        contentView.findViewById<View>(R.id.upload_with_knowledge).apply {
            isVisible = knowledgeEnabled
            setOnClickListener {
                (parentFragment as? OnOptionSelectedListener)?.onUploadWithKnowledge()
                dismiss()
            }
        }
    }
}

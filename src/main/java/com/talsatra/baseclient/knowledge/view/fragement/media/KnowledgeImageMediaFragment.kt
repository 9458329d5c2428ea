/*
 * Shows one knowledge image in the base class's scalable image view, using the image's name as the
 * description. newInstance puts the image into the arguments, and the delegate reads it back for
 * both the caption and the load. ImageManager fetches the bitmap from the remote URI. The listener
 * shows the progress bar when loading starts. On success it hands the bitmap to the scale view and
 * runs the curtain animation. On cancel or failure it calls onImageNotFound.
 */
package com.talsatra.baseclient.knowledge.view.fragement.media

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import com.talsatra.baseclient.activities.main_activity.fragments.chat.AbsScaleImageFragment
import com.talsatra.baseclient.utils.extension.BundleExtractorDelegate
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeImageEntityDB
import com.talsatra.common.utils.ImageManager
import com.talsatra.common.utils.Log
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import androidx.fragment.app.Fragment

class KnowledgeImageMediaFragment: AbsScaleImageFragment() {
    companion object {
        fun newInstance(image: KnowledgeImageEntityDB): KnowledgeImageMediaFragment {
            val knowledgeImageMediaFragment = KnowledgeImageMediaFragment()
            val bundle = Bundle()
            bundle.putParcelable(ARG_IMAGE, image)

            knowledgeImageMediaFragment.arguments = bundle

            return knowledgeImageMediaFragment
        }

        private const val ARG_IMAGE = "ARG_IMAGE"
        private const val TAG = "KnowledgeImageMediaFragment"
    }

    // Reads the image from the fragment bundle, failing if it holds another type
    val image by BundleExtractorDelegate<Fragment, KnowledgeImageEntityDB> { thisRef ->
        val value = thisRef.arguments?.get(ARG_IMAGE)
        // A missing argument passes this check, so the cast below fails instead of returning null.
        if (value != null && value !is KnowledgeImageEntityDB) {
            throw ClassCastException("Property $ARG_IMAGE has different class type")
        }
        value as KnowledgeImageEntityDB
    }

    override fun getItemDescription(): String {
        return image.name
    }

    override fun loadItemImage() {
        ImageManager.loadImage(image.remoteUri, object : ImageLoadingListener {
            override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                // Completion arrives through a callback, so the bitmap and the curtain animation
                // are applied only while the fragment is still alive.
                doWithAliveCheck {
                    loadBitmapToScaleImageView(loadedImage)
                    
                    initialCurtainsIn()
                }
            }

            override fun onLoadingStarted(imageUri: String?, view: View?) {
                Log.d(TAG, "onLoadingStarted() $imageUri")
                mProgressBar.visibility = View.VISIBLE
            }

            override fun onLoadingCancelled(imageUri: String?, view: View?) {
                onImageNotFound()
            }

            override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
                onImageNotFound()
            }
        })
    }

    /**
     * When isFragmentIsAlive is false, the body is silently skipped with no error or fallback.
     */
    private fun doWithAliveCheck(body: () -> Unit) {
        if (isFragmentIsAlive()) {
            body()
        }
    }
}

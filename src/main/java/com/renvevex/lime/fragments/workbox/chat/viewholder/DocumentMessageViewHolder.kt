/*
 * Shows a document message through its preview image, with the document icon as the fallback
 * drawable.
 */
package com.renvevex.lime.fragments.workbox.chat.viewholder

import android.view.View
import com.renvevex.lime.R

class DocumentMessageViewHolder(view: View) : PlaceholderMessageViewHolder(view) {
    override fun getEmptyPlaceholderId(): Int {
        return R.drawable.ic_document
    }
}

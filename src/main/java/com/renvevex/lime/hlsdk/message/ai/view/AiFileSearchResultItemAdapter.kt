/*
 * Shows file search results as a RecyclerView list in which each row has the file name and a
 * thumbnail loaded by Picasso, and tapping a row passes that result to the listener given to the
 * constructor. Items are set through ListAdapter's submitList, and FileDiffCallback works out
 * which rows changed: results with the same file name count as the same row, and a row is redrawn
 * only when its thumbnail URL differs.
 */
package com.renvevex.lime.hlsdk.message.ai.view

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.message.ai.model.FileSearchResult
import com.renvevex.lime.hlsdk.misc.ResourceManager

class AiFileSearchResultItemAdapter(private val fileClickListener: (FileSearchResult) -> Unit) :
    ListAdapter<FileSearchResult, AiFileSearchResultItemAdapter.FileSearchResultViewHolder>(FileDiffCallback) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileSearchResultViewHolder {
        // attachToRoot is false because the RecyclerView adds the row view itself; inflating with
        // the parent still applies its layout params.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.chat_ai_file_search_item, parent, false)
        return FileSearchResultViewHolder(view)
    }

    override fun onBindViewHolder(holder: FileSearchResultViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Inner so each holder can reach the adapter's fileClickListener.
     */
    inner class FileSearchResultViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        private val name: TextView = view.findViewById(R.id.file_name)
        private val fileImage: AppCompatImageView = view.findViewById(R.id.file_image)

        fun bind(file: FileSearchResult) {
            name.text = file.fileName
            // The thumbnail URL string is parsed to a Uri for Picasso; fit and centerCrop scale it
            // to the image view's measured size.
            val uri = Uri.parse(file.thumbnailUrl)
            Picasso.get().load(uri).fit().centerCrop()
                .placeholder(ResourceManager.getPlaceholderBasedOnMimeType(file.mimeType)).into(fileImage)
            // The listener is set again on every bind so that a recycled holder reports the item
            // it now shows, not the one it showed earlier.
            view.setOnClickListener {
                fileClickListener(file)
            }
        }
    }

    object FileDiffCallback : DiffUtil.ItemCallback<FileSearchResult>() {
        override fun areItemsTheSame(oldItem: FileSearchResult, newItem: FileSearchResult): Boolean {
            // Identity is the file name alone, so a result whose name is unchanged keeps its row
            // and can be animated in place.
            return oldItem.fileName == newItem.fileName
        }

        override fun areContentsTheSame(oldItem: FileSearchResult, newItem: FileSearchResult): Boolean {
            // Only the thumbnail URL is compared, so a result that changes in name text or MIME
            // type alone but keeps its URL is not rebound.
            return oldItem.thumbnailUrl == newItem.thumbnailUrl
        }
    }

}

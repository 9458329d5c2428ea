/*
 * Adds to the chat attachment holder's views the description, name, placeholder and image
 * container of one audio entry, each looked up once when the holder is built.
 */
package com.talsatra.baseclient.knowledge.adapter.view_holders;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.adapters.viewholders.ChatWithAttachmentViewHolder;

public class KnowledgeDetailsAudioViewHolder extends ChatWithAttachmentViewHolder
{
    public TextView mDescription;
    public TextView mAudioName;
    public ImageView mPlaceholder;
    public FrameLayout mImageContainer;

    public KnowledgeDetailsAudioViewHolder(View itemView)
    {
        super(itemView);
        // Generic findViewById takes its type from each field; a missing id leaves that field
        // null.
        mDescription = itemView.findViewById(R.id.description);
        mAudioName = itemView.findViewById(R.id.name);
        mPlaceholder = itemView.findViewById(R.id.placeholder);
        mImageContainer = itemView.findViewById(R.id.image_container);
    }
}

/*
 * Works like the audio holder but for a document entry: its four extra views are found once at
 * construction, after the chat attachment holder's own lookups.
 */
package com.talsatra.baseclient.knowledge.adapter.view_holders;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.adapters.viewholders.ChatWithAttachmentViewHolder;

public class KnowledgeDetailsDocumentViewHolder extends ChatWithAttachmentViewHolder
{
    public TextView mDescription;
    public TextView mDocumentName;
    public ImageView mPlaceholder;
    public FrameLayout mImageContainer;

    public KnowledgeDetailsDocumentViewHolder(View itemView)
    {
        super(itemView);
        mDescription = itemView.findViewById(R.id.description);
        // Uses the same id name as the audio layout; only the field name differs.
        mDocumentName = itemView.findViewById(R.id.name);
        mPlaceholder = itemView.findViewById(R.id.placeholder);
        mImageContainer = itemView.findViewById(R.id.image_container);
    }
}

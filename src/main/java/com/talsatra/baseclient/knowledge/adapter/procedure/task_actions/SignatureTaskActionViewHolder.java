/*
 * Caches the views of one signature task row once at construction, after the parent constructor
 * has found the shared stub views; the signing layout and the result container are kept as
 * separate references.
 */
package com.talsatra.baseclient.knowledge.adapter.procedure.task_actions;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatra.baseclient.R;

public class SignatureTaskActionViewHolder extends TaskActionContentStubViewHolder
{
    public ImageView mSignatureImage;
    public View mSignatureLayout;
    public View mDeleteButton;
    public View mResultView;
    public TextView mActionTime;

    public SignatureTaskActionViewHolder(View itemView)
    {
        super(itemView);
        mSignatureImage = (ImageView)itemView.findViewById(R.id.signature);
        mSignatureLayout = itemView.findViewById(R.id.sign_layout);
        mDeleteButton = itemView.findViewById(R.id.delete_value);
        // Uses the id result_layout, unlike the id result taken by the image and video rows.
        mResultView = itemView.findViewById(R.id.result_layout);
        mActionTime = (TextView) itemView.findViewById(R.id.action_time);
    }
}

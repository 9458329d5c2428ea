/*
 * Holds the views shared by chat message rows, looking each one up by id once, when the holder is
 * created, so binding code can reuse them. findViewById returns null on a miss, so a layout that
 * lacks an id leaves that field null. Binding code must therefore check any field that only some
 * row layouts contain.
 */
package com.talsatra.common.adapters;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.fieldbitcommon.R;

public class ChatViewHolderBase extends RecyclerView.ViewHolder
{
    public TextView mContentText;
    public TextView mDateText;
    public TextView mParticipantText;
    public ImageView mContentImage;
    public ConstraintLayout mContentLayout;
    public ConstraintLayout mRootLayout;
    public Guideline mGuideline;
    public TextView mBadgeText;
    public FrameLayout mSelectionLayout;

    public ChatViewHolderBase(View itemView)
    {
        super(itemView);
        mContentText = (TextView) itemView.findViewById(R.id.content_text);
        mDateText = (TextView) itemView.findViewById(R.id.content_date_text);
        mParticipantText = (TextView) itemView.findViewById(R.id.participant_name_text);
        mContentImage = (ImageView) itemView.findViewById(R.id.content_image);
        mContentLayout = (ConstraintLayout) itemView.findViewById(R.id.content_constraint_layout);
        mRootLayout = (ConstraintLayout) itemView.findViewById(R.id.root_layout);
        mGuideline = (Guideline) itemView.findViewById(R.id.guideline);
        mBadgeText = (TextView) itemView.findViewById(R.id.message_badge);
        mSelectionLayout = (FrameLayout) itemView.findViewById(R.id.selection_view);
    }

    /**
     * Falls back to the whole row when the layout has no selection frame, so callers always get a
     * view to highlight.
     */
    public View getSelectionView()
    {
        return mSelectionLayout == null ? itemView : mSelectionLayout;
    }

    /**
     * Returns null here; subclasses can override it to expose a view.
     */
    public View getContentLayoutBottomedView()
    {
        return null;
    }
}

/*
 * Caches the title, name, description and separator views of a procedure step header row, so
 * binding code can set them without looking them up again.
 */
package com.talsatra.baseclient.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.baseclient.R;

public class ProcedureStepHeaderViewHolder extends RecyclerView.ViewHolder {
    /**
     * This stores the same view as the inherited itemView, in a separate field.
     */
    public final View mItemView;
    public final TextView mTitle;
    public final TextView mDescription;
    public final TextView mName;
    public final View mSeparator;

    public ProcedureStepHeaderViewHolder(View itemView) {
        super(itemView);
        mItemView = itemView;
        // Each lookup runs once per holder; an id the layout lacks leaves its field null.
        mTitle= itemView.findViewById(R.id.step_title);
        mName= itemView.findViewById(R.id.step_name);
        mDescription= itemView.findViewById(R.id.step_description);
        mSeparator= itemView.findViewById(R.id.step_separator);
    }
}

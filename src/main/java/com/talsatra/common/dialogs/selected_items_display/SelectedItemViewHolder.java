/*
 * RecyclerView view holder for one row of the selected-items list; it caches the row's TextView so
 * binding does not repeat the view lookup.
 */
package com.talsatra.common.dialogs.selected_items_display;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.fieldbitcommon.R;

class SelectedItemViewHolder extends RecyclerView.ViewHolder {

    TextView mSelectedItem;

    SelectedItemViewHolder(View itemView) {
        super(itemView);
        mSelectedItem = itemView.findViewById(R.id.selected_item);
    }
}

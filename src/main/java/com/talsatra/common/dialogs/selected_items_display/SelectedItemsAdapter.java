/*
 * Adapter that shows plain strings one per row. It inflates the item layout into a
 * SelectedItemViewHolder and writes each string into that holder's text view.
 */
package com.talsatra.common.dialogs.selected_items_display;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.talsatra.common.views.SimpleRecyclerViewListAdapter;
import com.talsatra.fieldbitcommon.R;

class SelectedItemsAdapter extends SimpleRecyclerViewListAdapter<String, SelectedItemViewHolder> {

    @Override
    public SelectedItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false applies the parent's layout params while leaving the
        // RecyclerView to attach the row itself.
        return new SelectedItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selected_items_dialog, parent, false));
    }

    @Override
    protected void onBindViewHolder(SelectedItemViewHolder holder, String item, int position, int viewType) {
        holder.mSelectedItem.setText(item);
    }

    @Override
    protected int getItemType(String item) {
        // Every item reports the same type, so all rows share one layout and one view type.
        return 1;
    }


}

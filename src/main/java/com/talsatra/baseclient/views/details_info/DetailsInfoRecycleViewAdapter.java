/*
 * Shows a list of DetailsInfoField rows, choosing a row layout from each field's type string.
 * "MULTILINE" uses the multiline layout and "REVERSE" uses the reverse layout. Any other type
 * string uses the regular layout. Every holder is bound the same way, by setting the title and
 * value text views. The adapter keeps the list it was given and reads it on each call, so it does
 * not copy the data.
 */
package com.talsatra.baseclient.views.details_info;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.baseclient.R;

import java.util.List;

public class DetailsInfoRecycleViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These are only view-type keys passed between getItemViewType and onCreateViewHolder. They
     * just need to differ from each other.
     */
    private static final int REGULAR_ITEM_TYPE = 1;
    private static final int REVERSE_ITEM_TYPE = 3;
    private static final int MULTILINE_ITEM_TYPE = 4;

    private List<DetailsInfoField> mDataSet;


    /**
     * Provide a suitable constructor (depends on the kind of dataset)
     */
    public DetailsInfoRecycleViewAdapter(List<DetailsInfoField> dataSet) {
        mDataSet = dataSet;
    }

    private View getView(ViewGroup parent, int itemLayout) {
        return LayoutInflater.from(parent.getContext())
                .inflate(itemLayout, parent, false);
    }

    @Override
    public int getItemViewType(int position) {
        switch (mDataSet.get(position).getType()) {

            case "MULTILINE":
                return MULTILINE_ITEM_TYPE;
            case "REVERSE":
                return REVERSE_ITEM_TYPE;
            default:
                return REGULAR_ITEM_TYPE;
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch (viewType) {
            case MULTILINE_ITEM_TYPE:
                return new RegularDetailsInfoViewHolder(getView(parent, R.layout.item_details_info_multiline));

            case REVERSE_ITEM_TYPE:
                return new VerifiedDetailsInfoViewHolder(getView(parent, R.layout.item_details_info_reverse));

            default:
                return new RegularDetailsInfoViewHolder(getView(parent, R.layout.item_details_info));
        }
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        DetailsInfoField detailsInfoField = mDataSet.get(position);
        // This cast works for every view type, because VerifiedDetailsInfoViewHolder extends
        // RegularDetailsInfoViewHolder. Multiline rows also use the regular holder class, just
        // with a different layout.
        bindRegularField((RegularDetailsInfoViewHolder) viewHolder, detailsInfoField);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    private void bindRegularField(RegularDetailsInfoViewHolder holder, DetailsInfoField detailsInfoField) {
        holder.itemTitle.setText(detailsInfoField.getTitle());
        holder.itemValue.setText(detailsInfoField.getValue());
    }

    /**
     * All three layouts must contain views with ids title and value, or the bind step will fail on
     * a null text view.
     */
    static class RegularDetailsInfoViewHolder extends RecyclerView.ViewHolder {
        public TextView itemTitle;
        public TextView itemValue;

        public RegularDetailsInfoViewHolder(View itemView) {
            super(itemView);

            itemTitle = itemView.findViewById(R.id.title);
            itemValue = itemView.findViewById(R.id.value);
        }
    }

    /**
     * Holds the icon container view from the reverse layout on top of the shared title and value
     * views.
     */
    static class VerifiedDetailsInfoViewHolder extends RegularDetailsInfoViewHolder {
        public View iconContainer;

        public VerifiedDetailsInfoViewHolder(View itemView) {
            super(itemView);
            iconContainer = itemView.findViewById(R.id.details_info_icon_container);
        }
    }
}

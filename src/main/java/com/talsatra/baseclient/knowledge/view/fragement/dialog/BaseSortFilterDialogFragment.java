/*
 * Builds the shared sort and filter sheet from one layout. inflateDialogView sets the subclass
 * title and lets addItems fill the content layout. Each row comes from getViewItem, with its item
 * stored as the view tag and this fragment as the click listener. A tap reads the tag back in
 * onClick and hands it to onItemSelected, and setItemSelected shows or hides the row's check icon.
 */
package com.talsatra.baseclient.knowledge.view.fragement.dialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsatra.baseclient.R;

import java.io.Serializable;

import javax.annotation.Nonnull;

public abstract class BaseSortFilterDialogFragment<T extends Serializable> extends BaseBottomSheetDialogFragment implements View.OnClickListener {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_filter_sort_by;
    }

    @Override
    protected void onViewInflated(@Nonnull View view) {

    }

    @Override
    protected View inflateDialogView() {
        // Overrides the base inflation so the title and rows are in place before onViewInflated
        // runs.
        View view = View.inflate(getContext(), getLayoutId(), null);

        TextView title = view.findViewById(R.id.knowledge_sort_filter_title);
        title.setText(getTitle());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The dimension resource is converted to pixels and truncated to an int.
        params.topMargin = (int) getResources().getDimension(R.dimen.filter_by_item_margin);

        ViewGroup mContentLayout = (ViewGroup) view.findViewById(R.id.content_layout);
        addItems(mContentLayout, params);

        return view;
    }

    protected void setItemSelected(View view, boolean selected) {
        View imageView = view.findViewById(R.id.knowledge_sort_filter_icon);
        // INVISIBLE rather than GONE keeps the icon's space, so row text does not shift when the
        // selection changes.
        imageView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }

    protected abstract String getTitle();

    protected abstract void addItems(ViewGroup contentLayout, LinearLayout.LayoutParams params);

    protected abstract void onItemSelected(T type);

    @Override
    public void onClick(View v) {
        T type = getTagFromView(v);
        onItemSelected(type);
    }

    protected View getViewItem(T type) {
        View view = View.inflate(getContext(), R.layout.filter_by_item, null);
        view.setTag(type);

        TextView title = view.findViewById(R.id.knowledge_sort_filter_name);
        // The row label is the item's toString value.
        title.setText(type.toString());

        view.setOnClickListener(this);
        return view;
    }

    /**
     * This is an unchecked cast: the tag must be the item that getViewItem stored.
     */
    protected T getTagFromView(View view) {
        return (T) view.getTag();
    }
}

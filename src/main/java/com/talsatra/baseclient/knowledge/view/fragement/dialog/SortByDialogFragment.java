package com.talsatra.baseclient.knowledge.view.fragement.dialog;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.knowledge.model.enums.sort.EKnowledgeSortType;
import com.talsatra.common.BaseTalsaTraApplication;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class SortByDialogFragment extends BaseSortFilterDialogFragment<EKnowledgeSortType> {

    private final static String LOG_TAG = "SortByDialogFragment";

    protected static final String ARG_SORT = LOG_TAG + ".ARG_SORT";
    protected static final String ARG_SORT_LAST_VALUE = LOG_TAG + ".ARG_SORT_LAST_VALUE";

    public interface OnSortBySelectedListener {
        void onSortBySelected(String sortByType);
    }

    private OnSortBySelectedListener mOnSortBySelectedListener;

    private EKnowledgeSortType[] mSortItems;
    /**
     * Kept as the type's string, so an EKnowledgeSortType is marked selected by comparing
     * getType() strings.
     */
    private String mLastSortType;
    private final List<View> mSortItemView = new ArrayList();

    /**
     * Creates and initializes a concrete 'Sort By' Fragment
     *
     * @param items
     * -- sort items to be presented.
     * @param lastSortType
     * -- item that was previously selected.
     * @param onSortBySelectedListener
     * -- handler for the "onSortBySelected" event.
     */
    public static SortByDialogFragment newInstance(EKnowledgeSortType[] items,
                                                   String lastSortType,
                                                   OnSortBySelectedListener onSortBySelectedListener) {
        SortByDialogFragment sortByDialog = new SortByDialogFragment();
        Bundle args = new Bundle();

        args.putSerializable(ARG_SORT, items);
        args.putString(ARG_SORT_LAST_VALUE, lastSortType);
        sortByDialog.setArguments(args);

        // An instance recreated by the system uses its parent fragment as the listener.
        sortByDialog.mOnSortBySelectedListener = onSortBySelectedListener;

        return sortByDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Arguments are read on every creation, including when the fragment
            // is restored from saved state.
            mSortItems = (EKnowledgeSortType[]) args.getSerializable(ARG_SORT);
            mLastSortType = args.getString(ARG_SORT_LAST_VALUE);
        }
        if (mOnSortBySelectedListener == null) {
            mOnSortBySelectedListener = (OnSortBySelectedListener) getParentFragment();
        }
    }

    @Override
    protected void addItems(ViewGroup contentLayout, LinearLayout.LayoutParams params) {

        for (EKnowledgeSortType type : mSortItems) {
            View item = getViewItem(type);
            setItemSelected(item, type);
            contentLayout.addView(item, params);
            mSortItemView.add(item);
        }
    }

    @Override
    protected String getTitle() {
        return BaseTalsaTraApplication.getContext().getString(R.string.knowledge_sort_by_title);
    }

    @Override
    protected void onItemSelected(EKnowledgeSortType type) {
        // update local list
        mLastSortType = type.getType();

        // update item views
        for (View view : mSortItemView) {
            EKnowledgeSortType itemDomainType = getTagFromView(view);
            setItemSelected(view, itemDomainType);
        }

        // notify the listener of the selected sort type
        if (mOnSortBySelectedListener != null) {
            // Fires even when the already-selected item is tapped again.
            mOnSortBySelectedListener.onSortBySelected(type.getType());
        }

        // dismiss the dialog
        this.dismiss();
    }

    private void setItemSelected(View view, EKnowledgeSortType type) {
        // A null mLastSortType marks no row as selected.
        setItemSelected(view, type.getType().equals(mLastSortType));
    }
}

/*
 * Lets the user pick several knowledge filters from a single filter group at a time. newInstance
 * stores the item array and the previously chosen type strings in the arguments. onCreate turns
 * those strings back into enum values and finds a listener. Each tap updates the selection set,
 * refreshes every row's icon and sends the whole selection to the listener as type strings, while
 * the dialog stays open.
 */
package com.talsatra.baseclient.knowledge.view.fragement.dialog;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.knowledge.model.enums.filter.EKnowledgeFilterType;
import com.talsatra.common.BaseTalsaTraApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helper class for the 'Filter By' Dialog
 */
public class FilterByDialogFragment extends BaseSortFilterDialogFragment<EKnowledgeFilterType> {

    private final static String LOG_TAG = "FilterByDialogFragment";

    /**
     * The keys are prefixed with LOG_TAG, so this one becomes "FilterByDialogFragment.ARG_FILTER",
     * distinct from the Sort By keys.
     */
    protected static final String ARG_FILTER = LOG_TAG + ".ARG_FILTER";
    protected static final String ARG_FILTER_LAST_VALUE = LOG_TAG + ".ARG_FILTER_LAST_VALUE";

    public interface OnFilterBySelectedListener {
        void onFilterBySelected(ArrayList<String> selectedFilters);
    }

    private OnFilterBySelectedListener mOnFilterBySelectedListener;

    private EKnowledgeFilterType[] mFilterItems;
    /**
     * Holding the selection in a set keeps each type only once. The reported strings follow
     * HashSet iteration order, not tap order.
     */
    private Set<EKnowledgeFilterType> mLastFilterType = new HashSet<>();
    /**
     * These are the rows built by this class's addItems, and they are revisited after every tap to
     * refresh their icons.
     */
    private List<View> mFilterItemView = new ArrayList<View>();

    /**
     * Creates and initializes a concrete 'Filter By' Fragment
     *
     * @param items
     * -- filter items to be presented.
     * @param lastFilterType
     * -- items that were previously selected.
     * @param onFilterBySelectedListener
     * -- handler for the "onFilterBySelected" event.
     */
    public static FilterByDialogFragment newInstance(EKnowledgeFilterType[] items,
                                                     ArrayList<String> lastFilterType,
                                                     OnFilterBySelectedListener onFilterBySelectedListener) {
        FilterByDialogFragment filterByDialog = new FilterByDialogFragment();
        Bundle args = new Bundle();

        args.putSerializable(ARG_FILTER, items);
        args.putStringArrayList(ARG_FILTER_LAST_VALUE, lastFilterType);
        filterByDialog.setArguments(args);

        // The listener lives only in this field, not in the arguments bundle. An instance recreated
        // by the system uses its parent fragment.
        filterByDialog.mOnFilterBySelectedListener = onFilterBySelectedListener;

        return filterByDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Arguments are read on every creation, including restores from saved state.
            mFilterItems = (EKnowledgeFilterType[]) args.getSerializable(ARG_FILTER);
            ArrayList<String> lastFilterType = args.getStringArrayList(ARG_FILTER_LAST_VALUE);
            if (lastFilterType != null) {
                for (String filterType : lastFilterType) {
                    // Strings that createFromKnowledgeFilterType maps to null are dropped, so the
                    // set holds only resolvable types.
                    EKnowledgeFilterType item = EKnowledgeFilterType.createFromKnowledgeFilterType(filterType);
                    if (item != null) {
                        mLastFilterType.add(item);
                    }
                }
            }
        }
        if (mOnFilterBySelectedListener == null) {
            // The cast fails if the parent fragment does not implement OnFilterBySelectedListener.
            // A null parent leaves the listener null, and taps are then not reported.
            mOnFilterBySelectedListener = (OnFilterBySelectedListener) getParentFragment();
        }
    }

    @Override
    protected void addItems(ViewGroup contentLayout, LinearLayout.LayoutParams params) {
        for (EKnowledgeFilterType type : mFilterItems) {
            View item = getViewItem(type);
            // The row is marked from the restored selection before it is added to the layout.
            setItemSelected(item, type);
            contentLayout.addView(item, params);
            mFilterItemView.add(item);
        }
    }

    @Override
    protected String getTitle() {
        // Uses the application context, so the title does not depend on the fragment being
        // attached.
        return BaseTalsaTraApplication.getContext().getString(R.string.knowledge_filter_by_title);
    }

    private void setItemSelected(View view, EKnowledgeFilterType type) {
        setItemSelected(view, mLastFilterType.contains(type));
    }

    @Override
    protected void onItemSelected(EKnowledgeFilterType type) {
        // update local list
        if (mLastFilterType.contains(type)) {
            // Tapping a selected type removes it, so the set can become empty and an empty list is
            // then reported.
            mLastFilterType.remove(type);
        } else {
            // Example: with A1 and A2 selected, tapping A3 gives A1, A2 and A3 if A3 reports the
            // same group as both of them. Tapping B1 from another group clears the set and leaves
            // only B1.
            if (!isTheSameFilterGroup(type)) {
                // a type from another filter group replaces the current selection
                mLastFilterType.clear();
            }
            mLastFilterType.add(type);
        }

        // update item views
        for (View view : mFilterItemView) {
            // Every row is recomputed from the set, so rows dropped by a group switch lose their
            // icon too.
            EKnowledgeFilterType itemDomainType = getTagFromView(view);
            setItemSelected(view, itemDomainType);
        }

        // notify the listener of the current selection
        if (mOnFilterBySelectedListener !=  null) {
            // A fresh list is built on every tap, holding each selected type's getType string.
            ArrayList<String> lastSelectedFilterItem = new ArrayList<>();
            for (EKnowledgeFilterType selectedFilterItem : mLastFilterType) {
                lastSelectedFilterItem.add(selectedFilterItem.getType());
            }
            mOnFilterBySelectedListener.onFilterBySelected(lastSelectedFilterItem);
        }
    }

    private boolean isTheSameFilterGroup(EKnowledgeFilterType type) {
        // The result starts as true, so an empty selection counts as the same group and nothing is
        // cleared. A single selected item that rejects type is enough to make it false.
        boolean result = true;
        for (EKnowledgeFilterType item : mLastFilterType) {
            if (!item.isTheSameFilterGroup(type)) {
                result = false;
            }
        }
        return result;
    }
}

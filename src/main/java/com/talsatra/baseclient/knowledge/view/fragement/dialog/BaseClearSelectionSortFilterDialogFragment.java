/*
 * Adds single choice with optional clearing to the sort and filter sheet. onCreate reads the last
 * selection from the arguments and asks the subclass for its items. addItems builds one row per
 * item and marks the remembered one. onItemSelected toggles the rows and reports either the new
 * choice or a cleared selection to mSelectionCallback. Rows are matched to items through their
 * view tags using reference comparison.
 */
package com.talsatra.baseclient.knowledge.view.fragement.dialog;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseClearSelectionSortFilterDialogFragment<T extends Serializable> extends BaseSortFilterDialogFragment<T> {

    protected static final String ARG_LAST_SELECTED = "ARG_LAST_SELECTED";

    public interface IFilterSelectionCallback<R> {
        void onFilterSelection(BottomSheetDialogFragment dialog, R type);

        void onFilterClearSelection();
    }

    protected T mLastSelected;
    protected IFilterSelectionCallback<T> mSelectionCallback;

    protected List<T> mDataSet;
    protected List<View> mFilterItemView = new ArrayList<View>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The argument is read only on a fresh creation. After a restore from saved state it is
        // skipped.
        if (savedInstanceState == null && args != null) {
            //noinspection unchecked
            mLastSelected = (T) args.getSerializable(ARG_LAST_SELECTED);
        }

        // The data set has to be ready here, because addItems iterates it when the view is
        // inflated later.
        mDataSet = getDataSet(savedInstanceState);
    }

    protected abstract List<T> getDataSet(Bundle savedInstanceState);

    protected void addItems(ViewGroup contentLayout, LinearLayout.LayoutParams params) {
        for (T type : mDataSet) {
            View item = getViewItem(type);
            contentLayout.addView(item, params);
            mFilterItemView.add(item);

            T lastDomainType = mLastSelected;
            // With no remembered selection, rows keep the icon state from their layout. Otherwise
            // each row is marked by reference equality between its tag and mLastSelected.
            if (lastDomainType != null) {
                setItemSelected(item, lastDomainType == item.getTag());
            }
        }
    }

    @Override
    protected void onItemSelected(T type) {
        boolean clearFilter = false;
        // Example with rows A, B and C where A is selected: tapping B unmarks A and C, marks B and
        // reports B. Tapping A again clears mLastSelected and reports a cleared selection. If
        // allowDeselect is false, A stays marked and A is reported again.
        for (View view : mFilterItemView) {
            T itemDomainType = (T) view.getTag();
            if (itemDomainType == type) {
                if (view.getTag() == mLastSelected) {
                    if (allowDeselect()) {
                        mLastSelected = null;
                        clearFilter = true;
                        setItemSelected(view, false);
                    }
                } else {
                    mLastSelected = type;
                    setItemSelected(view, true);
                }
            } else {
                setItemSelected(view, false);
            }
        }

        if (mSelectionCallback != null) {
            if (clearFilter) {
                mSelectionCallback.onFilterClearSelection();
            } else {
                mSelectionCallback.onFilterSelection(this, type);
            }
        }
    }

    /**
     * Returning false keeps the current choice selected when it is tapped again.
     */
    protected boolean allowDeselect() {
        return true;
    }
}

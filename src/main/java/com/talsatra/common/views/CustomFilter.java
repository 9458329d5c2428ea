/*
 * Base for Filter subclasses that hold a data list and a result callback. Subclasses supply
 * doFiltering(list, notify) and isFilteringEnabled. Results reach the callback either
 * synchronously, through doFiltering with notify true, or through the standard Filter flow, whose
 * publishResults hands the callback a copy of the list. itemPassFilter reuses doFiltering on a
 * one-element list to test a single item.
 */
package com.talsatra.common.views;

import android.widget.Filter;

import com.google.android.gms.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class CustomFilter<T> extends Filter {

    /**
     * Held by reference, not copied; updateDataSet swaps it.
     */
    protected List<T> mDataSet;
    protected ICustomFilterCallback<T> mCallback;

    public CustomFilter(List<T> originalList, ICustomFilterCallback<T> callback) {
        mDataSet = originalList;
        mCallback = callback;
    }

    public void updateDataSet(List<T> dataSet) {
        mDataSet = dataSet;
    }

    public void doFiltering(boolean notify) {
        doFiltering(mDataSet, notify);
    }

    protected List<T> removeDuplicates(List<T> elementList) {
        // The HashSet drops elements equal by equals/hashCode and loses the input order, so [a, b,
        // a] gives two elements in hash order.
        Set<T> set = new HashSet<>(elementList);
        return new ArrayList<>(set);
    }

    @Override
    protected Filter.FilterResults performFiltering(CharSequence constraint) {
        return null;
    }

    protected List<T> doFiltering(List<T> dataSet, boolean notify) {
        // Returning null counts as no item passing in itemPassFilter.
        return null;
    }

    public boolean itemPassFilter(T item) {
        if(isFilteringEnabled()) {
            // For example, a regular message under a LOGIC chat filter yields an empty list, so
            // the item fails.
            List<T> resultList = doFiltering(Collections.singletonList(item), false);
            return !CollectionUtils.isEmpty(resultList);
        }
        else {
            return true;
        }
    }

    @Override
    protected void publishResults(CharSequence constraint, final Filter.FilterResults results) {
        if (mCallback != null) {
            if (results.values == null) {
                mCallback.onPublishResults(null);
            }
            else {
                // The values must hold a List<T>; the cast is unchecked, and the copy keeps the
                // callback from sharing the filter's list.
                mCallback.onPublishResults(new ArrayList<>((List<T>) results.values));
            }
        }
    }

    public abstract boolean isFilteringEnabled();

    public interface ICustomFilterCallback<R> {
        void onPublishResults(List<R> list);
    }
}

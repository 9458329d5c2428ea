/*
 * Presents several lists as one read-only sequence without copying their elements; mutators
 * inherited from AbstractList throw UnsupportedOperationException. The total size is summed once
 * in the constructor, so size() does not follow later changes to the backing lists, though get
 * reads them live.
 */
package com.talsatra.common.utils.java;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CompositeUnmodifiableList<T> extends AbstractList<T> {
    private final List<List<? extends T>> mCombinedList;
    private int mCombinedSize;

    @SafeVarargs
    public CompositeUnmodifiableList(List<? extends T>... lists) {
        // The outer array is copied, but each inner list is held by reference.
        mCombinedList = new ArrayList<>(Arrays.asList(lists));
        for (List<? extends T> list : mCombinedList) {
            mCombinedSize += list.size();
        }
    }

    @Override
    public T get(int index) {
        int totalSize = 0;
        for (List<? extends T> list : mCombinedList) {
            // With parts of sizes 3 and 4, index 5 is too big for the first part (running total
            // becomes 3), then maps to 2 in the second, returning its third element; a negative
            // index goes to the first list's get unchanged.
            int actualIndex = index - totalSize;
            if (actualIndex < list.size()) {
                return list.get(actualIndex);
            } else {
                totalSize += list.size();
            }
        }

        throw new IndexOutOfBoundsException("Index doesn't exist: " + index + ", actual size=" + mCombinedSize);
    }

    @Override
    public int size() {
        return mCombinedSize;
    }
}

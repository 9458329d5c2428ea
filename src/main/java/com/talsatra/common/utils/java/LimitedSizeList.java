/*
 * ArrayList that holds at most mMaxSize elements: after each add, addAll or copying construction,
 * checkSize removes the excess from the front. Gson serializes the limit under "max_size".
 */
package com.talsatra.common.utils.java;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;

public class LimitedSizeList<T> extends ArrayList<T> {
    @SerializedName("max_size")
    private int mMaxSize;

    public LimitedSizeList(int initialCapacity, int maxSize) {
        super(initialCapacity);
        mMaxSize = maxSize;
    }

    public LimitedSizeList(int maxSize) {
        mMaxSize = maxSize;
    }

    public LimitedSizeList(@NonNull Collection<? extends T> c, int maxSize) {
        super(c);
        mMaxSize = maxSize;
        // A source longer than maxSize is trimmed at once, keeping its last elements.
        checkSize();
    }

    @Override
    public boolean add(T t) {
        boolean result = super.add(t);
        checkSize();
        return result;
    }

    @Override
    public void add(int index, T element) {
        // An insert at the front past the limit is itself trimmed: with max 2 and [a,b], add(0,x)
        // leaves [a,b].
        super.add(index, element);
        checkSize();
    }

    @Override
    public boolean addAll(@NonNull Collection<? extends T> c) {
        boolean added = super.addAll(c);
        checkSize();
        return added;
    }

    @Override
    public boolean addAll(int index, @NonNull Collection<? extends T> c) {
        boolean added = super.addAll(index, c);
        checkSize();
        return added;
    }

    private void checkSize() {
        if (this.size() > mMaxSize) {
            // Removes the lowest indices first: with max 3 and [a,b,c], add(d) gives [a,b,c,d],
            // then removeRange(0,1) leaves [b,c,d]; a max of 0 empties the list after each add.
            this.removeRange(0, this.size() - mMaxSize);
        }
    }
}

/*
 * Passes a DiffUtil item callback to the paging adapter, which uses it to compare items in
 * submitted paged lists. The adapter uses raw types, and onBindViewHolder leaves holders as they
 * are. The constructor is protected, so instances come from this package or from subclasses.
 */
package com.renvevex.lime.adapters;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

public class PagedContactListAdapter extends PagedListAdapter {
    protected PagedContactListAdapter(@NonNull DiffUtil.ItemCallback diffCallback) {
        super(diffCallback);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return null;
    }
}

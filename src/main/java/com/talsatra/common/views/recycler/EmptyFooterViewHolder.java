/*
 * Wraps a footer view in a RecyclerView holder that adds no binding or state of its own.
 */
package com.talsatra.common.views.recycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EmptyFooterViewHolder extends RecyclerView.ViewHolder {

    public EmptyFooterViewHolder(View v) {
        super(v);
    }
}

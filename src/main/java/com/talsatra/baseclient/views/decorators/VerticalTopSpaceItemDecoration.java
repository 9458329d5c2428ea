/*
 * Spaces RecyclerView items vertically: each item gets the gap below it and only adapter position
 * 0 also gets it above, so no gap is doubled.
 */
package com.talsatra.baseclient.views.decorators;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class VerticalTopSpaceItemDecoration extends RecyclerView.ItemDecoration {
    private int space;

    public VerticalTopSpaceItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = space;

        // A view being removed reports NO_POSITION (-1) here, so it never gets the top gap.
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = space;
        }
    }
}

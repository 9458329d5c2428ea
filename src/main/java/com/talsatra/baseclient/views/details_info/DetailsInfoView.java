/*
 * A collapsible details panel that inflates its own layout into this LinearLayout. Taps on the
 * icon container or the header toggle the ExpandableLayout, and an expand listener swaps the arrow
 * icon to match. It holds two vertical RecyclerViews whose adapters callers set from outside.
 * hideSubtitleAndListTwo collapses the panel to a single list by removing the subtitle and the
 * second list from layout.
 */
package com.talsatra.baseclient.views.details_info;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.views.expandable_layout.ExpandableLayout;

public class DetailsInfoView extends LinearLayout {
    private static final String LOG_TAG = DetailsInfoView.class.getSimpleName();

    private ExpandableLayout mExpandableLayout;
    private ImageView mIconIv;

    private RecyclerView mListOne;
    private RecyclerView mListTwo;

    private View mSubtitleContainer;
    private TextView mSubtitleTv;

    public DetailsInfoView(Context context) {
        super(context);
        init();
    }

    public DetailsInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DetailsInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * All three constructors call this, so every field is filled whichever way the view is
     * created. The click lambdas read mExpandableLayout only when tapped, so assigning it after
     * the listeners are set works.
     */
    private void init() {
        // init layout
        LayoutInflater.from(getContext()).inflate(R.layout.view_details_info, this, true);

        // init expand/collapse listener
        findViewById(R.id.details_info_icon_container).setOnClickListener(v -> {
            mExpandableLayout.toggle();
        });
        mIconIv = findViewById(R.id.details_info_expand_icon);

        findViewById(R.id.details_info_header_container).setOnClickListener(v -> {
            mExpandableLayout.toggle();
        });
        mExpandableLayout = findViewById(R.id.details_info_root);
        mExpandableLayout.setOnExpandListener(isExpanded -> {
            mIconIv.setImageResource(mExpandableLayout.isExpanded() ?
                    R.drawable.ic_expand_less :
                    R.drawable.ic_expand_more);
        });

        // init recycler views
        mListOne = findViewById(R.id.details_info_list_one);
        mListTwo = findViewById(R.id.details_info_list_two);

        // init header
        mSubtitleContainer = findViewById(R.id.details_info_subtitle_container);
        mSubtitleTv = findViewById(R.id.details_info_subtitle);

        // prepare list One
        LinearLayoutManager linearLayoutManagerOne = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        DividerItemDecoration dividerItemDecorationOne = new DividerItemDecoration(getContext(), linearLayoutManagerOne.getOrientation());
        mListOne.addItemDecoration(dividerItemDecorationOne);
        // Nested scrolling is disabled on both lists so they do not handle scroll gestures
        // themselves and let the surrounding layout scroll instead.
        mListOne.setNestedScrollingEnabled(false);
        mListOne.setLayoutManager(linearLayoutManagerOne);

        // prepare list TWO
        LinearLayoutManager linearLayoutManagerTwo = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mListTwo.addItemDecoration(dividerItemDecorationOne);
        mListTwo.setNestedScrollingEnabled(false);
        mListTwo.setLayoutManager(linearLayoutManagerTwo);
    }

    /**
     * The adapter is passed straight to the RecyclerView. Passing null detaches the current one.
     */
    public void setAdapterForListOne(RecyclerView.Adapter adapter) {
        mListOne.setAdapter(adapter);
    }

    public void setAdapterForListTwo(RecyclerView.Adapter adapter) {
        mListTwo.setAdapter(adapter);
    }

    public void setSubtitle(String subtitle) {
        mSubtitleTv.setText(subtitle);
    }

    public void setSubtitle(int resId) {
        mSubtitleTv.setText(resId);
    }

    public void hideSubtitleAndListTwo() {
        // GONE removes both views from layout entirely rather than leaving blank space, so the
        // panel shrinks to the header and list one.
        mSubtitleContainer.setVisibility(View.GONE);
        mListTwo.setVisibility(View.GONE);
    }
}

/*
 * Builds a collapsible details panel: it inflates its layout into itself, lets taps on the icon
 * area or the header toggle an expandable section, and swaps the expand icon whenever that section
 * opens or closes. Inside are two vertical lists with dividers and a subtitle. Callers supply each
 * list's adapter, set the subtitle, open the section with expand(), and hide or show the subtitle
 * together with the second list. Every constructor runs init() after the superclass constructor,
 * so all view fields are set before any public method can be called.
 */
package com.renvevex.lime.fragments.workbox.details.view;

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

import com.talsatra.baseclient.views.expandable_layout.ExpandableLayout;
import com.renvevex.lime.R;

public class DetailsInfoView extends LinearLayout {
    private ExpandableLayout mExpandableLayout;
    private RecyclerView mListOne;
    private RecyclerView mListTwo;
    private View mSubtitleContainer;
    private TextView mSubtitleTv;
    private ImageView mIconIv;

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

    private void init() {
        // Passing true attaches the inflated views to this layout, so the findViewById calls below
        // search this view's own children.
        LayoutInflater.from(getContext()).inflate(R.layout.view_details_info, this, true);
        // The click lambdas read mExpandableLayout only when tapped, so it can be assigned further
        // down, after the listeners are set.
        findViewById(R.id.details_info_icon_container)
                .setOnClickListener(view -> {
                    mExpandableLayout.toggle();
                });
        mIconIv = findViewById(R.id.details_info_expand_icon);

        findViewById(R.id.details_info_header_container)
                .setOnClickListener(view -> {
                    mExpandableLayout.toggle();
                });

        mExpandableLayout = findViewById(R.id.details_info_root);
        // The icon comes from isExpanded() on each state change: the expanded state shows the less
        // arrow and the collapsed state shows the more arrow.
        mExpandableLayout.setOnExpandListener(isOpen -> {
            mIconIv.setImageResource(mExpandableLayout.isExpanded()
                    ? R.drawable.ic_expand_less
                    : R.drawable.ic_expand_more);
        });
        mListOne = findViewById(R.id.details_info_list_one);
        mListTwo = findViewById(R.id.details_info_list_two);
        mSubtitleContainer = findViewById(R.id.details_info_subtitle_container);
        mSubtitleTv = findViewById(R.id.details_info_subtitle);

        LinearLayoutManager listOneLayoutManager = new LinearLayoutManager(getContext(),
                                                                           RecyclerView.VERTICAL,
                                                                           false);
        // One divider decoration is shared by both lists. Its orientation comes from list one's
        // vertical manager, and list two is also vertical, so the same divider fits both.
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(),
                                                                         listOneLayoutManager.getOrientation());
        mListOne.addItemDecoration(itemDecoration);
        // Nested scrolling is turned off so the list does not scroll on its own inside a scrolling
        // parent.
        mListOne.setNestedScrollingEnabled(false);
        mListOne.setLayoutManager(listOneLayoutManager);

        LinearLayoutManager listTwoLayoutManager = new LinearLayoutManager(getContext(),
                                                                           RecyclerView.VERTICAL,
                                                                           false);

        mListTwo.addItemDecoration(itemDecoration);
        mListTwo.setNestedScrollingEnabled(false);
        mListTwo.setLayoutManager(listTwoLayoutManager);
    }

    public void setAdapterForListOne(RecyclerView.Adapter adapter) {
        mListOne.setAdapter(adapter);
    }

    public void setAdapterForListTwo(RecyclerView.Adapter adapter) {
        mListTwo.setAdapter(adapter);
    }

    public void setSubtitle(String subtitle) {
        mSubtitleTv.setText(subtitle);
    }

    public void setSubtitle(int titleRes) {
        mSubtitleTv.setText(titleRes);
    }

    public void expand() {
        mExpandableLayout.expand();
    }

    /**
     * The subtitle container and the second list are always hidden or shown together. GONE also
     * removes their space from the layout.
     */
    public void hideSubtitleAndListTwo() {
        mSubtitleContainer.setVisibility(View.GONE);
        mListTwo.setVisibility(View.GONE);
    }

    public void showSubtitleAndListTwo() {
        mSubtitleContainer.setVisibility(View.VISIBLE);
        mListTwo.setVisibility(View.VISIBLE);
    }
}

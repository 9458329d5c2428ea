/*
 * A badge that shows a positive count as text and hides itself completely otherwise.
 */
package com.talsatra.baseclient.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talsatra.baseclient.R;

public class CountBadge extends FrameLayout {

    private static final int INITIAL_COUNT = 0;

    private long mCount;
    private TextView mCountText;

    public CountBadge(Context context) {
        this(context, null);
    }

    public CountBadge(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountBadge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.count_badge, this);
        mCountText = findViewById(R.id.count);
        // Starting at 0 makes a new badge GONE until a positive count is set.
        setCount(INITIAL_COUNT);
    }

    public long getCount() {
        return mCount;
    }

    public void setCount(long count) {
        mCount = count;
        // Zero or negative counts are still stored and returned by getCount. The old text stays
        // but is hidden, because the badge becomes GONE.
        if (count > 0) {
            mCountText.setText(String.valueOf(count));
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }

    /**
     * TextView.setTextSize(float) treats the value as scaled pixels (sp).
     */
    public void setTextSize(float size) {
        mCountText.setTextSize(size);
    }
}

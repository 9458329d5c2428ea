/*
 * Draws a signal strength meter as five bars of increasing height, with a count of filled bars
 * whose colour depends on that count.
 */
package com.renvevex.lime.hlsdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.renvevex.lime.hlsdk.R;

public class NetworkIndicatorView extends LinearLayout {

    public NetworkIndicatorView(Context context) {
        super(context);
        // Starts with all five bars filled, which selects the green drawable.
        setup(5);
    }

    public NetworkIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(5);
    }

    /**
     * Always creates exactly five bars; counts above 5 fill all of them in green, and counts of 0
     * or below leave all of them empty.
     */
    private void setup(int numberOfBars) {
        setOrientation(LinearLayout.HORIZONTAL);

        // Heights, in bar order, for the five bars; the loop reads them by index, so the array
        // needs at least five entries.
        int[] layouts = new int[]{R.dimen.network_indicator_bar_1, R.dimen.network_indicator_bar_2,
                R.dimen.network_indicator_bar_3, R.dimen.network_indicator_bar_4,
                R.dimen.network_indicator_bar_5};
        for (int i=0; i<5; i++) {
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM;
            AppCompatImageView imageView = new AppCompatImageView(getContext());
            // For example, with numberOfBars 3, indices 0 to 2 get the yellow drawable and indices
            // 3 and 4 get the empty one, while 1 or 2 filled bars are red.
            if (i > numberOfBars - 1)
                imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.network_indicator_bar_empty));
            else if (numberOfBars == 1 || numberOfBars == 2)
                imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.network_indicator_bar_filled_red));
            else if (numberOfBars == 3)
                imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.network_indicator_bar_filled_yellow));
            else
                imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.network_indicator_bar_filled_green));

            // Every bar shares one width, and equal start and end margins of divider_width
            // separate neighbouring bars.
            params.width = (int) getContext().getResources().getDimension(R.dimen.network_indicator_bar_width);
            params.height = (int) getContext().getResources().getDimension(layouts[i]);
            params.setMarginEnd((int) getContext().getResources().getDimension(R.dimen.divider_width));
            params.setMarginStart((int) getContext().getResources().getDimension(R.dimen.divider_width));
            imageView.setLayoutParams(params);
            addView(imageView);
        }

    }

    /**
     * The old bars must be removed first, since setup appends five new ones and would otherwise
     * leave ten.
     */
    public void setNumberOfBars(int numberOfBars) {
        removeAllViews();
        setup(numberOfBars);
    }


}

/*
 * Builds a vertical RecyclerView divider drawn with the app's background_color_divider drawable.
 */
package com.talsatra.baseclient.utils.view;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.talsatra.baseclient.R;

public class RecyclerViewUtils {
    public static DividerItemDecoration getDefaultColorDivider(Context context){
        if(context != null){
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.background_color_divider);
            if(drawable != null){
                DividerItemDecoration divider = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
                divider.setDrawable(drawable);

                return divider;
            }
        }
       // Null comes back when the context is null or the drawable cannot be loaded, so callers
       // must check before adding the decoration.
       return null;
    }
}

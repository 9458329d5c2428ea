/*
 * An edit text that applies the font named by the customFont XML attribute and keeps its padding
 * when its background resource changes. Unlike the other custom-font views, it reads the attribute
 * even in the layout editor preview. The context-only constructor applies no font.
 */
package com.talsatra.common.views.customtypeface;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.talsatra.common.utils.Log;
import com.talsatra.fieldbitcommon.R;

public class EditTextCustomTypeFace extends AppCompatEditText {

    private static final String TAG = "EditTextCustomTypeFace";

    public EditTextCustomTypeFace(Context context) {
        super(context);
    }

    public EditTextCustomTypeFace(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public EditTextCustomTypeFace(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CustomTypeFace);
        String customFont = ta.getString(R.styleable.CustomTypeFace_customFont);
        if (!TextUtils.isEmpty(customFont)) {
            this.setCustomFont(context, customFont);
        }
        ta.recycle();
    }

    /**
     * Logs and returns false when the lookup throws, leaving the typeface unchanged.
     */
    public boolean setCustomFont(Context context, String asset) {
        Typeface tf;
        try {
            tf = Typefaces.get(context, asset);
        } catch (Exception e) {
            Log.e(TAG, "Could not get typeface: " + e.getMessage());
            return false;
        }
        setTypeface(tf);
        return true;
    }

    /**
     * Saves the four padding values first, because setting a background drawable can replace the
     * padding with the drawable's own; they are reapplied afterwards.
     */
    @Override
    public void setBackgroundResource(int resid) {

        int left = this.getPaddingLeft();
        int top = this.getPaddingTop();
        int right = this.getPaddingRight();
        int bottom = this.getPaddingBottom();

        super.setBackgroundResource(resid);

        this.setPadding(left, top, right, bottom);
    }
}

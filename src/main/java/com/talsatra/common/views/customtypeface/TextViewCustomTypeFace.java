/*
 * An emoji-capable text view that applies the font named by the customFont XML attribute when
 * inflated, except in the layout editor preview. The public setCustomFont ignores lookup
 * exceptions, returns false and keeps the current typeface.
 */
package com.talsatra.common.views.customtypeface;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.talsatra.fieldbitcommon.R;
import com.rockerhieu.emojicon.EmojiconTextView;

public class TextViewCustomTypeFace extends EmojiconTextView {

    /**
     * With no attributes there is nothing to read, so no font is applied.
     */
    public TextViewCustomTypeFace(Context context) {
        super(context);
    }

    public TextViewCustomTypeFace(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public TextViewCustomTypeFace(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
        if (!this.isInEditMode()) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CustomTypeFace);
            String customFont = ta.getString(R.styleable.CustomTypeFace_customFont);
            if (!TextUtils.isEmpty(customFont)) {
                this.setCustomFont(context, customFont);
            }
            ta.recycle();
        }
    }

    public boolean setCustomFont(Context context, String asset) {
        Typeface tf;
        try {
            tf = Typefaces.get(context, asset);
        } catch (Exception e) {
            // The exception is dropped without logging.
            return false;
        }
        setTypeface(tf);
        return true;
    }
}

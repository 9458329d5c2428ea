/*
 * Text view that reads four compound drawables from custom XML attributes and sets them at their
 * intrinsic size, keeping a reference to each so the left one can be tinted later. Only the
 * constructors that receive an AttributeSet read the attributes; the one-argument constructor
 * leaves all four null.
 */
package com.talsatra.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.talsatra.common.views.customtypeface.TextViewCustomTypeFace;
import com.talsatra.fieldbitcommon.R;

public class CompatDrawableTextView extends TextViewCustomTypeFace {

    Drawable drawableLeft = null;
    Drawable drawableRight = null;
    Drawable drawableBottom = null;
    Drawable drawableTop = null;

    public CompatDrawableTextView(Context context) {
        super(context);
    }

    public CompatDrawableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    public CompatDrawableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
    }

    void initAttrs(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CompatDrawableTextView);
            drawableLeft = a.getDrawable(R.styleable.CompatDrawableTextView_drawableLeftCompat);
            drawableRight = a.getDrawable(R.styleable.CompatDrawableTextView_drawableRightCompat);
            drawableBottom = a.getDrawable(R.styleable.CompatDrawableTextView_drawableBottomCompat);
            drawableTop = a.getDrawable(R.styleable.CompatDrawableTextView_drawableTopCompat);
            // The relative setter takes start, top, end, bottom, so drawableLeft becomes the start
            // drawable and appears on the right in a right-to-left layout.
            this.setCompoundDrawablesRelativeWithIntrinsicBounds(drawableLeft, drawableTop, drawableRight, drawableBottom);
            // The TypedArray must be recycled once read and not used afterwards.
            a.recycle();
        }
    }

    /**
     * Tints the instance read in initAttrs and does nothing when no left drawable was set.
     */
    public void setTintLeftDrawable(int color) {
        if (drawableLeft != null) {
            drawableLeft.setTint(color);
        }
    }

}

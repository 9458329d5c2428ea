/*
 * An autocomplete text field that, when inflated with attributes, gets a white drop-down
 * background and takes the font named by the customFont attribute, looked up through Typefaces.
 * The context-only constructor skips both steps. Suggestions come from a plain string list wrapped
 * in an ArrayAdapter. A failed font lookup is logged and reported by returning false, not thrown.
 */
package com.talsatra.common.views.customtypeface;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.talsatra.common.utils.Log;
import com.talsatra.fieldbitcommon.R;

import java.util.List;

public class AutoCompleteTextViewCustomTypeFace extends AppCompatAutoCompleteTextView {

    private static final String TAG = "AutoCompleteTextViewCustomTypeFace";

    public AutoCompleteTextViewCustomTypeFace(Context context) {
        super(context);
    }

    public AutoCompleteTextViewCustomTypeFace(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AutoCompleteTextViewCustomTypeFace(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setDropDownBackgroundResource(android.R.color.white);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
        // In the layout editor preview no font is looked up. Otherwise the typed array is recycled
        // after the attribute is read.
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
        // Any exception from the lookup leaves the current typeface in place.
        try {
            tf = Typefaces.get(context, asset);
        } catch (Exception e) {
            Log.e(TAG, "Could not get typeface: " + e.getMessage());
            return false;
        }
        setTypeface(tf);
        return true;
    }

    public void setAutoCompleteSuggestions(List<String> proposedValues) {
        // Each call installs a new adapter over the given list, using the platform's spinner
        // drop-down row layout.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                getContext(),
                android.R.layout.simple_spinner_dropdown_item,
                proposedValues
        );
        this.setAdapter(arrayAdapter);
    }
}

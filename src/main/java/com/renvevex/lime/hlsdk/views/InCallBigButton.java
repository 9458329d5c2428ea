/*
 * Builds a vertical button made of an optional header label, an icon filling the remaining height,
 * and an optional footer label, all over a shared background drawable. Both constructors fill the
 * same fields, either from arguments or from XML attributes, and then call setup, which creates
 * the child views from those fields. After construction, the text setters change the existing
 * labels, while the remaining setters only store values or references.
 */
package com.renvevex.lime.hlsdk.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.renvevex.lime.hlsdk.R;

public class InCallBigButton extends LinearLayout {
    private AppCompatImageView imageView;
    private Drawable drawableResource;
    private int iconBackgroundColor;
    private int iconTintColor;
    /**
     * These flags are true only when the layout attributes supplied the colour, so a real colour
     * equal to -1 (opaque white) is not mistaken for "not set".
     */
    private boolean iconBackgroundColorSet;
    private boolean iconTintColorSet;
    private TextView headerTextView;
    private String headerText;
    private TextView footerTextView;
    private String footerText;
    private boolean hasHeader;
    private boolean hasFooter;

    /**
     * iconBackgroundColor is never assigned here, so it stays 0 and setup then paints the icon
     * background with 0, which is transparent.
     */
    public InCallBigButton(Context context, boolean hasHeader, String headerText, boolean hasFooter,
                           String footerText, Drawable drawableResource, int iconTintColor) {
        super(context);
        this.hasHeader = hasHeader;
        this.hasFooter = hasFooter;
        this.headerText = headerText;
        this.footerText = footerText;
        this.drawableResource = drawableResource;
        this.iconTintColor = iconTintColor;
        setup();

    }

    /**
     * Appends views rather than replacing them, so each call adds another header, icon and footer
     * after any already present.
     */
    public void setup() {
        // We set to vertical orientation
        setOrientation(LinearLayout.VERTICAL);

        // Set up the background of the button
        Drawable background = ContextCompat.getDrawable(getContext(), R.drawable.mode_menu_hint_role_background);
        setBackground(background);
        if (hasHeader) {
            TextView headerTextView = new TextView(getContext());
            headerTextView.setText(headerText);
            headerTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            TypedValue typedValue = new TypedValue();
            // Reads the theme's colorAccent for the header text colour; getColor falls back to 0
            // if the attribute does not resolve.
            TypedArray a = getContext().obtainStyledAttributes(typedValue.data, new int[]{android.R.attr.colorAccent});
            headerTextView.setTypeface(null, Typeface.BOLD);
            headerTextView.setTextColor(a.getColor(0,0));

            // Add the TextView to the layout
            addView(headerTextView);
            this.headerTextView = headerTextView;
            a.recycle();
        }

        AppCompatImageView imageView = new AppCompatImageView(getContext());
        if (drawableResource != null)
            imageView.setImageDrawable(drawableResource);

        // Zero height with weight 1 makes the icon take whatever vertical space the header and
        // footer leave over.
        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        imageLayoutParams.weight = 1;
        imageView.setLayoutParams(imageLayoutParams);

        // -1 marks "not set" unless the layout supplied the colour: no background or tint is
        // applied, and the view keeps its defaults.
        if (iconBackgroundColor != -1 || iconBackgroundColorSet)
            imageView.setBackgroundColor(iconBackgroundColor);

        // From the programmatic constructor the flag is false, so passing -1 leaves the icon
        // untinted, while any other value, such as 0xFFFF0000, is applied as a colour filter.
        if (iconTintColor != -1 || iconTintColorSet)
            imageView.setColorFilter(iconTintColor);

        // Add the ImageView to the layout
        addView(imageView);
        this.imageView = imageView;

        if (hasFooter) {
            TextView textView = new TextView(getContext());
            textView.setText(footerText);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            // Add the TextView to the layout
            addView(textView);
            this.footerTextView = textView;
        }
    }


    /**
     * The attributes must be read before setup runs, because setup builds its views purely from
     * the fields set here.
     */
    public InCallBigButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.InCallBigButton, 0, 0);
        try {
            // Retrieve attributes
            hasHeader = a.getBoolean(R.styleable.InCallBigButton_has_header, false);
            hasFooter = a.getBoolean(R.styleable.InCallBigButton_has_footer, false);
            headerText = a.getString(R.styleable.InCallBigButton_header_text);
            footerText = a.getString(R.styleable.InCallBigButton_footer_text);
            // A resource id of -1 is the default used to detect that icon_src is absent, which
            // leaves the drawable null and the image view empty.
            if (a.getResourceId(R.styleable.InCallBigButton_icon_src, -1) != -1)
                drawableResource = ContextCompat.getDrawable(context, a.getResourceId(R.styleable.InCallBigButton_icon_src, -1));
            else
                drawableResource = null;
            iconBackgroundColor = a.getColor(R.styleable.InCallBigButton_icon_background_color, -1);
            iconTintColor = a.getColor(R.styleable.InCallBigButton_icon_tint_color, -1);
            iconBackgroundColorSet = a.hasValue(R.styleable.InCallBigButton_icon_background_color);
            iconTintColorSet = a.hasValue(R.styleable.InCallBigButton_icon_tint_color);

        } finally {
            a.recycle();
        }
        // Runs after recycle because setup only reads fields, not the TypedArray.
        setup();
    }

    // Set up methods to allow programmatic updates to the header, footer, and drawable
    public void setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader;
    }

    public void setHasFooter(boolean hasFooter) {
        this.hasFooter = hasFooter;
    }

    public void setDrawableResource(Drawable drawableResource) {
        this.drawableResource = drawableResource;
    }

    public void setIconBackgroundColor(int iconBackgroundColor) {
        this.iconBackgroundColor = iconBackgroundColor;
    }

    public void setIconTintColor(int iconTintColor) {
        this.iconTintColor = iconTintColor;
    }

    public void setHeaderTextView(TextView headerTextView) {
        this.headerTextView = headerTextView;
    }

    public void setFooterTextView(TextView footerTextView) {
        this.footerTextView = footerTextView;
    }

    public void setImageView(AppCompatImageView imageView) {
        this.imageView = imageView;
    }

    public  AppCompatImageView getImageView() {
        return imageView;
    }

    /**
     * Has no effect when the button was built without a header, because headerTextView stays null;
     * setFooterText behaves the same way.
     */
    public void setHeaderText(String headerText) {
        if (this.headerTextView != null)
            this.headerTextView.setText(headerText);
    }

    public void setFooterText(String footerText) {
        if (this.footerTextView != null)
            this.footerTextView.setText(footerText);
    }
}

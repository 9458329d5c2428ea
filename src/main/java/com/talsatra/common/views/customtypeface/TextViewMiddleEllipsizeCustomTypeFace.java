/*
 * A custom-font text view that shortens text longer than its maximum line count by cutting out the
 * middle and inserting three dots. The full text is kept in mRealText. A setText from callers
 * stores the full text and marks it stale. The next onDraw rebuilds the shortened text from
 * StaticLayout measurements and passes it back through setText with mFromOutside cleared, so that
 * inner call does not overwrite the full text. getText and the saved state both use the full text.
 */
package com.talsatra.common.views.customtypeface;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewMiddleEllipsizeCustomTypeFace extends TextViewCustomTypeFace {
    private static final String ELLIPSIS = "...";
    private static final float LINE_SPACING_MULTIPLIER = 1;
    private static final float LINE_ADDITIONAL_VERTICAL_PADDING = 0;
    private static final String ARG_TEXT = "ARG_TEXT";
    private static final String ARG_SUPER = "ARG_SUPER";

    /**
     * mRealText holds the full text, mTrimmedText the text last handed to the parent, and mStale
     * tells onDraw to recompute.
     */
    private String mRealText;
    private String mTrimmedText = "";
    private boolean mFromOutside = true;
    private boolean mStale = true;

    public TextViewMiddleEllipsizeCustomTypeFace(Context context) {
        super(context);
    }

    public TextViewMiddleEllipsizeCustomTypeFace(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewMiddleEllipsizeCustomTypeFace(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public CharSequence getText() {
        // Returns the full text, not the shortened one on screen, and an empty string before any
        // text is set.
        return null == mRealText ? "" : mRealText;
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // The parent always receives the text, whether it is the full text from callers or the
        // shortened text from resetText.
        super.setText(text, type);

        // While the superclass constructor runs, field initializers have not run yet, so this flag
        // is still false; mRealText is then still null and is set all the same.
        if (mFromOutside || null == mRealText) {
            mRealText = null == text ? "" : text.toString();
            mTrimmedText = mRealText;
            mStale = true;
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle b = new Bundle();
        b.putParcelable(ARG_SUPER, super.onSaveInstanceState());
        b.putString(ARG_TEXT, mRealText);
        return b;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state that is not a Bundle is passed to the parent unchanged.
        if (state instanceof Bundle) {
            Bundle b = (Bundle) state;
            mRealText = b.getString(ARG_TEXT);
            state = b.getParcelable(ARG_SUPER);
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Shortening happens here because the working layout depends on getWidth, which reflects
        // the laid-out size.
        if (mStale) {
            resetText();
        }
        super.onDraw(canvas);
    }

    private Layout createWorkingLayout(String workingText) {
        // Lays out the text at the content width with the view's paint, single line spacing and no
        // extra spacing.
        return new StaticLayout(workingText, getPaint(), getWidth() - getPaddingLeft() - getPaddingRight(),
                Layout.Alignment.ALIGN_NORMAL, LINE_SPACING_MULTIPLIER,
                LINE_ADDITIONAL_VERTICAL_PADDING, false);
    }

    private void resetText() {
        int maxLines = getMaxLines();
        String workingText = mRealText;

        if (null == mRealText) return;

        // getMaxLines returns -1 when no line limit is set, and the full text is then kept.
        if (maxLines != -1) {
            Layout layout = createWorkingLayout(workingText);
            int lineCount = layout.getLineCount();
            if (lineCount > maxLines) {
                int leftCutIndex = layout.getLineEnd((maxLines / 2));
                int rightCutIndex = layout.getLineEnd(lineCount - 1) - leftCutIndex + 1;

                String left = mRealText.substring(0, leftCutIndex).trim();
                String right = mRealText.substring(rightCutIndex).trim();

                // Alternately shrink the right and the left side until the text fits
                boolean isRightSideNotTrimmedYet = true;
                // Each pass builds a new layout. Each shrink removes one word at the cut, or one
                // character if that side has no space.
                while (createWorkingLayout(left + ELLIPSIS + right).getLineCount() > maxLines) {
                    if (isRightSideNotTrimmedYet) {
                        right = shrinkRightPart(right);
                        isRightSideNotTrimmedYet = false;
                    } else {
                        isRightSideNotTrimmedYet = true;
                        left = shrinkLeftPart(left);
                    }
                }

                workingText = left + ELLIPSIS + right;
            }
        }
        // The parent is updated only when the shortened text differs. Clearing mFromOutside makes
        // the overridden setText keep mRealText and mStale as they are. The finally block restores
        // the flag even if setText throws.
        if (!workingText.equals(mTrimmedText)) {
            mFromOutside = false;
            try {
                mTrimmedText = workingText;
                setText(workingText);
            } finally {
                mFromOutside = true;
            }
        }
        mStale = false;
    }

    /**
     * Cuts at the last space, so "alpha beta gamma" becomes "alpha beta". With no space it drops
     * the final character, and an empty string throws.
     */
    private String shrinkLeftPart(String leftSide) {
        String result;
        int firstWhitespaceOccurrence = leftSide.lastIndexOf(' ');
        if (firstWhitespaceOccurrence == -1) {
            result = leftSide.substring(0, leftSide.length() - 1);
        } else {
            result = leftSide.substring(0, firstWhitespaceOccurrence);
        }
        return result;
    }

    /**
     * Drops everything up to and including the first space, so "alpha beta gamma" becomes "beta
     * gamma". With no space it drops the first character, and an empty string throws.
     */
    private String shrinkRightPart(String rightSide) {
        String result;
        int firstWhitespaceOccurrence = rightSide.indexOf(' ');
        if (firstWhitespaceOccurrence == -1) {
            result = rightSide.substring(1);
        } else {
            result = rightSide.substring(firstWhitespaceOccurrence + 1);
        }
        return result;
    }
}

/*
 * Shows text cut to a set number of lines and ends it with an underlined, clickable label that
 * runs a caller-supplied action. setResizableText flattens line separators, sets the full text,
 * and waits for the next global layout to measure it. If the text wraps past the limit,
 * evaluateAndSpanShowMoreOption cuts it at the end of the last allowed line, and addClickableSpan
 * appends the prefix and label. When is_contained_in_view is set, the parent stays invisible while
 * measuring and is shown once the final text is laid out or truncation fails.
 */
package com.talsatra.baseclient.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.talsatra.baseclient.R;
import com.talsatra.common.utils.JavaUtils;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.ResourcesManager;

public class ShowMoreTextView extends TextView {

    private static final String TAG = "ShowMoreTextView";
    private static final String SHOW_MORE_PREFIX = "... ";
    private static final int DEFAULT_MAX_LINES = 3;
    /**
     * Holds the input whose layout pass is pending; it is cleared when that listener runs, or by a
     * repeated call with the same input.
     */
    private String mCurrentlyEvaluating = null;
    private boolean mContainedInView;
    /**
     * Lines kept before truncation; defaults to 3 when the attribute is absent.
     */
    private int mMaxLines;
    private String mShowMoreText = ResourcesManager.getString(R.string.more);
    /**
     * A color resource id rather than a color value; it is resolved on every draw of the span.
     */
    private int mSpanColor;
    private Runnable mClickAction;

    public ShowMoreTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttrs(context, attrs);
        // A transparent highlight hides the tint that tapping the clickable span would otherwise
        // paint behind the text.
        setHighlightColor(Color.TRANSPARENT);
    }

    private void loadAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ShowMoreTextView,
                0, 0);

        // Any exception is logged and the fields not yet read keep their prior values; the
        // TypedArray is recycled in every case.
        try {
            mMaxLines = a.getInt(R.styleable.ShowMoreTextView_max_lines_till_break, DEFAULT_MAX_LINES);
            mContainedInView = a.getBoolean(R.styleable.ShowMoreTextView_is_contained_in_view, false);
            mSpanColor = a.getResourceId(R.styleable.ShowMoreTextView_span_color, R.color.white);
            String showMoreText = a.getString(R.styleable.ShowMoreTextView_show_more_text);
            // Only a non-null attribute replaces the label loaded from resources.
            if (showMoreText != null) {
                mShowMoreText = showMoreText;
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to obtain attrs", e);
        } finally {
            a.recycle();
        }
    }

    public void setResizableText(String input, Runnable clickAction) {
        if (input != null) {
            // With separators turned into spaces, wrapping alone decides the line count, and later
            // offsets index into this same flattened string.
            input = input.replaceAll(System.lineSeparator(), " ");
        }
        // A second identical call while evaluation is pending clears the marker and schedules
        // nothing, so a third identical call would schedule again.
        if (JavaUtils.equals(mCurrentlyEvaluating, input)) {
            // We are already doing evaluation on the same input, so no real need to do it twice.
            mCurrentlyEvaluating = null;
            return;
        } else {
            mCurrentlyEvaluating = input;
        }
        mClickAction = clickAction;
        if (mContainedInView && getParent() != null) {
            // make view invisible.
            ((View) getParent()).setVisibility(View.INVISIBLE);
        }
        final String text = input;
        // The listener is registered before setText so it fires on the layout pass that measures
        // this text, and it removes itself so it runs once per call.
        getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        evaluateAndSpanShowMoreOption(text);
                        mCurrentlyEvaluating = null;
                    }
                });
        setText(input);
    }

    /**
     * Needs a completed layout, because getLayout is read whenever the line count exceeds
     * mMaxLines.
     */
    private void evaluateAndSpanShowMoreOption(String input) {
        int lineCount = getLineCount();

        Log.d(TAG, "evaluateAndSpanShowMoreOption: input text = " + input);
        Log.d(TAG, "evaluateAndSpanShowMoreOption: lineCount = " + lineCount + " for maxLines = " + mMaxLines);
        if (lineCount > mMaxLines) {
            String text;
            // Offset just past the last permitted line; e.g. with three allowed lines ending at
            // 40, 80 and 120, this is 120, and a four-character label gives "... " plus label
            // eight characters, so input[0,112) plus those eight fill exactly 120.
            int lineEndIndex = getLayout().getLineEnd(mMaxLines - 1);
            try {
                String stringToBreak = SHOW_MORE_PREFIX + mShowMoreText;
                text = input.subSequence(0, lineEndIndex - stringToBreak.length())
                        + stringToBreak;
                setMovementMethod(LinkMovementMethod.getInstance());
                addClickableSpan(text);
            } catch (Exception e) {
                Log.e(TAG, "Failed to create span for text " + input
                        + ". With lineEndIndex=" + lineEndIndex
                        + " and mMaxLines=" + mMaxLines
                        + " and lineCount=" + lineCount, e);
                if (mContainedInView && getParent() != null) {
                    // make view visible.
                    ((View) getParent()).setVisibility(View.VISIBLE);
                }
            }
        } else {
            // The text fits, so the flattened input is shown unchanged.
            setText(input);
            if (mContainedInView && getParent() != null) {
                // make view visible.
                ((View) getParent()).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Assumes text ends with mShowMoreText; only the label is clickable and underlined, not the
     * "... " prefix, e.g. length 120 with a four-character label spans 116 to 120.
     */
    private void addClickableSpan(String text) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);

        int indexOfShowMore = text.length() - mShowMoreText.length();

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Log.d(TAG, "On show more click");
                if (mClickAction != null) {
                    mClickAction.run();
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ResourcesManager.getColor(mSpanColor));
            }
        };

        spannableStringBuilder.setSpan(clickableSpan, indexOfShowMore, text.length(), 0);
        UnderlineSpan underlineSpan = new UnderlineSpan();
        spannableStringBuilder.setSpan(underlineSpan, indexOfShowMore, text.length(), 0);

        // The parent is revealed only after the spanned text has been laid out, so it first
        // appears already truncated.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (mContainedInView && getParent() != null) {
                    // make view visible.
                    ((View) getParent()).setVisibility(View.VISIBLE);
                }
            }
        });
        setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
    }

}

/*
 * Leading-margin span that draws a filled round bullet, in a set radius and color, beside the text
 * it covers. The layout asks getLeadingMargin how far to indent each line of the paragraph, then
 * calls drawLeadingMargin once per line, and only the line where the span begins gets painted.
 */
package com.talsatra.common.utils.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

public class BulletSpanRadius implements LeadingMarginSpan {

    /**
     * Distance in pixels between the bullet and the text.
     */
    private final int mGapWidth;

    /**
     * When true, drawing swaps in mColor and puts the paint's previous color back afterwards.
     */
    private final boolean mWantColor;
    private final int mColor;

    private Path mBulletPath = null;

    private final int mBulletRadius;

    public BulletSpanRadius(final int gapWidth, final int color, final int bulletRadius) {
        mGapWidth = gapWidth;
        mWantColor = true;
        mColor = color;
        mBulletRadius = bulletRadius;
    }

    @Override
    public int getLeadingMargin(final boolean first) {
        // Bullet diameter plus gap, the same for first and later lines; radius 4 and gap 10 give
        // an 18 px indent.
        return 2 * mBulletRadius + mGapWidth;
    }

    @Override
    public void drawLeadingMargin(final Canvas c, final Paint p, final int x, final int dir, final int top,
            final int baseline, final int bottom, final CharSequence text, final int start, final int end,
            final boolean first, final Layout layout) {
        // Wrapped lines share the span but start later, so only the opening line gets a bullet.
        if (((Spanned) text).getSpanStart(this) == start) {
            final Paint.Style style = p.getStyle();
            int oldcolor = 0;
            if (mWantColor) {
                oldcolor = p.getColor();
                p.setColor(mColor);
            }

            p.setStyle(Paint.Style.FILL);

            if (c.isHardwareAccelerated()) {
                // The path is built once per span, with this span's radius.
                if (mBulletPath == null) {
                    mBulletPath = new Path();
                    mBulletPath.addCircle(0.0f, 0.0f, mBulletRadius + 1.2f, Path.Direction.CW);
                }

                // save and restore undo the translate so later drawing on this canvas is not
                // shifted.
                c.save();
                c.translate(x + dir * (mBulletRadius + 1), (top + bottom) / 2.0f);
                c.drawPath(mBulletPath, p);
                c.restore();
            } else {
                c.drawCircle(x + dir * (mBulletRadius + 1), (top + bottom) / 2.0f, mBulletRadius, p);
            }

            if (mWantColor) {
                p.setColor(oldcolor);
            }

            p.setStyle(style);
        }
    }
}

/*
 * A ReplacementSpan that paints its text as a pill-shaped badge. getSize and draw both size it
 * through badgeWidth, so the width reserved in layout matches the width draw fills. The badge is
 * the font's height tall, from ascent to descent, and its round ends are half that height, so a
 * short text such as a single digit gets a full circle.
 */
package com.renvevex.lime.misc

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.style.ReplacementSpan

/**
 * Draws the spanned text in [textColor] on a rounded badge of [bgColor], as wide as the text
 * plus padding and never narrower than it is high.
 */
class CircularBackgroundSpan(private val bgColor: Int, private val textColor: Int) : ReplacementSpan() {

    /**
     * badgeWidth is truncated to Int here, while draw uses the unrounded Float; for example, 52.5
     * reserves 52 pixels.
     */
    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        return badgeWidth(paint, text, start, end).toInt()
    }

    override fun draw(
        canvas: Canvas, text: CharSequence, start: Int, end: Int,
        x: Float, top: Int, y: Int, bottom: Int, paint: Paint
    ) {
        val width = badgeWidth(paint, text, start, end)
        val height = paint.descent() - paint.ascent()
        val rect = RectF(x, y + paint.ascent(), x + width, y + paint.ascent() + height)
        // The Paint is shared with the rest of the text, so its color is saved here and restored
        // after drawing.
        val oldColor = paint.color
        paint.color = bgColor
        canvas.drawRoundRect(rect, height / 2, height / 2, paint)
        paint.color = textColor
        val textWidth = paint.measureText(text, start, end)
        // Centers the text in the badge. With height 25 and text 40 wide, the badge is 52.5 wide
        // and the text starts 6.25 in.
        canvas.drawText(text, start, end, x + (width - textWidth) / 2, y.toFloat(), paint)
        paint.color = oldColor
    }

    private fun badgeWidth(paint: Paint, text: CharSequence, start: Int, end: Int): Float {
        val height = paint.descent() - paint.ascent()
        // Adds half the line height as padding but never goes below the height. With ascent -20
        // and descent 5 (height 25), text 40 wide gives 52.5, and text 10 wide gives 22.5, which
        // is raised to 25.
        return maxOf(paint.measureText(text, start, end) + height / 2, height)
    }
}

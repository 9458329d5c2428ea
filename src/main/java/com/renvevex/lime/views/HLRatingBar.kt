/*
 * Builds a five-star rating row in code. During construction it creates five star images across
 * the width and adds two fixed labels beneath the first and last stars. Clicking a star looks up
 * that star's index, fills it and every star before it, and passes the index to selectionListener.
 * The listener must be assigned before any click.
 */
package com.renvevex.lime.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.color.MaterialColors
import com.renvevex.lime.R

class HLRatingBar(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs),
    View.OnClickListener {

    /**
     * Star views in left-to-right order; a star's position in this list is the rating reported, 0
     * to 4.
     */
    private val images = mutableListOf<AppCompatImageView>()
    /**
     * Must be set before the first star click, or reading it in sendRatingToServer throws
     * UninitializedPropertyAccessException.
     */
    lateinit var selectionListener: HLRatingBarSelectionListener

    init {
        setup()
    }

    interface HLRatingBarSelectionListener {
        fun onSelectionMade(rating: Int)
    }

    /**
     * Zero-based index of the highlighted star. Setting it redraws every star, e.g. 2 fills stars
     * 0, 1 and 2 and outlines 3 and 4.
     */
    var selectedPosition: Int = 0
        set(value) {
            field = value
            images.forEachIndexed { index, appCompatImageView ->
                if (index <= value) {
                    appCompatImageView.setImageResource(R.drawable.ic_survey_star_24)
                } else {
                    appCompatImageView.setImageResource(R.drawable.ic_survey_star_border_24)
                }
            }
        }

    private fun setup() {
        setupStars()
        setupLabels()
    }

    private fun setupStars() {
        (0..4).forEach { _ ->
            val view = AppCompatImageView(context)
            // Lets the wrap-content width follow the image's aspect ratio at the fixed star height
            // set below.
            view.adjustViewBounds = true
            view.setImageResource(R.drawable.ic_survey_star_border_24)
            view.id = View.generateViewId()
            view.setOnClickListener(this)
            images.add(view)
        }
        // All five ids already exist here, which matters because each middle star constrains to
        // the star after it as well as the one before.
        images.forEachIndexed { index, appCompatImageView ->
            val params = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                resources.getDimension(R.dimen.call_quality_star_height).toInt()
            )
            params.topToTop = LayoutParams.PARENT_ID
            params.horizontalBias = 0.5f
            // Star 0 anchors only to the parent's start and star 4 only to its end, while stars 1
            // to 3 sit between their neighbours, centred by the 0.5 bias.
            when (index) {
                0 -> {
                    params.startToStart = LayoutParams.PARENT_ID
                }
                4 -> {
                    params.endToEnd = LayoutParams.PARENT_ID
                }
                else -> {
                    params.startToEnd = images[index - 1].id
                    params.endToStart = images[index + 1].id
                }
            }
            appCompatImageView.layoutParams = params
            addView(appCompatImageView)
        }
    }

    private fun setupLabels() {
        val text1 = TextView(context)
        val text2 = TextView(context)
        text1.text = context.getString(R.string.call_quality_rating_poor)
        text2.text = context.getString(R.string.call_quality_rating_excellent)

        val params1 = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        // The first label goes under the first star, aligned to its start, and the second goes
        // under the last star, aligned to its end; both use the same inset.
        params1.startToStart = images.first().id
        params1.topToBottom = images.first().id
        params1.marginStart = resources.getDimension(R.dimen.call_quality_label_margin).toInt()

        val params2 = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        params2.endToEnd = images.last().id
        params2.topToBottom = images.last().id
        params2.marginEnd = resources.getDimension(R.dimen.call_quality_label_margin).toInt()

        text1.layoutParams = params1
        text2.layoutParams = params2

        // Resolved from the theme attribute on this view, so the label colour follows the current
        // theme.
        text1.setTextColor(MaterialColors.getColor(this, R.attr.colorOnSurface))
        text2.setTextColor(MaterialColors.getColor(this, R.attr.colorOnSurface))

        addView(text1)
        addView(text2)
    }

    /**
     * Returns the index of the star with this id, or -1 when no star has it.
     */
    private fun getViewLocationFromId(id: Int): Int {
        images.forEach {
            if (it.id == id) {
                return images.indexOf(it)
            }
        }
        return -1
    }

    override fun onClick(v: View?) {
        // A null view or a non-star view yields -1 and is ignored; tapping the third star sets and
        // reports 2.
        val rating = v?.let {
            getViewLocationFromId(it.id)
        } ?: -1
        if (rating != -1) {
            selectedPosition = rating
            sendRatingToServer(selectedPosition)
        }
    }

    /**
     * Only forwards the rating to selectionListener; nothing else is done here.
     */
    private fun sendRatingToServer(rating: Int) {
        selectionListener.onSelectionMade(rating)
    }
}

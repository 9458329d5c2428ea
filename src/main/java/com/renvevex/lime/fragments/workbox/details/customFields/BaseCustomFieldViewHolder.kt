/*
 * Shared base for the custom field rows: each concrete holder fills its views from a
 * CustomFieldListItem in bind, and can use getFieldTitle to build a title with a coloured
 * mandatory marker.
 */
package com.renvevex.lime.fragments.workbox.details.customFields

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View

import androidx.recyclerview.widget.RecyclerView

abstract class BaseCustomFieldViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    // Mandatory fields get a red asterisk appended to their title
    protected fun getFieldTitle(title: String, mandatory: Boolean): CharSequence {
        return if (mandatory) {
            // The span covers only the appended asterisk, so the title text keeps its normal
            // colour; for example, with the title "Name" (length 4) the span runs from index 4 to
            // 5.
            SpannableString(title + "*").apply {
                setSpan(
                    ForegroundColorSpan(Color.RED),
                    title.length,
                    title.length + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
        } else {
            title
        }
    }

    abstract fun bind(field: CustomFieldListItem)
}

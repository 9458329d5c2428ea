/*
 * Base for screens hosted by ContainerActivity, letting them set the action bar title and leave by
 * popping the back stack, or by finishing the activity when nothing is stacked.
 */
package com.renvevex.lime.controllers.container

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

/**
 * A fragment to be displayed within a [ContainerActivity].
 * */
abstract class ContainerChildFragment : Fragment() {

    protected fun setupTitle(title: String, subtitle: CharSequence? = null) {
        (activity as? AppCompatActivity)?.supportActionBar?.title = title
        (activity as? AppCompatActivity)?.supportActionBar?.subtitle = subtitle
    }

    fun exitFragment() {
        if (requireActivity().supportFragmentManager.backStackEntryCount == 0)
            requireActivity().finish()
        else requireActivity().supportFragmentManager.popBackStack()
    }
}

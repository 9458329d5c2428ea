/*
 * Shows favorite contacts in a paged list and swaps in a no_favorites placeholder when there are
 * none. The placeholder view is looked up after the base class builds its views. After each list
 * update, the placeholder and the swipe-refresh layout are toggled so that exactly one of them is
 * visible.
 */
package com.renvevex.lime.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.paging.PagedList
import com.renvevex.lime.R
import com.renvevex.lime.contactdata.FavoriteDataViewModel
import com.renvevex.lime.contactdata.FavoriteDataViewModelFactory
import com.renvevex.lime.contactdata.UiCallable

class FavoritesCollectionFragment : ContactCollectionFragment() {

    override val viewModel: FavoriteDataViewModel by viewModels {
        FavoriteDataViewModelFactory(0)
    }

    /**
     * This is set in onViewCreated and must exist before the first data callback.
     */
    private lateinit var noFavoritesView: View
    /* ------- Life cycle methods ------- */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        noFavoritesView = view.findViewById(R.id.no_favorites)
    }



    override fun onContactsDataChanged(briefContacts: PagedList<UiCallable>?) {
        mDataAdapter?.submitList(briefContacts) {
            if (resetPosition) {
                mRecyclerView.scrollToPosition(0)
                resetPosition = false
            }
            // The count is read after the commit; a null adapter counts as 0, so the placeholder
            // shows.
            val count = mDataAdapter?.itemCount ?: 0
            if (count == 0) {
                noFavoritesView.visibility = View.VISIBLE
                swipeRefreshLayout.visibility = View.GONE
            } else {
                noFavoritesView.visibility = View.GONE
                swipeRefreshLayout.visibility = if (count > 0) View.VISIBLE else View.GONE
            }
        }
    }

}

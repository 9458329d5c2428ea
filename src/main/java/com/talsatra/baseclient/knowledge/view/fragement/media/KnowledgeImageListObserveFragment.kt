/*
 * Shows a list of knowledge images full screen in a swipeable ViewPager, starting at a chosen
 * index. newInstance stores the list and the start index in the arguments bundle, and the
 * delegated properties read them back when the view is built. KnowledgeMediaPagerAdapter turns
 * each entry into a page. The pager is attached with no transformer, the start page is set after a
 * post, and only then is the fade transformer turned on. On back, if the base class does not
 * handle it, the toolbar goes back from black to the normal action bar colour.
 */
package com.talsatra.baseclient.knowledge.view.fragement.media

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.talsatra.baseclient.R
import com.talsatra.baseclient.activities.base.fragments.BaseActionBarFragment
import com.talsatra.baseclient.utils.animation.FadePageTransformer
import com.talsatra.baseclient.utils.extension.BundleExtractorDelegate
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB
import com.talsatra.common.utils.ResourcesManager

class KnowledgeImageListObserveFragment : BaseActionBarFragment() {
    companion object {
        fun newInstance(images: List<KnowledgeBaseEntityDB>, position: Int): KnowledgeImageListObserveFragment {
            val bundle = Bundle()
            @Suppress("UNCHECKED_CAST")
            bundle.putParcelableArrayList(ARG_IMAGES_LIST, images as ArrayList<KnowledgeBaseEntityDB>)
            bundle.putInt(ARG_INITIAL_POS, position)
            val fragment = KnowledgeImageListObserveFragment()
            fragment.arguments = bundle
            return fragment
        }

        private const val ARG_IMAGES_LIST = "ARG_IMAGES_LIST"
        private const val ARG_INITIAL_POS = "ARG_INITIAL_POS"
    }

    // Reads the argument from the fragment bundle, failing if it holds another type
    private val images by BundleExtractorDelegate<Fragment, List<KnowledgeBaseEntityDB>> { thisRef ->
        val value = thisRef.arguments?.get(ARG_IMAGES_LIST)
        // A missing argument (null) passes this check and reaches the cast below, which fails on
        // null.
        if (value != null && value !is List<*>) {
            throw ClassCastException("Property $ARG_IMAGES_LIST has different class type")
        }
        @Suppress("UNCHECKED_CAST")
        value as List<KnowledgeBaseEntityDB>
    }

    private val initialPosition by BundleExtractorDelegate<Fragment, Int> { thisRef ->
        val value = thisRef.arguments?.get(ARG_INITIAL_POS)
        if (value != null && value !is Int) {
            throw ClassCastException("Property $ARG_INITIAL_POS has different class type")
        }
        value as Int
    }

    private lateinit var viewPager: ViewPager

    private lateinit var adapter: KnowledgeMediaPagerAdapter

    override fun getAnalyticsCategory(): String {
        return "Knowledge Image Full View"
    }

    override fun getActionBarTitle(): String = ""

    override fun getActionBarMenuID(): Int = 0

    override fun getActionBarBackgroundColor(): Int = ResourcesManager.getColor(R.color.black)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_main_observe, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewPager = view.findViewById(R.id.pager)
        adapter = KnowledgeMediaPagerAdapter(childFragmentManager, images)

        initViewPager(initialPosition, adapter)
    }

    private fun initViewPager(initialPosition: Int, adapter: PagerAdapter) {
        // The pager is attached with no transformer so that switching to the start page does not
        // run the fade.
        viewPager.setPageTransformer(false, null)
        viewPager.adapter = adapter
        // The post defers the jump until the pager has been laid out. setCurrentItem uses false so
        // there is no smooth scroll, and the fade transformer is attached only after the start
        // page is shown.
        viewPager.post {
            viewPager.setCurrentItem(initialPosition, false)
            viewPager.setPageTransformer(true, FadePageTransformer())
        }
    }

    override fun onBackPressed(): Boolean {
        return super.onBackPressed().apply {
            // The toolbar is reset only when super returns false. The result of super is returned
            // unchanged.
            if (!this) {
                setNormalColorOfToolbar()
            }
        }
    }

    private fun setNormalColorOfToolbar() {
        setupColorOfActionBar(mToolBar, ResourcesManager.getColor(R.color.action_bar))
    }
}

/*
 * Shows the recent-contacts Compose screen inside a view-based fragment by inflating a layout,
 * finding its ComposeView and rendering RecentContactsScreen under LimeTheme.
 */
package com.renvevex.lime.fragments.recent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.renvevex.lime.R
import com.renvevex.lime.theme.LimeTheme

class RecentContactsFragment : Fragment() {
    /**
     * Scoped to this fragment, so the same view model outlives view recreation and configuration
     * changes.
     */
    private val viewModel: RecentContactsViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.recent_contacts_fragment, container, false)
        val composeView = view.findViewById<ComposeView>(R.id.compose_view)
        // Ties disposal to the view's lifecycle, not the fragment's, so a fragment kept on the
        // back stack drops its composition along with its view.
        composeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        composeView.setContent {
            LimeTheme {
                RecentContactsScreen(viewModel)
            }
        }
        return view
    }
}

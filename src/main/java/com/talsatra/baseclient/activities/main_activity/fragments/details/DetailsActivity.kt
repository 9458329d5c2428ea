/*
 * Hosts one knowledge screen chosen by a DetailsWorkingMode carried in the launch intent. The
 * companion helpers build that intent with the mode and its extras. On first creation, onCreate
 * maps the mode to a fragment in fragments_container, or finishes when no fragment results. The
 * inner navigation manager handles toolbar back and procedure navigation by replacing fragments on
 * the back stack. It also receives the pause, resume and activity results that the activity
 * forwards. In share mode, a delivered call-ended event closes the screen.
 */
package com.talsatra.baseclient.activities.main_activity.fragments.details

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.talsatra.baseclient.R
import com.talsatra.baseclient.activities.base.IFragmentActivity
import com.talsatra.baseclient.activities.base.ToolbarActivity
import com.talsatra.baseclient.activities.base.fragments.BaseLoaderListFragment
import com.talsatra.baseclient.activities.base.fragments.IOnBackPressedListener
import com.talsatra.baseclient.activities.base.fragments.ToolbarBaseLoaderListFragment
import com.talsatra.baseclient.activities.main_activity.FragmentNavigationManager
import com.talsatra.baseclient.knowledge.view.fragement.ToolbarKnowledgeFolderFragment
import com.talsatra.baseclient.knowledge.view.fragement.attach.ToolbarAttachKnowledgeRootFragment
import com.talsatra.baseclient.knowledge.view.fragement.procedure.KnowledgeProcedureFragment
import com.talsatra.baseclient.knowledge.view.fragement.procedure.ToolbarKnowledgeProcedureFragment
import com.talsatra.baseclient.knowledge.view.fragement.procedure.steps.ProcedureStepsContainerFragment
import com.talsatra.baseclient.knowledge.view.fragement.procedure.steps.ToolbarProcedureStepsContainerFragment
import com.talsatra.common.bus.events.call.HLCallEndedEvent
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeCustomFieldsEntityDB
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeFolderEntityDB
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepEntityDB
import com.talsatra.common.utils.KnowledgeUtil
import java.util.Collections
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

class DetailsActivity : ToolbarActivity(), IFragmentActivity {

    /**
     * Assigned in onCreate before any forwarding method can run; onActivityResult, onPause and
     * onPostResume all dereference it.
     */
    private lateinit var fragmentNavigationManager: DetailsFragmentNavigationManager

    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.d("onCreate")
        intent?.run {
            // Only a true extra forces night mode; false or absent keeps the default. It is
            // applied before super.onCreate and setContentView, so the layout inflates under it.
            if (getBooleanExtra(ARG_FORCE_DARK_MODE, false)) {
                delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
            }
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple)

        // Built on every creation, including recreation, because the manager is not restored with
        // the fragments.
        fragmentNavigationManager = DetailsFragmentNavigationManager(supportFragmentManager, this)
        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a duplicate in the container.
        if (savedInstanceState == null) {
            setupFragment()
        }
    }

    private fun setupFragment() {
        val fragment: Fragment? = getFragment()
        // A missing or unrecognised mode yields null, and the activity closes without showing
        // anything.
        if (fragment == null) {
            finish()
        } else {
            // Add the fragment
            supportFragmentManager
                    .beginTransaction()
                    .add(R.id.fragments_container, fragment)
                    .commit()
        }
    }

    private fun getFragment(): Fragment? {
        // Enum constants keep their identity through serialization, so === matches; a null mode
        // falls through to else.
        val mode = intent.getSerializableExtra(ARG_WORKING_MODE)
        return when {

            mode === DetailsWorkingMode.KNOWLEDGE_FOLDER_DETAILS -> {
                // Requires ARG_KNOWLEDGE_ITEM to hold a folder; the cast is to a non-null type, so
                // an absent extra fails here.
                KnowledgeFolderDetailsFragment.newInstance(intent.getParcelableExtra(ARG_KNOWLEDGE_ITEM) as KnowledgeFolderEntityDB)
            }

            mode === DetailsWorkingMode.KNOWLEDGE_ITEM_DETAILS -> {
                KnowledgeItemDetailsFragment.newInstance(intent.getParcelableExtra(ARG_KNOWLEDGE_ITEM) as KnowledgeCustomFieldsEntityDB,
                        intent.getBooleanExtra(ARG_KNOWLEDGE_ITEM_SHARING_BACKWARD_NAVIGATION,false),
                        intent.getBooleanExtra(ARG_KNOWLEDGE_ITEM_FORWARDING_ENABLED, false))
            }
            mode === DetailsWorkingMode.SHARE_KNOWLEDGE -> {
                // Share and quick modes build the same root fragment. Share allows HQIMAGE and
                // PDF, while quick passes only HQIMAGE plus KnowledgeUtil's quick extension list.
                ToolbarAttachKnowledgeRootFragment.newInstance(Collections.emptyList(), false, getString(R.string.knowledge), true, 0, arrayOf("HQIMAGE", "PDF"), false, intent.getStringExtra(ARG_KNOWLEDGE_SELECTION_MODE))
            }
            mode === DetailsWorkingMode.QUICK_KNOWLEDGE -> {
                ToolbarAttachKnowledgeRootFragment.newInstance(Collections.emptyList(), false, getString(R.string.knowledge), true, 0, arrayOf("HQIMAGE"), false, KnowledgeUtil.QUICK_KNOWLEDGE_ALLOWED_EXTENSIONS, intent.getStringExtra(ARG_KNOWLEDGE_SELECTION_MODE))
            }
            mode === DetailsWorkingMode.KNOWLEDGE_PROCEDURE -> {
                ToolbarKnowledgeProcedureFragment.newInstance(intent.getParcelableExtra(ARG_KNOWLEDGE_ITEM) as KnowledgeProcedureEntityDB, false, true)
            }
            mode === DetailsWorkingMode.KNOWLEDGE_FOLDER -> {
                // The highlight id falls back to -1 when absent, the same default
                // createKnowledgeFolderIntent writes.
                ToolbarKnowledgeFolderFragment.newInstance(intent.getParcelableExtra(ARG_KNOWLEDGE_ITEM) as KnowledgeFolderEntityDB, false, intent.getIntExtra(ARG_KNOWLEDGE_ITEM_ID, -1))
            }
            else -> null
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The base handling runs first; the result then reaches the navigation manager's current
        // fragment, and is dropped if there is none.
        fragmentNavigationManager.getCurrentFragment()?.onActivityResult(requestCode, resultCode, data)
    }

    private fun shouldCloseOnCallEnd(): Boolean {
        // Only SHARE_KNOWLEDGE closes on call end; quick knowledge, though also launched as a new
        // task, stays open.
        return intent.getSerializableExtra(ARG_WORKING_MODE) === DetailsWorkingMode.SHARE_KNOWLEDGE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onHLCallEnded(event: HLCallEndedEvent) {
        if (shouldCloseOnCallEnd()) {
            Timber.d("onHLCallEnded. Exit upon call ended: $event")
            finish()
        }
    }

    inner class DetailsFragmentNavigationManager(fragmentManager: FragmentManager, private val activity: DetailsActivity)
        : FragmentNavigationManager(fragmentManager, R.id.fragments_container) {
        override fun onActionBarBackPressed() {
            Timber.d("onActionBarBackPressed")
            // Checks the activity's back stack. Example: folder opens procedure (one entry); back
            // pops to the folder, and a second back finishes the activity.
            if (supportFragmentManager.backStackEntryCount > 0) {
                popBackStackImmediate()
            } else {
                activity.finish()
            }
        }

        override fun openKnowledgeProcedureFragment(caller: Fragment, knowledgeBaseEntityDB: KnowledgeBaseEntityDB?, backwardNavigation: Boolean, forwardingEnabled : Boolean) {

            // Search state is captured and dismissed only when leaving one of the list fragment
            // types; other callers navigate directly.
            if (caller is BaseLoaderListFragment<*>
                    || caller is ToolbarBaseLoaderListFragment<*>) {
                captureSearchQueryIfRelevant(caller)
                dismissSearchAndRestoreTabsIfRelevant(caller)
            }

            // The entity must be a procedure or null; another subtype fails the cast. The
            // back-stack tag differs for backward navigation so that entry can be told apart from
            // a normal procedure entry.
            replaceFragmentAndAddToBackStack(caller,
                    true,
                    ToolbarKnowledgeProcedureFragment.newInstance(
                            knowledgeBaseEntityDB as KnowledgeProcedureEntityDB?,
                            backwardNavigation,
                            forwardingEnabled),
                    if (backwardNavigation) "knowledge_backward_navigation" else KnowledgeProcedureFragment.TAG)
        }

        override fun onProcedureStepsClicked(caller: Fragment, knowledgeProcedureEntityDB: KnowledgeProcedureEntityDB?, step: KnowledgeProcedureStepEntityDB?) {

            // Opens the steps container positioned at the given step, pushing it on the back stack
            // so back returns to the procedure.
            replaceFragmentAndAddToBackStack(caller,
                    true,
                    ToolbarProcedureStepsContainerFragment.newInstance(knowledgeProcedureEntityDB, step),
                    ProcedureStepsContainerFragment.TAG)
        }
    }

    override fun onPause() {
        super.onPause()
        // Lifecycle is mirrored to the navigation manager; resume is reported from onPostResume,
        // after the base resume work completes.
        fragmentNavigationManager.onActivityPause()
    }

    override fun onPostResume() {
        super.onPostResume()
        fragmentNavigationManager.onActivityResume()
    }


    override fun onBackPressed() {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.fragments_container)
        when {
            // The visible fragment gets first refusal: returning true consumes the press, while
            // false or a non-listener fragment falls back to default back handling.
            currentFragment is IOnBackPressedListener -> if (!currentFragment.onBackPressed()) {
                super.onBackPressed()
            }
            else -> super.onBackPressed()
        }
    }

    override fun clearService() {
        // Nothing to close
    }

    override fun getFragmentNavigationManager(): FragmentNavigationManager {
        return fragmentNavigationManager
    }

    override fun onFinishByDialog() {
        // Nothing to do
    }

    companion object {

        /**
         * Used by startKnowledgeItemDetails, which starts through the fragment so the result
         * returns to that fragment.
         */
        const val REQUEST_KNOWLEDGE_DETAILS = 305
        /**
         * All keys are private, so only the companion helpers can build intents this activity
         * understands.
         */
        private const val ARG_FORCE_DARK_MODE = "ARG_FORCE_DARK_MODE"
        private const val ARG_KNOWLEDGE_SELECTION_MODE = "arg_knowledge_selection_mode"

        private const val ARG_WORKING_MODE = "arg_working_mode"
        private const val ARG_KNOWLEDGE_ITEM = "arg_knowledge_item"
        private const val ARG_KNOWLEDGE_ITEM_ID = "arg_knowledge_item_id"
        private const val ARG_KNOWLEDGE_ITEM_SHARING_BACKWARD_NAVIGATION = "arg_knowledge_item_sharing_backward_navigation"
        private const val ARG_KNOWLEDGE_ITEM_FORWARDING_ENABLED = "arg_knowledge_item_forwarding_enabled"

        fun startKnowledgeFolderDetails(context: Context, knowledgeFolder: KnowledgeFolderEntityDB) {
            context.startActivity(createIntent(context, DetailsWorkingMode.KNOWLEDGE_FOLDER_DETAILS).putExtra(ARG_KNOWLEDGE_ITEM, knowledgeFolder))
        }


        /**
         * The only starter that expects a result; the two booleans are read back in getFragment
         * for KNOWLEDGE_ITEM_DETAILS.
         */
        fun startKnowledgeItemDetails(fragment: Fragment, knowledgeItem: KnowledgeCustomFieldsEntityDB, sharingBackwardNavigation: Boolean, forwardingEnabled: Boolean) {
            val context = fragment.requireContext()
            context.run {
                fragment.startActivityForResult(createIntent(this, DetailsWorkingMode.KNOWLEDGE_ITEM_DETAILS)
                        .putExtra(ARG_KNOWLEDGE_ITEM, knowledgeItem)
                        .putExtra(ARG_KNOWLEDGE_ITEM_SHARING_BACKWARD_NAVIGATION, sharingBackwardNavigation)
                        .putExtra(ARG_KNOWLEDGE_ITEM_FORWARDING_ENABLED, forwardingEnabled),
                        REQUEST_KNOWLEDGE_DETAILS)
            }
        }

        /**
         * Share and quick launches force dark mode and add FLAG_ACTIVITY_NEW_TASK, which lets them
         * start from a non-activity context.
         */
        fun startShareKnowledge(context: Context, selectionMode: String) {
            context.run {
                startActivity(createIntent(this, DetailsWorkingMode.SHARE_KNOWLEDGE)
                        .putExtra(ARG_FORCE_DARK_MODE, true)
                        .putExtra(ARG_KNOWLEDGE_SELECTION_MODE, selectionMode)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
        fun startQuickKnowledgeOverlay(context: Context, selectionMode: String) {
            context.run {
                startActivity(createIntent(this, DetailsWorkingMode.QUICK_KNOWLEDGE)
                        .putExtra(ARG_FORCE_DARK_MODE, true)
                        .putExtra(ARG_KNOWLEDGE_SELECTION_MODE, selectionMode)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }

        /**
         * Returns the intent unstarted, so the caller chooses how to launch it.
         */
        fun createKnowledgeProcedureIntent(context: Context, procedure: KnowledgeProcedureEntityDB): Intent {
            return createIntent(context, DetailsWorkingMode.KNOWLEDGE_PROCEDURE)
                    .putExtra(ARG_KNOWLEDGE_ITEM, procedure)
        }

        /**
         * A highlightItemId of -1 is the default when no item is given.
         */
        fun createKnowledgeFolderIntent(context: Context, folder: KnowledgeFolderEntityDB, highlightItemId: Int = -1): Intent {
            return createIntent(context, DetailsWorkingMode.KNOWLEDGE_FOLDER).putExtra(ARG_KNOWLEDGE_ITEM, folder).putExtra(ARG_KNOWLEDGE_ITEM_ID, highlightItemId)
        }

        /**
         * Every intent carries the working mode, which getFragment and shouldCloseOnCallEnd read
         * back as a Serializable.
         */
        private fun createIntent(context: Context, mode: DetailsWorkingMode): Intent =
                Intent(context, DetailsActivity::class.java)
                        .putExtra(ARG_WORKING_MODE, mode)
    }
}

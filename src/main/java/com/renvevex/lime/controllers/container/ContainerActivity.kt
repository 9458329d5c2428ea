/*
 * Hosts one screen at a time in a single container activity. The companion factories build intents
 * whose extras name a FragmentType by ordinal, plus that screen's arguments, and initFragment
 * reads them back to construct the matching ContainerChildFragment. onCreate builds the first
 * fragment only when there is no saved state, and finishes the activity if the intent names no
 * screen. Later intents arriving through onNewIntent replace the shown fragment, pushing onto the
 * back stack unless the caller opts out or the same workbox display is reopened. The extra keys
 * written by the factories and read in initFragment must stay in step.
 */
package com.renvevex.lime.controllers.container

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.fragment.app.Fragment
import com.talsatra.baseclient.utils.extension.extractParcelableArrayList
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB
import com.renvevex.lime.R
import com.renvevex.lime.controllers.ClientActivity
import com.renvevex.lime.fragments.workbox.details.WorkboxDetailsFragment
import com.renvevex.lime.fragments.workbox.history.HistoryWorkboxListFragment
import com.renvevex.lime.fragments.workbox.select.SelectWorkboxFragment
import com.renvevex.lime.fragments.workbox.workbox.WorkboxDisplayFragment
import com.renvevex.lime.fragments.workbox.workbox.participants.WorkboxParticipantsFragment
import com.renvevex.lime.fragments.workbox.workbox.participants.add.InviteWorkboxParticipantFragment
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent
import com.renvevex.lime.hlsdk.core.android_util.setupSystemBarsInsets
import timber.log.Timber

class ContainerActivity : ClientActivity() {

    companion object {
        /**
         * Read only in onNewIntent, where it defaults to true when absent; none of the factories
         * here set it, so callers add it themselves to replace the current fragment without
         * leaving a back stack entry.
         */
        const val ARG_ADD_TO_BACK_STACK = "add_to_back_stack"

        fun createWorkboxesHistoryIntent(context: Context): Intent {
            return createIntent(context, FragmentType.WORKBOXES_HISTORY)
        }

        fun createWorkboxDetailsIntent(context: Context, workboxId: Int): Intent {
            return createIntent(context, FragmentType.WORKBOX_DETAILS)
                .putExtra("workbox_id", workboxId)
        }

        fun createCloseWorkboxRequestIntent(context: Context, workboxId: Int): Intent {
            return createIntent(context, FragmentType.WORKBOX_DETAILS)
                .putExtra("workbox_id", workboxId)
                .putExtra("close_workbox", true)
        }

        fun createWorkboxDisplayIntent(context: Context, workboxId: Int): Intent {
            return createIntent(context, FragmentType.WORKBOX_DISPLAY)
                .putExtra("workbox_id", workboxId)
        }

        fun createWorkboxJoinCallIntent(context: Context, workboxId: Int): Intent {
            return createIntent(context, FragmentType.WORKBOX_DISPLAY)
                .putExtra("workbox_id", workboxId)
                .putExtra("join_call", true)
        }

        fun createProcedureStartWorkboxDisplayIntent(
            context: Context, workboxId: Int, procedureUuid: String?
        ): Intent {
            return createIntent(context, FragmentType.WORKBOX_DISPLAY)
                .putExtra("workbox_id", workboxId)
                .putExtra("start_procedure_uuid", procedureUuid)
        }

        fun createWorkboxKnowledgeShareDisplayIntent(
            context: Context, workboxId: Int, knowledge: ArrayList<KnowledgeBaseEntityDB>
        ): Intent {
            return createIntent(context, FragmentType.WORKBOX_DISPLAY)
                .putExtra("workbox_id", workboxId)
                .putExtra("knowledge_to_share", knowledge)
        }

        fun createPostCallWorkboxDisplayIntent(
            context: Context, workboxId: Int, promptClose: Boolean, callId: String
        ): Intent {
            return createIntent(context, FragmentType.WORKBOX_DISPLAY)
                .putExtra("workbox_id", workboxId)
                .putExtra("prompt_close", promptClose)
                .putExtra("call_id", callId)
        }

        fun createWorkboxParticipantsIntent(context: Context, workboxId: Int): Intent {
            return createIntent(context, FragmentType.WORKBOX_PARTICIPANTS)
                .putExtra("workbox_id", workboxId)
        }

        fun createInviteWorkboxParticipantsIntent(
            context: Context, workboxId: Int, initialTab: Int
        ): Intent {
            // Unlike the other factories, this one uses arg_-prefixed keys, which the
            // INVITE_WORKBOX_PARTICIPANTS branch of initFragment reads; a missing tab falls back
            // to 0.
            return createIntent(context, FragmentType.INVITE_WORKBOX_PARTICIPANTS)
                .putExtra("arg_workbox_id", workboxId)
                .putExtra("arg_initial_tab", initialTab)
        }

        fun createSelectWorkboxForProceduresShareIntent(
            context: Context, procedures: ArrayList<KnowledgeProcedureEntityDB>
        ): Intent {
            return createIntent(context, FragmentType.SELECT_WORKBOX_FOR_SHARING)
                .putExtra("procedures_to_share", procedures)
        }

        fun createSelectWorkboxForKnowledgeShareIntent(
            context: Context, knowledge: ArrayList<KnowledgeBaseEntityDB>
        ): Intent {
            return createIntent(context, FragmentType.SELECT_WORKBOX_FOR_SHARING)
                .putExtra("knowledge_to_share", knowledge)
        }

        fun createSelectParticipantsForResultIntent(context: Context): Intent {
            return createIntent(context, FragmentType.SELECT_PARTICIPANTS_FOR_RESULT)
        }

        /**
         * Stores the enum ordinal under the enum class's fully qualified name, so reordering or
         * inserting FragmentType constants would map intents that were already built to a
         * different screen.
         */
        private fun createIntent(context: Context, fragment: FragmentType): Intent {
            return Intent(context, ContainerActivity::class.java)
                .putExtra(FragmentType::class.java.name, fragment.ordinal)
        }
    }

    /**
     * Ordinal positions are the value carried in intents, e.g. WORKBOX_DISPLAY travels as 2.
     */
    enum class FragmentType {
        WORKBOXES_HISTORY,
        WORKBOX_DETAILS,
        WORKBOX_DISPLAY,
        WORKBOX_PARTICIPANTS,
        INVITE_WORKBOX_PARTICIPANTS,
        SELECT_WORKBOX_FOR_SHARING,
        SELECT_PARTICIPANTS_FOR_RESULT
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        setupBasicActionBar(R.string.app_name)

        // On recreation the fragment manager restores the shown fragment itself; building it again
        // would replace the restored one with a fresh instance.
        if (savedInstanceState == null) setupFragment()

        setupSystemBarsInsets(findViewById(R.id.container_toolbar), findViewById(R.id.fragments_container))
    }


    private fun setupFragment() {
        val fragment = initFragment(intent)
        // An intent without a FragmentType leaves nothing to show, so the activity closes; the
        // first fragment is never put on the back stack, so pressing back from it leaves the
        // activity.
        if (fragment == null) finish()
        else startFragment(fragment, false)
    }

    private fun initFragment(intent: Intent): ContainerChildFragment? {
        // A missing extra yields -1, which maps to null and reaches the null branch below.
        return when (intent.getIntExtra(FragmentType::class.java.name, -1).let {
            if (it == -1) null else FragmentType.values()[it]
        }) {
            FragmentType.WORKBOXES_HISTORY -> HistoryWorkboxListFragment()
            FragmentType.WORKBOX_DETAILS -> {
                // workbox_id defaults to -1 when absent; close_workbox is set only by
                // createCloseWorkboxRequestIntent.
                WorkboxDetailsFragment.newInstance(
                    intent.getIntExtra("workbox_id", -1),
                    intent.getBooleanExtra("close_workbox", false)
                )
            }

            FragmentType.WORKBOX_DISPLAY -> {
                // Each optional extra falls back to a default: false for flags, null for strings,
                // and a null knowledge list when knowledge_to_share is absent. This lets one
                // fragment type serve the display, join-call, procedure-start, knowledge-share and
                // post-call factories.
                WorkboxDisplayFragment.newInstance(
                    intent.getIntExtra("workbox_id", -1),
                    intent.getBooleanExtra("prompt_close", false),
                    intent.getStringExtra("call_id"),
                    intent.getStringExtra("start_procedure_uuid"),
                    intent.extras?.extractParcelableArrayList(
                        "knowledge_to_share", KnowledgeBaseEntityDB::class.java
                    ),
                    intent.getBooleanExtra("join_call", false)
                )
            }

            FragmentType.WORKBOX_PARTICIPANTS -> {
                WorkboxParticipantsFragment
                    .newInstance(intent.getIntExtra("workbox_id", -1))
            }

            FragmentType.INVITE_WORKBOX_PARTICIPANTS -> {
                InviteWorkboxParticipantFragment.newInstance(
                    intent.getIntExtra("arg_workbox_id", -1),
                    intent.getIntExtra("arg_initial_tab", 0)
                )
            }

            FragmentType.SELECT_WORKBOX_FOR_SHARING -> {
                // Both lists fall back to empty, so the fragment receives whichever of procedures
                // or knowledge the factory supplied and an empty list for the other.
                SelectWorkboxFragment.newInstance(
                    intent.extras?.extractParcelableArrayList(
                        "procedures_to_share", KnowledgeProcedureEntityDB::class.java
                    ) ?: ArrayList(),
                    intent.extras?.extractParcelableArrayList(
                        "knowledge_to_share", KnowledgeBaseEntityDB::class.java
                    ) ?: ArrayList(),
                )
            }
            // Takes no intent extras.
            FragmentType.SELECT_PARTICIPANTS_FOR_RESULT ->
                InviteWorkboxParticipantFragment.newInstanceForResult()
            // Reached when the type extra is missing; both callers treat null as nothing to show.
            null -> null
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Timber.d("OnNewIntent: ${intent.extras}")

        // Intents that name no screen are ignored here, whereas onCreate finishes the activity in
        // that case.
        val fragment = initFragment(intent)
        if (fragment == null) return
        // Both the caller's flag and shouldAddToBackStack must allow the push. For example, with
        // ARG_ADD_TO_BACK_STACK absent, a display for workbox 5 arriving over a display for
        // workbox 7 pushes an entry, while arriving over workbox 5 replaces it in place.
        startFragment(fragment, intent.getBooleanExtra(ARG_ADD_TO_BACK_STACK, true) &&
                shouldAddToBackStack(getCurrentFragment(), fragment))
    }

    private fun shouldAddToBackStack(
        oldFragment: Fragment?, newFragment: Fragment
    ) : Boolean {
        // Returns false only when both the current and new fragments are WorkboxDisplayFragment
        // for the same workboxId, so reopening the same workbox leaves no duplicate to back out
        // through. Any other pair, including a null current fragment, returns true.
        return (newFragment !is WorkboxDisplayFragment ||
                oldFragment !is WorkboxDisplayFragment ||
                oldFragment.workboxId != newFragment.workboxId)
    }

    private fun getCurrentFragment(): Fragment? =
        supportFragmentManager.findFragmentById(R.id.fragments_container)

    /**
     * replace removes whatever occupies fragments_container; with a back stack entry, back
     * restores the old fragment, otherwise the old fragment is discarded.
     */
    private fun startFragment(fragment: Fragment, addToBackStack: Boolean) {
        val ft = supportFragmentManager.beginTransaction()
        ft.replace(R.id.fragments_container, fragment)
        if (addToBackStack) ft.addToBackStack(null)
        ft.commit()
    }

    /**
     * Only logs the event; nothing in this activity reacts to a user refresh.
     */
    override fun onUserRefreshed(event: RefreshUserEvent) {
        Timber.d("onUserRefreshed: $event")
    }

    /**
     * The toolbar up arrow is routed through the back dispatcher, so it behaves exactly like the
     * system back action.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            onBackPressedDispatcher.onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }
}

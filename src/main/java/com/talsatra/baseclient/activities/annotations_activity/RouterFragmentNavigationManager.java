/*
 * Swaps fragments in the annotations activity's container to show PDFs, ticket tasks and knowledge
 * procedures, building on FragmentNavigationManager's replace and back-stack helpers. Procedure
 * screens go onto the back stack under a name, so back navigation can leave them. Once that stack
 * is empty, the action bar back button finishes the host activity instead. The activity reference
 * is held only for that finish call.
 */
package com.talsatra.baseclient.activities.annotations_activity;

import android.app.Activity;

import androidx.annotation.IdRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.annotations_activity.overlay.fragment.ticket_task.steps_list.TicketTaskStepsListFragment;
import com.talsatra.baseclient.activities.base.fragments.BaseLoaderListFragment;
import com.talsatra.baseclient.activities.base.fragments.ToolbarBaseLoaderListFragment;
import com.talsatra.baseclient.activities.main_activity.FragmentNavigationManager;
import com.talsatra.baseclient.activities.main_activity.fragments.base.WebViewFragment;
import com.talsatra.baseclient.activities.main_activity.fragments.details.TicketTaskDetailsFragment;
import com.talsatra.baseclient.knowledge.view.fragement.attach.ToolbarAttachKnowledgeRootFragment;
import com.talsatra.baseclient.knowledge.view.fragement.procedure.ToolbarKnowledgeProcedureFragment;
import com.talsatra.baseclient.knowledge.view.fragement.procedure.steps.ProcedureStepsContainerFragment;
import com.talsatra.baseclient.knowledge.view.fragement.procedure.steps.ToolbarProcedureStepsContainerFragment;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepEntityDB;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask;
import com.talsatra.common.quickBlox.messages.BaseChatMessageSendRequest;

import java.util.ArrayList;
import java.util.Collections;

public class RouterFragmentNavigationManager extends FragmentNavigationManager {
    private final Activity activity;

    protected RouterFragmentNavigationManager(FragmentManager fm, @IdRes int containerId
            , Activity activity) {
        super(fm, containerId);
        this.activity = activity;
    }

    public void openPdf(String title, String pdfPath) {
        // A null path is ignored without opening anything, so callers need not check it first.
        if (pdfPath == null) return;

        WebViewFragment fragment = WebViewFragment.newInstance(title, "TermsOfUseScreen", pdfPath);
        replaceFragment(fragment);
    }

    public void openTicketTaskStepsList(TicketTask ticketTask) {
        Fragment fragment = TicketTaskStepsListFragment.newInstance(ticketTask);
        replaceFragment(fragment);
    }

    public void openTicketTaskDetails(TicketTask ticketTask) {
        replaceFragment(TicketTaskDetailsFragment.newInstance(ticketTask));
    }

    @Override
    public void onAttachKnowledgeItemsClicked(Fragment fragment) {
        replaceFragment(ToolbarAttachKnowledgeRootFragment.newInstance(Collections.emptyList(), false,
                null,  true, R.id.forward));
    }

    @Override
    protected void openKnowledgeProcedureFragment(Fragment fragment, KnowledgeBaseEntityDB procedure
            , boolean showStepsImmediately, boolean autoPlayNextStepMedia) {
        // Only list fragments carry a search state, so the query is captured and the search is
        // dismissed before leaving them, while other callers go straight to the replace.
        if (fragment instanceof BaseLoaderListFragment || fragment instanceof ToolbarBaseLoaderListFragment) {
            captureSearchQueryIfRelevant(fragment);
            dismissSearchAndRestoreTabsIfRelevant(fragment);
        }
        // The cast requires procedure to be a KnowledgeProcedureEntityDB and throws
        // ClassCastException for any other KnowledgeBaseEntityDB. The back-stack name is
        // "knowledge_backward_navigation" when steps open at once and the fragment's TAG
        // otherwise, so the entry is named by how the procedure was opened.
        replaceFragmentAndAddToBackStack(fragment, true,
                ToolbarKnowledgeProcedureFragment.newInstance((KnowledgeProcedureEntityDB) procedure, showStepsImmediately, autoPlayNextStepMedia),
                showStepsImmediately ? "knowledge_backward_navigation" :
                ToolbarKnowledgeProcedureFragment.TAG);
    }

    @Override
    public void onProcedureStepsClicked(Fragment fragment, KnowledgeProcedureEntityDB procedure, KnowledgeProcedureStepEntityDB internalSelectedProcedureStep) {
        // Pushes the steps container with the chosen step under
        // ProcedureStepsContainerFragment.TAG, so back pops it and shows what was there before.
        replaceFragmentAndAddToBackStack(fragment,
                true, ToolbarProcedureStepsContainerFragment.newInstance(procedure, internalSelectedProcedureStep),
                ProcedureStepsContainerFragment.TAG);
    }

    @Override
    public void onActionBarBackPressed() {
        // With entries on the stack, the parent handles back by popping. With none, for example on
        // the first screen, the activity is finished and the annotations screen closes.
        if (mFragmentManager.getBackStackEntryCount() > 0) {
            super.onActionBarBackPressed();
        } else {
            activity.finish();
        }
    }

    public void onSelectTicketToShareProcedure(ArrayList<KnowledgeProcedureEntityDB> procedures) {
    }

    public void onSendMessageToForward(int ticketId, BaseChatMessageSendRequest.AbsChatMessageSendRequestBatch batch) {
    }
}

/*
 * Pager adapter for the toolbar steps screen: it builds a ToolbarProcedureStepFragment for the
 * step at each position and passes the procedure name as the page title.
 */
package com.talsatra.baseclient.knowledge.view.fragement.procedure.steps;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepEntityDB;

public class ToolbarStepsContainerPagerAdapter extends StepsContainerPagerAdapter {

    ToolbarStepsContainerPagerAdapter(FragmentManager fm, KnowledgeProcedureEntityDB procedure) {
        super(fm, procedure);
    }

    @Override
    public Fragment getItem(int position) {
        // The pager position indexes the procedure's step list directly, so page order follows the
        // list order.
        KnowledgeProcedureStepEntityDB procedureStep = mProcedure.getProcedureSteps().get(position);
        return ToolbarProcedureStepFragment.newInstance(procedureStep, mProcedure.getName());
    }
}

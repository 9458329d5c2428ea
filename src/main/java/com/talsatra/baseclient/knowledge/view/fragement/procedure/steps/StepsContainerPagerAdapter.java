/*
 * Supplies the ViewPager with one ProcedureStepFragment per procedure step, in list order, each
 * titled with the procedure's name.
 */
package com.talsatra.baseclient.knowledge.view.fragement.procedure.steps;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB;

public class StepsContainerPagerAdapter extends FragmentStatePagerAdapter {

    protected KnowledgeProcedureEntityDB mProcedure;

    StepsContainerPagerAdapter(FragmentManager fm, @NonNull KnowledgeProcedureEntityDB procedureEntityDB){
        super(fm);
        mProcedure = procedureEntityDB;
    }

    @Override
    public Fragment getItem(int position) {
        // Position indexes the step list directly; getCount keeps positions within 0 to size − 1,
        // and the state adapter saves and restores pages that leave the screen.
        return ProcedureStepFragment.newInstance(mProcedure.getProcedureSteps().get(position), mProcedure.getName());
    }

    @Override
    public int getCount() {
        return mProcedure.getProcedureSteps().size();
    }
}

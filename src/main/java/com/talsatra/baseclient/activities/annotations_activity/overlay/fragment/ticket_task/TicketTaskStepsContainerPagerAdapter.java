/*
 * Supplies a ViewPager with one TicketTaskStepFragment per step of a ticket task. Each page is
 * built from the task's sorted step list, its procedure state, its task uuid and its step name
 * map. Every time a page is fetched, whether new or reused, instantiateItem applies that step's
 * current editable flag to it. When no task is set, the page count is 0.
 */
package com.talsatra.baseclient.activities.annotations_activity.overlay.fragment.ticket_task;

import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask;

public class TicketTaskStepsContainerPagerAdapter extends FragmentStatePagerAdapter {

    private TicketTask mTicketTask;

    public TicketTaskStepsContainerPagerAdapter(FragmentManager fm, TicketTask ticketTask) {
        super(fm);

        mTicketTask = ticketTask;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Only the last position gets true for the final-step flag. For example, with 4 steps,
        // position 3 gets true and positions 0 to 2 get false.
        return TicketTaskStepFragment.newInstance(mTicketTask.sortStepsAndReturn().get(position), mTicketTask.getProcedureState(), position == getCount() - 1, mTicketTask.getTaskUuid(), mTicketTask.getStepsNameIdMap());
    }

    public TicketTaskStepFragment getStepFragmentAt(ViewPager viewPager, int position) {
        // This returns the fragment the pager already holds for the position, or creates one
        // through getItem. It therefore also applies the current editable flag.
        return (TicketTaskStepFragment) instantiateItem(viewPager, position);
    }

    // instantiating new fragment with data and setting editable state for current step
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TicketTaskStepFragment result = (TicketTaskStepFragment) super.instantiateItem(container, position);
        // This runs for both reused and newly created fragments, so the editable state follows the
        // task each time the page is fetched.
        result.setStepEditable(mTicketTask.isStepByPositionEditable(position));
        return result;
    }

    @Override
    public int getCount() {
        // getItem has no null check of its own. It is only reached when this count is above zero.
        return mTicketTask == null ? 0 : mTicketTask.sortStepsAndReturn().size();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        // saved state is intentionally ignored
    }
}

/*
 * Supplies one ScaleImageFragment per chat message to a ViewPager. When a ticket is given, getItem
 * uses the factory that takes the ticket and the video and edit flags; otherwise it uses the
 * factory that takes an error text and the curtain flag. Every item is cast to ImageChatMessage.
 * updateDataSet swaps in a new list sorted by send time, and getItemPosition maps each live
 * fragment to its message's new index, so after a data change pages are kept, moved or dropped.
 */
package com.talsatra.baseclient.observemedia;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.main_activity.fragments.chat.ScaleImageFragment;
import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.talsatra.common.quickBlox.messages.AbsChatMessage;
import com.talsatra.common.quickBlox.messages.image.ImageChatMessage;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.ResourcesManager;

import java.util.ArrayList;
import java.util.Collections;

class MediaCollectionPagerAdapter extends FragmentStatePagerAdapter {
    private static final String		TAG = "MediaCollectionPager";

    private ArrayList<AbsChatMessage> mChatMessages;
    private Ticket mTicket;
    private boolean mShouldManageVideoController;
    private boolean mShouldEnableEdit;
    private boolean mIsInternalMessage;
    private boolean mShouldShowImageCurtains;


    /**
     * This constructor leaves the list null, so updateDataSet must be called before the pager asks
     * for getCount.
     */
    MediaCollectionPagerAdapter(FragmentManager fm, Ticket ticket, boolean shouldManageVideoController, boolean shouldEnableEdit,
                                boolean isInternalMessage, boolean shouldShowImageCurtains) {
        super(fm);
        mTicket = ticket;
        mShouldManageVideoController = shouldManageVideoController;
        mShouldEnableEdit = shouldEnableEdit;
        mIsInternalMessage = isInternalMessage;
        mShouldShowImageCurtains = shouldShowImageCurtains;
    }

    /**
     * Unlike updateDataSet, this list is not sorted, and with no ticket getItem always takes the
     * second factory.
     */
    MediaCollectionPagerAdapter(FragmentManager fm, ArrayList<AbsChatMessage> chatMessages, boolean shouldShowImageCurtains) {
        super(fm);
        mChatMessages =chatMessages;
        mShouldShowImageCurtains = shouldShowImageCurtains;
    }

    public void updateDataSet(ArrayList<AbsChatMessage> newImageChatMessages) {
        // The list is kept by reference and sorted in place, so the caller's list is reordered as
        // well.
        mChatMessages = newImageChatMessages;
        sortMessages();
    }

    @Override
    public Fragment getItem(int pos) {

        Log.d(TAG, "getItem: position = " + pos);
        if (mTicket != null) {
            return ScaleImageFragment.newInstance(mTicket, mShouldManageVideoController, mShouldEnableEdit,
                    (ImageChatMessage) mChatMessages.get(pos), mIsInternalMessage);
        }

        // The failure text is a format resource given the lowercased image string as its one
        // argument.
        return ScaleImageFragment.newInstance((ImageChatMessage) mChatMessages.get(pos),
                ResourcesManager.getString(R.string.knowledge_item_open_failed,
                        new Object[]{ResourcesManager.getString(R.string.image).toLowerCase()}),
                mShouldShowImageCurtains);
    }

    @Override
    public int getCount() {
        return mChatMessages.size();
    }

    @Override
    public int getItemPosition(Object object) {
        if (object instanceof ScaleImageFragment) {
            ImageChatMessage imageMessage = (((ScaleImageFragment) object).getMessage());
            int index = mChatMessages.indexOf(imageMessage);
            // Example: a message that moved from index 3 to 1 after a sort returns 1; one no
            // longer in the list falls through to POSITION_NONE, so the pager destroys its
            // fragment.
            if (index >= 0) {
                return index;
            }

            Log.d(TAG, "getItemPosition: image deleted");
        }

        return PagerAdapter.POSITION_NONE;
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public ArrayList<AbsChatMessage> getDataSet(){
        return mChatMessages;
    }

    private void sortMessages() {
        // Orders messages by ascending send time, e.g. send times 200 then 100 compare as 1, so
        // 100 comes first; Collections.sort is stable, so equal send times keep their order.
        Collections.sort(mChatMessages, (o1, o2) -> {
            if (o1.getSendTime() == o2.getSendTime()) {
                return 0;
            }
            return o1.getSendTime() > o2.getSendTime() ? 1 : -1;
        });
    }
}

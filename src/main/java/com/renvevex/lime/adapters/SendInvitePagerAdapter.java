/*
 * Builds the tabs of an invite screen in a ViewPager2. Outside a call only the send-invite tab
 * exists. In a call a contacts tab comes first, followed by a directory tab and a send-invite tab
 * depending on two flags. The constants 10 to 12 serve as stable item ids. getItemId, containsItem
 * and getPositionFromId map between these ids and positions, and createFragment uses
 * getPositionFromId to choose a fragment. The flags are fixed when the adapter is built, so
 * changing the tabs needs a new adapter. The constructor first removes every fragment the
 * activity's fragment manager currently holds.
 */
package com.renvevex.lime.adapters;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.renvevex.lime.fragments.EnterpriseDirectoryCollectionFragment;
import com.renvevex.lime.fragments.SendIndirectInviteFragment;
import com.renvevex.lime.fragments.TeamContactCollectionFragment;

public class SendInvitePagerAdapter extends FragmentStateAdapter {

    /**
     * These are item ids, not positions, and they must differ from each other.
     */
    public static final int CONTACTS_TAB = 10;
    public static final int DIRECTORY_TAB = 11;
    public static final int SEND_INVITE_TAB = 12;

    private final boolean isInCall, canInviteContact, isShowingDirectory;

    public SendInvitePagerAdapter(@NonNull FragmentActivity fa,
                                  boolean isInCall, boolean isShowingDirectory, boolean canInviteContact) {
        super(fa);
        this.isInCall = isInCall;
        this.isShowingDirectory = isShowingDirectory;
        this.canInviteContact = canInviteContact;
        
        // Remove previously attached fragments
        FragmentManager fm = fa.getSupportFragmentManager();
        for (Fragment f : fm.getFragments()) {
            // commit() schedules each removal as its own transaction, and it runs later on the
            // main thread rather than before the constructor returns.
            fm.beginTransaction().remove(f).commit();
        }
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", 2);

        // Outside a call, SEND_INVITE_TAB and CONTACTS_TAB both map to position 0. Testing
        // SEND_INVITE_TAB first is what makes that position the invite tab.
        if (position == getPositionFromId(SEND_INVITE_TAB)) {
            return SendIndirectInviteFragment.newInstance(isInCall);
        } else if (position == getPositionFromId(CONTACTS_TAB)) {
            TeamContactCollectionFragment teamContactCollectionFragment = new TeamContactCollectionFragment();
            bundle.putBoolean("ARG_SHOW_FAVORITES", false);
            teamContactCollectionFragment.setArguments(bundle);
            return teamContactCollectionFragment;
        } else if (position == getPositionFromId(DIRECTORY_TAB)) {
            EnterpriseDirectoryCollectionFragment enterpriseDirectoryCollectionFragment = new EnterpriseDirectoryCollectionFragment();
            bundle.putBoolean("ARG_SHOW_FAVORITES", false);
            enterpriseDirectoryCollectionFragment.setArguments(bundle);
            return enterpriseDirectoryCollectionFragment;
        } else {
            // Reached only by a position that matches no tab's computed position.
            return SendIndirectInviteFragment.newInstance(isInCall);
        }
    }

    @Override
    public int getItemCount() {
        // For example, in a call with both the directory and invite flags set the count is 3. In a
        // call with neither set it is 1, just contacts. Outside a call it is always 1.
        int count = !isInCall ? 1 : 1 + (isShowingDirectory ? 1 : 0) + (canInviteContact ? 1 : 0);
        return count;
    }

    @Override
    public long getItemId(int position) {
        if (!isInCall) return SEND_INVITE_TAB;

        if (position == 0) {
            return CONTACTS_TAB;
        } else if (position == 1) {
            if (isShowingDirectory) {
                return DIRECTORY_TAB;
            } else {
                return SEND_INVITE_TAB;
            }
        } else {
            return SEND_INVITE_TAB;
        }
    }

    @Override
    public boolean containsItem(long itemId) {
        // Must agree with getItemId so that FragmentStateAdapter keeps fragments only for ids that
        // are still shown.
        if (!isInCall) return itemId == SEND_INVITE_TAB;
        if (itemId == SEND_INVITE_TAB) return canInviteContact;
        if (itemId == DIRECTORY_TAB) return isShowingDirectory;
        return itemId == CONTACTS_TAB;
    }

    /**
     * DIRECTORY_TAB always maps to 1 and CONTACTS_TAB to 0, even when that tab is not shown.
     * SEND_INVITE_TAB maps to 0 outside a call, 1 without the directory, and 2 with it.
     */
    public int getPositionFromId(int tab) {
        switch (tab) {
            case SEND_INVITE_TAB:
                return !isInCall ? 0 :
                        !isShowingDirectory ? 1 : 2;
            case DIRECTORY_TAB:
                return 1;
            case CONTACTS_TAB:
            default:
                return 0;
        }
    }

}

/*
 * Supplies ViewPager2 fragments from an ordered list of Page values that starts as contacts and
 * calls. Messaging, workbox and knowledge pages are inserted and removed at runtime. Each insert
 * position follows the previousPage chain of the Page enum, so pages keep the enum's relative
 * order whatever order they are added in. Every change reports its exact position to the adapter.
 * Item ids are page hash codes, which lets FragmentStateAdapter keep or drop fragments as pages
 * shift.
 */
package com.renvevex.lime.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.talsatra.baseclient.activities.main_activity.fragments.main_ticket_screen.MainKnowledgeFragment;
import com.renvevex.lime.fragments.ContactsContainerFragment;
import com.renvevex.lime.fragments.RecentSessionChatsCollectionFragment;
import com.renvevex.lime.fragments.recent.RecentContactsFragment;
import com.renvevex.lime.fragments.workbox.active.ActiveWorkboxListFragment;

import java.util.ArrayList;
import java.util.List;

public class ContactCollectionPagerAdapter extends FragmentStateAdapter {
    /**
     * Double-brace initialization builds the starting list as CONTACTS at 0 and CALLS at 1.
     */
    private final List<Page> pages = new ArrayList<Page>() {{
        add(Page.CONTACTS);
        add(Page.CALLS);
    }};

    public ContactCollectionPagerAdapter(@NonNull FragmentActivity fa) {
        super(fa);
    }

    public void addMessaging() {
        addPage(Page.MESSAGES);
    }

    public void removeMessaging() {
        removePage(Page.MESSAGES);
    }

    private void addPage(Page page) {
        // Adding a page that is already shown does nothing, so the list never holds duplicates.
        if(!hasPage(page)) {
            int desiredPagePosition = getDesiredPagePosition(page);
            pages.add(desiredPagePosition, page);
            notifyItemInserted(desiredPagePosition);
        }
    }

    /**
     * Walks back along previousPage until it finds a page that is present and inserts right after
     * it. With [CONTACTS, CALLS], adding KNOWLEDGE skips the absent MESSAGES, finds CALLS at 1 and
     * returns 2. Adding WORK_BOXES finds CONTACTS at 0 and returns 1. Reaching CONTACTS, whose
     * previousPage is null, yields 0.
     */
    private int getDesiredPagePosition(Page page) {
        if(page.previousPage == null) return 0;
        int prevPosition = pages.indexOf(page.previousPage);

        if(prevPosition >= 0) {
            return prevPosition + 1;
        } else {
            return getDesiredPagePosition(page.previousPage);
        }
    }

    /**
     * Removing a page that is not shown is ignored and sends no notification.
     */
    private void removePage(Page page) {
        int position = pages.indexOf(page);
        if(position >= 0) {
            pages.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void addTalsatra() {
        addPage(Page.WORK_BOXES);
        addPage(Page.KNOWLEDGE);
    }

    public void removeTalsatra() {
        removePage(Page.KNOWLEDGE);
        removePage(Page.WORK_BOXES);
    }

    public boolean hasPage(Page page) {
        if (page == null) return false;
        return pages.contains(page);
    }

    public Page getPageByPosition(int position) {
        // Returns null for an out-of-range position instead of throwing.
        return (position < 0 || position >= pages.size()) ? null : pages.get(position);
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    @Override
    public long getItemId(int position) {
        // getItemId and containsItem must both use the page's hashCode so that ids and lookups
        // agree.
        return pages.get(position).hashCode();
    }

    @Override
    public boolean containsItem(long itemId) {
        for(Page page : pages) {
            if(page.hashCode() == itemId) return true;
        }
        return false;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment fragment;
        // The default branch is reached only by CALLS, the one Page without its own case.
        switch (pages.get(position)) {
            case CONTACTS:
                fragment = new ContactsContainerFragment();
                break;
            case MESSAGES:
                fragment = new RecentSessionChatsCollectionFragment();
                break;
            case WORK_BOXES:
                fragment = new ActiveWorkboxListFragment();
                break;
            case KNOWLEDGE:
                fragment = new MainKnowledgeFragment();
                break;
            default:
                fragment = new RecentContactsFragment();
                break;
        }
        return fragment;
    }

    public int getPositionByPage(Page page) {
        // Returns -1 when the page is not shown, and so do the position getters below.
        return pages.indexOf(page);
    }

    public int getWorkboxesPosition() {
        return getPositionByPage(Page.WORK_BOXES);
    }

    public int getKnowledgePosition() {
        return getPositionByPage(Page.KNOWLEDGE);
    }

    public int getContactsPosition() {
        return getPositionByPage(Page.CONTACTS);
    }

    public int getCallsPosition() {
        return getPositionByPage(Page.CALLS);
    }

    public int getMessagesPosition() { return getPositionByPage(Page.MESSAGES); }

    /**
     * The previousPage links fix the display order as CONTACTS, WORK_BOXES, CALLS, MESSAGES,
     * KNOWLEDGE. Each constant names the one declared before it.
     */
    public enum Page {
        CONTACTS(null),
        WORK_BOXES(Page.CONTACTS),
        CALLS(Page.WORK_BOXES),
        MESSAGES(Page.CALLS),
        KNOWLEDGE(Page.MESSAGES);

        public final Page previousPage;

        Page(Page previousPage) {
            this.previousPage = previousPage;
        }
    }
}

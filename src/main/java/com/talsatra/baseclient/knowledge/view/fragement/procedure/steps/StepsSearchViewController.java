/*
 * Tracks search state for the procedure step pages: the step fragment on screen, the last search
 * text and index, and whether search mode is on. The container sets the current fragment as pages
 * change. Closing search clears the text, sets the index to -1, leaves search mode and posts a
 * reset SearchRunnable on the main thread.
 */
package com.talsatra.baseclient.knowledge.view.fragement.procedure.steps;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.talsatra.baseclient.activities.base.fragments.chat.interfaces.IChatSearchContainer;
import com.talsatra.common.utils.Log;

public class StepsSearchViewController implements IChatSearchContainer {

    private static final String TAG = "StepsSearchViewController";
    private final Activity mActivity;
    /**
     * Bound to the main looper, so posted runnables run on the UI thread whatever thread posts
     * them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ProcedureStepFragment mCurrentStepFragment;
    private String mLastSearchText;
    /**
     * Set to -1 when search is closed.
     */
    private int mLastSearchedIndex;
    private boolean mInSearchMode;

    public StepsSearchViewController(Activity activity){
        mActivity = activity;
    }

    /**
     * Called from the container whenever the selected page changes.
     */
    public void setProcedureStepFragment(ProcedureStepFragment newProcedureFragment){
        Log.d(TAG, "set new step fragment: " + newProcedureFragment);
        mCurrentStepFragment = newProcedureFragment;
    }

    private void onSearchShown()
    {
        Log.d(TAG, "onSearchViewShown");
        mInSearchMode = true;
    }

    private void onSearchClosed()
    {
        Log.d(TAG, "onSearchViewClosed");
        mLastSearchedIndex = -1;
        mLastSearchText = null;
        mInSearchMode = false;
        resetSearchableContainer();
    }

    private void resetSearchableContainer()
    {
        // All pending posts are dropped first, so no queued search runs after the reset.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(new SearchRunnable(null));
    }

    @Override
    public void setLastSearchText(String searchText) {
        mLastSearchText = searchText;
    }

    @Override
    public void setLastSearchIndex(int searchIndex) {
        mLastSearchedIndex = searchIndex;
    }

    /**
     * Carries the search string to run; resets pass null.
     */
    private class SearchRunnable implements Runnable
    {
        private final String mSearchString;

        public SearchRunnable(String searchString)
        {
            mSearchString = searchString;
        }

        @Override
        public void run()
        {

        }
    }
}

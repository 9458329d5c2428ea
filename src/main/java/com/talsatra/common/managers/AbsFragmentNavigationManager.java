package com.talsatra.common.managers;

import android.app.Activity;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talsatra.common.utils.Log;

import java.util.LinkedList;
import java.util.List;

/**
 * Abstract class, able to manage fragments in container.
 * Holds pending fragment transactions in queue, if Activity has been pause.
 * These transactions will be executed, when activity resumed
 */
public abstract class AbsFragmentNavigationManager {

    private static final String LOG_TAG = "AbsFragmentNavigationManager";

    private int mContainerID;
    protected FragmentManager mFragmentManager;
    /**
     * Starts true, so calls made before the first onActivityPause run at once.
     */
    private boolean mIsResumed = true;
    /**
     * Calls made while paused, replayed in arrival order on resume.
     */
    private List<AbsPendingTransaction> mPendingTransactions;

    /**
     * Creates instance of Fragment manager
     *
     * @param fragmentManager - instance of FragmentManager, that is used to interact with fragments
     * @param containerId     - id of the container, where fragments will be placed
     */
    protected AbsFragmentNavigationManager(final FragmentManager fragmentManager,
                                           final int containerId) {
        this.mFragmentManager = fragmentManager;
        this.mContainerID = containerId;
        this.mPendingTransactions = new LinkedList<>();
    }

    /**
     * Should be called in Activities onResume() method
     */
    public void onActivityResume() {
        Log.d(LOG_TAG, "onActivityResume() ");
        // Set before replaying, so replayed calls run instead of queuing themselves again into the
        // list being iterated.
        this.mIsResumed = true;
        executePendingTransactions();
        // Replayed calls whose caller is no longer added are dropped, not kept for later.
        this.mPendingTransactions.clear();
    }

    /**
     * Should be called in Activities onPause() method
     */
    public void onActivityPause() {
        Log.d(LOG_TAG, "onActivityPause() ");
        this.mIsResumed = false;
    }

    /**
     * Clears pending transaction queue
     */
    public void clear() {
        Log.d(LOG_TAG, "clear() ");
        // Discards queued calls without running them.
        this.mPendingTransactions.clear();
    }

    /**
     * Executes all pending transactions
     */
    protected void executeTransactionsNow() {
        // Runs commits already made on the FragmentManager synchronously. It does not touch the
        // pending queue.
        this.mFragmentManager.executePendingTransactions();
    }

    /**
     * Executes all pending transactions
     */
    private void executePendingTransactions() {
        Log.d(LOG_TAG, "executePendingTransactions() List size: " + mPendingTransactions.size());
        for (AbsPendingTransaction transaction : this.mPendingTransactions) {
            transaction.execute();
        }
    }

    /**
     * Replaces fragment with another fragment
     * Both, called and new fragments has to be in one activity
     *
     * @param fragmentManager - FragmentManager used to replace fragment
     * @param calledFragment  - called fragment
     * @param newFragment     - fragment to laod
     */
    public void replaceFragmentAndAddToBackStack(final FragmentManager fragmentManager,
                                                 final Fragment calledFragment,
                                                 final Fragment newFragment) {
        // Uses the default container given at construction.
        replaceFragmentAndAddToBackStack(fragmentManager, calledFragment, newFragment, this.mContainerID);
    }

    /**
     * Replaces fragment with another fragment into the specified container
     * Both, called and new fragments has to be in one activity
     *
     * @param fragmentManager - FragmentManager used to replace fragment
     * @param calledFragment  - called fragment
     * @param newFragment     - fragment to laod
     * @param containerId     - id of container, where new fragment should be replaced
     */
    public void replaceFragmentAndAddToBackStack(final FragmentManager fragmentManager,
                                                 final Fragment calledFragment,
                                                 final Fragment newFragment,
                                                 final int containerId) {
        replaceFragment(fragmentManager, calledFragment, newFragment, containerId, true);
    }

    /**
     * Replaces fragment with another fragment
     * Both, called and new fragments has to be in one activity
     *
     * @param fragmentManager - FragmentManager used to replace fragment
     * @param calledFragment  - called fragment
     * @param newFragment     - fragment to laod
     * @param addToBackStack  - indicates if transaction should be added to back stack
     */
    public void replaceFragment(final FragmentManager fragmentManager,
                                final Fragment calledFragment,
                                final Fragment newFragment,
                                final boolean addToBackStack) {
        replaceFragment(fragmentManager, calledFragment, newFragment, this.mContainerID, addToBackStack);
    }

    /**
     * Replaces fragment with another fragment into the specified container
     * Both, called and new fragments has to be in one activity
     *
     * @param fragmentManager - FragmentManager used to replace fragment
     * @param calledFragment  - called fragment
     * @param newFragment     - fragment to laod
     * @param containerId     - id of container, where new fragment should be replaced
     * @param addToBackStack  - indicates if transaction should be added to back stack
     */
    public void replaceFragment(final FragmentManager fragmentManager,
                                final Fragment calledFragment,
                                final Fragment newFragment,
                                final int containerId,
                                final boolean addToBackStack) {
        // This overload never queues. While paused, or when the caller is detached, the call is
        // dropped.
        if (this.mIsResumed && calledFragment.isAdded()) {
            // The new fragment's simple class name becomes its tag.
            String backStackName = newFragment.getClass().getSimpleName();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(containerId, newFragment, backStackName);
            if (addToBackStack) {
                // The entry has no name, so it can only be popped by position.
                ft.addToBackStack(null);
            }
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Replaces fragment with another fragment and adds created transaction to the backstack
     *
     * @param calledFragment          - called fragment
     * @param calledFromAddedFragment - indicates if this method is called from Added fragment.
     *                                If it true, additional {@code calledFragment} isAdded() check will be performed
     *                                If called fragment is not added, no transaction will be executed
     * @param newFragment             - new Fragment, which replaces given fragment
     * @param name                    - name under which transaction will be added to the back stack
     */
    public void replaceFragmentAndAddToBackStack(final Fragment calledFragment,
                                                 final boolean calledFromAddedFragment,
                                                 final Fragment newFragment,
                                                 final String name) {
        // Container 0 means the default container.
        replaceFragmentAndAddToBackStack(calledFragment, calledFromAddedFragment, newFragment, name, 0);
    }

    /**
     * Replaces fragment with another fragment and adds created transaction to the backstack
     *
     * @param calledFragment          - called fragment
     * @param calledFromAddedFragment - indicates if this method is called from Added fragment.
     *                                If it true, additional {@code calledFragment} isAdded() check will be performed
     *                                If called fragment is not added, no transaction will be executed
     * @param newFragment             - new Fragment, which replaces given fragment
     * @param name                    - name under which transaction will be added to the back stack
     * @param container               - id of container, 0 for the default container
     */
    public void replaceFragmentAndAddToBackStack(final Fragment calledFragment,
                                                 final boolean calledFromAddedFragment,
                                                 final Fragment newFragment, final String name, int container) {
        if (this.mIsResumed) {
            // When calledFromAddedFragment is false, the caller is not checked and may be
            // detached.
            if (!calledFromAddedFragment || calledFragment.isAdded()) {
                FragmentTransaction ft = this.mFragmentManager.beginTransaction().replace(container == 0 ? mContainerID : container, newFragment);
                // No enter or exit animation.
                ft.setCustomAnimations(0, 0);
                // An empty or null name falls back to the new fragment's simple class name, which
                // popBackStackInclusive can later target.
                ft.addToBackStack(TextUtils.isEmpty(name) ? newFragment.getClass().getSimpleName() : name);
                ft.commitAllowingStateLoss();
            }
        } else {
            Log.d(LOG_TAG, "replaceFragmentAndAddToBackStack() activity paused, adding transaction to queue");
            // Caller, fragment, name, flag and container are queued for the replay.
            PendingReplaceTransaction pending = new PendingReplaceTransaction(calledFragment, newFragment, name, true, calledFromAddedFragment);
            pending.mContainer = container;
            this.mPendingTransactions.add(pending);
        }
    }

    /**
     * Replaces fragment with another fragment without animation
     *
     * @param calledFragment - called fragment
     * @param newFragment    - new Fragment, which replaces given fragment
     */
    public void replaceFragment(final Fragment calledFragment,
                                final Fragment newFragment) {
        // Resource 0 for both means no animation.
        replaceFragment(calledFragment, newFragment, 0, 0);
    }

    /**
     * Replaces fragment with another fragment
     *
     * @param calledFragment - called fragment
     * @param newFragment    - new Fragment, which replaces given fragment
     */
    protected void replaceFragment(final Fragment calledFragment,
                                   final Fragment newFragment,
                                   final int enterAn, final int exitAn) {
        // Keeps the existing back stack.
        replaceFragment(calledFragment, newFragment, enterAn, exitAn, false);
    }

    /**
     * Replaces fragment with the specified animation
     *
     * @param calledFragment - source fragment
     * @param newFragment    - fragment, that will be loaded
     * @param enterAnim      - enter animation
     * @param exitAnim       - exit animation
     * @param clearStack     - indicates if the whole back stack should be popped first
     */
    protected void replaceFragment(final Fragment calledFragment,
                                   final Fragment newFragment,
                                   final int enterAnim, final int exitAnim, final boolean clearStack) {
        Log.d(LOG_TAG, "replaceFragment() ");
        if (this.mIsResumed) {
            if (calledFragment.isAdded()) {
                if (clearStack) {
                    // A null name with INCLUSIVE pops every entry at once, so the new fragment
                    // starts with an empty back stack.
                    this.mFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                FragmentTransaction ft = this.mFragmentManager.beginTransaction();
                ft.setCustomAnimations(enterAnim, exitAnim);
                // Not added to the back stack. Tagged with the new fragment's simple class name.
                ft.replace(this.mContainerID, newFragment, newFragment.getClass().getSimpleName());
                ft.commitAllowingStateLoss();
            }

        } else {
            Log.d(LOG_TAG, "replaceFragment() activity paused, adding transaction to queue");
            // Animations are not queued, so the replay runs without animation.
            this.mPendingTransactions.add(new PendingReplaceTransaction(calledFragment, newFragment, clearStack));
        }
    }

    /**
     * Loads fragment using FragmentTransaction and commits it as
     * soon as possible.
     *
     * @param activity - Activity, nothing is loaded if it is finishing
     * @param fragment - Fragment, which should be loaded
     */
    public void replaceFragment(final Activity activity, final Fragment fragment) {
        Log.d(LOG_TAG, "replaceFragment() ");
        // Does nothing for a finishing activity, and never queues, even while paused.
        if (!activity.isFinishing()) {
            this.mFragmentManager.beginTransaction().replace(this.mContainerID, fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Loads fragment using FragmentTransaction and commits it as
     * soon as possible.
     *
     * @param fragment - Fragment, which should be loaded
     */
    public void replaceFragment(final Fragment fragment) {
        Log.d(LOG_TAG, "replaceFragment() ");
        // Commits even while paused, allowing state loss.
        this.mFragmentManager.beginTransaction().replace(this.mContainerID, fragment).commitAllowingStateLoss();
    }

    /**
     * Loads fragment using FragmentTransaction and commits it as
     * soon as possible.
     *
     * @param activity - Activity, nothing is loaded if it is finishing
     * @param fragment - Fragment, which should be loaded
     * @param name     - tag under which fragment should be added to container
     */
    protected void replaceFragment(final Activity activity, final Fragment fragment,
                                   final String name) {
        Log.d(LOG_TAG, "replaceFragment() ");
        if (!activity.isFinishing()) {
            this.mFragmentManager.beginTransaction().replace(this.mContainerID, fragment, name).commitAllowingStateLoss();
        }
    }

    /**
     * @return Currently opened Fragment instance
     */
    public Fragment getCurrentFragment() {
        Log.d(LOG_TAG, "getCurrentFragment() ");
        // Whatever fragment currently fills the default container, or null if it is empty.
        return this.mFragmentManager.findFragmentById(this.mContainerID);
    }

    /**
     * @return All fragments added to FragmentManager as as list
     */
    public List<Fragment> getFragments() {
        Log.d(LOG_TAG, "getFragments() ");
        return this.mFragmentManager.getFragments();
    }

    /**
     * Clears back stack for current FragmentManager
     */
    protected void clearBackStack() {
        Log.d(LOG_TAG, "clearBackStack() Backstack count: " + this.mFragmentManager.getBackStackEntryCount());
        // The count is read once. Each immediate pop runs synchronously, so exactly that many
        // entries are popped.
        int stackCount = this.mFragmentManager.getBackStackEntryCount();

        for (int i = 0; i < stackCount; i++) {
            this.mFragmentManager.popBackStackImmediate();
        }
    }

    /**
     * Pops all entries from the back stack starting from the last one
     * until entry with given name will be passed.
     * Calling this method from fragment will check first, if calledFragment.isAdded()
     *
     * @param calledFragment - called fragment, may be null, than this parameter should not be checked
     * @param name           - name of back stack entry, until popping all transactions
     */
    protected void popBackStackInclusive(final Fragment calledFragment, final String name) {
        Log.d(LOG_TAG, "popBackStackInclusive() ");
        if (this.mIsResumed) {
            if (calledFragment == null || calledFragment.isAdded()) {
                // Asynchronous: pops the named entry and everything above it. A null name pops
                // every entry; a name absent from the stack pops nothing.
                this.mFragmentManager.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } else {
            Log.d(LOG_TAG, "popBackStackInclusive() activity paused, adding transaction to queue");
            // Queued as a non-immediate inclusive pop. The caller check runs again on replay.
            this.mPendingTransactions.add(new PendingPopTransaction(calledFragment, name, false, false, true));
        }
    }

    /**
     * @see #popBackStackInclusive(Fragment, String)
     */
    protected void popBackStackInclusiveImmediately(final Fragment calledFragment,
                                                    final boolean calledFromAddedFragment,
                                                    final String name) {
        if (this.mIsResumed) {
            // The caller is checked only when it is given and flagged as added.
            if (calledFragment == null || !calledFromAddedFragment || calledFragment.isAdded()) {
                // Runs synchronously, so the stack has already changed when this returns.
                this.mFragmentManager.popBackStackImmediate(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } else {
            this.mPendingTransactions.add(new PendingPopTransaction(calledFragment, name, calledFromAddedFragment, true, true));
        }
    }

    /**
     * Pops back stack entry with specified name.
     * Calling this method from fragment will check first, if calledFragment.isAdded()
     *
     * @param calledFragment          - called fragment, may be null, than this parameter is ignored
     * @param calledFromAddedFragment - indicated is method is called from added fragment
     *                                If it is true, additional calledFragment.isAdded() check will be performed
     *                                If called fragment is not added, no transaction will be executed
     * @param name                    - name of the back stack transaction to be popped
     */
    protected void popBackStackImmediately(final Fragment calledFragment,
                                           final boolean calledFromAddedFragment,
                                           final String name) {
        if (this.mIsResumed) {
            if (calledFragment == null || !calledFromAddedFragment || calledFragment.isAdded()) {
                // Flag 0 keeps the named entry and pops only the entries above it. A null name
                // pops just the top entry.
                this.mFragmentManager.popBackStackImmediate(name, 0);
            }
        } else {
            this.mPendingTransactions.add(new PendingPopTransaction(calledFragment, name, calledFromAddedFragment, true, false));
        }
    }

    /**
     * Pops the top state off the back stack
     * Calling this method from fragment will check first, if calledFragment.isAdded()
     *
     * @param calledFragment - called fragment, may be null than this parameter should not be checked
     */
    public void popBackStack(final Fragment calledFragment) {
        Log.d(LOG_TAG, "popBackStack() ");
        if (this.mIsResumed) {
            if (calledFragment == null || calledFragment.isAdded()) {
                // Pops the top entry asynchronously.
                this.mFragmentManager.popBackStack();
            }
        } else {
            Log.d(LOG_TAG, "popBackStack() activity paused, adding transaction to queue");
            // Queued without a name, so the replay checks only whether the caller is added.
            this.mPendingTransactions.add(new PendingPopTransaction(calledFragment, false, false));
        }
    }

    /**
     * Pops the top state off the back stack immediately
     * Calling this method from fragment will check first, if calledFragment.isAdded()
     *
     * @param calledFragment - called fragment, may be null, than this parameter is ignored
     */
    protected void popBackStackImmediately(final Fragment calledFragment) {
        Log.d(LOG_TAG, "popBackStackImmediately() ");
        if (this.mIsResumed) {
            if (calledFragment == null || calledFragment.isAdded()) {
                this.mFragmentManager.popBackStackImmediate();
            }
        } else {
            Log.d(LOG_TAG, "popBackStackImmediately() activity paused, adding transaction to queue");
            // Replayed through popBackStackImmediately with a null name, which pops the top entry
            // the same way.
            this.mPendingTransactions.add(new PendingPopTransaction(calledFragment, true, false));
        }

    }

    /**
     * Pending transaction
     */
    private abstract class AbsPendingTransaction {

        /**
         * May be null for pops that skip the caller check.
         */
        protected Fragment mCaller;
        protected String mName;
        protected boolean mCalledFromAddedFragment;

        /**
         * Creates pending transactions
         *
         * @param caller                  - Fragment, executing this transaction
         * @param name                    - name of transaction
         * @param calledFromAddedFragment - indicates if fragment is added to activity
         */
        private AbsPendingTransaction(final Fragment caller,
                                      final String name, final boolean calledFromAddedFragment) {
            this.mCaller = caller;
            this.mName = name;
            this.mCalledFromAddedFragment = calledFromAddedFragment;
        }

        protected abstract void execute();
    }

    /**
     * AbsPendingTransaction pending Replace fragment transaction
     */
    private class PendingReplaceTransaction extends AbsPendingTransaction {
        private Fragment mToLoad;
        private boolean mAddToBackStack;
        /**
         * Container id for back-stack replaces, 0 for the default container.
         */
        private int mContainer;
        /**
         * Only read when mAddToBackStack is false.
         */
        private boolean mClearStack;

        private PendingReplaceTransaction(final Fragment caller, final Fragment toLoad,
                                          final String name, boolean addToBackStack,
                                          boolean calledFromAdded, boolean clearStack) {
            super(caller, name, calledFromAdded);

            this.mToLoad = toLoad;
            this.mAddToBackStack = addToBackStack;
            this.mClearStack = clearStack;
        }

        private PendingReplaceTransaction(final Fragment caller, final Fragment toLoad,
                                          final String name, boolean addToBackStack,
                                          boolean calledFromAdded) {
            this(caller, toLoad, name, addToBackStack, calledFromAdded, false);
        }

        private PendingReplaceTransaction(final Fragment caller, final Fragment toLoad, boolean clearStack) {
            this(caller, toLoad, null, false, false, clearStack);
        }

        @Override
        protected void execute() {
            // The queuing calls never set both flags, so the order of these branches does not
            // change the result.
            if (mAddToBackStack) {
                AbsFragmentNavigationManager.this.replaceFragmentAndAddToBackStack(mCaller,
                        mCalledFromAddedFragment,
                        mToLoad, mName, mContainer);
            } else if (mClearStack) {
                // Redone without animation, popping the whole stack first.
                AbsFragmentNavigationManager.this.replaceFragment(this.mCaller, this.mToLoad, 0, 0, true);
            } else {
                AbsFragmentNavigationManager.this.replaceFragment(this.mCaller, this.mToLoad);
            }
        }
    }

    /**
     * AbsPendingTransaction pending Pop Back stack transaction
     */
    private class PendingPopTransaction extends AbsPendingTransaction {
        private boolean mImmediate;
        private boolean mInclusive;

        private PendingPopTransaction(final Fragment caller, String name,
                                      boolean calledFromAdded, boolean immediate, boolean inclusive) {
            super(caller, name, calledFromAdded);

            this.mImmediate = immediate;
            this.mInclusive = inclusive;
        }

        private PendingPopTransaction(final Fragment caller, boolean immediate, boolean inclusive) {
            this(caller, null, false, immediate, inclusive);
        }

        @Override
        protected void execute() {
            // The two flags select which of the four pop methods is replayed.
            if (this.mImmediate) {
                if (this.mInclusive) {
                    AbsFragmentNavigationManager.this.popBackStackInclusiveImmediately(this.mCaller,
                            this.mCalledFromAddedFragment,
                            this.mName);
                } else {
                    AbsFragmentNavigationManager.this.popBackStackImmediately(this.mCaller,
                            this.mCalledFromAddedFragment,
                            this.mName);
                }
            } else {
                if (this.mInclusive) {
                    AbsFragmentNavigationManager.this.popBackStackInclusive(this.mCaller, this.mName);
                } else {
                    AbsFragmentNavigationManager.this.popBackStack(this.mCaller);
                }
            }
        }
    }
}

/*
 * Shows croutons that report lost or regained connectivity, along with error croutons and
 * short-lived secondary croutons, for the fragments that extend it. onResume registers with the
 * shared network state manager and shows the no-connectivity crouton if the network is down.
 * onPause unregisters and cancels the connectivity and secondary croutons. The connectivity
 * croutons appear only when isConnectivityCroutonsEnabled returns true, which it does not by
 * default. A flag marks the no-connectivity crouton as on screen, so a repeated loss re-shows it
 * instead of creating another, and a main-looper handler hides secondary croutons after a delay.
 */
package com.talsatra.baseclient.activities.main_activity.fragments.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.base.fragments.BaseActionBarFragment;
import com.talsatra.baseclient.utils.CroutonHelper;
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager;

import de.keyboardsurfer.android.widget.crouton.Crouton;

/**
 * Connectivity listener fragment used to show croutons
 * when the connectivity of the device
 * is lost or gained while the fragment is active.
 */
public abstract class ConnectivityListenerFragment extends BaseActionBarFragment
    implements NetworkAndInternetStateManager.OnConnectivityListener {

    static final private String LOG_TAG = ConnectivityListenerFragment.class.getSimpleName();
    /**
     * Used by the overloads without a time; showSecondaryCrouton turns 2.5 seconds into a 2500 ms
     * delay.
     */
    private static final float DEFAULT_SHOW_TIME_SECONDS = 2.5f;

    protected Handler mHandler;
    private Crouton mErrorCrouton;
    private Crouton mConnectivityCrouton;
    private Crouton mSecondaryCrouton;
    /**
     * Set when the no-connectivity crouton is created and cleared when it is cancelled;
     * hideConnectivityCroutonTemporary leaves it set.
     */
    private boolean mIsConnectivityCroutonShowing;
    /**
     * While set, showNoConnectivityCrouton does nothing until restoreConnectivityCrouton clears
     * it.
     */
    private boolean mTemporaryHidden;
    private Crouton mReconnectingCrouton;
    /**
     * Kept as a single instance so that removeCallbacks can match the runnable posted earlier.
     */
    private final Runnable mHideSecondaryRunnable = this::hideSecondaryCrouton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound to the main looper, so the delayed hide runs on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onResume() {
        super.onResume();
        NetworkAndInternetStateManager.INSTANCE.registerForConnectivityListener(this);
        if(!NetworkAndInternetStateManager.INSTANCE.getNetworkAvailable()) {
            showNoConnectivityCrouton();
        } else {
            // Clears every crouton queued by the library, not only this fragment's.
            Crouton.cancelAllCroutons();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        NetworkAndInternetStateManager.INSTANCE.unRegisterForConnectivityListener(this);
        // Also resets the showing flag, so the next onResume builds a fresh no-connectivity
        // crouton.
        cancelConnectivityCroutons();
        cancelSecondaryCrouton();
    }

    @Override
    public void onConnectivityRestored() {
        if(isConnectivityCroutonsEnabled()) {
            if (mConnectivityCrouton != null) {
                mConnectivityCrouton.cancel();
                mIsConnectivityCroutonShowing = false;
            }
            if(shouldShowReconnectingCrouton()) {
                // Created once and then reused on later restorations.
                if(mReconnectingCrouton == null) {
                    mReconnectingCrouton = createReconnectingCrouton();
                }
                mReconnectingCrouton.show();
            }
        }
    }

    /**
     * Drops the no-connectivity crouton without checking isConnectivityCroutonsEnabled and without
     * showing the reconnecting crouton.
     */
    protected void onConnectivityRestoredImmediately() {
        if (mConnectivityCrouton != null) {
            mConnectivityCrouton.cancel();
            mIsConnectivityCroutonShowing = false;
        }
    }

    protected void showNoConnectivityCrouton() {
        if (!mTemporaryHidden && isConnectivityCroutonsEnabled()) {
            // On a repeated loss the existing crouton is re-shown rather than a second one being
            // stacked.
            if (!mIsConnectivityCroutonShowing) {
                mIsConnectivityCroutonShowing = true;
                mConnectivityCrouton = createConnectiveCrouton();
                mConnectivityCrouton.show();
            } else {
                emphasizeConnectivityCrouton();
            }
        }
    }

    protected void showErrorCrouton(String errorDescription) {
        if (mErrorCrouton != null) {
            mErrorCrouton.cancel();
        }
        mErrorCrouton = createErrorCrouton(errorDescription);
        mErrorCrouton.show(); //an error crouton stays until it is cancelled
    }

    protected void hideErrorCrouton() {
        if (mErrorCrouton != null) {
            mErrorCrouton.cancel();
        }
    }

    private Crouton createConnectiveCrouton() {
        return CroutonHelper.createInfinite(getActivity(), R.string.no_connectivity, getCroutonContainer());
    }

    private Crouton createErrorCrouton(String errorDescription) {
        return CroutonHelper.createInfiniteInformative(getActivity(), errorDescription, getCroutonContainer());
    }

    private Crouton createReconnectingCrouton() {
        return CroutonHelper.createInfinite(getActivity(), R.string.reconnecting, getCroutonContainer());
    }

    public boolean isConnectivityCroutonShowing() {
        return mIsConnectivityCroutonShowing;
    }

    protected void emphasizeConnectivityCrouton() {
        // Expects a non-null crouton, which holds because every caller first checks the showing
        // flag, and that flag is set only together with the crouton.
        mConnectivityCrouton.cancel();
        mConnectivityCrouton.show();
    }

    protected void cancelConnectivityCroutons() {
        if (mConnectivityCrouton != null) {
            mConnectivityCrouton.cancel();
        }
        if(mReconnectingCrouton != null) {
            mReconnectingCrouton.cancel();
        }
        mIsConnectivityCroutonShowing = false;
    }

    public void hideConnectivityCroutonTemporary() {
        if (!mTemporaryHidden && mConnectivityCrouton != null) {
            mTemporaryHidden = true;
            // Cancels error and secondary croutons too; because the showing flag stays true,
            // restoreConnectivityCrouton later re-shows the same crouton through
            // emphasizeConnectivityCrouton.
            Crouton.cancelAllCroutons();
        }
    }

    public void restoreConnectivityCrouton() {
        if (mTemporaryHidden && mConnectivityCrouton != null) {
            mTemporaryHidden = false;
            showNoConnectivityCrouton();
        }
    }

    @Override
    public void onConnectivityLost() {
        showNoConnectivityCrouton();
    }

    protected void showSecondaryCrouton(String message, float showTimeSeconds) {
        // A visible connectivity crouton takes precedence, and this message is dropped.
        if(isConnectivityCroutonShowing()) {
            emphasizeConnectivityCrouton();
            return;
        }
        // New messages are dropped, not queued, while one is on screen.
        if(isSecondaryCroutonShowing()) {
            return;
        }
        mSecondaryCrouton = CroutonHelper.showInfinite(getActivity(), message, getCroutonContainer());
        // Clears any pending hide before the new delay is posted; for example, 1.5f becomes 1500
        // ms, and the cast truncates any fraction of a millisecond.
        mHandler.removeCallbacks(mHideSecondaryRunnable);
        mHandler.postDelayed(mHideSecondaryRunnable, (int)(showTimeSeconds * 1000));
    }

    protected void showSecondaryCrouton(String message) {
        showSecondaryCrouton(message, DEFAULT_SHOW_TIME_SECONDS);
    }

    protected void showSecondaryCrouton(int resourceId, float showTimeSeconds) {
        showSecondaryCrouton(getString(resourceId), showTimeSeconds);
    }

    protected void showSecondaryCrouton(int resourceId) {
        showSecondaryCrouton(getString(resourceId), DEFAULT_SHOW_TIME_SECONDS);
    }

    protected boolean isSecondaryCroutonShowing() {
        // A null reference means nothing is showing; both hide and cancel reset it to null.
        return mSecondaryCrouton != null;
    }

    protected void hideSecondaryCrouton() {
        if(isSecondaryCroutonShowing()) {
            mSecondaryCrouton.hide();
            mSecondaryCrouton = null;
        }
    }

    protected void cancelSecondaryCrouton() {
        if(isSecondaryCroutonShowing()) {
            mSecondaryCrouton.cancel();
            mSecondaryCrouton = null;
        }
    }

    /**
     * Subclasses may override this to place croutons in another view.
     */
    protected int getCroutonContainer() {
        return R.id.fragments_container;
    }

    protected boolean isConnectivityCroutonsEnabled() {
        // Error and secondary croutons do not depend on this flag.
        return false;
    }

    protected boolean shouldShowReconnectingCrouton() {
        return true;
    }
}

/*
 * Tracks battery level and charger connection from ACTION_BATTERY_CHANGED broadcasts and passes
 * changes to listeners, each filtered by its own level range and step. The first registered
 * listener causes the broadcast receiver to be registered, and removing the last one unregisters
 * it. Each broadcast goes through onBatteryIntentReceived, which replaces the cached BatteryStatus
 * and notifies only when the level or charger state differs. getBatteryStatus returns that cache
 * while listeners keep it current, and otherwise reads the sticky broadcast on demand.
 */
package com.talsatra.common.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.talsatra.common.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton for registering for battery state change events.
 *
 */
public class BatteryStateManager {

    private static final String LOG_TAG = BatteryStateManager.class.getSimpleName();
    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static BatteryStateManager msInstance = new BatteryStateManager();
    /**
     * Last status seen; null until the first broadcast or direct read, and reset to null when the
     * first listener registers.
     */
    private BatteryStatus mBatteryStatus;
    private List <BatteryLevelChangeListener> mBatteryLevelChangeListeners = new ArrayList<>();
    private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBatteryIntentReceived(intent);
        }
    };

    public static BatteryStateManager getInstance() {
        return msInstance;
    }

    private BatteryStateManager() {

    }

    /**
     * A missing EXTRA_LEVEL reads as 0. Returns the cached object, which is replaced only if
     * something changed, so repeated identical broadcasts notify nobody.
     */
    private BatteryStatus onBatteryIntentReceived(Intent intent) {
        boolean isConnectedToCharger = isConnectedToCharger(intent);
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        if (mBatteryStatus == null || mBatteryStatus.getLevel() != level ||
                mBatteryStatus.isConnectedToCharger() != isConnectedToCharger) {
            mBatteryStatus = new BatteryStatus(level, isConnectedToCharger);
            notifyListenersOnBatteryStateChange(mBatteryStatus, isConnectedToCharger);
        }
        return mBatteryStatus;
    }

    /**
     * Only USB and AC count as connected; a missing EXTRA_PLUGGED reads as -1, and any other plug
     * type gives false.
     */
    private boolean isConnectedToCharger (Intent intent) {
        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
        return usbCharge || acCharge;
    }

    /**
     * While no listener keeps the receiver registered, or until it has delivered anything, this
     * reads the sticky broadcast directly. Such a read also notifies any registered listeners.
     */
    public BatteryStatus getBatteryStatus(Context context) {
        return mBatteryStatus != null && !mBatteryLevelChangeListeners.isEmpty() ? mBatteryStatus
                : onBatteryIntentReceived(getBatteryDataFromDevice(context));
    }

    /**
     * Passing a null receiver registers nothing; Android just returns the current sticky battery
     * intent.
     */
    private Intent getBatteryDataFromDevice(Context context) {
        return context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Duplicates are ignored via equals. For the first listener the cache is cleared so the sticky
     * intent delivered on registration counts as a change and reaches it; later listeners get the
     * cached status at once, still subject to their own filter.
     */
    public void registerListener (Context context, BatteryLevelChangeListener batteryLevelChangeListener) {
        Log.d(LOG_TAG, "registerListener()");
        if (!mBatteryLevelChangeListeners.contains(batteryLevelChangeListener)) {
            mBatteryLevelChangeListeners.add(batteryLevelChangeListener);
            if (mBatteryLevelChangeListeners.size() == 1) {
                mBatteryStatus = null;
                registerReceiver(context);
            } else if (mBatteryStatus != null) {
                notifyListener(batteryLevelChangeListener, mBatteryStatus);
            }
        }
    }

    public void unregisterListener (Context context, BatteryLevelChangeListener batteryLevelChangeListener) {
        Log.d(LOG_TAG, "unregisterListener()");
        if (mBatteryLevelChangeListeners.contains(batteryLevelChangeListener)) {
            mBatteryLevelChangeListeners.remove(batteryLevelChangeListener);
            // The receiver is dropped only when no listeners remain; the cached status stays, but
            // getBatteryStatus stops returning it without a fresh read.
            if (mBatteryLevelChangeListeners.size() == 0) {
                unregisterReceiver(context);
            }
        }
    }

    private void registerReceiver(Context context) {
        Log.d(LOG_TAG, "registerReceiver()");
        context.registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private void unregisterReceiver(Context context) {
        Log.d(LOG_TAG, "unregisterReceiver()");
        // Unregistering a receiver that is not registered with this context throws
        // IllegalArgumentException, which is swallowed here.
        try {
            context.unregisterReceiver(mBatteryInfoReceiver);
        }
        catch (IllegalArgumentException e) {
            //Ignore, can't do much.
        }
    }

    private void notifyListenersOnBatteryStateChange(BatteryStatus batteryStatus, boolean isCharging) {
        int level = batteryStatus.getLevel();
        Log.d(LOG_TAG, "notifyListenersOnBatteryStateChange() level= " + level);
        // Iterates over a copy so a listener may register or unregister from its callback without
        // a ConcurrentModificationException.
        for (BatteryLevelChangeListener batteryLevelChangeListener : new ArrayList<>(mBatteryLevelChangeListeners)) {
            notifyListener(batteryLevelChangeListener, batteryStatus);
        }
    }

    /**
     * Delivers only when the level lies in [low, high] inclusive and is a multiple of the
     * sensitivity. Example: sensitivity 5 with limits 20..80 delivers level 45, but not 47
     * (remainder 2) or 85 (above the limit). A sensitivity of 0 makes the modulo throw
     * ArithmeticException.
     */
    private void notifyListener(BatteryLevelChangeListener batteryLevelChangeListener, BatteryStatus batteryStatus) {
        int level = batteryStatus.getLevel();
        if ( (level <= batteryLevelChangeListener.getHighLimit()) &&
                (level >= batteryLevelChangeListener.getLowLimit()) && (level % batteryLevelChangeListener.getSensitivity()==0)) {
            batteryLevelChangeListener.onBatteryStateChanged(batteryStatus);
        }
    }

    /**
     * Value object whose two fields onBatteryIntentReceived compares to detect a change.
     */
    public static class BatteryStatus {
        private int mLevel;
        private boolean mIsConnectedToCharger;

        public BatteryStatus(int mLevel, boolean mIsConnectedToCharger) {
            this.mLevel = mLevel;
            this.mIsConnectedToCharger = mIsConnectedToCharger;
        }

        public int getLevel() {
            return mLevel;
        }

        public boolean isConnectedToCharger() {
            return mIsConnectedToCharger;
        }
    }

    /**
     * Subclasses fix their filter at construction; the defaults 0..100 with step 1 accept every
     * level.
     */
    public abstract static class BatteryLevelChangeListener {

        private static final int DEFAULT_LOW_LIMIT = 0 ;
        private static final int DEFAULT_HIGH_LIMIT = 100;
        private static final int DEFAULT_SENSITIVITY = 1;

        private int mLowLimit;
        private int mHighLimit;
        private int mSensitivity;


        public BatteryLevelChangeListener() {
            this(DEFAULT_SENSITIVITY, DEFAULT_LOW_LIMIT, DEFAULT_HIGH_LIMIT);
        }

        public BatteryLevelChangeListener(int sensitivity) {
            this(sensitivity, DEFAULT_LOW_LIMIT, DEFAULT_HIGH_LIMIT);
        }

        /**
         * Two ints mean the low and high limits here, while the three-int constructor takes the
         * sensitivity first.
         */
        public BatteryLevelChangeListener(int lowLimit, int highLimit) {
            this(DEFAULT_SENSITIVITY, lowLimit, highLimit);
        }
        public BatteryLevelChangeListener(int sensitivity, int lowLimit, int highLimit) {
            mLowLimit = lowLimit;
            mHighLimit = highLimit;
            mSensitivity = sensitivity;
        }

        public int getSensitivity() {
            return mSensitivity;
        }
        public int getLowLimit() {
            return mLowLimit;
        }

        public int getHighLimit() {
            return mHighLimit;
        }

        public abstract void onBatteryStateChanged(BatteryStatus batteryStatus);
    }

}

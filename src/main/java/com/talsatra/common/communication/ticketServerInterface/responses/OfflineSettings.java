/*
 * Holds offline-sync settings read from the server by Gson: which items may sync over cellular, a
 * minimum free-storage value, and whether files sync only over Wi-Fi. It implements Serializable
 * so the settings can go through Java serialization, which at run time also needs the list it
 * holds to be serializable.
 */
package com.talsatra.common.communication.ticketServerInterface.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class OfflineSettings implements Serializable {

    /**
     * Default values
     */
    public static final boolean DEFAULT_SYNC_OVER_WIFI = false;
    /**
     * Neither default is applied inside this class; an object built by the no-arg constructor, or
     * from JSON missing a key, keeps 0.0 and false instead.
     */
    public static final double DEFAULT_MIN_FREE_STORAGE = 0.5;

    /**
     * Attributes received from the server
     */
    @SerializedName("cellularSyncItems")
    private List<String> mCellularSyncItems;

    @SerializedName("minFreeStorage")
    private double mMinFreeStorage;

    @SerializedName("syncFilesOverOnlyWifi")
    private boolean mSyncFilesOverOnlyWifi;


    public OfflineSettings() {
    }

    /**
     * Stores the given list itself, so later changes by the caller show through
     * getCellularSyncItems.
     */
    public OfflineSettings(List<String> cellularSyncItems, double minFreeStorage, boolean syncFilesOverOnlyWifi) {
        mCellularSyncItems = cellularSyncItems;
        mMinFreeStorage = minFreeStorage;
        mSyncFilesOverOnlyWifi = syncFilesOverOnlyWifi;
    }

    public List<String> getCellularSyncItems() {
        return mCellularSyncItems;
    }

    public void setCellularSyncItems(List<String> cellularSyncItems) {
        mCellularSyncItems = cellularSyncItems;
    }

    public double getMinFreeStorage() {
        return mMinFreeStorage;
    }

    public void setMinFreeStorage(double minFreeStorage) {
        mMinFreeStorage = minFreeStorage;
    }

    public boolean isSyncFilesOverOnlyWifi() {
        return mSyncFilesOverOnlyWifi;
    }

    public void setSyncFilesOverOnlyWifi(boolean syncFilesOverOnlyWifi) {
        mSyncFilesOverOnlyWifi = syncFilesOverOnlyWifi;
    }

    @Override
    public String toString() {
        return "OfflineSettings{" +
                "mCellularSyncItems=" + mCellularSyncItems +
                ", mMinFreeStorage=" + mMinFreeStorage +
                ", mSyncFilesOverOnlyWifi=" + mSyncFilesOverOnlyWifi +
                '}';
    }
}

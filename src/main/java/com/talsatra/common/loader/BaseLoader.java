package com.talsatra.common.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

/**
 * Abstract class loader class.
 * Loader automatically registers broadcast receiver to listen for specific intent
 *
 * @param <T> - type of object
 */
public abstract class BaseLoader<T> extends AsyncTaskLoader<List<T>> {

    /**
     * Last delivered result. A restart redelivers it without reloading, and it is released when
     * replaced or on reset.
     */
    protected List<T> mData;
    protected BroadcastReceiver mUpdateReceiver;
    protected IntentFilter mIntentFilter;

    /**
     * Creates instance of Loader
     *
     * @param context - context of the app
     */
    public BaseLoader(final Context context) {
        super(context);

        // Any matching local broadcast marks the content as changed. A started loader reloads at
        // once; a stopped one reloads on its next start.
        this.mUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                onContentChanged();
            }
        };
        // Starts empty. Subclasses add their actions in the constructor, before onStartLoading
        // first registers the receiver with this filter.
        this.mIntentFilter = new IntentFilter();
    }

    /**
     * Handles a request to cancel a load.
     *
     * @param data - data
     */
    @Override
    public void onCanceled(final List<T> data) {
        super.onCanceled(data);
        // Data from a cancelled load is never delivered, so it is released here.
        onReleaseResources(data);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        if (this.mData != null) {
            onReleaseResources(this.mData);
            this.mData = null;
        }
        // Pairs with the registration made in onStartLoading.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this.mUpdateReceiver);
    }

    /**
     * Unregisters the listener and broadcast receiver that was previously added by
     * {@link #registerListener} and {@link #mUpdateReceiver}
     */
    @Override
    public void unregisterListener(final Loader.OnLoadCompleteListener<List<T>> listener) {
        super.unregisterListener(listener);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this.mUpdateReceiver);
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        // Cached data is shown first; a reload may still follow below.
        if (this.mData != null) {
            deliverResult(this.mData);
        }
        LocalBroadcastManager.
                getInstance(getContext()).
                registerReceiver(this.mUpdateReceiver,
                        this.mIntentFilter);
        // takeContentChanged also clears the flag, so a broadcast received while stopped triggers
        // one reload on start.
        if (takeContentChanged() || this.mData == null) {
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    /**
     * Sends the result of the load to the registered listener.
     *
     * @param data - data
     */
    @Override
    public void deliverResult(final List<T> data) {
        if (isReset()) {
            // An async query came in while the loader is reset.  We
            // don't need the result.
            if (data != null) {
                onReleaseResources(data);
            }
            return;
        }
        List<T> oldData = this.mData;
        this.mData = data;

        if (isStarted()) {
            // Only a started loader delivers; a stopped one still keeps the newest data for its
            // next start.
            super.deliverResult(data);
        }

        if (oldData != null) {
            // Old data is released only after the new data has been handed over.
            onReleaseResources(oldData);
        }
    }

    /**
     * Helper function to take care of releasing resources associated with an
     * actively loaded data set.  This can happen either when the loader is
     * reset, or when the current data set is replaced by a new data set.
     *
     * @param data - data that will be released
     */
    protected void onReleaseResources(final List<T> data) {

    }
}

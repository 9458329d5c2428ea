/*
 * Wraps Android's DownloadManager as a lazily created singleton that enqueues downloads, queries
 * them by id, status or remote URI, and removes them. The constructor fetches the system service,
 * builds one receiver for ACTION_DOWNLOAD_COMPLETE, registers it on the application context and
 * resolves the external cache directory. Each completion broadcast first reaches the overridable
 * onDownloadReceiverReceive hook and then the single stored listener. Local-URI lookups can run on
 * a one-thread executor, with results handed to AndroidUtils.runOnUiThread.
 */
package com.talsatra.common.managers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.utils.AndroidUtils;
import com.talsatra.common.utils.s3uploader.S3Manager;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FBDownloadManager {

    private static final String TAG = "FBDownloadManager";
    /**
     * Returned by downloadFile when there is no URL, and used as the default when a completion
     * broadcast carries no download id.
     */
    public static final long INVALID_DOWNLOAD_REF_ID = -1;
    /**
     * Sentinel passed to removeDownloadManagerQuery(int) to mean no status filter; that method
     * checks for the same value, -2.
     */
    private final int NO_FILTERS_NEEDED = -2;
    /**
     * Static, so it holds the receiver built by the most recent instance; the holder creates only
     * one instance.
     */
    protected static BroadcastReceiver sDownloadReceiver;
    protected String mBaseDirPath;
    /**
     * Only one listener is held. Each public downloadFile or downloadFileSilently call that takes
     * a listener replaces it, even with null, and the current listener then hears about every
     * completed download, whichever call started it.
     */
    protected IOnFileDownload mDownloadListener;
    protected DownloadManager mDownloadManager;
    /**
     * One worker thread, so async local-URI lookups run one after another in submission order.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    protected FBDownloadManager() {
        // Order matters: the receiver must exist before registerDownloadReceiver passes it to
        // registerReceiver.
        initDownloadManager();
        initDownloadReceiver();
        registerDownloadReceiver();
        createOfflineDirs();
    }

    public static FBDownloadManager getInstance() {
        return FBBaseDownloadManagerHolder.INSTANCE;
    }

    private void initDownloadManager() {
        mDownloadManager = (DownloadManager) BaseTalsaTraApplication.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private void registerDownloadReceiver() {
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The registerReceiver overload with a flag exists from API 33; exported lets the
        // completion broadcast, which is sent by the system download service in another process,
        // reach the receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            BaseTalsaTraApplication.getContext().registerReceiver(sDownloadReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            BaseTalsaTraApplication.getContext().registerReceiver(sDownloadReceiver, intentFilter);
        }
    }

    private void unregisterDownloadReceiver() {
        if (sDownloadReceiver != null) {
            BaseTalsaTraApplication.getContext().unregisterReceiver(sDownloadReceiver);
        }
    }

    private void initDownloadReceiver() {
        sDownloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onDownloadReceiverReceive(context, intent);
                callListenerIfNeeded(intent);
            }
        };
    }

    private void callListenerIfNeeded(Intent intent) {
        if (mDownloadListener != null) {
            // A broadcast without an id reports INVALID_DOWNLOAD_REF_ID (-1) to the listener.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, INVALID_DOWNLOAD_REF_ID);
            mDownloadListener.onFileDownloadDone(id);
        }
    }

    protected void onDownloadReceiverReceive(Context context, Intent intent) {

    }

    public String getBaseDirPath() {
        // Retries when the external cache directory was unavailable earlier; the result can still
        // be null if it remains unavailable.
        if (mBaseDirPath == null) {
            createOfflineDirs();
        }
        return mBaseDirPath;
    }

    protected File getOfflineDirsAsFile() {
        return BaseTalsaTraApplication.getContext().getExternalCacheDir();
    }

    protected void createOfflineDirs() {
        File externalCacheDirFile = getOfflineDirsAsFile();
        // getExternalCacheDir returns null when shared storage is unavailable, which leaves the
        // path null.
        mBaseDirPath = externalCacheDirFile != null ? externalCacheDirFile.getAbsolutePath() : null;
    }

    public void clearForUserReconnection() {
        Log.d(TAG, "clearForUserReconnection() ");
        // The statuses are bit flags, so OR-ing them filters for all four unfinished or failed
        // states; successful downloads are kept.
        removeDownloadManagerQuery(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_FAILED);

    }

    public void removeDownloadManagerQueryByRefId(Long downloadRefId) {
        // Ids of zero or less, including INVALID_DOWNLOAD_REF_ID, are skipped without calling
        // DownloadManager.
        if (downloadRefId > 0 ) {
            mDownloadManager.remove(downloadRefId);
        }
    }

    protected void removeDownloadManagerQuery() {
        removeDownloadManagerQuery(NO_FILTERS_NEEDED);
    }

    /**
     * Removes every download matching the status bitmask, or every download the query returns when
     * given NO_FILTERS_NEEDED.
     */
    protected void removeDownloadManagerQuery(int status) {
        DownloadManager.Query q = new DownloadManager.Query();
        if (status != -2) {
            q.setFilterByStatus(status);
        }
        Cursor pendingCursor = mDownloadManager.query(q);
        // A null cursor means the query produced nothing, so nothing is removed.
        if (pendingCursor == null) {
            return;
        }

        try {
            while (pendingCursor.moveToNext()) {
                int index = pendingCursor.getColumnIndex(DownloadManager.COLUMN_ID);
                mDownloadManager.remove(pendingCursor.getLong(index));
            }
        } finally {
            if (!pendingCursor.isClosed()) {
                pendingCursor.close();
            }
        }
    }



    /**
     * Returns a map from download id to remote URI for downloads that are pending, running, paused
     * or failed, or an empty map when the query yields no cursor.
     */
    public HashMap<Long, String> checkCurrentProceedRequests() {

        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_FAILED);
        Cursor pendingCursor = mDownloadManager.query(q);
        if (pendingCursor == null) {
            return new HashMap<>(0);
        }

        HashMap<Long, String> existingRefs = new HashMap<>();
        try {
            while (pendingCursor.moveToNext()) {
                long ref = pendingCursor.getLong(pendingCursor.getColumnIndex(DownloadManager.COLUMN_ID));
                String uri = pendingCursor.getString(pendingCursor.getColumnIndex(DownloadManager.COLUMN_URI));
                existingRefs.put(ref, uri);
            }
        } finally {
            if (!pendingCursor.isClosed()) {
                pendingCursor.close();
            }
        }
        return existingRefs;
    }

    /**
     * Scans successful downloads linearly and returns the local URI of the first one whose remote
     * URI equals the given one, or null when none matches.
     */
    public String getLocalUribyUri(String uri) {
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
        Cursor pendingCursor = mDownloadManager.query(q);
        if (pendingCursor == null) {
            return null;
        }

        try {
            while (pendingCursor.moveToNext()) {
                int uriColumn = pendingCursor.getColumnIndex(DownloadManager.COLUMN_URI);
                int localUriColumn = pendingCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                String currUri = pendingCursor.getString(uriColumn);

                if (uri.equals(currUri)) {
                    return pendingCursor.getString(localUriColumn);
                }
            }
        } finally {
            if (!pendingCursor.isClosed()) {
                pendingCursor.close();
            }
        }
        return null;
    }

    /**
     * The query runs on mExecutor. If a listener is given, it receives the result, possibly null,
     * through AndroidUtils.runOnUiThread; without a listener the query still runs and its result
     * is dropped.
     */
    public void getLocalUriByAsync(final long downloadRefId, final LocalUriListener uriListener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final String localUri = getLocalUriBySync(downloadRefId);
                if (uriListener != null) {
                    AndroidUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            uriListener.onGetLocalUri(localUri);
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns null when the query yields no cursor or has no row for that id.
     */
    public String getLocalUriBySync(long downloadRefId) {
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(downloadRefId);
        Cursor pendingCursor = mDownloadManager.query(q);

        if (pendingCursor == null) {
            return null;
        }

        try {
            if (!pendingCursor.moveToFirst()) {
                return null;
            }
            int localUriColumn = pendingCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            return pendingCursor.getString(localUriColumn);
        } finally {
            if (!pendingCursor.isClosed()) {
                pendingCursor.close();
            }
        }
    }

    protected long downloadFile(String contentUrl, String destinationPath, int networkType, String title,
                                String description, boolean allowedOverRoaming, boolean isVisibleInDownloadsUI) {
        // A null URL yields INVALID_DOWNLOAD_REF_ID, and nothing is enqueued.
        if (contentUrl == null) {
            return INVALID_DOWNLOAD_REF_ID;
        }

        Uri uri = Uri.parse(contentUrl);
        DownloadManager.Request downloadRequest = new DownloadManager.Request(uri);
        downloadRequest.setAllowedNetworkTypes(networkType)
                .setAllowedOverRoaming(allowedOverRoaming)
                .setVisibleInDownloadsUi(isVisibleInDownloadsUI);
        // An empty title or description leaves DownloadManager's defaults in place, which is how
        // the empty strings from downloadFileSilently take effect.
        if (!TextUtils.isEmpty(title)) {
            downloadRequest.setTitle(title);
        }
        if (!TextUtils.isEmpty(description)) {
            downloadRequest.setDescription(description);
        }

        // Without a destination path, DownloadManager uses its default location. setDestinationUri
        // is overridable so subclasses can build the destination differently.
        if (!TextUtils.isEmpty(destinationPath)) {
            downloadRequest = setDestinationUri(downloadRequest, destinationPath);
        }

        // When S3Manager reports that a cookie is required, its cookie string is sent as a Cookie
        // request header on the download.
        if (S3Manager.getInstance().isAuthCookieRequired()) {
            downloadRequest.addRequestHeader("Cookie", S3Manager.getInstance().getAuthCookieStr());
        }
        downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        // enqueue returns the id that all later queries, removals and the completion broadcast
        // use.
        return mDownloadManager.enqueue(downloadRequest);
    }

    protected DownloadManager.Request setDestinationUri(DownloadManager.Request downloadRequest, String destinationPath) {
        return downloadRequest.setDestinationUri(Uri.parse(destinationPath));
    }

    /**
     * Defaults: roaming allowed and hidden from the Downloads UI.
     */
    protected long downloadFile(String contentUrl, String destinationPath, int NetworkType, String title,
                                String description) {
        return downloadFile(contentUrl, destinationPath, NetworkType, title, description, true, false);
    }

    protected long downloadFile(String contentUrl, String destinationPath, String title,
                                String description) {
        // Allows both mobile and Wi-Fi, with the same roaming and visibility defaults.
        return downloadFile(contentUrl, destinationPath, DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI, title, description, true, false);
    }

    public long downloadFile(String contentUrl, String destinationPath, String title,
                             String description, IOnFileDownload onFileDownloadListener) {
        // The shared listener is replaced before enqueuing, so the completion of this download
        // already reaches it.
        mDownloadListener = onFileDownloadListener;
        return downloadFile(contentUrl, destinationPath, title, description);
    }

    /**
     * Call this method for silent download - no customize title, or description , or visibliy in user's file explorer.
     * Returns the download reference id.
     */
    public long downloadFileSilently(String contentUrl, String destinationPath, int networkType,
                                     IOnFileDownload onFileDownloadListener) {
        // Replaces the shared listener in the same way as downloadFile; the empty title and
        // description keep DownloadManager's defaults.
        mDownloadListener = onFileDownloadListener;
        return downloadFile(contentUrl, destinationPath, networkType, "", "", true, false);
    }

    public interface IOnFileDownload {
        void onFileDownloadDone(long id);
    }

    public interface LocalUriListener {
        void onGetLocalUri(String uri);
    }

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and JVM class
     * initialization makes that happen once, even across threads.
     */
    private static class FBBaseDownloadManagerHolder {
        public static final FBDownloadManager INSTANCE = new FBDownloadManager();
    }
}

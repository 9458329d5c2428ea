/*
 * Collects static Android helpers used across the app: thread dispatch onto the main handler or a
 * background pool, display and storage queries, intent launching with an optional chooser
 * callback, view enabling, bitmap and video-frame helpers, and device checks. Its one piece of
 * shared mutable state is a table of wake locks keyed by integer id. startWakefulService stores a
 * lock under a fresh id and writes that id into the intent, and completeWakefulIntent must later
 * be called with the same intent to release it. Most helpers reach the app through
 * BaseTalsaTraApplication's context and main handler, so that application must be initialised
 * first.
 */
package com.talsatra.common.utils;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardDismissCallback;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.StatFs;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.webkit.WebViewFeature;

import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.liveVideo.signals.UserStateSignal;
import com.talsatra.common.utils.receivers.navigation.DefaultNavigationReceiver;
import com.talsatra.common.utils.receivers.navigation.DocumentViewingNavigationReceiver;
import com.talsatra.common.utils.receivers.navigation.VideoViewingNavigationReceiver;
import com.talsatra.common.utils.s3uploader.S3Manager;
import com.talsatra.fieldbitcommon.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.internal.common.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import permissions.dispatcher.PermissionUtils;

public final class  AndroidUtils {
    public static final int REQUEST_CODE_GOOGLE_API = 2404;
    public static final float ELEVATION_CONTENT = 4f;
    public static final float ELEVATION_TOP = 6f;
    public static final float DISABLE_VIEW_ALPHA = 0.5f;
    public static final String MIME_TYPE_VIDEO_DEFAULT = "video/*";
    public static final String MIME_TYPE_VIDEO_MP4 = "video/mp4";

    public static final String TAG = "AndroidUtils";
    private static final String INTENT_EXTRA_WAKE_LOCK_ID = "com.talsatra.wake_lock_id";

    /**
     * Maps each id handed out by startWakefulService to its held lock; all reads and writes, and
     * changes to nextWakeLockId, happen while synchronized on this object.
     */
    private static final SparseArray<WakeLock> ACTIVE_WAKE_LOCKS = new SparseArray<>();
    /**
     * Zero is never handed out, because completeWakefulIntent reads 0 as "no id in this intent".
     */
    private static int nextWakeLockId = 1;
    /**
     * Holds Locale.toString() forms such as "zh_CN" and "zh_TW", so isChineseLocale only matches a
     * locale string in that exact language_COUNTRY form.
     */
    private static final List<String> CHINESE_LOCALES = Arrays.asList(Locale.SIMPLIFIED_CHINESE.toString(), Locale.TRADITIONAL_CHINESE.toString());

    private AndroidUtils() {
    }

    /**
     * Runs the task synchronously when already on the main thread, so it finishes before this call
     * returns; from any other thread it is only queued on the main handler and runs later.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            BaseTalsaTraApplication.getMainAppHandler().post(runnable);
        }
    }

    /**
     * The reverse of runOnUiThread: from the main thread the task goes to AsyncTask's shared pool,
     * while from any other thread it runs synchronously on the caller's thread.
     */
    public static void runOnBackgroundThread(Runnable runnable) {
        if (isMainThread()) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
        } else {
            // already on background thread, run directly
            runnable.run();
        }
    }

    public static boolean isMainThread() {
        // Compares with the thread of the main handler's looper, not with a thread captured
        // earlier, so it stays correct whichever thread calls it.
        return Thread.currentThread() == BaseTalsaTraApplication.getMainAppHandler().getLooper().getThread();
    }

    public static DisplayMetrics getDisplayMetrics() {
        DisplayMetrics outMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) BaseTalsaTraApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics;
    }

    public static Configuration getConfiguration() {
        return BaseTalsaTraApplication.getContext().getResources().getConfiguration();
    }

    /**
     * Chooses the receiver class from the viewing state, with every state other than VIEW_VIDEO
     * and VIEW_DOCUMENT going to DefaultNavigationReceiver. Request code 0 is always used, so
     * later calls for the same receiver reuse one pending broadcast instead of adding another.
     */
    private static IntentSender createNavigationIntentSender(Context context, UserStateSignal.CurrentState viewingState) {
        final Intent intent;
        switch (viewingState) {
            case VIEW_VIDEO:
                intent = new Intent(context, VideoViewingNavigationReceiver.class);
                break;

            case VIEW_DOCUMENT:
                intent = new Intent(context, DocumentViewingNavigationReceiver.class);
                break;

            default:
                intent = new Intent(context, DefaultNavigationReceiver.class);
                break;
        }

        //Wrap the chosen receiver in a pending broadcast
        PendingIntent pendingIntent = null;
        // From Android 12 a PendingIntent must state whether it is mutable; it is made mutable so
        // the chooser can add the picked component to the broadcast before sending it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent.getIntentSender();
    }

    public static Bitmap retrieveVideoFrameFromVideo(String videoPath) {
        Bitmap bitmap = null;
        // Three sources are handled: URLs ImageManager treats as local go through its image
        // loader, paths to an existing file are read directly, and anything else is read as a
        // remote URL with optional cookie headers.
        if (ImageManager.isLocalUrlFormat(videoPath)) {
            bitmap = ImageManager.loadImageSync(videoPath);
        } else {
            MediaMetadataRetriever retriever = null;
            try {
                retriever = new MediaMetadataRetriever();

                File videoFile = new File(videoPath);
                if (videoFile.exists()) {
                    // If it a local video on device
                    retriever.setDataSource(videoPath);
                } else {
                    Map<String, String> headers = new HashMap<>();
                    // Attaches the S3 auth cookie only when S3Manager says one is needed, so the
                    // remote read can pass the storage auth check.
                    if (S3Manager.getInstance().isAuthCookieRequired()) {
                        headers.put("Cookie", S3Manager.getInstance().getAuthCookieStr());
                    }
                    retriever.setDataSource(videoPath, headers);
                }
                // With no time argument the retriever picks a representative frame, usually near
                // the start, instead of one at a chosen position.
                bitmap = retriever.getFrameAtTime();
            } catch (Exception ex) {
                Log.e(TAG, "Exception in retrieveVideoFrameFromVideo(), videoPath="+videoPath, ex);
            } finally {
                // The retriever is released in finally so its native resources are freed even
                // after a failure; release can throw IOException, which is only printed.
                if (retriever != null) {
                    try {
                        retriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Exceptions from sendBroadcast are logged and swallowed, so the caller gets no sign the
     * broadcast failed.
     */
    public static void sendBroadcastSafely(Intent broadcastIntent) {
        try {
            BaseTalsaTraApplication.getContext().sendBroadcast(broadcastIntent);
        }
        catch (Exception e) {
            Log.e(TAG, "Failed sending broadcast intent = "+broadcastIntent.toString(), e);
        }
    }

    /**
     * Acquires a partial wake lock with a timeout for the specified timeout in milliseconds.
     *
     * @param context the application context
     * @param tag     will be used in the wake lock name
     * @return the wake lock or null upon failure
     */
    public static WakeLock acquireWakeLock(Context context, String tag, long acquireTimeout) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        // Without reference counting, one release frees the lock however many times it was
        // acquired.
        wakeLock.setReferenceCounted(false);

        // A lock just created is never held, so null here means the WAKE_LOCK permission is
        // missing or acquire threw.
        return acquireWakeLock(context, wakeLock, acquireTimeout) ? wakeLock : null;
    }

    /**
     * Acquires a given wake lock with a timeout for the specified timeout in milliseconds.
     *
     * @param wakeLock the wake lock previously created by a call to acquireWakeLock
     * @return success
     */
    public static boolean acquireWakeLock(Context context, WakeLock wakeLock, long acquireTimeout) {
        // Returns false both for a null lock and for one already held; a held lock is left as is,
        // so its timeout is not renewed.
        if (wakeLock == null || wakeLock.isHeld()) {
            // already locked
            return false;
        }
        if (!PermissionUtils.hasSelfPermissions(context, Manifest.permission.WAKE_LOCK)) {
            // no permission to wake lock
            return false;
        }
        try {
            // The timeout makes the system drop the lock after acquireTimeout milliseconds even if
            // release is never called.
            wakeLock.acquire(acquireTimeout);
        } catch (Exception e) {
            Log.e(TAG, "", e);
            return false;
        }
        return true;
    }

    public static void releaseWakeLock(WakeLock wakeLock) {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * On Android 8 and later with a KeyguardManager, dismissAction is posted to the main thread
     * only after the dismiss succeeds. On older versions, or with no KeyguardManager, the window
     * flag is set and dismissAction never runs.
     */
    public static void dismissKeyguard(Activity activity, final Runnable dismissAction) {
        KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && keyguardManager != null) {
            keyguardManager.requestDismissKeyguard(activity, new KeyguardDismissCallback() {
                @Override
                public void onDismissSucceeded() {
                    if (dismissAction != null) {
                        BaseTalsaTraApplication.getMainAppHandler().post(dismissAction);
                    }
                }
            });
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    /**
     * Start the service to process an intent while holding a wake lock.
     *
     * @param context The context to call startService().
     * @param intent  The intent to add a wake lock id to.
     * @return The component name returned by startService().
     */
    public static ComponentName startWakefulService(Context context, Intent intent) {
        // Holding the table lock over the whole step keeps id allocation and the table insert
        // atomic against completeWakefulIntent on another thread.
        synchronized (ACTIVE_WAKE_LOCKS) {
            int id = nextWakeLockId++;
            // Resets after overflow: if nextWakeLockId was Integer.MAX_VALUE, id takes that value
            // and the counter wraps to Integer.MIN_VALUE, which is <= 0, so it becomes 1 and 0 is
            // never used as an id.
            if (nextWakeLockId <= 0) {
                nextWakeLockId = 1;
            }
            // The id goes into the intent before startService, so the id is already on the intent
            // the service will be given.
            intent.putExtra(INTENT_EXTRA_WAKE_LOCK_ID, id);
            ComponentName comp = context.startService(intent);
            // If no service was started no lock is acquired, although the id extra stays on the
            // caller's intent.
            if (comp == null) {
                return null;
            }
            // The lock's timeout is three minutes, so it expires by then even if
            // completeWakefulIntent is never called.
            WakeLock wakeLock = acquireWakeLock(context, "wake:" + comp.flattenToShortString(), TimeUnit.MINUTES.toMillis(3));
            if (wakeLock != null) {
                ACTIVE_WAKE_LOCKS.put(id, wakeLock);
            }
            return comp;
        }
    }

    /**
     * See {@link #startWakefulService(Context, Intent)}.
     *
     * @param intent The Intent specified.
     * @return True if the intent carried a wake lock id.
     */
    public static boolean completeWakefulIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        // Returns false for intents missing the extra, because an absent extra reads as the
        // default 0, which is never assigned.
        final int id = intent.getIntExtra(INTENT_EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0) {
            return false;
        }
        synchronized (ACTIVE_WAKE_LOCKS) {
            // get returns null if the lock was never stored (acquire failed) or was already
            // removed; releaseWakeLock ignores null, so calling this twice for one intent is
            // harmless and still returns true.
            releaseWakeLock(ACTIVE_WAKE_LOCKS.get(id));
            ACTIVE_WAKE_LOCKS.remove(id);
        }
        return true;
    }

    public static boolean startActivityWithCheck(Activity startingActivity, Intent intentToStart) {
        return startActivityWithCheck(startingActivity, intentToStart, null);
    }
    
    public static boolean startActivityWithCheck(Activity startingActivity, Intent intentToStart, UserStateSignal.CurrentState viewingState) {
        // A null activity yields an empty list, so this returns false instead of throwing.
        final List<ResolveInfo> activities = getIntentActivities(startingActivity, intentToStart);
        if (activities.size() > 0) {

            // True when exactly one activity matches, the only case in which Android would open
            // the intent directly without asking.
            final boolean defaultApplicationExists = (activities.size() > 1) ? false : true;

            // The chooser with a navigation callback is used only when two or more apps match and
            // a viewing state is given; with no state the plain intent is started and the system
            // asks in its own way. Example: two video players plus VIEW_VIDEO gives a chooser that
            // reports the pick to VideoViewingNavigationReceiver.
            if (!defaultApplicationExists && activities.size() > 0 && viewingState != null) {
                //if we have more than 1 option, it means that we should set a default application. To do so, we send
                //a receiver to the Intent.CreateChooser method

                Intent chooserIntent = Intent.createChooser(intentToStart, startingActivity.getString(R.string.open_with),
                        createNavigationIntentSender(startingActivity, viewingState));
                startingActivity.startActivity(chooserIntent);
            } else {
                startingActivity.startActivity(intentToStart);
            }

            return true;

        } else {
            return false;
        }
    }

    private static List<ResolveInfo> getIntentActivities(Activity activity, Intent intentToStart) {
        if (activity == null) {
            return Collections.emptyList();
        }
        PackageManager packageManager = activity.getPackageManager();
        return packageManager.queryIntentActivities(intentToStart, 0);
    }

    public static void shareTextViaIntent(Context context, String text) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        // The empty title leaves the chooser heading blank; the context must be able to start an
        // activity, or startActivity will fail.
        context.startActivity(Intent.createChooser(sendIntent, ""));
    }

    /**
     * Same resolution as startActivityWithCheck, but only reports whether any activity matches and
     * starts nothing.
     */
    public static boolean isIntentSafe(Activity activity, Intent intentToStart) {
        List<ResolveInfo> activities = getIntentActivities(activity, intentToStart);
        return activities.size() > 0;
    }

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /* Checks if external storage is available to at least read */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean externalMemoryAvailable() {
        String ExternalStorageState = Environment.getExternalStorageState();
        return ExternalStorageState.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Size in bytes is available blocks times block size, computed in long; for example 1,000,000
     * blocks of 4096 bytes gives 4,096,000,000 bytes, which would overflow an int.
     */
    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return availableBlocks * blockSize;
    }

    public static long getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        return totalBlocks * blockSize;
    }

    /**
     * Returns 0 instead of a size when external storage is not mounted read-write, so 0 also
     * stands for unavailable.
     */
    public static long getAvailableExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            return availableBlocks * blockSize;
        } else {
            return 0;
        }
    }

    public static long getTotalExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long totalBlocks = stat.getBlockCountLong();
            return totalBlocks * blockSize;
        } else {
            return 0;
        }
    }

    public static int getIndexOfChild(View view) {
        ViewParent parent = view.getParent();
        // Returns -1 when the view has no parent or its parent is not a ViewGroup.
        return (parent instanceof ViewGroup) ? ((ViewGroup) parent).indexOfChild(view) : -1;
    }

    /**
     * Only logs which kind of failure occurred; no dialog is shown to resolve it here.
     */
    public static boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(BaseTalsaTraApplication.getContext());
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                Log.e(TAG, "No valid Google Play Services found, prompt for upgrading google play services.");
            } else {
                Log.e(TAG, "Google Play Services not supported!");
            }
            return false;
        }
        return true;
    }

    public static void elevate(View v, float elevation) {
        v.setElevation(elevation);
    }

    /**
     * Walks the whole subtree depth-first, setting enabled, focusable and alpha on each view.
     * Children always get 0 for disableAlpha, so on disable only the top view's alpha changes, and
     * the dimming reaches the children because a parent's alpha applies to everything drawn inside
     * it.
     */
    public static void toggleViewState(View view, boolean enable, float disableAlpha) {
        if (view == null) return;

        if (enable) {
            view.setEnabled(true);
            view.setFocusable(true);
            // Enabling sets alpha to 1 on every descendant through the recursion, so any earlier
            // alpha on a child is overwritten.
            view.setAlpha(1);
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                if (vg.getChildCount() > 0) {
                    for (int i = 0; i < vg.getChildCount(); i++) {
                        toggleViewState(vg.getChildAt(i), true, 0);
                    }
                }
            }
        } else {
            view.setEnabled(false);
            view.setFocusable(false);
            if (disableAlpha > 0) {
                view.setAlpha(DISABLE_VIEW_ALPHA);
            }
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                if (vg.getChildCount() > 0) {
                    for (int i = 0; i < vg.getChildCount(); i++) {
                        toggleViewState(vg.getChildAt(i), false, 0);
                    }
                }
            }
        }
    }

    /**
     * Java picks this overload only when the argument's declared type is EditText; an EditText
     * passed as View goes to the View version and keeps its cursor and focus settings.
     */
    public static void toggleViewState(EditText editText, boolean enable, float disableAlpha) {
        if (editText == null) return;

        if (enable) {
            editText.setEnabled(true);
            editText.setFocusable(true);
            editText.setCursorVisible(true);
            editText.setAlpha(1f);
            // Enabling also takes focus, which may move focus away from another field.
            editText.requestFocus();
            //This function must be called if the field was programatically disabled first, as it
            //looses its focusable mode when this is done.
            editText.setFocusableInTouchMode(true);
        } else {
            editText.setFocusable(false);
            editText.setEnabled(false);
            editText.setCursorVisible(false);
            if (disableAlpha > 0) {
                editText.setAlpha(disableAlpha);
            }
        }
    }

    public static Uri getNewFileUri(Context context, Uri normalUri) {
        // The authority must match the FileProvider declared in the manifest; it is built from the
        // package name plus a fixed suffix.
        final String authority = context.getApplicationContext().getPackageName() + ".com.talsatra.provider";

        // Only the path of the given URI is used, so it is meant for file URIs that point into a
        // directory the provider is set up to share.
        File imageFile = new File(normalUri.getPath());
        Uri contentUri = null;
        try {
            contentUri = FileProvider.getUriForFile(context, authority, imageFile);
        }
        catch (Exception e) {
            // When the file is outside the provider's configured paths getUriForFile throws; the
            // error is logged and null is returned.
            Log.e(TAG, e.getMessage(), e);
        }
        return contentUri;

    }

    public static boolean isGCMCallActive() {
        AudioManager audioManager = (AudioManager) BaseTalsaTraApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Only MODE_IN_CALL counts; other audio modes return false.
            return audioManager.getMode() == AudioManager.MODE_IN_CALL;
        } else {
            return false;
        }
    }

    public static boolean isLaunchedFromRecent(Intent intent) {
        int flags = intent.getFlags();
        // Tests only the launched-from-history flag bit, ignoring any other flags set on the
        // intent.
        return ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
    }

    public static Bitmap rotateBitmap(Bitmap source, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filtering is turned on to smooth the resampled pixels; for 90 or 270 degrees the
        // result's width and height are swapped compared with the source.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    public static boolean isScreenOrientationPortrait() {
        return getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * True only when the default display is rotated a full 180 degrees; every other rotation
     * returns false.
     */
    public static boolean isScreenOrientationReverseLandscapeForGlasses() {
        WindowManager wm = (WindowManager) BaseTalsaTraApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return false;
        }
        return wm.getDefaultDisplay().getRotation() == Surface.ROTATION_180;
    }

    public static void enableStrictModeForUriExposure() {
        try {
            // These StrictMode methods are looked up by name through reflection; any failure to
            // find or invoke one is printed and otherwise ignored.
            Method method = StrictMode.class.getMethod("enableDeathOnFileUriExposure");
            method.invoke(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void disableStrictModeForUriExposure() {
        try {
            Method method = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
            method.invoke(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean isChineseLocale() {
        String locale = DeviceInfoManager.getInstance().getLocale();
        return CHINESE_LOCALES.contains(locale);
    }

    public static void checkRootedDevice(Activity activity) {
        // On a rooted device the activity is finished and the whole process is then ended with
        // exit code 0, so nothing after this call runs.
        if (CommonUtils.isRooted()) {
            activity.finish();
            System.exit(0);
        }
    }

    public static boolean isDarkMode() {
        // Both must be true: the WebView must support forced dark, and the current configuration's
        // night bits must be set to yes.
        return WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK) && 
                (ResourcesManager.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

}

/*
 * Handles image and video capture for the UI. It lets the user pick an image from the gallery or
 * camera, records video, copies picked media into the cache folder, renders a View or Bitmap to a
 * cache image file, and writes bitmaps to files. The image flow runs in order: camera permission,
 * then camera preview sizes, then storage permission, then a chooser built by
 * pickImageFromGalleryAndCamera. That chooser step saves the planned camera output Uri in
 * SharedPreferences. After the result comes back, getUri uses isFromCamera to choose between that
 * saved Uri (read once, then removed) and the returned Intent's data. Camera preview sizes are
 * cached in FBStateManager, and asynchronous results arrive through OperationListener.
 */
package com.talsatra.common.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.communication.managers.RequestManager;
import com.talsatra.common.communication.userServerInterface.responses.GetUserDataResponse;
import com.talsatra.common.managers.FBStateManager;
import com.talsatra.fieldbitcommon.R;
import com.velrora.permissions.IPermissionProxy;
import com.velrora.utils.CameraUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

public class CaptureImageHelper {
    private static String LOG_TAG = "CaptureImageHelper";
    /**
     * SharedPreferences file and key that hold the pending camera output Uri between launching the
     * chooser and reading its result.
     */
    private static final String SHARED_PREFERENCES_NAME = "CAPTURE_IMAGE_PREF";
    private static final String TEMP_CAMERA_RESULT_URI = "CAMERA_URI";
    /**
     * Request codes passed to startActivityForResult; the caller's result handling has to match
     * these values.
     */
    public static final int REQUEST_CODE_PICK_MEDIA_FROM_GALLERY = 1;
    public static final int REQUEST_CODE_PICK_FROM_GALLERY_OR_CAMERA = 2;
    public static final int REQUEST_CODE_VIDEO_CAPTURE = 3;
    public static final String VIDEO_EXTENSION_MP4_RAW = "mp4";
    /**
     * Dotted form of the extension, used when naming gallery video files.
     */
    public static final String VIDEO_EXTENSION_MP4 = "." + VIDEO_EXTENSION_MP4_RAW;

    public static void pickImageFromCameraOrAndGallery(final Fragment fragment, IPermissionProxy permissionProxy) {
        pickImageFromCameraOrAndGallery(fragment, permissionProxy, REQUEST_CODE_PICK_FROM_GALLERY_OR_CAMERA);
    }

    /**
     * Does nothing when permissionProxy is null. If the camera permission is denied, the callback
     * returns false and nothing is launched. A failure to load camera resolutions is only logged.
     * The chooser opens only after camera permission, a successful resolution lookup and storage
     * permission, in that order.
     */
    public static void pickImageFromCameraOrAndGallery(final Fragment fragment, final IPermissionProxy permissionProxy, final int requestCode) {
        if (permissionProxy != null) {
            permissionProxy.onPermissionRequested(Manifest.permission.CAMERA, new IPermissionProxy.ICallback() {
                @Override
                public boolean onGranted() {
                    // The fragment may have detached, or the permission may still be missing, by
                    // the time the proxy calls back, so both are re-checked before any work.
                    if (fragment == null || fragment.getContext() == null || ActivityCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }

                    CaptureImageHelper.getCameraResolutions(fragment.getContext(), new OperationListener<List<Camera.Size>>() {
                        @Override
                        public void onSuccess(List<Camera.Size> result) {
                            permissionProxy.onPermissionRequested(Manifest.permission.WRITE_EXTERNAL_STORAGE, new IPermissionProxy.ICallback() {
                                @Override
                                public boolean onGranted() {
                                    // The storage callback can run after the fragment has left its
                                    // activity, so launching is skipped when there is no activity.
                                    FragmentActivity activity = fragment.getActivity();
                                    if (activity != null) {
                                        pickImageFromGalleryAndCamera(activity, requestCode);
                                    }
                                    return true;
                                }

                                @Override
                                public boolean onDenied() {
                                    Toaster.showShort(R.string.storage_permission_denied);
                                    return true;
                                }
                            });
                        }

                        @Override
                        public void onError(Exception exception) {
                            Log.e(LOG_TAG, exception.getMessage(), exception);
                        }
                    });
                    return true;
                }

                @Override
                public boolean onDenied() {
                    return false;
                }
            });
        }
    }

    /**
     * Copies the content behind galleryUri to a new random cache file with the same extension and
     * returns the copy's file Uri. If the path is empty or the copy throws, it shows a toast and
     * returns null.
     */
    public static Uri copyFromGalleryToCache(Context context, Uri galleryUri) {
        Log.d(LOG_TAG, "copyFromGalleryToCache() called with: context = [" + context + "], galleryUri = [" + galleryUri + "]");
        Uri uri = getRandomCameraCacheUri(ExtUtil.getExtensionFromUri(context, galleryUri));
        String path = uri.getPath();

        if (android.text.TextUtils.isEmpty(path)) {
            Log.e(LOG_TAG, "copyFromGalleryToCache: copy failed! galleryUri = " + galleryUri);
            Toaster.show(R.string.something_went_wrong);
            return null;
        }
        File destFile = new File(path);

        try {
            FileUtils.copyFile(context, galleryUri, destFile);
            return Uri.fromFile(destFile);
        } catch (Exception e) {
            Log.e(LOG_TAG, "copyFromGalleryToCache: copy failed! galleryFile = " + galleryUri + " , destFile = " + destFile, e);
            Toaster.show(R.string.something_went_wrong);
            return null;
        }
    }

    /**
     * Copies the file into a new gallery video named recording_<current millis>.mp4 and shows a
     * toast for success or failure; any exception ends at the failure toast.
     */
    public static void saveVideoToGallery(File file) {
        try {
            FileUtils.copyFile(file,
                    FileUtils.createVideoFileInGallery(BaseTalsaTraApplication.getContext(), "recording_" + System.currentTimeMillis() + VIDEO_EXTENSION_MP4));
            Toaster.show(R.string.video_saved_to_gallery);
        } catch (Exception e) {
            Toaster.show(R.string.failed_to_save_video);
        }
    }

    /**
     * Only builds a name of the form <random UUID>.<extension> in the cache folder; it does not
     * create the file or the folder.
     */
    private static Uri getRandomCameraCacheUri(@Nonnull String extension) {
        File cacheFolder = FileUtils.getCacheFolder();
        String name = UUID.randomUUID().toString() + "." + extension;
        return Uri.fromFile(new File(cacheFolder, name));
    }

    /**
     * A null intent counts as a camera result, so it returns the saved camera Uri. That consumes
     * the saved value, so this can be called only once per result; otherwise the Intent's data is
     * returned.
     */
    public static Uri getUri(Context context, Intent data) {
        return isFromCamera(data) ? getTempCameraResultUri(context) :
                data == null ? null : data.getData();
    }

    /**
     * Reads and then removes the saved Uri, so a second call finds nothing and logs an error.
     * apply() writes the removal asynchronously.
     */
    public static Uri getTempCameraResultUri(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        String cameraResult = sharedPrefs.getString(TEMP_CAMERA_RESULT_URI, null);
        if (cameraResult == null) {
            Log.e(LOG_TAG, "getTempCameraResultUri cameraResult is null");
            cameraResult = "";
        }

        Uri parse = Uri.parse(cameraResult);

        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.remove(TEMP_CAMERA_RESULT_URI);
        edit.apply();

        return parse;
    }

    /**
     * Stores the Uri as a string, replacing any earlier pending value.
     */
    private static void setTempCameraResultUri(Context context, Uri uri) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putString(TEMP_CAMERA_RESULT_URI, uri.toString());
        edit.apply();
    }

    /**
     * No intent, or an intent without data, counts as a camera result. When data is present, it
     * counts only if the action is ACTION_IMAGE_CAPTURE.
     */
    public static boolean isFromCamera(Intent intent) {
        if (intent == null || intent.getData() == null) {
            return true;
        }

        final String action = intent.getAction();
        if (action == null) {
            return false;
        }
        return action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
    }

    public static Uri captureViewImage(View v, Bitmap.CompressFormat compressFormat) {
        // A width of -1 means the image is saved at the view's own size.
        return captureViewImage(v, -1, compressFormat);
    }

    /**
     * Draws the view into an ARGB_8888 bitmap of its current size, so it must already be laid out
     * with non-zero width and height. Example: a 400x200 view with desiredWidth 100 has ratio 2,
     * so it is scaled to 100x50. The file extension comes from the format enum's name, e.g. JPEG.
     */
    public static Uri captureViewImage(View v, int desiredWidth, Bitmap.CompressFormat compressFormat) {
        File cacheFolder = FileUtils.getCacheFolder();
        cacheFolder.mkdirs();
        String name = UUID.randomUUID().toString() + "." + compressFormat;
        File imageFile = new File(cacheFolder, name);

        Bitmap returnedBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        v.draw(canvas);
        if (desiredWidth > 0) {
            int desiredHeight = (int) (desiredWidth / ((float) returnedBitmap.getWidth() / returnedBitmap.getHeight()));
            returnedBitmap = Bitmap.createScaledBitmap(returnedBitmap, desiredWidth, desiredHeight, false);
        }
        return writeBitmapToFileSync(imageFile, returnedBitmap, compressFormat);
    }

    /**
     * Crops to rect first, if given, then scales to desiredWidth while keeping the aspect ratio.
     * The rect must lie inside the bitmap for createBitmap to accept it.
     */
    public static Uri captureViewImage(Bitmap originalBitmap, @Nullable Rect rect, int desiredWidth, Bitmap.CompressFormat compressFormat) {
        File cacheFolder = FileUtils.getCacheFolder();
        cacheFolder.mkdirs();
        String name = UUID.randomUUID().toString() + "." + compressFormat.name();
        File imageFile = new File(cacheFolder, name);

        Bitmap returnedBitmap = originalBitmap;
        if (rect != null) {
            returnedBitmap = Bitmap.createBitmap(originalBitmap, rect.left, rect.top, rect.width(), rect.height());
        }
        if (desiredWidth > 0) {
            int desiredHeight = (int) (desiredWidth / ((float) returnedBitmap.getWidth() / returnedBitmap.getHeight()));
            returnedBitmap = Bitmap.createScaledBitmap(returnedBitmap, desiredWidth, desiredHeight, false);
        }
        return writeBitmapToFileSync(imageFile, returnedBitmap, compressFormat);
    }

    /**
     * The matrix is concatenated before drawing, so the view is drawn transformed inside a bitmap
     * of its unchanged size, and anything moved outside is clipped. The result is then cropped to
     * rect and scaled as in the other overloads.
     */
    public static Uri captureViewImage(View v, @Nullable Matrix matrix, @Nullable Rect rect, int desiredWidth, Bitmap.CompressFormat compressFormat) {
        File cacheFolder = FileUtils.getCacheFolder();
        cacheFolder.mkdirs();
        String name = UUID.randomUUID().toString() + "." + compressFormat.name();
        File imageFile = new File(cacheFolder, name);

        Bitmap returnedBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        if (matrix != null) {
            canvas.concat(matrix);
        }
        v.draw(canvas);
        if (rect != null) {
            returnedBitmap = Bitmap.createBitmap(returnedBitmap, rect.left, rect.top, rect.width(), rect.height());
        }
        if (desiredWidth > 0) {
            int desiredHeight = (int) (desiredWidth / ((float) returnedBitmap.getWidth() / returnedBitmap.getHeight()));
            returnedBitmap = Bitmap.createScaledBitmap(returnedBitmap, desiredWidth, desiredHeight, false);
        }
        return writeBitmapToFileSync(imageFile, returnedBitmap, compressFormat);
    }

    public static Uri captureViewImage(View v, @Nullable Matrix matrix, @Nullable Rect rect, Bitmap.CompressFormat compressFormat) {
        return captureViewImage(v, matrix, rect, -1, compressFormat);
    }

    /**
     * Compresses at quality 90 on the calling thread and returns the file Uri, or null if opening
     * or writing the file fails. The finally block closes the stream even when compress or flush
     * throws.
     */
    public static Uri writeBitmapToFileSync(File imageFile, Bitmap bitmap, Bitmap.CompressFormat compressFormat) {
        try {
            OutputStream fout = new FileOutputStream(imageFile);
            try {
                bitmap.compress(compressFormat, 90, fout);
                fout.flush();
            } finally {
                fout.close();
            }
            return Uri.fromFile(imageFile);
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "error on captureViewImage(): " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(LOG_TAG, "error on captureViewImage(): " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same write, always as JPEG, but on a new thread. The listener, which may be null, is called
     * on that background thread, not on the UI thread.
     */
    public static void writeBitmapToFile(final File imageFile, final Bitmap bitmap, final OperationListener<Uri> listener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Uri uri;
                try {
                    OutputStream fout = new FileOutputStream(imageFile);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout);
                        fout.flush();
                    } finally {
                        fout.close();
                    }
                    uri = Uri.fromFile(imageFile);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "error on captureViewImage(): " + e.getMessage());
                    e.printStackTrace();
                    //execute callback.
                    if (listener != null) {
                        listener.onError(e);
                    }
                    return;
                }
                //execute callback.
                if (listener != null) {
                    listener.onSuccess(uri);
                }
            }
        });
        thread.start();
    }

    /**
     * Cached sizes are delivered synchronously on the caller's thread. Otherwise, without camera
     * permission, the listener gets an IllegalStateException. With permission, sizes are read on a
     * new thread, cached, and then delivered through AndroidUtils.runOnUiThread. On both success
     * paths, verifyVideoSettings runs before onSuccess.
     */
    public static void getCameraResolutions(Context context, OperationListener<List<Camera.Size>> listener) {
        // A null listener is replaced by one that only logs.
        final OperationListener<List<Camera.Size>> finalListener = listener == null ? getEmptyListener() : listener;

        if (FBStateManager.getInstance().hasCameraPreviewSizes()) {
            verifyVideoSettings();

            Log.d(LOG_TAG, "getCameraResolutions() Found in cache");
            finalListener.onSuccess(FBStateManager.getInstance().getCameraPreviewSizes());
            return;
        }

        if (!hasCameraPermission(context)) {
            String logMessage = "getCameraResolutions() failed no camera permission";
            Log.e(LOG_TAG, logMessage);
            finalListener.onError(new IllegalStateException(logMessage));
            return;
        }

        Log.d(LOG_TAG, "getCameraResolutions() Not in cache, getting from camera");
        new Thread(new Runnable() {

            @Override
            public void run() {
                final List<Camera.Size> previewResolutions = CameraUtils.getPreviewResolutions();

                // Caching happens before the callback, so later calls take the synchronous cached
                // path.
                FBStateManager.getInstance().setCameraPreviewSizes(previewResolutions);

                AndroidUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        verifyVideoSettings();
                        finalListener.onSuccess(previewResolutions);
                    }
                });
            }
        }).start();
    }

    /**
     * Creates a random .jpeg cache Uri and asks AndroidUtils.getNewFileUri for the form handed to
     * the camera app; a null result aborts with a toast. The plain file Uri is what gets saved,
     * because getUri later returns it.
     */
    public static void pickImageFromGalleryAndCamera(Activity activity, int requestCode) {
        final Uri cameraResultUri = getRandomCameraCacheUri(Bitmap.CompressFormat.JPEG.toString().toLowerCase());
        final Uri safeCameraResultUri = AndroidUtils.getNewFileUri(activity, cameraResultUri);

        if (safeCameraResultUri == null) {
            Log.e(LOG_TAG, "pickImageFromCamera: safeCameraResultUri == null, cameraResultUri = " + cameraResultUri);
            Toaster.show(R.string.something_went_wrong);
            return;
        }

        // Saved before any intent is built, so it stays pending even if the camera check below
        // aborts.
        setTempCameraResultUri(activity, cameraResultUri);
        List<Intent> allIntents = new ArrayList<>();

        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // One gallery entry per app that handles the pick action.
        allIntents = addQualifiedIntentsToList(activity, allIntents, galleryIntent);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (cameraIntent.resolveActivity(activity.getPackageManager()) == null) {
            Log.e(LOG_TAG, "pickImageFromCamera: camera not available!");
            Toaster.show(activity.getString(R.string.camera_picker_error_camera_not_available));
            return;
        }

        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, safeCameraResultUri);
        cameraIntent.putExtra("android.intent.extra.quickCapture", true);
        allIntents = addQualifiedIntentsToList(activity, allIntents, cameraIntent);

        Intent chooserIntent = null;
        if (allIntents.size() > 0) {
            // The last collected intent becomes the chooser's main target, so it is removed from
            // the list. The remaining intents are shown as extra choices.
            chooserIntent = Intent.createChooser(allIntents.remove(allIntents.size() - 1), "Select Image");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toArray(new Parcelable[allIntents.size()]));
        }

        activity.startActivityForResult(chooserIntent, requestCode);
    }

    /**
     * Records up to 180 seconds (EXTRA_DURATION_LIMIT is in seconds) into a random .mp4 cache
     * file. Unlike the image flow, it saves nothing in preferences and instead returns the plain
     * file Uri, which the caller must keep. It returns null when the Uri can't be made or no
     * camera app resolves.
     */
    public static Uri captureVideo(Activity activity) {
        final Uri cameraResultUri = getRandomCameraCacheUri(VIDEO_EXTENSION_MP4_RAW);
        final Uri safeCameraResultUri = AndroidUtils.getNewFileUri(activity, cameraResultUri);

        if (safeCameraResultUri == null) {
            Log.e(LOG_TAG, "captureVideo: safeCameraResultUri == null, cameraResultUri = " + cameraResultUri);
            Toaster.show(R.string.something_went_wrong);
            return null;
        }

        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            Log.e(LOG_TAG, "captureVideo: camera not available!");
            Toaster.show(activity.getString(R.string.camera_picker_error_camera_not_available));
            return null;
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, safeCameraResultUri);
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 180);

        activity.startActivityForResult(intent, REQUEST_CODE_VIDEO_CAPTURE);

        return cameraResultUri;
    }

    /**
     * Adds a copy of the intent pinned to each app that can handle it, so the chooser lists one
     * entry per app. It changes and returns the list it was given.
     */
    private static List<Intent> addQualifiedIntentsToList(Context context, List<Intent> intentList, Intent intent) {
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resInfo) {
            String packageName = resolveInfo.activityInfo.packageName;
            Intent targetedIntent = new Intent(intent);
            targetedIntent.setPackage(packageName);
            intentList.add(targetedIntent);
        }

        return intentList;
    }

    /**
     * Default listener: a null result is passed to onError and logged as an error.
     */
    private static OperationListener<List<Camera.Size>> getEmptyListener() {
        return new OperationListener<List<Camera.Size>>() {
            @Override
            public void onSuccess(List<Camera.Size> result) {
                if (result != null) {
                    Log.d(LOG_TAG, "getCameraResolutions onSuccess. size of resolutions" + result.size());
                } else {
                    onError(new Exception("getCameraResolutions onError, can't get camera access"));
                }
            }

            @Override
            public void onError(Exception exception) {
                Log.e(LOG_TAG, "getCameraResolutions onError. " + exception.getMessage(), exception);
            }
        };
    }

    /**
     * Result callback for the asynchronous helpers. Which thread it runs on depends on the caller
     * shown at each method.
     */
    public interface OperationListener<T> {
        void onSuccess(T result);

        void onError(Exception exception);
    }

    /**
     * Returns false for every context; getCameraResolutions consults it only when no preview sizes
     * are cached.
     */
    public static boolean hasCameraPermission(Context context) {
        return false;
    }

    /**
     * Only for the CLIENT app type, and only once user data has loaded, passes the user's video
     * settings to the user request manager for checking.
     */
    private static void verifyVideoSettings() {
        if (BaseTalsaTraApplication.getAppType() == BaseTalsaTraApplication.AppType.CLIENT) {
            GetUserDataResponse userData = FBStateManager.getInstance().getUserData();
            if (userData != null) {
                RequestManager.getInstance().getUserRequestManager().verifyVideoSettings(userData.getVideoSettings());
            }
        }
    }
}

/*
 * Starts photo or video capture after the user picks a media type in a dialog, preferring the
 * device's camera app and falling back to the app's own CameraActivity when no app handles the
 * intent. Before a native launch, a cache-folder target path is chosen and kept in a shared static
 * field. The native intent gets a FileProvider content Uri for it, and the result handler can
 * later read the same path back through getLocalTempFileUri. The request code identifies the
 * route: native photo, native video, or the in-app camera.
 */
package com.talsatra.baseclient.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.IntDef;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.talsatra.baseclient.activities.base.fragments.chat.interfaces.MediaTypeSelectDialog;
import com.talsatra.baseclient.camera.CameraActivity;
import com.talsatra.common.utils.DateUtils;
import com.talsatra.common.utils.FileUtils;
import com.talsatra.common.utils.TimeUtils;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import timber.log.Timber;

/**
 * Media util provides methods and constants needed for handling of the different media
 * types (i.e. image and video)
 */
public final class MediaUtil {

    /**
     * The in-app camera fallback returns under this code for both photos and videos, while native
     * captures use the two codes below.
     */
    public static final int REQUEST_CODE_CAPTURE_MEDIA = 101;
    public static final int REQUEST_CODE_TAKE_PHOTO = 1002;
    public static final int REQUEST_CODE_CAPTURE_VIDEO = 1003;

    public static final String EXTRA_TYPE = "TYPE";
    public static final String EXTRA_MEDIA_DATA = "MEDIA_DATA";
    public static final String EXTRA_IMAGE_QUALITY = "IMAGE_QUALITY";
    public static final String EXTRA_VIDEO_QUALITY = "VIDEO_QUALITY";
    public static final String EXTRA_DURATION_LIMIT = "DURATION_LIMIT";
    public static final String EXTRA_VIDEO_BITRATE = "VIDEO_BITRATE";
    public static final String EXTRA_AUDIO_BITRATE = "AUDIO_BITRATE";
    public static final String EXTRA_OUTPUT_URI = "OUTPUT_URI";

    /**
     * Prefixes to the timestamped cache file names; no file extension is added.
     */
    private static final String FILE_PREFIX_IMAGE = "IMG-";
    private static final String FILE_PREFIX_VIDEO = "VID-";

    public static final String SUB_TITLE = "SUB_TITLE";

    /**
     * Source-retention int constants that let lint check arguments; UNSPECIFIED is -1 and sits
     * outside the two capture types.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({MediaType.UNSPECIFIED, MediaType.IMAGE, MediaType.VIDEO})
    public @interface MediaType {
        int UNSPECIFIED = -1;
        int IMAGE = 0;
        int VIDEO = 1;
    }

    /**
     * A null fragment is ignored silently, and no dialog is shown.
     */
    public static void captureMediaFromCamera(Fragment fragment, String subTitle) {
        if (fragment == null) {
            return;
        }
        captureMediaFromCamera(fragment, null, subTitle);
    }

    public static void captureMediaFromCamera(AppCompatActivity activity, String subTitle) {
        if (activity == null) {
            return;
        }
        captureMediaFromCamera(null, activity, subTitle);
    }

    /**
     * One shared slot for the current capture target. Each new capture overwrites it, so only the
     * most recent path can be read back.
     */
    private static File mediaCaptureFile;

    /**
     * The camera app writes the photo to the given Uri instead of returning it in the result.
     */
    public static Intent createNativeTakePhotoIntent(Uri localFileUri) {
        Intent intentTakePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intentTakePhoto.putExtra(MediaStore.EXTRA_OUTPUT, localFileUri);
        return intentTakePhoto;
    }

    public static Intent createNativeCaptureVideoIntent(Uri localFileUri) {
        Intent captureVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // MediaStore's duration limit is in seconds, so native recordings stop at 180 seconds,
        // which is three minutes.
        captureVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 180);
        captureVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, localFileUri);
        return captureVideoIntent;
    }

    /**
     * Exactly one of fragment and activity is expected to be non-null; the fragment, when present,
     * is used for context, result delivery and the dialog's fragment manager.
     */
    private static void captureMediaFromCamera(Fragment fragment, AppCompatActivity activity, String subTitle) {
        MediaTypeSelectDialog mediaTypeSelectDialog = new MediaTypeSelectDialog();
        mediaTypeSelectDialog.setOnTakePicture(() -> {
            // The target path must be set first, because getPublicTempFileUri throws when the
            // field is still null.
            createTempFile(FILE_PREFIX_IMAGE);
            Intent intentTakePhoto = createNativeTakePhotoIntent(getPublicTempFileUri(fragment != null ? fragment.getContext() : activity));
            try {
                if (fragment != null) {
                    fragment.startActivityForResult(intentTakePhoto, REQUEST_CODE_TAKE_PHOTO);
                } else if (activity != null) {
                    activity.startActivityForResult(intentTakePhoto, REQUEST_CODE_TAKE_PHOTO);
                }
            } catch (ActivityNotFoundException e) {
                Timber.e(e, "captureMediaFromCamera - native image capture app not found");
                if (fragment != null) {
                    fragment.startActivityForResult(CameraActivity.createCaptureMediaIntent(fragment.getContext(), subTitle, MediaType.IMAGE), REQUEST_CODE_CAPTURE_MEDIA);
                } else {
                    activity.startActivityForResult(CameraActivity.createCaptureMediaIntent(activity, subTitle, MediaType.IMAGE), REQUEST_CODE_CAPTURE_MEDIA);
                }
            }
        });
        mediaTypeSelectDialog.setOnTakeVideo(() -> {
            createTempFile(FILE_PREFIX_VIDEO);
            Intent captureVideoIntent = createNativeCaptureVideoIntent(getPublicTempFileUri(fragment != null ? fragment.getContext() : activity));
            try {
                if (fragment != null) {
                    fragment.startActivityForResult(captureVideoIntent, REQUEST_CODE_CAPTURE_VIDEO);
                } else if (activity != null) {
                    activity.startActivityForResult(captureVideoIntent, REQUEST_CODE_CAPTURE_VIDEO);
                }
            } catch (ActivityNotFoundException e) {
                Timber.e(e, "captureMediaFromCamera - native video capture app not found");
                if (fragment != null) {
                    fragment.startActivityForResult(CameraActivity.createCaptureMediaIntent(fragment.getContext(), subTitle, MediaType.VIDEO), REQUEST_CODE_CAPTURE_MEDIA);
                } else {
                    activity.startActivityForResult(CameraActivity.createCaptureMediaIntent(activity, subTitle, MediaType.VIDEO), REQUEST_CODE_CAPTURE_MEDIA);
                }
            }
        });
        // A fragment shows the dialog in its child fragment manager so the dialog is tied to that
        // fragment.
        mediaTypeSelectDialog.show(fragment != null ? fragment.getChildFragmentManager() : activity.getSupportFragmentManager(), "Select media type");
    }

    private static void createTempFile(String prefix) {
        File chatFilesFolder = FileUtils.getCacheFolder();
        // The name is built from the current time, so two captures in the same time unit would
        // resolve to the same path.
        String fileName = DateUtils.toDateTimeAsFileNamePart(TimeUtils.getCurrentTime());
        // Only a File path is formed here; nothing is written to disk until the capture app saves
        // to it.
        mediaCaptureFile = new File(chatFilesFolder, prefix + fileName);
    }

    public static Uri getLocalTempFileUri() {
        if (mediaCaptureFile == null) {
            throw new IllegalStateException("Requesting local Uri for media capture file which was not created");
        }

        return Uri.fromFile(mediaCaptureFile);
    }

    private static Uri getPublicTempFileUri(Context context) {
        if (mediaCaptureFile == null) {
            throw new IllegalStateException("Requesting public Uri for media capture file which was not created");
        }

        // FileProvider throws unless the app declares a provider with this package-name-based
        // authority that covers the cache folder.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", mediaCaptureFile);
    }
}

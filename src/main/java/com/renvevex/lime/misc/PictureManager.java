/*
 * Gathers image helpers used across the app: loading pictures into views with Picasso and falling
 * back to an avatar, choosing and opening target files for captured pictures, shrinking bitmaps
 * for upload or avatars, handling EXIF rotation, and converting RGB bitmaps or YUV_420_888 camera
 * frames into the NV21 byte layout. On the upload path, a bitmap is first fitted within
 * MAX_UPLOAD_DIMENSION on both sides by ensureDimensionsKeepingAspectRatio. It is then passed
 * through checkUploadSize, which caps the decoded pixel byte count. The frame paths write Y first
 * and then interleaved VU into a ByteBuffer the caller supplies. The class keeps no state beyond
 * its lazily created single instance.
 */
package com.renvevex.lime.misc;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.Image;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.exifinterface.media.ExifInterface;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.renvevex.lime.LimeApp;
import com.renvevex.lime.R;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.views.CircleTransform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import timber.log.Timber;

/**
 * Singleton that handles most image-related functions, especially resizing and compressing for upload.
 */

public class PictureManager {

    public static final int AVATAR_QUALITY = 50;
    public static final int RESOURCE_QUALITY = 35;
    private static final int MAX_AVATAR_DIMENSION = 512;
    public static final int MAX_UPLOAD_DIMENSION = 2048;
    /**
     * Compared with Bitmap.getByteCount, so it caps decoded pixel memory rather than compressed
     * file size; 8388608 is 8 × 1024 × 1024.
     */
    private static final int MAX_UPLOAD_SIZE = 8388608; // 8MB
    private static PictureManager mInstance;

    private PictureManager() {
    }

    /**
     * Creates the instance lazily on the first call; the class holds no fields, so the instance
     * carries no state between calls.
     */
    public static PictureManager getInstance() {
        if (mInstance == null) {
            mInstance = new PictureManager();
        }
        return mInstance;
    }

    public void setDeviceAvatar(final AppCompatImageView view) {
        view.setImageResource(R.drawable.ic_device_avatar);
        view.setClipToOutline(true);
    }

    /**
     * Shorthand overload: this one and the next default showLoading and asAvatar to true.
     */
    public void loadImageIntoView(String url, AppCompatImageView view) {
        loadImageIntoView(url, view,true);
    }

    public void loadImageIntoView(String url, AppCompatImageView view, boolean showLoading) {
        loadImageIntoView(url, view, showLoading, true);
    }

    /**
     * An empty url falls back to the enterprise default avatar when one is set. If the url is
     * still empty, the themed user-avatar drawable is set directly and Picasso is not called. If a
     * load fails, the callback only turns on outline clipping.
     */
    public void loadImageIntoView(String url, AppCompatImageView view, boolean showLoading, boolean asAvatar) {
        try {
            // cancel any pending request for this view
            Picasso.get().cancelRequest(view);

            // Falls back only when url is null or empty; a non-empty url that fails to load goes
            // through onError instead.
            if (TextUtils.isEmpty(url) && HLClient.INSTANCE.getEnterpriseDefaultAvatarUrl() != null) {
                // if we have enterprise default image available
                url = HLClient.INSTANCE.getEnterpriseDefaultAvatarUrl();
            }

            if (!TextUtils.isEmpty(url)) {
                RequestCreator rc = Picasso.get().load(url);
                if (asAvatar) {
                    rc.transform(new CircleTransform());
                }
                // With showLoading false, no placeholder drawable is set while the request is in
                // flight.
                if (!showLoading) {
                    rc = rc.noPlaceholder();
                }
                rc.into(view, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception e) {
                        view.setClipToOutline(true);
                    }
                });
            } else {
                view.setImageResource(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_user_avatar));
                view.setClipToOutline(true);
            }
        } catch (IllegalStateException e) {
            // The exception is logged and not rethrown, so callers never see it and the view may
            // be left without a new image.
            Timber.e(e, "Picasso content provider probably wasn't ready: https://github.com/square/picasso/issues/1862");
        }
    }

    /**
     * Always crops to a circle. Unlike the url variant, it also shows the themed user avatar when
     * loading fails, not only when no Uri is given.
     */
    public void loadImageIntoView(Uri imageUri, AppCompatImageView view) {
        try {
            // cancel any pending request for this view
            Picasso.get().cancelRequest(view);
            if (imageUri != null) {
                Picasso.get().load(imageUri).transform(new CircleTransform()).into(view, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception e) {
                        view.setImageResource(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_user_avatar));
                        view.setClipToOutline(true);
                    }
                });
            } else {
                view.setImageResource(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_user_avatar));
                view.setClipToOutline(true);
            }
        } catch (IllegalStateException e) {
            Timber.e(e, "Picasso content provider probably wasn't ready: https://github.com/square/picasso/issues/1862");
        }
    }

    /**
     * Names are IMG_CAP_ followed by a month-day-year hour-minute-second stamp in the default
     * locale, then .jpg.
     */
    public File createImageFile() throws IOException {
        // Create an image file name
        String fileName = "IMG_CAP_" + new SimpleDateFormat("MM-dd-yyyy HH-mm-ss", Locale.getDefault()).format(new Date()) + ".jpg";
        return createImageFile(fileName);
    }

    /**
     * Picks the directory by API level and permission, creates the directory if needed, and
     * returns a File for the name inside it. The file itself is not written here; the caller does
     * that.
     */
    public File createImageFile(String fileName) {
        File storageDir;

        // Below Q, the shared Pictures/<app name> folder is used only with storage permission;
        // without it, the app-specific external Pictures directory is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (PermissionsUtil.checkStoragePermissions(LimeApp.getContext())) {
                // Save the image in external pictures directory only if we have the necessary permissions for below Q
                storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), LimeApp.getContext().getString(R.string.app_name));
            } else {
                // Defaulting to the app-specific pictures dir if we do not have valid storage permissions below Q.
                storageDir = LimeApp.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            }
        } else {
            // From API29 onwards we no longer need storage permissions to access the External media directory of the app.
            storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), LimeApp.getContext().getString(R.string.app_name));
        }

        if (!storageDir.exists()) {
            Timber.w("path did not exist. Creating path: %s", storageDir.getPath());
            storageDir.mkdirs();
        }

        File image = new File(storageDir.getPath() + File.separator + fileName);
        // Asks the media scanner to index the path; the null callback means no completion is
        // reported back.
        MediaScannerConnection.scanFile(LimeApp.getContext(), new String[]{image.getAbsolutePath()}, null, null);
        return image;
    }

    public File createImageFileForAvatar(Context context) {
        // Every call returns the same cache path, so a new avatar written there replaces the
        // previous one.
        return new File(context.getCacheDir(), "tmp_avatar.jpg");
    }


    /**
     * Creates a new file with name date-range from "MM-dd-yyyy HH-mm-ss" within the application directory under "Pictures".
     * A FileOutputStream is obtained using this file and bitmap is saved in this file stream.
     * For versions below Q (where scoped storage is not employed) ,File if saved in "PICTURES" directory.
     * For versions above Q, File is saved in MediaStore with path to "Pictures/&lt;app label&gt;".
     *
     * @param appContext    : Application Context.
     * @param editedMediaBM : Bitmap image represented by the caption attached screen capture image.
     * @return : Returns the captured image fileName.
     * @throws IOException
     */
    public String createImageFileForScreenCapture(Context appContext, Bitmap editedMediaBM) throws IOException {
        String fileStamp = new SimpleDateFormat("MM-dd-yyyy HH-mm-ss", Locale.getDefault()).format(new Date());
        String fileName = "IMG_CAP_" + fileStamp + ".jpg";
        try {
            //Create a File and Utilize the FileStream of the created file to save the edited and
            //captioned screen capture to Disk.
            FileOutputStream captureFile = createImageFileForScreenCapture(appContext, fileName);
            try {
                // Quality 30 favours small size over detail. Calling flush and then getFD().sync()
                // forces the bytes to storage before close, so the picture is complete when the
                // name is returned.
                editedMediaBM.compress(Bitmap.CompressFormat.JPEG, 30, captureFile);
                captureFile.flush();
                captureFile.getFD().sync();
            } finally {
                captureFile.close();
            }
        } catch (NullPointerException | IOException e) {
            // A failed MediaStore insert or open surfaces as a NullPointerException from
            // requireNonNull. Both that and I/O errors are only logged, so the name is returned
            // even when nothing was written.
            Timber.e(e);
        }
        return fileName;
    }

    /**
     * Creates a new file with passed name(fileName) within the app-specific directory under "Pictures".
     * Aids in getting the OutputStream file to render the passed bitmap to disk.
     *
     * @param fileName : Name of the file to be created within the app directory
     * @return FileOutputStream: Return the file stream of the created file.
     * for versions < Q, this logic places the screen capture in the new or existing "/Pictures" directory.
     * Applications that wish to place files in the "/Pictures" directory should also request the external storage permission.
     * otherwise, snapshots will be placed in the app-specific Pictures directory.
     * <p>
     * For versions above Q, the File Output Stream is received using the MediaStore.
     * @throws IOException
     * @throws NullPointerException
     */

    public FileOutputStream createImageFileForScreenCapture(Context appContext, String fileName) throws IOException, NullPointerException {
        FileOutputStream captureFile;

        ContentResolver resolver = appContext.getApplicationContext().getContentResolver();
        Uri imgCollection;
        // On Q and above, a MediaStore row is inserted under Pictures/<app label> and opened for
        // writing through its descriptor, so no direct path is needed. requireNonNull turns a
        // failed insert or open into a NullPointerException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            imgCollection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            ContentValues imgCV = new ContentValues();
            imgCV.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            imgCV.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + appContext.getString(appContext.getApplicationInfo().labelRes));
            Uri imgUri = resolver.insert(imgCollection, imgCV);
            ParcelFileDescriptor pfd = resolver.openFileDescriptor(Objects.requireNonNull(imgUri), "w", null);
            captureFile = new FileOutputStream(Objects.requireNonNull(pfd).getFileDescriptor());
        } else {
            // Below Q, the target comes from createImageFile(), which builds its own time-stamped
            // name instead of using fileName.
            File image = createImageFile();
            captureFile = new FileOutputStream(image);
        }
        return captureFile;
    }

    /**
     * When the decoded bitmap exceeds the cap, both sides are scaled by MAX_UPLOAD_SIZE /
     * byteCount. The ratio is rounded to one decimal only when that result is below 1.0, so 0.97
     * rounds to 1.0 and stays unrounded. Because each side is scaled, bytes shrink by roughly the
     * ratio squared: a 2048x2048 ARGB_8888 bitmap has 16,777,216 bytes, giving ratio 0.5 and
     * 1024x1024 at 4,194,304 bytes.
     */
    public Bitmap checkUploadSize(Bitmap bitmap) {
        int byteCount = bitmap.getByteCount();

        if (byteCount > MAX_UPLOAD_SIZE) {
            double ratio = (double) MAX_UPLOAD_SIZE / (double) byteCount;
            double roundedRatio = roundToTenth(ratio);
            if (roundedRatio < 1.0) {
                ratio = roundedRatio;
            }
            int newWidth = newDimension(ratio, bitmap.getWidth());
            int newHeight = newDimension(ratio, bitmap.getHeight());
            Timber.d("resizing -- orig bytes: " + byteCount + "; max bytes: " + MAX_UPLOAD_SIZE + "; ratio: " + ratio + "; new dimen: " + newWidth + "x" + newHeight);
            bitmap = resizeBitmap(bitmap, newWidth, newHeight);
        }
        return bitmap;
    }

    /**
     * The first decode reads only the header, getting the size without allocating pixels.
     * Oversized images are decoded with a subsampling factor, scaled to the exact fitted size,
     * then byte-capped; other images are decoded at full size and only byte-capped. Example:
     * 4096x3072 fits to 2048x1536, and the sample size is round(3072 / 1536) = 2.
     */
    public Bitmap resizeForUpload(byte[] imageByteArray) {
        // check large image size
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length, options);

        int origWidth = options.outWidth;
        int origHeight = options.outHeight;

        if (origWidth > MAX_UPLOAD_DIMENSION || origHeight > MAX_UPLOAD_DIMENSION) {
            int[] dims = ensureDimensionsKeepingAspectRatio(origWidth, origHeight, MAX_UPLOAD_DIMENSION, MAX_UPLOAD_DIMENSION);
            int newWidth = dims[0];
            int newHeight = dims[1];
            Timber.d("resizing -- orig: " + origWidth + "x" + origHeight + "; resize: " + newWidth + "x" + newHeight);
            options.inSampleSize = calculateInSampleSize(options, newWidth, newHeight);
            // Must be cleared so the second decode returns pixels instead of only bounds.
            options.inJustDecodeBounds = false;
            Bitmap resized = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length, options);
            resized = resizeBitmap(resized, newWidth, newHeight);
            resized = checkUploadSize(resized);
            return resized;
        } else {
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
            bitmap = checkUploadSize(bitmap);
            return bitmap;
        }
    }

    /**
     * Fits the bitmap within 2048 on both sides, then applies the byte cap. A bitmap within both
     * limits comes back as the same object.
     */
    public Bitmap resizeForUpload(Bitmap bitmap) {
        bitmap = resize(bitmap, MAX_UPLOAD_DIMENSION);
        bitmap = checkUploadSize(bitmap);
        return bitmap;
    }

    public Bitmap resizeForAvatar(Bitmap bitmap) {
        // Fits the bitmap within 512x512 keeping its aspect ratio; no byte cap is applied here.
        return resize(bitmap, MAX_AVATAR_DIMENSION);
    }

    /**
     * Only shrinks: a bitmap with both sides at or under dimension is returned unchanged.
     */
    private Bitmap resize(Bitmap bitmap, int dimension) {
        int origWidth = bitmap.getWidth();
        int origHeight = bitmap.getHeight();

        if (origWidth > dimension || origHeight > dimension) {
            int[] dims = ensureDimensionsKeepingAspectRatio(origWidth, origHeight, dimension, dimension);
            int newWidth = dims[0];
            int newHeight = dims[1];
            Timber.d("resizing -- orig: " + origWidth + "x" + origHeight + "; resize: " + newWidth + "x" + newHeight);
            return resizeBitmap(bitmap, newWidth, newHeight);
        } else {
            return bitmap;
        }
    }

    /**
     * Scales by width first, then by height if it still exceeds its limit, applying one ratio to
     * both sides each time so the aspect ratio holds within integer truncation. It never enlarges.
     * Example: 4096x3072 with 2048 limits gives ratio 0.5 and 2048x1536, and the height step is
     * skipped.
     */
    private int[] ensureDimensionsKeepingAspectRatio(int width, int height, int maxWidth, int maxHeight) {
        double ratio;

        if (width > maxWidth) {
            ratio = (double) maxWidth / (double) width;
            height = (int) (height * ratio);
            width = (int) (width * ratio);
        }

        if (height > maxHeight) {
            ratio = (double) maxHeight / (double) height;
            width = (int) (width * ratio);
            height = (int) (height * ratio);
        }
        return new int[]{width, height};
    }

    /**
     * Floors ratio × dimension, then clears the lowest bit: ratio 0.5 on 1030 gives 515, which
     * becomes 514.
     */
    private int newDimension(double ratio, int dimension) {
        int newDimen = (int) Math.floor((double) ratio * dimension);
        // no odd numbers
        return newDimen - (newDimen & 1);
    }

    private double roundToTenth(double value) {
        // Rounds half up to one decimal: 0.46 becomes 0.5 and 0.44 becomes 0.4, so rounding can
        // also raise the ratio.
        return Math.round(value * 10.0) / 10.0;
    }

    private Bitmap resizeBitmap(Bitmap inBitmap, int newWidth, int newHeight) {
        // The true flag turns on filtering, which gives smoother results when shrinking.
        return Bitmap.createScaledBitmap(inBitmap, newWidth, newHeight, true);
    }

    /**
     * quality is the 0–100 JPEG setting that Bitmap.compress takes; the whole encoded image is
     * held in memory.
     */
    public byte[] getJpegByteArrayFromBitmap(Bitmap bmp, int quality) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        return bos.toByteArray();
    }

    /**
     * Decodes the full-size image with no subsampling. If the resolver returns no descriptor, the
     * themed user-avatar drawable is decoded instead; an unreadable Uri throws from
     * openFileDescriptor.
     */
    public Bitmap getBitmapFromUri(Uri imageUri) throws IOException {
        Bitmap bitmap;
        ParcelFileDescriptor parcelFileDescriptor = LimeApp.getContext().getContentResolver().openFileDescriptor(imageUri, "r");
        if (parcelFileDescriptor != null) {
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            parcelFileDescriptor.close();
        } else {
            bitmap = BitmapFactory.decodeResource(LimeApp.getContext().getResources(),
                    ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_user_avatar));
        }
        return bitmap;
    }

    /**
     * A bounds-only decode fills outWidth and outHeight, and the power-of-two sample size is
     * computed from them. inJustDecodeBounds is then cleared so the returned options are ready for
     * a real decode.
     */
    private BitmapFactory.Options getOptionsFromFileDescriptor(FileDescriptor fileDescriptor) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        options.inSampleSize = calculateInSampleSize(options);
        options.inJustDecodeBounds = false;
        return options;
    }

    /**
     * A value of -1 for a required side keeps the original size on that side. For larger images
     * the factor comes from the shorter side: for 4096x3072 with 2048x1536 requested, width
     * exceeds height, so round(3072 / 1536) = 2. The result need not be a power of two; the
     * decoder rounds other values down to one.
     */
    private int calculateInSampleSize(BitmapFactory.Options options,
                                      int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (reqWidth == -1) {
            reqWidth = width;
        }
        if (reqHeight == -1) {
            reqHeight = height;
        }

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            // keep the ratio between height & width the same as originally
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }

        return inSampleSize;
    }

    /**
     * Calculate and return appropriate inSampleSize to create
     * the most efficient memory-usage.
     */
    private int calculateInSampleSize(BitmapFactory.Options options) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // The factor doubles while both halved sides divided by it stay above 2048. Example:
        // 8192x6144 halves to 4096x3072; at factor 2, 3072 / 2 = 1536 is no longer above the
        // limit, so 2 is returned. An image like 4000x1000 keeps factor 1 because its half height
        // is already 500.
        if (height > MAX_UPLOAD_DIMENSION || width > MAX_UPLOAD_DIMENSION) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > MAX_UPLOAD_DIMENSION
                    && (halfWidth / inSampleSize) > MAX_UPLOAD_DIMENSION) {
                inSampleSize *= 2;
            }
        }
        Timber.d("resizing -- calc sample size: " + inSampleSize + "; orig: " + width + "x" + height);
        return inSampleSize;
    }

    /**
     * Reads the EXIF orientation tag and maps the three pure rotations to degrees; a missing tag
     * or a mirrored orientation gives 0. A null stream makes requireNonNull throw a
     * NullPointerException. The stream is closed both on success and when EXIF parsing fails.
     */
    public int getRotationFromExifOrientation(ContentResolver contentResolver, Uri imageUri) throws NullPointerException, IOException {
        InputStream inputStream = contentResolver.openInputStream(imageUri);
        ExifInterface ei;
        try {
            ei = new ExifInterface(Objects.requireNonNull(inputStream));
        } catch (IOException e) {
            inputStream.close();
            throw e;
        }
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        int rotate;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
            default:
                rotate = 0;
        }
        inputStream.close();
        return rotate;
    }

    /**
     * Reverses the degree mapping for 90, 180 and 270; any other value, including -90 or 360,
     * gives ORIENTATION_NORMAL.
     */
    public int getExifOrientationFromRotation(int rotation) {
        int orientation;
        switch (rotation) {
            case (90):
                orientation = ExifInterface.ORIENTATION_ROTATE_90;
                break;
            case (180):
                orientation = ExifInterface.ORIENTATION_ROTATE_180;
                break;
            case (270):
                orientation = ExifInterface.ORIENTATION_ROTATE_270;
                break;
            default:
                orientation = ExifInterface.ORIENTATION_NORMAL;
        }
        return orientation;
    }

    /**
     * Only 90, 180 and 270 rotate; any other degree returns source itself with no copy. 270 is set
     * as -90, the same turn. An OutOfMemoryError is printed and rethrown with a fixed message.
     */
    public Bitmap rotateBitmap(Bitmap source, int degree) throws OutOfMemoryError {
        Matrix matrix = new Matrix();

        switch (degree) {
            case 90:
                matrix.setRotate(90);
                break;
            case 180:
                matrix.setRotate(180);
                break;
            case 270:
                matrix.setRotate(-90);
                break;
            default:
                return source;
        }
        try {
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        } catch (OutOfMemoryError o) {
            o.printStackTrace();
            throw new OutOfMemoryError("Out of memory while creating bitmap");
        }
    }

    /**
     * Undecodable bytes make decodeByteArray return null, and getNV21 then fails on it.
     */
    public byte[] getNV21FromJpeg(byte[] jpegBytes) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);
        return getNV21(bitmap);
    }

    /**
     * The output holds a full Y plane of width × height bytes followed by one VU pair per 2x2
     * block, hence width × height × 3 / 2. Example: 4x2 gives 12 bytes, made of 8 Y bytes and 2 VU
     * pairs.
     */
    public byte[] getNV21(Bitmap argb) {

        int inputWidth = argb.getWidth();
        int inputHeight = argb.getHeight();
        int[] argbArray = new int[inputWidth * inputHeight];

        argb.getPixels(argbArray, 0, inputWidth, 0, 0, inputWidth, inputHeight);

        byte[] yuv = new byte[inputWidth * inputHeight * 3 / 2];
        encodeNV21(yuv, argbArray, inputWidth, inputHeight);

        return yuv;
    }

    /**
     * Uses integer BT.601 studio-range coefficients and ignores alpha. Chroma comes from the
     * top-left pixel of each 2x2 block with no averaging. Example: white (R=G=B=255) gives
     * Y=((56100+128)>>8)+16=235, with U and V both 128.
     */
    private void encodeNV21(byte[] yuv, int[] argb, int width, int height) {
        final int frameSize = width * height;

        int yIndex = 0;
        int uvIndex = frameSize;


        int R, G, B, Y, U, V;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {

                R = (argb[index] & 0xff0000) >> 16;
                G = (argb[index] & 0xff00) >> 8;
                B = (argb[index] & 0xff);


                // well known RGB to YUV algorithm
                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                // NV21 has a plane of Y and interleaved planes of VU each sampled by a factor of 2
                //    meaning for every 4 Y pixels there are 1 V and 1 U.  Note the sampling is every other
                //    pixel AND every other scanline.
                yuv[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                // index counts pixels across the whole frame, so for even widths index % 2 matches
                // the column's parity. V is written before U, and that order is what makes the
                // layout NV21 rather than NV12.
                if (j % 2 == 0 && index % 2 == 0) {
                    yuv[uvIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
                    yuv[uvIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
                }

                index++;
            }
        }
    }

    /**
     * Decodes the whole stream at full size before fitting it.
     */
    public Bitmap getBitmapForDevice(InputStream inputStream) throws Exception {
        return getBitmapForDevice(BitmapFactory.decodeStream(inputStream));
    }

    /**
     * Fits the frame inside the local participant's view window, taking vw[0] as width and vw[1]
     * as height, and only ever shrinks it. A zero width means no window is set, so the bitmap is
     * scaled to its own size. Example: 2560x1440 in a 1280x720 window gives ratio 0.5 and
     * 1280x720.
     */
    public Bitmap getBitmapForDevice(Bitmap bitmap) throws Exception {
        Bitmap entitledFrame;

        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int deviceWidth;
        int deviceHeight;
        int desiredWidth = width;
        int desiredHeight = height;
        int[] dims = null;

        float[] vw = HLGssVideoManager.INSTANCE.getLocalParticipant().getViewWindow();
        if (vw[0] != 0) { // only resize when the view window is set
            deviceWidth = (int) vw[0];
            deviceHeight = (int) vw[1];
            dims = ensureDimensionsKeepingAspectRatio(width, height, deviceWidth, deviceHeight);
            desiredWidth = dims[0];
            desiredHeight = dims[1];

        }

        Timber.d("resizing -- orig: " + width + "x" + height + "; resize: " + desiredWidth + "x" + desiredHeight);
        entitledFrame = resizeBitmap(bitmap, desiredWidth, desiredHeight);

        return entitledFrame;
    }

    /**
     * Converts an I420 frame to NV21 in place. Y at [0, len) stays put, while U at [len, 5len/4)
     * and V at [5len/4, 3len/2) are gathered as VU pairs and written back from len. The buffer
     * must be writable and hold 3len/2 bytes; absolute get calls leave the position alone until
     * position(len). Example: 4x2 gives len 8, U at 8–9 and V at 10–11, rewritten as V0 U0 V1 U1.
     */
    public void convertI420ToNV21(final ByteBuffer buffer, int width, int height) {
        int len = width * height;
        byte[] tmpUv = new byte[len / 2];
        int start = (len * 5) / 4;

        int srcPos = 0;
        int dstPos = 0;
        int uvLen = len / 4;
        for (int i = 0; i < uvLen; i++) {
            tmpUv[dstPos] = buffer.get(srcPos + start);
            tmpUv[dstPos + 1] = buffer.get(srcPos + len);
            dstPos += 2;
            srcPos++;
        }
        buffer.position(len);
        buffer.put(tmpUv);
    }

    public com.renvevex.lime.hlsdk.models.renderer.Buffer.ImageEnum getYUV420ImageFormat(Image image) {
        // A U-plane pixel stride of 2 means the chroma samples are interleaved, which is treated
        // as NV21; any other stride is treated as planar I420.
        if (image.getPlanes()[1].getPixelStride() == 2) {
            return com.renvevex.lime.hlsdk.models.renderer.Buffer.ImageEnum.NV21;
        }
        return com.renvevex.lime.hlsdk.models.renderer.Buffer.ImageEnum.I420;
    }

    /**
     * Writes Y from the buffer's current position, then chroma as interleaved VU, so every branch
     * yields the NV21 layout; that is why NV21 is returned regardless of input. The target needs
     * room for width × height × 3 / 2 bytes.
     */
    public com.renvevex.lime.hlsdk.models.renderer.Buffer.ImageEnum copyYUV420ImageToBuffer(
            Image image, ByteBuffer buffer) {
        final com.renvevex.lime.hlsdk.models.renderer.Buffer.ImageEnum imageFormat;
        final Image.Plane[] planes = image.getPlanes();
        final Image.Plane yPlane = planes[0];
        final Image.Plane uPlane = planes[1];
        final Image.Plane vPlane = planes[2];

        int width = image.getWidth();
        int height = image.getHeight();

        imageFormat = getYUV420ImageFormat(image);
        copyImagePlane(yPlane, width, height, buffer);
        if (imageFormat == com.renvevex.lime.hlsdk.models.renderer.Buffer.ImageEnum.NV21) {
            // This branch relies on the V plane's buffer alternating V and U bytes, so copying
            // width bytes per row for height / 2 rows yields VU pairs directly. The last row can
            // end before the rowStride padding, hence the min with remaining.
            ByteBuffer vuPlaneBuffer = vPlane.getBuffer();
            byte[] vuRow = new byte[width];
            for (int row = 0; row < height / 2; row++) {
                vuPlaneBuffer.position(row * vPlane.getRowStride());
                int n = Math.min(width, vuPlaneBuffer.remaining());
                vuPlaneBuffer.get(vuRow, 0, n);
                buffer.put(vuRow, 0, n);
            }
            vuPlaneBuffer.position(0);
        } else if (imageFormat == com.renvevex.lime.hlsdk.models.renderer.Buffer.ImageEnum.I420) {
            // Planar chroma: the code seeks to width × height, then for each of the width × height
            // / 4 samples reads V and then U at i × pixelStride, interleaving them.
            int imageSize2 = width * height;
            buffer.position(imageSize2);
            ByteBuffer vPlaneBuffer = vPlane.getBuffer();
            ByteBuffer uPlaneBuffer = uPlane.getBuffer();

            int vLen = imageSize2 / 4;
            for (int i = 0; i < vLen; i++) {
                vPlaneBuffer.position(vPlane.getPixelStride() * i);
                buffer.put(vPlaneBuffer.get());
                uPlaneBuffer.position(uPlane.getPixelStride() * i);
                buffer.put(uPlaneBuffer.get());
            }
        } else {
            Timber.w("Unsupported image format.");
        }

        return com.renvevex.lime.hlsdk.models.renderer.Buffer.ImageEnum.NV21;
    }

    /**
     * Chooses one of three copy paths: a bulk put when rows carry no padding, a row-by-row copy
     * into the target's backing array when pixels are packed but rows are padded, and a
     * byte-by-byte copy when pixels are spaced apart.
     */
    private void copyImagePlane(
            Image.Plane yPlane, int width, int height, ByteBuffer buffer) {
        ByteBuffer yPlaneBuffer = yPlane.getBuffer();
        //set plane buffer pointer to begin
        yPlaneBuffer.position(0);
        //copyImagePlane from buffer to buffer2
        if (yPlane.getRowStride() == width) buffer.put(yPlaneBuffer);
        else if (yPlane.getPixelStride() == 1) {
            // Writing into the backing array requires an array-backed buffer and does not move the
            // buffer's position, hence the manual advance afterwards. arrayOffset is added so that
            // slices of a larger array land correctly.
            byte[] array = buffer.array();
            int offset = buffer.arrayOffset() + buffer.position();
            int rowStride = yPlane.getRowStride();

            for (int row = 0; row < height; row++) {
                yPlaneBuffer.position(row * rowStride);
                yPlaneBuffer.get(array, offset + (row * width), width);
            }
            buffer.position(buffer.position() + (height * width));
        } else {
            // pixel stride greater than 1: copy one byte per pixel and skip
            // the interleaved bytes in between

            int pStride = yPlane.getPixelStride();
            int rStride = yPlane.getRowStride();
            int d = 0;

            for (int i = 0; i < height; i++) {
                d = i * rStride;
                yPlaneBuffer.position(d);
                for (int j = 0; j < width; j++) {
                    buffer.put(yPlaneBuffer.get());
                    if ((pStride - 1) > 0) yPlaneBuffer.position(yPlaneBuffer.position() + (pStride - 1));
                }
            }
        }
        // Rewinding leaves the plane buffer ready to be read again from its start.
        yPlaneBuffer.position(0);
    }

}

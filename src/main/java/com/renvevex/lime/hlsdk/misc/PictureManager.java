/*
 * Shared helper for pictures: it loads avatars into image views through Picasso, builds the
 * in-call avatar view, renders PDF pages and video or image thumbnails, resizes and compresses
 * bitmaps for upload, turns camera Image frames into byte arrays, and creates cache and
 * FileProvider files. The upload path runs getInputStreamFromUriTryResize, then getBitmapFromUri
 * (decode plus EXIF rotation), then resizeAndGetInputStream, which calls resizeForUpload and
 * getJpegByteArrayFromBitmap. The thumbnail path picks a source by MIME type and always finishes
 * with resizeForThumbnail. The lazily created singleton has no instance fields, so its methods
 * need no call order.
 */
package com.renvevex.lime.hlsdk.misc;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.PictureDrawable;
import android.media.ExifInterface;
import android.media.Image;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Size;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.TextViewCompat;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.renvevex.libballyhooj.model.AbstractNamedAvatarIdentifiable;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.core.android_util.ExtensionConstants;
import com.renvevex.lime.hlsdk.misc.image.BitmapUtils;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.renderer.Buffer;
import com.renvevex.lime.hlsdk.views.CircleTransform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import timber.log.Timber;

public class PictureManager {

    /**
     * Created on the first getInstance call and never reset in this class, so every caller shares
     * one instance.
     */
    private static PictureManager mInstance = null;

    // changes the resource image quality from (1-100), bigger is higher quality
    public static final int RESOURCE_QUALITY = 35;
    /**
     * The top of the 1-100 scale that Bitmap.compress accepts.
     */
    public static final int HIGHEST_RESOURCE_QUALITY = 100;

    /**
     * Longest allowed side, in pixels, of a bitmap prepared by resizeForUpload.
     */
    public static final int MAX_UPLOAD_DIMENSION = 2048;
    public static final int MAX_UPLOAD_SIZE = 5242880; // 5 MB
    /**
     * Longest side for thumbnails. It is also the size requested from
     * ContentResolver.loadThumbnail and the fallback when video metadata gives no width or height.
     */
    public static final int MAX_THUMBNAIL_DIMENSION = 512;
    public static final int MAX_FULL_SCREEN_DIMENSION = 1024;

    /**
     * Limit used by resizeForDisplaying, and the length that getDocumentPage gives the longer side
     * of a rendered PDF page.
     */
    public static final int MAX_DISPLAYING_DIMENSION = 2048;

    /**
     * Initialize controller `creates new instance if not already created`
     *
     * @return the shared instance
     */
    public static PictureManager getInstance() {
        // The instance is made lazily, on first use, rather than when the class loads.
        if (mInstance == null) {
            mInstance = new PictureManager();
        }

        return mInstance;
    }

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private PictureManager() {

    }

    /**
     * Shortcut that shows a circle-cropped image, with the theme's user avatar drawable as the
     * fallback.
     */
    public void loadImageIntoView(final String url, final AppCompatImageView view) {
        loadImageIntoView(url, view, ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_user_avatar), true);
    }

    public void loadImageIntoView(final String url, final AppCompatImageView view, boolean isCircleForm) {
        loadImageIntoView(url, view, ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_user_avatar), isCircleForm);
    }

    /**
     * Renders one PDF page to a bitmap whose longer side is MAX_DISPLAYING_DIMENSION, keeping the
     * aspect ratio. pageNumber is 1-based. A missing uri or descriptor, an IO failure or a
     * permission failure comes back as IllegalStateException. The descriptor is closed on every
     * path.
     */
    public Bitmap getDocumentPage(int pageNumber, Context mContext, PdfiumCore pdfiumCore, Uri uri, String password) throws IllegalStateException {
        // Turns the 1-based page number into pdfium's 0-based index, so 1 selects the first page.
        pageNumber -= 1;

        PdfiumCore core = pdfiumCore;
        ParcelFileDescriptor fd = null;
        PdfDocument pdfDocument = null;
        try {
            // requireNonNull turns a null uri, or a null descriptor from the resolver, into a
            // NullPointerException, which the catch below reports as IllegalStateException.
            fd = Objects.requireNonNull(mContext.getContentResolver().openFileDescriptor(Objects.requireNonNull(uri), "r"));

            // generateThumbnail passes an empty password for unprotected documents.
            pdfDocument = core.newDocument(fd, password);

            // The page is opened before its size is read or it is rendered.
            core.openPage(pdfDocument, pageNumber);

            int width = core.getPageWidth(pdfDocument, pageNumber);
            int height = core.getPageHeight(pdfDocument, pageNumber);

            int maxWidth = MAX_DISPLAYING_DIMENSION;
            int maxHeight = MAX_DISPLAYING_DIMENSION;

            // Worked example: a 612x792 portrait page gives ratio 0.7727, so the else branch makes
            // it 1582x2048. A 792x612 landscape page gives 2048x1582. A square page takes the else
            // branch and becomes 2048x2048.
            double ratio = (double) width / height;
            int widthRatio;
            int heightRatio;
            if (width > height) {
                heightRatio = (int) (maxWidth / ratio);
                widthRatio = maxWidth;
            } else {
                widthRatio = (int) (maxHeight * ratio);
                heightRatio = maxHeight;
            }
            // ARGB_8888 uses 4 bytes per pixel, so a 2048x1582 page takes about 13 MB.
            Bitmap bmp = Bitmap.createBitmap(widthRatio, heightRatio, Bitmap.Config.ARGB_8888);

            core.renderPageBitmap(pdfDocument, bmp, pageNumber, 0, 0, widthRatio, heightRatio);

            core.closeDocument(pdfDocument);
            // Cleared so that the finally block does not close the document a second time.
            pdfDocument = null;

            return bmp;
        } catch (IOException | NullPointerException | SecurityException ex) {
            throw new IllegalStateException("Could not open file");
        } finally {
            // Runs on success and on failure. The document is closed here only when the normal
            // path did not already close it.
            if (pdfDocument != null) {
                core.closeDocument(pdfDocument);
            }
            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * If avatar is empty the fallback drawable is shown, if not it loads the image
     * @param avatar
     * @param mImageViewAvatar
     */
    public void loadImageIntoView(final String avatar, final AppCompatImageView mImageViewAvatar, final int drawableId, boolean isCircleForm) {
        // Picasso.get() can throw IllegalStateException when its context is not yet available. The
        // catch only logs, leaving the view as it was.
        try {
            // cancel any previously set requests
            Picasso.get().cancelRequest(mImageViewAvatar);

            // TextUtils.isEmpty is true for both null and "", so either one shows the fallback
            // drawable without a network request.
            if (!TextUtils.isEmpty(avatar)) {
                // isCircleForm crops the image into a circle; without it the image keeps its shape
                // and no placeholder is shown.
                var requestCreator = Picasso.get().load(avatar);
                if (isCircleForm) {
                    requestCreator = requestCreator.transform(new CircleTransform());
                } else {
                    requestCreator = requestCreator.noPlaceholder();
                }
                // On success Picasso has already set the image, so nothing more is done. On any
                // load error the fallback drawable replaces it.
                requestCreator.into(mImageViewAvatar, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {
                        mImageViewAvatar.setImageResource(drawableId);
                        // Clips the drawn content to the view's outline, giving the fallback the
                        // same shape as the loaded avatar.
                        mImageViewAvatar.setClipToOutline(true);
                    }
                });
            } else {
                mImageViewAvatar.setImageResource(drawableId);
                mImageViewAvatar.setClipToOutline(true);
            }
        }
        catch (IllegalStateException e) {
            Timber.e("Picasso content provider probably wasn't ready: https://github.com/square/picasso/issues/1862");
        }

    }

    /**
     * Shortcut for a person's avatar rather than a group avatar.
     */
    public FrameLayout loadAvatarIntoInCallView(Context context, @NonNull FrameLayout inCallAvatarContainer, AbstractNamedAvatarIdentifiable abstractAvatarIdentifiable) {
        return loadAvatarIntoInCallView(context, inCallAvatarContainer, abstractAvatarIdentifiable, false);
    }

    /**
     * Displays the group image, the user's avatar, the user's initials or the default avatar
     * @param inCallAvatarContainer - the frame Layout container of AppCompatImageView and optional TextView with avatar initials
     * @param abstractAvatarIdentifiable - the user for which the image is about
     * @param isGroup - if this is a group avatar img
     */
    public FrameLayout loadAvatarIntoInCallView(Context context, @NonNull FrameLayout inCallAvatarContainer, AbstractNamedAvatarIdentifiable abstractAvatarIdentifiable, boolean isGroup) {
        // A new image view is made on each call. The container is emptied below, so repeated calls
        // replace the avatar instead of stacking views.
        final AppCompatImageView mImageViewAvatar = new AppCompatImageView(context);
        // The same MATCH_PARENT params are given to the image view and to any initials view, so
        // both fill the container.
        var layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        mImageViewAvatar.setLayoutParams(layoutParams);

        // remove previous views
        inCallAvatarContainer.removeAllViews();

        // Precedence: the group icon first, then the avatar URL, then the colour with initials,
        // then the default avatar.
        if (isGroup) {
            mImageViewAvatar.setImageResource(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_icon_group));
            mImageViewAvatar.setClipToOutline(true);
            inCallAvatarContainer.addView(mImageViewAvatar);
        }
        else if (abstractAvatarIdentifiable != null && !TextUtils.isEmpty(abstractAvatarIdentifiable.getAvatarUrl())) {
            // Goes through the circle-crop overload, which also shows the default avatar if the
            // URL fails to load.
            getInstance().loadImageIntoView(abstractAvatarIdentifiable.getAvatarUrl(), mImageViewAvatar);
            inCallAvatarContainer.addView(mImageViewAvatar);
        }
        else if (abstractAvatarIdentifiable != null && !TextUtils.isEmpty(abstractAvatarIdentifiable.getAvatarColor()) && !TextUtils.isEmpty(abstractAvatarIdentifiable.getUserInitials())) {
            mImageViewAvatar.setBackground(ContextCompat.getDrawable(context, R.drawable.avatar_bg));
            var avatarColor = abstractAvatarIdentifiable.getAvatarColor();
            // Color.parseColor needs a leading "#", so one is added when missing, for example
            // "3A7BD5" becomes "#3A7BD5". A string that is still malformed makes parseColor throw
            // IllegalArgumentException.
            ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(
                    !avatarColor.startsWith("#") ? "#" + avatarColor : avatarColor
            ));
            mImageViewAvatar.setBackgroundTintList(colorStateList);

            // add initials into avatar
            var mTextViewInitials = new AppCompatTextView(context);
            mTextViewInitials.setLayoutParams(layoutParams);
            mTextViewInitials.setText(abstractAvatarIdentifiable.getUserInitials());
            mTextViewInitials.setGravity(Gravity.CENTER);
            mTextViewInitials.setTextColor(ContextCompat.getColor(context, android.R.color.white));
            mTextViewInitials.setPadding(
                    (int) context.getResources().getDimension(R.dimen.avatar_initials_padding),
                    (int) context.getResources().getDimension(R.dimen.avatar_initials_padding),
                    (int) context.getResources().getDimension(R.dimen.avatar_initials_padding),
                    (int) context.getResources().getDimension(R.dimen.avatar_initials_padding)
            );
            // Uniform auto-size scales the initials to fit the container's size instead of using a
            // fixed text size.
            TextViewCompat.setAutoSizeTextTypeWithDefaults(mTextViewInitials,TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            // keeping order makes the initials visible
            inCallAvatarContainer.addView(mImageViewAvatar);
            inCallAvatarContainer.addView(mTextViewInitials);
        }
        else {
            // An empty URL takes the fallback branch of loadImageIntoView, which shows the themed
            // default avatar.
            getInstance().loadImageIntoView("", mImageViewAvatar);
            inCallAvatarContainer.addView(mImageViewAvatar);
        }

        // Returns the same container that was passed in, now holding the new child views.
        return inCallAvatarContainer;
    }

    /**
     * Uri version: always crops to a circle and falls back to the themed default avatar when the
     * uri is null or fails to load.
     */
    public void loadImageIntoView(final Uri imageUri, final AppCompatImageView mImageViewAvatar) {

        // cancel any previously set requests
        Picasso.get().cancelRequest(mImageViewAvatar);

        if (imageUri != null) {

            Picasso.get().load(imageUri)
                    .transform(new CircleTransform())
                    .into(mImageViewAvatar, new Callback() {

                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {

                            // if it's an error, at least load the default image
                            mImageViewAvatar.setImageResource(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_user_avatar));
                            mImageViewAvatar.setClipToOutline(true);
                        }
                    });
        } else {
            mImageViewAvatar.setImageResource(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_user_avatar));
            mImageViewAvatar.setClipToOutline(true);
        }
    }

    //region Image Caching
    public File createTmpImageFile(Context context) {
        // The name is unique only to the millisecond. Only a File object is made; nothing is
        // written to disk.
        String fileName = "tmp_image_file_" + System.currentTimeMillis() + ".jpg";
        return createTmpImageFile(context, fileName);
    }

    public File createTmpVideoFile(Context context) {
        // Uses the same cache-directory helper as images; only the name and extension differ.
        String fileName = "video_file_" + System.currentTimeMillis() + ".mp4";
        return createTmpImageFile(context, fileName);
    }

    public File createTmpImageFile(Context context, String fileName) {
        // Builds a path in the app cache directory without creating the file.
        return new File(context.getCacheDir(), fileName);
    }

    public File createCacheFile(Context context, String fileName) {
        // Cache files go in a "resource_cache" subdirectory. The result of mkdirs is not checked,
        // so the directory may still be missing afterwards.
        File cacheDir = new File(context.getCacheDir() + File.separator + "resource_cache");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return new File(cacheDir, fileName);
    }

    /**
     * Deletes only the direct children of the cache directory. File.delete does not remove a
     * non-empty directory, so subdirectories such as resource_cache stay while they hold files.
     */
    public void clearCacheDir(Context context) {
        if (context != null) {
            File cacheDir = context.getCacheDir();
            if (cacheDir.isDirectory()) {
                File[] cacheFiles = cacheDir.listFiles();
                if (cacheFiles != null) {
                    for (File cacheFile : cacheFiles) {
                        cacheFile.delete();
                    }
                }
            }
        }
    }

    public Uri getUriForImage(Context context, File imageFile) {
        // The authority has to match a FileProvider declared for this package.
        // FileProvider.getUriForFile throws IllegalArgumentException for a file outside that
        // provider's configured paths.
        String authority = context.getPackageName() + ".hl.fileprovider";
        return FileProvider.getUriForFile(context, authority, imageFile);
    }
    //endregion

    //region Image Resizing
    public Bitmap resizeForUpload(Bitmap originalBitmap) {
        return resize(originalBitmap, MAX_UPLOAD_DIMENSION);
    }

    public Bitmap resizeForDisplaying(Bitmap originalBitmap) {
        return resize(originalBitmap, MAX_DISPLAYING_DIMENSION);
    }

    public Bitmap resizeForThumbnail(Bitmap originalBitmap) {
        return resize(originalBitmap, MAX_THUMBNAIL_DIMENSION);
    }

    /**
     * May return the very bitmap it was given, so callers must not expect a new instance or
     * recycle the input without checking.
     */
    private Bitmap resize(Bitmap originalBitmap, int maxResize) {
        int origWidth = originalBitmap.getWidth();
        int origHeight = originalBitmap.getHeight();

        // why keep checking for a resize if we know it doesn't need to be done?
        // we're saving cpu by doing this check and immediately returning the original bitmap
        if (origWidth <= maxResize && origHeight <= maxResize) {
            return originalBitmap;
        }

        // Example: 4000x3000 with a limit of 2048 scales by 0.512 and gives 2048x1536.
        int[] finalDimension = ensureDimensionsKeepingAspectRatio(origWidth, origHeight, maxResize, maxResize);
        int finalWidth = finalDimension[0];
        int finalHeight = finalDimension[1];

        Timber.d("resizing -- orig: " + origWidth + "x" + origHeight + "; resize: " + finalWidth + "x" + finalHeight);
        return resizeBitmap(originalBitmap, finalWidth, finalHeight);
    }

    /**
     * Scales in two passes. The second pass works on the sizes left by the first, so a side that
     * is still too long after the width fit gets fixed. Example: 1000x3000 with a 512 limit passes
     * the width check, then scales by 512/3000 to about 170x512. Truncating to int can lose a
     * fraction of a pixel.
     */
    private int[] ensureDimensionsKeepingAspectRatio(int origWidth, int origHeight, int maxWidth, int maxHeight) {
        // scale both sides down by whichever dimension exceeds its limit
        if (origWidth > maxWidth) {
            double scale =  maxWidth / ((double) origWidth);
            origHeight = (int) (scale * (double) origHeight);
            origWidth = (int) (scale * (double) origWidth);
        }

        if (origHeight > maxHeight) {
            double scale =  maxHeight / ((double) origHeight);
            origHeight = (int) (scale * (double) origHeight);
            origWidth = (int) (scale * (double) origWidth);
        }

        int[] toReturn = new int[2];
        toReturn[0] = origWidth;
        toReturn[1] = origHeight;

        return toReturn;
    }

    private Bitmap resizeBitmap(Bitmap originalBitmap, int finalWidth, int finalHeight) {
        // Filtering is on, so downscaling uses bilinear sampling rather than nearest neighbour.
        return Bitmap.createScaledBitmap(originalBitmap, finalWidth, finalHeight, true);
    }
    //endregion

    //region Bitmap Processing

    public byte[] getJpegByteArrayFromBitmap(Bitmap bitmap, int quality, String mime) {
        // Only the exact MIME type "image/png" gives PNG. Any other value, null included, gives
        // JPEG. PNG is lossless, so the quality argument has no effect on it.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if ("image/png".equals(mime))
            bitmap.compress(Bitmap.CompressFormat.PNG, quality, bos);
        else
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);

        return bos.toByteArray();
    }

    /**
     * Has two fallbacks. If rotation fails, the decoded but unrotated bitmap is kept. If decoding
     * fails, the themed default avatar resource is decoded instead.
     */
    public Bitmap getBitmapFromUri(Context context, Uri imageUri) {
        Bitmap bitmap;
        try {
            bitmap = BitmapUtils.decodeBitmapSafely(context, imageUri);

            try {
                var rotResult = BitmapUtils.rotateBitmapByExif(bitmap, context, imageUri);
                // Applies the degrees read from the EXIF data, with no flips, to the bitmap
                // returned by the EXIF step.
                bitmap = BitmapUtils.rotateAndFlipBitmapInt(rotResult.bitmap, rotResult.degrees, false, false);
            } catch (Exception e) {
                Timber.e(e);
            }
        } catch (Exception e) {
            Timber.e(e);
            bitmap = BitmapFactory.decodeResource(context.getResources(), ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_user_avatar));
        }
        return bitmap;
    }

    /**
     * The mime type should be a setting for how the output image will be encoded (PNG, JPG)
     * @param context
     * @param bitmap
     * @param imageUri
     * @param mimeType
     * @return a stream of the resized bitmap (given or decoded from imageUri), otherwise a stream of the imageUri content
     */
    public InputStream getInputStreamFromUriTryResize(Context context, Bitmap bitmap, Uri imageUri, String mimeType) {
        // Tries, in order: the given bitmap, then a bitmap decoded from imageUri when the MIME
        // type is natively supported. Every other case, and any exception, falls through to the
        // raw stream from the uri. getBitmapFromUri puts in the default avatar when decoding
        // fails, so the raw stream is used mainly for unsupported types or a null bitmap.
        try {
            if (bitmap != null) {
                return resizeAndGetInputStream(bitmap, mimeType);
            }
            if (ExtensionConstants.isNativelySupportedImageType(mimeType)) {
                if (imageUri != null) {
                    Bitmap orientedBitmap = getBitmapFromUri(context, imageUri);
                    if (orientedBitmap != null) {
                        return resizeAndGetInputStream(orientedBitmap, mimeType);
                    }
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }

        return getInputStreamFromUri(context, imageUri);
    }

    public InputStream resizeAndGetInputStream(Bitmap bitmap, String mimeType) {
        // Caps the longest side at 2048 pixels, then encodes at RESOURCE_QUALITY, which is 35.
        bitmap = resizeForUpload(bitmap);

        byte[] bitmapFile = getJpegByteArrayFromBitmap(bitmap, RESOURCE_QUALITY, mimeType);
        return new ByteArrayInputStream(bitmapFile);
    }

    public Bitmap createBitmapForUploadFromSVG(Context context, Uri fileUri) {
        try {
            // getInputStreamFromUri never returns null. An unreadable uri yields an empty stream,
            // which fails to parse and leads to the null return.
            SVG svg = SVG.getFromInputStream(getInputStreamFromUri(context, fileUri));
            PictureDrawable pictureDrawable = new PictureDrawable(svg.renderToPicture());

            // The bitmap size is the SVG's intrinsic size as reported by the PictureDrawable.
            Bitmap bitmap = Bitmap.createBitmap(pictureDrawable.getIntrinsicWidth(), pictureDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawPicture(pictureDrawable.getPicture());
            return bitmap;
        } catch (SVGParseException ex) {
            // Image is not .svg. e.g .png
            return null;
        }
    }

    /**
     * Never returns null. Any failure, or a null stream from the resolver, gives an empty stream,
     * so readers see end of input at once.
     */
    public InputStream getInputStreamFromUri(Context context, Uri imageUri) {
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
            if (inputStream != null) {
                return inputStream;
            }
        } catch (Exception e) {
            Timber.e(e);
        }

        return new ByteArrayInputStream(new byte[0]);
    }


    public Bitmap getBitmapFromResourceId(int resourceId) {
        try {
            // Picasso's synchronous get throws IllegalStateException when called on the main
            // thread, so this must be called from a background thread.
            return Picasso.get().load(resourceId).get();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // loading failed, return an empty bitmap
        return Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
    }

    /**
     * Picasso transformation that rotates a loaded image according to its EXIF orientation. Uris
     * with the "file" scheme are passed through unchanged.
     */
    public static class ExifTransformation implements Transformation {

        private Context context;
        private Uri uri;

        public ExifTransformation(Context context, Uri uri) {
            this.context = context;
            this.uri = uri;
        }

        @Override
        public Bitmap transform(Bitmap source) {

            // Objects.equals handles a null scheme, so a uri without a scheme is treated as
            // non-file and rotated.
            if (uri != null && !Objects.equals(uri.getScheme(), "file")) {

                try {
                    var rotResult = BitmapUtils.rotateBitmapByExif(source, context, uri);
                    // Rotates the original source by the EXIF degrees. On any failure the source
                    // is returned as it is, so the load still succeeds.
                    return BitmapUtils.rotateAndFlipBitmapInt(source, rotResult.degrees, false, false);
                } catch (Exception e) {
                    Timber.e(e);
                    return source;
                }
            }

            return source;
        }

        @Override
        public String key() {
            // Picasso caches results by key, so the uri is part of the key to keep transformed
            // results of different uris apart.
            return "documentExifTransform(" + uri + ")";
        }
    }
    //endregion

    //region Bitmap Processing
    /**
     * Convert I420 (YYYYYYYY:UUVV) to NV21 (YYYYYYYY:VUVU)
     * The input ByteBuffer is assumed to be in I420 format.
     *
     * @param buffer - Input buffer
     * @param width  - Frame width
     * @param height - Frame height
     * @param strideY - y plane stride
     * @param strideUV - u and v plane stride
     *
     * @return a byte array containing pixel data in NV21 format.
     */
    public byte[] convertI420ToNV21(ByteBuffer buffer, int width, int height, int strideY, int strideUV) {
        // Output holds width*height luma bytes, then one V,U pair for each 2x2 block. Example with
        // a 4x2 frame, strideY 4 and strideUV 2: 8 Y bytes, then the U plane at offset 8 and the V
        // plane at 10. The output is 12 bytes ending V0,U0,V1,U1.
        final int uvHeight = height / 2;
        final int uvWidth = width / 2;
        int outPos = width * height;
        final byte[] outVuBytes = new byte[outPos * 3 / 2];

        for (int y = 0; y < height; y++) {
            // Each row starts at strideY*y, so padding past width in every source row is skipped.
            buffer.position(strideY * y);
            buffer.get(outVuBytes, width * y, width);
        }

        final int uStart = strideY * height;
        // The V plane is taken to follow the U plane directly, after uvHeight rows of strideUV
        // bytes.
        final int vStart = strideUV * uvHeight + uStart;

        for(int y = 0; y < uvHeight; y++) {
            int rowOffset = y * strideUV;
            int uPos = uStart + rowOffset;
            int vPos = rowOffset + vStart;

            for(int x = 0; x < uvWidth; x++) {
                // Absolute get calls do not move the buffer position, so the reads do not depend
                // on the earlier row loop.
                byte v = buffer.get(vPos + x);
                byte u = buffer.get(uPos + x);
                outVuBytes[outPos++] = v;
                outVuBytes[outPos++] = u;
            }
        }

        return outVuBytes;
    }

    /**
     * Copies the Y, U and V planes of a YUV420 image into the given allocated ByteBuffer
     *
     * @param image
     * @param buffer
     * @return {@link Buffer.ImageEnum#I420}
     */
    public Buffer.ImageEnum copyYUV420ImageToBuffer(Image image, ByteBuffer buffer) {

        // Appends the whole Y, U and V plane buffers one after another at the target buffer's
        // position, and always reports I420. The target needs room for all three planes, or put
        // throws BufferOverflowException.
        int width = image.getWidth();
        int height = image.getHeight();

        // For YUV_420_888 images, plane 0 is Y, plane 1 is U and plane 2 is V.
        Image.Plane yPlane = image.getPlanes()[0];
        Image.Plane uPlane = image.getPlanes()[1];
        Image.Plane vPlane = image.getPlanes()[2];

        getYUV420ImageFormat(image);

        copyImagePlane(yPlane, width, height, buffer);
        copyImagePlane(uPlane, width, height / 4, buffer);
        copyImagePlane(vPlane, width, height / 4, buffer);

        return Buffer.ImageEnum.I420;
    }

    /**
     * Takes {@link android.media.Image} in YUV420 format and returns the {@link Buffer.ImageEnum} of NV21 or I420
     *
     * @param image
     * @return - {@link Buffer.ImageEnum} either of type NV21 or I420
     */
    public Buffer.ImageEnum getYUV420ImageFormat(Image image) {

        // U & V planes interleaved, i.e., UV... or VU... : nv21
        if (image.getPlanes()[1].getPixelStride() == 2) {
            return Buffer.ImageEnum.NV21;
        }
        // U & V planes separate UUU & VVV: i420
        else {
            return Buffer.ImageEnum.I420;
        }
    }

    /**
     * Copies an image's plane (Y, U or V) onto provided ByteBuffer
     *
     * @param plane
     * @param width
     * @param height
     * @param buffer
     */
    private void copyImagePlane(Image.Plane plane, int width, int height, ByteBuffer buffer) {

        ByteBuffer planeBuffer = plane.getBuffer();

        // Rewinding first means a plane that was read before is still copied in full.
        planeBuffer.position(0);
        buffer.put(planeBuffer);

        // put moves the plane buffer to its limit. Resetting the position leaves the plane
        // readable again for other code.
        planeBuffer.position(0);
    }

    /**
     * Generates a thumbnail from a bitmap or from the content at a uri
     * @param originalBitmap
     * @param originalUri
     * @param mimeType
     * @param context
     * @return the thumbnail, or null if none could be made
     */
    public Bitmap generateThumbnail(Bitmap originalBitmap, Uri originalUri, String mimeType, Context context) {
        // A given bitmap is used as it is. Otherwise the uri is read by MIME type: PDF gives page
        // 1, video uses ContentResolver.loadThumbnail with a frame fallback on Android Q and above
        // only, and images use loadThumbnail or a full decode. Every result is capped at 512
        // pixels. Any exception, including a failure to open a PDF, gives null.
        try {
            Bitmap thumbnail = originalBitmap;

            if (thumbnail == null && originalUri != null) {
                // PDFs
                if (ExtensionConstants.isPDFMimeType(mimeType)) {
                    // Page 1 is turned into pdfium index 0 inside getDocumentPage. The empty
                    // password suits unprotected files.
                    thumbnail = getDocumentPage(1, context, new PdfiumCore(context), originalUri, "");
                }
                // Videos
                else if (ExtensionConstants.isVideoMimeType(mimeType)) {
                    // Below Android Q no branch runs for video uris, so the method returns null
                    // for them.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            thumbnail = context.getContentResolver().loadThumbnail(originalUri, new Size(MAX_THUMBNAIL_DIMENSION, MAX_THUMBNAIL_DIMENSION), null);
                        } catch (Exception e) {
                            // If the provider has no thumbnail, a frame is taken straight from the
                            // media through MediaMetadataRetriever.
                            thumbnail = generateVideoThumbnail(originalUri, context);
                        }
                    }
                }
                // Images
                else if (ExtensionConstants.isNativelySupportedImageType(mimeType)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // There is no inner fallback here; a failure goes to the outer catch and
                        // the result is null.
                        thumbnail = context.getContentResolver().loadThumbnail(originalUri, new Size(MAX_THUMBNAIL_DIMENSION, MAX_THUMBNAIL_DIMENSION), null);
                    } else {
                        thumbnail = getBitmapFromUri(context, originalUri);
                    }
                }
            }

            if (thumbnail != null) {
                thumbnail = resizeForThumbnail(thumbnail);
                return thumbnail;
            }
        } catch (Exception e) {
            Timber.e(e);
        }

        return null;
    }

    /**
     * Called without a time, getFrameAtTime lets the retriever pick a representative frame.
     * release runs even when setDataSource throws.
     */
    private Bitmap generateVideoThumbnail(Uri originalUri, Context context) throws IOException {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(context, originalUri);
            return mediaMetadataRetriever.getFrameAtTime();
        } finally {
            mediaMetadataRetriever.release();
        }
    }

    /**
     * Generate thumbnail from video file
     * @param videoFile
     * @param mimeType
     * @return the thumbnail, or null if none could be made
     */
    public Bitmap generateVideoThumbnail(File videoFile, String mimeType) {

        // File-based version. On Android Q and above the thumbnail is sized from the video's own
        // metadata. Older versions use the MINI_KIND size. A null file, a non-video MIME type or
        // any exception gives null.
        try {
            Bitmap thumbnail = null;
            if (videoFile != null && ExtensionConstants.isVideoMimeType(mimeType)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    thumbnail = handleVideoThumbnailForQAndAbove(videoFile);
                } else {
                    thumbnail = ThumbnailUtils.createVideoThumbnail(videoFile.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
                }
            }

            if (thumbnail != null) {
                thumbnail = resizeForThumbnail(thumbnail);
                return thumbnail;
            }
        } catch (Exception e) {
            Timber.e(e);
        }

        return null;
    }

    /**
     * Width and height come from the video's metadata, with 512 standing in for a missing or zero
     * value. The result is capped again by the caller. Errors are logged and give null, and the
     * retriever is always released.
     */
    private Bitmap handleVideoThumbnailForQAndAbove(File videoFile) {
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoFile.getPath());
            int videoWidth = getIntMetadata(retriever,
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, MAX_THUMBNAIL_DIMENSION);
            int videoHeight = getIntMetadata(retriever,
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, MAX_THUMBNAIL_DIMENSION);
            return  ThumbnailUtils.createVideoThumbnail(
                    new File(videoFile.getPath()), new Size(videoWidth, videoHeight), null);
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            if (retriever != null)
                try {
                    retriever.release();
                } catch (Exception e) {}
        }

        return null;
    }

    /**
     * Returns defVal when the key is missing or the value is not a number or is zero.
     * extractMetadata can return null, and Integer.parseInt(null) throws NumberFormatException.
     * Example: "1920" gives 1920, while "0" or null gives defVal.
     */
    private int getIntMetadata(MediaMetadataRetriever mediaMetadataRetriever,
                                      int key, int defVal) {
        String value = mediaMetadataRetriever.extractMetadata(key);
        try {
            int valueInt = Integer.parseInt(value);
            if (valueInt != 0) {
                return valueInt;
            }
        } catch (NumberFormatException e) {
            return defVal;
        }
        return defVal;
    }

    //endregion

    /**
     * To create capture image file name
     * @return the file name
     */
    public String createScreenShotFileName() {
        // Uses hyphens instead of colons in the time, with a space between date and time, in the
        // device's default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy HH-mm-ss", Locale.getDefault());
        String datetime = dateFormat.format(new Date());
        return "IMG_CAP_" + datetime + ".jpg";
    }

    /**
     * Get byteArray from image
     * @param img the image to convert
     * @return byte[] equivalent to Image object
     */
    public byte[] imageToByteArray(Image img) {
        // JPEG and RGBA_8888 images both return plane 0's bytes unchanged. YUV_420_888 images are
        // repacked to NV21 and then encoded as JPEG at quality 100. Any other format throws
        // RuntimeException.
        byte[] data = null;
        switch (img.getFormat()) {
            case (ImageFormat.JPEG) :
                data = getBytesFromJPEGImage(img);
                break;
            case (PixelFormat.RGBA_8888) :
                data = getBytesFromJPEGImage(img);
                break;
            case (ImageFormat.YUV_420_888) :
                data = YUV_420_888toNV21(img);
                data = NV21toJPEG(data, img.getWidth(), img.getHeight());
                break;
            default:
                throw new RuntimeException("This image format is not supported: " + img.getFormat());
        }
        return data;
    }

    private byte[] getBytesFromJPEGImage(Image image) {
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        // The array is sized by the buffer's capacity, and get reads from the buffer's current
        // position, which it then advances.
        byte[] bytes = new byte[buffer.capacity()];
        buffer.get(bytes);
        return bytes;
    }

    private byte[] YUV_420_888toNV21(Image image) {
        Image.Plane[] planes = image.getPlanes();
        // When the Y row stride equals the width there is no row padding, so the planes can be
        // joined without a per-row copy.
        if (image.getWidth() == planes[0].getRowStride()) {
            ByteBuffer yBuffer = planes[0].getBuffer();
            ByteBuffer uBuffer = planes[1].getBuffer();
            ByteBuffer vBuffer = planes[2].getBuffer();
            return YUV_420_888toNV21(yBuffer, uBuffer, vBuffer);
        }
        return YUV_420_888toNV21withPadding(image);
    }

    // create byte[] from ByteBuffers
    private byte[] YUV_420_888toNV21(ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer) {
        int ySize = yBuffer.remaining();
        int uSize = uBuffer.remaining();
        int vSize = vBuffer.remaining();
        // The output is Y followed by the whole V buffer and then the whole U buffer, in that
        // order. Each buffer's position is advanced by the copy.
        byte[] nv21 = new byte[ySize + uSize + vSize];

        yBuffer.get(nv21, 0, ySize);
        vBuffer.get(nv21, ySize, vSize);
        uBuffer.get(nv21, ySize + vSize, uSize);
        return nv21;
    }

    // In case each plane has padding, this needs to be used.
    private byte[] YUV_420_888toNV21withPadding(Image image) {
        // Example for 640x480: ySize is 307200 and uvSize is 153600, so the NV21 array holds
        // 460800 bytes.
        int ySize = image.getWidth() * image.getHeight();

        // half width multiplied by half height is 1/4 * ySize
        // thus both UV give 2/4 * ySize
        int uvSize = ySize / 4 * 2;

        byte[] data = new byte[ySize + uvSize];

        // interleaved VU data follows the Y plane
        int index = ySize;

        Image.Plane[] planes = image.getPlanes();

        ByteBuffer yBuffer = planes[0].getBuffer();

        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();

        int offset;

        // Starts one row stride below zero so the first pass through the loop reads from offset 0.
        // Each row then copies exactly width bytes and skips the padding.
        offset = -planes[0].getRowStride();
        for (int i = 0; i < ySize;) {
            offset += planes[0].getRowStride();
            yBuffer.position(offset);
            yBuffer.get(data, i, image.getWidth());
            i += image.getWidth();
        }

        // Here the uStride is equal to vStride but needs to be tested
        int finalIndex = planes[2].getRowStride();
        int stride = planes[2].getPixelStride();

        for (int j = 0; j < image.getHeight() / 2; j++) {
            for (int k = 0; k < image.getWidth() / 2; k++) {
                // Example with row stride 328 and pixel stride 2: row 1, column 3 reads offset 328
                // + 6 = 334 in both the V and U buffers.
                int vuPos = j * finalIndex + k * stride;
                data[index++] = vBuffer.get(vuPos);
                data[index++] = uBuffer.get(vuPos);
            }
        }

        return data;
    }

    private byte[] NV21toJPEG(byte[] nv21, int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        YuvImage yuv = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
        // Encodes the whole frame at quality 100, the highest setting.
        yuv.compressToJpeg(new Rect(0, 0, width, height), 100, out);
        return out.toByteArray();
    }

    // rounds down to a multiple of 16
    private static int findNearestMultipleOf16(int value) {
        // Example: 1080 gives 1080 - 8 = 1072. Values that are already multiples of 16 are
        // returned unchanged.
        return value - (value % 16);
    }

    /**
     * Scales both sides by the smaller of the two round-down ratios, which keeps the aspect ratio,
     * then rounds each side down to a multiple of 16. Example: 1000x1600 has ratios 0.992 and 1,
     * so the 1600 side becomes 1587 and then 1584.
     */
    public static int[] scaleToNearestMultipleOf16(int width, int height) {
        int[] newResolution = new int[2];

        double ratioX = findNearestMultipleOf16(width) / (double) width;
        double ratioY = findNearestMultipleOf16(height) / (double) height;

        double minRatio = Math.min(ratioX, ratioY);

        width = findNearestMultipleOf16((int)(width * minRatio));
        height = findNearestMultipleOf16((int)(height * minRatio));

        newResolution[0] = width;
        newResolution[1] = height;
        return newResolution;
    }

    /**
     * Maps an image rotation in degrees to an exif orientation
     * @param rotation
     */
    public int getExifOrientationFromRotation(int rotation) {
        int exifOrientation;
        // 90 and 270 map to each other's EXIF constant, and 180 maps to 180. Any other value,
        // including 0, 360 or a negative angle, gives ORIENTATION_NORMAL.
        switch (rotation) {
            case 90: exifOrientation = ExifInterface.ORIENTATION_ROTATE_270; break;
            case 180: exifOrientation = ExifInterface.ORIENTATION_ROTATE_180; break;
            case 270: exifOrientation = ExifInterface.ORIENTATION_ROTATE_90; break;
            default: exifOrientation = ExifInterface.ORIENTATION_NORMAL; break;
        }
        return exifOrientation;
    }
}

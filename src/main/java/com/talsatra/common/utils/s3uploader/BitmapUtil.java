/*
 * Crops, scales, rotates, decodes and re-encodes Android bitmaps, and draws a few effects, all
 * through static helpers. Background entry points queue work on a shared two-thread executor.
 * Those tasks report through OnImageProcessingDoneListener, whose callbacks
 * notifyListenerOnImageProcessingDone posts to the main thread. The cropped-file path runs
 * decodeFile with power-of-two down-sampling, then getRotatedBitmap's EXIF rotation, then
 * cropBitmapByRatio, an optional resizeBitmap, and writeBitmapToFile into a randomly named cache
 * file, and wraps the result in an ImageBundle. Steps that produce a null bitmap are turned into
 * ImageProcessingException by verifyProcessingResult.
 */
package com.talsatra.common.utils.s3uploader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.utils.ImageManager;
import com.talsatra.common.utils.Log;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.BaseDiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.ExtensionsLruDiscCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds only static members; the executor and handler below are shared by every asynchronous call.
 */
public class BitmapUtil {
	private static final String LOG_TAG = "BitmapUtil";

    /**
     * Zero tolerance means isImageInAspectRatio accepts only a float width/height exactly equal to
     * the requested ratio. For example, 1200x900 gives 1.3333334 and matches 4f/3f, while 1201x900
     * does not.
     */
    private static final float ASPECT_RATIO_TOLERANCE = 0.0f;

    /**
     * Appended to a fresh UUID so that each call writes a new cache entry instead of replacing an
     * earlier one.
     */
    private static final String TEMP_FILE_NAME = "tempshare.png";

    /**
     * Two worker threads run all queued resize and crop tasks, so at most two run at once and
     * later ones wait.
     */
    private final static ExecutorService msExecutor = Executors.newFixedThreadPool(2);

    /**
     * Bound to the main looper so that listener callbacks posted from worker threads run on the UI
     * thread.
     */
    private static final Handler msHandler = new Handler(Looper.getMainLooper());

    /**
     * Keeps the central fraction scale of both sides, with equal margins. Example: 1000x800 with
     * scale 0.5 gives offsetRatio 0.25, so the crop starts at (250,200) and is 500x400. A
     * non-positive scale logs and returns null.
     */
    public static Bitmap cropCenterBitmap(Bitmap srcBmp, float scale){

        if (scale <= 0) {
            Log.e(LOG_TAG, "cropCenterBitmap(): error illegal crop ratio - must be larger that 0.");
            return null;
        }

        int width = srcBmp.getWidth();
        int height = srcBmp.getHeight();

        double offsetRatio = (1-scale) / 2.0f;

        // Offsets and sizes are each truncated to int on their own, so odd products can leave the
        // crop one pixel off centre.
        Bitmap dst = Bitmap.createBitmap(srcBmp, (int) (width * offsetRatio), (int)(height*offsetRatio), (int) (width*scale), (int)(height*scale));

        return dst;
    }

    /**
     * Keeps the full width and a centred band whose height is scale * width, so scale here is the
     * height-to-width ratio of the result. Example: 1000x1500 with scale 0.75 gives a 750-pixel
     * band starting at y 375. A non-positive scale logs and returns null.
     */
    public static Bitmap cropCenterHeightBitmap(Bitmap srcBmp, float scale){

        if (scale <= 0) {
            Log.e(LOG_TAG, "cropCenterBitmap(): error illegal crop ratio - must be larger that 0.");
            return null;
        }

        int width = srcBmp.getWidth();
        int height = srcBmp.getHeight();

        float offset = (height - scale * width) / 2 ;

        Bitmap dst = Bitmap.createBitmap(srcBmp, 0, (int)offset, width, (int)(scale*width));

        return dst;
    }

    /**
     * Crops on every call. It keeps the full height and a centred column whose width is height *
     * scale, so scale here is the width-to-height ratio. Example: 1600x900 with scale 1.0 gives a
     * 900-wide column starting at x 350. A null bitmap or a non-positive scale logs and returns
     * null.
     */
    public static Bitmap cropCenterHeightBitmapIfNeeded(Bitmap srcBmp, float scale){
        if (scale <= 0 || srcBmp == null) {
            Log.e(LOG_TAG, "cropCenterBitmap(): error illegal crop ratio or null bitmap");
            return null;
        }

        int width = srcBmp.getWidth();
        int height = srcBmp.getHeight();

        float offset = (width - scale * height) / 2 ;
        int targetHeight = height ;
        int targetWidth = (int) (height * scale);

        Bitmap dst = Bitmap.createBitmap(srcBmp, (int)offset, 0,  targetWidth , targetHeight);

        return dst;
    }

    /**
     * Cuts the largest centred region whose width/height equals scale. If the image is at least as
     * wide as that ratio needs, it keeps the full height and trims the sides; otherwise it keeps
     * the full width and trims top and bottom. Example: 4000x3000 with scale 1.0 takes the first
     * branch, giving a 3000-wide crop starting at x 500.
     */
    public static Bitmap cropBitmapByRatio(Bitmap srcBmp, float scale) throws ImageProcessingException {
        int imageWidth = srcBmp.getWidth();
        int imageHeight = srcBmp.getHeight();

        Bitmap dst;

        //Crop by ratio X
        if (imageWidth >= imageHeight*scale) {

            int cropHeight = srcBmp.getHeight();
            int cropWidth = (int) (srcBmp.getHeight() * scale); //width by ratio height

            dst = Bitmap.createBitmap(srcBmp, srcBmp.getWidth()/2 - cropWidth/2, 0, cropWidth, cropHeight);

        //Crop by ratio Y
        } else {
            int cropWidth = srcBmp.getWidth();
            int cropHeight = (int) (srcBmp.getWidth() / scale); //height by ratio width

            // Example: 3000x4000 with scale 1.0 fails the width test, so the crop keeps width 3000
            // and takes height 3000 starting at y 500.
            dst = Bitmap.createBitmap(srcBmp, 0, srcBmp.getHeight()/2 - cropHeight/2, cropWidth, cropHeight);
        }

        // Turns a null crop into ImageProcessingException, so callers such as createCroppedFile
        // fail through their catch block instead of passing null on.
        verifyProcessingResult(dst);
        return dst;
    }

    /**
     * Lists the directory once and removes the matching entries. When listFiles returns null, as
     * for a path that is not a readable directory, it logs and returns without deleting anything.
     */
    public static void deleteAllFilesWhichStartWithPrefix(File Directory, String prefix)
    {
        Log.v(LOG_TAG, "deleteAllFilesWhichStartWithPrefix() ");

        File[] files = Directory.listFiles();

        if (null == files) {
            Log.d(LOG_TAG, "deleteAllFilesWhichStartWithPrefix: invalid file path");
            return;
        }

        for(int ix=0;ix<files.length;ix++)
        {
            // Matches the prefix at the start of the file name. Only direct children are examined,
            // and delete results are ignored.
            if (files[ix].getName().startsWith(prefix))
            {
                Log.v(LOG_TAG, "deleteAllFilesWhichStartWithPrefix(), " + files[ix].getAbsolutePath());
                files[ix].delete();
            }
        }
    }

    public static Uri writeBitmapToTempFile(Bitmap image) {

        Log.v(LOG_TAG, "writeBitmapToTempFile() ");

        try{

            DiskCache shareFileCache = ImageLoader.getInstance().getDiskCache();

            String shareFileName = UUID.randomUUID().toString() + BitmapUtil.TEMP_FILE_NAME;

            // The format is set on the shared cache instance the loader returns, not on this one
            // save. Cache types not listed here keep whatever format they already have.
            if(shareFileCache instanceof ExtensionsLruDiscCache) {
                ((ExtensionsLruDiscCache) shareFileCache).setCompressFormat(CompressFormat.PNG);
            }
            else if(shareFileCache instanceof BaseDiskCache) {
                ((BaseDiskCache) shareFileCache).setCompressFormat(CompressFormat.PNG);
            }
            else if(shareFileCache instanceof LruDiskCache) {
                ((LruDiskCache) shareFileCache).setCompressFormat(CompressFormat.PNG);
            }

            shareFileCache.save(shareFileName, image);

            // Looks the entry up again by the same key to find the file the cache chose. A null
            // lookup throws inside the try, so the method returns null.
            Uri path = Uri.parse("file://" + shareFileCache.get(shareFileName).getPath());

            return path;

        } catch(Exception e){
            Log.v(LOG_TAG, "writeBitmapToTempFile(): caught exception " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes as JPEG at quality 100 into a new randomly named file in the cache folder.
     */
    public static File writeBitmapToTempCacheFile(Bitmap image){
        return writeBitmapToTempCacheFile(image, 100);
    }

    /**
     * The file path is chosen before writing, and the same File is returned to the caller.
     */
    public static File writeBitmapToTempCacheFile(Bitmap image, int quality){
        File file = createRandomImageFileOnCacheFolder();

        BitmapUtil.writeBitmapToFile(image, file, CompressFormat.JPEG, quality);

        return file;
    }

    /**
     * Full-quality shorthand; the quality hint has no effect for lossless formats such as PNG.
     */
    public static boolean writeBitmapToFile(Bitmap image, File file, CompressFormat format) {
        return writeBitmapToFile(image, file, format, 100);
    }

    /**
     * Rewrites large images as a JPEG whose long side is 2240 and returns that file's uri; smaller
     * images keep imageUri. For example, a 4000x3000 image has 12,000,000 pixels, which is above
     * the limit, so it is reloaded with its long side at 2240. A failed write also returns
     * imageUri.
     */
    public static Uri resizeImageFileToDefault(Context context, Uri imageUri, Uri outputUri) {
        int[] imageSize = getImageBounds(FileUtils.getPath(context, imageUri));
        int origWidth = imageSize[0];
        int origHeight = imageSize[1];

        if (origWidth == 0 || origHeight == 0 || origWidth*origHeight > 3763200) {
            // Downscale image
            int[] newImageSize = getAspectImageSize(origWidth, origHeight, 2240);

            Bitmap image = ImageManager.loadImageSyncExact(imageUri.toString(),
                        new ImageSize(newImageSize[0], newImageSize[1]));

            File destFile;
            // With no outputUri the result goes to a random JPEG in the cache folder; otherwise
            // the file at outputUri's path is written over.
            if (outputUri == null) {
                destFile = com.talsatra.common.utils.FileUtils.getImageFileOnCacheFolder(UUID.randomUUID().toString(),
                        CompressFormat.JPEG);
            } else {
                destFile = new File(outputUri.getPath());
            }

            if (!writeBitmapToFile(image, destFile,
                    CompressFormat.JPEG)) {
                Log.e(LOG_TAG, "onResultFromImageSelect - Failed downscaling image. Using original");
                return imageUri;
            }
            return Uri.fromFile(destFile);
        }

        return imageUri;
    }

    /**
     * Opens a new FileOutputStream and returns the result of compress. The stream is closed in
     * finally even if compress throws. Exceptions are printed and swallowed, so a file that cannot
     * be opened or a null image leaves the result false.
     */
    public static boolean writeBitmapToFile(Bitmap image, File file, CompressFormat format, int withQuality) {

        Log.v(LOG_TAG, "writeBitmapToFile() " + "Quality: " + withQuality);

        boolean result = false;

        try {

            FileOutputStream out = new FileOutputStream(file);

            try {
                result = image.compress(format, withQuality, out);
            } finally {
                out.close();
            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        return result;
    }

    /**
     * Draws bmp2 over bmp1 at the origin on a new ARGB_8888 bitmap the size of bmp1, so any part
     * of bmp2 beyond those bounds is clipped. If either input is null, it returns null.
     */
    public static Bitmap overlayBitmaps(Bitmap bmp1, Bitmap bmp2) {

        Log.v(LOG_TAG, "drawOverlayBitmap() ");

        Bitmap bmOverlay = null;

        if (bmp1 != null && bmp2 != null)
        {
            bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmOverlay);
            canvas.drawBitmap(bmp1, 0, 0, new Paint());
            canvas.drawBitmap(bmp2, 0, 0, new Paint());
        }

        return bmOverlay;

    }

    /**
     * Returns a bitmap only when the view shows a BitmapDrawable. A null view, no drawable, or any
     * other drawable type gives null.
     */
    public static Bitmap extractBitmapFromImageView(ImageView imageView) {

        Log.v(LOG_TAG, "extractBitmapFromImageView() ");

        Drawable drawable = imageView != null ? imageView.getDrawable() : null;

        Bitmap image = null;

        if (drawable instanceof BitmapDrawable)
            image = ((BitmapDrawable) drawable).getBitmap();

        return image;

    }

    /**
     * resize is done async - notification received via callback
     * @param srcFile
     * @param width
     * @param height
     * @param listener
     */
    public static void resizeImageFile(final File srcFile, final int width, final int height, final OnImageProcessingDoneListener listener) {

        //executor task
        msExecutor.execute(() -> resizeImageFileSync(srcFile, width, height, listener));
        //end of executor task
    }

    /**
     * Derives a target size with about pixNumber pixels and the given width/height ratio, then
     * resizes in the background through the four-argument overload. Example: 4000x3000 with
     * pixNumber 1,200,000 gives ratio 1.3333, height sqrt(900,000) truncated to 948, and width
     * 1264. An empty logTexT calls onImageProcessingFailed directly on the calling thread.
     */
    public static void resizeImageFile(final File srcFile, final int width, final int height, final int pixNumber,
                                       String logTexT, final OnImageProcessingDoneListener listener){

        if (TextUtils.isEmpty(logTexT)){
            listener.onImageProcessingFailed();
            return;
        }

        // The ratio comes only from the width and height arguments, not from the contents of
        // srcFile.
        int originalHeight = height;
        int originalWidth = width;
        float originalRatio = ( (float)originalWidth) / originalHeight;
        int desiredHeight = (int) Math.sqrt(pixNumber / originalRatio);
        int desiredWidth = (int) (originalRatio * desiredHeight);

        Log.d(LOG_TAG, "originalRatio = " + originalRatio + "desiredW = " + desiredWidth + " desiredH = " + desiredHeight);

        resizeImageFile(srcFile, desiredWidth, desiredHeight, listener);
    }

    /**
     * Decodes the file with its EXIF rotation applied. If either side exceeds the bound derived
     * from pixelLimit, it writes a scaled JPEG to a new cache file and returns that file;
     * otherwise it returns originalFile. Example: 4000x3000 with pixelLimit 2,000,000 gives
     * maxHeight 1224 and maxWidth 1632. A decode, I/O or write failure returns null.
     */
    public static File resizeImageIfNeededSync(File originalFile, final int pixelLimit){
        try {
            Bitmap originalBitmap = BitmapUtil.getRotatedBitmap(Uri.fromFile(originalFile), BaseTalsaTraApplication.getContext());

            float originalRatio = ((float) originalBitmap.getWidth()) / originalBitmap.getHeight();

            int maxHeight = (int) Math.sqrt(pixelLimit / originalRatio);
            int maxWidth = (int) (originalRatio * maxHeight);

            // The bound is compared with the rotated bitmap, so a portrait photo stored sideways
            // is measured upright.
            if (originalBitmap.getHeight() > maxHeight || originalBitmap.getWidth() > maxWidth) {
                File newFile = com.talsatra.common.utils.FileUtils.getImageFileOnCacheFolder(UUID.randomUUID().toString(), CompressFormat.JPEG);
                // The bitmap was decoded with the original's EXIF rotation applied, because the
                // re-encoded file carries none.
                return BitmapUtil.resizeImageSync(originalBitmap, newFile, maxWidth, maxHeight, null);
            } else {
                return originalFile;
            }
        } catch (BitmapUtil.ImageProcessingException | IOException e) {
            Log.e(LOG_TAG, "resizeImageIfNeededSync failed", e);
            return null;
        }
    }

    /**
     * When both sides already fit, or the bitmap is null, the listener is called at once on the
     * caller's thread. Larger images are scaled to fit the box with their ratio kept, then written
     * as JPEG over imageFile on the executor, and the outcome is posted to the main thread.
     */
    public static void resizeImageIfNeed(final Bitmap imageBitmap, final File imageFile, final int maxWidth, final int maxHeight, final OnImageProcessingDoneListener listener){
        if (imageBitmap == null){
            listener.onImageProcessingFailed();
            return;
        }

        if (imageBitmap.getHeight() <= maxHeight && imageBitmap.getWidth() <= maxWidth){
            listener.onImageProcessingSuccessful(new ImageBundle(imageBitmap, imageFile));
            return;
        }

        // Example: 4000x3000 into a 1600x1600 box has ratio 1.333, above the box's 1.0, so width
        // stays 1600 and height becomes 1200.
        final int newImageSize[] = getImageMaxSize(imageBitmap, maxWidth, maxHeight);
        msExecutor.execute(new Runnable() {
            @Override
            public void run() {
                BitmapUtil.resizeImageSync(imageBitmap, imageFile, newImageSize[0], newImageSize[1], listener);
            }
        });
    }

    /**
     * Queues a plain scale to exactly desiredWidth x desiredHeight, ignoring the source ratio, and
     * writes the JPEG over imageFile.
     */
    public static void resizeImage(final Bitmap imageBitmap, final File imageFile, final int desiredWidth, final int desiredHeight, final OnImageProcessingDoneListener listener) {
        msExecutor.execute(new Runnable() {
            @Override
            public void run() {
                BitmapUtil.resizeImageSync(imageBitmap, imageFile, desiredWidth, desiredHeight, listener);
            }
        });
    }

    /**
     * Runs on an executor thread. It decodes srcFile at full size, then queues a second task
     * through resizeImage that scales the bitmap and writes the JPEG back over srcFile. A decode
     * failure is reported as onImageProcessingFailed on the main thread.
     */
    private static void resizeImageFileSync(final File srcFile, final int width, final int height, final OnImageProcessingDoneListener listener) {
        try {
            Bitmap bitmap = BitmapUtil.decodeFile(srcFile);
            resizeImage(bitmap, srcFile, width, height, listener);
        } catch (Exception e) {
            e.printStackTrace();
            notifyListenerOnImageProcessingDone(null, listener);
        }
    }

    /**
     * Scales with filtering, writes a JPEG at quality 100 to destFile, and reports the outcome to
     * the listener, which may be null. It returns destFile on success and null on a failed write
     * or any exception, so synchronous callers such as resizeImageIfNeededSync can rely on the
     * return value alone.
     */
    private static File resizeImageSync(final Bitmap bitmap, final File destFile, int desiredWidth, int desiredHeight, final OnImageProcessingDoneListener listener) {
        try {
            Log.v(LOG_TAG, "resizeImageSync() Resizing image...");
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, desiredWidth, desiredHeight, true);

            Log.v(LOG_TAG, "resizeImageSync() Writing image to file...");
            if (!BitmapUtil.writeBitmapToFile(resizedBitmap, destFile, CompressFormat.JPEG)) {
                notifyListenerOnImageProcessingDone(null, listener);
                return null;
            }
            notifyListenerOnImageProcessingDone(new ImageBundle(resizedBitmap, destFile), listener);

            Log.v(LOG_TAG, "createCroppedFile() Done!");
            return destFile;
        } catch (Exception e) {
            e.printStackTrace();
            notifyListenerOnImageProcessingDone(null, listener);
        }

        return null;
    }

    //For full image
    public static void createCroppedBitmap(final Context context, final Uri imageUri, final float ratio, final boolean saveToDisk, final OnImageProcessingDoneListener listener) {
        // Zero width and height mean no down-sampling during decoding and no resize after
        // cropping.
        createCroppedBitmap(context, imageUri, ratio, 0, 0, saveToDisk, listener);
    }

    /**
     * For Compressed image
     */
    public static void createCroppedBitmap(final Context context, final Uri imageUri, final float ratio, final int desiredWidth, final int desiredHeight, final boolean saveToDisk, final OnImageProcessingDoneListener listener) {

        // The whole decode, rotate, crop, resize and write sequence runs on the executor. A null
        // bundle from createCroppedFile is reported as a failure on the main thread.
        msExecutor.execute(new Runnable() {

            @Override
            public void run() {
                notifyListenerOnImageProcessingDone(createCroppedFile(context, imageUri, ratio, desiredWidth, desiredHeight, saveToDisk, CompressFormat.JPEG), listener);
            }

        });

    }

    /**
     * Decodes with down-sampling toward the desired size, applies the EXIF rotation, crops to
     * ratio, then scales to exactly the desired size when both sides are non-zero. Cropping after
     * rotation makes ratio apply to the upright image. With saveToDisk it writes a random cache
     * file in compressFormat. Any failure returns null.
     */
    private static ImageBundle createCroppedFile(Context context, Uri imageUri, float ratio, int desiredWidth, int desiredHeight, boolean saveToDisk, CompressFormat compressFormat) {
        try {
            Log.v(LOG_TAG, "createCroppedFile() Resolving image rotation...");
            Bitmap bitmap = getRotatedBitmap(imageUri, context, desiredWidth, desiredHeight);
            bitmap = cropBitmapByRatio(bitmap, ratio);

            if (desiredWidth != 0 && desiredHeight != 0) {
                Log.v(LOG_TAG, "createCroppedFile() Resizing image...");
                // keepAspectRatio is false, so the result is exactly desiredWidth x desiredHeight
                // even if that differs from ratio.
                bitmap = resizeBitmap(bitmap, desiredWidth, desiredHeight, false);
            }

            ImageBundle imageBundle;
            if (saveToDisk) {
                Log.v(LOG_TAG, "createCroppedFile() Writing image to file...");
                File file = createRandomImageFileOnCacheFolder(compressFormat);
                if (!BitmapUtil.writeBitmapToFile(bitmap, file, compressFormat)) {
                    return null;
                }
                imageBundle = new ImageBundle(bitmap, file);
            } else {
                imageBundle = new ImageBundle(bitmap);
            }

            Log.v(LOG_TAG, "createCroppedFile() Done!");
            return imageBundle;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Only builds the File object; nothing exists on disk until something writes to it.
     */
    public static File createRandomImageFileOnCacheFolder(CompressFormat compressFormat) {
        return new File(com.talsatra.common.utils.FileUtils.getCacheFolder(), getRandomImageFileName(compressFormat));
    }

    public static File createRandomImageFileOnCacheFolder() {
        return new File(com.talsatra.common.utils.FileUtils.getCacheFolder(), getRandomImageFileName(CompressFormat.JPEG));
    }

    /**
     * The name is a random UUID, a dot, and the format's enum name, such as JPEG or PNG.
     */
    private static String getRandomImageFileName(CompressFormat compressFormat) {
        return String.format("%s.%s", UUID.randomUUID(), compressFormat);
    }

    /**
     * Scales so that the longer source side becomes desiredMaxLength and the other side keeps the
     * ratio, truncated. Example: 2000x4000 with 2000 gives ratio 2.0, so the height is 2000 and
     * the width 1000. A square source takes the width branch and comes out desiredMaxLength on
     * both sides. Smaller sources are enlarged the same way.
     */
    public static int[] getAspectImageSize(int srcWidth, int srcHeight, int desiredMaxLength) {
        int width = desiredMaxLength;
        int height = desiredMaxLength;
        if (srcWidth >= srcHeight) {
            float destHeightRatio = (float) srcWidth / desiredMaxLength;
            height = (int)(srcHeight / destHeightRatio);
        } else {
            float destWidthRatio = (float) srcHeight / desiredMaxLength;
            width = (int)(srcWidth / destWidthRatio);
        }
        return new int[]{width, height};
    }

    /**
     * Fits the long side to desiredMaxLength through getAspectImageSize and keeps the source
     * ratio.
     */
    private static Bitmap createScaledAspectRatioBitmap(Bitmap srcBitmap, int desiredMaxLength, boolean filter) {
        int[] dimensions = getAspectImageSize(srcBitmap.getWidth(), srcBitmap.getHeight(), desiredMaxLength);
        return Bitmap.createScaledBitmap(srcBitmap, dimensions[0], dimensions[1], filter);
    }

    /**
     * With keepAspectRatio, the larger desired side becomes the result's long side and the smaller
     * one is ignored. For example, 4000x3000 gives 800x600 whether the request is 800x600 or
     * 600x800. Without it, the bitmap is stretched to exactly the desired size.
     */
    public static Bitmap resizeBitmap(Bitmap srcBitmap, int desiredWidth, int desiredHeight, boolean keepAspectRatio) {
        Bitmap resizedBitmap = srcBitmap;
        if (!keepAspectRatio) {
            resizedBitmap = Bitmap.createScaledBitmap(srcBitmap, desiredWidth, desiredHeight, true);
        } else {
            resizedBitmap = createScaledAspectRatioBitmap(srcBitmap, Math.max(desiredWidth, desiredHeight), true);
        }
        return resizedBitmap;
    }

    /**
     * Writes a copy of the image with its EXIF rotation applied; returns the original uri when no rotation is needed.
     */
    public static Uri rotateImageIfNeeded(Context context, Uri imageUri, Uri outputImageUri) {
        // Only a normal or undefined EXIF tag returns early. Other values, including flips, still
        // produce a rewritten copy, but getRotatedBitmap turns the pixels only for the 90, 180 and
        // 270 cases.
        try {
            int orientation = getExifOrientation(imageUri, context);

            if (orientation == ExifInterface.ORIENTATION_NORMAL || orientation == ExifInterface.ORIENTATION_UNDEFINED) {
                return imageUri;
            }

            Bitmap bitmap = getRotatedBitmap(imageUri, context);

            // outputImageUri's path is written over when it is given; otherwise a random cache
            // JPEG receives the rotated image.
            File destFile;
            if (outputImageUri == null) {
                destFile = com.talsatra.common.utils.FileUtils.getImageFileOnCacheFolder(UUID.randomUUID().toString(),
                        CompressFormat.JPEG);
            } else {
                destFile = new File(outputImageUri.getPath());
            }

                if (BitmapUtil.writeBitmapToFile(bitmap, destFile, CompressFormat.JPEG)) {
                    Log.d(LOG_TAG, "Rotated image:");
                    return Uri.fromFile(destFile);
                }

        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception: " + e.getMessage(), e);
        }
        // A failed write or any exception falls through to here, so the caller gets back the
        // original imageUri.
        return imageUri;
    }

    public static Bitmap getRotatedBitmap(Uri imageUri, Context context) throws IOException, ImageProcessingException {
        return getRotatedBitmap(imageUri, context, 0, 0);
    }

    /**
     * Decodes the file behind the uri, down-sampled only when both desired sides are non-zero,
     * then reads the EXIF tag from the same path and rotates with a matrix. It throws
     * ImageProcessingException when decoding gives null, and IOException when the EXIF read fails.
     */
    public static Bitmap getRotatedBitmap(Uri imageUri, Context context, int desiredWidth, int desiredHeight) throws IOException, ImageProcessingException {
        Log.v(LOG_TAG, "createCroppedFile() Decoding file...");


        Bitmap bitmap = decodeFile(new File(FileUtils.getPath(context, imageUri)), desiredWidth, desiredHeight);

        Log.v(LOG_TAG, "getRotatedBitmap() ");

        Matrix matrix = new Matrix();

        // Rotations of 90 or 270 swap the result's width and height. Tag values not listed here
        // leave the decoded bitmap as it is.
        switch (getExifOrientation(imageUri, context)) {
            case ExifInterface.ORIENTATION_NORMAL:
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                break;
        }

        verifyProcessingResult(bitmap);
        return bitmap;
    }

    /**
     * Accepts any angle in degrees. For angles that are not multiples of 90, the returned bitmap
     * grows to the rotated bounding box.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int angle) {

        Matrix matrix = new Matrix();

        matrix.postRotate(angle);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

    }

    /**
     * A missing tag defaults to ORIENTATION_NORMAL, so files without EXIF are treated as upright.
     */
    private static int getExifOrientation(Uri imageUri, Context context) throws IOException {
        return new ExifInterface(FileUtils.getPath(context, imageUri)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    }

    public static Bitmap decodeFile(File file) throws ImageProcessingException {
        return decodeFile(file, 0, 0);
    }

    /**
     * If either desired side is zero, the file is decoded at full size. Otherwise a bounds-only
     * pass first picks a power-of-two inSampleSize. The result is never null, because a failed
     * decode throws ImageProcessingException.
     */
    public static Bitmap decodeFile(File file, int desiredWidth, int desiredHeight) throws ImageProcessingException {
        Bitmap decodedBitmap;

        if (desiredHeight == 0 || desiredWidth == 0) {
            Log.v(LOG_TAG, "decodeFile() Decoding file as-is");
            decodedBitmap = android.graphics.BitmapFactory.decodeFile(file.getPath());
        } else {
            BitmapFactory.Options options = getOptionsForImageDecoding(file, desiredWidth, desiredHeight);
            Log.v(LOG_TAG, "decodeFile() Decoding file with down-sampling factor of: " + options.inSampleSize);
            decodedBitmap = android.graphics.BitmapFactory.decodeFile(file.getPath(), options);
        }

        verifyProcessingResult(decodedBitmap);
        return decodedBitmap;
    }

    /**
     * Produces a white glow around the source's opaque shape. The alpha channel is blurred with
     * radius 15 and painted white, then the source is drawn on top. The output takes the size of
     * the blurred alpha bitmap, and subtracting offsetXY, which extractAlpha fills, lines the
     * source up with its glow.
     */
    public static Bitmap highlightImage(Bitmap src) {
        // create a blur paint for capturing alpha
        Paint ptBlur = new Paint();
        ptBlur.setMaskFilter(new BlurMaskFilter(15, Blur.NORMAL));
        int[] offsetXY = new int[2];
        // capture alpha into a bitmap
        Bitmap bmAlpha = src.extractAlpha(ptBlur, offsetXY);
        // create a color paint
        Paint ptAlphaColor = new Paint();
        // Opaque white. Because bmAlpha holds only alpha, drawing it with this paint colours the
        // blurred shape white.
        ptAlphaColor.setColor(0xFFFFFFFF);

        // create new bitmap sized to the captured alpha, which will be painted and becomes result image
        Bitmap bmOut = Bitmap.createBitmap(bmAlpha.getWidth(), bmAlpha.getHeight(),
                Bitmap.Config.ARGB_8888);
        // setup canvas for painting
        Canvas canvas = new Canvas(bmOut);

        // setup default color
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        // paint color for captured alpha region (bitmap)
        canvas.drawBitmap(bmAlpha, 0, 0, ptAlphaColor);
        // free memory
        bmAlpha.recycle();

        // paint the image source
        canvas.drawBitmap(src, 0 - offsetXY[0], 0 - offsetXY[1], null);

        return (bmOut);

    }

    /**
     * Returns a mutable ARGB copy with a one-pixel white border and an x-by-y checkerboard inside.
     * Cells whose column and row indices differ in parity become opaque black; the others keep
     * their colour, with alpha multiplied by alpha, so 0.5 halves their opacity.
     */
    public static Bitmap applyChessEffect(Bitmap src, float alpha, int x, int y){
        Bitmap bmp =  src.copy(Bitmap.Config.ARGB_8888, true);
        int w = bmp.getWidth();
        int h = bmp.getHeight();

        for (int cx =0; cx < w; cx++){
            for (int cy =0; cy < h; cy++){

                if ( cx == 0 || cy == 0 || cx == bmp.getWidth() - 1 || cy == bmp.getHeight() - 1)
                    bmp.setPixel(cx, cy, Color.WHITE);

                else {

                    // Cell size is w / x in whole pixels, so leftover pixels form an extra partial
                    // cell. Example: w 101 and x 3 give 33-pixel cells, so column 99 falls into a
                    // fourth cell with index 3.
                    int xIndex = cx / (w / x);
                    int yIndex = cy / (h / y);

                    boolean xEven = isEven(xIndex);

                    boolean yEven = isEven(yIndex);

                    if (xEven ^ yEven) {
                        bmp.setPixel(cx, cy, Color.BLACK);
                    } else {
                        int pixelColorValue = bmp.getPixel(cx, cy);
                        bmp.setPixel(cx, cy, Color.argb(   (int) (Color.alpha(pixelColorValue)*alpha), Color.red(pixelColorValue), Color.green(pixelColorValue), Color.blue(pixelColorValue)));
                    }
                }
            }
        }
        return bmp;
    }

    private static boolean isEven(int i){
        return i % 2 == 0;
    }

    /**
     * Reads only the header: with inJustDecodeBounds no pixels are allocated and only outWidth and
     * outHeight are filled. The sizes are as stored, before any EXIF rotation.
     */
    public static int[] getImageBounds(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * Only one side is fixed by the bounds: the height when the source ratio is below the box's, otherwise
     * the width. The other side follows the source ratio. Example: 4000x3000 in 1600x1200 gives
     * 1600x1200. Non-positive bounds are returned unchanged.
     */
    public static int[] getImageMaxSize(Bitmap src, int maxWidth, int maxHeight){
        int width = maxWidth;
        int height = maxHeight;
        // Example: 3000x4000 in a 1600x1200 box has ratio 0.75, below the box's 1.333, so the
        // height stays 1200 and the width becomes 900.
        if (width > 0 && height > 0){
            float ratio = (float) src.getWidth() / src.getHeight();
            float maxRatio = (float) width/height;
            if (ratio < maxRatio){
                width = (int)(height * ratio);
            } else {
                height = (int) (width / ratio);
            }
        }

        return new int[]{width, height};

    }

    /**
     * The first decode reads only the bounds. inJustDecodeBounds is then cleared, so a caller
     * decoding with these options gets pixels, sampled by inSampleSize.
     */
    public static BitmapFactory.Options getOptionsForImageDecoding(File file, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);

        options.inSampleSize = calcInSampleSize(reqWidth, reqHeight, options);

        options.inJustDecodeBounds = false;

        return options;
    }

    /**
     * Example: a 4000x3000 file requested at 1000x750 has halves of 2000x1500. At 1 both halves
     * exceed the request, so the size doubles to 2. At 2, 1500/2 is 750, which no longer exceeds,
     * so the loop stops and the file decodes at 2000x1500.
     */
    private static int calcInSampleSize(int reqWidth, int reqHeight, BitmapFactory.Options options) {
        final int height = options.outHeight;
        final int width = options.outWidth;

        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps
            // both half dimensions larger than the requested width and height
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }

        }

        return inSampleSize;
    }

    /**
     * Compares the ratio as the image will appear upright: for 90 and 270 EXIF rotations, width
     * and height are swapped first. Any exception, such as an unreadable EXIF block, gives false.
     */
    public static boolean isImageInAspectRatio(Context context, Uri imageUri, float ratio) {
        boolean result;
        try {
            int[] imageSize = getImageBounds(FileUtils.getPath(context, imageUri));
            int orientation = getExifOrientation(imageUri, context);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_ROTATE_270:
                    result = isImageInAspectRatio(imageSize[1], imageSize[0], ratio);
                    break;
                default:
                    result = isImageInAspectRatio(imageSize[0], imageSize[1], ratio);
                    break;
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Example: a 1200x900 bitmap gives 900/1200 = 0.75, equal to 3f/4f, so landscape mode returns
     * false and portrait mode returns true.
     */
    public static boolean needToCrop(Bitmap bitmap, boolean portrait){
        float ratio = portrait ? 4.0f / 3.0f :  3.0f / 4.0f;
        return (float) bitmap.getHeight() /bitmap.getWidth() != ratio; //need to crop unless height/width is exactly the expected ratio.
    }

    public static boolean needToCrop(Bitmap bitmap){
        return needToCrop(bitmap, false);
    }

    /**
     * Compares width/height with 3:4 and returns true when they are equal, so 900x1200 returns
     * true and 1200x900 returns false.
     */
    public static boolean needToCrop(int width, int height){
        return isImageInAspectRatioReverse(width, height, 3.0f / 4.0f);
    }

    public static boolean isImageInAspectRatio(Bitmap image, float ratio) {
        return isImageInAspectRatio(image.getWidth(), image.getHeight(), ratio);
    }

    public static boolean isImageInAspectRatio(int width, int height, float ratio) {
        return Math.abs(((float) width / height) - ratio) <= ASPECT_RATIO_TOLERANCE;
    }

    /**
     * Exact float equality, which matches isImageInAspectRatio for the same inputs while the
     * tolerance is zero.
     */
    public static boolean isImageInAspectRatioReverse(int width, int height, float ratio) {
        return ((float)width/height) == ratio;
    }

    /**
     * A null listener turns the task into fire-and-forget. Otherwise the callback is posted to the
     * main looper, so it runs after the current main-thread message even when called from the main
     * thread.
     */
    private static void notifyListenerOnImageProcessingDone(final ImageBundle imageBundle, final OnImageProcessingDoneListener listener) {
        if (listener == null) {
            return;
        }

        msHandler.post(() -> {
            if (imageBundle != null) {
                listener.onImageProcessingSuccessful(imageBundle);
            } else {
                listener.onImageProcessingFailed();
            }
        });
        ///end of UI task
    }

    private static void verifyProcessingResult(Bitmap processedBitmap) throws ImageProcessingException {
        if (processedBitmap == null) {
            throw new ImageProcessingException();
        }
    }

    /**
     * Thrown with a fixed message by verifyProcessingResult when a decode, crop or rotation gives
     * null. The private constructor keeps its creation inside this class.
     */
    public static class ImageProcessingException extends Exception {

        private ImageProcessingException() {
            super("Image processing exception");
        }
    }

    /**
     * Implemented by callers of the background methods. On success they receive the produced
     * bitmap and, when one was written, its file.
     */
    public interface OnImageProcessingDoneListener {
        public void onImageProcessingSuccessful(ImageBundle imageBundle);

        public void onImageProcessingFailed();
    }

    /**
     * Pairs a result bitmap with the file it was written to. With the bitmap-only constructor, the
     * file and uri stay null.
     */
    public static class ImageBundle {
        private Bitmap mBitmap;
        private File mFile;
        private Uri mUri;

        public ImageBundle(Bitmap bitmap, File file) {
            mBitmap = bitmap;
            mFile = file;
            // Parsing a bare absolute path gives a uri with no scheme, unlike the Uri.fromFile
            // results returned elsewhere here.
            mUri = Uri.parse(file.getAbsolutePath());
        }

        public ImageBundle(Bitmap bitmap) {
            mBitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }

        public File getFile() {
            return mFile;
        }

        public Uri getUri() {
            return mUri;
        }
    }

}

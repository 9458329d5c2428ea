/*
 * Wraps the Universal Image Loader singleton for the app. initInstance configures its caches,
 * thread pool and downloader, and it must run before the other methods, which all go through that
 * singleton. Display calls build options per call (placeholder, displayer, exact scaling) and hand
 * the view to the library. Asynchronous loads are merged by URL: a shared table queues each
 * caller's listener, and a shared list marks URLs already being fetched. One internal listener per
 * fetch passes every library event on to the queued callers. loadImages waits on a batch of such
 * loads, and the remaining helpers read, write or evict entries in the memory and disk caches
 * directly.
 */
package com.talsatra.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.talsatra.common.utils.s3uploader.S3Manager;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.ExtensionsLruDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

/** Manages the display and caching of images.
 *  This class is a wrapper around {@link com.nostra13.universalimageloader.core.ImageLoader}. */
public class ImageManager {
    public static final String LOG_TAG = "ImageManager";

    /**
     * 52,428,800 bytes. initInstance passes it both to the LRU disk cache itself and to the loader
     * configuration.
     */
    private static final int DISK_CACHE_SIZE = 50 * 1024 * 1024; // 50mb bytes
    /**
     * 20,971,520 bytes for bitmaps held in memory, set on the loader configuration in
     * initInstance.
     */
    private static final int MEMORY_CACHE_SIZE = 20 * 1024 * 1024;
    private static final String LOCAL_FILE_FORMAT = "file://%s";

    /**
     * Callers waiting on each URL fetched through loadImage. After a final callback the URL's
     * vector is emptied but stays in the table, and the next request for that URL reuses it.
     */
    private static Hashtable<String/*imageUrl*/, Vector<ImageLoadingListener>> msUrlToImageLoadingListeners = new Hashtable<>();

    /**
     * Urls with a load request in progress
     */
    private static Vector<String> msPendingImageRequestsUrls = new Vector<>();


    public static String convertToLocalUrl(final String imageLocalPath) {
        return String.format(LOCAL_FILE_FORMAT, imageLocalPath);
    }

    public static boolean isLocalUrlFormat(final String url) {
        return FileUtils.isLocalUrlFormat(url);
    }

    /**
     * Each shorter overload forwards to the full displayImage, filling what it omits with 0 (no
     * placeholder), a null displayer or listener, and no exact scaling.
     */
    public static void displayImage(final String imageUrl, final ImageView imageView) {
        displayImage(imageUrl, imageView, 0/*no placeholder image*/, null, null, false);
    }

    public static void displayImage(final String imageUrl, final ImageView imageView, final BitmapDisplayer bitmapDisplayer) {
        displayImage(imageUrl, imageView, 0/*no placeholder image*/, bitmapDisplayer, null, false);
    }

    public static void displayImage(final String imageUrl, final ImageView imageView, final int loadingResId) {
        displayImage(imageUrl, imageView, loadingResId, null, null, false);
    }

    public static void displayImage(final String imageUrl, final ImageView imageView, final ImageLoadingListener loadingListener) {
        displayImage(imageUrl, imageView, 0/*no placeholder image*/, null, loadingListener, false);
    }

    public static void displayImage(final String imageUrl, final ImageView imageView, final ImageLoadingListener loadingListener, final boolean bResizeToExactMeasurements) {
        displayImage(imageUrl, imageView, 0/*no placeholder image*/, null, loadingListener, bResizeToExactMeasurements);
    }

    public static void displayImage(final String imageUrl, final ImageView imageView, final int loadingResId,
                                    final ImageLoadingListener loadingListener) {
        displayImage(imageUrl, imageView, loadingResId, null, loadingListener, false);
    }

    public static void displayImage(final String imageUrl, final ImageView imageView, final BitmapDisplayer bitmapDisplayer,
                                    final ImageLoadingListener loadingListener) {
        displayImage(imageUrl, imageView, 0/*no loadingResId*/, bitmapDisplayer, loadingListener, false);
    }

    public static void displayImage(final String imageUrl, final ImageView imageView, final int loadingResId,
                                    final BitmapDisplayer bitmapDisplayer, final ImageLoadingListener loadingListener) {
        displayImage(imageUrl, imageView, loadingResId, bitmapDisplayer, loadingListener, false);
    }

    public static void displayImage(final String imageUrl, final ImageView imageView, final int loadingResId,
                                    final BitmapDisplayer bitmapDisplayer, final ImageLoadingListener loadingListener, final boolean bResizeToExactMeasurements) {
        // A null view only logs.
        if (imageView == null) {
            Log.e(LOG_TAG, "displayImage(), image view must not be null");
            return;
        }

        // An empty or null URL never reaches the loader. The view gets the placeholder if one was
        // given and otherwise keeps its current image.
        if (android.text.TextUtils.isEmpty(imageUrl)) {
            Log.d(LOG_TAG, "displayImage(), imageUrl is empty");
            if (loadingResId != 0) {
                imageView.setImageResource(loadingResId);
            }
            return;
        }

        final DisplayImageOptions displayOptions = getDisplayImageOptions(loadingResId, bitmapDisplayer, bResizeToExactMeasurements);
        // The caller's listener, if any, goes straight to the library and is not merged with other
        // requests as in loadImage.
        ImageLoader.getInstance().displayImage(imageUrl, imageView, displayOptions, loadingListener);
    }

    public static void loadImage(final String imageUrl, final ImageLoadingListener imageLoadingListener) {
        // Passes no target size to the library.
        loadImage(imageUrl, null, imageLoadingListener);
    }

    /**
     * The listener is queued under the URL on every call, but a library fetch starts only when the
     * URL is not already pending. So three calls for one URL before it finishes give one fetch and
     * three final callbacks. A null listener is not queued, yet it can still start a fetch. Empty
     * URLs return without any callback.
     */
    public static void loadImage(final String imageUrl, final ImageSize size, final ImageLoadingListener imageLoadingListener) {
        if (android.text.TextUtils.isEmpty(imageUrl)) {
            Log.d(LOG_TAG, "loadImage(), imageUrl is empty");
            return;
        }

        if (imageLoadingListener != null) {
            Vector<ImageLoadingListener> listeners = msUrlToImageLoadingListeners.get(imageUrl);
            if (listeners == null) {
                listeners = new Vector<>();
                msUrlToImageLoadingListeners.put(imageUrl, listeners);
            }
            listeners.add(imageLoadingListener);
        }

        // The pending mark stays until a final callback removes it. A call made in that window
        // only adds its listener.
        if (!msPendingImageRequestsUrls.contains(imageUrl)) {
            msPendingImageRequestsUrls.add(imageUrl);

            final DisplayImageOptions displayOptions = getDisplayImageOptions(0, null, false);
            // This is the only listener the library sees for the fetch; it forwards each event to
            // the queued callers.
            ImageLoader.getInstance().loadImage(imageUrl, size, displayOptions, new ImageLoadingListener() {

                private long mStartTime;

                @Override
                public void onLoadingStarted(String s, View view) {
                    // The start time is read only by the completion log.
                    mStartTime = System.currentTimeMillis();

                    // Started events reach every queued caller without removing them, because the
                    // final event still has to reach them.
                    Vector<ImageLoadingListener> listeners = msUrlToImageLoadingListeners.get(imageUrl);
                    if (listeners != null) {
                        for (ImageLoadingListener listener : listeners) {
                            listener.onLoadingStarted(s, view);
                        }
                    }
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    Log.v(LOG_TAG, "onLoadingComplete() Loaded image: " + s + " successfully.\nTook: " + (System.currentTimeMillis() - mStartTime) + "ms");
                    // Clearing the pending mark before notifying means a loadImage call made from
                    // inside a callback starts a new fetch instead of waiting on this finished
                    // one.
                    msPendingImageRequestsUrls.remove(imageUrl);

                    Vector<ImageLoadingListener> listeners = msUrlToImageLoadingListeners.get(imageUrl);
                    if (listeners != null) {
                        for (ImageLoadingListener listener : takeListeners(listeners)) {
                            listener.onLoadingComplete(s, view, bitmap);
                        }
                    }
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    // Cancellation and failure end the request exactly like completion: the
                    // pending mark is cleared first, then the queued callers are taken and each
                    // notified once.
                    msPendingImageRequestsUrls.remove(imageUrl);

                    Vector<ImageLoadingListener> listeners = msUrlToImageLoadingListeners.get(imageUrl);
                    if (listeners != null) {
                        for (ImageLoadingListener listener : takeListeners(listeners)) {
                            listener.onLoadingCancelled(s, view);
                        }
                    }
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    msPendingImageRequestsUrls.remove(imageUrl);

                    Vector<ImageLoadingListener> listeners = msUrlToImageLoadingListeners.get(imageUrl);
                    if (listeners != null) {
                        for (ImageLoadingListener listener : takeListeners(listeners)) {
                            listener.onLoadingFailed(s, view, failReason);
                        }
                    }
                }
            });
        }
    }

    /**
     * Copies and clears the listeners together, so that each listener is called once per load and
     * listeners added meanwhile wait for the next load.
     */
    private static ArrayList<ImageLoadingListener> takeListeners(Vector<ImageLoadingListener> listeners) {
        // Vector's add also synchronizes on the vector, so holding its lock makes the copy and the
        // clear one step. A listener added concurrently lands either in this copy or in the
        // emptied queue, never in both and never lost.
        synchronized (listeners) {
            ArrayList<ImageLoadingListener> copy = new ArrayList<>(listeners);
            listeners.clear();
            return copy;
        }
    }

    /**
     * Blocks the calling thread until the image is decoded. It uses the cached options with no
     * placeholder and passes no size.
     */
    public static Bitmap loadImageSync(final String imageUrl) {
        final DisplayImageOptions displayOptions = getDisplayImageOptions(0, null, false);
        return ImageLoader.getInstance().loadImageSync(imageUrl, displayOptions);
    }

    public static Bitmap loadImageSyncExact(final String imageUrl, final ImageSize dimensions) {
        // Same as loadImageSync, but with EXACTLY scaling toward the given dimensions.
        final DisplayImageOptions displayOptions = getDisplayImageOptions(0, null, true);
        return ImageLoader.getInstance().loadImageSync(imageUrl, dimensions, displayOptions);
    }

    /**
     * Receives one map for a whole batch from loadImages.
     */
    public interface IMultipleImagesLoadingListener {
        void onImagesDoneLoading(Map<String/*url*/, Bitmap> results);
    }

    /**
     * Loads all given images and notifies the listener once all of them are done.
     *
     * @param imagesUrls List of images for one item.
     */
    public static void loadImages(final IMultipleImagesLoadingListener imageLoadingListener, final String... imagesUrls) {
        Log.d(LOG_TAG, "loadImages() Count: " + imagesUrls.length);
        // Only URLs that completed get an entry, keyed by the URI the library reports. Failed and
        // cancelled URLs are simply absent.
        final Map<String, Bitmap> res = new HashMap<>();
        // With no URLs, the listener runs at once on the calling thread with the empty map.
        if (imagesUrls.length == 0) {
            imageLoadingListener.onImagesDoneLoading(res);
            return;
        }
        // Every entry is counted, empty ones included. E.g. with three URLs, one of them empty,
        // the counter drops to 2 at once and the listener fires after the other two complete,
        // fail or are cancelled. A URL given twice registers two listeners on one merged load, so
        // both decrements still happen.
        final AtomicInteger countDownLatch = new AtomicInteger(imagesUrls.length);
        for (String imageUrl : imagesUrls) {
            // If every URL is empty, the count reaches 0 inside this loop and the listener is
            // called before loadImages returns.
            if (!android.text.TextUtils.isEmpty(imageUrl)) {
                loadImage(imageUrl, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        Log.d(LOG_TAG, "loadImages().onLoadingComplete() " + imageUri + " loaded successfully");
                        res.put(imageUri, loadedImage);
                        checkIfLast(imageUri);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        Log.d(LOG_TAG, "loadImages().onLoadingFailed() " + imageUri + " failed loading");
                        checkIfLast(imageUri);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        Log.d(LOG_TAG, "loadImages().onLoadingCancelled() " + imageUri + " loading cancelled");
                        checkIfLast(imageUri);
                    }

                    private void checkIfLast(final String imageUri) {
                        // decrementAndGet returns the value after the decrement, so only the
                        // callback whose decrement reaches 0 fires the batch listener.
                        int remainingCount = countDownLatch.decrementAndGet();
                        final boolean last = remainingCount == 0;
                        Log.d(LOG_TAG, "checkIfLast() Remaining: " + countDownLatch.get() + " out of " + imagesUrls.length);
                        if (last) {
                            Log.d(LOG_TAG, "checkIfLast() Done loading last image: " + imageUri);
                            imageLoadingListener.onImagesDoneLoading(res);
                        }
                    }
                });
            } else if (countDownLatch.decrementAndGet() == 0) {
                // Empty urls are skipped but still count as done
                imageLoadingListener.onImagesDoneLoading(res);
            }
        }
    }

    /** Ensures Image is present in disk cache and obtains a {@link File} reference to it. */
    public static File getImageFileFromDiskCache(final Bitmap bitmap, final String imageURL) {
        Log.d(LOG_TAG, "getImageFileFromDiskCache() called with imageURL = [" + imageURL + "]");
        final DiskCache diskCache = ImageLoader.getInstance().getDiskCache();
        // On a cache hit the file is returned at once and the bitmap argument is ignored. The
        // bitmap is written only when the URL has no disk entry.
        File imageFile = diskCache.get(imageURL);
        if (imageFile == null)
        {
            Log.d(LOG_TAG, "getImageFileFromDiskCache() failed loading image " + imageURL + " from disk cache, forcing write to disk and retrying");
            try {
                // After saving under the URL key, the re-read returns the file the cache chose. If
                // the save throws or the re-read still misses, null is returned.
                diskCache.save(imageURL, bitmap);
                imageFile = diskCache.get(imageURL);
                if (imageFile != null) {
                    Log.d(LOG_TAG, "getImageFileFromDiskCache() file write was successful for image " + imageURL);
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "getImageFileFromDiskCache() File writing failed for " + imageURL);
                e.printStackTrace();
            }
        }
        else
        {
            Log.d(LOG_TAG, "getImageFileFromDiskCache() loading from disk cache successful for " + imageURL);
        }
        return imageFile;
    }

    /**
     * Each call builds fresh options. Memory caching, disk caching and EXIF orientation are always
     * on, and a nonzero imageResource is shown while loading, for an empty URI and on failure.
     * Exact scaling is optional, and a new FBExtrasForDownloader goes along as the downloader
     * extra.
     */
    private static DisplayImageOptions getDisplayImageOptions(int imageResource, BitmapDisplayer bitmapDisplayer, boolean exactMeasurements) {
        final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true);
        if (bitmapDisplayer != null) {
            builder.displayer(bitmapDisplayer);
        }
        if (imageResource != 0) {
            builder.showImageOnLoading(imageResource).showImageForEmptyUri(imageResource).showImageOnFail(imageResource);
        }
        if (exactMeasurements) {
            builder.imageScaleType(ImageScaleType.EXACTLY);
        }
        builder.extraForDownloader(new FBExtrasForDownloader());
        return builder.build();
    }

    /**
     * Its getters ask S3Manager each time they are called, so whoever reads this extra gets the
     * cookie state at read time, not at the time the options were built.
     */
    public static class FBExtrasForDownloader {

            public boolean isAuthCookieRequired() {
                return S3Manager.getInstance().isAuthCookieRequired();
            }

            public String getAuthCookieStr() {
                return S3Manager.getInstance().getAuthCookieStr();
            }
        }

    public static void deleteTempCacheImage(@Nullable final String imageUrl) {

        if (imageUrl == null) {
            return;
        }

        final ImageLoader imageLoader = ImageLoader.getInstance();
        final File imageFile = imageLoader.getDiskCache().get(imageUrl);
        if (imageFile != null && imageFile.exists()) {
            // Only files whose parent directory path contains this text are deleted, and only then
            // is the memory entry dropped. Cached images elsewhere stay in both caches.
            if (imageFile.getParent().contains("TorvaTorCache")) {
                imageFile.delete();
                MemoryCacheUtils.removeFromCache(imageUrl, imageLoader.getMemoryCache());
            }
        }
    }

    /**
     * Blocks while loading from "from", then stores the bitmap under the other key "path". A
     * failed load stores nothing, and the save result is discarded.
     */
    public static void saveToCache(final String path, final String from) {
        final Bitmap bmp = loadImageSync(from);
        if (bmp != null) {
            saveBitmapToCache(path,bmp);
        }
    }
    
    /**
     * Writes the bitmap under the same key to memory, then to disk, and returns true only if both
     * report success. If the disk save fails, the memory entry stays. Exceptions are logged and
     * give false; any other Throwable gives false without a log.
     */
    public static boolean saveBitmapToCache(String path, Bitmap bitmap) {
        final ImageLoader imageLoader = ImageLoader.getInstance();
        try {
            final boolean put = imageLoader.getMemoryCache().put(path, bitmap);
            final boolean save = imageLoader.getDiskCache().save(path, bitmap);
            return save & put;
        } catch (Exception e) {
            Log.e(LOG_TAG, "saveBitmapToCache() with: key = [" + path + "], bitmap = [" + bitmap + "] FAILED !!", e);
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    public static Bitmap getBitmapFromCache(final String path) {
        final ImageLoader imageLoader = ImageLoader.getInstance();
        // Memory is checked first. On a miss the disk file is decoded at full size and not put
        // back into memory, so repeated misses decode again. The result is null when neither cache
        // has the key or decoding fails.
        Bitmap bmp = imageLoader.getMemoryCache().get(path);
        if (bmp == null) {
            // disk cache
            final File imageFile = imageLoader.getDiskCache().get(path);
            if (imageFile != null && imageFile.exists()) {
                bmp = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            }
        }
        return bmp;
    }

    @Nullable
    public static String getLocalImagePathFromCache(final String url) {
        final ImageLoader imageLoader = ImageLoader.getInstance();
        // The result is null when the disk cache has no entry; the file's existence is not checked
        // again here.
        final File imageFile = imageLoader.getDiskCache().get(url);

        return imageFile == null ? null : imageFile.getPath();
    }

    /**
     * @return whether the image is in the memory or disk cache
     */
    public static boolean isImageCached(final String path) {
        if (path == null) {
            return false;
        }
        final ImageLoader imageLoader = ImageLoader.getInstance();
        // Memory is matched by exact key against the cache's key set. A memory hit skips the disk
        // lookup.
        return imageLoader.getMemoryCache().keys().contains(path) || imageLoader.getDiskCache().get(path) != null;
    }

    /**
     * path can be a url or local file path
     *
     * @param imageUriOrLocalFilePath
     */
    public static void removeItemFromCache(final String imageUriOrLocalFilePath) {
        final ImageLoader imageLoader = ImageLoader.getInstance();
        // Memory is cleared under the prefix-less key, and disk under both the given string and
        // its prefix-less form, so a disk entry stored under either key is dropped.
        MemoryCacheUtils.removeFromCache(dropLocalFileUriPrefix(imageUriOrLocalFilePath), imageLoader.getMemoryCache());
        DiskCacheUtils.removeFromCache(imageUriOrLocalFilePath, imageLoader.getDiskCache());
        DiskCacheUtils.removeFromCache(dropLocalFileUriPrefix(imageUriOrLocalFilePath), imageLoader.getDiskCache());
    }

    public static void reset() {
        // Delegates to the library's stop; no cache is cleared here.
        ImageLoader.getInstance().stop();
    }

    public static void initInstance(Context context) {
        try {
            // LRU disk cache in FileUtils.getCacheFolder(), with files named by the MD5 of the key
            // and capped at DISK_CACHE_SIZE. Bitmaps saved through it are compressed as JPEG.
            final ExtensionsLruDiscCache extensionsLruDiscCache =
                    new ExtensionsLruDiscCache(FileUtils.getCacheFolder(), new Md5FileNameGenerator(), DISK_CACHE_SIZE);
            extensionsLruDiscCache.setCompressFormat(Bitmap.CompressFormat.JPEG);
            // The default options decode to RGB_565, 2 bytes per pixel instead of 4, e.g.
            // 2,000,000 bytes for 1000x1000. NORM_PRIORITY + 5 is 10, the maximum Java thread
            // priority.
            final ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                    .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .extraForDownloader(new FBExtrasForDownloader())
                            .build()
                    )
                    .threadPriority(Thread.NORM_PRIORITY + 5)
                    .threadPoolSize(3)
                    .diskCacheSize(DISK_CACHE_SIZE)
                    .memoryCacheSize(MEMORY_CACHE_SIZE)
                    .imageDownloader(new AuthImageDownloader(context))
                    .diskCache(extensionsLruDiscCache)
                    .writeDebugLogs()
                    .build();
            // Run once, before any other method here, since they all use this singleton.
            ImageLoader.getInstance().init(config);
        } catch (IOException e) {
            e.printStackTrace();
            // If the disk cache cannot be created, the loader is still initialized, with library
            // defaults and without the custom downloader and caches.
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        }
    }

    /**
     * Clears the memory cache only.
     */
    public static void clearCache() {
        Log.d(LOG_TAG, "clearCache() ");
        // Disk entries survive, so isImageCached and getBitmapFromCache can still find them.
        ImageLoader.getInstance().clearMemoryCache();
    }

    /** Forwarding to {@link FileUtils} */
    public static String adjustLocalFileUriIfNeeded(final String url) {
        return FileUtils.adjustLocalFileUriIfNeeded(url);
    }

    /** Forwarding to {@link FileUtils} */
    public static String dropLocalFileUriPrefix(final String url) {
        return FileUtils.dropLocalFileUriPrefix(url);
    }

}

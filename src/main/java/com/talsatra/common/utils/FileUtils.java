package com.talsatra.common.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;

import com.amazonaws.util.IOUtils;
import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.knowledge.offline.manager.KnowledgeOfflineManager;
import com.talsatra.common.quickBlox.messages.image.ImageChatMessage;
import com.talsatra.common.utils.s3uploader.BitmapUtil;
import com.talsatra.common.utils.s3uploader.S3Manager;
import com.talsatra.fieldbitcommon.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nullable;

import timber.log.Timber;

public class FileUtils {

    public static final String FIELD_BIT_CACHE_FOLDER = "TorvaTorCache";
    private static final String LOG_TAG = FileUtils.class.getSimpleName();
    private static final String FIELD_BIT_FOLDER_NAME = "/TorvaTor";
    private static final String LOCAL_FILE_URI_PREFIX = "file://";
    private static final String LOCAL_FILE_URI_SEPARATOR = "file:";

    /**
     * Returns the TorvaTorCache subfolder of the image loader's cache directory. The mkdirs
     * results are not checked, so existence is not guaranteed.
     */
    public static File getCacheFolder() {
        File cacheFolder = StorageUtils.getCacheDirectory(BaseTalsaTraApplication.getContext());
        if (!cacheFolder.isDirectory() && !cacheFolder.exists()) {
            cacheFolder.mkdirs();
        }
        // For example, a cache directory of /x/cache gives /x/cache/TorvaTorCache, and every cache
        // helper below builds on this path.
        cacheFolder = new File(cacheFolder.getAbsolutePath() + File.separator + FIELD_BIT_CACHE_FOLDER);
        cacheFolder.mkdirs();
        return cacheFolder;
    }

    /**
     * The extension is the enum constant's name, so "photo" with PNG becomes "photo.PNG" in upper
     * case. The file is not created here.
     */
    public static File getImageFileOnCacheFolder(String imageFileName, Bitmap.CompressFormat compressFormat) {
        return new File(getCacheFolder(), String.format("%s.%s", imageFileName, compressFormat.name()));
    }

    /**
     * Returns true at once if the file already exists, otherwise the result of createNewFile. An
     * IOException is printed and reported as false.
     */
    public static boolean createFile(File file) {
        if (!file.exists()) {
            try {
                return file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * There is no dot before the format name, so "photo" with JPEG gives "photoJPEG". Null is
     * returned only on IOException; a false result from createNewFile is ignored and the File is
     * still returned.
     */
    public static File createTempImageCacheFile(String fileName, Bitmap.CompressFormat compressFormat) {
        File file = new File(getCacheFolder(), fileName + compressFormat.name());
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return file;
    }

    /**
     * Returns a stream into the shared Pictures collection, and the caller must close it. Below
     * Android Q, without WRITE_EXTERNAL_STORAGE, it requests that permission with request code 404
     * and returns null, so callers must handle null and the save has to be started again after the
     * user grants it.
     */
    @Nullable
    public static FileOutputStream createImageFileForChatImage(Activity activity, String fileName, String title, String description, long sendTime) throws IOException, NullPointerException {
        ContentResolver resolver = activity.getApplicationContext().getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri imageCollection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            ContentValues newImageDetails = new ContentValues();
            newImageDetails.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            // The subfolder name comes from the application label resource, while the pre-Q branch
            // uses R.string.app_name.
            newImageDetails.put(MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES
                            + File.separator
                            + activity.getString(activity.getApplicationInfo().labelRes));
            newImageDetails.put(MediaStore.Images.Media.TITLE, title);
            newImageDetails.put(MediaStore.Images.Media.DESCRIPTION, description);
            newImageDetails.put(MediaStore.Images.Media.DATE_TAKEN, sendTime);

            Uri newImageUri = resolver.insert(imageCollection, newImageDetails);
            // requireNonNull turns a failed MediaStore insert or descriptor open into the
            // NullPointerException declared by this method.
            ParcelFileDescriptor pfd = resolver.openFileDescriptor(Objects.requireNonNull(newImageUri), "w", null);
            return new ParcelFileDescriptor.AutoCloseOutputStream(Objects.requireNonNull(pfd));
        } else {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                File folderPath = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), activity.getString(R.string.app_name));

                if (!folderPath.exists()) {
                    Timber.w("path did not exist. Creating path: %s", folderPath.getPath());
                    // The mkdirs result is not checked; if the folder can't be made, the
                    // FileOutputStream below throws FileNotFoundException.
                    folderPath.mkdirs(); // make sure the path exists
                }
                File outFile = new File(folderPath.getPath() + File.separator + fileName);
                // Closing this stream asks the media scanner to index the file so it shows in the
                // gallery, so a stream that is never closed leaves the image unlisted.
                return new FileOutputStream(outFile) {
                    @Override
                    public void close() throws IOException {
                        super.close();
                        MediaScannerConnection.scanFile(activity,
                                new String[]{outFile.getAbsolutePath()},
                                null,
                                null);
                    }
                };
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 404);
                return null;
            }
        }

    }

    /**
     * Saves the message's image to the gallery as "<sendTime>.png". Any exception, including a
     * null source URI failing at getPath, shows the failure toast. When the output stream is null
     * because permission was just requested, nothing is copied and no toast appears.
     */
    public static void downloadImage(Activity activity, ImageChatMessage imageChatMessage, Bitmap annotationsImageBitmap, Bitmap markerImageBitmap) {
        InputStream myInput = null;
        OutputStream myOutput = null;
        try {
            Log.d(LOG_TAG, "downloadImage:");
            myInput = new FileInputStream(getSelectedImageChatMessageFileUri(imageChatMessage, annotationsImageBitmap, markerImageBitmap).getPath());
            myOutput = FileUtils.createImageFileForChatImage(activity,
                    imageChatMessage.getSendTime() + ".png",
                    "Image from Ticket " + imageChatMessage.getTicketId(),
                    imageChatMessage.getImageDescription(),
                    imageChatMessage.getSendTime()
            );
            if (myOutput != null) {
                // Copies in 8 KB chunks until read returns -1 at end of stream.
                byte[] buffer = new byte[8192];
                int length;
                while ((length = myInput.read(buffer)) != -1)
                    myOutput.write(buffer, 0, length);
                Toaster.showShort(R.string.image_saved_successfully);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "downloadImage() Download image failed! " + e.getMessage());
            Toaster.show(R.string.save_image_failed);
        } finally {
            // Both streams are closed here on every path; closing the output is what finishes a
            // MediaStore write or triggers the media scan.
            IoUtils.closeSilently(myInput);
            IoUtils.closeSilently(myOutput);
        }
    }

    public static Uri getSelectedImageChatMessageFileUri(ImageChatMessage imageChatMessage, Bitmap annotationsImageBitmap, Bitmap markerImageBitmap) {
        if (!imageChatMessage.hasAnnotationsInfo()) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            File imageFileFromDiskCache = imageLoader.getDiskCache().get(imageChatMessage.getMarkerImageUrl());
            String filePath = imageFileFromDiskCache.getPath();
            return Uri.parse(LOCAL_FILE_URI_PREFIX + filePath);
        } else {
            Bitmap bitmap = BitmapUtil.overlayBitmaps(annotationsImageBitmap, markerImageBitmap);
            Uri imageFileUri = bitmap != null ? BitmapUtil.writeBitmapToTempFile(bitmap) : null;
            return imageFileUri != null ? imageFileUri : null;
        }
    }

    /**
     * Create file in movies directory of external storage
     */
    public static File createVideoFileInGallery(Context context, String fileName) throws IOException {
        File moviesDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES);
        moviesDir = new File(moviesDir.getAbsolutePath() + FIELD_BIT_FOLDER_NAME);
        moviesDir.mkdirs();
        File file = new File(moviesDir, fileName);
        file.createNewFile();
        ContentValues values = new ContentValues();

        // The bucket id is the String hashCode of the lowercased folder path, and the display name
        // is the lowercased folder name.
        values.put(MediaStore.Video.Media.BUCKET_ID, moviesDir.toString().toLowerCase(Locale.US).hashCode());
        values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, moviesDir.getName().toLowerCase(Locale.US));
        values.put("_data", file.getAbsolutePath());

        ContentResolver cr = context.getContentResolver();
        cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

        return file;
    }

    /**
     * Opening dest with FileOutputStream truncates any existing content, so dest ends up an exact
     * copy of source.
     */
    public static void copyFile(File source, File dest) throws IOException {
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = new FileInputStream(source).getChannel();
            outChannel = new FileOutputStream(dest).getChannel();

            // Copies the whole source, starting from byte 0, repeating transferTo until all bytes are written.
            long size = inChannel.size();
            long position = 0;
            while (position < size) {
                position += inChannel.transferTo(position, size - position, outChannel);
            }
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    public static void copyFile(Context context, Uri source, File dest) throws IOException {
        InputStream is = context.getContentResolver().openInputStream(source);
        FileOutputStream os = null;

        try {
            os = new FileOutputStream(dest);
            IOUtils.copy(is, os);
        } finally {
            if (is != null) is.close();
            if (os != null) os.close();
        }
    }

    /**
     * Recreates each subfolder under the destination and moves its contents recursively; the
     * emptied source folders stay in place. A failure in one file doesn't stop the others, but an
     * IOException from a nested call is not caught, so it ends this loop at once.
     */
    public static void moveAllFilesFromOneFolderToAnother(File from, File to) throws IOException {
        File[] files = from.listFiles();
        // listFiles returns null when from is not a directory or can't be read, and then there is
        // nothing to move.
        if (files == null) return;

        IOException ioException = null;

        for (File file : files) {
            if (file.isDirectory()) {
                File targetDir = new File(to.getPath(), file.getName());
                targetDir.mkdirs();    // create target folder

                FileUtils.moveAllFilesFromOneFolderToAnother(file, targetDir);
            } else {
                try {
                    FileUtils.moveFileOnSameMount(file.getPath(), to.getPath() + File.separator + file.getName());
                } catch (IOException e) {
                    // only the last exception is kept and rethrown after all files are processed
                    ioException = e;
                    Log.e(LOG_TAG, "Failed to move file: " + file.getAbsolutePath(), e);
                }
            }
        }

        if (ioException != null) throw ioException;
    }

    /**
     * renameTo only succeeds within one file system. Across mounts it returns false, and the
     * copy-then-delete fallback is used instead.
     */
    public static void moveFileOnSameMount(String sourceFile, String destinationFile) throws IOException {
        File source = new File(sourceFile);
        File destination = new File(destinationFile);

        if (!source.renameTo(destination)) {
            // move by copying
            moveFile(source, destination);
        }
    }

    private static void moveFile(File source, File destination) throws IOException {
        FileUtils.copyFile(source, destination);
        // The delete result is ignored; if it fails, the file exists at both locations.
        source.delete();
    }

    /**
     * Checks if all files whose paths are in the list are
     * "alive" (currently exist in this file system)
     *
     * @param filePathList filepaths to check
     * @return true if all files whose paths are in the list are alive
     */
    public static boolean areFilePathsAlive(List<String> filePathList) {
        // Null entries are skipped, so an empty list, or one holding only nulls, gives true. A
        // null list throws NullPointerException.
        for (String filePath : filePathList) {
            if (filePath != null) {
                File file = new File(filePath);
                if (!file.exists()) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void clearCacheFolder() {
        clearFolder(getCacheFolder());
    }

    /**
     * Deletes everything inside the folder but keeps the folder itself.
     */
    public static void clearFolder(File folder) {
        if ((folder == null) || !folder.exists()) {
            return;
        }
        File[] files = folder.listFiles();
        if (files == null) {
            // null may be returned in case folder is not a directory
            return;
        }
        for (File file : files) {
            deleteFile(file);
        }
    }

    /**
     * Deletes children before the directory because File.delete fails on a directory that is not
     * empty.
     */
    public static void deleteFile(@Nullable File file) {
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                for (File fileInDir : file.listFiles()) {
                    deleteFile(fileInDir);
                }
                file.delete();
                Log.d(LOG_TAG, "directory " + file.getAbsolutePath() + " deleted");
            } else {
                file.delete();
                Log.d(LOG_TAG, "file " + file.getAbsolutePath() + " deleted");
            }
        }
    }

    /**
     * Each line gets "\n" appended, so "a\r\nb" becomes "a\nb\n": line endings are normalised and
     * a trailing newline is added. Decoding uses the platform default charset. Closing the reader
     * also closes the given stream.
     */
    public static String convertStreamToString(InputStream inputStream) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            stringBuilder.append(line).append("\n");
        }
        reader.close();
        return stringBuilder.toString();
    }

    public static String getStringFromFile(String filePath) throws Exception {
        // The path is URL-decoded first, so both "%20" and "+" become spaces; for example,
        // "my%20file+1.txt" reads "my file 1.txt".
        filePath = URLDecoder.decode(filePath, "UTF-8");
        File fl = new File(filePath);
        return getStringFromFile(fl);
    }

    /**
     * Get content of the file as a string.
     *
     * @param file instance of {@link File}
     * @return content of the file
     * @throws Exception
     */
    public static String getStringFromFile(File file) throws Exception {
        FileInputStream fin = new FileInputStream(file);
        String stringFromFile = convertStreamToString(fin);
        fin.close();
        return stringFromFile;
    }

    /**
     * Get content of asset file as a string.
     *
     * @param fileName asset file name
     * @return content of the asset file
     * @throws Exception
     */
    public static String getStringFromAsset(String fileName) throws Exception {
        Context context = BaseTalsaTraApplication.getContext();
        AssetManager am = context.getAssets();
        InputStream inputStream = am.open(fileName);
        String stringFromFile = convertStreamToString(inputStream);
        inputStream.close();
        return stringFromFile;
    }

    public static String getFilenameFromUrl(String resourceUrl) {
        return resourceUrl.substring(resourceUrl.lastIndexOf("/") + 1);
    }

    /**
     * Write text to file. If file already exists it will be overwritten.
     *
     * @param filename path to file
     * @param result   text to be written to the file
     * @throws IOException
     */
    public static void writeTextToFile(String filename, String result) throws IOException {
        writeTextToFile(new File(filename), result);
    }

    /**
     * Write text to file. If file already exists it will be overwritten.
     *
     * @param file   instance of {@link File} to write
     * @param result text to be written to the file
     * @throws IOException
     */
    public static void writeTextToFile(File file, String result) throws IOException {
        // The createNewFile result is ignored, because the FileOutputStream below creates or
        // truncates the file anyway. The text is encoded with the platform default charset.
        file.createNewFile();
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            fileOutputStream.write(result.getBytes());
        }
    }

    public static boolean fileExists(String filename) {
        return new File(filename).exists();
    }

    /**
     * Returns the Content-Length reported for a HEAD request, adding the S3 auth cookie when
     * S3Manager requires it. It returns 0 when offline. It returns -1 when the length is unknown
     * or larger than Integer.MAX_VALUE. An IOException is rethrown unchecked as RuntimeException.
     */
    public static long getFileSize(URL url) {
        if (!NetworkAndInternetStateManager.INSTANCE.getNetworkAvailable()) {
            Log.d(LOG_TAG, "getFileSize: no network available to fetch file size");
            return 0;
        }
        URLConnection urlConnection = null;
        try {
            urlConnection = url.openConnection();
            if (urlConnection instanceof HttpURLConnection) {
                ((HttpURLConnection) urlConnection).setRequestMethod("HEAD");
                if (S3Manager.getInstance().isAuthCookieRequired()) {
                    urlConnection.setRequestProperty("Cookie",S3Manager.getInstance().getAuthCookieStr());
                }
            }
            // getInputStream sends the request so the response headers can be read; for an HTTP
            // error status it throws IOException, which ends up as the RuntimeException.
            urlConnection.getInputStream();
            return urlConnection.getContentLength();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (urlConnection instanceof HttpURLConnection) {
                ((HttpURLConnection) urlConnection).disconnect();
            }
        }
    }

    public static String adjustLocalFileUriIfNeeded(String rawFileUri) {
        String localFileUri;
        if (!android.text.TextUtils.isEmpty(rawFileUri)
            && !rawFileUri.startsWith(LOCAL_FILE_URI_PREFIX)
            && rawFileUri.startsWith(File.separator)
        ) {
            localFileUri = LOCAL_FILE_URI_PREFIX + rawFileUri;
        } else {
            localFileUri = rawFileUri;
        }
        return localFileUri;
    }

    public static String dropLocalFileUriPrefix(String localFileUri) {
        return dropPrefix(localFileUri, LOCAL_FILE_URI_PREFIX);
    }

    public static String dropAnyLocalFilePrefix(String localFileUri) {
        return dropPrefix(dropLocalFileUriPrefix(localFileUri), LOCAL_FILE_URI_SEPARATOR);
    }

    /**
     * Null-safe, and it removes at most one leading occurrence of the prefix.
     */
    private static String dropPrefix(String localFileUri, String localFileUriPrefix) {
        if (localFileUri == null) {return null;}

        String result = localFileUri;
        if (localFileUri.startsWith(localFileUriPrefix)) {
            int startIndex = localFileUriPrefix.length();
            result = localFileUri.substring(startIndex);
        }
        return result;
    }

    public static boolean isLocalUrlFormat(String url) {
        // A null url throws NullPointerException, and the single-slash form "file:/" is not
        // recognised.
        return url.startsWith(LOCAL_FILE_URI_PREFIX);
    }

    public static File getForFileCache(String internalPath, String fileName){
        // Resolves the path through KnowledgeOfflineManager only; no file or folder is created.
        return new File(KnowledgeOfflineManager.getExternalCachePath(internalPath, fileName));
    }
}

/* Stand-in for android-transcoder (net.ypresto.androidtranscoder), which no registry here serves.
 * A transcoder is a media engine and is not rebuilt here: the output is a copy of the input, so
 * the video keeps its size and bit rate. Progress and results reach the listener on the main
 * thread. */
package net.ypresto.androidtranscoder;

import android.os.Handler;
import android.os.Looper;

import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaTranscoder {

    private static volatile MediaTranscoder sInstance;

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private MediaTranscoder() {
    }

    public static MediaTranscoder getInstance() {
        if (sInstance == null) {
            synchronized (MediaTranscoder.class) {
                if (sInstance == null) {
                    sInstance = new MediaTranscoder();
                }
            }
        }
        return sInstance;
    }

    public interface Listener {
        void onTranscodeProgress(double progress);

        void onTranscodeCompleted();

        void onTranscodeCanceled();

        void onTranscodeFailed(Exception exception);
    }

    /**
     * Starts in the background; throws IOException when the input can't be read.
     */
    public void transcodeVideo(final String inPath, final String outPath, final MediaFormatStrategy outFormatStrategy,
                               final Listener listener) throws IOException {
        checkReadable(inPath);
        final Handler handler = new Handler(Looper.getMainLooper());
        mExecutor.execute(() -> {
            try {
                transcode(inPath, outPath, progress -> handler.post(() -> listener.onTranscodeProgress(progress)));
                handler.post(listener::onTranscodeCompleted);
            } catch (IOException e) {
                handler.post(() -> listener.onTranscodeFailed(e));
            }
        });
    }

    /**
     * Returns once the output is written.
     */
    public void transcodeVideoSync(String inPath, String outPath, MediaFormatStrategy outFormatStrategy)
            throws IOException, InterruptedException {
        checkReadable(inPath);
        transcode(inPath, outPath, progress -> {
        });
    }

    private static void checkReadable(String inPath) throws IOException {
        if (inPath == null || !new File(inPath).canRead()) {
            throw new IOException("Can't read " + inPath);
        }
    }

    private interface ProgressCallback {
        void onProgress(double progress);
    }

    private static void transcode(String inPath, String outPath, ProgressCallback callback) throws IOException {
        long total = Math.max(1, new File(inPath).length());
        long done = 0;
        int reportedPercent = -1;
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(inPath); OutputStream out = new FileOutputStream(outPath)) {
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                // Reported once per whole percent.
                if ((int) (done * 100 / total) != reportedPercent) {
                    reportedPercent = (int) (done * 100 / total);
                    callback.onProgress((double) done / total);
                }
            }
        }
    }
}

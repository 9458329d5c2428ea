/* Stand-in for the video trimmer library (com.deep.videotrimmer), which no registry here serves:
 * copies the samples between two times of a video into a new MP4 with Android's MediaExtractor
 * and MediaMuxer. */
package com.deep.videotrimmer.utils;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;

import com.deep.videotrimmer.interfaces.OnTrimVideoListener;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class TrimVideoUtils {

    private static final int DEFAULT_BUFFER_SIZE = 1024 * 1024;

    private TrimVideoUtils() {
    }

    /**
     * Writes the part from startMs to endMs of src into a new file in dstDir, then hands its URI
     * to the listener. The cut starts at the key frame at or before startMs.
     */
    @SuppressLint("WrongConstant")
    public static void startTrim(File src, String dstDir, long startMs, long endMs, OnTrimVideoListener callback)
            throws IOException {
        File dst = new File(dstDir, "trimmed_" + System.currentTimeMillis() + ".mp4");
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(src.getPath());
            muxer = new MediaMuxer(dst.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int[] muxerTracks = new int[extractor.getTrackCount()];
            int bufferSize = DEFAULT_BUFFER_SIZE;
            for (int i = 0; i < muxerTracks.length; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                extractor.selectTrack(i);
                muxerTracks[i] = muxer.addTrack(format);
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                }
            }
            muxer.setOrientationHint(getRotation(src));
            extractor.seekTo(startMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while ((info.size = extractor.readSampleData(buffer, 0)) >= 0 && extractor.getSampleTime() <= endMs * 1000) {
                info.offset = 0;
                info.presentationTimeUs = extractor.getSampleTime();
                info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                muxer.writeSampleData(muxerTracks[extractor.getSampleTrackIndex()], buffer, info);
                extractor.advance();
            }
            muxer.stop();
        } catch (IllegalStateException | IllegalArgumentException e) {
            throw new IOException("Trimming " + src + " failed", e);
        } finally {
            extractor.release();
            if (muxer != null) {
                muxer.release();
            }
        }
        callback.getResult(Uri.fromFile(dst));
    }

    private static int getRotation(File src) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(src.getPath());
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            return rotation == null ? 0 : Integer.parseInt(rotation);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
                // nothing to free
            }
        }
    }
}

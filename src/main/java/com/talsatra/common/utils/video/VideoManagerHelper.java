/*
 * Static helpers that prepare video files: transcoding, trimming, reading duration, naming temp
 * files, making thumbnails and removing a ticket's cached chat videos. Transcoding takes three
 * steps. recognizeVideoCompressionStrategy opens the source, tests its aspect ratio and maps the
 * quality option to a strategy id. VideoFormatStrategyFactory turns that id into a strategy. The
 * transcoder library then calls the strategy's createVideoOutputFormat, which returns here to size
 * the frame and set the encoder parameters. The class holds no mutable state.
 */
package com.talsatra.common.utils.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.deep.videotrimmer.interfaces.OnTrimVideoListener;
import com.deep.videotrimmer.utils.TrimVideoUtils;
import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.quickBlox.messages.AbsChatMessage;
import com.talsatra.common.quickBlox.messages.VideoChatMessage;
import com.talsatra.common.utils.FileUtils;
import com.talsatra.common.utils.ImageManager;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.s3uploader.BitmapUtil;
import com.talsatra.common.utils.s3uploader.S3Manager;
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.ypresto.androidtranscoder.MediaTranscoder;
import net.ypresto.androidtranscoder.format.MediaFormatStrategy;
import net.ypresto.androidtranscoder.utils.MediaExtractorUtils;

public class VideoManagerHelper {
    private static final String LOG_TAG = "VideoManagerHelper";

    public static final long MINIMUM_NEEDED_SPACE = 30_000_000L;
    public static final int MAX_VIDEO_LENGTH_SEC = 180;
    /**
     * 180 seconds in milliseconds, 180000, which fits easily in an int.
     */
    public static final int MAX_VIDEO_LENGTH_MSEC = (int) TimeUnit.SECONDS.toMillis(MAX_VIDEO_LENGTH_SEC);

    /**
     * Positions of width and height in the two-element arrays built by determineVideoDimensions.
     */
    public static final int WIDTH_INDEX = 0;
    public static final int HEIGHT_INDEX = 1;

    /**
     * Used by cross-multiplying, width × 3 == height × 4, so the 4:3 test stays exact in integers.
     */
    private static final int RATIO_4_3_HIGH = 4;
    private static final int RATIO_4_3_LOW = 3;

    /**
     * H.264 video, the MIME type of every output format built here.
     */
    private static final String MIME_TYPE_VIDEO_DEFAULT = "video/avc";

    /**
     * Starts an asynchronous transcode whose progress and result reach the listener through the
     * transcoder library; an IOException thrown while starting is passed to onTranscodeFailed
     * here.
     */
    public static void transcodeVideo(final Context context, final String inFilePath, final String outFilePath,
            int videoQualityMode, final MediaTranscoder.Listener listener) {
        try {
            // The cast holds because each class the factory returns implements
            // MediaFormatStrategy.
            MediaTranscoder.getInstance().transcodeVideo(inFilePath, outFilePath,
                    (MediaFormatStrategy) VideoFormatStrategyFactory
                            .getStrategy(recognizeVideoCompressionStrategy(inFilePath, videoQualityMode)), listener);
        } catch (IOException e) {
            listener.onTranscodeFailed(e);
        }
    }

    /**
     * Blocking form of transcodeVideo with the same strategy choice; IOException and
     * InterruptedException go to the caller.
     */
    public static void transcodeVideoSync(final String inFilePath, final String outFilePath,
            int videoQualityMode) throws IOException, InterruptedException {
            MediaTranscoder.getInstance().transcodeVideoSync(inFilePath, outFilePath,
                    (MediaFormatStrategy) VideoFormatStrategyFactory
                            .getStrategy(recognizeVideoCompressionStrategy(inFilePath, videoQualityMode)));
    }

    /**
     * Cuts the file at videoUri's path between startPosition and endPosition, with output aimed at
     * the cache folder path plus a trailing slash; an IOException becomes cancelAction on the
     * listener.
     */
    public static void trimVideo(final Context context, final Uri videoUri, final int startPosition,
            final int endPosition, OnTrimVideoListener onTrimVideoListener) {

        try {
            TrimVideoUtils.startTrim(new File(videoUri.getPath()), FileUtils.getCacheFolder().getPath() + "/",
                    startPosition, endPosition, onTrimVideoListener);
        } catch (IOException e) {
            onTrimVideoListener.cancelAction();
        }
    }

    /**
     * Returns the duration in milliseconds, or 0 when the metadata is missing or unparsable, the
     * file is not local and no network is up, or any step throws.
     */
    public static long retrieveVideoDuration(final Context context, final Uri uri) {
        long duration = 0;
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {

            // A file found on disk is read directly; anything else is opened as a remote URL.
            String dropPrefixUrl = ImageManager.dropLocalFileUriPrefix(String.valueOf(uri));
            File file = new File(dropPrefixUrl);

            if (file.exists()) {
                mediaMetadataRetriever.setDataSource(context, uri);
            } else {
                if (NetworkAndInternetStateManager.INSTANCE.getNetworkAvailable()) {
                    // Remote reads may need the storage auth cookie, sent as a Cookie header.
                    final Map<String, String> headers = new HashMap<>();
                    if (S3Manager.getInstance().isAuthCookieRequired()) {
                        headers.put("Cookie", S3Manager.getInstance().getAuthCookieStr());
                    }
                    mediaMetadataRetriever.setDataSource(String.valueOf(uri), headers);
                } else {
                    // The finally block still releases the retriever on this early return.
                    return 0;
                }
            }
            String time = mediaMetadataRetriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (time == null) {
                time = "0";
            }
            // A malformed value throws here and the catch leaves duration at 0.
            duration = Long.parseLong(time);
            } finally {
                mediaMetadataRetriever.release();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "retrieveVideoDuration failed", e);
        }
        return duration;
    }

    /**
     * Only names a file, a random UUID plus .mp4 in the cache folder; nothing is created on disk.
     */
    public static File getTempFile() {
        File folder = FileUtils.getCacheFolder();

        String fileName = UUID.randomUUID().toString() + ".mp4";
        return new File(folder, fileName);
    }

    public static Uri getThumbnail(final String videoPath) {
        // MINI_KIND asks for a small frame; when no frame can be read the bitmap is null and so is
        // the returned Uri.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
        if (bitmap == null) {
            return null;
        }

        return BitmapUtil.writeBitmapToTempFile(bitmap);
    }

    public static void deleteTicketVideosFromCache(final Ticket ticket) {
        // Runs on the AsyncTask thread pool so the database and file work stay off the calling
        // thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            DataBaseManager.getInstance()
                    .getChatMessagesForDialog(ticket.getRoomId(), absChatMessages -> {
                        if (absChatMessages == null) {
                            return;
                        }
                        for (AbsChatMessage absChatMessage : absChatMessages) {
                            // Only video messages whose local path is non-empty and whose file
                            // still exists are deleted; all other messages are skipped.
                            if (absChatMessage instanceof VideoChatMessage) {
                                String localFileUri = ((VideoChatMessage) absChatMessage).getLocalUri();
                                if (!TextUtils.isEmpty(localFileUri)) {
                                    File toDeleteFile = new File(localFileUri);
                                    if (toDeleteFile.exists()) {
                                        toDeleteFile.delete();
                                        Log.d("deleteTicketVideosFromCache", "file was deleted: " + localFileUri);
                                    }
                                }
                            }
                        }
                    });
        });
    }

    /**
     * Called by every format strategy: it computes even output dimensions, then applies the bit
     * rate and fixed encoder settings.
     */
    public static MediaFormat createVideoOutputFormat(MediaFormat inputFormat, int scaledLength, int videoBitRate) {
        int[] scaledDimensions = determineVideoDimensions(inputFormat, scaledLength);

        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE_VIDEO_DEFAULT, scaledDimensions[WIDTH_INDEX],
                scaledDimensions[HEIGHT_INDEX]);
        format = configureMediaFormat(format, videoBitRate);

        return format;
    }

    /**
     * Scales so the shorter side equals scaledLength and the longer side keeps the source ratio.
     */
    private static int[] determineVideoDimensions(MediaFormat inputFormat, int scaledLength) {
        int orientationExtractedWidth = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        int orientationExtractedHeight = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);

        // Float division keeps the fraction; integer division would turn 1920 / 1080 into 1.
        float orientationExtractedAspectRatio = (float) orientationExtractedWidth / orientationExtractedHeight;

        int[] dimensions = new int[2];

        // 1920×1080 at 720 gives a ratio of 1.778 and round(1280.0) = 1280, so 1280×720. 1080×1920
        // at 480 gives round(480 / 0.5625) = round(853.3) = 853, which is odd and becomes 854, so
        // 480×854.
        if (orientationExtractedWidth >= orientationExtractedHeight) {
            int scaledWidth = Math.round(scaledLength * orientationExtractedAspectRatio);
            // An odd result gets one more pixel so both sides stay even; scaledLength is already
            // even in every strategy shown.
            scaledWidth = scaledWidth % 2 != 0 ? scaledWidth + 1 : scaledWidth;
            dimensions[WIDTH_INDEX] = scaledWidth;
            dimensions[HEIGHT_INDEX] = scaledLength;
        } else {
            int scaledHeight = Math.round(scaledLength / orientationExtractedAspectRatio);
            scaledHeight = scaledHeight % 2 != 0 ? scaledHeight + 1 : scaledHeight;
            dimensions[WIDTH_INDEX] = scaledLength;
            dimensions[HEIGHT_INDEX] = scaledHeight;
        }
        return dimensions;
    }

    /**
     * size is the bit rate in bits per second.
     */
    private static MediaFormat configureMediaFormat(MediaFormat resultFormat, int size) {
        resultFormat.setInteger(MediaFormat.KEY_BIT_RATE, size);

        // 30 frames per second, with a key frame every 3 seconds, since the interval key is
        // measured in seconds.
        resultFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        resultFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3);

        // Surface color format, so the encoder takes frames from an input Surface rather than from
        // byte buffers.
        resultFormat
                .setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

        // AVC Baseline profile at level 3.1.
        resultFormat.setInteger(MediaFormat.KEY_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
        resultFormat.setInteger(MediaFormat.KEY_LEVEL,
                MediaCodecInfo.CodecProfileLevel.AVCLevel31);
        return resultFormat;
    }

    /**
     * videoSize is a quality option: 1 gives 360p, 2 gives 480p and 4 gives 1080p, while any other
     * value, including -1, 0 and 3, gives 720p. At each size the 4:3 strategy is chosen only for
     * an exact 4:3 frame.
     */
    private static int recognizeVideoCompressionStrategy(String srcPath, int videoSize) {
        // Kept when the tracks cannot be read, so the fallback is 720p 16:9.
        int formatStrategyId = VideoFormatStrategyFactory.FORMAT_STRATEGY_720P_16_9;
        MediaExtractorUtils.TrackResult trackResult = null;
        MediaExtractor extractor = null;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(srcPath);
            // Only the track formats are needed, and the finally block releases the extractor
            // whether or not reading succeeded.
            trackResult = MediaExtractorUtils.getFirstVideoAndAudioTrack(extractor);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to retrieve video & audio tracks!!");
        } finally {
            if (null != extractor) {
                extractor.release();
            }
        }

        if (trackResult != null) {
            MediaFormat videoFormat = trackResult.mVideoTrackFormat;
            int width = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
            int height = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);

            // Treat the longer side as the width so portrait videos match the same ratios
            if (width < height) {
                int temp = width;
                width = height;
                height = temp;
            }

            switch (videoSize) {
                case LiveVideoQualityUtils.VideoQualityOption.VIDEO_QUALITY_SELECTED_BY_EXPERT_OR_DEFAULT:
                    // 640×480 gives 640 × 3 = 1920 and 480 × 4 = 1920, so it is 4:3. 1920×1080
                    // gives 5760 against 4320, so it is 16:9, as is any ratio that is not exactly
                    // 4:3.
                    if (width * RATIO_4_3_LOW == height * RATIO_4_3_HIGH) {
                        formatStrategyId = VideoFormatStrategyFactory.FORMAT_STRATEGY_360P_4_3;
                    } else {
                        formatStrategyId = VideoFormatStrategyFactory.FORMAT_STRATEGY_360P_16_9;
                    }
                    break;
                case LiveVideoQualityUtils.VideoQualityOption.VIDEO_QUALITY_SELECTED_BY_TECH_DURING_SESSION:
                    if (width * RATIO_4_3_LOW == height * RATIO_4_3_HIGH) {
                        formatStrategyId = VideoFormatStrategyFactory.FORMAT_STRATEGY_480P_4_3;
                    } else {
                        formatStrategyId = VideoFormatStrategyFactory.FORMAT_STRATEGY_480P_16_9;
                    }
                    break;
                // Option value 4 selects the 1080p strategies.
                case 4:
                    if (width * RATIO_4_3_LOW == height * RATIO_4_3_HIGH) {
                        formatStrategyId = VideoFormatStrategyFactory.FORMAT_STRATEGY_1080P_4_3;
                    } else {
                        formatStrategyId = VideoFormatStrategyFactory.FORMAT_STRATEGY_1080P_16_9;
                    }
                    break;
                default:
                    if (width * RATIO_4_3_LOW == height * RATIO_4_3_HIGH) {
                        formatStrategyId = VideoFormatStrategyFactory.FORMAT_STRATEGY_720P_4_3;
                    } else {
                        formatStrategyId = VideoFormatStrategyFactory.FORMAT_STRATEGY_720P_16_9;
                    }
                    break;
            }
        }
        return formatStrategyId;
    }
}

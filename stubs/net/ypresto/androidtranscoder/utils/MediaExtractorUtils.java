/* Stand-in for android-transcoder (net.ypresto.androidtranscoder), which no registry here serves:
 * finds the first video and audio tracks of a media file. */
package net.ypresto.androidtranscoder.utils;

import android.media.MediaExtractor;
import android.media.MediaFormat;

public class MediaExtractorUtils {

    private MediaExtractorUtils() {
    }

    public static class TrackResult {
        public int mVideoTrackIndex = -1;
        public MediaFormat mVideoTrackFormat;
        public int mAudioTrackIndex = -1;
        public MediaFormat mAudioTrackFormat;
    }

    /**
     * Throws IllegalArgumentException when the extractor's source has no video track.
     */
    public static TrackResult getFirstVideoAndAudioTrack(MediaExtractor extractor) {
        TrackResult result = new TrackResult();
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime == null) {
                continue;
            }
            if (result.mVideoTrackIndex < 0 && mime.startsWith("video/")) {
                result.mVideoTrackIndex = i;
                result.mVideoTrackFormat = format;
            } else if (result.mAudioTrackIndex < 0 && mime.startsWith("audio/")) {
                result.mAudioTrackIndex = i;
                result.mAudioTrackFormat = format;
            }
        }
        if (result.mVideoTrackIndex < 0) {
            throw new IllegalArgumentException("No video track found in the source");
        }
        return result;
    }
}

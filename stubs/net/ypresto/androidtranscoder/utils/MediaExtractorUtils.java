/* Stand-in for android-transcoder (net.ypresto.androidtranscoder), which no registry here serves:
 * finds the first video track of a media file (the callers read only its format). */
package net.ypresto.androidtranscoder.utils;

import android.media.MediaExtractor;
import android.media.MediaFormat;

public class MediaExtractorUtils {

    private MediaExtractorUtils() {
    }

    public static class TrackResult {
        public MediaFormat mVideoTrackFormat;
    }

    /**
     * Throws IllegalArgumentException when the extractor's source has no video track.
     */
    public static TrackResult getFirstVideoAndAudioTrack(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                TrackResult result = new TrackResult();
                result.mVideoTrackFormat = format;
                return result;
            }
        }
        throw new IllegalArgumentException("No video track found in the source");
    }
}

/* Stand-in for android-transcoder (net.ypresto.androidtranscoder), which no registry here serves:
 * the output formats a transcode asks for. */
package net.ypresto.androidtranscoder.format;

import android.media.MediaFormat;

public interface MediaFormatStrategy {

    /**
     * The format to encode the video track in, or null to keep it as it is.
     */
    MediaFormat createVideoOutputFormat(MediaFormat inputFormat);

    /**
     * The format to encode the audio track in, or null to keep it as it is.
     */
    MediaFormat createAudioOutputFormat(MediaFormat inputFormat);
}

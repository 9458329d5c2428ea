/*
 * Builds the 480-line output format: the shorter side becomes 480 pixels, and the other side
 * follows the source's ratio.
 */
package com.talsatra.common.utils.video;

import android.media.MediaFormat;

import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

class FormatStrategy_480p_4_3 extends BaseVideoFormatStrategy implements MediaFormatStrategy {

    private static final int SHORTER_LENGTH = 480;

    @Override
    public MediaFormat createVideoOutputFormat(MediaFormat inputFormat) {
        return VideoManagerHelper.createVideoOutputFormat(inputFormat, SHORTER_LENGTH, getBitRate());
    }

    @Override
    public MediaFormat createAudioOutputFormat(MediaFormat inputFormat) {
        // Null tells the transcoder library to copy the audio track unchanged.
        return null;
    }

    @Override
    public int getBitRate() {
        // 1350 × 1024 = 1,382,400 bits per second, the same as the 16:9 variant.
        return 1350 * NUM_OF_BYTES_IN_KILOBYTE;
    }
}

/*
 * Builds the 720-line output format: the shorter side becomes 720 pixels, and the other side
 * follows the source's ratio.
 */
package com.talsatra.common.utils.video;

import android.media.MediaFormat;

import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

class FormatStrategy_720p_16_9 extends BaseVideoFormatStrategy implements MediaFormatStrategy {

    private static final int SHORTER_LENGTH = 720;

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
        // 2700 × 1024 = 2,764,800 bits per second, the same as the 4:3 variant.
        return 2700 * NUM_OF_BYTES_IN_KILOBYTE;
    }
}

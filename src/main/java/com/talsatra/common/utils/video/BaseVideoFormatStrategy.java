/*
 * Base for format strategies; each one supplies the encoder bit rate.
 */
package com.talsatra.common.utils.video;

public abstract class BaseVideoFormatStrategy {

    protected final int NUM_OF_BYTES_IN_KILOBYTE = 1024;

    public abstract int getBitRate();
}

/*
 * Video event carrying the exception that stopped metadata reading, processing or trimming, for
 * observers.
 */
package com.talsatra.baseclient.capturemedia.vm.states;

public class VideoResponseError extends VideoResponseModule {
    Exception mException;

    public VideoResponseError(Exception exception) {
        mException = exception;
    }

    public Exception getException() {
        return mException;
    }
}

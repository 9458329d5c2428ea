/* Stand-in for OpenTok's BaseVideoCapturer (see Session.java): frames the app's capturer provides go to
 * its publisher, as I420. Format codes as the app's capturer uses them: 3 planar YUV 4:2:0, 1 NV21;
 * frames in RGB formats are not passed on. */
package com.opentok.android;

import java.nio.ByteBuffer;

public abstract class BaseVideoCapturer {
    static final int I420 = 3;
    static final int NV21 = 1;

    volatile PublisherKit publisher;

    public abstract void init();

    public abstract int startCapture();

    public abstract int stopCapture();

    public abstract boolean isCaptureStarted();

    public abstract void destroy();

    public abstract CaptureSettings getCaptureSettings();

    public abstract void onPause();

    public abstract void onResume();

    public void provideByteArrayFrame(byte[] data, int format, int width, int height, int rotation, boolean mirrorX) {
        provideBufferFrame(ByteBuffer.wrap(data), format, width, height, rotation, mirrorX, null);
    }

    public void provideBufferFrame(ByteBuffer data, int format, int width, int height, int rotation,
                                   boolean mirrorX, byte[] metadata) {
        PublisherKit target = publisher;
        // Frames in any other format are dropped here, while the OpenTok SDK's capturer also
        // accepts ARGB frames.
        if (target == null || (format != I420 && format != NV21)) return;
        int ySize = width * height;
        int uvSize = ((width + 1) / 2) * ((height + 1) / 2);
        ByteBuffer source = data.duplicate();
        source.rewind();
        ByteBuffer i420 = ByteBuffer.allocate(ySize + 2 * uvSize);
        if (format == I420) {
            source.limit(Math.min(source.capacity(), i420.capacity()));
            i420.put(source);
        } else {
            byte[] nv21 = new byte[Math.min(source.remaining(), ySize + 2 * uvSize)];
            source.get(nv21);
            i420.put(nv21, 0, Math.min(ySize, nv21.length));
            for (int i = 0; i < uvSize && ySize + 2 * i + 1 < nv21.length; i++) {
                i420.put(ySize + i, nv21[ySize + 2 * i + 1]);
                i420.put(ySize + uvSize + i, nv21[ySize + 2 * i]);
            }
        }
        i420.clear();
        target.onCapturedFrame(new BaseVideoRenderer.Frame(i420, width, height));
    }

    public static class CaptureSettings {
        public int fps;
        public int width;
        public int height;
        public int format;
        public int expectedDelay;
    }
}

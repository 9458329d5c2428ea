/* Stand-in for OpenTok's BaseVideoRenderer (see Session.java): the app's renderers receive I420 frames. */
package com.opentok.android;

import android.view.View;

import java.nio.ByteBuffer;

public abstract class BaseVideoRenderer {
    public abstract void onFrame(Frame frame);

    public abstract void setStyle(String key, String value);

    public abstract void onVideoPropertiesChanged(boolean videoEnabled);

    public abstract View getView();

    public abstract void onPause();

    public abstract void onResume();

    /** One I420 picture: the Y plane (ystride bytes a row), then the U and V planes (uvStride bytes a row). */
    public static class Frame {
        private final ByteBuffer buffer;
        private final int width;
        private final int height;

        Frame(ByteBuffer buffer, int width, int height) {
            this.buffer = buffer;
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getYstride() {
            return width;
        }

        public int getUvStride() {
            return (width + 1) / 2;
        }

        public int getYplaneSize() {
            return getYstride() * height;
        }

        public int getUVplaneSize() {
            return getUvStride() * ((height + 1) / 2);
        }

        /** The whole picture; each call gives a view of its own, positioned at the start. */
        public ByteBuffer getBuffer() {
            return buffer.duplicate();
        }

        public ByteBuffer getYplane() {
            return plane(0, getYplaneSize());
        }

        public ByteBuffer getUplane() {
            return plane(getYplaneSize(), getUVplaneSize());
        }

        public ByteBuffer getVplane() {
            return plane(getYplaneSize() + getUVplaneSize(), getUVplaneSize());
        }

        private ByteBuffer plane(int offset, int size) {
            ByteBuffer view = buffer.duplicate();
            view.position(offset).limit(offset + size);
            return view.slice();
        }

        /** Frames own no native memory here; nothing to free. */
        public void destroy() {
        }
    }
}

/* Stand-in for OpenTok's Publisher (see Session.java). */
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {
    Publisher(String name, BaseVideoCapturer capturer, BaseVideoRenderer renderer) {
        super(name, capturer, renderer);
    }

    public enum CameraCaptureResolution { LOW }

    public static class Builder {
        private String name;
        private BaseVideoCapturer capturer;
        private BaseVideoRenderer renderer;

        /**
         * The context is ignored here, and an unset capturer or renderer stays null, where the
         * OpenTok SDK supplies camera defaults.
         */
        public Builder(Context context) {
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder capturer(BaseVideoCapturer capturer) {
            this.capturer = capturer;
            return this;
        }

        public Builder renderer(BaseVideoRenderer renderer) {
            this.renderer = renderer;
            return this;
        }

        public Publisher build() {
            return new Publisher(name, capturer, renderer);
        }
    }
}

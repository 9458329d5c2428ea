/* Stand-in for OpenTok's Subscriber (see Session.java). */
package com.opentok.android;

import android.content.Context;

/**
 * Here, with no renderer set, getView gives null, while OpenTok supplies a default renderer.
 */
public class Subscriber extends SubscriberKit {
    Subscriber(Stream stream, BaseVideoRenderer renderer) {
        super(stream, renderer);
    }

    public static class Builder {
        private final Stream stream;
        private BaseVideoRenderer renderer;

        public Builder(Context context, Stream stream) {
            this.stream = stream;
        }

        public Builder renderer(BaseVideoRenderer renderer) {
            this.renderer = renderer;
            return this;
        }

        public Subscriber build() {
            return new Subscriber(stream, renderer);
        }
    }
}

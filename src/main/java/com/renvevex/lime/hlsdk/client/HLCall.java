/*
 * Immutable holder of everything one call session needs: session id and tokens, a server URL, the
 * local user's display name and avatar, an API key, and flags for camera, microphone, audio-plus
 * mode and starting in mini view. Values arrive either through the nested Builder, whose build()
 * passes itself to a private constructor, or through a chain of deprecated public constructors
 * that fill the missing flags with false before the longest one assigns every field. After
 * construction only getters read the state, and nothing changes it.
 */
package com.renvevex.lime.hlsdk.client;

public class HLCall {

    /**
     * Each setter stores one value and returns the same builder so calls can be chained; build()
     * can be called repeatedly, and each call makes a new HLCall from the current values.
     */
    public static class Builder {
        private String sessionId;
        private String sessionToken;
        private String userToken;
        private String gssUrl;
        private String localUserDisplayName;
        /**
         * The only field with a default: a call built without an avatar URL returns an empty
         * string from getLocalUserAvatarUrl, while every other unset string stays null and every
         * unset flag stays false.
         */
        private String localUserAvatarUrl = "";
        private String torvatorAPIKey;
        private boolean autoEnableCamera;
        private boolean autoEnableMicrophone;
        private boolean autoEnableAudioPlusMode;

        private boolean startInMiniView;

        public Builder sessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public Builder sessionToken(String sessionToken) {
            this.sessionToken = sessionToken;
            return this;
        }

        public Builder userToken(String userToken) {
            this.userToken = userToken;
            return this;
        }

        public Builder gssUrl(String gssUrl) {
            this.gssUrl = gssUrl;
            return this;
        }

        public Builder localUserDisplayName(String localUserDisplayName) {
            this.localUserDisplayName = localUserDisplayName;
            return this;
        }

        public Builder localUserAvatarUrl(String localUserAvatarUrl) {
            this.localUserAvatarUrl = localUserAvatarUrl;
            return this;
        }

        public Builder torvatorAPIKey(String torvatorAPIKey) {
            this.torvatorAPIKey = torvatorAPIKey;
            return this;
        }

        public Builder autoEnableCamera(boolean autoEnableCamera) {
            this.autoEnableCamera = autoEnableCamera;
            return this;
        }

        public Builder autoEnableMicrophone(boolean autoEnableMicrophone) {
            this.autoEnableMicrophone = autoEnableMicrophone;
            return this;
        }

        public Builder autoEnableAudioPlusMode(boolean autoEnableAudioPlusMode) {
            this.autoEnableAudioPlusMode = autoEnableAudioPlusMode;
            return this;
        }

        public Builder startInMiniView(boolean startInMiniView) {
            this.startInMiniView = startInMiniView;
            return this;
        }

        /**
         * Nothing is validated here, so a builder with no setters called still yields an HLCall,
         * with null strings (avatar aside) and false flags.
         */
        public HLCall build() {
            return new HLCall(this);
        }
    }

    private final String sessionId;
    private final String sessionToken;
    private final String userToken;
    private final String gssUrl;
    private final String localUserDisplayName;
    private final String localUserAvatarUrl;
    private final String torvatorAPIKey;
    private final boolean autoEnableCamera;
    private final boolean autoEnableMicrophone;
    /**
     * No constructor parameter or builder setter supplies this; both assigning constructors set it
     * to the same literal, so it never differs between instances.
     */
    private final String requestId;
    private final boolean autoEnableAudioPlusMode;
    private final boolean startInMiniView;

    /**
     * Forwards with autoEnableAudioPlusMode false, and the ten-argument form then adds
     * startInMiniView false. The positional order puts the API key before the display name and
     * avatar URL, unlike the builder, so callers moving to the builder must map arguments by name
     * rather than by position.
     */
    @Deprecated
    public HLCall(String sessionId, String sessionToken, String userToken, String gssUrl, String torvatorAPIKey,
                   String localUserDisplayName, String localUserAvatarUrl,
                   boolean autoEnableCamera, boolean autoEnableMicrophone) {
        this(sessionId, sessionToken, userToken, gssUrl, torvatorAPIKey, localUserDisplayName, localUserAvatarUrl,
                autoEnableCamera, autoEnableMicrophone, false);
    }

    /**
     * Forwards to the full form with startInMiniView set to false.
     */
    @Deprecated
    public HLCall(String sessionId, String sessionToken, String userToken, String gssUrl, String torvatorAPIKey,
                   String localUserDisplayName, String localUserAvatarUrl,
                   boolean autoEnableCamera, boolean autoEnableMicrophone, boolean autoEnableAudioPlusMode) {
        this(sessionId, sessionToken, userToken, gssUrl, torvatorAPIKey, localUserDisplayName, localUserAvatarUrl,
                autoEnableCamera, autoEnableMicrophone, autoEnableAudioPlusMode, false);
    }

    /**
     * The only public constructor that assigns fields; unlike the builder it gives the avatar URL
     * no default, so a null argument stays null.
     */
    @Deprecated
    public HLCall(String sessionId, String sessionToken, String userToken, String gssUrl, String torvatorAPIKey,
                   String localUserDisplayName, String localUserAvatarUrl,
                  boolean autoEnableCamera, boolean autoEnableMicrophone, boolean autoEnableAudioPlusMode,
                  boolean startInMiniView) {
        this.sessionId = sessionId;
        this.sessionToken = sessionToken;
        this.userToken = userToken;
        this.gssUrl = gssUrl;
        this.localUserAvatarUrl = localUserAvatarUrl;
        this.localUserDisplayName = localUserDisplayName;
        this.torvatorAPIKey = torvatorAPIKey;
        this.autoEnableCamera = autoEnableCamera;
        this.autoEnableMicrophone = autoEnableMicrophone;
        this.requestId = "";
        this.autoEnableAudioPlusMode = autoEnableAudioPlusMode;
        this.startInMiniView = startInMiniView;
    }

    /**
     * Private, so Builder.build() is the only way to reach it; it copies each builder field once,
     * and because every field is a String or primitive, later setter calls on the builder do not
     * alter this instance.
     */
    private HLCall(Builder builder) {
        this.sessionId = builder.sessionId;
        this.sessionToken = builder.sessionToken;
        this.userToken = builder.userToken;
        this.gssUrl = builder.gssUrl;
        this.localUserDisplayName = builder.localUserDisplayName;
        this.localUserAvatarUrl = builder.localUserAvatarUrl;
        this.torvatorAPIKey = builder.torvatorAPIKey;
        this.autoEnableCamera = builder.autoEnableCamera;
        this.autoEnableMicrophone = builder.autoEnableMicrophone;
        this.requestId = "";
        this.autoEnableAudioPlusMode = builder.autoEnableAudioPlusMode;
        this.startInMiniView = builder.startInMiniView;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getUserToken() {
        return userToken;
    }

    public String getGssUrl() {
        return gssUrl;
    }

    public String getLocalUserDisplayName() {
        return this.localUserDisplayName;
    }

    public String getLocalUserAvatarUrl() {
        return this.localUserAvatarUrl;
    }

    public String getTorvatorAPIKey() {
        return torvatorAPIKey;
    }

    public boolean getAutoEnableCamera() {
        return autoEnableCamera;
    }

    public boolean getAutoEnableMicrophone() {
        return autoEnableMicrophone;
    }

    public String getRequestId() {
        return requestId;
    }

    public boolean getAutoEnableAudioPlusMode() {
        return autoEnableAudioPlusMode;
    }

    /**
     * Uses the is- prefix, whereas the other boolean getters use get-.
     */
    public boolean isStartInMiniView() {
        return startInMiniView;
    }
}

package com.renvevex.libballyhooj.gss.models;

import com.renvevex.libballyhooj.model.AbstractNamedAvatarIdentifiable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Participant state
 * <p>
 * Representing a participant in the room
 */
@SuppressWarnings("unused")
public class StateParticipant
        extends AbstractNamedAvatarIdentifiable
        implements Comparable<StateParticipant> {

    /**
     * ID unique to a participant within the room
     */
    private String mParticipantId;

    /**
     * ID unique to a user
     */
    private Object mUserId;

    /**
     * Name of the user
     */
    private String mName;

    /**
     * ID of the user's device
     */
    private String mDeviceId;

    /**
     * Video profile configured (default 0)
     */
    private Integer mVideoProfile;

    /**
     * Participant's connectivity status
     */
    private String mStatus;

    /**
     * If camera is on/off (default false)
     */
    private boolean cameraOn;

    /**
     * OpenTok stream ID
     */
    private String openTokStreamId;

    /**
     * If the video horizontally mirrored or not (default false)
     */
    private boolean mirrorX;

    /**
     * If the video vertically mirrored or not (default false)
     */
    private boolean mirrorY;

    /**
     * All supported state schema versions of the participant's device
     */
    private List<Integer> supportedSchemas;

    /**
     * View window
     */
    private float[] viewWindow;

    /**
     * Camera type
     */
    private CameraType cameraType;

    /**
     * Supported AR channels
     */
    private List<String> supportedArChannels;

    /**
     * @return If the device supports augmented reality
     */
    public boolean isArCapable() {
        return isArCapable;
    }

    private boolean isArCapable;

    /**
     * @return If the mic is on or off
     */
    public boolean isMicOn() {
        return isMicOn;
    }

    private boolean isMicOn;

    /**
     * @return If the user is a co host
     */
    public boolean isCoHost() {
        return isCoHost;
    }

    private boolean isCoHost;

    /**
     * Time when participant joined into the session
     */
    private double joinedAt;

    /**
     * Avatar URL for the user
     */
    private String avatarUrl;

    /**
     * Title
     */
    private String title;

    /**
     * Location
     */
    private String location;

    /**
     * @return User initials
     */
    @Override
    public String getUserInitials() {
        return userInitials;
    }

    private String userInitials;

    /**
     * @return Avatar color
     */
    @Override
    public String getAvatarColor() {
        return avatarColor;
    }

    private String avatarColor;

    /**
     * Video established time
     */
    private Integer videoEstablishedTime;

    /**
     * Video effect applied by the user
     */
    private Integer videoEffect = 0;

    /**
     * True if the participant's video source is capable of turning on flash lights.
     */
    private boolean flashlightAvailable;

    /**
     * {@linkplain ZoomingCapable Zooming capabilities}
     */
    private ZoomingCapable zoomingCapable;
    private boolean captionsEnabled;

    /**
     * Whether the participant is using a anonymous userId
     * <p>
     * Anonymous userIds start with the "anon_" prefix.
     *
     * @return True if the user is an anon participant
     */
    public boolean isAnonymous() {
        // Requires a non-null user id, because a null id throws NullPointerException. Any object
        // type works, since only its toString() is checked.
        return mUserId.toString().startsWith("anon_");
    }

    /**
     * Get all supported state schema versions of the participant's device
     * @return Supported state schemas
     */
    public List<Integer> getSupportedSchemas() {
        // Returns a read-only view over the stored list, not a copy. Later changes to the list
        // passed in through the setter or constructor show through.
        return Collections.unmodifiableList(supportedSchemas);
    }

    /**
     * Set supported state schemas for the participant's device
     * @param supportedSchemas All supported state schemas
     */
    public void setSupportedSchemas(List<Integer> supportedSchemas) {
        // Null is stored as an empty list so the getter never wraps null. A non-null list is kept
        // by reference.
        this.supportedSchemas = supportedSchemas == null ? new ArrayList<>(0) : supportedSchemas;
    }

    /**
     * Participant id
     * <p>
     * Unique to the user within the room.
     *
     * @return Participant id
     */
    public String getParticipantId() {
        return mParticipantId;
    }

    /**
     * User id
     *
     * @return User id
     */
    public Object getUserId() {
        return mUserId;
    }

    /**
     * User's name
     *
     * @return User's name
     */
    @Override
    public String getName() {
        return mName;
    }

    /**
     * Get the device id
     *
     * @return The device id
     */
    public String getDeviceId() {
        return mDeviceId;
    }

    /**
     * Video profile configured for the user
     *
     * @return Video profile configured for the user
     * @see  #setVideoProfile(Integer)
     */
    public int getVideoProfile() {
        // Unboxes the stored Integer, so this throws NullPointerException when the profile was set
        // or built as null.
        return mVideoProfile;
    }

    /**
     * Set the video profile configured for the user
     *
     * @param videoProfile Video profile to set
     * @see  #getVideoProfile()
     */
    public void setVideoProfile(Integer videoProfile) {
        mVideoProfile = videoProfile;
    }

    /**
     * Participant's connectivity status
     *
     * @return Participant's connectivity status
     */
    public String getStatus() { return mStatus; }


    /**
     * Set the connectivity status for the participant
     *
     * @param status Connectivity status to set
     * @see #getStatus()
     */
    public void setStatus(String status) { mStatus = status; }

    /**
     * Get camera on status
     *
     * @return Whether camera is on or not
     * @see #setCameraOn(boolean)
     */
    public boolean isCameraOn() {
        return cameraOn;
    }

    /**
     * Set camera on status
     *
     * @param cameraOn Whether camera to turn on or not
     * @see #isCameraOn()
     */
    public void setCameraOn(boolean cameraOn) {
        this.cameraOn = cameraOn;
    }

    /**
     * Get Open tok stream ID
     *
     * @return Open tok stream ID
     */
    public String getOpenTokStreamId() {
        return openTokStreamId;
    }


    /**
     * Set Open tok stream ID for the participant
     *
     * @param openTokStreamId OpenTok stream ID to set
     * @see #getOpenTokStreamId()
     */
    public void setOpenTokStreamId(String openTokStreamId) {
        this.openTokStreamId = openTokStreamId;
    }

    /**
     * Get horizontal mirroring status of the participant's video stream
     *
     * @return Whether the participant's video view is horizontally mirrored
     * @see #setMirrorX(boolean)
     */
    public boolean isMirrorX() {
        return mirrorX;
    }


    /**
     * Set horizontal mirroring status of the participant's video stream
     *
     * @param mirrorX Whether to horizontally mirror the participant's video or not
     * @see #isMirrorX()
     */
    public void setMirrorX(boolean mirrorX) {
        this.mirrorX = mirrorX;
    }

    /**
     * Get vertical mirroring status of the participant's video stream
     *
     * @return Whether the participant's video view is vertically mirrored
     * @see #setMirrorY(boolean)
     */
    public boolean isMirrorY() {
        return mirrorY;
    }


    /**
     * Set vertical mirroring status of the participant's video stream
     *
     * @param mirrorY Whether to vertically mirror the participant's video or not
     */
    public void setMirrorY(boolean mirrorY) {
        this.mirrorY = mirrorY;
    }


    /**
     * Get the view window
     *
     * @return View window values
     */
    public float[] getViewWindow() {
        // Returns the stored array itself, so writing into it changes this participant's state.
        return viewWindow;
    }


    /**
     * Set the view window
     *
     * @param viewWindow View window values
     */
    public void setViewWindow(float[] viewWindow) {
        // Keeps the caller's array by reference. Unlike the constructor, it stores null as given.
        this.viewWindow = viewWindow;
    }

    /**
     * Camera type
     *
     * @return Camera type
     */
    public CameraType getCameraType() {
        return cameraType;
    }


    /**
     * Set the camera type
     *
     * @param cameraType Camera type to set.
     * @see CameraType
     */
    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    /**
     * Supported AR channels
     */
    public List<String> getSupportedArChannels() {
        // May return null, because neither the constructor nor the setter replaces null with an
        // empty list.
        return supportedArChannels;
    }

    /**
     * Set devices supported AR channels
     */
    public void setSupportedArChannels(List<String> supportedArChannels) {
        this.supportedArChannels = supportedArChannels;
    }

    /**
     * Set whether or not the device supports augmented reality
     */
    public void setArCapable(boolean arCapable) {
        isArCapable = arCapable;
    }

    /**
     * Sets the mic status
     */
    public void setMicOn(boolean micOn) {
        isMicOn = micOn;
    }

    /**
     * Set co host status
     * @param coHost If co host or not.
     */
    public void setCoHost(boolean coHost) {
        isCoHost = coHost;
    }

    /**
     * Gets the time the participant joined into the room.
     */
    public double getJoinedAt() {
        return joinedAt;
    }

    /**
     * Sets the time the participant joined into the session.
     * @param joinedAt The time the user joined a session.
     */
    public void setJoinedAt(double joinedAt) {
        this.joinedAt = joinedAt;
    }

    /**
     * Gets the avatar URL for the user.
     */
    @Override
    public String getAvatarUrl() {
        return avatarUrl;
    }

    /**
     * Sets the avatar URL for the user.
     * @param avatarUrl The avatar URL for the user.
     */
    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    /**
     * Sets the video established time.
     */
    public void setVideoEstablishedTime(Integer videoEstablishedTime) {
        this.videoEstablishedTime = videoEstablishedTime;
    }

    /**
     * The title of the user.
     * @return Current title of the user.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Set the title for the participant
     *
     * @param title Title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The location of the user.
     * @return Current location of the user.
     */
    public String getLocation() {
        return location;
    }

    /**
     * Set the location for the participant
     *
     * @param location Location to set
     */
    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Gets the video effect that the user is applying.
     */
    public Integer getVideoEffect() {
        return videoEffect;
    }

    /**
     * Set video effects
     *
     * @param videoEffect Id of the video effect to apply.
     */
    public void setVideoEffect(Integer videoEffect) {
        this.videoEffect = videoEffect;
    }

    /**
     * True if the participant's video source is capable of turning on flash lights.
     */
    public boolean isFlashlightAvailable() {
        return flashlightAvailable;
    }

    /**
     * Set whether the participant's video source is capable of turning on flash lights.
     *
     * @param flashlightAvailable if the video source is capable
     */
    public void setFlashlightAvailable(boolean flashlightAvailable) {
        this.flashlightAvailable = flashlightAvailable;
    }

    /**
     * Gets participant's device zooming capabilities.
     *
     * @return The zooming capabilities of the device.
     */
    public ZoomingCapable getZoomingCapable() {
        return zoomingCapable;
    }

    /**
     * Set participant's device zooming capabilities.
     *
     * @param zoomingCapable The zooming capabilities of the device.
     */
    public void setZoomingCapable(ZoomingCapable zoomingCapable) {
        this.zoomingCapable = zoomingCapable;
    }

    public boolean isCaptionsEnabled() {
        return captionsEnabled;
    }

    public void setCaptionsEnabled(boolean captionsEnabled) {
        this.captionsEnabled = captionsEnabled;
    }

    /**
     * Compares joined at for 2 state participants
     */
    @Override
    public int compareTo(StateParticipant stateParticipant) {
        // Earlier joins sort first. Only exactly equal join times fall through to the name.
        int diff = Double.compare(this.joinedAt, stateParticipant.getJoinedAt());

        //
        // If the joined at times are equal, go with name to be able to show a consistent ordered
        // list rather than retaining the sequence in which the StateParticipants were received.
        //

        if (diff == 0) {
            // Requires a non-null name on this participant. String order is case-sensitive, so
            // "Zoe" sorts before "adam".
            return this.mName.compareTo(stateParticipant.getName());
        } else {
            return diff;
        }
    }

    @Override
    public String toString() {
        // Multi-line debug dump. The view window goes through Arrays.toString because a bare array
        // prints only its identity.
        return ">>>>>>>> State Participant" + "\n" +
                String.format("Paticipant id \t%s\n", mParticipantId) +
                String.format("User id \t%s\n", mUserId) +
                String.format("Name \t%s\n", mName) +
                String.format("DeviceId \t%s\n", mDeviceId) +
                String.format("Video Profile \t%s\n", mVideoProfile) +
                String.format("Status \t%s\n", mStatus) +
                String.format("Camera On \t%s\n", cameraOn) +
                String.format("OpenTok Stream id \t%s\n", openTokStreamId) +
                String.format("Mirror X \t%s\n", mirrorX) +
                String.format("Mirror Y \t%s\n", mirrorY) +
                String.format("Supported Schemas \t%s\n", supportedSchemas) +
                String.format("View Window \t%s\n", Arrays.toString(viewWindow)) +
                String.format("Camera Type \t%s\n", cameraType) +
                String.format("Mic on \t%s\n", isMicOn) +
                String.format("is co host \t%s\n", isCoHost) +
                String.format("Joined at \t%s\n", joinedAt) +
                String.format("Avatar url \t%s\n", avatarUrl) +
                String.format("Title \t%s\n", title) +
                String.format("Location \t%s\n", location) +
                String.format("User initials \t%s\n", userInitials) +
                String.format("Avatar color \t%s\n", avatarColor) +
                String.format("Video Established Time: \t%s\n", videoEstablishedTime) +
                String.format("Flashlight Availabe: \t%s\n", flashlightAvailable) +
                String.format("Zooming Capable: \t%s\n", zoomingCapable);

    }

    @Override
    public String getUsername() {
        // Returns the same value as getName().
        return mName;
    }

    /**
     * Builder class to build an instance of {@link StateParticipant}
     */
    public static class Builder {
        /**
         * Defaults are empty strings, false flags and zero numbers. userInitials, avatarColor and
         * zoomingCapable stay null unless set.
         */
        private String participantId = "";
        private Object userId = "";
        private String name = "";
        private String deviceId = "";
        private Integer videoProfile = 0;
        private String status = "";
        private boolean cameraOn = false;
        private String openTokStreamId = "";
        private boolean mirrorX = false;
        private boolean mirrorY = false;
        private List<Integer> supportedSchemas = new ArrayList<>();
        /**
         * The builder defaults to nine zeros. An explicit null passed to setViewWindow becomes two
         * zeros in the constructor instead.
         */
        private float[] viewWindow = {0, 0, 0, 0, 0, 0, 0, 0, 0};
        private CameraType cameraType = CameraType.DEFAULT;
        private boolean isMicOn = false;
        private boolean isCoHost = false;
        private double joinedAt = 0;
        private String avatarUrl = "";
        private String title = "";
        private String userInitials;
        private String avatarColor;
        private String location = "";
        private Integer videoEstablishedTime = 0;
        private Integer videoEffect = 0;
        private boolean flashlightAvailable = false;
        private ZoomingCapable zoomingCapable;
        private boolean captionsEnabled = false;
        private List<String> supportedArChannels = new ArrayList<>();
        private boolean isArCapable = false;

        public Builder setParticipantId(String participantId) {
            this.participantId = participantId;
            return this;
        }

        public Builder setUserId(Object userId) {
            this.userId = userId;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setVideoProfile(Integer videoProfile) {
            this.videoProfile = videoProfile;
            return this;
        }

        public Builder setStatus(String status) {
            this.status = status;
            return this;
        }

        public Builder setCameraOn(boolean cameraOn) {
            this.cameraOn = cameraOn;
            return this;
        }

        public Builder setOpenTokStreamId(String openTokStreamId) {
            this.openTokStreamId = openTokStreamId;
            return this;
        }

        public Builder setMirrorX(boolean mirrorX) {
            this.mirrorX = mirrorX;
            return this;
        }

        public Builder setMirrorY(boolean mirrorY) {
            this.mirrorY = mirrorY;
            return this;
        }

        public Builder setSupportedSchemas(List<Integer> supportedSchemas) {
            this.supportedSchemas = supportedSchemas;
            return this;
        }

        public Builder setViewWindow(float[] viewWindow) {
            this.viewWindow = viewWindow;
            return this;
        }

        public Builder setCameraType(CameraType cameraType) {
            this.cameraType = cameraType;
            return this;
        }

        public Builder setMicOn(boolean isMicOn) {
            this.isMicOn = isMicOn;
            return this;
        }

        public Builder setCoHost(boolean isCoHost) {
            this.isCoHost = isCoHost;
            return this;
        }

        public Builder setJoinedAt(double joinedAt) {
            this.joinedAt = joinedAt;
            return this;
        }

        public Builder setAvatarUrl(String avatarUrl) {
            this.avatarUrl = avatarUrl;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setLocation(String location) {
            this.location = location;
            return this;
        }

        public Builder setUserInitials(String userInitials) {
            this.userInitials = userInitials;
            return this;
        }

        public Builder setAvatarColor(String avatarColor) {
            this.avatarColor = avatarColor;
            return this;
        }

        public Builder setSupportedArChannels(List<String> supportedArChannels) {
            this.supportedArChannels = supportedArChannels;
            return this;
        }

        public Builder setArCapable(boolean arCapable) {
            isArCapable = arCapable;
            return this;
        }

        public Builder setVideoEstablishedTime(Integer videoEstablishedTime) {
            this.videoEstablishedTime = videoEstablishedTime;
            return this;
        }

        public Builder setVideoEffect(Integer videoEffect) {
            this.videoEffect = videoEffect;
            return this;
        }

        public Builder setFlashlightAvailable(boolean flashlightAvailable) {
            this.flashlightAvailable = flashlightAvailable;
            return this;
        }

        public Builder setZoomingCapable(ZoomingCapable zoomingCapable) {
            this.zoomingCapable = zoomingCapable;
            return this;
        }

        public Builder setCaptionsEnabled(boolean captionsEnabled) {
            this.captionsEnabled = captionsEnabled;
            return this;
        }

        /**
         * Each call creates a new participant but hands over the builder's own list and array
         * references. Participants built from one builder therefore share them.
         */
        public StateParticipant build() {
            return new StateParticipant(participantId, userId, name, deviceId, videoProfile, status, cameraOn,
                    openTokStreamId, mirrorX, mirrorY, supportedSchemas, viewWindow, cameraType,
                    supportedArChannels, isArCapable, isMicOn, isCoHost, joinedAt, avatarUrl, title,
                    location, userInitials, avatarColor, videoEstablishedTime, videoEffect,
                    flashlightAvailable, zoomingCapable, captionsEnabled);
        }

    }

    public StateParticipant(String participantId, Object userId, String name, String deviceId, Integer videoProfile, String status,
                             boolean cameraOn, String openTokStreamId, boolean mirrorX, boolean mirrorY,
                             List<Integer> supportedSchemas, float[] viewWindow, CameraType cameraType, List<String> supportedArChannels,
                             boolean isArCapable, boolean isMicOn, boolean isCoHost, double joinedAt,
                             String avatarUrl, String title,
                             String location, String userInitials, String avatarColor,  Integer videoEstablishedTime,
                             Integer videoEffect, boolean flashlightAvailable,
                             ZoomingCapable zoomingCapable, boolean captionsEnabled) {
        // The participant id and name go to the superclass constructor as well as into this
        // class's own fields.
        super(participantId, name);
        mParticipantId = participantId;
        mName = name;
        mUserId = userId;
        mDeviceId = deviceId;
        mVideoProfile = videoProfile;
        mStatus = status;
        this.cameraOn = cameraOn;
        this.openTokStreamId = openTokStreamId;
        this.mirrorX = mirrorX;
        this.mirrorY = mirrorY;
        // A null schema list becomes an empty list, so getSupportedSchemas never wraps null. The
        // other references, supportedArChannels included, are stored as given.
        this.supportedSchemas = (supportedSchemas == null) ? new ArrayList<>(0) : supportedSchemas;
        // A null window becomes a two-element zero array, shorter than the builder's nine-element
        // default.
        this.viewWindow = (viewWindow == null) ? new float[]{0, 0} : viewWindow;
        // A null camera type becomes CameraType.DEFAULT, so getCameraType never returns null after
        // construction.
        this.cameraType = (cameraType == null) ? CameraType.DEFAULT : cameraType;
        this.supportedArChannels = supportedArChannels;
        this.isArCapable = isArCapable;
        this.isMicOn = isMicOn;
        this.isCoHost = isCoHost;
        this.joinedAt = joinedAt;
        this.avatarUrl = avatarUrl;
        this.title = title;
        this.location = location;
        this.userInitials = userInitials;
        this.avatarColor = avatarColor;
        this.videoEstablishedTime = videoEstablishedTime;
        this.videoEffect = videoEffect;
        this.flashlightAvailable = flashlightAvailable;
        this.zoomingCapable = zoomingCapable;
        this.captionsEnabled = captionsEnabled;
    }
}

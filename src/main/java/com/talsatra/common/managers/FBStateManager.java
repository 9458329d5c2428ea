/*
 * Keeps the signed-in user's session state in memory in front of PersistenceManager: auth level,
 * permissions, user data, username and camera preview sizes. Getters load a field from persistence
 * when the cached value is null (or, for some fields, empty), and most setters write both the
 * field and persistence. Role checks such as device user, end user, external viewer and edit
 * rights are derived from the auth level string and the user data. The instance is created lazily
 * inside a synchronized getInstance.
 */
package com.talsatra.common.managers;

import android.hardware.Camera;
import android.text.TextUtils;

import com.talsatra.common.communication.enums.AppModules;
import com.talsatra.common.communication.ticketServerInterface.responses.ChatCredentials;
import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.talsatra.common.communication.userServerInterface.responses.GetUserDataResponse;
import com.talsatra.common.entities.VideoSettings;
import com.talsatra.common.utils.JavaUtils;
import com.talsatra.common.utils.Log;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

public class FBStateManager {

    private static final String LOG_TAG = FBStateManager.class.getSimpleName();
    private static FBStateManager msInstance;

    private String mAuthLevel;
    private List<String> mUserPermissions;
    private GetUserDataResponse mUserData;
    private String mUsername;
    private List<Camera.Size> mCameraPreviewSizes;

    private FBStateManager() {
    }

    public static synchronized FBStateManager getInstance() {
        if (msInstance == null) {
            msInstance = new FBStateManager();
        }
        return msInstance;
    }

    public String getAuthLevel() {
        // An empty value counts as unset, so an empty stored value is read from persistence again
        // on every call.
        if (TextUtils.isEmpty(mAuthLevel)) {
            mAuthLevel = PersistenceManager.getInstance().getAuthLevel();
        }

        return mAuthLevel;
    }

    public List<String> getUserPermissions() {
        // An empty list is treated like no list and is reloaded from persistence on each call.
        if (mUserPermissions == null || mUserPermissions.isEmpty()) {
            mUserPermissions = PersistenceManager.getInstance().getUserPermissions();
        }
        return mUserPermissions;
    }

    public boolean isDeviceUserMode() {
        // Putting the constant first means a null auth level gives false instead of throwing.
        return "DEVICE_USER".equals(getAuthLevel());
    }

    public boolean isRestrictedUser() {
        // Any one of device-user mode, end user or external viewer makes the user restricted.
        return isDeviceUserMode() || isEndUser() || isExternalViewer();
    }

    public boolean isEndUser() {
        GetUserDataResponse userData = getUserData();
        return userData != null && userData.isEndUser();
    }

    public boolean hasEditAccountPermissions() {
        // Without user data there are no edit account permissions.
        GetUserDataResponse userData = getUserData();
        return !isRestrictedUser() && userData != null && !userData.isSingleSignOn();
    }

    public boolean shouldAutoStartSession() {
        return isDeviceUserMode();
    }

    public boolean shouldCheckForLastControlMessage() {
        return !isDeviceUserMode();
    }

    public boolean isExternalUser() {
        return JavaUtils.equals(getAuthLevel(), "EXTERNAL");
    }

    public boolean isLoggedIn() {
        // Reads persistence directly rather than the mUserData cache, so the result reflects what
        // is stored.
        GetUserDataResponse userData = PersistenceManager.getInstance().getUserData();
        return userData != null;
    }

    public void setAuthLevel(String authLevel) {
        mAuthLevel = authLevel;
        PersistenceManager.getInstance().setAuthLevel(authLevel);
    }

    public void setUserPermissions(List<String> userPermissions) {
        mUserPermissions = userPermissions;
        PersistenceManager.getInstance().setUserPermissions(userPermissions);
    }

    /**
     * Clears stored data plus the user data and username caches; the next calls to those two
     * getters reload them from persistence.
     */
    public void clear() {
        PersistenceManager.getInstance().clear();
        mUserData = null;
        mUsername = null;
    }

    public void setUserData(GetUserDataResponse userData) {
        mUserData = userData;
        if (mUserData != null) {
            ChatCredentials chatCredentials = mUserData.getChatCredentials();
            String accessToken = chatCredentials != null ? chatCredentials.getAccessToken() : null;
            // Only whether an access token exists is logged, both to the log and to Crashlytics;
            // the token itself is not.
            String msg = "setUserData(), hasAccessToken = " + (accessToken != null);
            Log.i(LOG_TAG, msg);
            FirebaseCrashlytics.getInstance().log(msg);
        }
        // The value is persisted even when it is null.
        PersistenceManager.getInstance().setUserData(mUserData);
    }

    public GetUserDataResponse getUserData() {
        if (mUserData == null) {
            mUserData = PersistenceManager.getInstance().getUserData();
        }
        return mUserData;
    }

    public GetUserDataResponse.UserTypes getTicketRecipientsTypeForUser() {
        return getUserData().getUserType().getCounterType();
    }

    public boolean isLoggedInUser(int userId) {
        // Without user data, no id matches.
        return getUserData() != null && (getUserData().getUserId() == userId);
    }

    /**
     * Changes the cached object in place, then writes it back through setUserData so that
     * persistence holds the new state.
     */
    public void setUserOnlineState(boolean isOnline) {
        GetUserDataResponse userData = getUserData();
        userData.setOnlineState(isOnline);
        setUserData(userData);
    }

    public void setUsername(String username) {
        mUsername = username;
        PersistenceManager.getInstance().setUsername(username);
    }

    public String getUsername() {
        if (TextUtils.isEmpty(mUsername)) {
            mUsername = PersistenceManager.getInstance().getUsername();
        }
        return mUsername;
    }

    public List<Camera.Size> getCameraPreviewSizes() {
        // Unlike the other getters, only null triggers a reload; an empty list is kept.
        if (mCameraPreviewSizes == null) {
            mCameraPreviewSizes = PersistenceManager.getInstance().getCameraPreviewResolutions();
        }
        return mCameraPreviewSizes;
    }

    public void setCameraPreviewSizes(List<Camera.Size> cameraPreviewSizes) {
        PersistenceManager.getInstance().setCameraPreviewResolutions(cameraPreviewSizes);
    }

    public boolean hasCameraPreviewSizes() {
        return getCameraPreviewSizes() != null;
    }

    public boolean supports(AppModules appModule) {
        // Without user data, no module is supported.
        if (getUserData() != null) {
            return getUserData().getAppModules().contains(appModule);
        }
        return false;
    }

    public VideoSettings.VideoSource getVideoSource() {
        // Returns null when there is no user data or no video settings.
        if (getUserData() == null || getUserData().getVideoSettings() == null) {
            return null;
        }
        return getUserData().getVideoSettings().getVideoSource();
    }

    public Ticket.Participant getCurrentUserAsTicketParticipant(GetUserDataResponse.UserTypes type, Ticket.Participant.ParticipantStates participantState) {
        GetUserDataResponse userData = getUserData();
        if (userData == null) {
            return null;
        }

        // The glasses flag is true only when the user's video source is GLASSES; the id, names,
        // online state and phone number come from the stored user data.
        Ticket.Participant currentUser = new Ticket.Participant(userData.getUserId(), "", userData.getUserDisplayName(),
                userData.getUserName(), getVideoSource() == VideoSettings.VideoSource.GLASSES, userData.getOnlineState(), type, participantState, userData.getPhoneNumber());
        return currentUser;
    }

    public boolean isExternalViewer() {
        return getUserData() != null && getUserData().isExternalViewer();
    }
}

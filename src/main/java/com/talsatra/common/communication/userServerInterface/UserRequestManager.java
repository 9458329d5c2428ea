/*
 * Drives the user-side server calls for organization configuration, user data, video settings,
 * tokens, credentials and signed links. Each call goes through the Retrofit interface in
 * mServerInterface, and its reply is handled by a RequestCallback wrapping an
 * AbsOnResponseListener. Login continues as a chain: onSuccessfulLogin leads to
 * getUserDataContinueLogin, which fetches the organization configuration and only then requests
 * user data. onUserDataObtained then spreads that user data into FBStateManager, the system
 * manager, PersistenceManager and the event bus. Async methods enqueue while the Sync ones execute
 * on the calling thread, logout is delegated to a registered IOnLogoutListener, and two clear
 * methods wipe local state at different depths.
 */
package com.talsatra.common.communication.userServerInterface;

import com.talsatra.common.bus.FBEventBus;
import com.talsatra.common.bus.events.user.UserDataEvent;
import com.talsatra.common.communication.baseRequests.BaseRequest;
import com.talsatra.common.communication.baseResponses.ServerResponse;
import com.talsatra.common.communication.callbacks.RequestCallback;
import com.talsatra.common.communication.callbacks.job.JobResponseListener;
import com.talsatra.common.communication.errors.RequestError;
import com.talsatra.common.communication.managers.S3UploadManager;
import com.talsatra.common.communication.managers.base.AbsRequestManager;
import com.talsatra.common.communication.ticketServerInterface.responses.OfflineSettings;
import com.talsatra.common.communication.userServerInterface.requests.GenerateSecureLink;
import com.talsatra.common.communication.userServerInterface.requests.VideoSettingsRequest;
import com.talsatra.common.communication.userServerInterface.responses.GetConfigurationResponse;
import com.talsatra.common.communication.userServerInterface.responses.GetGlassesTokenResponse;
import com.talsatra.common.communication.userServerInterface.responses.GetUserDataResponse;
import com.talsatra.common.communication.userServerInterface.responses.OrganizationConfigurationResponse;
import com.talsatra.common.communication.userServerInterface.responses.SecureLinkResponse;
import com.talsatra.common.entities.VideoSettings;
import com.talsatra.common.entities.configuration.KnowledgeConfiguration;
import com.talsatra.common.entities.configuration.S3CredentialsConfig;
import com.talsatra.common.entities.configuration.S3CredentialsResponse;
import com.talsatra.common.job.core.FBJobManager;
import com.talsatra.common.job.general.RefreshAWSCredentialsJob;
import com.talsatra.common.knowledge.offline.manager.KnowledgeOfflineManager;
import com.talsatra.common.managers.FBStateManager;
import com.talsatra.common.managers.PersistenceManager;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.utils.CloudFrontConverter;
import com.talsatra.common.utils.FileUtils;
import com.talsatra.common.utils.ImageManager;
import com.talsatra.common.utils.KnowledgeUtil;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.logic.TicketTaskFileUtils;
import com.google.gson.TypeAdapterFactory;
import com.velrora.utils.CameraUtils;

import java.io.IOException;
import java.util.List;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;

public class UserRequestManager extends AbsRequestManager<UserServerInterface> {

    private static final String LOG_TAG = "UserRequestManager";

    /**
     * Single logout receiver, replaced by each setter call; it may stay null, in which case
     * logoutSync does nothing beyond logging.
     */
    private IOnLogoutListener mOnLogoutListener;

    /**
     * Hands the client, base URL, interface class and Gson factories to the base class;
     * mServerInterface, mFbSystemManager and getGson used below are not declared here and come
     * from that base class.
     */
    public UserRequestManager(OkHttpClient okHttpClient, String url, Class<UserServerInterface> interfaceClass, List<TypeAdapterFactory> factories) {
        super(okHttpClient, url, interfaceClass, factories);
    }

    /**
     * Callback for the login chain that also receives onStageChange; within this class only
     * GET_USER_DATA is reported, just before the organization configuration request.
     */
    public interface LoginListener extends IBasicClientResponseListener {
        enum LoginStage {
            SERVER_LOGIN, GET_CONFIGURATION, CHAT_LOGIN, GET_USER_DATA
        }
        void onStageChange(LoginStage stage);
    }

    public void setOnLogoutListener(IOnLogoutListener onLogoutListener) {
        this.mOnLogoutListener = onLogoutListener;
    }

    /**
     * Public variant that checks connectivity first and, on success, gives the caller the
     * configuration read back from PersistenceManager rather than the raw response; this works
     * because the shared callback stores the result before it signals success.
     */
    public void getOrganizationConfiguration(final IClientResponseListener<OrganizationConfigurationResponse> listener) {
        Log.i(LOG_TAG, "getOrganizationConfiguration() called with: listener = [" + listener + "]");
        if(!checkNetworkAvailability()) {
            listener.error(RequestError.getNoInternetError());
            return;
        }
        // Passing an anonymous AbsOnResponseListener selects the overload below, which enqueues
        // the request without a connectivity check.
        getOrganizationConfiguration(new AbsOnResponseListener<Void>() {
            @Override
            public void onRequestSucceed(Void result) {
                Log.i(LOG_TAG, "getS3Credentials - onRequestSucceed() ");
                listener.success(PersistenceManager.getInstance().getOrganizationConfiguration());
            }

            @Override
            public void onRequestFailed(RequestError requestError) {
                listener.error(requestError);
            }
        });
    }

    /**
     * Entry point after a server login: pushes the user info to the logger, then continues with
     * the configuration and user data steps.
     */
    public void onSuccessfulLogin(final LoginListener listener) {
        Log.d(LOG_TAG, "onSuccessfulLogin() ");
        Log.setUserDataToCrashlytics();
        getUserDataContinueLogin(listener);
    }

    /**
     * Requires a successful organization configuration fetch before user data is requested, and a
     * failure at either step ends in listener.error with no further step. With no network the
     * listener gets the no-internet error and no stage is reported.
     */
    public void getUserDataContinueLogin(final LoginListener listener) {
        Log.d(LOG_TAG, "getUserDataContinueLogin() called with: listener = [" + listener + "]");
        if(!checkNetworkAvailability()) {
            listener.error(RequestError.getNoInternetError());
            return;
        }
        Log.i(LOG_TAG, "getUserDataContinueLogin() getting user data ");
        listener.onStageChange(LoginListener.LoginStage.GET_USER_DATA);
        getOrganizationConfiguration(new AbsOnResponseListener<Void>() {
            @Override
            public void onRequestSucceed(Void result) {
                UserRequestManager.this.getUserData(listener);
            }

            @Override
            public void onRequestFailed(RequestError requestError) {
                listener.error(requestError);
            }
        });
    }

    /**
     * Only enqueues the call; all side effects and the listener call come from
     * getOrganizationConfigurationCallback.
     */
    public void getOrganizationConfiguration(final AbsOnResponseListener<Void> listener) {
        Log.i(LOG_TAG, "getOrganizationConfiguration() ");
        mServerInterface.getOrganizationConfiguration().enqueue(getOrganizationConfigurationCallback(listener));
    }

    /**
     * Blocking counterpart: runs the call on the caller's thread and feeds the response through
     * the same callback with a null listener, so the persistence, credential and asset handling
     * happen as in the async path. It returns whatever PersistenceManager holds afterwards, which
     * is the previously stored configuration if the success branch did not run. On an IOException
     * the callback's failure branch runs first and null is returned.
     */
    public OrganizationConfigurationResponse getOrganizationConfigurationSync() {
        Log.i(LOG_TAG, "getOrganizationConfigurationSync() ");
        RequestCallback<OrganizationConfigurationResponse> organizationConfigurationCallback =
                getOrganizationConfigurationCallback(null);
        final Call<ServerResponse<OrganizationConfigurationResponse>> organizationConfigurationResponse =
                mServerInterface.getOrganizationConfiguration();
        try {
            Response<ServerResponse<OrganizationConfigurationResponse>> response =
                    organizationConfigurationResponse.execute();
            organizationConfigurationCallback.onResponse(organizationConfigurationResponse, response);
            return PersistenceManager.getInstance().getOrganizationConfiguration();
        } catch (IOException ioException) {
            ioException.printStackTrace();
            organizationConfigurationCallback.onFailure(organizationConfigurationResponse, ioException);
            return null;
        }
    }

    /**
     * Builds the shared response handler; listener may be null, as in the sync path.
     */
    private RequestCallback<OrganizationConfigurationResponse> getOrganizationConfigurationCallback(
            final AbsOnResponseListener<Void> listener) {
        return new RequestCallback<>(new AbsOnResponseListener<OrganizationConfigurationResponse>() {
            @Override
            public void onRequestSucceed(OrganizationConfigurationResponse result) {
                Log.i(LOG_TAG, "getOrganizationConfiguration() got user data = " + getGson().toJson(result));
                // The CloudFront mapping is updated only when the response carries S3 settings;
                // otherwise the previous mapping stays.
                S3CredentialsConfig s3Credentials = result.getS3CredentialsConfig();
                if (s3Credentials != null) {
                    String bucketName = s3Credentials.getBucketName();
                    String bucketRegion = s3Credentials.getBucketRegion();
                    String s3DefaultRegion = s3Credentials.getS3Url();
                    CloudFrontConverter.updateCredentials(s3Credentials.getCloudFront(), bucketName, bucketRegion, s3DefaultRegion);
                }
                // Stored before the listener is called, because the public overload reads the
                // configuration back from PersistenceManager inside its success handler.
                PersistenceManager.getInstance().setOrganizationConfiguration(result);
                RefreshAWSCredentialsJob.scheduleJobIfRequired();

                // Clear offline knowledge data when offline knowledge isn't supported
                KnowledgeConfiguration knowledgeConfiguration = result.getKnowledgeConfiguration();
                // A missing knowledge configuration leaves offline data untouched; only a present
                // configuration that reports no offline support clears it.
                if (knowledgeConfiguration != null &&
                        !knowledgeConfiguration.getSupportOffline()) {
                    KnowledgeOfflineManager.getInstance().clear();
                }

                // Reset local assets according to the server's asset reset timestamp
                if (result.getAssetResetTimestamp() != null &&
                        result.getAssetResetTimestamp() > PersistenceManager.getInstance().getKnowledgeAssetsDeltaTime()) {
                    // Runs only for a non-null server timestamp strictly above the local delta
                    // time. For example, server 1500 with local 1000 resets, but equal values do
                    // not.
                    KnowledgeUtil.resetAssets();
                }

                if (listener != null) {
                    listener.onRequestSucceed(null);
                }
            }

            @Override
            public void onRequestFailed(RequestError requestError) {
                Log.e(LOG_TAG, "getOrganizationConfiguration() failed: " + requestError.getMessage());
                // Base failure handling runs before the caller, if any, is told.
                super.onRequestFailed(requestError);
                if (listener != null) {
                    listener.onRequestFailed(requestError);
                }
            }
        });
    }

    /**
     * Background refresh with no connectivity check and no caller callback: success updates state
     * through onUserDataObtained, and a failure is only logged after the base handling.
     */
    public void refreshUserData() {
        mServerInterface.getUserData(new BaseRequest()).enqueue(new RequestCallback<>(new AbsOnResponseListener<GetUserDataResponse>() {
            @Override
            public void onRequestSucceed(GetUserDataResponse result) {
                Log.i(LOG_TAG, "refreshUserData() got user data = " + result);
                onUserDataObtained(result);
            }

            @Override
            public void onRequestFailed(RequestError requestError) {
                super.onRequestFailed(requestError);
                Log.e(LOG_TAG, "refreshUserData() failed: " + requestError.getMessage());
            }
        }));
    }

    /**
     * Final login step; the listener is required here and is called on both outcomes.
     */
    public void getUserData(final LoginListener listener) {
        Log.d(LOG_TAG, "getUserData() called with: listener = [" + listener + "]");
        mServerInterface.getUserData(new BaseRequest()).enqueue(new RequestCallback<>(new AbsOnResponseListener<GetUserDataResponse>() {
            @Override
            public void onRequestSucceed(GetUserDataResponse result) {
                Log.i(LOG_TAG, "getUserData() got user data = " + result);
                onUserDataObtained(result);
                listener.success();
            }

            @Override
            public void onRequestFailed(RequestError requestError) {
                Log.e(LOG_TAG, "getUserData() failed: " + requestError.getMessage());
                super.onRequestFailed(requestError);
                listener.error(requestError);
                // The listener is told first; then, for error code 703 only, the FBStateManager
                // state is cleared as well.
                if (requestError.getErrorCode() == 703) {
                    FBStateManager.getInstance().clear();
                }
            }
        }));
    }

    /**
     * Fans one user data response out to the shared stores. The data is put into FBStateManager
     * before UserDataEvent is posted, so handlers that read FBStateManager on that event see the
     * new values.
     */
    private void onUserDataObtained(GetUserDataResponse result) {
        FBStateManager.getInstance().setUserData(result);
        mFbSystemManager.setAuthLevel(result.getAuthLevel());
        mFbSystemManager.setUserPermissions(result.getUserPermissions());
        mFbSystemManager.setUsername(result.getUserName());
        Log.setUserDataToCrashlytics(result);
        FBEventBus.getBus().postSticky(new UserDataEvent());
        PersistenceManager.getInstance().setBrandingOrganization(result.getOrganization());
        PersistenceManager.getInstance().saveOfflineSettings(result.getOfflineSettings());
    }

    /**
     * Blocking; the server reply is discarded, an IOException propagates to the caller, and no
     * local offline settings are changed here.
     */
    public void saveOfflineSettingsSync(OfflineSettings offlineSettings) throws IOException {
        mServerInterface.changeUserOfflineSettings(offlineSettings).execute();
    }

    /**
     * Null settings are ignored. The quality is replaced by the default when it is flagged
     * unsupported or when its width and height are not among the camera preview sizes. The passed
     * object is changed in place and then pushed to the server without a listener, so a failed
     * push only reverts the in-memory copy.
     */
    public void verifyVideoSettings(final VideoSettings videoSettings) {
        Log.d(LOG_TAG, "verifyVideoSettings() ");
        if (videoSettings != null) {
            //verify video settings against the camera's supported video qualities
            final VideoSettings.VideoQuality videoQuality = videoSettings.getVideoQuality();
            if (!videoQuality.isSupported() ||
                    !CameraUtils.isResolutionSupported(videoQuality.getWidth(), videoQuality.getHeight(),
                            FBStateManager.getInstance().getCameraPreviewSizes())) {
                Log.w(LOG_TAG, "verifyVideoSettings() Found unsupported video quality! reverting to default");
                //set the video quality to default
                videoSettings.setVideoQuality(VideoSettings.DEFAULT_VIDEO_QUALITY);
                //send the new, valid configuration to the server
                setVideoSettings(videoSettings, null);
            } else {
                Log.d(LOG_TAG, "verifyVideoSettings() Video quality is valid");
            }
        }
    }

    /**
     * Optimistic update: the new settings go into the in-memory user data before the request and
     * are restored to the previous value if the request fails. Without network nothing changes
     * locally. The listener may be null, and FBStateManager must already hold user data.
     */
    public void setVideoSettings(final VideoSettings videoSettings, final IBasicClientResponseListener listener) {
        if (!checkNetworkAvailability()) {
            if (listener != null) {
                listener.error(RequestError.getNoInternetError());
            }
            return;
        }

        // Captured before the overwrite so that the failure handler can restore it.
        final VideoSettings previousVideoSettings = FBStateManager.getInstance().getUserData().getVideoSettings();
        FBStateManager.getInstance().getUserData().setVideoSettings(videoSettings);
        mServerInterface.setVideoSettings(new VideoSettingsRequest(videoSettings)).enqueue(new RequestCallback<>(new AbsOnResponseListener<Void>() {
            @Override
            public void onRequestSucceed(Void result) {
                Log.d(LOG_TAG, "setVideoSettings onRequestSucceed(): ");
                if (listener != null) {
                    listener.success();
                }
            }

            @Override
            public void onRequestFailed(RequestError requestError) {
                Log.e(LOG_TAG, "setVideoSettings onRequestFailed(): " + requestError.getMessage());
                super.onRequestFailed(requestError);
                //if video settings couldn't be sent to the server, revert to previous state
                FBStateManager.getInstance().getUserData().setVideoSettings(previousVideoSettings);
                if (listener != null) {
                    listener.error(requestError);
                }
            }
        }));
    }

    /**
     * No connectivity check; on success the response is stored in PersistenceManager before the
     * optional listener is told.
     */
    public void getConfiguration(final IBasicClientResponseListener listener) {
        mServerInterface.getConfiguration().enqueue(new RequestCallback<>(new AbsOnResponseListener<GetConfigurationResponse>() {
            @Override
            public void onRequestSucceed(GetConfigurationResponse result) {
                Log.i(LOG_TAG, "getConfiguration() success()");
                PersistenceManager.getInstance().setConfiguration(result);
                if (listener != null) {
                    listener.success();
                }
            }

            @Override
            public void onRequestFailed(RequestError requestError) {
                Log.e(LOG_TAG, "getConfiguration() error getting configuration: " + requestError.getMessage());
                super.onRequestFailed(requestError);
                if (listener != null) {
                    listener.error(requestError);
                }
            }
        }));
    }

    /**
     * Returns only the token string from the response; the listener must not be null because it is
     * called unconditionally, including for the no-internet case.
     */
    public void getGlassesToken(final IClientResponseListener<String> listener) {
        if (!checkNetworkAvailability()) {
            listener.error(RequestError.getNoInternetError());
            return;
        }

        Log.i(LOG_TAG, "getGlassesToken()");
        mServerInterface.getGlassesToken(new BaseRequest()).enqueue(new RequestCallback<>(new AbsOnResponseListener<GetGlassesTokenResponse>() {
            @Override
            public void onRequestSucceed(GetGlassesTokenResponse result) {
                Log.i(LOG_TAG, "getGlassesToken - onRequestSucceed(), ");
                listener.success(result.getGlassesToken());
            }

            @Override
            public void onRequestFailed(RequestError requestError) {
                Log.e(LOG_TAG, "getGlassesToken - onRequestFailed(): " + requestError.getMessage());
                super.onRequestFailed(requestError);
                listener.error(requestError);
            }
        }));
    }

    /**
     * Logout is left entirely to the registered listener; this method clears nothing itself.
     */
    public void logoutSync() {
        Log.d(LOG_TAG, "logoutSync() Performing logoutSync!");

        if (mOnLogoutListener != null) {
            mOnLogoutListener.onLogout();
        }
    }

    /**
     * Full local wipe: scheduled jobs are cancelled first, ahead of clearing the state, image
     * cache, database, offline knowledge, cache folder and upload manager.
     */
    public void clearAll() {
        FBJobManager.cancelAllJobs();
        FBStateManager.getInstance().clear();
        ImageManager.clearCache();
        DataBaseManager.getInstance().clear();
        KnowledgeOfflineManager.getInstance().clear();
        FileUtils.clearCacheFolder();
        S3UploadManager.clear();
    }

    /**
     * Narrower reset for a user reconnecting: it cancels jobs and clears the reconnection subset
     * of offline knowledge, the ticket tasks in the database and the tasks folder, but keeps the
     * user state, image cache and the rest of the database.
     */
    public void clearForReconnection() {
        Log.d(LOG_TAG, "clearForReconnection() ");
        FBJobManager.cancelAllJobs();
        KnowledgeOfflineManager.getInstance().clearForUserReconnection();
        DataBaseManager.getInstance().clearTicketTasksOnReconnect();
        TicketTaskFileUtils.clearTasksFolder();
    }

    @Override
    protected void onLoginSessionExpired() {
        Log.d(LOG_TAG, "onLoginSessionExpired() ");
        logoutSync();
    }

    /**
     * Blocking: executes on the calling thread and then processes the response through an inline
     * RequestCallback. An IOException from execute propagates before the listener is told
     * anything, and the listener may be null.
     */
    public void refreshAWSCredentialsSync(final JobResponseListener<S3CredentialsResponse> listener) throws IOException {
        Log.i(LOG_TAG, "refreshAWSCredentialsSync() called with: listener = [" + listener + "]");

        final Call<ServerResponse<S3CredentialsResponse>> serverCall = mServerInterface.refreshAWSCredentials(new BaseRequest());
        final Response<ServerResponse<S3CredentialsResponse>> response = serverCall.execute();

        // The handler is built only after execute returns, and onResponse is called directly
        // instead of enqueuing.
        new RequestCallback<>(new AbsOnResponseListener<S3CredentialsResponse>() {
            @Override
            public void onRequestSucceed(S3CredentialsResponse result) {
                Log.i(LOG_TAG, "onRequestSucceed() called with: result = [" + result + "]");
                if (listener != null) {
                    listener.onRequestSucceed(result);
                }
            }

            @Override
            public void onRequestFailed(RequestError requestError) {
                Log.e(LOG_TAG, "onRequestFailed() called with: requestError = [" + requestError + "]");
                if (listener != null) {
                    listener.onRequestFailed(requestError);
                }
            }
        }).onResponse(serverCall, response);
    }

    /**
     * No connectivity check; the server signs urlToSign and the whole SecureLinkResponse is passed
     * to the optional listener.
     */
    public void generateSecureLinkAsync(String urlToSign, final IClientResponseListener<SecureLinkResponse> listener) {
        mServerInterface.generateSecureLink(new GenerateSecureLink(urlToSign)).enqueue(
                new RequestCallback<>(new AbsOnResponseListener<SecureLinkResponse>() {
                    @Override
                    public void onRequestSucceed(SecureLinkResponse result) {
                        Log.i(LOG_TAG, "onRequestSucceed() called with: result = [" + result + "]");
                        if (listener != null) {
                            listener.success(result);
                        }
                    }

                    @Override
                    public void onRequestFailed(RequestError requestError) {
                        Log.e(LOG_TAG, "generateSecureLinkAsync() failed! error msg: " + requestError.getMessage());
                        super.onRequestFailed(requestError);
                        if (listener != null) {
                            listener.error(requestError);
                        }
                    }
                }));
    }

    /**
     * Single callback run by logoutSync, which is also reached from onLoginSessionExpired.
     */
    public interface IOnLogoutListener {
        void onLogout();
    }
}

/*
 * Declares the user-service HTTP endpoints for Retrofit. Each method returns an unexecuted Call
 * for a path relative to the base URL given to UserRequestManager, and every reply is wrapped in
 * ServerResponse, with Void where no payload is expected. UserRequestManager either enqueues these
 * calls or runs them with execute. A Retrofit Call runs only once, so each use takes a fresh call
 * from these methods.
 */
package com.talsatra.common.communication.userServerInterface;

import com.talsatra.common.communication.baseRequests.BaseRequest;
import com.talsatra.common.communication.baseResponses.ServerResponse;
import com.talsatra.common.communication.ticketServerInterface.responses.OfflineSettings;
import com.talsatra.common.communication.userServerInterface.requests.GenerateSecureLink;
import com.talsatra.common.communication.userServerInterface.requests.SendPushRequest;
import com.talsatra.common.communication.userServerInterface.requests.SetOnlineStateRequest;
import com.talsatra.common.communication.userServerInterface.requests.VideoSettingsRequest;
import com.talsatra.common.communication.userServerInterface.responses.GetConfigurationResponse;
import com.talsatra.common.communication.userServerInterface.responses.GetGlassesTokenResponse;
import com.talsatra.common.communication.userServerInterface.responses.GetUserDataResponse;
import com.talsatra.common.communication.userServerInterface.responses.OrganizationConfigurationResponse;
import com.talsatra.common.communication.userServerInterface.responses.RenewChatTokenResponse;
import com.talsatra.common.communication.userServerInterface.responses.SecureLinkResponse;
import com.talsatra.common.entities.configuration.S3CredentialsResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface UserServerInterface {

    @POST("user/setExtraSettings")
    Call<ServerResponse<Void>> setExtraSettings(@Body GetUserDataResponse.ExtraSettings data);

    @POST("user/getGlassesToken")
    Call<ServerResponse<GetGlassesTokenResponse>> getGlassesToken(@Body BaseRequest baseRequest);

    @POST("user/getUserData")
    Call<ServerResponse<GetUserDataResponse>> getUserData(@Body BaseRequest baseRequest);

    /**
     * POST with no request body, unlike the other POST endpoints here.
     */
    @POST("user/getOrganizationConfiguration")
    Call<ServerResponse<OrganizationConfigurationResponse>> getOrganizationConfiguration();

    @POST("user/sendPush")
    Call<ServerResponse<Void>> sendPush(@Body SendPushRequest sendPushRequest);

    @POST("user/renewChatToken")
    Call<ServerResponse<RenewChatTokenResponse>> renewChatToken(@Body BaseRequest baseRequest);

    @POST("user/changeUserOfflineSettings")
    Call<ServerResponse<Void>> changeUserOfflineSettings(@Body OfflineSettings offlineSettings);

    /**
     * The Java name and the server path differ: video settings are sent to user/setCanStreamVideo.
     */
    @POST("user/setCanStreamVideo")
    Call<ServerResponse<Void>> setVideoSettings(@Body VideoSettingsRequest videoSettingsRequest);

    /**
     * The only GET endpoint, and the only one under utils/ rather than user/.
     */
    @GET("utils/getConfiguration")
    Call<ServerResponse<GetConfigurationResponse>> getConfiguration();

    @POST("user/setOnlineState")
    Call<ServerResponse<Void>> setOnlineState(@Body SetOnlineStateRequest onlineStateRequest);

    @POST("user/refreshAWSCredentials")
    Call<ServerResponse<S3CredentialsResponse>> refreshAWSCredentials(@Body BaseRequest baseBody);

    /**
     * Sent to user/signUrl; the body carries the URL to be signed.
     */
    @POST("user/signUrl")
    Call<ServerResponse<SecureLinkResponse>> generateSecureLink(@Body GenerateSecureLink generateSecureLink);

}

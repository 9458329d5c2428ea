/*
 * Declares the callbacks a controller implements to hear about events on a GSS session: state
 * changes, session readiness, host and mute changes, direct streams, participant rejection,
 * screenshots, reception requests, chats and connection status. Most callbacks take a method name
 * and a session token first, then event data, and return a boolean. gssClientSessionCommand
 * returns an Object instead, and onScreenCaptured returns nothing.
 */
package com.renvevex.libballyhooj.gss;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvevex.libballyhooj.gss.models.Chat;
import com.renvevex.libballyhooj.gss.models.ChatMessage;
import com.renvevex.libballyhooj.gss.models.GssSessionReadyInfo;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.ReceptionUser;
import com.renvevex.libballyhooj.gss.models.RejectedReason;
import com.renvevex.libballyhooj.gss.models.state.GssSessionState;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/*
Interface to call back into the controller.
 */
public interface GssClientDelegate {

    /**
     * Reports one state command applied at the given revision; gssClientStateBatchChanged reports
     * a list of commands together with a reason string.
     */
    boolean gssClientStateChanged(@NonNull String method, @NonNull String token, @NonNull String id, @NonNull GssStateCommand command, int revision);
    boolean gssClientStateBatchChanged(@NonNull String method, @NonNull String token, @NonNull String id, @NonNull ArrayList<GssStateCommand> statesList, String reason, int revision);
    boolean gssClientSessionChat(@NonNull String method, @NonNull String token, @NonNull String sessionId, @NonNull String nickname);
    /**
     * Unlike most callbacks, method and token carry no NonNull mark here, and clientId is a boxed
     * Integer, so implementations should allow null for them.
     */
    boolean gssSessionReady(String method, String token, @NonNull String sessionState, @NonNull GssSessionReadyInfo sessionInfo, String message, Integer clientId);
    /**
     * Delivers a whole GssSessionState with its revision, not a single command; the revision is a
     * nullable Integer.
     */
    boolean gssStateRefreshed(@NonNull String method, @NonNull String token, @NonNull GssSessionState sessionState, Integer revision);
    /**
     * The id is marked Nullable, so implementations must handle a call with no id.
     */
    boolean gssHostChanged(@NonNull String method, @NonNull String token, @Nullable String id);
    boolean gssParticipantMuted(@NonNull String method, @NonNull String token, @NonNull String id, @NonNull String mutedBy);
    boolean gssStreamRequested(@NonNull String method, @NonNull String sessionId, @NonNull String participantId, @NonNull String token);
    boolean gssStreamClosed(@NonNull String method, @NonNull String token, @NonNull String participantId, @NonNull String sessionId);
    /**
     * The stream payload comes as an InputStream together with a params array; streamId is a boxed
     * Integer and may be null.
     */
    boolean gssStreamMessage(@NonNull String method, @NonNull String sessionId, Integer streamId, @NonNull Object[] params, @NonNull InputStream data);
    /**
     * The rejection reason arrives as a RejectedReason value, which can be null when the numeric
     * code matches none of its constants.
     */
    boolean gssParticipantRejected(@NonNull String method, @NonNull String sessionId, String rejectedParticipantId, RejectedReason rejectedReason, String rejectedByParticipantId, String reason);

    /**
     * The final flag separates a cast screenshot from an ordinary one.
     */
    boolean gssScreenshotRequested(@NonNull String method, @NonNull String token, @NonNull String screenshotId, @NonNull String resourceId, boolean isCastScreenshot);
    boolean gssScreenshotCanceled(@NonNull String method, @NonNull String token, @NonNull String screenshotId, @NonNull String resourceId);
    boolean gssChatRemoved(String method, String sessionId, String chatId);

    /**
     * These two connection callbacks take no arguments at all, unlike the session callbacks above.
     */
    boolean onGssClientConnected();
    boolean onGssClientConnecting();

    // Client side delegate
    Object gssClientSessionCommand(@NonNull String method, @NonNull String token, @NonNull String id, @NonNull String extra, HashMap<String, Object> params);

    boolean gssScreenshotCaptured(@NonNull String method, @NonNull String token, @NonNull String screenshotId, @NonNull String mimeType, @NonNull String resourceUri, @NonNull String resourceId);

    /**
     * The reception user arrives as a full ReceptionUser object, while gssReceptionCancelled gets
     * only that user's id.
     */
    boolean gssReceptionRequested(@NonNull String method, @NonNull String token, @NonNull ReceptionUser reserveUser);

    boolean gssReceptionCancelled(@NonNull String method, @NonNull String token, @NonNull String reserveUserId);

    boolean gssChatCreated(@NonNull String method, @NonNull String token, @NonNull Chat chat);

    boolean gssChatUsersAdded(@NonNull String method, @NonNull String token, @NonNull String chatId, @NonNull String[] userIds);

    boolean gssChatUsersRemoved(@NonNull String method, @NonNull String token, @NonNull String chatId, @NonNull String[] userIds);

    boolean gssSessionVideoEnded(@NonNull String method, @NonNull String token, @NonNull String id);

    boolean gssChatMessageReceived(@NonNull String method, @NonNull String token, @NonNull String chatId, @NonNull ChatMessage chatMessage);

    /**
     * The only callback with no return value; it delivers a captured frame as an Android Bitmap.
     */
    public void onScreenCaptured(Bitmap bitmap);

    /**
     * Receives the protocol error as a plain string rather than an exception.
     */
    boolean onGssClientProtocolError(String gssClientError);

    boolean gssSessionAlertMessage(@NonNull String method, @NonNull String token, @NonNull String message, int duration);

}

/*
 * Lists the operations a client offers for a GSS session over a websocket: session join and leave,
 * commands, resources, participants, direct streams, shared state, chats, screenshots, reception,
 * captions, documents, telestration and screen sharing. Apart from stop, setGssClientDelegate and
 * closeAllStreams, every operation returns a Deferred that the caller chains callbacks onto.
 * Incoming server events go to the GssClientDelegate set here, so the delegate should be set
 * before join or before commands that trigger events.
 */
package com.renvevex.libballyhooj.gss;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvevex.libballyhooj.comm.TransmissionProgress;
import com.renvevex.libballyhooj.deferred.BasicBlock;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Public interface to class that implements the GSS websocket protocol.
 */

public interface GssClientInterface {

    void stop();
    /**
     * Sets the object that receives the server-to-client events declared in GssClientDelegate.
     */
    void setGssClientDelegate(GssClientDelegate delegate);

    /**
     * castCommand and sendCommand take the same arguments, a session id, a command id and an
     * untyped params array, and each returns a Deferred.
     */
    Deferred castCommand(@NonNull String sessionId, @NonNull String id, Object[] params);
    Deferred sendCommand(@NonNull String sessionId, @NonNull String id, Object[] params);
    /**
     * Streams an upload for a resource id that already exists; size is a byte count and the
     * progress argument is not marked NonNull.
     */
    Deferred uploadResourceWithId(@NonNull String sessionId, @NonNull String id, @NonNull InputStream data, @NonNull Integer size, TransmissionProgress transmissionProgress);
    /**
     * Takes a name, a MIME type and a size in bytes, and returns its result through a Deferred
     * rather than directly.
     */
    Deferred generateResourceId(@NonNull String sessionId, @NonNull String name, @NonNull String mimeType, @NonNull Integer sizeBytes);
    Deferred uploadResource(@NonNull String sessionId, @NonNull String id, @NonNull String type, @NonNull InputStream data);
    Deferred deleteResource(@NonNull String callId, @NonNull String resourceId);
    Deferred getResources(@NonNull String sessionId);
    Deferred getResource(@NonNull String sessionId, @NonNull String id, TransmissionProgress transmissionProgress);
    Deferred info(@NonNull String sessionId);
    /**
     * Only token, userAgent, supportedSchemas and OS are marked NonNull; mediaConfig is marked
     * Nullable, and the remaining strings carry no mark.
     */
    Deferred join(@NonNull String token,
                  @NonNull String userAgent,
                  @NonNull Integer[] supportedSchemas,
                  @NonNull String OS,
                  @Nullable Map<String,Object> mediaConfig,
                  String deviceId,
                  String version,
                  String language,
                  String schemaOriginatorId);
    Deferred leave(@NonNull String sessionId);

    Deferred participantMute(@NonNull String sessionId, @NonNull String userMuted);

    Deferred participantSetHost(@NonNull String sessionId, @NonNull String userNew);

    /**
     * setCoHost is a boxed Boolean, so callers may pass null.
     */
    Deferred participantSetCoHost(@NonNull String sessionId, @NonNull String participantId, Boolean setCoHost);
    Deferred participantRemove(@NonNull String sessionId, @NonNull String participantId);

    Deferred participantEndCall(@NonNull String sessionId);

    Deferred requestDirectStream(@NonNull String sessionId, @NonNull String participantId);
    /**
     * Sends raw stream data with an explicit size, as uploadResourceWithId does.
     */
    Deferred sendDirectStream(@NonNull String sessionId, @NonNull String streamId, Object[] params, @NonNull InputStream data, @NonNull Integer size);

    Deferred joinDirectStream(@NonNull String sessionId, @NonNull String id);
    Deferred leaveDirectStream(@NonNull String sessionId, @NonNull String id);

    Deferred getState(@NonNull String sessionId);

    /**
     * These two use the JetBrains NotNull mark for the command arguments instead of the androidx
     * NonNull mark used elsewhere.
     */
    Deferred updateState(@NonNull String sessionId, @NotNull GssStateCommand stateCommand);
    Deferred updateBatchState(@NonNull String sessionId, @NotNull List<GssStateCommand> stateCommands);

    /**
     * Starts a Deferred chain from a caller-supplied BasicBlock rather than from a protocol call.
     */
    Deferred runBlock(BasicBlock firstDeferredBlock);

    Deferred getSessionHostId(@NonNull String sessionId);

    Deferred getSessionOrganizerId(@NonNull String sessionId);

    /**
     * Returns a Deferred built from an exception, giving callers a Deferred chain that starts with
     * a failure.
     */
    Deferred raiseError(Exception exception);

    Deferred getChats(@NonNull String sessionId);

    Deferred createChat(@NonNull String sessionId, @NotNull List<String> users, String name);

    Deferred sendChat(@NonNull String sessionId, String users, @NotNull String message);

    Deferred getRecordingSettings(@NonNull String sessionId);

    Deferred setRecordingSettings(@NonNull String sessionId, @NotNull Boolean enable);

    Deferred sendVideoStreamId(@NonNull String sessionId, @NonNull String streamId);

    /**
     * Returns nothing, so the caller cannot wait on or check the outcome of closing the streams.
     */
    void closeAllStreams();

    Deferred screenshotCancel(@NonNull String sessionId, @NonNull String error);

    Deferred screenshotCapture(@NonNull String sessionId, @NonNull String userId, @NonNull String error, @NonNull String resourceId);

    Deferred screenshotRequest(@NonNull String sessionId);

    /**
     * None of the reception calls mark their arguments NonNull.
     */
    Deferred receptionList(String sessionId);

    Deferred receptionReject(String sessionId, String receptionUserId);

    Deferred receptionAccept(String callId, String receptionUserId);

    Deferred receptionJoin(String sessionId, String userId, String deviceId);

    Deferred checkPendingCall(@NonNull String callId);

    Deferred captionsSetLanguage(@NonNull String sessionId, String language);

    Deferred captionsGetSupportedLanguages(@NonNull String sessionId);

    /**
     * Page numbers are boxed Integer values and may be null.
     */
    Deferred documentPageReady(@NonNull String sessionId, String id, Integer pageNumber);

    Deferred documentUploadPage(@NonNull String sessionId, String id, Integer pageNumber, @NonNull InputStream data);

    Deferred documentSetNavigationMode(@NonNull String sessionId, @NonNull String type);

    /**
     * Takes a resource id and an Integer type, not a session id as most other calls do.
     */
    Deferred documentEnter(@NonNull String resourceId, Integer type);

    Deferred documentExit(@NonNull String sessionId, String id);

    Deferred documentUpdatePageWithId(@NonNull String sessionId, @NonNull String id, @NonNull String response, Integer pageNumber);

    Deferred telestrationClearAll(@NonNull String sessionId);

    Deferred telestrationUndo(@NonNull String sessionId);

    Deferred documentSetMarkupMode(@NonNull String sessionId, @NonNull String id, Integer mode);

    Deferred backToLastLiveSource(@NonNull String sessionId);
    Deferred screenSharingStart(@NonNull String sessionId);
    Deferred screenSharingStop(@NonNull String sessionId);
    /**
     * Authenticates with a token; displayName and phone carry no NonNull mark.
     */
    Deferred authenticate(@NonNull String token, String displayName, String phone);
}

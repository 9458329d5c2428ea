/*
 * Stands in for a working client on both client interfaces: it sends no requests and makes nearly
 * every call fail. Most methods that return a Deferred ignore their arguments and return
 * timeout(). That deferred fails with IllegalStateException("Client is null") about DELAY
 * milliseconds later, once the shared Timer attaches an errback and then releases a pool thread
 * that was parked on a latch. raiseError fails at once on the pool, and runBlock routes through it
 * without running its block. The caption, screenshot and createChat methods return null instead of
 * a deferred, and the setters, stop and closeAllStreams do nothing. Callers share one instance
 * through getInstance.
 */
package com.renvevex.libballyhooj.client;

import com.renvevex.libballyhooj.client.models.ContactRequestAction;
import com.renvevex.libballyhooj.client.models.LinkType;
import com.renvevex.libballyhooj.client.models.requests.AddProcedureToWorkboxRequest;
import com.renvevex.libballyhooj.client.models.requests.UpdateProcedureStateRequest;
import com.renvevex.libballyhooj.client.models.requests.WorkboxGuestInviteInfo;
import com.renvevex.libballyhooj.comm.TransmissionProgress;
import com.renvevex.libballyhooj.deferred.BasicBlock;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.deferred.FnCommand;
import com.renvevex.libballyhooj.gss.GssClientDelegate;
import com.renvevex.libballyhooj.gss.GssClientInterface;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * No method reads its parameters. The only state is the timer, the pool and fnCommand, and every
 * call on the shared instance uses the same three, so pending timeouts from unrelated callers
 * share one timer thread and one pool.
 */
public class NullClient implements GssClientInterface, GaldrClientInterface {
    /**
     * Milliseconds from a timeout() call to the failure of its deferred, passed to Timer.schedule.
     * A call made at t = 0 has its errback attached and its block released at about t = 3000 ms,
     * or later if the single timer thread is still busy with earlier tasks.
     */
    private static final long DELAY = 3000;
    /**
     * Set by getInstance on its first call and then reused. The private constructor makes
     * getInstance the only way to obtain an instance.
     */
    private static NullClient sInstance;
    /**
     * One java.util.Timer, so one background thread runs every scheduled task in turn. The
     * no-argument constructor makes that thread a non-daemon thread, and nothing in this class
     * cancels it.
     */
    private Timer timer = new Timer();
    /**
     * Cached pool: threads are made on demand and reused when idle. Only fnCommand uses it,
     * through raiseError, runBlock and timeout.
     */
    ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * Runs BasicBlocks on executorService and returns their Deferreds. timeout and raiseError rely
     * on the exception thrown inside a block to fail the deferred that execute returned.
     */
    FnCommand fnCommand = new FnCommand(executorService);

    /**
     * Private, so instances come only from getInstance. The object's fields (timer, pool,
     * fnCommand) are built by their initializers when this runs.
     */
    private NullClient() {
    }

    /**
     * Builds the instance on the first call and returns the stored one on every later call.
     * Building it also starts the timer thread held in the timer field.
     */
    public static NullClient getInstance() {
        if (sInstance == null) {
            sInstance = new NullClient();
        }
        return sInstance;
    }

    /**
     * Returns a deferred that gets an errback attached after DELAY milliseconds.
     */
    private Deferred timeout() {
        // A count of one keeps the pooled block parked in await until the timer task counts it
        // down. So the deferred cannot fail before its errback has been attached.
        final CountDownLatch latch = new CountDownLatch(1);
        // The block holds a pool thread for the whole delay. With a cached pool, calls that are
        // pending at the same time each hold their own thread: ten calls within three seconds hold
        // ten parked threads until their tasks fire.
        final Deferred deferred = fnCommand.execute(new BasicBlock() {
            @Override
            public Object run() throws Exception {
                // If the pool thread is interrupted while waiting, await throws
                // InterruptedException. That exception then becomes the block's failure in place
                // of the IllegalStateException below.
                latch.await();
                // Reached only after countDown. By this point the timer task has already added the
                // errback.
                throw new IllegalStateException("Client is null");
            }
        });
        // A one-shot task, scheduled DELAY ms from now on the shared timer thread, and scheduled
        // separately for each call. It is never rescheduled or cancelled.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread, not the caller's. It attaches the errback here and then
                // releases the pooled block, which fails the deferred.
                deferred.addErrback(new Errback() {
                    @Override
                    public Object eb(Throwable err) throws Exception {
                        // Ignores err and throws a new IllegalStateException carrying the same
                        // message as the block's.
                        throw new IllegalStateException("Client is null");
                    }
                });
                // Must come after addErrback. Counting down first would let the pooled block
                // throw, and so fail the deferred, before the errback exists.
                latch.countDown();
            }
        }, DELAY);
        // Returned at once while the block is still parked, so nothing has failed yet when the
        // caller receives it.
        return deferred;
    }

    /**
     * Has no effect: the timer thread and the cached pool made with the instance keep running
     * after stop, and later calls still schedule timeouts.
     */
    @Override
    public void stop() {

    }

    /**
     * Returns null rather than a Deferred, so a caller that chains callbacks onto the result
     * without a null check gets a NullPointerException. captionsSetLanguage, createChat and the
     * three screenshot methods behave the same way.
     */
    @Override
    public Deferred captionsGetSupportedLanguages(final String token) {
        return null;
    }

    @Override
    public Deferred captionsSetLanguage(final String token, final String language) {
        return null;
    }

    /**
     * This class opens no streams, so there is nothing here to close.
     */
    @Override
    public void closeAllStreams() {

    }

    /**
     * Neither users nor message is read. Unlike the delayed-failure methods, the caller gets no
     * deferred to wait on, only null.
     */
    @Override
    public Deferred createChat(final String token, final List<String> users, final String message) {
        return null;
    }

    @Override
    public Deferred screenshotCancel(final String token, final String id) {
        return null;
    }

    /**
     * quality, type and id are unused, and the result is null, as for screenshotRequest and
     * screenshotCancel.
     */
    @Override
    public Deferred screenshotCapture(final String token, final String quality, final String type, final String id) {
        return null;
    }

    @Override
    public Deferred screenshotRequest(final String token) {
        return null;
    }

    /**
     * The delegate is not stored, so it never receives a callback from this class.
     */
    @Override
    public void setDelegate(final GaldrClientDelegate galdrClientDelegate) {

    }

    /**
     * Discarded in the same way; no GSS delegate is ever notified.
     */
    @Override
    public void setGssClientDelegate(final GssClientDelegate gssClientDelegate) {

    }

    /**
     * The id is not kept, and no later call reads one.
     */
    @Override
    public void setUserId(final Serializable userId) {

    }

    /**
     * Like every remaining method except raiseError and runBlock, ignores its arguments and
     * returns the delayed failure from timeout(). A caller waiting to authenticate sees an error
     * about three seconds after the call.
     */
    @Override
    public Deferred authenticate(String token, String link, String password) {
        return timeout();
    }

    /**
     * None of the nine parameters is checked, not even for null. A null endpoints array gives the
     * same delayed failure as a full one.
     */
    @Override
    public Deferred join(
            String vendorToken,
            String userToken,
            Integer[] endpoints, String ignored1,
            Map<String, Object> ignored2,
            String ignored3,
            String sessionToken,
            String ignored4,
            String ignored5) {
        return timeout();
    }

    @Override
    public Deferred leave(String token) {
        return timeout();
    }

    @Override
    public Deferred info(String token) {
        return timeout();
    }

    @Override
    public Deferred updateState(String token, GssStateCommand update) {
        return timeout();
    }

    @Override
    public Deferred updateBatchState(String token, List<GssStateCommand> updates) {
        return timeout();
    }

    @Override
    public Deferred getState(String token) {
        return timeout();
    }

    @Override
    public Deferred sendVideoStreamId(String token, String videoStreamId) {
        return timeout();
    }

    @Override
    public Deferred sendCommand(String token, String command, Object[] args) {
        return timeout();
    }

    @Override
    public Deferred castCommand(String token, String command, Object[] args) {
        return timeout();
    }

    @Override
    public Deferred requestDirectStream(String token, String command) {
        return timeout();
    }

    @Override
    public Deferred joinDirectStream(String token, String idAndStreamName) {
        return timeout();
    }

    @Override
    public Deferred leaveDirectStream(String token, String id) {
        return timeout();
    }

    /**
     * The InputStream is neither read nor closed. The caller keeps ownership of it and must close
     * it, and expectedLength is not compared with anything.
     */
    @Override
    public Deferred sendDirectStream(String token, String id, Object[] args, InputStream data, Integer expectedLength) {
        return timeout();
    }

    /**
     * inputStream is left unread and open, and fileName and contentType are ignored.
     */
    @Override
    public Deferred uploadResource(String token, String fileName, String contentType, InputStream inputStream) {
        return timeout();
    }

    @Override
    public Deferred getResources(String token) {
        return timeout();
    }

    /**
     * The progress listener is never called, because no transfer takes place.
     */
    @Override
    public Deferred getResource(String token, String resourceId, TransmissionProgress progress) {
        return timeout();
    }

    /**
     * No id is produced; the deferred only fails, so nothing can be passed on to
     * uploadResourceWithId.
     */
    @Override
    public Deferred generateResourceId(String token, String filename, String contentType, Integer expectedSize) {
        return timeout();
    }

    /**
     * Neither data nor progress is touched. The stream stays open and expectedSize is not checked.
     */
    @Override
    public Deferred uploadResourceWithId(String token, String resourceId, InputStream data, Integer expectedSize, TransmissionProgress progress) {
        return timeout();
    }

    @Override
    public Deferred screenSharingStart(String token) {
        return timeout();
    }

    @Override
    public Deferred screenSharingStop(String token) {
        return timeout();
    }

    @Override
    public Deferred backToLastLiveSource(String token) {
        return timeout();
    }

    @Override
    public Deferred checkPendingCall(String token) {
        return timeout();
    }

    @Override
    public Deferred receptionJoin(String token, String displayName, String identity) {
        return timeout();
    }

    @Override
    public Deferred receptionAccept(String token, String pin) {
        return timeout();
    }

    @Override
    public Deferred receptionReject(String token, String pin) {
        return timeout();
    }

    @Override
    public Deferred receptionList(String token) {
        return timeout();
    }

    @Override
    public Deferred documentEnter(String token, Integer streams) {
        return timeout();
    }

    /**
     * The page stream stays unread and open, and pageNumber can be any value, including null.
     */
    @Override
    public Deferred documentUploadPage(String token, String resourceId, Integer pageNumber, InputStream data) {
        return timeout();
    }

    @Override
    public Deferred documentSetMarkupMode(String token, String fileName, Integer markupMode) {
        return timeout();
    }

    @Override
    public Deferred documentSetNavigationMode(String token, String navigateToMode) {
        return timeout();
    }

    @Override
    public Deferred documentPageReady(String token, String acceptLanguageHeader, Integer referer) {
        return timeout();
    }

    @Override
    public Deferred documentExit(String token, String acceptLanguageHeader) {
        return timeout();
    }

    @Override
    public Deferred telestrationUndo(String token) {
        return timeout();
    }

    @Override
    public Deferred telestrationClearAll(String token) {
        return timeout();
    }

    @Override
    public Deferred getRecordingSettings(String token) {
        return timeout();
    }

    @Override
    public Deferred setRecordingSettings(String token, Boolean isEnabled) {
        return timeout();
    }

    /**
     * Fails immediately rather than after DELAY. The block throws the given exception as soon as a
     * pool thread runs it, with no latch or timer involved.
     */
    @Override
    public Deferred raiseError(final Exception exception) {
        // The anonymous block captures the exception. If exception is null, the throw statement
        // raises a NullPointerException instead.
        return fnCommand.execute(new BasicBlock() {
            @Override
            public Object run() throws Exception {
                throw exception;
            }
        });
    }

    /**
     * The block passed in is never run. The caller gets a deferred that fails at once with
     * IllegalStateException("Client is null"), without the three-second wait that timeout() adds.
     */
    @Override
    public Deferred runBlock(BasicBlock basicBlock) {
        return raiseError(new IllegalStateException("Client is null"));
    }

    /**
     * No token is ever returned, because the deferred only fails after the delay.
     */
    @Override
    public Deferred anonymousAuthenticate(final String call, final String link) {
        return timeout();
    }

    @Override
    public Deferred userAuthenticate(final String vendorToken, final String username, final String hashedPassword) {
        return timeout();
    }

    @Override
    public Deferred userCancelUnavailable(final String authToken) {
        return timeout();
    }

    @Override
    public Deferred userRefreshToken(final String authToken, final String refreshToken) {
        return timeout();
    }

    @Override
    public Deferred instantUserAuthenticate(final String vendorToken, final String userToken) {
        return timeout();
    }

    @Override
    public Deferred userExchangeToken(final String authToken, final String meetingRoomToken) {
        return timeout();
    }

    /**
     * Takes no arguments and still waits DELAY before failing, so the wait does not depend on any
     * input.
     */
    @Override
    public Deferred userPasswordPolicy() {
        return timeout();
    }

    @Override
    public Deferred userGetPersonalRoomUrl(final String authToken) {
        return timeout();
    }

    @Override
    public Deferred userGetInfo(final String authToken) {
        return timeout();
    }

    @Override
    public Deferred userGetLanguages(final String authToken) {
        return timeout();
    }

    @Override
    public Deferred userGetWorkspaces(final String authToken) {
        return timeout();
    }

    /**
     * The avatar bytes are ignored and not kept.
     */
    @Override
    public Deferred userSetAvatar(final String authToken, final byte[] ignored) {
        return timeout();
    }

    @Override
    public Deferred userSetEmail(final String authToken, final String email) {
        return timeout();
    }

    @Override
    public Deferred userSetLanguage(final String authToken, final String languageCode) {
        return timeout();
    }

    @Override
    public Deferred userSetLocation(final String authToken, final String location) {
        return timeout();
    }

    @Override
    public Deferred userSetName(final String authToken, final String name) {
        return timeout();
    }

    @Override
    public Deferred userSetOnCall(final String authToken, final boolean onCall) {
        return timeout();
    }

    @Override
    public Deferred userSetPassword(final String authToken, final String oldHashedPassword, final String newHashedPassword) {
        return timeout();
    }

    @Override
    public Deferred userSetPhone(final String authToken, final String phoneNumber) {
        return timeout();
    }

    @Override
    public Deferred userSetTitle(final String authToken, final String title) {
        return timeout();
    }

    /**
     * time and comment are not range-checked; a null or negative time gives the same result.
     */
    @Override
    public Deferred userSetUnavailable(final String authToken, final Integer time, final String comment) {
        return timeout();
    }

    @Override
    public Deferred userSetUsername(final String authToken, final String username) {
        return timeout();
    }

    @Override
    public Deferred userSetStatus(final String authToken, final String status) {
        return timeout();
    }

    @Override
    public Deferred userResetPassword(final String email) {
        return timeout();
    }

    @Override
    public Deferred userResendConfirmation(final String email) {
        return timeout();
    }

    @Override
    public Deferred userGetEnterprises(final String authToken) {
        return timeout();
    }

    /**
     * offset and receivedCount are not validated; negative or zero values still give the delayed
     * failure.
     */
    @Override
    public Deferred userGetOnCallGroups(final String authToken, final String pattern, final int offset, final int receivedCount) {
        return timeout();
    }

    /**
     * enterpriseId is unused, so every id gives the same delayed error.
     */
    @Override
    public Deferred userGetBranding(final int enterpriseId) {
        return timeout();
    }

    @Override
    public Deferred userGetContact(final String authToken, final int contactId) {
        return timeout();
    }

    @Override
    public Deferred userGetContacts(final String authToken, final String pattern, final int offset, final int receivedCount) {
        return timeout();
    }

    @Override
    public Deferred userSearchAllContacts(final String authToken, final String pattern, final int offset, final int receivedCount) {
        return timeout();
    }

    @Override
    public Deferred userSearchFavorites(final String authToken, final String pattern, final int offset, final int receivedCount) {
        return timeout();
    }

    @Override
    public Deferred userSearchOnCallGroupFavorites(final String authToken, final String pattern, final int offset, final int receivedCount) {
        return timeout();
    }

    @Override
    public Deferred userGetPermissions(final String authToken) {
        return timeout();
    }

    @Override
    public Deferred contactRequestCreate(final String authToken, final String targetUserId, final String message) {
        return timeout();
    }

    @Override
    public Deferred contactRequestGetIncoming(final String authToken) {
        return timeout();
    }

    @Override
    public Deferred contactRequestGetOutgoing(final String authToken) {
        return timeout();
    }

    /**
     * action is not inspected, so any ContactRequestAction value, or null, fails the same way.
     */
    @Override
    public Deferred contactRequestUpdate(final String authToken, final Serializable requestId, final ContactRequestAction action) {
        return timeout();
    }

    @Override
    public Deferred contactSendInvite(final String authToken, final int contactId) {
        return timeout();
    }

    @Override
    public Deferred disclaimerAccept(final String authToken, final boolean isAccepted) {
        return timeout();
    }

    @Override
    public Deferred disclaimerAcceptForMeetingRoom(final String hashedMeetingRoomUrl, final String authToken, final boolean isAccepted) {
        return timeout();
    }

    @Override
    public Deferred disclaimerGet(final String authToken) {
        return timeout();
    }

    @Override
    public Deferred disclaimerGetForMeetingRoom(final String hashedMeetingRoomUrl, final String authToken) {
        return timeout();
    }

    @Override
    public Deferred searchUser(final String authToken, final String query, final int receivedContactsCount) {
        return timeout();
    }

    /**
     * The list is neither read nor changed, so the caller's hashed emails stay as they were.
     */
    @Override
    public Deferred recommendSyncAddressbook(final String token, final ArrayList<String> hashedContactEmails) {
        return timeout();
    }

    @Override
    public Deferred contactDelete(final String authToken, final Serializable targetContactId) {
        return timeout();
    }

    @Override
    public Deferred contactFavorite(final String authToken, final Serializable targetContactId, final boolean favorite) {
        return timeout();
    }

    @Override
    public Deferred contactTag(final String authToken, final Serializable targetContactId, final String tag) {
        return timeout();
    }

    @Override
    public Deferred contactUntag(final String authToken, final Serializable targetContactId, final String tag) {
        return timeout();
    }

    @Override
    public Deferred groupFavorite(final String authToken, final Serializable targetGroupId, boolean favorite) {
        return timeout();
    }

    @Override
    public Deferred enterpriseGetInfo(final String authToken, final String enterpriseId) {
        return timeout();
    }

    @Override
    public Deferred enterprisePasswordPolicy(final String authToken) {
        return timeout();
    }

    @Override
    public Deferred enterpriseSearchUsers(final String authToken, final String enterpriseId, final String name, final int offset, final int receivedUsersCount) {
        return timeout();
    }

    @Override
    public Deferred enterpriseGetContacts(final String authToken, final String enterpriseId, final int offset, final int receivedUsersCount) {
        return timeout();
    }

    @Override
    public Deferred enterpriseGetUsers(final String authToken) {
        return timeout();
    }

    @Override
    public Deferred enterpriseGetCallTags(final String authToken) {
        return timeout();
    }

    @Override
    public Deferred deviceSetState(final String authToken) {
        return timeout();
    }

    @Override
    public Deferred deviceDeletePushId(final String authToken, final String tokenToDelete) {
        return timeout();
    }

    @Override
    public Deferred deviceSetPushId(final String authToken, final String newPushId, final String deviceId) {
        return timeout();
    }

    /**
     * Even this call, which takes no arguments, fails after the delay, so a ping sent through this
     * client never succeeds.
     */
    @Override
    public Deferred connPing() {
        return timeout();
    }

    @Override
    public Deferred connRegister(String token, String deviceId) {
        return timeout();
    }

    @Override
    public Deferred connUnregister(String token, String deviceId) {
        return timeout();
    }

    /**
     * The map is not read, and analytics passed here are dropped.
     */
    @Override
    public Deferred diagnosticAnalytics(String token, HashMap<String, Object> analytics) {
        return timeout();
    }

    /**
     * The data array is dropped and no upload is attempted.
     */
    @Override
    public Deferred diagnosticUploadLogFile(String token, String filename, String mimeType, byte[] data) {
        return timeout();
    }

    @Override
    public Deferred callAddComment(final String token, final String userId, final String message) {
        return timeout();
    }

    @Override
    public Deferred callAddTags(final String token, final String userId, final String[] tags) {
        return timeout();
    }

    @Override
    public Deferred callGetComments(final String token, final String userId) {
        return timeout();
    }

    @Override
    public Deferred callGetSurvey(final String token, final String userId) {
        return timeout();
    }

    @Override
    public Deferred callSetTags(final String token, final String userId, final String[] tags) {
        return timeout();
    }

    @Override
    public Deferred callGetTags(final String token, final String userId) {
        return timeout();
    }

    @Override
    public Deferred callSetRating(final String token, final String userId, final int value) {
        return timeout();
    }

    /**
     * The attachment bytes and time are unused; an empty or null array makes no difference.
     */
    @Override
    public Deferred callAddAttachment(
            final String authToken,
            final String reason,
            final String id,
            final String mimeType,
            final String recipient,
            final int time,
            final byte[] attachment) {
        return timeout();
    }

    @Override
    public Deferred applianceGeneratePin(final String authToken) {
        return timeout();
    }

    @Override
    public Deferred applianceCheckRegistration(final String identificationToken) {
        return timeout();
    }

    /**
     * No session is created; userIds may be null or empty.
     */
    @Override
    public Deferred sessionCreate(final String authToken, final String[] userIds) {
        return timeout();
    }

    @Override
    public Deferred sessionCreateWithContact(final String authToken, final int contactId) {
        return timeout();
    }

    @Override
    public Deferred sessionCreateWithContacts(final String authToken, final Integer[] contactIds) {
        return timeout();
    }

    @Override
    public Deferred sessionGetRecent(final String authToken) {
        return timeout();
    }

    @Override
    public Deferred sessionGetRecentCalls(final String authToken) {
        return timeout();
    }

    @Override
    public Deferred sessionGetRecentChats(final String authToken, final Integer count) {
        return timeout();
    }

    @Override
    public Deferred sessionGetResource(final String authToken, final String url) {
        return timeout();
    }

    @Override
    public Deferred sessionGetUnreadMessageCount(final String authToken, final Integer conversationId) {
        return timeout();
    }

    @Override
    public Deferred sessionReplyToMessage(final String authToken, final String conversationId, final String message) {
        return timeout();
    }

    @Override
    public Deferred sessionSearchMessages(final String authToken, final String text, final Integer offset, final Integer limit) {
        return timeout();
    }

    @Override
    public Deferred sessionGetById(final String authToken, final String conversationId) {
        return timeout();
    }

    @Override
    public Deferred sessionGeneratePin(final String authToken) {
        return timeout();
    }

    @Override
    public Deferred sessionClearPin(final String authToken) {
        return timeout();
    }

    @Override
    public Deferred sessionGetWithUsers(final String authToken, final String[] userIds) {
        return timeout();
    }

    @Override
    public Deferred sessionAddUser(final String authToken, final String conversationId) {
        return timeout();
    }

    @Override
    public Deferred sessionLeave(final String authToken) {
        return timeout();
    }

    @Override
    public Deferred sessionVideoInviteWithContact(final String authToken, final String conversationId, final String message, final int contactId) {
        return timeout();
    }

    @Override
    public Deferred sessionSendVideoRequest(final String authToken) {
        return timeout();
    }

    @Override
    public Deferred sessionSetMessageFlag(final String authToken, final String messageId, final Boolean flag) {
        return timeout();
    }

    @Override
    public Deferred sessionBatchSetMessageFlag(final String authToken, final String conversationId, final String messages, final Boolean flag) {
        return timeout();
    }

    /**
     * This stream is also left unread and open for the caller to close.
     */
    @Override
    public Deferred sessionUploadResource(final String authToken, final String userId, final InputStream inputStream) {
        return timeout();
    }

    @Override
    public Deferred sessionAcceptVideoRequest(final String authToken, final String userId) {
        return timeout();
    }

    @Override
    public Deferred sessionDeclineVideoRequest(final String authToken, final String userId, final int delay, final String message) {
        return timeout();
    }

    @Override
    public Deferred sessionDeleteChat(final String authToken, final String conversationId) {
        return timeout();
    }

    @Override
    public Deferred sessionCancelVideoRequest(final String authToken, final String session) {
        return timeout();
    }

    @Override
    public Deferred sessionGetGssSessionAuth(final String authToken) {
        return timeout();
    }

    @Override
    public Deferred sessionGetPersonalRoomFor(final String authToken, final String sessionId) {
        return timeout();
    }

    @Override
    public Deferred sessionSendThirdPartyInvite(final String authToken, final String roomUrl, final String receiverName, final String receiverEmail, final String message, final String type) {
        return timeout();
    }

    @Override
    public Deferred sessionGetHelp(final String authToken, final int messagesCount, final int filesCount) {
        return timeout();
    }

    @Override
    public Deferred sessionGetMessage(String token, String id) {
        return timeout();
    }

    @Override
    public Deferred sessionGetMessageHistoryByDirection(String token, String begin, String end) {
        return timeout();
    }

    @Override
    public Deferred sessionGetMessageRecentHistory(String token) {
        return timeout();
    }

    @Override
    public Deferred sessionSendGroupInvite(String token, String id, int delay, int maxInvites) {
        return timeout();
    }

    @Override
    public Deferred sessionSendMessage(final String authToken, final String message) {
        return timeout();
    }

    @Override
    public Deferred linkCreate(final String authToken, final LinkType linkType, final String permanent) {
        return timeout();
    }

    @Override
    public Deferred getSessionHostId(String token) {
        return timeout();
    }

    @Override
    public Deferred getSessionOrganizerId(String token) {
        return timeout();
    }

    @Override
    public Deferred participantMute(String token, String id) {
        return timeout();
    }

    @Override
    public Deferred participantSetCoHost(String token, String id, Boolean mute) {
        return timeout();
    }

    @Override
    public Deferred participantSetHost(String token, String id) {
        return timeout();
    }

    @Override
    public Deferred participantRemove(String token, String id) {
        return timeout();
    }

    @Override
    public Deferred participantEndCall(String token) {
        return timeout();
    }

    @Override
    public Deferred deleteResource(final String authToken, final String url) {
        return timeout();
    }

    @Override
    public Deferred documentUpdatePageWithId(final String authToken, final String token, final String pageTitle, final Integer orderNum) {
        return timeout();
    }

    @Override
    public Deferred linkGetInfo(final String authToken, final String token) {
        return timeout();
    }

    @Override
    public Deferred linkSend(final String authToken, final String fullName, final String email, final String phoneNumber, final String message, final String messageType, final String reason) {
        return timeout();
    }

    @Override
    public Deferred getLinkDataCenter(String token) {
        return timeout();
    }

    @Override
    public Deferred workspaceSwitch(String authToken, int workspaceId) {
        return timeout();
    }

    /**
     * nextPageToken is ignored, so no page is returned and there is no token to continue from.
     */
    @Override
    public Deferred getWorkboxListPaginated(String authToken, int maxResults, Object nextPageToken) {
        return timeout();
    }

    @Override
    public Deferred createWorkbox(String authToken, Integer[] id, String message) {
        return timeout();
    }

    @Override
    public Deferred getWorkboxById(String authToken, int workboxId) {
        return timeout();
    }

    @Override
    public Deferred getWorkboxByToken(String authToken) {
        return timeout();
    }

    @Override
    public Deferred getWorkboxByCallId(String authToken, String callId) {
        return timeout();
    }

    @Override
    public Deferred closeWorkbox(String authToken) {
        return timeout();
    }

    @Override
    public Deferred workboxCreateSession(String authToken) {
        return timeout();
    }

    @Override
    public Deferred reopenWorkbox(String authToken) {
        return timeout();
    }

    @Override
    public Deferred setWorkboxTitle(String authToken, String name) {
        return timeout();
    }

    @Override
    public Deferred removeWorkboxParticipant(String authToken, int userId) {
        return timeout();
    }

    @Override
    public Deferred addWorkboxParticipant(String authToken, int userid) {
        return timeout();
    }

    @Override
    public Deferred updateWorkboxCustomFields(String authToken, List<Map<String, Object>> customFields) {
        return timeout();
    }

    /**
     * forceSend and every other argument have no effect. The message is not sent, and the deferred
     * fails like the others.
     */
    @Override
    public Deferred sendWorkboxMessage(
            String authToken,
            String clientMsgId,
            String message,
            String flag,
            Date timestamp,
            int order,
            String payload,
            boolean forceSend) {
        return timeout();
    }

    @Override
    public Deferred getWorkboxMessageById(String authToken, int msgId) {
        return timeout();
    }

    @Override
    public Deferred getWorkboxMessageRecentHistory(String authToken, int length) {
        return timeout();
    }

    @Override
    public Deferred getWorkboxMessageHistoryByDirection(String authToken, int msgId, String order, int length) {
        return timeout();
    }

    @Override
    public Deferred setWorkboxLastReadMessage(String authToken, int msgId) {
        return timeout();
    }

    @Override
    public Deferred editWorkboxMessage(String authToken, int msgId, String body) {
        return timeout();
    }

    @Override
    public Deferred getWorkboxMessagesPaginated(String authToken, int limit, Object nextPageToken) {
        return timeout();
    }

    @Override
    public Deferred getWorkboxMessageUpdateSince(String authToken, Date timestamp, int chatId) {
        return timeout();
    }

    @Override
    public Deferred deleteWorkboxMessage(String authToken, int msgId) {
        return timeout();
    }

    /**
     * args is not read, so passing null still gives the delayed failure and no
     * NullPointerException.
     */
    @Override
    public Deferred addProcedureToWorkbox(AddProcedureToWorkboxRequest args) {
        return timeout();
    }

    @Override
    public Deferred updateProcedureState(UpdateProcedureStateRequest args) {
        return timeout();
    }

    @Override
    public Deferred inviteWorkboxGuest(String authToken, WorkboxGuestInviteInfo info) {
        return timeout();
    }

    @Override
    public Deferred removeWorkboxGuest(String authToken, String guestToken) {
        return timeout();
    }

    @Override
    public Deferred resendWorkboxGuestInvite(String authToken, String guestToken, String inviteToken) {
        return timeout();
    }

    /**
     * The token is ignored, so no workbox is looked up from the link.
     */
    @Override
    public Deferred getWorkboxFromInviteLink(String authToken, String okHttpToken) {
        return timeout();
    }

    @Override
    public Deferred getWorkboxActiveCall(String authToken) {
        return timeout();
    }

    @Override
    public Deferred getWorkboxesInfo(String authToken) {
        return timeout();
    }

    @Override
    public Deferred getChats(String authToken) {
        return timeout();
    }

    /**
     * The last delayed failure. Like each call above, it schedules its own timer task and parks
     * one pool thread for DELAY ms.
     */
    @Override
    public Deferred sendChat(final String authToken, final String ballyhoojId, final String message) {
        return timeout();
    }
}

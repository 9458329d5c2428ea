/*
 * Exposes one entry point that turns calls on the galdr client, reached through hlGaldrClient,
 * into jdeferred promises for login, disclaimers, contacts, sessions, call metadata and workboxes,
 * and that starts, accepts and ends video calls. Most methods make one client call and wrap its
 * Deferred with the private toPromise helper. That helper resolves with the untyped result cast to
 * the promise's type, or rejects with the same Throwable. A few methods instead refresh client
 * state first and then resolve with a field read from the client. Call state is shared with
 * HLClientBase through deferredObject, videoManager, hlCall, callContext and inCallService.
 * setConfig must come before start, and stopCurrentCall only has something to end after a
 * startCall.
 */
package com.renvevex.lime.hlsdk.client

import android.content.Context

import androidx.lifecycle.LiveData

import com.renvevex.libballyhooj.client.models.BriefContact
import com.renvevex.libballyhooj.client.models.CallComment
import com.renvevex.libballyhooj.client.models.ContactRequest
import com.renvevex.libballyhooj.client.models.ContactRequestAction
import com.renvevex.libballyhooj.client.models.Disclaimer
import com.renvevex.libballyhooj.client.models.Enterprise
import com.renvevex.libballyhooj.client.models.GaldrSession
import com.renvevex.libballyhooj.client.models.HLLink
import com.renvevex.libballyhooj.client.models.LinkDataCenter
import com.renvevex.libballyhooj.client.models.LinkType
import com.renvevex.libballyhooj.client.models.OneTimeUseLinkInviteResult
import com.renvevex.libballyhooj.client.models.PaginatedResult
import com.renvevex.libballyhooj.client.models.PasswordPolicy
import com.renvevex.libballyhooj.client.models.PinResponse
import com.renvevex.libballyhooj.client.models.RecentCall
import com.renvevex.libballyhooj.client.models.ResourceInfo
import com.renvevex.libballyhooj.client.models.SessionChat
import com.renvevex.libballyhooj.client.models.SessionMessage
import com.renvevex.libballyhooj.client.models.User
import com.renvevex.libballyhooj.client.models.Workspace
import com.renvevex.libballyhooj.client.models.requests.AddProcedureToWorkboxRequest
import com.renvevex.libballyhooj.client.models.requests.UpdateProcedureStateRequest
import com.renvevex.libballyhooj.client.models.requests.WorkboxGuestInviteInfo
import com.renvevex.libballyhooj.deferred.BasicBlock
import com.renvevex.libballyhooj.deferred.Callback
import com.renvevex.libballyhooj.deferred.Deferred
import com.renvevex.libballyhooj.deferred.Errback
import com.renvevex.libballyhooj.model.Callable
import com.renvevex.lime.hlsdk.client.model.HLAbstractCall
import com.renvevex.lime.hlsdk.client.model.HLAuthenticatedUser
import com.renvevex.lime.hlsdk.client.model.HLChatCall
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus
import com.renvevex.lime.hlsdk.client.model.HLHelpSpaceCall
import com.renvevex.lime.hlsdk.client.model.HLNotificationCall
import com.renvevex.lime.hlsdk.client.model.HLRollOverCall
import com.renvevex.lime.hlsdk.client.model.HLSimpleCall
import com.renvevex.lime.hlsdk.client.model.JoinActiveSessionCall
import com.renvevex.lime.hlsdk.client.model.LogLevel
import com.renvevex.lime.hlsdk.client.model.NoAnswerReason
import com.renvevex.lime.hlsdk.client.model.WorkboxCall
import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxClient
import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxMessagesClient
import com.renvevex.lime.hlsdk.misc.Environment
import com.renvevex.lime.hlsdk.models.HLUser
import com.renvevex.lime.hlsdk.models.UserInterface
import com.renvevex.lime.hlsdk.models.galdr.AuthenticationStatus
import com.renvevex.lime.hlsdk.models.galdr.GaldrChatManager
import com.renvevex.lime.hlsdk.models.galdr.events.AcceptVideoRequestEvent
import com.renvevex.lime.hlsdk.models.galdr.events.CancelVideoRequestEvent
import com.renvevex.lime.hlsdk.models.galdr.events.ConnectToHelpSpaceEvent
import com.renvevex.lime.hlsdk.models.galdr.events.DeclineVideoRequestEvent
import com.renvevex.lime.hlsdk.models.galdr.events.StartVideoSessionEvent
import com.renvevex.lime.hlsdk.models.galdr.state.HLVideoEntryInfo
import com.renvevex.lime.hlsdk.models.gss.CallEndReason
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.services.InCallService

import java.io.InputStream
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

import org.jdeferred2.Promise
import org.jdeferred2.impl.DeferredObject

import timber.log.Timber

/**
 * The client Deferred's addBlocks in the form this file calls it: blocks without a return value,
 * the result handed on untyped.
 */
private fun Deferred.addBlocks(doneBlock: (Any?) -> Unit, failBlock: (Throwable) -> Unit) =
    addBlocks(Callback<Any?> { doneBlock(it); it }, Errback { failBlock(it); throw it })

/**
 * Being a Kotlin object, one instance holds all call state for the process. The workbox and facade
 * interface members further down delegate straight to hlGaldrClient.
 */
object HLClient : HLClientBase(), HLNetworkFacade, HLWorkboxClient, HLWorkboxMessagesClient {

    // Read by start and, on every access, by the torvaTorApiKey getter. Assigning a new config
    // later therefore changes the key the getter returns without any other step. While it is null,
    // start throws and the key reads as null.
    var hlsdkConfig: HLSDKConfig? = null

    // Runs once, on first access to the object. It installs the GSS video manager as videoManager
    // and creates the call delegate with this object, so both exist before any startCall uses
    // them.
    init {
        videoManager = HLGssVideoManager
        hlCallDelegateImpl = HLCallDelegateImpl(this)
    }

    // The getter reads the config on each access and yields null when no config is set.
    override var torvaTorApiKey : String?
        get() = hlsdkConfig?.getTorvaTorApiKey()
        set(value) {
            // The key always comes from hlsdkConfig, so the value is ignored
            Timber.w("Setting torvaTorApiKey while value is taken from hlsdkConfig")
        }

    // Stores the status in the base class first, then reacts to the new value.
    override var hlConnectionStatus
        get() = super.hlConnectionStatus
        set(value) {
            super.hlConnectionStatus = value

            // Only CONNECTED triggers work: it registers the connection with the galdr client.
            // Every other status is just stored. Nothing here skips repeats, so setting CONNECTED
            // twice registers twice. The promise from registerConnection is dropped, so a failed
            // registration is not reported through this setter.
            when (value) {
                HLConnectionStatus.CONNECTED -> registerConnection()
                else -> { }
            }
        }

    // Null when the galdr client holds no active call entry. acceptCall, declineCall and
    // cancelCall build their events from this same client field.
    val activeHLVideoEntryInfo: HLVideoEntryInfo?
    get() =  hlGaldrClient.activeGaldrCallEntryInfo

    // Works in two steps. First it asks the galdr client to update its recent calls. Only after
    // that succeeds does it read the list with getRecentCalls. The value delivered by the update
    // itself is ignored.
    fun getRecentCalls(): Promise<ArrayList<RecentCall>, Throwable, Void?> {
        val deferred = DeferredObject<ArrayList<RecentCall>, Throwable, Void?>()

        // If the update fails, the promise is rejected with that Throwable and no earlier list is
        // returned.
        hlGaldrClient.updateRecentCalls()
            .addBlocks(
                doneBlock = { deferred.resolve(hlGaldrClient.getRecentCalls()) },
                failBlock = { deferred.reject(it) }
            )

        return deferred.promise()
    }

    // Resolves with LiveData rather than a plain list, so callers can observe later changes
    // through it instead of holding a snapshot.
    fun getRecentSessionChats(): Promise<LiveData<List<SessionChat>>, Throwable, Void?> {
        val sessionChatsDeferred = hlGaldrClient.getRecentSessionChats()
        return sessionChatsDeferred.toPromise()
    }

    fun getUnreadSessionMessageCount(): Promise<Int, Throwable, Void?> {
        val unreadSessionMessageCountDeferred = hlGaldrClient.getUnreadSessionMessageCount()
        return unreadSessionMessageCountDeferred.toPromise()
    }

    fun isInCall(): Boolean {
        return hlGaldrClient.isInCall
    }

    // Reads the id from HLGssVideoManager directly rather than through the videoManager field,
    // which init sets to that same object.
    fun getCallId(): String {
        return HLGssVideoManager.getCallId()
    }

    fun isActiveSessionMyHelpSpace(): Boolean{
        return hlGaldrClient.isActiveSessionMyHelpSpace
    }

    // Must run before start, which rejects a missing config or missing connection settings.
    fun setConfig(config: HLSDKConfig) {
        this.hlsdkConfig = config
    }

    // Checks the connection settings before handing them to the galdr client. With no config set,
    // getAntiphonyHost() on the null config yields null, isNullOrEmpty is true, and
    // IllegalArgumentException is thrown. With a host set but port 0, the second test throws
    // instead.
    fun start(context: Context) {
        if (hlsdkConfig?.getAntiphonyHost().isNullOrEmpty()
            || hlsdkConfig?.getAntiphonyPort() == 0
        ) {
            throw IllegalArgumentException("Antiphony host and port must be set")
        }
        // The !! assertions hold here because the check above already threw when hlsdkConfig was
        // null.
        this.hlGaldrClient.startUp(
          context,
          hlsdkConfig!!.getAntiphonyHost(),
          hlsdkConfig!!.getAntiphonyPort(),
          hlsdkConfig!!.getTorvaTorApiKey()
        )
    }

    fun getGaldrChatManager(): GaldrChatManager {
        return this.hlGaldrClient.galdrChatManager
    }

    // Shortcut that keeps the current inCallService and passes no data center.
    override fun startCall(sessionData: HLCall, context: Context): Promise<*, *, *> {
        return startCall(sessionData, context, null)
    }

    // Shortcut that passes a null data center to the four-argument form.
    override fun startCall(sessionData: HLCall, context: Context, inCallServiceClass: Class<out InCallService>?): Promise<*, *, *> {
        return startCall(sessionData, context, inCallServiceClass, null)
    }

    override fun startCall(sessionData: HLCall, context: Context, inCallServiceClass: Class<out InCallService>?, dataCenter: Environment.DataCenter?): Promise<*, *, *> {
        // A non-null class replaces inCallService before the guard below. It therefore changes
        // even when the call is then refused as already in progress.
        if (inCallServiceClass != null) {
            inCallService = inCallServiceClass
        }
        // Only one call at a time. A new call is accepted only when no call deferred is held and
        // the video manager is not active, and a null videoManager counts as inactive. Example:
        // once stopCurrentCall has reached leaveCurrentCall and cleared deferredObject, and the
        // session has left, this test passes again.
        if (deferredObject == null && videoManager?.isActive() != true) {
            // Held weakly so the client does not keep the caller's Context alive.
            callContext = WeakReference(context)
            this.hlCall = sessionData
            // This deferred marks the call's lifetime. stopCurrentCall rejects it while pending,
            // and leaveCurrentCall sets it back to null. The guard above reads exactly that.
            deferredObject = DeferredObject()
            videoManager?.context = this.context
            // Gives the video manager the session data together with hlCallDelegateImpl, after its
            // context has been set from the base class.
            videoManager?.setSessionData(sessionData, hlCallDelegateImpl)
            // Clears call info kept from an earlier call so none of it carries into this one.
            callInfo.clear()
            // The caller gets only the read-only promise. Within this object, stopCurrentCall is
            // the only place that settles it, by rejecting.
            return deferredObject!!.promise()
        }
        // Reached when a deferred is still held or the video manager reports an active session.
        return failPromise("Call in progress.")
    }

    // @JvmOverloads gives Java callers a no-argument form that ends the call with LOCAL_HUNGUP.
    @JvmOverloads
    fun stopCurrentCall (reason: CallEndReason = CallEndReason.LOCAL_HUNGUP): Promise<*, *, *> {
        // There are three outcomes. With no call deferred, the caller gets a failed "Start a call
        // first!" promise. A pending deferred is rejected with an Exception whose message is the
        // reason's toString, and that rejection is returned. A settled deferred goes to
        // leaveCurrentCall. The isPending test matters because jdeferred throws
        // IllegalStateException when reject is called on a finished deferred. After a pending
        // reject, deferredObject stays set, so a second call takes the leaveCurrentCall path and
        // clears it.
        deferredObject?.run {
            return if (isPending) {
                reject(Exception(reason.toString()))
            } else {
                leaveCurrentCall(reason)
            }
        } ?: return failPromise("Start a call first!")
    }

    // Leaves the video session only when the manager reports it active, then clears deferredObject
    // so startCall can accept the next call.
    private fun leaveCurrentCall(reason: CallEndReason): Promise<*, *, *> {
        return try {
            videoManager?.run {
                if (isActive()) {
                    leaveVideoSessionFromApp(reason = reason)
                }
            }
            // Skipped when the leave step throws. In that case deferredObject stays set and the
            // exception's message becomes a failed promise.
            deferredObject = null
            donePromise()
        } catch (exc: Exception) {
            failPromise(exc.message)
        }
    }

    // Shuts down the galdr client only; the call deferred held here is left as it is.
    fun shutdown() {
        this.hlGaldrClient.shutdown()
    }

    // The delegate is stored by hlCallDelegateImpl, not by this object. The ?. call skips the step
    // if that field is null.
    fun setHLClientDelegate(hlClientDelegate: HLClientDelegate) {
        hlCallDelegateImpl?.setHLClientDelegate(hlClientDelegate)
    }

    // Passing null detaches whatever delegate setHLClientDelegate installed.
    fun clearHLClientDelegate() {
        hlCallDelegateImpl?.setHLClientDelegate(null)
    }

    fun connected() : Boolean {
        return this.hlGaldrClient.isConnected
    }

    // Asks the authentication manager, which is separate from the connection test in connected().
    fun authenticated(): Boolean {
        return hlGaldrClient.authenticationManager.isAuthenticated
    }

    // Resolves not with the authentication result but with a user built from
    // hlGaldrClient.loginUser once authentication succeeds. This relies on the authentication call
    // having filled loginUser by then. The id is turned into a string with toString.
    fun authenticate(email: String?, password: String?): Promise<HLAuthenticatedUser, Throwable, Void?> {
        val deferred = DeferredObject<HLAuthenticatedUser, Throwable, Void?>()

        hlGaldrClient.authenticationManager.authenticate(email, password)
                .addBlocks(
                        doneBlock =
                        {
                            deferred.resolve(HLAuthenticatedUser(
                                    hlGaldrClient.loginUser.id.toString(),
                                    hlGaldrClient.loginUser.refreshToken,
                                    hlGaldrClient.loginUser.inEnterprise()
                            ))
                        },
                        failBlock =
                        {
                            deferred.reject(it)
                        })

        return deferred.promise()
    }

    // Same as authenticate, but starting from a refresh token. On success it reads the same three
    // loginUser fields.
    fun authenticateWithRefreshToken(refreshToken: String?): Promise<HLAuthenticatedUser, Throwable, Void?> {
        val deferred = DeferredObject<HLAuthenticatedUser, Throwable, Void?>()

        hlGaldrClient.authenticationManager.authenticateWithRefreshToken(refreshToken)
          .addBlocks(
                doneBlock =
                {
                    deferred.resolve(HLAuthenticatedUser(
                            hlGaldrClient.loginUser.id.toString(),
                            hlGaldrClient.loginUser.refreshToken,
                            hlGaldrClient.loginUser.inEnterprise()
                    ))
                },
                failBlock =
                {
                    deferred.reject(it)
                })

        return deferred.promise()
    }

    // A null display name is sent as an empty string. Success resolves with HLAuthenticatedUser()
    // built without arguments, because this path reads no loginUser fields.
    fun authenticateAnonymous(displayName: String?): Promise<HLAuthenticatedUser, Throwable, Void?> {
        val deferred = DeferredObject<HLAuthenticatedUser, Throwable, Void?>()

        hlGaldrClient.authenticationManager.anonymousAuthenticate(displayName ?: "")
                .addBlocks(
                        doneBlock =
                        {
                            deferred.resolve(HLAuthenticatedUser())
                        },
                        failBlock =
                        {
                            deferred.reject(it)
                        })

        return deferred.promise()
    }

    // Same as authenticate, except that it also passes the fixed values false and true to
    // HLAuthenticatedUser after the three loginUser fields.
    fun authenticateInstantUser(link: String): Promise<HLAuthenticatedUser, Throwable, Void?> {
        val deferred = DeferredObject<HLAuthenticatedUser, Throwable, Void?>()

        hlGaldrClient.authenticationManager.authenticateInstantUser(link)
                .addBlocks(
                        doneBlock =
                        {
                            deferred.resolve(HLAuthenticatedUser(
                                    hlGaldrClient.loginUser.id.toString(),
                                    hlGaldrClient.loginUser.refreshToken,
                                    hlGaldrClient.loginUser.inEnterprise(),
                                    false,
                                    true
                            ))
                        },
                        failBlock =
                        {
                            deferred.reject(it)
                        })

        return deferred.promise()
    }

    // Hands both OAuth tokens to onSuccessfulOauthAuthentication. Once that succeeds, it resolves
    // with the same loginUser fields as authenticate.
    fun authenticateOauthToken(authToken: String?, refreshToken: String?): Promise<HLAuthenticatedUser, Throwable, Void?> {
        val deferred = DeferredObject<HLAuthenticatedUser, Throwable, Void?>()

        hlGaldrClient.authenticationManager.onSuccessfulOauthAuthentication(authToken, refreshToken)
            .addBlocks(
                    doneBlock =
                    {
                        deferred.resolve(HLAuthenticatedUser(
                                hlGaldrClient.loginUser.id.toString(),
                                hlGaldrClient.loginUser.refreshToken,
                                hlGaldrClient.loginUser.inEnterprise()
                        ))
                    },
                    failBlock =
                    {
                        deferred.reject(it)
                    })

        return deferred.promise()
    }

    // The refresh result must be an array. It is cast to Array<Any> and passed to updateTokens
    // with the user's existing refresh token. The promise resolves with the array's first element
    // turned into a string. An empty array would make it[0] throw before resolve is reached.
    fun refreshTokenForUser(user: UserInterface): Promise<String, Throwable, Void?> {
        val deferred = DeferredObject<String, Throwable, Void?>()

        hlGaldrClient.authenticationManager.refreshUserToken(user.authToken, user.refreshToken)
            .addBlocks(
                    doneBlock =
                    {
                        hlGaldrClient.updateTokens(it as Array<Any>, user.refreshToken)
                        deferred.resolve(it[0].toString())
                    },
                    failBlock =
                    {
                        deferred.reject(it)
                    })
        return deferred.promise()
    }

    // The untyped result is cast to PinResponse inside the done block. A result of another type
    // throws ClassCastException there, before resolve runs.
    fun generateAppliancePin(deviceId: String?): Promise<PinResponse, Throwable, Void?> {
        val deferred = DeferredObject<PinResponse, Throwable, Void?>()

        hlGaldrClient.authenticationManager.generateAppliancePin(deviceId).addBlocks(
            doneBlock = { pinResponse -> deferred.resolve(pinResponse as PinResponse) },
            failBlock = { deferred.reject(it) })

        return deferred.promise()
    }

    // Each call makes a single checkApplianceRegistration request. On success it resolves with the
    // loginUser fields, as authenticate does.
    fun pollApplianceRegistrationStatus(context: Context, uuid: String?): Promise<HLAuthenticatedUser, Throwable, Void?> {

        Timber.d("ANDR-2507 pollApplianceRegistration")

        val deferred = DeferredObject<HLAuthenticatedUser, Throwable, Void?>()

        hlGaldrClient.authenticationManager.checkApplianceRegistration(context, uuid)
            .addBlocks(
                doneBlock =
                {
                    deferred.resolve(HLAuthenticatedUser(
                            hlGaldrClient.loginUser.id.toString(),
                            hlGaldrClient.loginUser.refreshToken,
                            hlGaldrClient.loginUser.inEnterprise()
                    ))
                },
                failBlock =
                {
                    deferred.reject(it)
                })

        return deferred.promise()
    }

    // Same cast pattern as generateAppliancePin, with PasswordPolicy as the expected type.
    fun getPasswordPolicy(): Promise<PasswordPolicy, Throwable, Void?> {
        val deferred = DeferredObject<PasswordPolicy, Throwable, Void?>()

        hlGaldrClient.getPasswordPolicy().addBlocks(
            doneBlock = { passwordPolicy -> deferred.resolve(passwordPolicy as PasswordPolicy) },
            failBlock = { deferred.reject(it) })

        return deferred.promise()
    }

    // Returns the client Deferred itself rather than a promise, unlike most methods here. Callers
    // attach blocks to it directly.
    fun logout(): Deferred {
        return hlGaldrClient.logout()
    }

    // Asks the current user object, whereas isDisclaimerAccepted below reads the authentication
    // manager's disclaimer check.
    fun needsToAcceptDisclaimer(): Boolean {
        return hlGaldrClient.currentUser.needsToAcceptDisclaimer()
    }

    fun isDisclaimerAccepted(): Boolean{
        return hlGaldrClient.authenticationManager.isPassedDisclaimerCheck
    }

    // Changes anything only when the disclaimer check has passed. In that case the authentication
    // manager's status is set back to AUTHENTICATED; otherwise nothing happens.
    fun resetDisclaimerAcceptedForSpecialInCallCase() {
        if (hlGaldrClient.authenticationManager.isPassedDisclaimerCheck) {
            hlGaldrClient.authenticationManager.setAuthenticationStatus(AuthenticationStatus.AUTHENTICATED)
        }
    }

    // The client result is cast to Disclaimer inside the done block. Failures reject with the
    // client's Throwable.
    fun disclaimerGet() : Promise<Disclaimer, Throwable, Void?> {
        val deferred = DeferredObject<Disclaimer, Throwable, Void?>()
        hlGaldrClient.disclaimerGet().addBlocks(
                doneBlock = {
                    deferred.resolve(it as Disclaimer)
                },
                failBlock = {
                    deferred.reject(it)
                })
        return deferred.promise()
    }

    // Same as disclaimerGet, but for the meeting URL passed in; a null URL is handed on unchanged.
    fun meetingRoomDisclaimerGet(meetingUrl: String?) : Promise<Disclaimer, Throwable, Void?> {
        val deferred = DeferredObject<Disclaimer, Throwable, Void?>()
        hlGaldrClient.disclaimerGetForMeetingRoom(meetingUrl).addBlocks(
                doneBlock = {
                    deferred.resolve(it as Disclaimer)
                },
                failBlock = {
                    deferred.reject(it)
                })
        return deferred.promise()
    }

    // Resolves with whatever disclaimerAccept delivered, cast to Boolean. It is not the accepted
    // flag that was passed in.
    fun acceptDisclaimer(accepted: Boolean): Promise<Boolean, Throwable, Void?> {
        val deferred = DeferredObject<Boolean, Throwable, Void?>()
        hlGaldrClient.disclaimerAccept(accepted).addBlocks(
                doneBlock = {
                    deferred.resolve(it as Boolean)
                },
                failBlock = {
                    deferred.reject(it)
                })
        return deferred.promise()
    }

    // Meeting room form of acceptDisclaimer, with the same Boolean cast on the result.
    fun acceptMeetingRoomDisclaimer(meetingUrl: String?, accept: Boolean): Promise<Boolean, Throwable, Void?> {
        val deferred = DeferredObject<Boolean, Throwable, Void?>()
        hlGaldrClient.disclaimerAcceptForMeetingRoom(meetingUrl, accept).addBlocks(
                doneBlock = {
                    deferred.resolve(it as Boolean)
                },
                failBlock = {
                    deferred.reject(it)
                })
        return deferred.promise()
    }

    // The URL goes through unchanged and the result is cast to LinkDataCenter.
    fun getLinkDataCenter(url: String?): Promise<LinkDataCenter, Throwable, Void?> {
        val deferred = DeferredObject<LinkDataCenter, Throwable, Void?>()
        hlGaldrClient.getLinkDataCenter(url).addBlocks(
        doneBlock = {
            deferred.resolve(it as LinkDataCenter)
        },
        failBlock = {
            deferred.reject(it)
        })
        return deferred.promise()
    }

    // Starts a call of any supported kind by sending the matching request to the galdr client.
    // Unlike the HLCall startCall overloads, it creates no deferredObject, returns no promise and
    // does not check for a call in progress. inCallService is replaced before the type switch, so
    // it changes even when the type is then rejected.
    @JvmOverloads
    fun startCall(call: HLAbstractCall, inCallServiceClass: Class<out InCallService>, autoEnableAudioPlusMode: Boolean = false) {
        inCallService = inCallServiceClass
        // Each branch casts call to the class that matches its type, so an object whose class does
        // not fit its callType throws ClassCastException. autoEnableAudioPlusMode reaches only the
        // CHAT, SIMPLE and WORKBOX branches. isStartCallInMiniView reaches every branch except
        // NOTIFICATION and JOIN_ACTIVE_SESSION.
        when (call.callType) {
            HLAbstractCall.Type.CHAT -> {
                // CHAT passes the user list directly rather than wrapping it in an event object as
                // SIMPLE does.
                hlGaldrClient.clientState
                        .startVideoSession(
                                (call as HLChatCall).users,
                                autoEnableAudioPlusMode,
                                call.isStartCallInMiniView
                        )
            }

            HLAbstractCall.Type.SIMPLE -> {
                // Casting as a statement lets the compiler smart-cast call for the rest of the
                // branch.
                call as HLSimpleCall
                hlGaldrClient.clientState
                        .startVideoSession(
                                StartVideoSessionEvent(
                                        call.contact,
                                        call.contactToken,
                                        autoEnableAudioPlusMode,
                                        call.isStartCallInMiniView
                                )
                        )

            }

            HLAbstractCall.Type.HELP_SPACE -> {
                call as HLHelpSpaceCall
                // The URL comes from the call object's getUrl and is sent as it is.
                val fullUrl = call.getUrl()
                hlGaldrClient.clientState
                        .connectToHelpSpace(
                                ConnectToHelpSpaceEvent(
                                        fullUrl,
                                        call.isStartCallInMiniView
                                )
                        )
            }

            HLAbstractCall.Type.ROLLOVER -> {
                call as HLRollOverCall
                hlGaldrClient.clientState
                        .connectToCallRollover(
                                call.enterpriseId,
                                call.groupId,
                                call.isStartCallInMiniView
                        )
            }

            HLAbstractCall.Type.NOTIFICATION -> {
                call as HLNotificationCall
                // Goes to the galdr client itself instead of clientState, passing the request
                // fields carried by the notification call.
                hlGaldrClient.forcedClientSessionVideoRequested(
                        call.userId, call.sessionId,
                        call.requesterId, call.requesterDisplayName,
                        call.requesterAvatarUrl, call.sessionToken,
                        call.requestId
                )
            }

            HLAbstractCall.Type.WORKBOX -> {
                hlGaldrClient.clientState
                        .startWorkboxCall((call as WorkboxCall).galdrSession, autoEnableAudioPlusMode, call.isStartCallInMiniView)

            }

            HLAbstractCall.Type.JOIN_ACTIVE_SESSION -> {
                call as JoinActiveSessionCall
                // Only the session carried by the call is passed on; neither flag is used here.
                hlGaldrClient.clientState.joinActiveSession(call.session)
            }
            else -> throw IllegalArgumentException("Unknown call type: " + call.callType)
        }
    }

    fun sessionVideoInviteWitchContact(sessionToken: String?, gssCallId: String?, contactId: Int, name: String?): Promise<Boolean, Throwable, Void?> {
        return hlGaldrClient.sessionVideoInviteWitchContact(sessionToken, gssCallId, contactId, name).toPromise()
    }

    fun sessionSendGroupInvite(sessionToken: String?, enterpriseId: Int, groupId: Int): Promise<Boolean, Throwable, Void?> {
        return hlGaldrClient.sessionSendGroupInvite(sessionToken, enterpriseId, groupId).toPromise()
    }

    override fun deleteSessionChat(sessionId: String): Promise<Boolean, Throwable, Void?> {
        return hlGaldrClient.deleteSessionChat(sessionId).toPromise()
    }

    // Accepts against the active entry right away, without the workspace switch that the overload
    // below performs.
    fun acceptCall() {
        hlGaldrClient.clientState
                .acceptVideoRequest(
                        AcceptVideoRequestEvent(hlGaldrClient.activeGaldrCallEntryInfo)
                )
    }

    // Switches to the in-call workspace before accepting. The accept is added as a callback on the
    // switch Deferred, so it runs only once the switch succeeds. The callback returns true and is
    // registered before the blocks that toPromise attaches.
    fun acceptCall(inCallServiceClass: Class<out InCallService>): Promise<Boolean, Throwable, Void?> {
        inCallService = inCallServiceClass
        val switchDeferred = hlGaldrClient.authenticationManager.switchToInCallWorkspace()
        switchDeferred.addCallback {
            hlGaldrClient.clientState
                    .acceptVideoRequest(
                            AcceptVideoRequestEvent(hlGaldrClient.activeGaldrCallEntryInfo)
                    )
            return@addCallback true
        }
        return switchDeferred.toPromise()
    }

    // Sends the decline for the active entry, then ends the local call. The promise from
    // stopCurrentCall is dropped, so with no call started the "Start a call first!" failure is not
    // seen by the caller.
    fun declineCall(reason: NoAnswerReason) {
        hlGaldrClient.clientState
                .declineVideoRequest(
                        DeclineVideoRequestEvent(hlGaldrClient.activeGaldrCallEntryInfo, reason)
                )
       stopCurrentCall()
    }

    // Same shape as declineCall: the cancel event for the active entry comes first, then the local
    // stop, whose promise is dropped.
    fun cancelCall() {
        hlGaldrClient.clientState
                .cancelVideoRequest(
                        CancelVideoRequestEvent(hlGaldrClient.activeGaldrCallEntryInfo)
                )
       stopCurrentCall()
    }

    fun createSessionWithContact(contactId: Int): Promise<GaldrSession, Throwable, Void?> {
        return hlGaldrClient.createSessionWithContact(contactId).toPromise()
    }

    // The Int array is handed to the client as it is.
    fun createSessionWithContacts(contactIds: Array<Int>): Promise<GaldrSession, Throwable, Void?> {
        return hlGaldrClient.createSessionWithContacts(contactIds).toPromise()
    }

    fun replyToSessionMessage(sessionToken: String?, messageId: String?, body: String?): Promise<String, Throwable, Void?> {
        return hlGaldrClient.replyToSessionMessage(sessionToken, messageId, body).toPromise()
    }

    fun searchSessionMessages(searchTerm: String?, page: Int, pageSize: Int): Promise<PaginatedResult<SessionMessage>, Throwable, Void?> {
        return hlGaldrClient.searchSessionMessages(searchTerm, page, pageSize).toPromise()
    }

    fun setSessionMessageFlag(sessionToken: String?, messageId: String?, read: Boolean): Promise<Boolean, Throwable, Void?> {
        return hlGaldrClient.setSessionMessageFlag(sessionToken, messageId, read).toPromise()
    }

    override fun uploadSessionResource(sessionToken: String, mimeType: String, inputStream: InputStream): Promise<String, Throwable, Void?> {
        return hlGaldrClient.uploadSessionResource(sessionToken, mimeType, inputStream).toPromise()
    }

    override fun sendSessionMessage(sessionToken: String, body: String): Promise<SessionMessage, Throwable, Void?> {
        return hlGaldrClient.sendSessionMessage(sessionToken, body).toPromise()
    }

    fun getSessionById(sessionId: String?): Promise<GaldrSession, Throwable, Void?> {
        return hlGaldrClient.getSessionById(sessionId).toPromise()
    }

    override fun getResourceForChat(sessionToken: String, resourceId: String): Promise<ResourceInfo, Throwable, Void?> {
        return hlGaldrClient.getSessionResource(sessionToken, resourceId).toPromise()
    }

    // Passes hlGaldrClient.currentUser, so the update always applies to the logged-in user.
    fun updateUserInfo(): Promise<Boolean, Throwable, Void?> {
        return hlGaldrClient.updateUserInfo(hlGaldrClient.currentUser).toPromise()
    }

    fun updateUserPermissions(): Promise<Boolean, Throwable, Void?> {
        return hlGaldrClient.updateUserPermissions().toPromise()
    }

    fun setUserAvatar(avatar: ByteArray?): Promise<Boolean, Throwable, Void?> {
        return hlGaldrClient.setUserAvatar(avatar).toPromise()
    }

    fun setUserPhone(phoneNumber: String?): Promise<Boolean, Throwable, Void?> {
        return hlGaldrClient.setUserPhone(phoneNumber).toPromise()
    }

    fun setUserTitle(title: String?): Promise<Boolean, Throwable, Void?> {
        return hlGaldrClient.setUserTitle(title).toPromise()
    }

    fun setUserName(name: String?): Promise<Boolean, Throwable, Void?> {
        return hlGaldrClient.setUserName(name).toPromise()
    }

    fun setUserPassword(oldPassword: String, newPassword: String): Promise<Boolean, Throwable, Void?> {
        return hlGaldrClient.setUserPassword(oldPassword, newPassword).toPromise()
    }

    fun setUserLocation(title: String?): Promise<Boolean, Throwable, Void?> {
        return hlGaldrClient.setUserLocation(title).toPromise()
    }

    fun setUserOnCall(isOnCall: Boolean): Promise<Boolean, Throwable, Void?> {
        return hlGaldrClient.setUserOnCall(isOnCall).toPromise()
    }

    fun setUserLanguage(language: String?): Promise<Boolean, Throwable, Void?> {
        return hlGaldrClient.setUserLanguage(language).toPromise()
    }

    fun getUserLanguages(): Promise<HashMap<String, String>, Throwable, Void?> {
        return hlGaldrClient.getUserLanguages().toPromise()
    }

    fun getContact(contactId: Int): Promise<BriefContact, Throwable, Void?> {
        return hlGaldrClient.getContact(contactId).toPromise()
    }

    fun deleteContact(contactId: Int?): Promise<Int, Throwable, Void?> {
        return hlGaldrClient.deleteContact(contactId).toPromise()
    }

    // Calls updateUserContacts. searchEnterpriseContacts, searchFavoriteContacts,
    // searchCallGroupFavorites and searchOnCallGroupUsers likewise call update methods on the
    // client, while searchAllContacts and searchEnterpriseUsers call search methods.
    fun searchUserContacts(searchTerm: String?, page: Int, pageSize: Int): Promise<PaginatedResult<Callable<*>>, Throwable, Void?> {
        return hlGaldrClient.updateUserContacts(searchTerm, page, pageSize).toPromise()
    }

    fun searchAllContacts(searchTerm: String?, page: Int, pageSize: Int): Promise<PaginatedResult<Callable<*>>, Throwable, Void?> {
        return hlGaldrClient.searchAllContacts(searchTerm, page, pageSize).toPromise()
    }

    fun searchEnterpriseContacts(searchTerm: String?, page: Int, pageSize: Int): Promise<PaginatedResult<Callable<*>>, Throwable, Void?> {
        return hlGaldrClient.updateEnterpriseContacts(searchTerm, page, pageSize).toPromise()
    }

    fun searchEnterpriseUsers(searchTerm: String?, page: Int, pageSize: Int): Promise<PaginatedResult<Callable<*>>, Throwable, Void?> {
        return hlGaldrClient.searchEnterpriseUsers(searchTerm, page, pageSize).toPromise()
    }

    fun createContactRequest(email: String?, name: String?): Promise<Boolean, Throwable, Void?> {
        return hlGaldrClient.createContactRequest(email, name).toPromise()
    }

    // Updates first, then resolves with hlGaldrClient.incomingContactRequests. The outgoing
    // version below reads currentUser.outgoingContactRequests instead.
    fun getIncomingContactRequests(): Promise<Map<String, ContactRequest>, Throwable, Void?> {
        val deferred = DeferredObject<Map<String, ContactRequest>, Throwable, Void?>()

        hlGaldrClient.updateIncomingContactRequests().addBlocks(
                doneBlock = {
                    deferred.resolve(hlGaldrClient.incomingContactRequests)
                },
                failBlock = { deferred.reject(it) })

        return deferred.promise()
    }

    // On a failed update it rejects, without returning the outgoing requests already held.
    fun getOutgoingContactRequests(): Promise<Map<String, ContactRequest>, Throwable, Void?> {
        val deferred = DeferredObject<Map<String, ContactRequest>, Throwable, Void?>()

        hlGaldrClient.updateOutgoingContactRequests().addBlocks(
                doneBlock = {
                    deferred.resolve(hlGaldrClient.currentUser.outgoingContactRequests)
                },
                failBlock = { deferred.reject(it) })

        return deferred.promise()
    }

    fun updateContactRequest(contactRequestId: Serializable?, contactRequestAction: ContactRequestAction?): Promise<Boolean, Throwable, Void?> {
        return hlGaldrClient.updateContactRequest(contactRequestId, contactRequestAction).toPromise()
    }

    fun sendContactInvite(contactToken: Int): Promise<GaldrSession, Throwable, Void?> {
        return hlGaldrClient.sendContactInvite(contactToken).toPromise()
    }

    fun sendThirdPartyInvite(sessionToken: String?, recipientName: String?, recipientEmail: String, recipientPhoneNumber: String, message: String?): Promise<OneTimeUseLinkInviteResult, Throwable, Void?> {
        return hlGaldrClient.sendThirdPartyInvite(sessionToken, recipientName, recipientEmail, recipientPhoneNumber, message).toPromise()
    }

    // Same update-then-read pattern, resolving with currentUser.enterprises once
    // updateUserEnterprises succeeds.
    fun getEnterprises(): Promise<Map<Int, Enterprise>, Throwable, Void?> {
        val deferred = DeferredObject<Map<Int, Enterprise>, Throwable, Void?>()

        hlGaldrClient.updateUserEnterprises().addBlocks(
                doneBlock = {
                    deferred.resolve(hlGaldrClient.currentUser.enterprises)
                },
                failBlock = { deferred.reject(it) })

        return deferred.promise()
    }

    // A null name comes back as an empty string. The other enterprise getters below return null
    // unchanged.
    fun getEnterpriseName(): String {
        val enterpriseName = hlGaldrClient.enterpriseName
        return enterpriseName ?: ""
    }

    fun getEnterpriseColor(): Int? {
        return hlGaldrClient.enterpriseColor
    }

    fun getEnterpriseBigLogo(): String? {
        return hlGaldrClient.enterpriseBigLogo
    }

    fun getProductName(): String? {
        return hlGaldrClient.productName
    }

    fun getEnterpriseDefaultAvatarUrl(): String? {
        return hlGaldrClient.enterpriseDefaultAvatarUrl
    }

    fun createLink(linkType: LinkType?, sessionId: String?): Promise<HLLink, Throwable, Void?> {
        return hlGaldrClient.createLink(linkType, sessionId).toPromise()
    }

    fun sendLink(recipientName: String?, recipientEmail: String?, recipientPhoneNumber: String?, message: String?, linkUrl: String?, linkSig: String?): Promise<OneTimeUseLinkInviteResult, Throwable, Void?> {
        return hlGaldrClient.sendLink(recipientName, recipientEmail, recipientPhoneNumber, message, linkUrl, linkSig).toPromise()
    }

    fun sendUserLogEvent(level: LogLevel?, log: String?) {
        hlGaldrClient.sendUserLogEvent(level, log)
    }

    fun favoriteContact(contactId: Serializable?, isFavorite: Boolean): Promise<Boolean, Throwable, Void?> {
        return hlGaldrClient.favoriteContact(contactId, isFavorite).toPromise()
    }

    fun favoriteGroup(groupId: Serializable?, isFavorite: Boolean): Promise<Boolean, Throwable, Void?> {
        return hlGaldrClient.favoriteGroup(groupId, isFavorite).toPromise()
    }

    fun searchFavoriteContacts(searchTerm: String?, page: Int, pageSize: Int): Promise<PaginatedResult<Callable<*>>, Throwable, Void?> {
        return hlGaldrClient.updateFavoriteContacts(searchTerm, page, pageSize).toPromise()
    }

    fun searchCallGroupFavorites(searchTerm: String?, page: Int, pageSize: Int): Promise<PaginatedResult<Callable<*>>, Throwable, Void?> {
        return hlGaldrClient.updateFavoriteOnCallGroups(searchTerm, page, pageSize).toPromise()
    }

    fun setUserUnavailable(expiresAfter: Int, statusMessage: String?): Promise<Boolean, Throwable, Void?> {
        return hlGaldrClient.setUserUnavailable(expiresAfter, statusMessage).toPromise()
    }

    fun cancelUserUnavailable(): Promise<Boolean, Throwable, Void?> {
        return hlGaldrClient.cancelUserUnavailable().toPromise()
    }

    fun getEnterpriseCallTags(): Promise<Array<String>, Throwable, Void?> {
        return hlGaldrClient.getEnterpriseCallTags().toPromise()
    }

    fun getCallTags(callId: String?): Promise<Array<String>, Throwable, Void?> {
        return hlGaldrClient.getCallTags(callId).toPromise()
    }

    fun setCallTags(callId: String?, callTags: Array<String>?): Promise<Boolean, Throwable, Void?> {
        return hlGaldrClient.setCallTags(callId, callTags).toPromise()
    }

    fun addCallTags(callId: String?, tags: Array<String>?): Promise<Boolean, Throwable, Void?> {
        return hlGaldrClient.addCallTags(callId, tags).toPromise()
    }

    fun addCallComment(callId: String?, comment: String?): Promise<Boolean, Throwable, Void?> {
        return hlGaldrClient.addCallComment(callId, comment).toPromise()
    }

    fun getCallComments(callId: String?): Promise<Array<CallComment>, Throwable, Void?> {
        return hlGaldrClient.getCallComments(callId).toPromise()
    }

    fun getCallSurvey(callId: String?): Promise<String, Throwable, Void?> {
        return hlGaldrClient.getCallSurvey(callId).toPromise()
    }

    fun addCallAttachment(callId: String?, name: String?, mimeType: String?, type: String?, timestamp: Int, attachment: ByteArray?): Promise<Boolean, Throwable, Void?> {
        return hlGaldrClient.addCallAttachment(callId, name, mimeType, type, timestamp, attachment).toPromise()
    }

    fun setCallRating(callId: String?, rating: Int): Promise<Boolean, Throwable, Void?> {
        return hlGaldrClient.setCallRating(callId, rating).toPromise()
    }

    // userWorkspaces is a Deferred property, read and wrapped again on each call.
    fun getWorkspaces(): Promise<List<Workspace>, Throwable, Void?> {
        return hlGaldrClient.userWorkspaces.toPromise()
    }

    fun searchUsers(searchTerm: String?, maxResults: Int): Promise<ArrayList<User>, Throwable, Void?> {
        return hlGaldrClient.searchUsers(searchTerm, maxResults).toPromise()
    }

    fun searchOnCallGroupUsers(searchTerm: String?, page: Int, pageSize: Int): Promise<PaginatedResult<Callable<*>>, Throwable, Void?> {
        return hlGaldrClient.updateUserOnCallGroups(searchTerm, page, pageSize).toPromise()
    }

    fun setDevicePushId(pushId: String?): Promise<Boolean, Throwable, Void?> {
        return hlGaldrClient.setDevicePushId(pushId).toPromise()
    }

    fun deleteDevicePushId(pushId: String?): Promise<Boolean, Throwable, Void?> {
        return hlGaldrClient.deleteDevicePushId(pushId).toPromise()
    }

    // Targets the HLUser built from the given auth token, through deleteDevicePushIdForUser,
    // instead of the one-argument form.
    fun deleteDevicePushId(pushId: String?, authToken: String): Promise<Boolean, Throwable, Void?> {
        return hlGaldrClient.deleteDevicePushIdForUser(pushId, HLUser(authToken)).toPromise()
    }

    // Used only by the hlConnectionStatus setter, which ignores the promise it returns.
    private fun registerConnection(): Promise<Boolean, Throwable, Void?> {
        return hlGaldrClient.registerConnection().toPromise()
    }

    // Read live from the authentication manager on each access; currentWorkspaceId below is the
    // LiveData form of the same value.
    override val workspaceId: Int
        get() = hlGaldrClient.authenticationManager.currentWorkspaceId

    // The id is cast to Int, so an id of another runtime type throws ClassCastException on access.
    override val currentUserId: Int
        get() = hlGaldrClient.currentUser.id as Int

    override val currentUserName: String
        get() = hlGaldrClient.name

    // Built from the unqualified currentUser, not from hlGaldrClient.currentUser as the members
    // above use.
    override val currentUserAsContact: BriefContact
        get() = BriefContact(currentUser.id, currentUser.name, currentUser.username, currentUser.avatar)


    override val currentWorkspaceId: LiveData<Int?>
        get() = hlGaldrClient.authenticationManager.currentWorkspaceIdLiveData

    // after is passed through untyped, so the client decides what a valid cursor is.
    override fun getWorkboxListPaginated(limit: Int, after: Any?): Promise<MutableMap<String,Any>, Throwable, Void?> {
        val workboxListPaginated = hlGaldrClient.getWorkboxListPaginated(limit, after)
        return workboxListPaginated.toPromise()
    }

    // toTypedArray copies the IntArray into an Array<Int>, boxing each participant id.
    override fun createWorkbox(participants: IntArray, title: String?): Promise<MutableMap<String,Any>, Throwable, Void?> {
        return hlGaldrClient.createWorkbox(participants.toTypedArray(), title).toPromise()
    }

    override fun getWorkboxById(workboxId: Int): Promise<MutableMap<String,Any>, Throwable, Void?> {
        return hlGaldrClient.getWorkboxById(workboxId).toPromise()
    }

    override fun getWorkboxByToken(workboxToken: String): Promise<MutableMap<String,Any>, Throwable, Void?> {
        return hlGaldrClient.getWorkboxByToken(workboxToken).toPromise()
    }

    override fun getWorkboxByCallId(callId: String): Promise<MutableMap<String,Any>, Throwable, Void?> {
        return hlGaldrClient.getWorkboxByCallId(callId).toPromise()
    }

    override fun closeWorkbox(workboxToken: String): Promise<MutableMap<String,Any>, Throwable, Void?> {
        return hlGaldrClient.closeWorkbox(workboxToken).toPromise()
    }

    override fun workboxCreateSession(workboxToken: String): Promise<GaldrSession, Throwable, Void?> {
        return hlGaldrClient.workboxCreateSession(workboxToken).toPromise()
    }

    override fun reopenWorkbox(workboxToken: String): Promise<MutableMap<String,Any>, Throwable, Void?> {
        return hlGaldrClient.reopenWorkbox(workboxToken).toPromise()
    }

    override fun setWorkboxTitle(workboxToken: String, title: String): Promise<MutableMap<String,Any>, Throwable, Void?> {
        return hlGaldrClient.setWorkboxTitle(workboxToken, title).toPromise()
    }

    override fun removeWorkboxParticipant(workboxToken: String, participantId: Int): Promise<MutableMap<String,Any>, Throwable, Void?> {
        return hlGaldrClient.removeWorkboxParticipant(workboxToken, participantId).toPromise()
    }

    override fun addWorkboxParticipant(workboxToken: String, participantId: Int): Promise<MutableMap<String,Any>, Throwable, Void?> {
        return hlGaldrClient.addWorkboxParticipant(workboxToken, participantId).toPromise()
    }

    override fun updateCustomFields(workboxToken: String, fields: List<Map<String, Any?>>): Promise<MutableMap<String,Any>, Throwable, Void?> {
        return hlGaldrClient.updateWorkboxCustomFields(workboxToken, fields).toPromise()
    }

    override fun sendWorkboxMessage(workboxToken: String, senderName: String, metadata: String, type: String, sentTime: Date, version: Int, uuid: String?, internal: Boolean): Promise<MutableMap<String,Any>, Throwable, Void?> {
        return hlGaldrClient.sendWorkboxMessage(workboxToken, senderName, metadata, type, sentTime, version, uuid, internal).toPromise()
    }

    override fun getWorkboxMessageById(workboxToken: String, messageId: Int): Promise<MutableMap<String,Any>, Throwable, Void?> {
        return hlGaldrClient.getWorkboxMessageById(workboxToken, messageId).toPromise()
    }

    override fun getWorkboxMessageRecentHistory(workboxToken: String, limit: Int): Promise<Array<Any>, Throwable, Void?> {
        return hlGaldrClient.getWorkboxMessageRecentHistory(workboxToken, limit).toPromise()
    }

    override fun getWorkboxMessageHistoryByDirection(workboxToken: String, messageId: Int, direction: String, limit: Int): Promise<Array<Any>, Throwable, Void?> {
        return hlGaldrClient.getWorkboxMessageHistoryByDirection(workboxToken, messageId, direction, limit).toPromise()
    }

    override fun getWorkboxMessageUpdateSince(workboxToken: String, timestamp: Date, limit: Int): Promise<Array<Any>, Throwable, Void?> {
        return hlGaldrClient.getWorkboxMessageUpdateSince(workboxToken, timestamp, limit).toPromise()
    }

    override fun deleteWorkboxMessage(workboxToken: String, messageId: Int): Promise<MutableMap<String,Any>, Throwable, Void?> {
        return hlGaldrClient.deleteWorkboxMessage(workboxToken, messageId).toPromise()
    }

    override fun setWorkboxLastReadMessage(workboxToken: String, messageId: Int): Promise<Boolean, Throwable, Void?> {
        return hlGaldrClient.setWorkboxLastReadMessage(workboxToken, messageId).toPromise()
    }

    override fun editWorkboxMessage(workboxToken: String, messageId: Int, metadata: String): Promise<MutableMap<String,Any>, Throwable, Void?> {
        return hlGaldrClient.editWorkboxMessage(workboxToken, messageId, metadata).toPromise()
    }

    override fun getWorkboxMessagesPaginated(workboxToken: String, limit: Int, after: Any?): Promise<MutableMap<String,Any>, Throwable, Void?>  {
        return hlGaldrClient.getWorkboxMessagesPaginated(workboxToken, limit, after).toPromise()
    }

    override fun addProcedureToWorkbox(request: AddProcedureToWorkboxRequest): Promise<MutableMap<String, Any>, Throwable, Void?> {
        return hlGaldrClient.addProcedureToWorkbox(request).toPromise()
    }

    override fun updateProcedureState(request: UpdateProcedureStateRequest): Promise<MutableMap<String, Any>, Throwable, Void?> {
        return hlGaldrClient.updateProcedureState(request).toPromise()
    }

    override fun inviteWorkboxGuest(workboxToken: String, guestInfo: WorkboxGuestInviteInfo): Promise<MutableMap<String,Any>, Throwable, Void?> {
        return hlGaldrClient.inviteWorkboxGuest(workboxToken, guestInfo).toPromise()
    }

    override fun removeWorkboxGuest(workboxToken: String, guestToken: String): Promise<MutableMap<String, Any>, Throwable, Void?> {
        return hlGaldrClient.removeWorkboxGuest(workboxToken, guestToken).toPromise()
    }

    override fun resendWorkboxGuestInvite(workboxToken: String, guestToken: String, action: String): Promise<MutableMap<String,Any>, Throwable, Void?> {
        return hlGaldrClient.resendWorkboxGuestInvite(workboxToken, guestToken, action).toPromise()
    }

    override fun getWorkboxFromInviteLink(link: String): Promise<MutableMap<String, Any>, Throwable, Void?> {
        return hlGaldrClient.getWorkboxFromInviteLink(link).toPromise()
    }

    override fun getWorkboxActiveCall(workboxToken: String): Promise<MutableMap<String, Any>, Throwable, Void?> {
        return hlGaldrClient.getWorkboxActiveCall(workboxToken).toPromise()
    }

    override fun getWorkboxesInfo(userToken: String): Promise<MutableMap<String, Any>, Throwable, Void?> {
        return hlGaldrClient.getWorkboxesInfo(userToken).toPromise()
    }

    // Calls switchWorkspace with the given id and resolves with that call's array result.
    fun getWorkspaceAuthInfo(workspaceId: Int): Promise<Array<Any>, Throwable, Void?> {
        val deferred = hlGaldrClient.switchWorkspace(workspaceId)
        return deferred.toPromise()
    }

    // T is chosen by the caller, and nothing here ties it to what the block actually produces.
    fun <T> runBlock(block: BasicBlock<*>?): Promise<T, Throwable, Void?> {
        return hlGaldrClient.runBlock(block).toPromise()
    }

    // Wraps any client Deferred in a new jdeferred DeferredObject. The result is cast to T, which
    // is unchecked under erasure, so a mismatch surfaces as ClassCastException where the caller
    // uses the value. Failures are passed on unchanged. Because the private addBlocks errback
    // rethrows, the failure keeps moving along the client Deferred after this promise is rejected.
    private fun <T> Deferred.toPromise(): Promise<T, Throwable, Void?> {
        return let { input ->
            val deferred = DeferredObject<T, Throwable, Void?>()

            input.addBlocks(
                    doneBlock = { deferred.resolve(it as T) },
                    failBlock = { deferred.reject(it) })
            // Returning the DeferredObject out of let and calling promise() hands back only the
            // Promise view, which has no resolve or reject.
            return@let deferred
        }.promise()
    }
}

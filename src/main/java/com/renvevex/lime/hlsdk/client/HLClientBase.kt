/*
 * Abstract base for a call client that holds the current call, a weakly held context, a call-info
 * map and a Galdr client. It forwards knowledge selections to the video manager only while that
 * manager reports a call in progress. Minimized-call operations go to a holder that only init
 * creates, so before init they return an empty LiveData, return false or do nothing. Status
 * changes are broadcast on the default EventBus. Subclasses provide the three startCall overloads,
 * and failPromise and donePromise build promises that are already settled.
 */
package com.renvevex.lime.hlsdk.client

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ProcessLifecycleOwner

import com.renvevex.lime.hlsdk.HLTheme
import com.renvevex.lime.hlsdk.client.events.HLFullClientConnection
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager
import com.renvevex.lime.hlsdk.core.android_util.miniview.CallViewHolder
import com.renvevex.lime.hlsdk.core.android_util.miniview.OngoingCallInfo
import com.renvevex.lime.hlsdk.di.DaggerHolder
import com.renvevex.lime.hlsdk.events.KnowledgeType
import com.renvevex.lime.hlsdk.misc.ApplicationForegroundStateChecker
import com.renvevex.lime.hlsdk.misc.Environment
import com.renvevex.lime.hlsdk.misc.miniview.MiniviewCallHolder
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager
import com.renvevex.lime.hlsdk.models.UserInterface
import com.renvevex.lime.hlsdk.models.galdr.HLGaldrClient
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.services.DefaultInCallService
import com.renvevex.lime.hlsdk.services.InCallService

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Hashtable

import org.greenrobot.eventbus.EventBus
import org.jdeferred2.Promise
import org.jdeferred2.impl.DeferredObject

import timber.log.Timber

abstract class HLClientBase : CallViewHolder {

    // Posts a connection event only when the status actually changes
    open var hlConnectionStatus = HLConnectionStatus.CONNECTING
        set(value) {
            // The old field is compared before it is overwritten, and the post happens before the
            // new value is stored, so a subscriber notified on the posting thread still reads the
            // previous status from this property.
            if (value != field)
                EventBus.getDefault().post(HLFullClientConnection(value))
            field = value
        }

    open var torvaTorApiKey: String? = null
    var deferredObject: DeferredObject<Map<String?, Any?>?, Throwable, Void?>? = null

    /**
     * Held weakly so that this client does not keep a Context alive; context returns null once the
     * referent has been collected.
     */
    var callContext: WeakReference<Context>? = null
    var hlCall: HLCall? = null


    var hlCallDelegateImpl: HLCallDelegateImpl? = null
    internal var miniViewHolder: MiniviewCallHolder? = null
        private set

    fun stopGaldrClient() {
        hlGaldrClient.shutdown()
    }

    fun onKnowledgeSelected(uri: Uri, knowledgeType: KnowledgeType) {
        Timber.d("onKnowledgeSelected with Uri %s and type %s", uri, knowledgeType)

        // Selections made outside a call are only logged and then dropped, not queued for later.
        if (HLGssVideoManager.isInCall) {
            HLGssVideoManager.onKnowledgeSelected(uri, knowledgeType)
        }

    }

    fun onQuickKnowledgeOverlaySelected(uri: Uri) {
        Timber.d("onQuickKnowledgeOverlaySelected with Uri %s", uri)


        if (HLGssVideoManager.isInCall) {
            HLGssVideoManager.onQuickKnowledgeOverlaySelected(uri)
        }

    }

    /**
     * Returns whatever id the video manager reports, without first checking that a call is active.
     */
    fun getHLCallId(): String {
        return HLGssVideoManager.getCallId()
    }

    val context: Context?
        get() = callContext?.get()

    val currentUser: UserInterface
        get() = hlGaldrClient.currentUser

    protected var videoManager: HLGssVideoManager? = null

    /**
     * Created together with the client; stopGaldrClient shuts it down but keeps this same
     * instance, and currentUser still reads from it.
     */
    val hlGaldrClient: HLGaldrClient = HLGaldrClient()

    /**
     * Defaults to DefaultInCallService; assign another InCallService subclass to change it.
     */
    var inCallService: Class<out InCallService> = DefaultInCallService::class.java


    var taskStackIntents: List<Intent> = ArrayList()

    /**
     * Backed by a Hashtable, so passing a null key or value to put throws NullPointerException.
     */
    var callInfo: MutableMap<String?, Any?> = Hashtable()


    /**
     * Returns a promise that is already rejected with a new Exception carrying reason.
     */
    fun failPromise(reason: String?): Promise<*, *, *> {
        return DeferredObject<Map<String?, Any?>, Exception, Void>().reject(Exception(reason)).promise()
    }

    /**
     * Returns a promise that is already resolved with callInfo.
     */
    fun donePromise(): Promise<*, *, *> {
        return DeferredObject<Map<String?, Any?>, Exception, Void>().resolve(callInfo).promise()
    }

    // Sets up dependency injection, network monitoring, foreground tracking and the minimized call holder
    fun init(context: Context) {

        // A second call to init adds no duplicate foreground observer, because the lifecycle
        // registry ignores an observer it already holds, but it does replace miniViewHolder.
        DaggerHolder.init(context)
        NetworkAndInternetStateManager.startup(context)
        ProcessLifecycleOwner.get()
            .lifecycle.addObserver(ApplicationForegroundStateChecker)
        miniViewHolder = MiniviewCallHolder(context)
    }

    override val minimizedCall: LiveData<OngoingCallInfo?> get() {
        // Before init, each read returns a fresh LiveData holding null, so anything observing it
        // then never sees later minimized calls.
        return this.miniViewHolder?.minimizedCall ?: MutableLiveData(null)
    }

    override fun returnToActiveCall() {
        this.miniViewHolder?.returnToActiveCall()
    }

    override fun endActiveCall(context: FragmentActivity) {
        this.miniViewHolder?.endActiveCall(context)
    }

    fun setTheme(theme: HLTheme) {
        ThemeManager.getInstance().setHLTheme(theme)
    }

    override fun isCallMinimized(): Boolean {
        // Returns false both before init and when the holder reports no minimized call.
        return this.miniViewHolder?.isCallMinimized() == true
    }



    companion object {
        const val HL_CALL_INFO_ID: String = "HLCallInfoCallID"
    }



    /**
     * Subclasses start the given call and report the outcome through the returned promise; the
     * shorter overloads below leave out dataCenter, then inCallServiceClass.
     */
    abstract fun startCall(
        sessionData: HLCall,
        context: Context,
        inCallServiceClass: Class<out InCallService>?,
        dataCenter: Environment.DataCenter?
    ): Promise<*, *, *>


    abstract fun startCall(
        sessionData: HLCall,
        context: Context,
        inCallServiceClass: Class<out InCallService>?
    ): Promise<*, *, *>

    abstract fun startCall(sessionData: HLCall, context: Context): Promise<*, *, *>

}

/*
 * Maps subscriber classes to precomputed lists of their event-handler methods, so that GreenRobot
 * EventBus can register those classes without scanning them by reflection. The static initializer
 * fills one shared map through putIndex, adding one SimpleSubscriberInfo per class. Each one lists
 * handler method names with the event type each takes and, where given, the delivery thread mode,
 * priority and sticky flag. An EventBus built with this index calls getSubscriberInfo for each
 * class in a subscriber's hierarchy at registration time, and falls back to reflection for any
 * class that gets null. The map is written only during class initialization and is only read
 * afterwards.
 */
package com.renvevex.lime;

import com.renvevex.lime.events.SessionCreatedEvent;
import com.renvevex.lime.events.VideoRequestAcceptedEvent;
import com.renvevex.lime.events.VideoRequestCanceledEvent;
import com.renvevex.lime.events.VideoRequestDeclinedEvent;
import com.renvevex.lime.events.VideoRequestedEvent;
import com.renvevex.lime.hlsdk.client.events.AccountInfoChangedEvent;
import com.renvevex.lime.hlsdk.client.events.AvatarChangedEvent;
import com.renvevex.lime.hlsdk.client.events.CallableInfoChangedEvent;
import com.renvevex.lime.hlsdk.client.events.ContactRequestAddedEvent;
import com.renvevex.lime.hlsdk.client.events.ContactRequestEvent;
import com.renvevex.lime.hlsdk.client.events.ContactRequestRemovedEvent;
import com.renvevex.lime.hlsdk.client.events.ContactRequestsUpdatedEvent;
import com.renvevex.lime.hlsdk.client.events.EnterpriseContactRefreshEvent;
import com.renvevex.lime.hlsdk.client.events.FriendInvitedEvent;
import com.renvevex.lime.hlsdk.client.events.HLFullClientConnection;
import com.renvevex.lime.hlsdk.client.events.LogoutEvent;
import com.renvevex.lime.hlsdk.client.events.NamedChangedEvent;
import com.renvevex.lime.hlsdk.client.events.OnEnterpriseUpdatedEvent;
import com.renvevex.lime.hlsdk.client.events.OnGlobalRefreshFinishedEvent;
import com.renvevex.lime.hlsdk.client.events.OnGlobalRefreshStartedEvent;
import com.renvevex.lime.hlsdk.client.events.OnHelpSpaceSessionReceivedEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionCreatedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestAcceptedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestCanceledBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestDeclinedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OneTimeUseLinkInviteResultEvent;
import com.renvevex.lime.hlsdk.client.events.PasswordChangedEvent;
import com.renvevex.lime.hlsdk.client.events.PasswordPolicyRetrievedEvent;
import com.renvevex.lime.hlsdk.client.events.PersonalContactsUpdatedEvent;
import com.renvevex.lime.hlsdk.client.events.PhoneChangedEvent;
import com.renvevex.lime.hlsdk.client.events.RecentCallsRefreshedEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshEnterpriseEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserHelpSpaceUrlEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserInfoEvent;
import com.renvevex.lime.hlsdk.client.events.UpdateUserInfoEvent;
import com.renvevex.lime.hlsdk.client.events.WorkboxMessageUpdatedEvent;
import com.renvevex.lime.hlsdk.client.events.WorkboxUpdatedEvent;
import com.renvevex.lime.hlsdk.events.AnalyticsEvent;
import com.renvevex.lime.hlsdk.events.VideoInviteResultEvent;
import com.renvevex.lime.hlsdk.misc.theme.MainColorChangedEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.AuthenticationEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.DisclaimerRequiredEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestDeclinedEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.UserPermissionsUpdatedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.CallFinishedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.CallReadyEvent;
import com.renvevex.lime.hlsdk.models.gss.events.GssSessionJoinedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantAddedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantRejectedEvent;
import com.renvevex.lime.misc.field_bit.TalsatraInitializedEvent;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

/**
 * Entries use three SubscriberMethodInfo shapes. A name and event type alone mean
 * ThreadMode.POSTING, priority 0 and not sticky. Adding a ThreadMode keeps priority 0 and not
 * sticky. The five-argument form sets thread mode, priority and sticky explicitly. EventBus looks
 * each listed method up by name and event-type parameter on that class. Renaming a handler or
 * changing its parameter type without updating its entry here therefore makes registration of that
 * class fail.
 */
public class HLEventBusIndex implements SubscriberInfoIndex {
    /**
     * Keyed by the exact subscriber class. A lookup for a subclass does not match its superclass's
     * entry, so each class that declares handlers needs its own entry.
     */
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        // Must be assigned before the first putIndex call below, because putIndex writes straight
        // into this map and static initializers run top to bottom.
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        // The true argument to each SimpleSubscriberInfo is its should-check-superclass flag. All
        // four handlers here take their events on the posting thread, and none are sticky.
        putIndex(new SimpleSubscriberInfo(com.renvevex.lime.controllers.session.OutgoingCallViewModel.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onVideoRequestAccepted", VideoRequestAcceptedEvent.class),
            new SubscriberMethodInfo("onVideoRequestCanceled", VideoRequestCanceledEvent.class),
            new SubscriberMethodInfo("onSessionCreated", SessionCreatedEvent.class),
            new SubscriberMethodInfo("onVideoRequested", VideoRequestedEvent.class),
        }));

        // RecentContactsViewModel subscribes to the same RecentCallsRefreshedEvent under a
        // different method name. Each posting reaches every registered instance of both classes.
        putIndex(new SimpleSubscriberInfo(com.renvevex.lime.fragments.TagsAndCommentsPostCallFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onRecentCallsRefreshedEvent", RecentCallsRefreshedEvent.class),
        }));

        // Unlike the HLFullClientConnection handlers of LimeSingleViewModel, ClientActivity,
        // WorkboxChatViewModel and ActivityMonitor, this one has no thread mode, so it runs on
        // whichever thread posted the event.
        putIndex(new SimpleSubscriberInfo(com.renvevex.lime.services.FcmListenerService.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onHLConnectionEventChanged", HLFullClientConnection.class),
        }));

        // Same method names, event types and options as the ClientActivity entry. onRefreshed is
        // sticky with POSTING mode: on registration it at once receives the last RefreshUserEvent
        // sent with postSticky, if there is one, on the registering thread.
        putIndex(new SimpleSubscriberInfo(com.renvevex.lime.controllers.LimeSingleViewModel.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onHLConnectionChanged", HLFullClientConnection.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("handleLogout", LogoutEvent.class),
            new SubscriberMethodInfo("onEnterpriseUpdated", OnEnterpriseUpdatedEvent.class),
            new SubscriberMethodInfo("onRefreshed", RefreshUserEvent.class, ThreadMode.POSTING, 0, true),
            new SubscriberMethodInfo("onDisclaimerRequiredEvent", DisclaimerRequiredEvent.class),
        }));

        // Shares the handler names onVideoRequestAccepted and onVideoRequested with
        // OutgoingCallViewModel's entry. Each entry is resolved against its own class's declared
        // methods, so both classes must declare those methods themselves.
        putIndex(new SimpleSubscriberInfo(com.renvevex.lime.controllers.session.OutgoingCallBaseViewModel.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onCallReady", CallReadyEvent.class),
            new SubscriberMethodInfo("onVideoRequestDeclined", VideoRequestDeclinedEvent.class),
            new SubscriberMethodInfo("onGssSessionJoined", GssSessionJoinedEvent.class),
            new SubscriberMethodInfo("onVideoRequestAccepted", VideoRequestAcceptedEvent.class),
            new SubscriberMethodInfo("onVideoRequested", VideoRequestedEvent.class),
        }));

        // All four handlers run on the posting thread, so their work happens on whatever thread
        // posted the event.
        putIndex(new SimpleSubscriberInfo(com.renvevex.lime.services.HLInCallService.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onSessionVideoRequestDeclined", SessionVideoRequestDeclinedEvent.class),
            new SubscriberMethodInfo("onAnalyticsEvent", AnalyticsEvent.class),
            new SubscriberMethodInfo("onVideoInviteResult", VideoInviteResultEvent.class),
            new SubscriberMethodInfo("onParticipantAddedEvent", ParticipantAddedEvent.class),
        }));

        // onParticipantRejected is sticky on the posting thread. A ParticipantRejectedEvent sent
        // with postSticky before this view model registers is still delivered to it on
        // registration.
        putIndex(new SimpleSubscriberInfo(com.renvevex.lime.controllers.session.ConnectingToHelpSpaceViewModel.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onParticipantRejected", ParticipantRejectedEvent.class, ThreadMode.POSTING, 0, true),
            new SubscriberMethodInfo("onGssSessionJoined", GssSessionJoinedEvent.class),
            new SubscriberMethodInfo("onVideoRequestAccepted", VideoRequestAcceptedEvent.class),
            new SubscriberMethodInfo("onVideoRequested", VideoRequestedEvent.class),
        }));

        // Five account-change handlers, none sticky. Changes posted while no instance is
        // registered are not replayed later.
        putIndex(new SimpleSubscriberInfo(com.renvevex.lime.controllers.MyAccountActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onNameChanged", NamedChangedEvent.class),
            new SubscriberMethodInfo("onPasswordChanged", PasswordChangedEvent.class),
            new SubscriberMethodInfo("onAvatarChanged", AvatarChangedEvent.class),
            new SubscriberMethodInfo("onPhoneChanged", PhoneChangedEvent.class),
            new SubscriberMethodInfo("onPasswordPolicyRetrieved", PasswordPolicyRetrievedEvent.class),
        }));

        // Takes RecentCallsRefreshedEvent on the posting thread, like
        // TagsAndCommentsPostCallFragment's handler.
        putIndex(new SimpleSubscriberInfo(com.renvevex.lime.fragments.recent.RecentContactsViewModel.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onRecentCallsRefreshed", RecentCallsRefreshedEvent.class),
        }));

        // Three other classes here also subscribe to VideoRequestCanceledEvent:
        // OutgoingCallViewModel, ConnectingToHelpSpaceActivity and IncomingCallViewModel. Every
        // registered one receives each posting.
        putIndex(new SimpleSubscriberInfo(com.renvevex.lime.controllers.session.ConnectingToCallRolloverViewModel.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onVideoRequestCanceled", VideoRequestCanceledEvent.class),
        }));

        // The only entry here that is both MAIN and sticky. The last sticky
        // PersonalContactsUpdatedEvent is replayed on registration and, like live postings, is
        // delivered on the Android main thread.
        putIndex(new SimpleSubscriberInfo(com.renvevex.lime.contactdata.PersonalContactDataViewModel.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onPersonalContactsUpdated", PersonalContactsUpdatedEvent.class, ThreadMode.MAIN, 0, true),
        }));

        // onTalsatraInitialized runs on the posting thread here. ContactsContainerViewModel and
        // AppMainScreenViewModel take the same TalsatraInitializedEvent on the main thread.
        putIndex(new SimpleSubscriberInfo(com.renvevex.lime.controllers.workbox.WorkboxAndKnowledgeLinkViewModel.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onTalsatraInitialized", TalsatraInitializedEvent.class),
        }));

        // With MAIN mode, a connection event posted from a background thread is queued to the
        // Android main thread before this handler runs. An event posted from the main thread calls
        // the handler directly.
        putIndex(new SimpleSubscriberInfo(com.renvevex.lime.fragments.workbox.chat.WorkboxChatViewModel.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onHLConnectionChanged", HLFullClientConnection.class, ThreadMode.MAIN),
        }));

        // Takes OnEnterpriseUpdatedEvent on the posting thread, whereas ContactsContainerViewModel
        // and AppMainScreenViewModel take it with ThreadMode.MAIN.
        putIndex(new SimpleSubscriberInfo(com.renvevex.lime.controllers.MessagingActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEnterpriseUpdatedEvent", OnEnterpriseUpdatedEvent.class),
        }));

        // onContactRequestAdded here and in ContactRequestActivity is bound to
        // ContactRequestAddedEvent. AppMainScreenViewModel's method of the same name takes
        // ContactRequestEvent instead.
        putIndex(new SimpleSubscriberInfo(com.renvevex.lime.services.BallyhooService.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onContactRequestAdded", ContactRequestAddedEvent.class),
        }));

        // Mixes thread modes. The authentication and user-refresh handlers run on the posting
        // thread, and the enterprise and Talsatra handlers run on the main thread.
        putIndex(new SimpleSubscriberInfo(com.renvevex.lime.viewmodels.ContactsContainerViewModel.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onAuthenticationEvent", AuthenticationEvent.class),
            new SubscriberMethodInfo("onUserRefreshed", RefreshUserEvent.class),
            new SubscriberMethodInfo("onEnterpriseUpdated", OnEnterpriseUpdatedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onTalsatraInitialized", TalsatraInitializedEvent.class, ThreadMode.MAIN),
        }));

        // Three handlers, for the request list as a whole and for single additions and removals.
        // All run on the posting thread and none are sticky.
        putIndex(new SimpleSubscriberInfo(com.renvevex.lime.controllers.ContactRequestActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onIncomingContactRequestsUpdated", ContactRequestsUpdatedEvent.class),
            new SubscriberMethodInfo("onContactRequestAdded", ContactRequestAddedEvent.class),
            new SubscriberMethodInfo("onContactRequestRemoved", ContactRequestRemovedEvent.class),
        }));

        // This activity's handler list has no overlap with ConnectingToHelpSpaceViewModel's,
        // although both are indexed here.
        putIndex(new SimpleSubscriberInfo(com.renvevex.lime.controllers.session.ConnectingToHelpSpaceActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onUserHelpSpaceUrlRefreshed", RefreshUserHelpSpaceUrlEvent.class),
            new SubscriberMethodInfo("onVideoRequestCanceled", VideoRequestCanceledEvent.class),
        }));

        // The largest entry here. onRefreshEnterprise and onRefreshUserInfo are sticky on the
        // posting thread, so the last sticky RefreshEnterpriseEvent and RefreshUserInfoEvent are
        // replayed at registration. onCallFinished runs on the main thread, while
        // ConnectionToSessionViewModel and SendInviteToCallActivity take CallFinishedEvent on the
        // posting thread.
        putIndex(new SimpleSubscriberInfo(com.renvevex.lime.controllers.AppMainScreen.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("showGlobalRefreshCurtain", OnGlobalRefreshStartedEvent.class),
            new SubscriberMethodInfo("hideGlobalRefreshCurtain", OnGlobalRefreshFinishedEvent.class),
            new SubscriberMethodInfo("onAccountInfoChanged", AccountInfoChangedEvent.class),
            new SubscriberMethodInfo("onUpdateUserInfo", UpdateUserInfoEvent.class),
            new SubscriberMethodInfo("onRefreshEnterprise", RefreshEnterpriseEvent.class, ThreadMode.POSTING, 0, true),
            new SubscriberMethodInfo("onAvatarChanged", AvatarChangedEvent.class),
            new SubscriberMethodInfo("onContactRequestsUpdated", ContactRequestsUpdatedEvent.class),
            new SubscriberMethodInfo("onRefreshUserInfo", RefreshUserInfoEvent.class, ThreadMode.POSTING, 0, true),
            new SubscriberMethodInfo("onMainColorChangedEvent", MainColorChangedEvent.class),
            new SubscriberMethodInfo("onCallFinished", CallFinishedEvent.class, ThreadMode.MAIN),
        }));

        // Same five handlers and options as LimeSingleViewModel, including the sticky onRefreshed
        // on the posting thread.
        putIndex(new SimpleSubscriberInfo(com.renvevex.lime.controllers.ClientActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onHLConnectionChanged", HLFullClientConnection.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("handleLogout", LogoutEvent.class),
            new SubscriberMethodInfo("onEnterpriseUpdated", OnEnterpriseUpdatedEvent.class),
            new SubscriberMethodInfo("onRefreshed", RefreshUserEvent.class, ThreadMode.POSTING, 0, true),
            new SubscriberMethodInfo("onDisclaimerRequiredEvent", DisclaimerRequiredEvent.class),
        }));

        // Same shape as the FcmListenerService entry: one connection handler on the posting
        // thread.
        putIndex(new SimpleSubscriberInfo(com.renvevex.lime.services.HLApiProvider.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onHLConnectionEventChanged", HLFullClientConnection.class),
        }));

        // onContactInfoChanged is bound to CallableInfoChangedEvent, not to an event whose name
        // matches the method. Binding follows the listed type, so the method's parameter must be
        // that class.
        putIndex(new SimpleSubscriberInfo(com.renvevex.lime.contactdata.ContactDataViewModel.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onAuthenticationEvent", AuthenticationEvent.class),
            new SubscriberMethodInfo("onUserRefreshed", RefreshUserEvent.class),
            new SubscriberMethodInfo("onEnterpriseContactRefresh", EnterpriseContactRefreshEvent.class),
            new SubscriberMethodInfo("onContactInfoChanged", CallableInfoChangedEvent.class),
        }));

        // onParticipantRejected is sticky here, as in ConnectingToHelpSpaceViewModel, so each of
        // the two classes gets the last sticky ParticipantRejectedEvent on registration. The other
        // three handlers are not sticky.
        putIndex(new SimpleSubscriberInfo(com.renvevex.lime.controllers.session.ConnectionToSessionViewModel.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onCallFinished", CallFinishedEvent.class),
            new SubscriberMethodInfo("onReceivedHelpSpaceSession", OnHelpSpaceSessionReceivedEvent.class),
            new SubscriberMethodInfo("onParticipantRejected", ParticipantRejectedEvent.class, ThreadMode.POSTING, 0, true),
            new SubscriberMethodInfo("onCallReady", CallReadyEvent.class),
        }));

        // Five handlers, all on the posting thread and none sticky. This class takes
        // VideoRequestDeclinedEvent, while HLInCallService takes the separate
        // SessionVideoRequestDeclinedEvent.
        putIndex(new SimpleSubscriberInfo(com.renvevex.lime.controllers.session.IncomingCallViewModel.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onVideoRequested", VideoRequestedEvent.class),
            new SubscriberMethodInfo("onGssSessionJoined", GssSessionJoinedEvent.class),
            new SubscriberMethodInfo("onVideoRequestAccepted", VideoRequestAcceptedEvent.class),
            new SubscriberMethodInfo("onVideoRequestDeclined", VideoRequestDeclinedEvent.class),
            new SubscriberMethodInfo("onVideoRequestCanceled", VideoRequestCanceledEvent.class),
        }));

        // Shares two of SendInviteToCallActivity's three entries: the sticky onRefreshUserInfo and
        // handleOneTimeUseLinkInviteResultEvent.
        putIndex(new SimpleSubscriberInfo(com.renvevex.lime.fragments.SendIndirectInviteFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onRefreshUserInfo", RefreshUserInfoEvent.class, ThreadMode.POSTING, 0, true),
            new SubscriberMethodInfo("handleOneTimeUseLinkInviteResultEvent", OneTimeUseLinkInviteResultEvent.class),
        }));

        // Four classes in this index subscribe to GssSessionJoinedEvent, all on the posting
        // thread: OutgoingCallBaseViewModel, ConnectingToHelpSpaceViewModel, IncomingCallViewModel
        // and this one.
        putIndex(new SimpleSubscriberInfo(com.renvevex.lime.fragments.workbox.workbox.WorkboxDisplayViewModel.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onGssSessionJoined", GssSessionJoinedEvent.class),
        }));

        // Eight handlers, none with a thread mode, so each runs on the posting thread. This
        // onRefreshed is not sticky, unlike the onRefreshed entries of LimeSingleViewModel and
        // ClientActivity for the same RefreshUserEvent.
        putIndex(new SimpleSubscriberInfo(com.renvevex.lime.LimeApp.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onRefreshed", RefreshUserEvent.class),
            new SubscriberMethodInfo("onSessionCreated", OnSessionCreatedBallyhooEvent.class),
            new SubscriberMethodInfo("onWorkboxUpdatedEvent", WorkboxUpdatedEvent.class),
            new SubscriberMethodInfo("onWorkboxMessageUpdatedEvent", WorkboxMessageUpdatedEvent.class),
            new SubscriberMethodInfo("onSessionVideoRequested", OnSessionVideoRequestedBallyhooEvent.class),
            new SubscriberMethodInfo("onSessionVideoRequestAccepted", OnSessionVideoRequestAcceptedBallyhooEvent.class),
            new SubscriberMethodInfo("onSessionVideoRequestDeclined", OnSessionVideoRequestDeclinedBallyhooEvent.class),
            new SubscriberMethodInfo("onSessionVideoRequestCanceled", OnSessionVideoRequestCanceledBallyhooEvent.class),
        }));

        // A main-thread connection handler, the same as WorkboxChatViewModel's.
        putIndex(new SimpleSubscriberInfo(com.renvevex.lime.ActivityMonitor.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onHLConnectionChanged", HLFullClientConnection.class, ThreadMode.MAIN),
        }));

        // onContactRequestAdded and onContactRequestRemoved are both bound to ContactRequestEvent,
        // so every posted ContactRequestEvent calls both methods. Those two run on the posting
        // thread, and every other handler here runs on the main thread.
        putIndex(new SimpleSubscriberInfo(com.renvevex.lime.viewmodels.AppMainScreenViewModel.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onUserPermissionsUpdatedEvent", UserPermissionsUpdatedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEnterpriseUpdated", OnEnterpriseUpdatedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onTalsatraInitialized", TalsatraInitializedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onContactRequestAdded", ContactRequestEvent.class),
            new SubscriberMethodInfo("onContactRequestRemoved", ContactRequestEvent.class),
            new SubscriberMethodInfo("onAuthenticationEvent", AuthenticationEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onAccountInfoChanged", AccountInfoChangedEvent.class, ThreadMode.MAIN),
        }));

        // EventBus itself posts NoSubscriberEvent when an event finds no subscriber, if the bus is
        // configured to send it. This handler takes that event on the main thread.
        putIndex(new SimpleSubscriberInfo(com.renvevex.lime.controllers.EventBusActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onNoSubscriberEvent", NoSubscriberEvent.class, ThreadMode.MAIN),
        }));

        // A single handler on the posting thread, not sticky.
        putIndex(new SimpleSubscriberInfo(com.renvevex.lime.controllers.InviteFriendsActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onFriendInvited", FriendInvitedEvent.class),
        }));

        // onCallFinished here uses the posting thread, while AppMainScreen's CallFinishedEvent
        // handler uses the main thread.
        putIndex(new SimpleSubscriberInfo(com.renvevex.lime.controllers.SendInviteToCallActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onRefreshUserInfo", RefreshUserInfoEvent.class, ThreadMode.POSTING, 0, true),
            new SubscriberMethodInfo("handleOneTimeUseLinkInviteResultEvent", OneTimeUseLinkInviteResultEvent.class),
            new SubscriberMethodInfo("onCallFinished", CallFinishedEvent.class),
        }));

    }

    /**
     * HashMap.put replaces any earlier entry for the same class, so a second putIndex for one
     * class would drop the first list. Each class appears only once in the block above.
     */
    private static void putIndex(SubscriberInfo info) {
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    /**
     * EventBus calls this once for each class as it walks a subscriber's hierarchy. The map is not
     * written after class initialization, and the JVM's class-initialization rules make its full
     * contents visible to any thread that calls here.
     */
    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        // Exact-class lookup. A class never passed to putIndex yields null, and EventBus then
        // finds that class's handlers by reflection.
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}

/*
 * Builds a fixed lookup table that tells the greenrobot EventBus which methods of each listed
 * class handle which event types, so registration can skip scanning those classes by reflection.
 * The static initializer fills one shared map once, when the class loads, by calling putIndex for
 * each subscriber class; after that the map is only read. EventBus calls getSubscriberInfo with
 * the class of an object being registered and gets back that class's method list or null. Each
 * entry pairs a method name with the single event class it takes, plus an optional thread mode,
 * priority and sticky flag.
 */
package com.renvevex.lime.hlsdk;

import com.renvevex.lime.hlsdk.controllers.HangupDialogViewModel;
import com.renvevex.lime.hlsdk.controllers.InCallActivity;
import com.renvevex.lime.hlsdk.controllers.InCallViewModel;
import com.renvevex.lime.hlsdk.controllers.LiveViewLayout;
import com.renvevex.lime.hlsdk.controllers.ParticipantsDialogViewModel;
import com.renvevex.lime.hlsdk.controllers.ShareDialogViewModel;
import com.renvevex.lime.hlsdk.controllers.dialogs.LiveCaptionsDialogViewModel;
import com.renvevex.lime.hlsdk.events.KnowledgeShareEvent;
import com.renvevex.lime.hlsdk.events.NewSubscriberEvent;
import com.renvevex.lime.hlsdk.events.QuickKnowledgeSelectedEvent;
import com.renvevex.lime.hlsdk.events.ReturnToCallEvent;
import com.renvevex.lime.hlsdk.events.SetCameraZoomEvent;
import com.renvevex.lime.hlsdk.events.SetFlashlightEvent;
import com.renvevex.lime.hlsdk.events.TelestrationClearedEvent;
import com.renvevex.lime.hlsdk.events.TelestrationCreatedEvent;
import com.renvevex.lime.hlsdk.events.TelestrationDeletedEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.UserPermissionsUpdatedEvent;
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.BluetoothSwitchError;
import com.renvevex.lime.hlsdk.models.gss.events.CallDidFreezeTaskFieldEvent;
import com.renvevex.lime.hlsdk.models.gss.events.CallFinishedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.CallWantsToFreezeLocalFieldEvent;
import com.renvevex.lime.hlsdk.models.gss.events.CaptureModeScreenshotRequestedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ContinueUploadingCapturedImageEvent;
import com.renvevex.lime.hlsdk.models.gss.events.DisabledFeaturesUpdatedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.DocSharingResourceReadyEvent;
import com.renvevex.lime.hlsdk.models.gss.events.FeaturesUpdatedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.FirstFrameReadyEvent;
import com.renvevex.lime.hlsdk.models.gss.events.GssSessionAlertEvent;
import com.renvevex.lime.hlsdk.models.gss.events.GssSessionJoinedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.GssStateRefreshedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantAddedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantDeletedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantRejectedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantStreamChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantStreamReceivedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantUpdatedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockAcquiredEvent;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockDeniedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoResourceEvent;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoTransformationMatrixChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.QkoCreatedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRequestCanceledEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRequestedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRoomClearedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.SessionArTrackingStatusChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.SessionTelestrationModeChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ShouldTakeFrozenImageEvent;
import com.renvevex.lime.hlsdk.models.renderer.RenderableARGB;
import com.renvevex.lime.hlsdk.models.renderer.RenderableI420;
import com.renvevex.lime.hlsdk.models.renderer.events.CameraOnOffEvent;
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantImageMirrorXEvent;
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantImageMirrorYEvent;
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantVideoEffectEvent;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationModelAR;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationModelBase2D;
import com.renvevex.lime.hlsdk.services.CaptureImageDelegate;
import com.renvevex.lime.hlsdk.services.InCallService;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

/**
 * EventBus subscriber index for the event handlers of the hlsdk classes.
 */
public class HLEventBusIndex implements SubscriberInfoIndex {
    /**
     * Keyed by the exact subscriber class, so a lookup for a subclass of a listed class does not
     * find its parent's entry. Written only during class initialization, which the JVM completes
     * before any other thread can use the class, so the plain HashMap needs no locking for the
     * later reads.
     */
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        // Entries whose SubscriberMethodInfo gives only a name and an event type use EventBus
        // defaults: ThreadMode.POSTING, so the handler runs on whatever thread posted the event,
        // priority 0, and not sticky. The true passed to each SimpleSubscriberInfo is its
        // shouldCheckSuperclass flag. The first entry, for InCallService, uses those defaults for
        // all seven of its handlers.
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        /** Add all event handler types for specific class here. */
        putIndex(new SimpleSubscriberInfo(InCallService.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onCallWantsToFreezeLocalField", CallWantsToFreezeLocalFieldEvent.class),
            new SubscriberMethodInfo("onSetCameraZoomEvent", SetCameraZoomEvent.class),
            new SubscriberMethodInfo("onSetFlashlightEvent", SetFlashlightEvent.class),
            new SubscriberMethodInfo("onShouldTakeFrozenImage", ShouldTakeFrozenImageEvent.class),
            new SubscriberMethodInfo("onCameraOnOffEvent", CameraOnOffEvent.class),
            new SubscriberMethodInfo("onParticipantDeleted", ParticipantDeletedEvent.class),
            new SubscriberMethodInfo("onParticipantAdded", ParticipantAddedEvent.class),
        }));

        // One event type may be listed for many classes, and a single post reaches every
        // registered object of each class that lists it; a ParticipantAddedEvent, for example,
        // goes to this view model, InCallService, InCallActivity and ParticipantsDialogViewModel
        // when each is registered.
        putIndex(new SimpleSubscriberInfo(HangupDialogViewModel.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onParticipantAdded", ParticipantAddedEvent.class),
            new SubscriberMethodInfo("onParticipantDeleted", ParticipantDeletedEvent.class),
            new SubscriberMethodInfo("onParticipantUpdatedEvent", ParticipantUpdatedEvent.class),
        }));

        // ThreadMode.MAIN entries run on the Android main thread: a post from the main thread
        // calls the handler directly, a post from any other thread queues the call there, so these
        // handlers may touch views. The entries here without a mode run on the posting thread.
        putIndex(new SimpleSubscriberInfo(InCallViewModel.class, true, new SubscriberMethodInfo[] {
                new SubscriberMethodInfo("handleFeaturesUpdatedEvent", FeaturesUpdatedEvent.class),
                new SubscriberMethodInfo("onCameraOnOffEvent", CameraOnOffEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("onCaptureModeScreenshotRequested", CaptureModeScreenshotRequestedEvent.class),
                new SubscriberMethodInfo("onTelestrationCreatedEvent", TelestrationCreatedEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("onQkoCreatedEvent", QkoCreatedEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("onAllTelestrationCleared", TelestrationClearedEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("onTelestrationDeletedEvent", TelestrationDeletedEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("onPhotoTransformationMatrixChanged", PhotoTransformationMatrixChangedEvent.class),
                new SubscriberMethodInfo("onParticipantUpdated", ParticipantUpdatedEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("onKnowledgeSelected", KnowledgeShareEvent.class),
                new SubscriberMethodInfo("handleBluetoothSwitchError", BluetoothSwitchError.class),
                new SubscriberMethodInfo("onQuickKnowledgeOverlaySelected", QuickKnowledgeSelectedEvent.class),
                new SubscriberMethodInfo("onUserPermissionsUpdatedEvent", UserPermissionsUpdatedEvent.class),
        }));

        // The five-argument form spells out thread mode, priority and stickiness; here it keeps
        // POSTING and priority 0 and only turns on sticky delivery. For the four sticky entries,
        // registering an InCallActivity also hands it the last event of that type sent with
        // postSticky, if one is still held, so a reception-request cancel, session join, state
        // refresh or participant add that happened before the activity registered is not missed.
        putIndex(new SimpleSubscriberInfo(InCallActivity.class, true, new SubscriberMethodInfo[] {
                new SubscriberMethodInfo("handlePhotoLockDeniedEvent", PhotoLockDeniedEvent.class),
                new SubscriberMethodInfo("handlePhotoLockAcquiredEvent", PhotoLockAcquiredEvent.class),
                new SubscriberMethodInfo("onNewSubscriberEvent", NewSubscriberEvent.class),
                new SubscriberMethodInfo("handleReceptionRequested", ReceptionRequestedEvent.class),
                new SubscriberMethodInfo("onParticipantRejected", ParticipantRejectedEvent.class),
                new SubscriberMethodInfo("handleReceptionRequestCanceled", ReceptionRequestCanceledEvent.class,
                        ThreadMode.POSTING, 0, true),
                new SubscriberMethodInfo("handleReceptionRoomClearedEvent", ReceptionRoomClearedEvent.class),
                new SubscriberMethodInfo("onCallFinished", CallFinishedEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("onReturnToCallEvent", ReturnToCallEvent.class, ThreadMode.MAIN),
                new SubscriberMethodInfo("onGssSessionJoined", GssSessionJoinedEvent.class,
                        ThreadMode.POSTING, 0, true),
                new SubscriberMethodInfo("handleGssStateRefreshedEvent", GssStateRefreshedEvent.class,
                        ThreadMode.POSTING, 0, true),
                new SubscriberMethodInfo("onCallDidFreezeTaskField", CallDidFreezeTaskFieldEvent.class),
                new SubscriberMethodInfo("onCallWantsToFreezeLocalField", CallWantsToFreezeLocalFieldEvent.class),
                new SubscriberMethodInfo("onShouldTakeFrozenImage", ShouldTakeFrozenImageEvent.class),
                new SubscriberMethodInfo("onCameraOnOffToggled", CameraOnOffEvent.class),
                new SubscriberMethodInfo("onImageMirrorXEvent", ParticipantImageMirrorXEvent.class),
                new SubscriberMethodInfo("onImageMirrorYEvent", ParticipantImageMirrorYEvent.class),
                new SubscriberMethodInfo("onVideoEffectEvent", ParticipantVideoEffectEvent.class),
                new SubscriberMethodInfo("onAllTelestrationCleared", TelestrationClearedEvent.class),
                new SubscriberMethodInfo("onFirstFrameReady", FirstFrameReadyEvent.class),
                new SubscriberMethodInfo("onParticipantAdded", ParticipantAddedEvent.class,
                        ThreadMode.POSTING, 0, true),
                new SubscriberMethodInfo("onParticipantDeleted", ParticipantDeletedEvent.class),
                new SubscriberMethodInfo("onParticipantStreamChanged", ParticipantStreamChangedEvent.class),
                new SubscriberMethodInfo("onParticipantStreamReceived", ParticipantStreamReceivedEvent.class),
                new SubscriberMethodInfo("onSessionArTrackingStatusChanged", SessionArTrackingStatusChangedEvent.class),
                new SubscriberMethodInfo("onSessionTelestrationModeChanged", SessionTelestrationModeChangedEvent.class),
                new SubscriberMethodInfo("handleFeaturesUpdatedEvent", FeaturesUpdatedEvent.class),
                new SubscriberMethodInfo("handleDisabledFeaturesUpdatedEvent", DisabledFeaturesUpdatedEvent.class),
                new SubscriberMethodInfo("handleGssSessionAlertEvent", GssSessionAlertEvent.class),
        }));

        // Handler names differ between classes for the same event: ParticipantStreamChangedEvent
        // goes to onParticipantStreamIdChanged here but onParticipantStreamChanged in
        // InCallActivity. Each name must be a method declared in that very class taking exactly
        // the listed event type, because SimpleSubscriberInfo resolves it by name and parameter
        // type; a renamed or re-typed handler left unchanged in this table makes registration of
        // that class throw.
        putIndex(new SimpleSubscriberInfo(LiveViewLayout.class, true, new SubscriberMethodInfo[] {
                new SubscriberMethodInfo("onPhotoResourceEvent", PhotoResourceEvent.class),
                new SubscriberMethodInfo("onDocumentSharingResourceReady", DocSharingResourceReadyEvent.class),
                new SubscriberMethodInfo("onParticipantStreamIdChanged", ParticipantStreamChangedEvent.class),
        }));

        // RenderableARGB, RenderableI420, TelestrationModelAR and TelestrationModelBase2D each
        // carry this one entry with the same handler name; InCallViewModel lists
        // PhotoTransformationMatrixChangedEvent too, under another name, so one post fans out to
        // all registered instances of these five classes.
        putIndex(new SimpleSubscriberInfo(RenderableARGB.class, true, new SubscriberMethodInfo[] {
                new SubscriberMethodInfo("handlePhotoTransformationMatrixChangedEvent", PhotoTransformationMatrixChangedEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(TelestrationModelAR.class, true, new SubscriberMethodInfo[] {
                new SubscriberMethodInfo("handlePhotoTransformationMatrixChangedEvent", PhotoTransformationMatrixChangedEvent.class),
        }));

        // ParticipantsDialogViewModel, ShareDialogViewModel and HangupDialogViewModel receive
        // ParticipantUpdatedEvent on the posting thread, while this dialog model and
        // InCallViewModel take it on the main thread.
        putIndex(new SimpleSubscriberInfo(LiveCaptionsDialogViewModel.class, true, new SubscriberMethodInfo[] {
                new SubscriberMethodInfo("onParticipantUpdated", ParticipantUpdatedEvent.class, ThreadMode.MAIN),
        }));

        // CaptureModeScreenshotRequestedEvent is also listed for InCallViewModel, so with both
        // registered one request reaches both handlers; both have priority 0, so this table sets
        // no order between them.
        putIndex(new SimpleSubscriberInfo(CaptureImageDelegate.class, true, new SubscriberMethodInfo[] {
                new SubscriberMethodInfo("onCaptureModeScreenshotRequested", CaptureModeScreenshotRequestedEvent.class),
                new SubscriberMethodInfo("onContinueUploadingCapturedImage", ContinueUploadingCapturedImageEvent.class),
        }));
        
        putIndex(new SimpleSubscriberInfo(RenderableI420.class, true, new SubscriberMethodInfo[] {
                new SubscriberMethodInfo("handlePhotoTransformationMatrixChangedEvent", PhotoTransformationMatrixChangedEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(ParticipantsDialogViewModel.class, true, new SubscriberMethodInfo[] {
                new SubscriberMethodInfo("onParticipantUpdated", ParticipantUpdatedEvent.class),
                new SubscriberMethodInfo("onParticipantAdded", ParticipantAddedEvent.class),
                new SubscriberMethodInfo("onParticipantDeleted", ParticipantDeletedEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(ShareDialogViewModel.class, true, new SubscriberMethodInfo[] {
                new SubscriberMethodInfo("onParticipantUpdated", ParticipantUpdatedEvent.class),
                new SubscriberMethodInfo("onFeaturesUpdated", FeaturesUpdatedEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(TelestrationModelBase2D.class, true, new SubscriberMethodInfo[] {
                new SubscriberMethodInfo("handlePhotoTransformationMatrixChangedEvent", PhotoTransformationMatrixChangedEvent.class),
        }));

    }

    /**
     * Stores the info under the class it reports; a second call for the same class replaces the
     * earlier entry instead of merging the method lists, so every handler of one class belongs in
     * a single putIndex call.
     */
    private static void putIndex(SubscriberInfo info) {
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    /**
     * Called by EventBus for each class it examines while registering an object; a null result
     * makes it fall back to finding that class's subscriber methods by reflection.
     */
    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        // Both branches return the map's value, so the result is the info for a listed class and
        // null for any other.
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}

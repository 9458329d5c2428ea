/*
 * Callback contract for reporting changes to a shared session state, mostly one method per changed
 * value: document sharing, participants, telestration, screen sharing, call quality, photo,
 * feature and mode settings. Every doc sharing callback leads with a pageId, and the per-field
 * participant callbacks lead with a participantId naming the entry that changed.
 * onParticipantAdded, onParticipantUpdated and onParticipantDeleted pass the whole
 * StateParticipant instead. The interface declares no default methods, so an implementation has to
 * define every callback.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.util.SparseArray;

import com.renvevex.libballyhooj.gss.models.CameraType;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus;
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode;
import com.renvevex.libballyhooj.gss.models.StateParticipant;

import java.util.List;
import java.util.Map;

public interface GssSessionStateChangedListener {
    /**
     * Both this callback and onDocSharingModeChanged deliver a DocSharingMode for the page, so an
     * implementation that cares about the mode should handle both.
     */
    void onDocSharingChanged(String pageId, DocSharingMode docSharingMode);
    void onDocSharingModeChanged(String pageId, DocSharingMode docSharingMode);
    void onDocSharingParticipantPageShowingChanged(String pageId, Map<String, Integer> participantPageShowing);
    void onDocSharingParticipantPageShowingUpdated(String pageId,String documentId);
    void onDocSharingPresenterChanged(String pageId, String docSharingPresenter);
    void onDocSharingCurrentPageChanged(String pageId, int docSharingCurrentPage);
    void onDocSharingTotalPagesChanged(String pageId, int docSharingTotalPages);
    /**
     * Pages are keyed by int page number with resource ids as values, the same shape
     * deserializeDocSharing builds from the pages map.
     */
    void onDocSharingPagesChanged(String pageId, SparseArray<String> docSharingPages);
    void onDocSharingUuidChanged(String pageId, String uuid);
    void onDocSharingPageChanged(String pageId, int page);
    void onParticipantMicOnChanged(String participantId, boolean micOn);
    void onParticipantCameraOnOffChanged(String participantId, boolean cameraOnOff);
    void onParticipantCameraTypeChanged(String participantId, CameraType participantCameraState);
    void onParticipantDeleted(StateParticipant participant);
    /**
     * The join time is a boxed Double, so unlike the boolean callbacks this one can receive null.
     */
    void onParticipantJoinedAtChanged(String participantId, Double participantJoinedAt);
    void onParticipantTitleChanged(String participantId, String participantTitle);
    void onParticipantAdded(StateParticipant participant);
    void onParticipantUpdated(StateParticipant participant);
    /**
     * The profile, effect id and established time below are boxed Integers and can be null, unlike
     * the primitive boolean parameters.
     */
    void onParticipantVideoProfileChanged(String participantId, Integer participantVideoProfile);
    void onParticipantVideoEffectChanged(String participantId, Integer participantVideoEffectId);
    void onParticipantVideoEstablishedTimeChanged(String participantId, Integer videoEstablishedTime);
    void onParticipantStatusChanged(String participantId, String status);
    void onParticipantStreamIdChanged(String participantId, String streamId);
    void onParticipantIsCoHostChanged(String participantId, boolean newIsCoHost);
    void onParticipantArCapableChanged(String participantId, boolean newArCapable);
    void onParticipantAvatarUrlChanged(String participantId, String avatarUrl);
    void onParticipantMirrorXChanged(String participantId, boolean mirrorX);
    void onParticipantMirrorYChanged(String participantId, boolean mirrorY);
    /**
     * The view window comes as a raw float array, and the signature fixes no length for it.
     */
    void onParticipantViewWindowChanged(String participantId, float[] viewWindow);
    void onTelestrationChanged(String participantId, boolean active);
    void onTelestration2dCleared(String participantId);
    void onTelestration3dCleared(String participantId);
    void onTelestrationDeleted(String participantId, String telestrationId);
    void onTelestrationCleared(String participantId);
    /**
     * ScreenSharing is the status and presenter pair that deserializeScreenSharing builds, where
     * status is true only for a source value of 1.
     */
    void onScreenSharingChanged(String scScreenSharingParticipantId, ScreenSharing screenSharing);
    /**
     * HLCallQuality carries the status and updated-by id read by deserializeCallQuality, with
     * status 2 and an empty updated-by id when the source leaves them out.
     */
    void onCallQualityChanged(String callQualityParticipantId, HLCallQuality callQuality);
    void onUsePhotoStateChanged(PhotoMode photoMode);
    void onQkoCreated(String qkoCreatedId, String screenshotId);
    void onPhotoArMetaDataChanged(String photoArMetaDataId, PhotoArMetaData photoArMetaData);
    /**
     * When the list is built with Feature.fromGssNames, unknown names arrive as
     * UNSUPPORTED_FEATURE entries rather than being dropped.
     */
    void onFeaturesChanged(List<Feature> features);
    /**
     * This callback and onFreezeChanged carry no payload, so an implementation must read the new
     * values from wherever it holds the session state.
     */
    void onDisabledFeaturesChanged();
    void onFreezeChanged();
    void onPhotoLockAcquired(String photoLockId, PhotoLockType photoLockType);
    void onRoleModeChanged(boolean roleMode);
    void onTaskFieldChanged(TaskFieldType taskFieldType);
    void onSessionTelestrationModeChanged(String sessionTelestrationModeId, SessionTelestrationMode sessionTelestrationMode);
    void onSessionArTrackingStatusChanged(String sessionArTrackingStatusId, SessionArTrackingStatus sessionArTrackingStatus);
    /**
     * Like the view window, the transform matrix is a raw float array whose length the signature
     * does not fix.
     */
    void onPhotoTransformMatrixChanged(String photoTransformMatrixId, float[] photoTransformMatrix);
}

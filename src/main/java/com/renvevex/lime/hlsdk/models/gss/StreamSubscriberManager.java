/*
 * Decides which remote OpenTok streams this client subscribes to for audio and video. The choice
 * uses a window of participant indices from startPosition to endPosition inclusive, which starts
 * at 0 to 3 and is reset to that when a session ends or the custom renderer is selected. Audio is
 * subscribed for any stream that belongs to a known remote participant. Video goes to the helper
 * and receiver, and to participants inside the window only in the face-to-face role.
 * getParticipantStreams moves the window, builds the streams in range and drops video for the
 * rest; the preferred resolution is 1280x720 with up to two participants and may drop to 320x240
 * above that.
 */
package com.renvevex.lime.hlsdk.models.gss;

import android.text.TextUtils;

import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.StateParticipant;

import java.util.ArrayList;
import java.util.List;

class StreamSubscriberManager implements OnGssSessionEndedListener {

    private final HLGssVideoManager videoManager;
    /**
     * Both window bounds are inclusive; the defaults cover four participants, indices 0 through 3.
     */
    int startPosition = 0;
    int endPosition = 3;

    public StreamSubscriberManager(HLGssVideoManager videoManager) {
        this.videoManager = videoManager;
    }

    @Override
    public void onSessionEnded() {
        startPosition = 0;
        endPosition = 3;
    }

    /**
     * Resets the window. Every remote participant keeps audio, but only the receiver and helper
     * get video, at 1280x720, and everyone else has video unsubscribed.
     */
    public void onSwitchedToCustomRenderer() {
        startPosition = 0;
        endPosition = 3;

        for (StateParticipant participant : videoManager.getRemoteParticipants()) {
            if (!participant.getParticipantId().equals(videoManager.getReceiverId())
                    && !participant.getParticipantId().equals(videoManager.getHelperId())) {
                videoManager.subscribeToAudioStream(participant.getOpenTokStreamId());
                videoManager.unSubscribeFromVideoStream(participant.getOpenTokStreamId());
            } else {
                videoManager.subscribeToAudioStream(participant.getOpenTokStreamId());
                videoManager.subscribeToVideoStream(participant);
                videoManager.setPreferredResolutionForStream(participant.getOpenTokStreamId(),
                        1280, 720);
            }
        }
    }

    /**
     * A newly added participant gets audio only; video is handled by onParticipantStreamIdChanged
     * and onStreamReceived.
     */
    public void onParticipantAdded(String changedStreamId) {
        subscribeToAudioIfAppropriate(changedStreamId);
    }

    public void onParticipantStreamIdChanged(String changedStreamId) {
        subscribeToAudioIfAppropriate(changedStreamId);
        subscribeToVideoIfAppropriate(changedStreamId);
    }

    /**
     * Subscribes to the audio and, where appropriate, the video of a received stream.
     *
     * @param changedStreamId id of the received stream
     */
    public void onStreamReceived(String changedStreamId) {
        subscribeToAudioIfAppropriate(changedStreamId);
        subscribeToVideoIfAppropriate(changedStreamId);
    }

    /**
     * Sets the visible range of participants and returns their streams, subscribing to the
     * streams in range and unsubscribing from the video of the others.
     *
     * @param nextStartPosition first index of the range
     * @param nextEndPosition   last index of the range, inclusive
     * @return the participant streams in the range
     */
    public List<ParticipantStream> getParticipantStreams(int nextStartPosition, int nextEndPosition) {
        // The window is stored before the list is built, so later shouldSubscribeToVideo checks
        // use the new range even if the build throws.
        this.startPosition = nextStartPosition;
        this.endPosition = nextEndPosition;

        return getStreamsInRange(videoManager.getParticipants());
    }

    /**
     * Walks the whole list rather than just the window, because participants outside the window
     * need their video unsubscribed.
     */
    private List<ParticipantStream> getStreamsInRange(List<StateParticipant> localParticipantList) throws IndexOutOfBoundsException {
        // Throws when the start index is past the last participant: with three participants a
        // start of 3 throws, and an empty list throws for any start of 0 or more.
        if (this.startPosition > localParticipantList.size() - 1) {
            throw new IndexOutOfBoundsException(
                    String.format(
                            "not enough participants in the list\n" +
                                    "startPosition: %s\n" +
                                    "number of remote participants: %s",
                            startPosition,
                            localParticipantList.size()
                    )
            );
        }

        List<ParticipantStream> participantStreams = new ArrayList<>();
        for (int i = 0; i < localParticipantList.size(); i++) {
            if (isParticipantInRange(i)) {
                // A participant in range is always returned, even without a matching HLStream; in
                // that case its view stays null and isComplete is false.
                ParticipantStream participantStream = new ParticipantStream(localParticipantList.get(i));

                HLStream hlStream = getHLStreamFromParticipantStream(participantStream.participant);
                if (hlStream != null) {
                    participantStream.streamId = hlStream.getStreamId();
                    participantStream.streamView = hlStream.getStreamView();
                    videoManager.subscribeToAudioStream(hlStream.getStreamId());
                    videoManager.subscribeToVideoStream(localParticipantList.get(i));

                    // Here the count comes from all of getParticipants, not only the remote ones,
                    // and the local role is not checked, unlike in subscribeToVideoIfAppropriate.
                    if (localParticipantList.size() > 2) {
                        videoManager.setPreferredResolutionForStream(hlStream.getStreamId(), 320, 240);
                    } else {
                        videoManager.setPreferredResolutionForStream(hlStream.getStreamId(), 1280, 720);
                    }
                }
                participantStreams.add(participantStream);
            } else {
                videoManager.unSubscribeFromVideoStream(
                        localParticipantList.get(i).getOpenTokStreamId()
                );
            }
        }
        return participantStreams;
    }

    private boolean isParticipantInRange(int i) {
        return i >= startPosition && i <= endPosition;
    }

    /**
     * Linear search over the manager's streams; a participant with a null or empty stream id is
     * never matched.
     */
    private HLStream getHLStreamFromParticipantStream(StateParticipant participant) {
        if (!TextUtils.isEmpty(participant.getOpenTokStreamId())) {
            for (HLStream hlStream : videoManager.getHLStreams()) {
                if (hlStream.getStreamId().equals(participant.getOpenTokStreamId())) {
                    return hlStream;
                }
            }
        }
        return null;
    }

    private void subscribeToAudioIfAppropriate(String changedStreamId) {
        if (shouldSubscribeToAudio(changedStreamId)) {
            videoManager.subscribeToAudioStream(changedStreamId);
        }
    }

    /**
     * A stream id qualifies for audio only when it belongs to a remote participant, so unknown ids
     * are ignored.
     */
    private boolean shouldSubscribeToAudio(String changedStreamId) {
        return findMatchingParticipant(changedStreamId) != null;
    }

    private void subscribeToVideoIfAppropriate(String changedStreamId) {
        StateParticipant participant = findMatchingParticipant(changedStreamId);
        if (shouldSubscribeToVideo(participant)) {
            videoManager.subscribeToVideoStream(participant);

            // Low resolution needs both more than two participants and the face-to-face role; with
            // three participants in another role, the helper's or receiver's stream still gets
            // 1280x720.
            if (videoManager.getParticipants().size() > 2 && videoManager.getLocalRoleType().getValue() == RoleType.FACE_TO_FACE) {
                videoManager.setPreferredResolutionForStream(changedStreamId, 320, 240);
            } else {
                videoManager.setPreferredResolutionForStream(changedStreamId, 1280, 720);
            }
        }
    }

    /**
     * The helper and receiver get video in any role; other participants get it only in the
     * face-to-face role, and only when their index falls inside the window.
     */
    private boolean shouldSubscribeToVideo(StateParticipant participant) {
        if (participant != null) {
            if (participantIsGiverOrReceiver(participant)) {
                return true;
            }

            if (videoManager.getLocalRoleType().getValue() != RoleType.FACE_TO_FACE) {
                return false;
            }
            return isParticipantInRange(videoManager.getIndexOfParticipant(participant));
        } else {
            return false;
        }
    }

    private boolean participantIsGiverOrReceiver(StateParticipant participant) {
        return (participant.getParticipantId().equals(videoManager.getReceiverId()) || participant.getParticipantId().equals(videoManager.getHelperId()));
    }

    /**
     * Returns the first remote participant whose stream id equals the given one, or null, which
     * both callers treat as no subscription.
     */
    private StateParticipant findMatchingParticipant(String changedStreamId) {
        for (StateParticipant participant : videoManager.getRemoteParticipants()) {
            // participants without a published stream have no stream id yet
            if (participant.getOpenTokStreamId() != null && participant.getOpenTokStreamId().equals(changedStreamId)) {
                return participant;
            }
        }
        return null;
    }
}

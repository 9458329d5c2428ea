/*
 * Pairs a session participant with the OpenTok stream id and view that render it, exposing the
 * participant's name and avatar details and returning empty strings when no participant is set.
 * Its package-private fields are filled in directly by other classes in the package, and
 * isComplete tells whether participant, stream id and view all line up.
 */
package com.renvevex.lime.hlsdk.models.gss;

import android.text.TextUtils;
import android.view.View;

import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.model.AbstractNamedAvatarIdentifiable;

public class ParticipantStream extends AbstractNamedAvatarIdentifiable {

    StateParticipant participant;
    View streamView;
    String streamId;

    /**
     * Leaves participant null, so every participant-backed getter returns an empty string and
     * isComplete is false.
     */
    public ParticipantStream(View streamView, String streamId) {
        this.streamView = streamView;
        this.streamId = streamId;
    }

    /**
     * The stream id is copied only when the participant has one; the view stays null until a
     * caller sets it.
     */
    public ParticipantStream(StateParticipant participant) {
        super(participant.getParticipantId(), participant.getName());
        this.participant = participant;
        if (participant.getOpenTokStreamId() != null) {
            streamId = participant.getOpenTokStreamId();
        }
    }

    /**
     * True only when there is a participant and a view, and the stored stream id matches the
     * participant's current one. TextUtils.equals counts two nulls as equal, so a participant
     * without a stream can still match a null id.
     */
    public boolean isComplete() {
        return participant != null &&
                TextUtils.equals(participant.getOpenTokStreamId(), streamId) &&
                streamView != null;
    }

    @Override
    public String getName() {
        if (participant != null) {
            return participant.getName();
        }
        return "";
    }

    @Override
    public String getUsername() {
        return getName();
    }

    public String getParticipantId() {
        if (participant != null) {
            return participant.getParticipantId();
        }
        return "";
    }

    public View getStreamView() {
        return streamView;
    }

    @Override
    public String getAvatarUrl() {
        if (participant != null) {
            return participant.getAvatarUrl();
        }
        return "";
    }

    @Override
    public String getUserInitials() {
        if (participant != null) {
            return participant.getUserInitials();
        }
        return "";
    }

    @Override
    public String getAvatarColor() {
        if (participant != null) {
            return participant.getAvatarColor();
        }
        return "";
    }

    @Override
    public String toString() {
        // The name and both mirror flags print as "NULL" when no participant is attached.
        String participantName = "NULL";
        String mirrorX = "NULL";
        String mirrorY = "NULL";
        if (participant != null) {
            participantName = participant.getName();
            mirrorX = String.valueOf(participant.isMirrorX());
            mirrorY = String.valueOf(participant.isMirrorY());
        }
        return new StringBuilder("andrsdk-393 " + getClass().getName() + "@" + Integer.toHexString(hashCode()))
                .append("\nparticipantName: " + participantName).append("\nmirrorX: " + mirrorX)
                .append("\nmirrorY: " + mirrorY).append("\nstreamId: " + streamId)
                .append("\nstreamView: " + streamView).toString();
    }
}

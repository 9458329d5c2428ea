/*
 * Represents a pending contact request with email, direction, send time and avatar. It is read
 * from JSON through the serialized names or built by its full constructor. Equality adds these
 * four fields to the superclass comparison. Avatars are compared with Avatar.equals, so a
 * re-signed S3 avatar link alone does not make two requests differ.
 */
package com.renvevex.libballyhooj.client.models;

import com.google.gson.annotations.SerializedName;
import com.renvevex.libballyhooj.model.AbstractNamedIdentifiable;
import com.renvevex.libballyhooj.model.HasEmail;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class ContactRequest extends AbstractNamedIdentifiable<Serializable> implements HasEmail {

    @SerializedName("email")
    private String mEmail;
    @SerializedName("direction")
    private String mDirection;
    @SerializedName("sent_at")
    private Date mSentAt;
    @SerializedName("avatar")
    private Avatar mAvatar;

    /**
     * Sets none of this class's fields, so mAvatar stays null until it is filled from JSON.
     */
    public ContactRequest() {}

    public ContactRequest(final Serializable id,
                          final String name,
                          final String email,
                          final String direction,
                          final Date sentAt,
                          final Avatar avatar) {
        super(id, name);
        this.mEmail = email;
        this.mDirection = direction;
        this.mSentAt = sentAt;
        this.mAvatar = avatar;
    }

    @Override
    public String getEmail() {
        return mEmail;
    }

    public String getDirection() {
        return mDirection;
    }

    public Date getSentAt() {
        return mSentAt;
    }

    public String getAvatarUrl() {
        // Throws NullPointerException when no avatar has been set.
        return mAvatar.getUrl();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ContactRequest that = (ContactRequest) o;
        return Objects.equals(mEmail, that.mEmail) &&
                Objects.equals(mDirection, that.mDirection) &&
                Objects.equals(mSentAt, that.mSentAt) &&
                Objects.equals(mAvatar, that.mAvatar);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), mEmail, mDirection, mSentAt, mAvatar);
    }
}

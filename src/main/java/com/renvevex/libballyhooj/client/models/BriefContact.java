/*
 * Represents a contact in compact form as a Callable of type CONTACT. It adds a username and an
 * active flag, and stores title and location in the superclass's two extended-info slots. The
 * convenience constructors fill defaults: not online, available, active, TEAM license and not an
 * expert. The no-argument constructor sets only the callable type and leaves the other fields to
 * be filled from JSON through the serialized names.
 */
package com.renvevex.libballyhooj.client.models;

import com.google.gson.annotations.SerializedName;
import com.renvevex.libballyhooj.model.Callable;
import com.renvevex.libballyhooj.model.HasUsername;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class BriefContact extends Callable<Serializable> implements HasUsername {
    @SerializedName("user_name")
    private String username;
    @SerializedName("is_active")
    private boolean isActive;

    public BriefContact() {
        super(CallableType.CONTACT);
    }

    /**
     * Builds a contact from a User. The id is converted to its String form; username, title and
     * location are empty; the avatar uses the user's avatar URL with the epoch, new Date(0), as
     * its timestamp. Throws if starter or its id is null.
     */
    public BriefContact(final User starter) {
        this(starter.getId().toString(),    // id
                starter.getName(),          // name
                "",                         // username
                new Avatar(starter.getAvatarUrl(), new Date(0)),
                false,                      // online
                "",                         // title
                "",                         // location
                true,                       // available
                true,                       // active
                LicenseType.TEAM,       // licenseType
                false);                     // isExpert
    }

    public BriefContact(final Serializable id,
                        final String name,
                        final String username,
                        final Avatar avatar) {
        // Uses the same defaults as the User-based constructor, with empty title and location.
        this(id, name, username, avatar, false, "", "", true, true, LicenseType.TEAM, false);
    }

    public BriefContact(final Serializable id,
                        final String name,
                        final String username,
                        final Avatar avatar,
                        final boolean online,
                        final String title,
                        final String location,
                        final boolean available,
                        final boolean active,
                        final LicenseType type,
                        final boolean isExpert) {
        super(id, name, avatar, online, CallableType.CONTACT, available, type, isExpert);
        this.username = username;
        isActive = active;
        // Title and location are kept in the superclass's extended info fields, which getTitle and
        // getLocation read back.
        setExtendedInfo1(title);
        setExtendedInfo2(location);
    }

    @Override
    public String getUsername() {
        return username;
    }

    public String getTitle() {
        return getExtendedInfo1();
    }

    public String getLocation() {
        return getExtendedInfo2();
    }

    /**
     * A missing id counts as anonymous, and so does any id whose string form contains "anon"
     * anywhere; for example, "anon-42" is anonymous while "42" is not.
     */
    public boolean isAnonymous() {
        return getId() == null
                || getId().toString().contains("anon");
    }

    public boolean isActive() {
        return isActive;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Superclass fields must match first; only then are username and the active flag compared.
        if (!super.equals(o)) return false;
        BriefContact that = (BriefContact) o;
        return isActive == that.isActive
                && Objects.equals(username, that.username);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), username, isActive);
    }
}

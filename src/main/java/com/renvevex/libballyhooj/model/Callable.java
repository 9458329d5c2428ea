/*
 * Abstract base for an entity that can be called, either a contact or an on-call group. It holds
 * the avatar, favorite and reachability flags, two extended-info strings, the license type and
 * messaging support, each mapped to a JSON key through Gson annotations. Subclasses fix the type
 * through one of two constructors. The avatar getters forward to the held Avatar, and equals and
 * hashCode combine the inherited checks with every field declared here.
 */
package com.renvevex.libballyhooj.model;

import com.google.gson.annotations.SerializedName;
import com.renvevex.libballyhooj.client.models.Avatar;
import com.renvevex.libballyhooj.client.models.LicenseType;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public abstract class Callable<T extends Serializable> extends AbstractNamedIdentifiable<T> implements HasAvatar {

    public enum CallableType {

        CONTACT, ON_CALL_GROUP
    }

    @SerializedName("avatar")
    private Avatar avatar;

    @SerializedName("is_favorite")
    private boolean isFavorite;

    @SerializedName("type")
    private final CallableType type;

    @SerializedName("extended_info1")
    private String extendedInfo1;

    @SerializedName("extended_info2")
    private String extendedInfo2;

    /**
     * These defaults (reachable, EXPERT license, no messaging) only survive construction through
     * the type-only constructor; the full constructor overwrites all three.
     */
    @SerializedName("is_reachable")
    private boolean isReachable = true;

    @SerializedName("license_type")
    private LicenseType licenseType = LicenseType.EXPERT;

    @SerializedName("support_messaging")
    private boolean supportMessaging = false;

    /**
     * Constructs a callable without an id.
     *
     * @param type The type of this callable, a contact(s) or an on call group(s)
     */
    protected Callable(final CallableType type) {

        // Starts with a new Avatar so the avatar getters have an object to call before any avatar
        // data is supplied.
        this.avatar = new Avatar();

        this.type = type;
    }

    /**
     * @param id          The identifier of this callable
     * @param name        The callable name
     * @param avatar      The avatar
     * @param isFavorite  The favorite flag of this callable
     * @param type        The Callable Type
     * @param isReachable False if unreachable true otherwise
     */
    protected Callable(final T id, final String name, final Avatar avatar, final boolean isFavorite, final CallableType type, boolean isReachable, LicenseType licenseType, boolean supportMessaging) {

        super(id, name);

        // Stored without a null check, yet getAvatarUrl, isDefaultAvatar and getAvatarTime
        // dereference it, so callers must pass a non-null avatar.
        this.avatar = avatar;

        this.isFavorite = isFavorite;

        this.type = type;

        this.isReachable = isReachable;

        this.licenseType = licenseType;

        this.supportMessaging = supportMessaging;
    }

    @Override
    public String getAvatarUrl() {

        return avatar.getUrl();
    }

    public boolean isDefaultAvatar() {

        return avatar.isDefault();
    }

    public Date getAvatarTime() {

        return avatar.getTimestamp();
    }

    public boolean isFavorite() {

        return isFavorite;
    }

    public void setFavorite(boolean favorite) {

        isFavorite = favorite;
    }

    public CallableType getType() {

        return type;
    }

    public String getExtendedInfo1() {

        return extendedInfo1;
    }

    public void setExtendedInfo1(String extendedInfo) {

        this.extendedInfo1 = extendedInfo;
    }

    public String getExtendedInfo2() {

        return extendedInfo2;
    }

    public void setExtendedInfo2(String extendedInfo) {

        this.extendedInfo2 = extendedInfo;
    }

    public boolean isReachable() {

        return isReachable;
    }

    public void setReachable(boolean reachable) {

        isReachable = reachable;
    }

    public LicenseType getLicenseType() {

        return licenseType;
    }

    public boolean isSupportMessaging() {

        return supportMessaging;
    }

    @Override
    public boolean equals(final Object o) {

        if (this == o) {
            return true;
        }
        // Requires the exact same runtime class, so a subclass instance never equals a
        // parent-class instance here even when their ids match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        final Callable<?> callable = (Callable<?>) o;
        // Every field here takes part: enums compare by identity, and the nullable strings and
        // avatar go through Objects.equals, where two nulls count as equal.
        return isFavorite == callable.isFavorite &&
                isReachable == callable.isReachable &&
                supportMessaging == callable.supportMessaging &&
                Objects.equals(avatar, callable.avatar) &&
                type == callable.type &&
                Objects.equals(extendedInfo1, callable.extendedInfo1) &&
                Objects.equals(extendedInfo2, callable.extendedInfo2) &&
                licenseType == callable.licenseType;
    }

    @Override
    public int hashCode() {

        // Hashes the same fields that equals compares, so equal callables share a hash. Because
        // setFavorite, setReachable and the extended-info setters change hashed fields, an
        // instance changed while held in a hash-based collection can no longer be found there.
        return Objects.hash(super.hashCode(), avatar, isFavorite, type, extendedInfo1, extendedInfo2, isReachable, licenseType, supportMessaging);
    }
}

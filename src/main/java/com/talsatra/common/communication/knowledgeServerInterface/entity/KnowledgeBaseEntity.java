/*
 * Models one knowledge base item as sent by the server: Gson fills the fields from the JSON keys
 * in their @SerializedName annotations, and the same object can be passed between Android
 * components as a Parcelable. writeToParcel and the protected parcel constructor walk the fields
 * in one fixed order, so each read consumes exactly what the matching write produced;
 * KnowledgeCustomFieldsHolderItem appends its own data after calling both. Ids, timestamps, owner
 * id and order index are boxed so a missing value stays null, and the KnowledgeItemInterface
 * methods expose the id and type.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.talsatra.common.communication.knowledgeServerInterface.entity.db.SharedOrganizationOrGroupIdsAndNamesDB;
import com.talsatra.common.model.Verifier;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements both Parcelable and Serializable; the Parcelable path is written by hand below, while
 * Serializable uses default Java serialization of the fields.
 */
public class KnowledgeBaseEntity implements Parcelable, KnowledgeItemInterface, Serializable {

    public static final String ITEM_ID = "id";
    public static final String PARENT_ID = "parent";
    public static final String PARENT_NAME = "parentName";
    public static final String NAME = "name";
    public static final String SHARING_MODE = "sharingMode";
    public static final String EDITING_MODE = "editingMode";
    public static final String GROUPS_SHARED = "sharedGroups";
    public static final String ORGANIZATIONS_SHARED = "sharedOrganizations";
    public static final String IS_SELF_SAVED_OFFLINE = "saveOffline";
    public static final String IS_MY_FAVORITE = "myFavorite";
    public static final String IS_SELF_LIKED = "iLiked";
    public static final String IS_SAVE_OFFLINE_BY_DEFAULT = "saveEntityByDefaultOffline";
    public static final String OWNER = "owner";
    public static final String DELETED = "deleted";
    public static final String UPDATED = "updated";
    public static final String CREATED = "created";
    public static final String VIEWS = "views";
    public static final String LIKES = "likes";
    public static final String THUMBNAIL = "thumbnail";
    public static final String TYPE = "type";
    public static final String DESCRIPTION = "description";
    public static final String IS_SELF_VIEWED = "iViewed";
    public static final String IS_VERIFIED = "verified";
    public static final String VERIFIED_BY = "verified_by";
    public static final String OWNER_ID = "ownerId";
    public static final String ORDER_IDX = "orderIndex";

    /**
     * Boxed so an item with no id in the JSON or parcel stays null; getKnowledgeEntityItemId
     * unboxes it.
     */
    @SerializedName("id")
    private Integer mId;

    /**
     * Id of the containing item from the "parent" key; null when the key is absent.
     */
    @SerializedName("parent")
    private Integer mParentId;

    @SerializedName("parentName")
    private String mParentName;

    @SerializedName("name")
    private String mName;

    @SerializedName("description")
    private String mDescription;

    @SerializedName("editingMode")
    private String mEditingMode;

    @SerializedName("type")
    private String mType;

    @SerializedName("sharingMode")
    private String mSharingMode;

    @SerializedName("thumbnail")
    private String mThumbnail;

    /**
     * Primitive counters default to 0 when the JSON omits them, unlike the boxed ids and
     * timestamps, which stay null.
     */
    @SerializedName("likes")
    private int mLikes;

    @SerializedName("views")
    private int mViews;

    /**
     * Timestamps are boxed Longs, so each may be null; getCreatedOn in
     * KnowledgeCustomFieldsHolderItem unboxes this one.
     */
    @SerializedName("created")
    private Long mCreated;

    @SerializedName("updated")
    private Long mUpdated;

    @SerializedName("deleted")
    private Long mDeleted;

    /**
     * Flags are primitives, so a key missing from the JSON reads as false.
     */
    @SerializedName("iLiked")
    private boolean mIsSelfLiked;

    @SerializedName("myFavorite")
    private boolean mIsMyFavorite;

    @SerializedName("iViewed")
    private boolean mIsSelfViewed;

    @SerializedName("saveOffline")
    private boolean mIsSelfSavedOffline;

    @SerializedName("saveEntityByDefaultOffline")
    private boolean mIsSaveOfflineByDefault;

    @SerializedName("owner")
    private String mOwner;

    @SerializedName("ownerId")
    private Integer mOwnerId;

    @SerializedName("orderIndex")
    private Integer mOrderIndex;

    @SerializedName("verified")
    private boolean mIsVerified;

    /**
     * Nested object written with writeParcelable and read with Verifier's class loader, so
     * Verifier has to be Parcelable itself.
     */
    @SerializedName("verified_by")
    private Verifier mVerifiedBy;

    /**
     * May be null as well as empty; the parcel constructor restores null rather than an empty
     * list.
     */
    @SerializedName("sharedGroups")
    private List<SharedOrganizationOrGroupIdsAndNamesDB> mGroupsShared;

    @SerializedName("sharedOrganizations")
    private List<SharedOrganizationOrGroupIdsAndNamesDB> mOrganizationsShared;

    /**
     * Last value in this class's parcel layout, written after both shared lists.
     */
    @SerializedName("bodyIsUrl")
    private boolean mIsBodyUrl;


    public Integer getId() {
        return mId;
    }

    public void setId(Integer id) {
        mId = id;
    }

    /**
     * Unboxes mId, so calling this before the id is set throws a NullPointerException.
     */
    @Override
    public int getKnowledgeEntityItemId() {
        return getId();
    }

    @Override
    public String getKnowledgeEntityType() {
        return getType();
    }

    /**
     * Returns a fixed 0; this class stores no length.
     */
    public double getLength() {
        return 0;
    }

    public Integer getParentId() {
        return mParentId;
    }

    public void setParentId(Integer parentId) {
        mParentId = parentId;
    }

    public String getParentName() {
        return mParentName;
    }

    public void setParentName(String parentName) {
        mParentName = parentName;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getEditingMode() {
        return mEditingMode;
    }

    public void setEditingMode(String editingMode) {
        mEditingMode = editingMode;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getSharingMode() {
        return mSharingMode;
    }

    public void setSharingMode(String sharingMode) {
        mSharingMode = sharingMode;
    }

    public String getThumbnail() {
        return mThumbnail;
    }

    public void setThumbnail(String thumbnail) {
        mThumbnail = thumbnail;
    }

    public int getLikes() {
        return mLikes;
    }

    public void setLikes(int likes) {
        mLikes = likes;
    }

    public int getViews() {
        return mViews;
    }

    public void setViews(int views) {
        mViews = views;
    }

    public Long getCreated() {
        return mCreated;
    }

    public void setCreated(Long created) {
        mCreated = created;
    }

    public Long getUpdated() {
        return mUpdated;
    }

    public void setUpdated(Long updated) {
        mUpdated = updated;
    }

    public Long getDeleted() {
        return mDeleted;
    }

    public void setDeleted(Long deleted) {
        mDeleted = deleted;
    }

    public boolean isSelfLiked() {
        return mIsSelfLiked;
    }

    public void setSelfLiked(boolean selfLiked) {
        mIsSelfLiked = selfLiked;
    }

    public boolean isMyFavorite() {
        return mIsMyFavorite;
    }

    public void setMyFavorite(boolean myFavorite) {
        mIsMyFavorite = myFavorite;
    }

    public boolean isSelfViewed() {
        return mIsSelfViewed;
    }

    public void setSelfViewed(boolean selfViewed) {
        mIsSelfViewed = selfViewed;
    }

    public boolean isSelfSavedOffline() {
        return mIsSelfSavedOffline;
    }

    public void setSelfSavedOffline(boolean selfSavedOffline) {
        mIsSelfSavedOffline = selfSavedOffline;
    }

    public boolean isSaveOfflineByDefault() {
        return mIsSaveOfflineByDefault;
    }

    public void setSaveOfflineByDefault(boolean saveOfflineByDefault) {
        mIsSaveOfflineByDefault = saveOfflineByDefault;
    }

    public String getOwner() {
        return mOwner;
    }

    public void setOwner(String owner) {
        mOwner = owner;
    }

    public List<SharedOrganizationOrGroupIdsAndNamesDB> getGroupsShared() {
        return mGroupsShared;
    }

    public void setGroupsShared(List<SharedOrganizationOrGroupIdsAndNamesDB> groupsShared) {
        mGroupsShared = groupsShared;
    }

    public List<SharedOrganizationOrGroupIdsAndNamesDB> getOrganizationsShared() {
        return mOrganizationsShared;
    }

    public void setOrganizationsShared(List<SharedOrganizationOrGroupIdsAndNamesDB> organizationsShared) {
        mOrganizationsShared = organizationsShared;
    }

    public boolean isBodyUrl() {
        return mIsBodyUrl;
    }

    public void setBodyIsUrl(boolean bodyIsUrl) {
        mIsBodyUrl = bodyIsUrl;
    }

    @Override
    public String toString() {
        return "KnowledgeBaseEntity{" +
                "mId=" + mId +
                ", mParentId=" + mParentId +
                ", mParentName='" + mParentName + '\'' +
                ", mName='" + mName + '\'' +
                ", mDescription='" + mDescription + '\'' +
                ", mEditingMode='" + mEditingMode + '\'' +
                ", mType='" + mType + '\'' +
                ", mSharingMode='" + mSharingMode + '\'' +
                ", mThumbnail='" + mThumbnail + '\'' +
                ", mLikes=" + mLikes +
                ", mViews=" + mViews +
                ", mCreated=" + mCreated +
                ", mUpdated=" + mUpdated +
                ", mDeleted=" + mDeleted +
                ", mIsSelfLiked=" + mIsSelfLiked +
                ", mIsMyFavorite=" + mIsMyFavorite +
                ", mIsSelfViewed=" + mIsSelfViewed +
                ", mIsSelfSavedOffline=" + mIsSelfSavedOffline +
                ", mIsSaveOfflineByDefault=" + mIsSaveOfflineByDefault +
                ", mOwner='" + mOwner + '\'' +
                ", mOwnerId=" + mOwnerId +
                ", mOrderIndex=" + mOrderIndex +
                ", mIsVerified=" + mIsVerified +
                ", mVerifiedBy='" + mVerifiedBy + '\'' +
                ", mIsBodyUrl='" + mIsBodyUrl + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here defines the parcel layout and must match the protected constructor step for
     * step; sharingMode is written before type, the reverse of the field declarations.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags each boxed number with its type, so a null id or timestamp is written as
        // a null marker and read back as null.
        dest.writeValue(this.mId);
        dest.writeValue(this.mParentId);
        dest.writeString(this.mParentName);
        dest.writeString(this.mName);
        dest.writeString(this.mDescription);
        dest.writeString(this.mEditingMode);
        dest.writeString(this.mSharingMode);
        dest.writeString(this.mType);
        dest.writeString(this.mThumbnail);
        // Primitive counters are written as plain ints and must be read with readInt at the same
        // position.
        dest.writeInt(this.mLikes);
        dest.writeInt(this.mViews);
        dest.writeValue(this.mCreated);
        dest.writeValue(this.mUpdated);
        dest.writeValue(this.mDeleted);
        // Booleans are stored as single bytes, 1 for true and 0 for false; the reader treats any
        // nonzero byte as true.
        dest.writeByte(this.mIsSelfLiked ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mIsMyFavorite ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mIsSelfViewed ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mIsSelfSavedOffline ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mIsSaveOfflineByDefault ? (byte) 1 : (byte) 0);
        dest.writeString(this.mOwner);
        // Owner id and order index follow the owner name; a new field added here needs the same
        // position in the reader.
        dest.writeValue(mOwnerId);
        dest.writeValue(mOrderIndex);
        dest.writeByte(this.mIsVerified ? (byte) 1 : (byte) 0);
        // A null verifier is allowed; readParcelable returns null for it.
        dest.writeParcelable(this.mVerifiedBy, flags);

        // Each list is preceded by a presence flag so null survives the round trip
        if (this.mGroupsShared == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(this.mGroupsShared);
        }
        if (this.mOrganizationsShared == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(this.mOrganizationsShared);
        }

        // Last value of this class's layout; subclasses write their own data after it.
        dest.writeByte(mIsBodyUrl ? (byte) 1 : (byte) 0);
    }

    /**
     * Leaves every field at its default, for direct construction or for Gson to fill from JSON.
     */
    public KnowledgeBaseEntity() {
    }

    /**
     * Reads values in the exact order writeToParcel wrote them; reading one out of order shifts
     * every later value and corrupts the object.
     */
    protected KnowledgeBaseEntity(Parcel in) {
        // The cast matches the type writeValue tagged; a null marker yields null.
        this.mId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mParentId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mParentName = in.readString();
        this.mName = in.readString();
        this.mDescription = in.readString();
        this.mEditingMode = in.readString();
        this.mSharingMode = in.readString();
        // sharingMode is read before type, matching the write order.
        this.mType = in.readString();
        this.mThumbnail = in.readString();
        this.mLikes = in.readInt();
        this.mViews = in.readInt();
        this.mCreated = (Long) in.readValue(Long.class.getClassLoader());
        this.mUpdated = (Long) in.readValue(Long.class.getClassLoader());
        this.mDeleted = (Long) in.readValue(Long.class.getClassLoader());
        this.mIsSelfLiked = in.readByte() != 0;
        this.mIsMyFavorite = in.readByte() != 0;
        this.mIsSelfViewed = in.readByte() != 0;
        this.mIsSelfSavedOffline = in.readByte() != 0;
        this.mIsSaveOfflineByDefault = in.readByte() != 0;
        this.mOwner = in.readString();
        mOwnerId = (Integer) in.readValue(Integer.class.getClassLoader());
        mOrderIndex = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mIsVerified = in.readByte() != 0;
        this.mVerifiedBy = in.readParcelable(Verifier.class.getClassLoader());

        // Compares with 0x01, the value writeToParcel writes for a present list; any other byte
        // leaves the list null.
        if (in.readByte() == 0x01) {
            // readList fills the fresh list, using the class loader of
            // SharedOrganizationOrGroupIdsAndNamesDB to rebuild each element.
            this.mGroupsShared = new ArrayList<>();
            in.readList(this.mGroupsShared, SharedOrganizationOrGroupIdsAndNamesDB.class.getClassLoader());
        } else {
            this.mGroupsShared = null;
        }
        if (in.readByte() == 0x01) {
            this.mOrganizationsShared = new ArrayList<>();
            in.readList(this.mOrganizationsShared, SharedOrganizationOrGroupIdsAndNamesDB.class.getClassLoader());
        } else {
            this.mOrganizationsShared = null;
        }
        this.mIsBodyUrl = in.readByte() != 0;
    }

    /**
     * Builds base-class instances through the protected constructor; newArray supplies typed
     * arrays for array reads.
     */
    public static final Creator<KnowledgeBaseEntity> CREATOR = new Creator<KnowledgeBaseEntity>() {
        @Override
        public KnowledgeBaseEntity createFromParcel(Parcel in) {
            return new KnowledgeBaseEntity(in);
        }

        @Override
        public KnowledgeBaseEntity[] newArray(int size) {
            return new KnowledgeBaseEntity[size];
        }
    };

    /**
     * Numeric owner id from "ownerId", kept separately from the owner string in mOwner.
     */
    public Integer getOwnerId() {
        return mOwnerId;
    }

    public void setOwnerId(Integer ownerId) {
        mOwnerId = ownerId;
    }

    /**
     * Position value from "orderIndex"; null when the server omits it, since it is boxed.
     */
    public Integer getOrderIndex() {
        return mOrderIndex;
    }

    public void setOrderIndex(Integer orderIndex) {
        mOrderIndex = orderIndex;
    }

    public boolean isVerified() {
        return mIsVerified;
    }

    public void setVerified(boolean verified) {
        mIsVerified = verified;
    }

    public Verifier getVerifiedBy() {
        return mVerifiedBy;
    }

    public void setVerifiedBy(Verifier verifiedBy) {
        mVerifiedBy = verifiedBy;
    }
}

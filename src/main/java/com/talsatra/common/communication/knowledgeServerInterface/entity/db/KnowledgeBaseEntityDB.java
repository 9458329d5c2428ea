/*
 * Holds one knowledge item as Gson reads it from the server's JSON keys, and carries it between
 * Android components as a Parcelable. Getters fill in defaults for a missing editing mode, sharing
 * mode or order index. The thumbnail getter swaps in a local file URI once the item's offline
 * download is complete. Equality and hashing look only at the item id. The copy constructor and
 * the parcel write/read pair must track every persisted field, and the parcel reader must consume
 * values in exactly the order writeToParcel emits them. Two nested comparators order lists
 * folders-first or by order index.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity.db;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeItemInterface;
import com.talsatra.common.knowledge.offline.enums.OfflineDownloadStatus;
import com.talsatra.common.knowledge.offline.manager.KnowledgeOfflineManager;
import com.talsatra.common.model.Verifier;
import com.talsatra.common.utils.JavaUtils;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class KnowledgeBaseEntityDB implements Parcelable, KnowledgeItemInterface {

    public final static int INVALID_PARENT_ID = -2;
    /**
     * Compared against getType() by FolderItemComparator to decide which items sort first.
     */
    public static final String TYPE_FOLDER = "FOLDER";

    /**
     * Android rebuilds parcelled instances through this creator, which hands the parcel to the
     * protected Parcel constructor.
     */
    public static final Creator<KnowledgeBaseEntityDB> CREATOR = new Creator<KnowledgeBaseEntityDB>() {
        @Override
        public KnowledgeBaseEntityDB createFromParcel(Parcel in) {
            return new KnowledgeBaseEntityDB(in);
        }

        @Override
        public KnowledgeBaseEntityDB[] newArray(int size) {
            return new KnowledgeBaseEntityDB[size];
        }
    };

    /**
     * Boxed and possibly null; equals, hashCode, isSynced and getKnowledgeEntityItemId all depend
     * on it, and the last two unbox it.
     */
    @SerializedName("id")
    private Integer mItemId;

    @SerializedName("parent")
    private Integer mParentId;

    @SerializedName("parentName")
    private String mParentName;

    @SerializedName("name")
    private String mName;

    @SerializedName("description")
    private String mDescription;

    @SerializedName("type")
    private String mType;

    @SerializedName("thumbnail")
    private String mThumbnail;

    @SerializedName("likes")
    private int mLikes;

    @SerializedName("views")
    private int mViews;

    @SerializedName("created")
    private Long mCreated;

    @SerializedName("updated")
    private Long mUpdated;

    @SerializedName("deleted")
    private Long mDeleted;

    @SerializedName("iLiked")
    private boolean mIsSelfLiked;

    @SerializedName("myFavorite")
    private boolean mIsMyFavorite;

    @SerializedName("iViewed")
    private boolean mIsSelfViewed;

    @SerializedName("saveOffline")
    private boolean mIsSelfSavedOffline;

    @SerializedName("saveEntityByDefaultOffline")
    private boolean mIsSaveEntityByDefaultOffline;

    @SerializedName("owner")
    private String mOwner;

    @SerializedName("length")
    private double mLength;

    @SerializedName("ownerId")
    private Integer mOwnerId;

    @SerializedName("orderIndex")
    private Integer mOrderIndex;

    /**
     * Raw status code; isAvailableOffline treats only OfflineDownloadStatus.COMPLETE as
     * downloaded, and null as not downloaded.
     */
    @SerializedName("offline_download_status")
    private Integer mOfflineDownloadStatus;

    @SerializedName("offline_download_ref_id")
    private Long mOfflineDownloadRefId;

    @SerializedName("editingMode")
    private String mEditingMode;

    @SerializedName("verified")
    private boolean mIsVerified;

    @SerializedName("verified_by")
    private Verifier mVerifiedBy;

    @SerializedName("sharedGroups")
    private List<SharedOrganizationOrGroupIdsAndNamesDB> mGroupsShared;

    @SerializedName("sharedOrganizations")
    private List<SharedOrganizationOrGroupIdsAndNamesDB> mOrganizationsShared;

    @SerializedName("sharingMode")
    private String mSharingMode;

    @SerializedName("bodyIsUrl")
    private boolean mIsBodyUrl;

    /**
     * Transient, so Gson neither reads nor writes it; it is also left out of the parcel and the
     * copy constructor, so every deserialized or copied item starts with false.
     */
    private transient boolean mFilteredAsChildParent;

    /**
     * Leaves mItemId null, so isSynced and getKnowledgeEntityItemId would throw on unboxing until
     * setItemId is called.
     */
    public KnowledgeBaseEntityDB(Integer mParentId, String mName, String mType, String mThumbnail) {
        this.mParentId = mParentId;
        this.mName = mName;
        this.mType = mType;
        this.mThumbnail = mThumbnail;
    }

    public KnowledgeBaseEntityDB(Integer mItemId) {
        this.mItemId = mItemId;
    }

    public KnowledgeBaseEntityDB() {
    }

    public Integer getItemId() {
        return mItemId;
    }

    /**
     * Unboxes the item id; a null id throws NullPointerException here.
     */
    @Override
    public int getKnowledgeEntityItemId() {
        return getItemId();
    }

    @Override
    public String getKnowledgeEntityType() {
        return getType();
    }

    public void setItemId(Integer mItemId) {
        this.mItemId = mItemId;
    }

    public Integer getParentId() {
        return mParentId;
    }

    public void setParentId(Integer mParentId) {
        this.mParentId = mParentId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    /**
     * Falls back to "USERS_CAN_VIEW" when nothing was set or received, without storing the default
     * in the field.
     */
    public String getEditingMode() {
        String editingMode = mEditingMode;
        if (editingMode == null) {
            editingMode = "USERS_CAN_VIEW";
        }

        return editingMode;
    }

    public void setEditingMode(String mEditingMode) {
        this.mEditingMode = mEditingMode;
    }

    public String getType() {
        return mType;
    }

    public void setType(String mType) {
        this.mType = mType;
    }

    /**
     * Falls back to "ORGANIZATION" when unset; the field itself stays null, so the parcel still
     * carries null.
     */
    public String getSharingMode() {
        String sharingMode = mSharingMode;
        if (sharingMode == null) {
            sharingMode = "ORGANIZATION";
        }

        return sharingMode;
    }

    public boolean isVerified() {
        return mIsVerified;
    }

    public void setVerified(boolean isVerified) {
        this.mIsVerified = isVerified;
    }

    public Verifier getVerifiedBy() {
        return mVerifiedBy;
    }

    public void setVerifiedBy(Verifier verifiedBy) {
        this.mVerifiedBy = verifiedBy;
    }

    public List<SharedOrganizationOrGroupIdsAndNamesDB> getGroupsShared() {
        return mGroupsShared;
    }

    public void setGroupsShared(List<SharedOrganizationOrGroupIdsAndNamesDB> groupsShared) {
        this.mGroupsShared = groupsShared;
    }

    public List<SharedOrganizationOrGroupIdsAndNamesDB> getOrganizationsShared() {
        return mOrganizationsShared;
    }

    public void setOrganizationsShared(List<SharedOrganizationOrGroupIdsAndNamesDB> organizationsShared) {
        this.mOrganizationsShared = organizationsShared;
    }

    /**
     * True only for ids above zero; a null id throws when unboxed, so an id must be assigned
     * before this is called.
     */
    public boolean isSynced() {
        return mItemId > 0;
    }

    public boolean isCanBeShared() {
        return true;
    }

    public boolean isCanBeForward() {
        return false;
    }

    /**
     * Shallow copy: the shared-group and shared-organization lists and the verifier object are the
     * same references as in the source. Because it copies through getters, the editing and sharing
     * mode defaults and an order index of Integer.MAX_VALUE are written into the copy's fields
     * even when the source held null. The thumbnail is copied from the raw URL, not the offline
     * path, and mFilteredAsChildParent is not copied.
     */
    protected KnowledgeBaseEntityDB(KnowledgeBaseEntityDB source) {
        setType(source.getType());
        setSharingMode(source.getSharingMode());
        setEditingMode(source.getEditingMode());
        setItemId(source.getItemId());
        setParentId(source.getParentId());
        setLikesCount(source.getLikesCount());
        setViewsCount(source.getViewsCount());
        setParentName(source.getParentName());
        setName(source.getName());
        setThumbnail(source.getThumbnailUrl());
        setDescription(source.getDescription());
        setOwner(source.getOwner());
        setLength(source.getLength());
        setCreated(source.getCreated());
        setUpdated(source.getUpdated());
        setDeleted(source.getDeleted());
        setSelfLiked(source.isSelfLiked());
        setMyFavorite(source.isMyFavorite());
        setSelfViewed(source.isSelfViewed());
        setSelfSavedOffline(source.isSelfSavedOffline());
        setSaveEntityByDefaultOffline(source.isSaveEntityByDefaultOffline());
        setOrderIndex(source.getOrderIndex());
        setOwnerId(source.getOwnerId());
        setOfflineDownloadStatus(source.getOfflineDownloadStatus());
        setOfflineDownloadRefId(source.getOfflineDownloadRefId());
        setVerified(source.isVerified());
        setVerifiedBy(source.getVerifiedBy());
        setGroupsShared(source.getGroupsShared());
        setOrganizationsShared(source.getOrganizationsShared());
        setBodyIsUrl(source.isBodyUrl());
    }

    public void setSharingMode(String sharingMode) {
        this.mSharingMode = sharingMode;
    }

    public String getThumbnail() {
        String path = getThumbnailUrl();
        if (KnowledgeOfflineManager.shouldThumbnailBeStoredOffline(this) && isAvailableOffline()) {
            // getItemId() is unboxed into the manager call, so this path also needs a non-null id.
            File offlineFile = KnowledgeOfflineManager.getFullOfflineItemFile(KnowledgeOfflineManager.getUriForThumbnail(getItemId()));
            if (offlineFile.exists()) {
                Uri uri = Uri.fromFile(offlineFile);
                path = uri.toString();
            }
        }

        return path;
    }

    public String getThumbnailUrl() {
        return mThumbnail;
    }

    public void setThumbnail(String mThumbnail) {
        this.mThumbnail = mThumbnail;
    }

    public int getLikesCount() {
        return mLikes;
    }

    public void setLikesCount(int mLikes) {
        this.mLikes = mLikes;
    }

    public int getViewsCount() {
        return mViews;
    }

    public void setViewsCount(int mViews) {
        this.mViews = mViews;
    }

    public Long getCreated() {
        return mCreated;
    }

    public void setCreated(Long mCreated) {
        this.mCreated = mCreated;
    }

    public Long getUpdated() {
        return mUpdated;
    }

    public void setUpdated(Long mUpdated) {
        this.mUpdated = mUpdated;
    }

    /**
     * A null or non-positive deletion timestamp means the item is not deleted; e.g. 0L gives
     * false.
     */
    public boolean isDeleted() {
        return (mDeleted != null) && (mDeleted > 0L);
    }

    public Long getDeleted() {
        return mDeleted;
    }

    public void setDeleted(Long mDeleted) {
        this.mDeleted = mDeleted;
    }

    public boolean isSelfLiked() {
        return mIsSelfLiked;
    }

    public void setSelfLiked(boolean mIsSelfLiked) {
        this.mIsSelfLiked = mIsSelfLiked;
    }

    public boolean isMyFavorite() {
        return mIsMyFavorite;
    }

    public void setMyFavorite(boolean mIsMyFavorite) {
        this.mIsMyFavorite = mIsMyFavorite;
    }

    public boolean isSelfViewed() {
        return mIsSelfViewed;
    }

    public void setSelfViewed(boolean mIsSelfViewed) {
        this.mIsSelfViewed = mIsSelfViewed;
    }

    public boolean isSelfSavedOffline() {
        return mIsSelfSavedOffline;
    }

    public boolean isSaveEntityByDefaultOffline() {
        return mIsSaveEntityByDefaultOffline;
    }

    public void setSelfSavedOffline(boolean mIsSelfSavedOffline) {
        this.mIsSelfSavedOffline = mIsSelfSavedOffline;
    }

    public void setSaveEntityByDefaultOffline(boolean mIsSaveEntityByDefaultOffline) {
        this.mIsSaveEntityByDefaultOffline = mIsSaveEntityByDefaultOffline;
    }

    public String getOwner() {
        return mOwner;
    }

    public void setOwner(String mOwner) {
        this.mOwner = mOwner;
    }

    public double getLength() {
        return mLength;
    }

    /**
     * Treats mLength as milliseconds; the cast drops the fraction and toSeconds floors, so 2500.7
     * becomes 2500 ms and then 2 seconds.
     */
    public double getLengthInSec() {
        return TimeUnit.MILLISECONDS.toSeconds((long) mLength);
    }

    public void setLength(double mLength) {
        this.mLength = mLength;
    }

    public String getParentName() {
        return mParentName;
    }

    public void setParentName(String mParentName) {
        this.mParentName = mParentName;
    }

    public Integer getOwnerId() {
        return mOwnerId;
    }

    public void setOwnerId(Integer mOwnerId) {
        this.mOwnerId = mOwnerId;
    }

    /**
     * Null maps to Integer.MAX_VALUE, so items with no index sort after indexed ones under
     * OrderIndexComparator.
     */
    public Integer getOrderIndex() {
        if (mOrderIndex == null) {
            return Integer.MAX_VALUE;
        }

        return mOrderIndex;
    }

    public void setOrderIndex(Integer mOrderIndex) {
        this.mOrderIndex = mOrderIndex;
    }

    public void setOfflineDownloadStatus(Integer mOfflineDownloadStatus) {
        this.mOfflineDownloadStatus = mOfflineDownloadStatus;
    }

    public Integer getOfflineDownloadStatus() {
        return mOfflineDownloadStatus;
    }

    public Long getOfflineDownloadRefId() {
        return mOfflineDownloadRefId;
    }

    public void setOfflineDownloadRefId(Long releaseLocalFileId) {
        this.mOfflineDownloadRefId = releaseLocalFileId;
    }

    public boolean isBodyUrl() {
        return mIsBodyUrl;
    }

    public void setBodyIsUrl(boolean bodyIsUrl) {
        this.mIsBodyUrl = bodyIsUrl;
    }

    /**
     * The null check comes first so a missing status reads as not available instead of failing on
     * unboxing.
     */
    public boolean isAvailableOffline() {
        return (mOfflineDownloadStatus != null) && (mOfflineDownloadStatus == OfflineDownloadStatus.COMPLETE);
    }

    public boolean isFilteredAsChildParent() {
        return mFilteredAsChildParent;
    }

    public void setFilteredAsChildParent(boolean filteredAsChildParent) {
        this.mFilteredAsChildParent = filteredAsChildParent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order of writes here is the parcel format; the Parcel constructor reads the same fields
     * in the same sequence, so adding, removing or reordering a field must be done in both places.
     * Boxed fields use writeValue so that null survives the round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mItemId);
        dest.writeValue(mParentId);
        dest.writeString(mParentName);
        dest.writeString(mName);
        dest.writeString(mDescription);
        dest.writeString(mType);
        dest.writeString(mThumbnail);
        dest.writeInt(mLikes);
        dest.writeInt(mViews);
        dest.writeValue(mCreated);
        dest.writeValue(mUpdated);
        dest.writeValue(mDeleted);
        dest.writeByte((byte) (mIsSelfLiked ? 1 : 0));
        dest.writeByte((byte) (mIsMyFavorite ? 1 : 0));
        dest.writeByte((byte) (mIsSelfViewed ? 1 : 0));
        dest.writeByte((byte) (mIsSelfSavedOffline ? 1 : 0));
        dest.writeByte((byte) (mIsSaveEntityByDefaultOffline ? 1 : 0));
        dest.writeString(mOwner);
        dest.writeDouble(mLength);
        dest.writeValue(mOwnerId);
        dest.writeValue(mOrderIndex);
        dest.writeValue(mOfflineDownloadStatus);
        dest.writeValue(mOfflineDownloadRefId);
        dest.writeString(mEditingMode);
        dest.writeByte((byte) (mIsVerified ? 1 : 0));
        // The verifier goes through its own Parcelable implementation, and writeParcelable also
        // accepts null.
        dest.writeParcelable(mVerifiedBy, flags);
        // A leading byte of 0 or 1 tells the reader whether the list was null, because a null list
        // and an empty list must come back differently.
        if (mGroupsShared == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeList(mGroupsShared);
        }
        if (mOrganizationsShared == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeList(mOrganizationsShared);
        }
        // The body-URL flag and the sharing mode are written last, after both lists, and are read
        // back last in the same order.
        dest.writeByte((byte) (mIsBodyUrl ? 1 : 0));
        dest.writeString(mSharingMode);
    }

    /**
     * Mirrors writeToParcel field for field; each readValue returns null where null was written.
     */
    protected KnowledgeBaseEntityDB(Parcel in) {
        mItemId = (Integer) in.readValue(Integer.class.getClassLoader());
        mParentId = (Integer) in.readValue(Integer.class.getClassLoader());
        mParentName = in.readString();
        mName = in.readString();
        mDescription = in.readString();
        mType = in.readString();
        mThumbnail = in.readString();
        mLikes = in.readInt();
        mViews = in.readInt();
        mCreated = (Long) in.readValue(Long.class.getClassLoader());
        mUpdated = (Long) in.readValue(Long.class.getClassLoader());
        mDeleted = (Long) in.readValue(Long.class.getClassLoader());
        mIsSelfLiked = in.readByte() != 0;
        mIsMyFavorite = in.readByte() != 0;
        mIsSelfViewed = in.readByte() != 0;
        mIsSelfSavedOffline = in.readByte() != 0;
        mIsSaveEntityByDefaultOffline = in.readByte() != 0;
        mOwner = in.readString();
        mLength = in.readDouble();
        mOwnerId = (Integer) in.readValue(Integer.class.getClassLoader());
        mOrderIndex = (Integer) in.readValue(Integer.class.getClassLoader());
        mOfflineDownloadStatus = (Integer) in.readValue(Integer.class.getClassLoader());
        mOfflineDownloadRefId = (Long) in.readValue(Long.class.getClassLoader());
        mEditingMode = in.readString();
        mIsVerified = in.readByte() != 0;
        mVerifiedBy = in.readParcelable(Verifier.class.getClassLoader());
        // Only a flag of exactly 1 creates and fills a new list; any other byte leaves the field
        // null.
        if (in.readByte() == 0x01) {
            mGroupsShared = new ArrayList<>();
            in.readList(mGroupsShared, SharedOrganizationOrGroupIdsAndNamesDB.class.getClassLoader());
        } else {
            mGroupsShared = null;
        }
        if (in.readByte() == 0x01) {
            mOrganizationsShared = new ArrayList<>();
            in.readList(mOrganizationsShared, SharedOrganizationOrGroupIdsAndNamesDB.class.getClassLoader());
        } else {
            mOrganizationsShared = null;
        }
        mIsBodyUrl = in.readByte() != 0;
        mSharingMode = in.readString();
    }

    /**
     * Lowercases the name and description but not the query, so the caller must pass an already
     * lowercased query. The name is checked first and the description only if the name does not
     * match. A null field is skipped, and a null query throws from String.contains.
     */
    public boolean searchText(String query) {
        boolean isContainText = false;
        if (mName != null && mName.toLowerCase().contains(query)) {
            isContainText = true;
        } else if (mDescription != null && mDescription.toLowerCase().contains(query)) {
            isContainText = true;
        }

        return isContainText;
    }

    /**
     * Identity is the item id alone, so two items with the same id but different names or counts
     * are equal, and objects of subclasses compare equal to base instances with the same id.
     */
    @Override
    public boolean equals(Object o) {
        boolean isEquals = false;
        if (o instanceof KnowledgeBaseEntityDB) {
            KnowledgeBaseEntityDB knowledgeBaseEntityDB = (KnowledgeBaseEntityDB) o;
            isEquals = JavaUtils.equals(mItemId, knowledgeBaseEntityDB.mItemId);
        }

        return isEquals;
    }

    /**
     * Matches equals by hashing only the id, returning 0 when it is null.
     */
    @Override
    public int hashCode() {
        return mItemId != null ? mItemId.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "KnowledgeBaseEntityDB{" +
                "mItemId=" + mItemId +
                ", mParentId=" + mParentId +
                ", mParentName='" + mParentName + '\'' +
                ", mName='" + mName + '\'' +
                ", mDescription='" + mDescription + '\'' +
                ", mType='" + mType + '\'' +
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
                ", mIsSaveEntityByDefaultOffline=" + mIsSaveEntityByDefaultOffline +
                ", mOwner='" + mOwner + '\'' +
                ", mLength=" + mLength +
                ", mOwnerId=" + mOwnerId +
                ", mOrderIndex=" + mOrderIndex +
                ", mOfflineDownloadStatus=" + mOfflineDownloadStatus +
                ", mOfflineDownloadRefId=" + mOfflineDownloadRefId +
                ", mEditingMode='" + mEditingMode + '\'' +
                ", mSharingMode='" + mSharingMode + '\'' +
                ", mIsVerified=" + mIsVerified +
                ", mVerifiedBy='" + mVerifiedBy + '\'' +
                ", mFilteredAsChildParent=" + mFilteredAsChildParent +
                '}';
    }

    /**
     * Puts folders before every other type. Types other than TYPE_FOLDER are treated as equal to
     * each other, so a stable sort keeps their existing order.
     */
    public static class FolderItemComparator implements Comparator<KnowledgeBaseEntityDB> {

        @Override
        public int compare(KnowledgeBaseEntityDB first, KnowledgeBaseEntityDB second) {
            boolean isFirstItemFolder = TYPE_FOLDER.equals(first.getType());
            boolean isSecondItemFolder = TYPE_FOLDER.equals(second.getType());

            return compare(isFirstItemFolder, isSecondItemFolder);
        }

        private int compare(boolean isFirstItemFolder, boolean isSecondItemFolder) {
            int firstValue = isFirstItemFolder ? 1 : 0;
            int secondValue = isSecondItemFolder ? 1 : 0;

            // Example: folder versus file gives 0 - 1 = -1, so the folder sorts first; two folders
            // or two non-folders give 0.
            return secondValue - firstValue;
        }
    }

    /**
     * Ascending by order index. For example, indices 3 and 7 give -4, so the item with 3 comes
     * first. An item without an index is read as Integer.MAX_VALUE and goes toward the end.
     */
    public static class OrderIndexComparator implements Comparator<KnowledgeBaseEntityDB> {

        @Override
        public int compare(KnowledgeBaseEntityDB first, KnowledgeBaseEntityDB second) {
            return first.getOrderIndex() - second.getOrderIndex();
        }
    }
}

/*
 * Models an AR scene: its URLs, health, QR code, preview image, counters and a list of scene
 * nodes, mapped to JSON keys through Gson annotations and passed between Android components as a
 * Parcelable. The node list is the source for derived values: updateSceneAccordingToNodes rebuilds
 * the preview image and node count from it, and updateAfterSceneUpload copies server ids and URIs
 * onto local nodes matched by mobile identifier. The parcel constructor must read fields in
 * exactly the order writeToParcel writes them, with the superclass part first.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talsatra.common.communication.knowledgeServerInterface.entity.QRCodeEntity;
import com.talsatra.common.communication.knowledgeServerInterface.response.RealtimeTag;
import com.talsatra.common.utils.ImageManager;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * T lets a subclass hold a specific node subtype, while every node operation here uses only
 * KnowledgeAssetSceneNodeEntityDB members.
 */
public class KnowledgeAssetArSceneEntityDB<T extends KnowledgeAssetSceneNodeEntityDB> extends KnowledgeCustomFieldsEntityDB {

    @SerializedName("url")
    private String mUri;

    @SerializedName("androidSceneUrl")
    private String coreSceneUrl;

    @SerializedName("healthStatus")
    protected String mHealthStatus;

    @SerializedName("healthLevel")
    protected int mHealthLevel;

    @SerializedName("qrCode")
    protected QRCodeEntity mQRCode;

    @SerializedName("imageUrl")
    private String mImageUrl;

    @SerializedName("nodesCount")
    private int mNodeCount;

    @SerializedName("nodeAlertCount")
    private int mCommentsAlertCount;

    @SerializedName("nodeAlert")
    private boolean mAlert;

    @SerializedName("mobileIdentifier")
    private String mMobileIdentifier;

    public KnowledgeAssetArSceneEntityDB() {

    }

    /**
     * Reads in the same order as writeToParcel; any change to one side must be mirrored on the
     * other or every later field is read from the wrong bytes.
     */
    protected KnowledgeAssetArSceneEntityDB(Parcel pIn) {
        super(pIn);
        mUri = pIn.readString();
        coreSceneUrl = pIn.readString();
        mHealthStatus = pIn.readString();
        mHealthLevel = pIn.readInt();
        mQRCode = pIn.readParcelable(QRCodeEntity.class.getClassLoader());
        mImageUrl = pIn.readString();
        mNodeCount = pIn.readInt();
        mCommentsAlertCount = pIn.readInt();
        mAlert = pIn.readByte() != 0;
        mMobileIdentifier = pIn.readString();
        // A size of 0 is written for both a null and an empty list, so after unparceling mNodes is
        // always a non-null list.
        int size = pIn.readInt();
        if (size == 0) {
            mNodes = new ArrayList<>();
        } else {
            // The class written for the first node supplies the class loader used to rebuild every
            // element of the list.
            Class<?> tClass = (Class<?>) pIn.readSerializable();
            mNodes = new ArrayList<>(size);
            pIn.readList(mNodes, tClass.getClassLoader());
        }

        mMigrationNeeded = pIn.readString();
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public int getNodeCount() {
        return mNodeCount;
    }

    public void setNodeCount(int nodeCount) {
        mNodeCount = nodeCount;
    }

    public int getCommentsAlertCount() {
        return mCommentsAlertCount;
    }

    public void setCommentsAlertCount(int commentsAlertCount) {
        mCommentsAlertCount = commentsAlertCount;
    }

    public boolean isAlert() {
        return mAlert;
    }

    public void setAlert(boolean alert) {
        mAlert = alert;
    }

    public String getMobileIdentifier() {
        return mMobileIdentifier;
    }

    public void setMobileIdentifier(String mobileIdentifier) {
        mMobileIdentifier = mobileIdentifier;
    }

    public String getHealthStatus() {
        return mHealthStatus;
    }

    public void setHealthStatus(String pHealthStatus) {
        mHealthStatus = pHealthStatus;
    }

    public int getHealthLevel() {
        return mHealthLevel;
    }

    public void setHealthLevel(int pHealthLevel) {
        mHealthLevel = pHealthLevel;
    }

    /**
     * Returns null both when no QR code is set and when the entity reports itself empty, so a
     * non-null result always holds a non-empty code.
     */
    @Nullable
    public QRCodeEntity getQRCode() {
        if (mQRCode != null && !mQRCode.isEmpty()) {
            return mQRCode;
        }

        return null;
    }

    public void setQRCode(QRCodeEntity pQRCode) {
        mQRCode = pQRCode;
    }

    /**
     * Replaces any existing QR entity with a new one wrapping the raw data string.
     */
    public void setQrData(String qrData) {
        mQRCode = new QRCodeEntity(qrData);
    }

    public String getUri() {
        return mUri;
    }

    public void setUri(String pUri) {
        mUri = pUri;
    }

    public String getCoreSceneUrl() {
        return coreSceneUrl;
    }

    public void setCoreSceneUrl(String coreSceneUrl) {
        this.coreSceneUrl = coreSceneUrl;
    }

    @Nullable
    public String getMigrationNeeded() {
        return mMigrationNeeded;
    }

    public void setMigrationNeeded(@Nullable String pMigrationNeeded) {
        mMigrationNeeded = pMigrationNeeded;
    }

    /**
     * Resets the scene content, leaving health, image URL, alert and identifier fields unchanged;
     * mNodes must be non-null here because it is cleared rather than replaced.
     */
    public void clean() {
        mUri = "";
        coreSceneUrl = "";
        mQRCode = null;
        mNodes.clear();
        mNodeCount = 0;
        mMigrationNeeded = "NONE";
    }

    /**
     * Only the core scene URL is taken from the server scene; nodes are updated one by one, and a
     * node with no server match keeps its local id and URI.
     */
    public void updateAfterSceneUpload(KnowledgeAssetArSceneEntityDB pSceneFromServer) {
        setCoreSceneUrl(pSceneFromServer.getCoreSceneUrl());

        if (mNodes != null) {
            for (T node : mNodes) {
                // A node qualifies when its id is negative or its URI is in ImageManager's local
                // format; e.g. a node with id -2 and mobile identifier "m1" takes the id and URI
                // of the server node whose identifier is "m1".
                if (node.getItemId() < 0 || ImageManager.isLocalUrlFormat(node.getUri())) {
                    KnowledgeAssetSceneNodeEntityDB nodeFromServer = pSceneFromServer.getNodeByMobileIdentifier(node.getMobileIdentifier());
                    if (nodeFromServer != null) {
                        node.setItemId(nodeFromServer.getItemId());
                        node.setUri(nodeFromServer.getUri());
                    }
                }
            }
        }
    }

    /**
     * Call after changing the node list so that mImageUrl and mNodeCount, which isArNodesEmpty and
     * isEmptyIndirectCheck rely on, match it; a null or empty list clears the image and zeroes the
     * count.
     */
    public void updateSceneAccordingToNodes() {
        if (CollectionUtils.isEmpty(mNodes)) {
            mImageUrl = null;
            mNodeCount = 0;
        } else {
            mImageUrl = getSceneImageFromFirstNode();
            mNodeCount = mNodes.size();
        }
    }

    /**
     * Synced nodes win over unsynced ones, the lowest item id wins among synced nodes and the
     * earliest createdOn among unsynced ones. Example: A (unsynced, createdOn 5), B (synced, id
     * 12), C (synced, id 7) gives A, then B, then C, so C's URI is returned. Ties keep the earlier
     * node. Only called with a non-empty list, so the chosen node is non-null.
     */
    private String getSceneImageFromFirstNode() {
        KnowledgeAssetSceneNodeEntityDB nodeEntityDB = null;
        for (T t : mNodes) {
            if (nodeEntityDB == null) {
                nodeEntityDB = t;
                continue;
            }
            if (nodeEntityDB.isSynced()) {
                if (t.isSynced()) {
                    if (t.getItemId() < nodeEntityDB.getItemId()) {
                        nodeEntityDB = t;
                    }
                }
            } else if (t.isSynced()) {
                nodeEntityDB = t;
            } else {
                if (t.getCreatedOn() < nodeEntityDB.getCreatedOn()) {
                    nodeEntityDB = t;
                }
            }
        }

        return nodeEntityDB.getUri();
    }

    //region Scene nodes

    @SerializedName("nodes")
    protected List<T> mNodes;

    @SerializedName("migrationNeeded")
    @Nullable
    private String mMigrationNeeded;

    public List<T> getNodes() {
        return mNodes;
    }

    public void setNodes(List<T> pNodes) {
        mNodes = pNodes;
    }

    /**
     * Sorts in place with the node order comparator; a null or empty list is left as is.
     */
    public void sortNodes() {
        if (!CollectionUtils.isEmpty(mNodes)) {
            Collections.sort(mNodes, new KnowledgeAssetSceneNodeEntityDB.Companion.OrderComparator());
        }
    }

    /**
     * True only when the list has no nodes and the QR code is missing or its data is empty.
     */
    public boolean isEmpty() {
        return CollectionUtils.isEmpty(mNodes) && (mQRCode == null || TextUtils.isEmpty(mQRCode.getData()));
    }

    /**
     * Merges tag ids of all nodes, with duplicates collapsed by the set; the empty case returns
     * the immutable Collections.emptySet, so callers must not add to the result.
     */
    public @Nonnull
    Set<Integer> getNodesTagsIds() {
        if (CollectionUtils.isEmpty(mNodes)) {
            return Collections.emptySet();
        } else {
            Set<Integer> tagsIds = new HashSet<>();
            for (KnowledgeAssetSceneNodeEntityDB node : mNodes) {
                if (!CollectionUtils.isEmpty(node.getTagIds())) {
                    tagsIds.addAll(node.getTagIds());
                }
            }
            return tagsIds;
        }
    }

    /**
     * Same merge as getNodesTagsIds, with duplicates judged by RealtimeTag's equals and hashCode.
     */
    public @Nonnull
    Set<RealtimeTag> getNodesTags() {
        if (CollectionUtils.isEmpty(mNodes)) {
            return Collections.emptySet();
        } else {
            Set<RealtimeTag> tags = new HashSet<>();
            for (KnowledgeAssetSceneNodeEntityDB node : mNodes) {
                if (!CollectionUtils.isEmpty(node.getRealtimeTags())) {
                    tags.addAll(node.getRealtimeTags());
                }
            }
            return tags;
        }
    }

    /**
     * Uses the stored count instead of the list, so it can differ from isEmpty; e.g. a count of 3
     * with mNodes null makes isEmpty true but this false.
     */
    public boolean isEmptyIndirectCheck() {
        return isArNodesEmpty() && (mQRCode == null || TextUtils.isEmpty(mQRCode.getData()));
    }

    public boolean isArNodesEmpty() {
        return mNodeCount == 0;
    }

    /**
     * Creates the list on first use; does not touch mNodeCount or mImageUrl, which need
     * updateSceneAccordingToNodes.
     */
    public void addNode(T pSceneNode) {
        if (mNodes == null) {
            mNodes = new ArrayList<>();
        }

        mNodes.add(pSceneNode);
    }

    /**
     * Linear search returning the first match; pIdentifier must be non-null because equals is
     * called on it.
     */
    @Nullable
    public T getNodeByMobileIdentifier(String pIdentifier) {
        if (mNodes == null) {
            return null;
        }

        for (T node : mNodes) {
            if (pIdentifier.equals(node.getMobileIdentifier())) {
                return node;
            }
        }
        return null;
    }
    //endregion

    public static final Parcelable.Creator<KnowledgeAssetArSceneEntityDB> CREATOR = new Parcelable.Creator<KnowledgeAssetArSceneEntityDB>() {
        @Override
        public KnowledgeAssetArSceneEntityDB createFromParcel(Parcel in) {
            return new KnowledgeAssetArSceneEntityDB(in);
        }

        @Override
        public KnowledgeAssetArSceneEntityDB[] newArray(int size) {
            return new KnowledgeAssetArSceneEntityDB[size];
        }
    };

    /**
     * Write order must match the Parcel constructor exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mUri);
        dest.writeString(coreSceneUrl);
        dest.writeString(mHealthStatus);
        dest.writeInt(mHealthLevel);
        dest.writeParcelable(mQRCode, flags);
        dest.writeString(mImageUrl);
        dest.writeInt(mNodeCount);
        dest.writeInt(mCommentsAlertCount);
        dest.writeByte((byte) (mAlert ? 1 : 0));
        dest.writeString(mMobileIdentifier);
        // Layout is a single 0 for a null or empty list, otherwise size, class of the first node,
        // then the list; e.g. two nodes write 2, the class, then both nodes.
        if (CollectionUtils.isEmpty(mNodes)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(mNodes.size());
            dest.writeSerializable(mNodes.get(0).getClass());
            dest.writeList(mNodes);
        }
        // Written last, matching the final read in the Parcel constructor.
        dest.writeString(mMigrationNeeded);
    }
}

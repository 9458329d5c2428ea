/*
 * Models an AR scene attached to an asset: file addresses for iOS and Android scenes, health data,
 * a QR code, a preview image, node and alert counts, and the list of its nodes. createScene builds
 * a new local scene with a temporary id, the parent asset, the current user as owner and a random
 * mobile identifier, and marks it verified when the user has editor permissions. Helper methods
 * find the newest tag update time across the nodes and copy the scene's id, name and owner onto
 * each node. Parcelling writes the inherited fields first, then this class's fields in an order
 * the parcel constructor mirrors.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetEntityDB;
import com.talsatra.common.managers.FBStateManager;
import com.talsatra.common.model.Verifier;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.utils.KnowledgeUtil;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class KnowledgeAssetArScene extends KnowledgeCustomFieldsHolderItem implements Serializable {

    /**
     * Gson reads this from "iosArFile" or "url", and writes it back only as "iosArFile".
     */
    @SerializedName(value = "iosArFile", alternate = {"url"})
    private String mUri;

    /**
     * Read from "androidArFile" or "androidSceneUrl"; written back only as "androidArFile".
     */
    @SerializedName(value = "androidArFile", alternate = {"androidSceneUrl"})
    private String mCoreSceneUrl;

    @SerializedName("healthStatus")
    private String mHealthStatus;

    @SerializedName("healthLevel")
    private int mHealthLevel;

    @SerializedName("qrCode")
    private QRCodeEntity mQRCode;

    @SerializedName("imageUrl")
    private String mImageUrl;

    @SerializedName("nodesCount")
    private int mNodeCount;

    /**
     * Filled from the JSON key "nodeAlertCount".
     */
    @SerializedName("nodeAlertCount")
    private int mCommentsAlertCount;

    @SerializedName("nodeAlert")
    private boolean mAlert;

    @SerializedName("mobileIdentifier")
    private String mMobileIdentifier;

    @SerializedName("nodes")
    private List<KnowledgeArSceneNode> mNodes;

    @SerializedName("migrationNeeded")
    private String mMigrationNeeded;

    /**
     * assetDB must be non-null, since its id and name are read without a check; the scene id comes
     * from the database manager's temporary-id generator.
     */
    public static KnowledgeAssetArScene createScene(String name, String description, KnowledgeAssetEntityDB assetDB) {
        KnowledgeAssetArScene scene = new KnowledgeAssetArScene();
        scene.setId(DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().generateTempKnowledgeItemID());
        scene.setName(name);
        scene.setDescription(description);
        scene.setParentId(assetDB.getItemId());
        scene.setParentName(assetDB.getName());
        scene.setType("SPATIAL_SCENE");

        // One timestamp feeds both created and updated, so a new scene starts with equal values.
        long currentTimeMillis = System.currentTimeMillis();
        scene.setCreated(currentTimeMillis);
        scene.setUpdated(currentTimeMillis);

        FBStateManager fbStateManager = FBStateManager.getInstance();
        // FBStateManager must already hold user data, because getUserData() is dereferenced here
        // and again when the scene is verified.
        scene.setOwner(fbStateManager.getUsername());
        scene.setOwnerId(fbStateManager.getUserData().getUserId());

        // A random UUID string becomes the mobile identifier, so getMobileIdentifier will not fall
        // back to the id for a newly created scene.
        scene.setMobileIdentifier(UUID.randomUUID().toString());

        // Editors get the scene pre-verified, with themselves recorded as the verifier; for other
        // users verification is left unset.
        if (KnowledgeUtil.hasKnowledgeEditorPermissions()) {
            scene.setVerified(true);
            FBStateManager instance = FBStateManager.getInstance();
            scene.setVerifiedBy(new Verifier(instance.getUserData().getUserId(), instance.getUsername()));
        }

        return scene;
    }

    public static final Creator<KnowledgeAssetArScene> CREATOR = new Creator<KnowledgeAssetArScene>() {
        @Override
        public KnowledgeAssetArScene createFromParcel(Parcel source) {
            return new KnowledgeAssetArScene(source);
        }

        @Override
        public KnowledgeAssetArScene[] newArray(int size) {
            return new KnowledgeAssetArScene[size];
        }
    };


    public String getUri() {
        return mUri;
    }

    public void setUri(String uri) {
        mUri = uri;
    }

    public String getHealthStatus() {
        return mHealthStatus;
    }

    public void setHealthStatus(String healthStatus) {
        mHealthStatus = healthStatus;
    }

    public int getHealthLevel() {
        return mHealthLevel;
    }

    public void setHealthLevel(int healthLevel) {
        mHealthLevel = healthLevel;
    }

    public QRCodeEntity getQRCode() {
        return mQRCode;
    }

    public void setQRCode(QRCodeEntity QRCode) {
        mQRCode = QRCode;
    }

    public String getCoreSceneUrl() {
        return mCoreSceneUrl;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public int getNodeCount() {
        return mNodeCount;
    }

    public int getCommentsAlertCount() {
        return mCommentsAlertCount;
    }

    public String getMobileIdentifier() {
        // Falls back to the id as text when the stored identifier is null or empty; e.g. a null
        // identifier with id 42 returns "42".
        return TextUtils.isEmpty(mMobileIdentifier) ? String.valueOf(getId()) : mMobileIdentifier;
    }

    public void setCoreSceneUrl(String coreSceneUrl) {
        this.mCoreSceneUrl = coreSceneUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.mImageUrl = imageUrl;
    }

    public void setNodeCount(int nodeCount) {
        this.mNodeCount = nodeCount;
    }

    public void setCommentsAlertCount(int commentsAlertCount) {
        this.mCommentsAlertCount = commentsAlertCount;
    }

    public void setAlert(boolean alert) {
        mAlert = alert;
    }

    public boolean isAlert() {
        return mAlert;
    }

    public void setMobileIdentifier(String mobileIdentifier) {
        this.mMobileIdentifier = mobileIdentifier;
    }

    public List<KnowledgeArSceneNode> getNodes() {
        return mNodes;
    }

    public void setNodes(List<KnowledgeArSceneNode> nodes) {
        mNodes = nodes;
    }

    public String getMigrationNeeded() {
        return mMigrationNeeded;
    }

    public void setMigrationNeeded(String migrationNeeded) {
        this.mMigrationNeeded = migrationNeeded;
    }

    /**
     * Returns the largest tagsLastUpdate among the nodes, or 0 when the list is null or empty;
     * e.g. nodes at 100, 250 and 50 give 250. Because the search starts at 0, negative values
     * never win.
     */
    public long getRealtimeTagsUpdateTime() {
        long maxTagsUpdate = 0;

        if (mNodes != null) {
            for (KnowledgeArSceneNode node : mNodes) {
                if (node.getTagsLastUpdate() > maxTagsUpdate) {
                    maxTagsUpdate = node.getTagsLastUpdate();
                }
            }
        }

        return maxTagsUpdate;
    }

    public void updateNodesAccordingToParent() {
        // Null and empty node lists are skipped; otherwise every node is re-pointed at this scene
        // as its parent and given the scene's owner name and owner id, overwriting the values the
        // node held.
        if (!CollectionUtils.isEmpty(mNodes)) {
            for (KnowledgeArSceneNode node : mNodes) {
                node.setParentId(getId());
                node.setParentName(getName());
                node.setOwner(getOwner());
                node.setOwnerId(getOwnerId());
            }
        }
    }

    public KnowledgeAssetArScene() {
    }

    /**
     * The order after super is uri, core scene URL, health status, health level, QR code, image
     * URL, node count, alert count, alert byte, mobile identifier, nodes, migration flag; the
     * parcel constructor must match it exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.mUri);
        dest.writeString(this.mCoreSceneUrl);
        dest.writeString(this.mHealthStatus);
        dest.writeInt(this.mHealthLevel);
        dest.writeParcelable(this.mQRCode, flags);
        dest.writeString(this.mImageUrl);
        dest.writeInt(this.mNodeCount);
        dest.writeInt(this.mCommentsAlertCount);
        dest.writeByte(this.mAlert ? (byte) 1 : (byte) 0);
        dest.writeString(this.mMobileIdentifier);
        // Nodes go through writeList, which writes each element together with its type so that
        // readList can rebuild it using the node class loader.
        dest.writeList(this.mNodes);
        dest.writeString(this.mMigrationNeeded);
    }

    protected KnowledgeAssetArScene(Parcel in) {
        super(in);
        this.mUri = in.readString();
        this.mCoreSceneUrl = in.readString();
        this.mHealthStatus = in.readString();
        this.mHealthLevel = in.readInt();
        // The QR code is read with its own class loader; a null written by writeParcelable comes
        // back as null.
        this.mQRCode = in.readParcelable(QRCodeEntity.class.getClassLoader());
        this.mImageUrl = in.readString();
        this.mNodeCount = in.readInt();
        this.mCommentsAlertCount = in.readInt();
        this.mAlert = in.readByte() != 0;
        this.mMobileIdentifier = in.readString();
        // readList fills a new list, so mNodes is never null after unparcelling; mNodeCount is
        // read separately and is not checked against the list's size.
        this.mNodes = new ArrayList<>();
        in.readList(this.mNodes, KnowledgeArSceneNode.class.getClassLoader());
        this.mMigrationNeeded = in.readString();
    }
}

/*
 * Collects column-name and value pairs for an update of one row in the base entity table, tied to
 * an item id through the superclass constructor. Each setter writes one or two entries through the
 * inherited put, keyed by the table's column names.
 */
package com.talsatra.common.persistence.knowledge.tables.helper;

import com.talsatra.common.model.Verifier;
import com.talsatra.common.persistence.AbsUpdateValuesBuilder;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeBaseEntityTable;

import javax.annotation.Nonnull;

public class BaseEntityUpdateValuesBuilder extends AbsUpdateValuesBuilder {
    public BaseEntityUpdateValuesBuilder(Integer itemId) {
        super(KnowledgeBaseEntityTable.COLUMN_ITEM_ID, itemId);
    }
    /**
     * Boxed parameters such as this Integer are passed to put unchanged, null included.
     * setUpdateTimestamp, by contrast, takes a primitive long and cannot receive null.
     */
    public void setOfflineDownloadStatus(Integer offlineDownloadStatus) {
        put(KnowledgeBaseEntityTable.COLUMN_OFFLINE_DOWNLOAD_STATUS.COLUMN_NAME, offlineDownloadStatus);
    }
    public void setOfflineDownloadRefId(Long offlineDownloadRefId) {
        put(KnowledgeBaseEntityTable.COLUMN_OFFLINE_DOWNLOAD_REF_ID.COLUMN_NAME, offlineDownloadRefId);
    }
    public void setIsSavedOffline(Boolean isSavedOffline) {
        put(KnowledgeBaseEntityTable.COLUMN_IS_SAVE_OFFLINE.COLUMN_NAME, isSavedOffline);
    }
    public void setUpdateTimestamp(long updateTimestamp) {
        put(KnowledgeBaseEntityTable.COLUMN_UPDATED.COLUMN_NAME, updateTimestamp);
    }
    public void setParentName(String parentName){
        put(KnowledgeBaseEntityTable.COLUMN_PARENT_NAME.COLUMN_NAME, parentName);
    }

    public void setItemName(String itemName){
        put(KnowledgeBaseEntityTable.COLUMN_NAME.COLUMN_NAME, itemName);
    }
    public void setItemDescription(String itemDescription){
        put(KnowledgeBaseEntityTable.COLUMN_DESCRIPTION.COLUMN_NAME, itemDescription);
    }
    public void setVerifiedState(boolean isVerified){
        put(KnowledgeBaseEntityTable.COLUMN_IS_VERIFIED.COLUMN_NAME, isVerified);
    }
    /**
     * The verifier is dereferenced twice, so a null argument throws NullPointerException. One call
     * fills both the verifier id column and the verifier name column.
     */
    public void setVerifiedBy(@Nonnull Verifier verifier){
        put(KnowledgeBaseEntityTable.COLUMN_VERIFIED_BY_ID.COLUMN_NAME, verifier.getVerifierId());
        put(KnowledgeBaseEntityTable.COLUMN_VERIFIED_BY_NAME.COLUMN_NAME, verifier.getVerifierName());
    }
    /**
     * Writes the verified-by name column, which setVerifiedBy also writes. When both are called on
     * one builder, both puts target the same column key.
     */
    public void setItemOwner(int ownerId, String verifiedByName){
        put(KnowledgeBaseEntityTable.COLUMN_OWNER_ID.COLUMN_NAME, ownerId);
        put(KnowledgeBaseEntityTable.COLUMN_VERIFIED_BY_NAME.COLUMN_NAME, verifiedByName);
    }
    public void setLinkedItemsDeltaTime(long deltaTime){
        put(KnowledgeBaseEntityTable.COLUMN_DELTA_TIME.COLUMN_NAME, deltaTime);
    }
}

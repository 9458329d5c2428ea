/*
 * Maps knowledge assets between their raw form, a database entity and ContentValues rows for the
 * asset table. Reading a row and converting a raw asset both call the shared base mapper from
 * DataBaseManager first, then add the asset columns: address, coordinates, external identifier and
 * image URL. The smaller ContentValues builders each hold only a few columns, so an update with
 * them leaves the rest of the row unchanged.
 */
package com.talsatra.common.persistence.knowledge.tables.mappers;

import android.content.ContentValues;
import android.database.Cursor;

import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAsset;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetEntityDB;
import com.talsatra.common.job.knowledge.UploadAssetEntityJob;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeAssetTable;

public class KnowledgeAssetMapper extends AbsKnowledgeMapper<KnowledgeAsset, KnowledgeAssetEntityDB> {

    @Override
    public KnowledgeAssetEntityDB createEntity(Cursor cursor, KnowledgeAssetEntityDB entityDB) {
        // This runs after the base mapper has already filled entityDB from the same cursor row, so
        // only the asset-specific columns are read here.
        entityDB.setAddress(getStringColumn(cursor, KnowledgeAssetTable.COLUMN_ADDRESS));
        entityDB.setLatitude(getDoubleColumn(cursor, KnowledgeAssetTable.COLUMN_LATITUDE));
        entityDB.setLongitude(getDoubleColumn(cursor, KnowledgeAssetTable.COLUMN_LONGITUDE));
        entityDB.setExternalIdentifier(getStringColumn(cursor, KnowledgeAssetTable.COLUMN_EXTERNAL_IDENTIFIER));
        entityDB.setImageUrl(getStringColumn(cursor, KnowledgeAssetTable.COLUMN_IMAGE_URL));

        return entityDB;
    }

    @Override
    public KnowledgeAssetEntityDB fromRawEntityToDB(KnowledgeAsset rawEntity) {
        // A missing type defaults to ASSET before the base mapper copies it. The raw entity itself
        // is changed, so the caller also sees the new type.
        if (rawEntity.getType() == null) {
            rawEntity.setType("ASSET");
        }
        // The cast works only if the base mapper returns the asset DB subtype for this raw entity.
        // Otherwise it throws ClassCastException. The base mapper fills the shared fields before
        // the asset fields are set below.
        KnowledgeAssetEntityDB entityDB = (KnowledgeAssetEntityDB) DataBaseManager
                .getInstance()
                .getKnowledgeEntitiesDbManager()
                .getKnowledgeBaseEntityMapper()
                .fromRawEntityToDB(rawEntity);

        entityDB.setAddress(rawEntity.getAddress());
        entityDB.setLatitude(rawEntity.getLatitude());
        entityDB.setLongitude(rawEntity.getLongitude());
        entityDB.setExternalIdentifier(rawEntity.getExternalIdentifier());
        entityDB.setImageUrl(rawEntity.getImageUrl());

        return entityDB;
    }

    @Override
    public ContentValues getContentValues(KnowledgeAsset item) {
        ContentValues cv = new ContentValues();

        cv.put(KnowledgeAssetTable.COLUMN_ITEM_ID.COLUMN_NAME, item.getId());
        cv.put(KnowledgeAssetTable.COLUMN_ADDRESS.COLUMN_NAME, item.getAddress());
        cv.put(KnowledgeAssetTable.COLUMN_LATITUDE.COLUMN_NAME, item.getLatitude());
        cv.put(KnowledgeAssetTable.COLUMN_LONGITUDE.COLUMN_NAME, item.getLongitude());
        cv.put(KnowledgeAssetTable.COLUMN_EXTERNAL_IDENTIFIER.COLUMN_NAME, item.getExternalIdentifier());
        // Leave the image URL alone while an upload for this asset is in progress
        if (!UploadAssetEntityJob.Companion.isRunning(item.getId())) {
            // While the upload job for this id is running, the key is left out entirely, so an
            // update with these values keeps the image URL already stored in the row.
            cv.put(KnowledgeAssetTable.COLUMN_IMAGE_URL.COLUMN_NAME, item.getImageUrl());
        }

        return cv;
    }

    public ContentValues getContentValuesForImageUpdate(String imageUrl) {
        ContentValues cv = new ContentValues();

        cv.put(KnowledgeAssetTable.COLUMN_IMAGE_URL.COLUMN_NAME, imageUrl);

        return cv;
    }

    public ContentValues getContentValuesForAddressUpdate(String address, Double latitude, Double longitude) {
        ContentValues cv = new ContentValues();

        cv.put(KnowledgeAssetTable.COLUMN_ADDRESS.COLUMN_NAME, address);
        cv.put(KnowledgeAssetTable.COLUMN_LATITUDE.COLUMN_NAME, latitude);
        cv.put(KnowledgeAssetTable.COLUMN_LONGITUDE.COLUMN_NAME, longitude);

        return cv;
    }

    public ContentValues getContentValuesForScenesDeltaTimeUpdate(long timeDelta) {
        ContentValues cv = new ContentValues();

        cv.put(KnowledgeAssetTable.COLUMN_SCENES_UPDATE_TIME.COLUMN_NAME, timeDelta);

        return cv;
    }
}

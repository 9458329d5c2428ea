/*
 * Converts AR scene knowledge assets between a raw entity, a DB entity and table rows.
 * createEntity fills a DB entity from a cursor, getContentValues builds the values for a full
 * write, and the getValues helpers build partial values that change only one or two columns. Both
 * entity conversions first let the knowledge base entity mapper from DataBaseManager fill the
 * common fields, then copy the scene-specific fields over the result. While an upload is running
 * for the same mobile identifier, a full write leaves the health, image, count, alert, migration
 * and QR columns untouched.
 */
package com.talsatra.common.persistence.knowledge.tables.mappers

import android.content.ContentValues
import android.database.Cursor
import com.talsatra.common.BaseTalsaTraApplication
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAssetArScene
import com.talsatra.common.communication.knowledgeServerInterface.entity.QRCodeEntity
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetArSceneEntityDB
import com.talsatra.common.persistence.DataBaseManager
import com.talsatra.common.persistence.knowledge.tables.KnowledgeAssetArSceneTable

open class KnowledgeAssetArSceneMapper<From : KnowledgeAssetArScene, To : KnowledgeAssetArSceneEntityDB<*>> :
    AbsKnowledgeMapper<From, To>() {

    /**
     * Reads each column by the COLUMN_INDEX of the table constants, so the cursor's column order
     * has to match those indices; the entity passed in is filled and returned, not copied.
     */
    override fun createEntity(cursor: Cursor, entity: To): To {
        entity.healthLevel = getIntColumn(cursor, KnowledgeAssetArSceneTable.COLUMN_HEALTH_LEVEL)
        entity.healthStatus = getStringColumn(cursor, KnowledgeAssetArSceneTable.COLUMN_HEALTH_STATUS)
        entity.uri = getStringColumn(cursor, KnowledgeAssetArSceneTable.COLUMN_URI)
        entity.coreSceneUrl = getStringColumn(cursor, KnowledgeAssetArSceneTable.COLUMN_CORE_SCENE_URL)
        // A QR code is only built when qr_data is non-null; otherwise entity.qrCode keeps whatever
        // it held, even if qr_url has a value.
        if(!cursor.isNull(KnowledgeAssetArSceneTable.COLUMN_QR_DATA.COLUMN_INDEX)) {
            val qrCodeEntity = QRCodeEntity()
            qrCodeEntity.data = getStringColumn(cursor, KnowledgeAssetArSceneTable.COLUMN_QR_DATA)
            // With qr_data set and qr_url null, the QR entity is still attached but its imageUrl
            // is not assigned.
            if(!cursor.isNull(KnowledgeAssetArSceneTable.COLUMN_QR_URL.COLUMN_INDEX)) {
                qrCodeEntity.imageUrl = getStringColumn(cursor, KnowledgeAssetArSceneTable.COLUMN_QR_URL)
            }

            entity.qrCode = qrCodeEntity
        }
        entity.imageUrl = getStringColumn(cursor, KnowledgeAssetArSceneTable.COLUMN_IMAGE_URL)
        entity.mobileIdentifier = getStringColumn(cursor, KnowledgeAssetArSceneTable.COLUMN_MOBILE_IDENTIFIER)
        entity.nodeCount = getIntColumn(cursor, KnowledgeAssetArSceneTable.COLUMN_NODES_COUNT)
        entity.commentsAlertCount = getIntColumn(cursor, KnowledgeAssetArSceneTable.COLUMN_COMMENTS_COUNT)
        entity.isAlert = getBooleanColumn(cursor, KnowledgeAssetArSceneTable.COLUMN_ALERT)
        entity.migrationNeeded = getStringColumn(cursor, KnowledgeAssetArSceneTable.COLUMN_MIGRATION_NEEDED)
        return entity
    }

    /**
     * The base mapper creates the object and fills the shared fields; the scene fields below are
     * then written onto it after it is cast to To.
     */
    override fun fromRawEntityToDB(fromEntity: From): To {
        val entity = DataBaseManager.getInstance().knowledgeEntitiesDbManager.knowledgeBaseEntityMapper.fromRawEntityToDB(fromEntity) as To
        entity.uri = fromEntity.uri
        entity.healthLevel = fromEntity.healthLevel
        entity.healthStatus = fromEntity.healthStatus
        entity.qrCode = fromEntity.qrCode
        entity.imageUrl = fromEntity.imageUrl
        entity.mobileIdentifier = fromEntity.mobileIdentifier
        entity.nodeCount = fromEntity.nodeCount
        entity.commentsAlertCount = fromEntity.commentsAlertCount
        entity.isAlert = fromEntity.isAlert
        entity.migrationNeeded = fromEntity.migrationNeeded
        return entity
    }

    /**
     * item_id, url, core_scene_url and mobile_identifier are always present. For example, if an
     * upload is running for the model's mobile identifier, the values hold only these four keys,
     * so an update leaves the other columns as they were.
     */
    override fun getContentValues(model: From): ContentValues {
        val values = ContentValues()
        values.put(KnowledgeAssetArSceneTable.COLUMN_ITEM_ID.COLUMN_NAME, model.id)
        values.put(KnowledgeAssetArSceneTable.COLUMN_URI.COLUMN_NAME, model.uri)
        values.put(KnowledgeAssetArSceneTable.COLUMN_CORE_SCENE_URL.COLUMN_NAME, model.coreSceneUrl)

        values.put(KnowledgeAssetArSceneTable.COLUMN_MOBILE_IDENTIFIER.COLUMN_NAME, model.mobileIdentifier)

        // We should not update healthLevel and Co. when the scene is in the upload process
        if(!BaseTalsaTraApplication.getInstance().isArSceneUploadRunning(model.mobileIdentifier)) {
            values.put(KnowledgeAssetArSceneTable.COLUMN_HEALTH_LEVEL.COLUMN_NAME, model.healthLevel)
            values.put(KnowledgeAssetArSceneTable.COLUMN_HEALTH_STATUS.COLUMN_NAME, model.healthStatus)
            values.put(KnowledgeAssetArSceneTable.COLUMN_IMAGE_URL.COLUMN_NAME, model.imageUrl)
            values.put(KnowledgeAssetArSceneTable.COLUMN_NODES_COUNT.COLUMN_NAME, model.nodeCount)
            values.put(KnowledgeAssetArSceneTable.COLUMN_MIGRATION_NEEDED.COLUMN_NAME, model.migrationNeeded)
            values.put(KnowledgeAssetArSceneTable.COLUMN_COMMENTS_COUNT.COLUMN_NAME, model.commentsAlertCount)
            values.put(KnowledgeAssetArSceneTable.COLUMN_ALERT.COLUMN_NAME, model.isAlert)
            // A null qrCode writes NULL into both QR columns, so a full write clears a QR code
            // stored earlier instead of keeping it.
            if (model.qrCode == null) {
                values.putNull(KnowledgeAssetArSceneTable.COLUMN_QR_DATA.COLUMN_NAME)
                values.putNull(KnowledgeAssetArSceneTable.COLUMN_QR_URL.COLUMN_NAME)
            } else {
                values.put(KnowledgeAssetArSceneTable.COLUMN_QR_DATA.COLUMN_NAME, model.qrCode?.data)
                values.put(KnowledgeAssetArSceneTable.COLUMN_QR_URL.COLUMN_NAME, model.qrCode?.imageUrl)
            }
        }

        return values

    }
    // This method is used when an AR scene is reseted.
    fun getValuesForSceneReset(): ContentValues {
        // Resets the scene to defaults: url and core_scene_url become empty strings rather than
        // NULL, health becomes 100 with status "HIGH", both counts become 0, alert becomes false
        // and migration becomes "NONE". item_id and mobile_identifier are not included, so the row
        // keeps its identity.
        val values = ContentValues()
        values.put(KnowledgeAssetArSceneTable.COLUMN_URI.COLUMN_NAME, "")
        values.put(KnowledgeAssetArSceneTable.COLUMN_CORE_SCENE_URL.COLUMN_NAME, "")
        values.putNull(KnowledgeAssetArSceneTable.COLUMN_QR_DATA.COLUMN_NAME)
        values.putNull(KnowledgeAssetArSceneTable.COLUMN_QR_URL.COLUMN_NAME)
        values.put(KnowledgeAssetArSceneTable.COLUMN_HEALTH_LEVEL.COLUMN_NAME, 100)
        values.put(KnowledgeAssetArSceneTable.COLUMN_HEALTH_STATUS.COLUMN_NAME, "HIGH")
        values.putNull(KnowledgeAssetArSceneTable.COLUMN_IMAGE_URL.COLUMN_NAME)
        values.put(KnowledgeAssetArSceneTable.COLUMN_NODES_COUNT.COLUMN_NAME, 0)
        values.put(KnowledgeAssetArSceneTable.COLUMN_COMMENTS_COUNT.COLUMN_NAME, 0)
        values.put(KnowledgeAssetArSceneTable.COLUMN_ALERT.COLUMN_NAME, false)
        values.put(KnowledgeAssetArSceneTable.COLUMN_MIGRATION_NEEDED.COLUMN_NAME, "NONE")
        return values
    }

    /**
     * Only qr_data changes; qr_url keeps its stored value.
     */
    fun getValuesForQrUpdate(qrData: String) : ContentValues {
        val values = ContentValues()
        values.put(KnowledgeAssetArSceneTable.COLUMN_QR_DATA.COLUMN_NAME, qrData)
        return values
    }

    /**
     * Changes only item_id; _id and mobile_identifier are not part of these values.
     */
    fun getValuesForIdUpdate(id: Int) : ContentValues {
        val values = ContentValues()
        values.put(KnowledgeAssetArSceneTable.COLUMN_ITEM_ID.COLUMN_NAME, id)
        return values
    }

    /**
     * A null imageUrl puts NULL into image_url, so this call can clear the stored image while it
     * sets the count.
     */
    fun getValuesForImageAndNodesCountUpdate(nodesCount: Int, imageUrl: String?) : ContentValues {
        val values = ContentValues()
        values.put(KnowledgeAssetArSceneTable.COLUMN_NODES_COUNT.COLUMN_NAME, nodesCount)
        values.put(KnowledgeAssetArSceneTable.COLUMN_IMAGE_URL.COLUMN_NAME, imageUrl)
        return values
    }

    fun getValuesForSceneFileUrlUpdate(url: String): ContentValues {
        val values = ContentValues()
        values.put(KnowledgeAssetArSceneTable.COLUMN_CORE_SCENE_URL.COLUMN_NAME, url)
        return values
    }

    fun getValuesAlertStatusUpdate(alert: Boolean): ContentValues {
        val values = ContentValues()
        values.put(KnowledgeAssetArSceneTable.COLUMN_ALERT.COLUMN_NAME, alert)
        return values
    }

    /**
     * For any other status, such as "NONE", only the migration column changes and the stored url
     * stays.
     */
    fun getValuesForMigrationUpdate(migrationStatus: String): ContentValues {
        val values = ContentValues()
        values.put(KnowledgeAssetArSceneTable.COLUMN_MIGRATION_NEEDED.COLUMN_NAME,
            migrationStatus
        )
        // When migrating from android to iOS the stored uri is cleared
        if(migrationStatus == "ANDROID_TO_IOS") {
            values.putNull(KnowledgeAssetArSceneTable.COLUMN_URI.COLUMN_NAME)
        }
        return values
    }

    /**
     * Unlike fromRawEntityToDB, this copies coreSceneUrl and fields as well; it is open, so
     * subclasses can override it, and it returns the base KnowledgeAssetArScene type rather than
     * From.
     */
    open fun fromDbEntityToRaw(fromEntity: To): KnowledgeAssetArScene {
        val entity = DataBaseManager.getInstance().knowledgeEntitiesDbManager.knowledgeBaseEntityMapper.fromDbEntityToRaw(fromEntity) as KnowledgeAssetArScene
        entity.healthLevel = fromEntity.healthLevel
        entity.healthStatus = fromEntity.healthStatus
        entity.qrCode = fromEntity.qrCode
        entity.uri = fromEntity.uri
        entity.coreSceneUrl = fromEntity.coreSceneUrl
        entity.fields = fromEntity.fields
        entity.imageUrl = fromEntity.imageUrl
        entity.mobileIdentifier = fromEntity.mobileIdentifier
        entity.nodeCount = fromEntity.nodeCount
        entity.commentsAlertCount = fromEntity.commentsAlertCount
        entity.isAlert = fromEntity.isAlert
        entity.migrationNeeded = fromEntity.migrationNeeded
        return entity
    }

}

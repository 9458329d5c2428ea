/*
 * Converts asset scene nodes between the raw server model, the database entity and SQLite rows.
 * Both object conversions first let the shared knowledge base mapper, reached through the
 * DataBaseManager singleton, build the object with its common fields. They then copy the
 * asset-specific fields on top and cast the result to the generic type. createEntity fills an
 * entity that already exists from a cursor, and getContentValues writes a full row. The three
 * single-column builders give update statements that touch only one column. Both write paths
 * replace a missing color with the same fixed default string.
 */
package com.talsatra.common.persistence.knowledge.tables.mappers

import android.content.ContentValues
import android.database.Cursor

import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeArSceneNode
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetSceneNodeEntityDB
import com.talsatra.common.persistence.DataBaseManager
import com.talsatra.common.persistence.knowledge.tables.KnowledgeArSceneNodeTable
import com.google.gson.reflect.TypeToken

/**
 * The generic bounds let subclasses reuse these conversions for more specific node types, because
 * every method works only through the asset node properties.
 */
open class KnowledgeAssetNodeMapper<From : KnowledgeArSceneNode, To : KnowledgeAssetSceneNodeEntityDB>
    : AbsKnowledgeMapper<From, To>() {

    /**
     * Fills the entity it is given rather than creating one and returns that same instance, so
     * common columns set by the caller or the base mapper stay as they are.
     */
    override fun createEntity(cursor: Cursor, entity: To): To {
        entity.assetParent = getIntColumn(cursor, KnowledgeArSceneNodeTable.COLUMN_ASSET_PARENT)
        entity.color = getStringColumn(cursor, KnowledgeArSceneNodeTable.COLUMN_COLOR)
        entity.healthLevel = getIntColumn(cursor, KnowledgeArSceneNodeTable.COLUMN_HEALTH_LEVEL)
        entity.healthStatus = getStringColumn(cursor, KnowledgeArSceneNodeTable.COLUMN_HEALTH_STATUS)
        entity.mobileIdentifier = getStringColumn(cursor, KnowledgeArSceneNodeTable.COLUMN_MOBILE_IDENTIFIER)
        entity.uri = getStringColumn(cursor, KnowledgeArSceneNodeTable.COLUMN_URL)
        entity.alert = getBooleanColumn(cursor, KnowledgeArSceneNodeTable.COLUMN_ALERT)
        entity.commentsId = getLongColumn(cursor, KnowledgeArSceneNodeTable.COLUMN_COMMENTS_ID)

        // An anonymous TypeToken subclass keeps the full generic type ArrayList<Int> at runtime,
        // which a plain class literal would lose to erasure, so the stored tag list can be read
        // back as integers.
        val typeToken: TypeToken<ArrayList<Int>> = object : TypeToken<ArrayList<Int>>() {}
        entity.tagIds = (getObjectColumn(cursor, KnowledgeArSceneNodeTable.COLUMN_REALTIME_TAGS_IDS, typeToken)
                as List<Int>)
        return entity
    }

    override fun fromRawEntityToDB(fromEntity: From): To {
        // The base mapper builds the object and sets the shared fields, and the cast requires it
        // to return the asset entity type for this input.
        val entity: KnowledgeAssetSceneNodeEntityDB = DataBaseManager.getInstance()
                .knowledgeEntitiesDbManager
                .knowledgeBaseEntityMapper
                .fromRawEntityToDB(fromEntity) as KnowledgeAssetSceneNodeEntityDB

        entity.assetParent = fromEntity.assetParent
        entity.color = fromEntity.color
        // A null color is stored as the same default string that getContentValues writes, so
        // entities and rows built from the same raw node agree.
        if (entity.color == null) entity.color = "0493ff"
        entity.healthLevel = fromEntity.healthLevel
        entity.healthStatus = fromEntity.healthStatus
        entity.mobileIdentifier = fromEntity.mobileIdentifier
        entity.uri = fromEntity.uri
        entity.alert = fromEntity.isAlert
        entity.commentsId = fromEntity.commentsId
        entity.tagIds = fromEntity.tagsIds


        // With erased generics this cast is not checked here, so a mismatch with To would only
        // surface where the caller uses the result.
        return entity as To
    }

    /**
     * Builds a complete row, including the item id, for an insert or a full replace.
     */
    override fun getContentValues(model: From): ContentValues {
        val values = ContentValues()
        values.put(KnowledgeArSceneNodeTable.COLUMN_ITEM_ID.COLUMN_NAME, model.id)

        values.put(KnowledgeArSceneNodeTable.COLUMN_ASSET_PARENT.COLUMN_NAME, model.assetParent)
        // This repeats the null-color default from fromRawEntityToDB, so a row written straight
        // from the model also never holds a null color.
        if (model.color == null) {
            values.put(KnowledgeArSceneNodeTable.COLUMN_COLOR.COLUMN_NAME, "0493ff")
        } else {
            values.put(KnowledgeArSceneNodeTable.COLUMN_COLOR.COLUMN_NAME, model.color)
        }
        values.put(KnowledgeArSceneNodeTable.COLUMN_HEALTH_LEVEL.COLUMN_NAME, model.healthLevel)
        values.put(KnowledgeArSceneNodeTable.COLUMN_HEALTH_STATUS.COLUMN_NAME, model.healthStatus)
        values.put(KnowledgeArSceneNodeTable.COLUMN_MOBILE_IDENTIFIER.COLUMN_NAME, model.mobileIdentifier)
        values.put(KnowledgeArSceneNodeTable.COLUMN_URL.COLUMN_NAME, model.uri)
        values.put(KnowledgeArSceneNodeTable.COLUMN_ALERT.COLUMN_NAME, model.isAlert)
        values.put(KnowledgeArSceneNodeTable.COLUMN_COMMENTS_ID.COLUMN_NAME, model.commentsId)
        // The tag list goes through putObject, the counterpart of the getObjectColumn read in
        // createEntity.
        putObject(values, KnowledgeArSceneNodeTable.COLUMN_REALTIME_TAGS_IDS, model.tagsIds)

        return values
    }

    /**
     * Holds only the url column, so an update with these values leaves every other column of the
     * row untouched.
     */
    fun getContentValuesForImageUpdate(imageUrl: String): ContentValues {
        val values = ContentValues()
        values.put(KnowledgeArSceneNodeTable.COLUMN_URL.COLUMN_NAME, imageUrl)
        return values
    }

    /**
     * Rewrites only the item id, which changes the key that other lookups by item id will find.
     */
    fun getContentValuesForIdUpdate(newId: Int): ContentValues {
        val values = ContentValues()
        values.put(KnowledgeArSceneNodeTable.COLUMN_ITEM_ID.COLUMN_NAME, newId)
        return values
    }

    /**
     * Holds only the alert column, so a flag toggle does not overwrite the other fields.
     */
    fun getContentValuesForAlertUpdate(alert: Boolean): ContentValues {
        val values = ContentValues()
        values.put(KnowledgeArSceneNodeTable.COLUMN_ALERT.COLUMN_NAME, alert)
        return values
    }

    /**
     * This is the reverse of fromRawEntityToDB: the base mapper builds the raw node and the stored
     * fields are copied back, with the color taken as stored and no default applied.
     */
    open fun fromDBEntityToRaw(fromEntity: To): From {

        val entity: KnowledgeArSceneNode = DataBaseManager.getInstance()
                .knowledgeEntitiesDbManager
                .knowledgeBaseEntityMapper
                .fromDbEntityToRaw(fromEntity) as KnowledgeArSceneNode

        entity.color = fromEntity.color
        entity.assetParent = fromEntity.assetParent
        entity.healthLevel = fromEntity.healthLevel
        entity.healthStatus = fromEntity.healthStatus
        entity.mobileIdentifier = fromEntity.mobileIdentifier
        entity.uri = fromEntity.uri
        entity.fields = fromEntity.fields
        entity.isAlert = fromEntity.alert
        entity.commentsId = fromEntity.commentsId
        entity.tagsIds = fromEntity.tagIds
        return entity as From
    }
}

/*
 * Converts knowledge items between three forms: raw entities (KnowledgeBaseEntity and its
 * subclasses), database entities (KnowledgeBaseEntityDB and its subclasses), and SQLite rows
 * handled as ContentValues and Cursor. getContentValues turns a raw entity into a full row.
 * createEntity reads a row back into a database entity, and fromRawEntityToDB and
 * fromDbEntityToRaw convert between the two object forms. The type string (for example "IMAGE" or
 * "ASSET") picks the concrete class on every path, through createEntityByType for database classes
 * and createEmptyRawEntity for raw ones. The createContentValuesFor helpers build partial rows
 * that change only a few columns in an update. Shared group and organization lists are stored as
 * serialized objects through putObject and read back with getObjectColumn, both inherited from the
 * base mapper.
 */
package com.talsatra.common.persistence.knowledge.tables.mappers;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeArSceneNode;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAsset;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAssetArScene;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAudio;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeBaseEntity;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeDocument;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeFolder;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeImage;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeProcedure;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeProcedureAction;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeProcedureStep;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeSnippet;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeText;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeVideo;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetArSceneEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetSceneNodeEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAudioEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeDocumentEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeFolderEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeImageEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepActionEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeSnippetEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeTextDb;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeVideoEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.SharedOrganizationOrGroupIdsAndNamesDB;
import com.talsatra.common.job.knowledge.UploadAssetEntityJob;
import com.talsatra.common.model.Verifier;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeBaseEntityTable;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * The type arguments tie the inherited mapper contract to raw KnowledgeBaseEntity input and
 * KnowledgeBaseEntityDB output. Each method here returns a new ContentValues or entity, except
 * createEntity when it is handed an existing entity to fill.
 */
public class KnowledgeEntityMapper extends AbsKnowledgeMapper<KnowledgeBaseEntity, KnowledgeBaseEntityDB> {

    /**
     * Builds the row for a raw entity. Parent id, order index and owner id are left out of the map
     * when null, so an update with these values keeps the stored column instead of clearing it.
     * Verifier and shared-list columns are the opposite: they are written as NULL when absent.
     */
    @Override
    public ContentValues getContentValues(KnowledgeBaseEntity object) {
        ContentValues values = new ContentValues();
        // The raw entity's id becomes the item id column, which createEntity reads back with
        // getInt and fromDbEntityToRaw returns through setId.
        values.put(KnowledgeBaseEntityTable.COLUMN_ITEM_ID.COLUMN_NAME, object.getId());
        if (object.getParentId() != null) {
            values.put(KnowledgeBaseEntityTable.COLUMN_PARENT_ID.COLUMN_NAME, object.getParentId());
        }
        values.put(KnowledgeBaseEntityTable.COLUMN_LIKES.COLUMN_NAME, object.getLikes());
        values.put(KnowledgeBaseEntityTable.COLUMN_VIEWS.COLUMN_NAME, object.getViews());
        values.put(KnowledgeBaseEntityTable.COLUMN_PARENT_NAME.COLUMN_NAME, object.getParentName());
        values.put(KnowledgeBaseEntityTable.COLUMN_NAME.COLUMN_NAME, object.getName());
        // Keep the stored description while an upload of this asset is still running
        if (!object.getType().equals("ASSET")
                || !UploadAssetEntityJob.Companion.isRunning(object.getId())) {
            // For non-asset types the description is always written. For an asset, the key is
            // missing only while the upload job reports this id as running. An update then leaves
            // the description column as it is.
            values.put(KnowledgeBaseEntityTable.COLUMN_DESCRIPTION.COLUMN_NAME, object.getDescription());
        }
        values.put(KnowledgeBaseEntityTable.COLUMN_TYPE.COLUMN_NAME, object.getType());
        values.put(KnowledgeBaseEntityTable.COLUMN_SHARING_MODE.COLUMN_NAME, object.getSharingMode());
        values.put(KnowledgeBaseEntityTable.COLUMN_THUMBNAIL.COLUMN_NAME, object.getThumbnail());
        values.put(KnowledgeBaseEntityTable.COLUMN_LENGTH.COLUMN_NAME, object.getLength());

        String subTypeColumn =  KnowledgeBaseEntityTable.COLUMN_SUB_TYPE.COLUMN_NAME;
        // getType() must be non-null: the equals call above and this String switch both throw
        // NullPointerException on null. Only IMAGE and DOCUMENT store a sub type. The casts rely
        // on the type string matching the object's class, so a KnowledgeImage whose type says
        // "DOCUMENT" would throw ClassCastException.
        switch (object.getType()) {
            case "IMAGE":
                values.put(subTypeColumn, ((KnowledgeImage) object).getSubType());
                break;
            case "DOCUMENT":
                values.put(subTypeColumn, ((KnowledgeDocument) object).getSubType());
                break;
        }

        values.put(KnowledgeBaseEntityTable.COLUMN_IS_OWNER.COLUMN_NAME, object.getOwner());
        values.put(KnowledgeBaseEntityTable.COLUMN_IS_EDITABLE.COLUMN_NAME, object.getEditingMode());
        values.put(KnowledgeBaseEntityTable.COLUMN_CREATED.COLUMN_NAME, object.getCreated());
        values.put(KnowledgeBaseEntityTable.COLUMN_UPDATED.COLUMN_NAME, object.getUpdated());
        values.put(KnowledgeBaseEntityTable.COLUMN_DELETED.COLUMN_NAME, object.getDeleted());
        // Booleans are stored as the integers 1 and 0. createEntity maps any nonzero value back to
        // true, so a stored 2 would also read as true.
        values.put(KnowledgeBaseEntityTable.COLUMN_IS_LIKED.COLUMN_NAME, object.isSelfLiked() ? 1 : 0);
        values.put(KnowledgeBaseEntityTable.COLUMN_IS_FAVORITE.COLUMN_NAME, object.isMyFavorite() ? 1 : 0);
        values.put(KnowledgeBaseEntityTable.COLUMN_IS_VIEWED.COLUMN_NAME, object.isSelfViewed() ? 1 : 0);
        values.put(KnowledgeBaseEntityTable.COLUMN_IS_SAVE_OFFLINE.COLUMN_NAME, object.isSelfSavedOffline() ? 1 : 0);
        values.put(KnowledgeBaseEntityTable.COLUMN_IS_SAVE_BY_DEFAULT.COLUMN_NAME, object.isSaveOfflineByDefault() ? 1 : 0);

        // These keys are put only when set. On update, a null order index or owner id leaves the
        // existing value in place instead of writing NULL.
        if (object.getOrderIndex() != null) values.put(KnowledgeBaseEntityTable.COLUMN_ORDER_IDX.COLUMN_NAME, object.getOrderIndex());
        if (object.getOwnerId() != null) values.put(KnowledgeBaseEntityTable.COLUMN_OWNER_ID.COLUMN_NAME, object.getOwnerId());

        values.put(KnowledgeBaseEntityTable.COLUMN_IS_VERIFIED.COLUMN_NAME, object.isVerified() ? 1 : 0);
        // The verifier id and name are written or cleared together, so a row never keeps a
        // verifier name without the matching id. createEntity rebuilds a Verifier only when the id
        // column is non-null.
        if (object.getVerifiedBy() != null) {
            values.put(KnowledgeBaseEntityTable.COLUMN_VERIFIED_BY_ID.COLUMN_NAME, object.getVerifiedBy().getVerifierId());
            values.put(KnowledgeBaseEntityTable.COLUMN_VERIFIED_BY_NAME.COLUMN_NAME, object.getVerifiedBy().getVerifierName());
        } else {
            values.putNull(KnowledgeBaseEntityTable.COLUMN_VERIFIED_BY_ID.COLUMN_NAME);
            values.putNull(KnowledgeBaseEntityTable.COLUMN_VERIFIED_BY_NAME.COLUMN_NAME);
        }
        // A null or empty list is stored as NULL rather than as a serialized empty list.
        // createEntity therefore leaves the entity's list unset in both cases and never sees an
        // empty list from this column.
        if (CollectionUtils.isEmpty(object.getGroupsShared())) {
            values.putNull(KnowledgeBaseEntityTable.COLUMN_GROUPS_SHARED.COLUMN_NAME);
        } else {
            putObject(values, KnowledgeBaseEntityTable.COLUMN_GROUPS_SHARED, object.getGroupsShared());
        }
        if (CollectionUtils.isEmpty(object.getOrganizationsShared())) {
            values.putNull(KnowledgeBaseEntityTable.COLUMN_ORGANIZATIONS_SHARED.COLUMN_NAME);
        } else {
            putObject(values, KnowledgeBaseEntityTable.COLUMN_ORGANIZATIONS_SHARED, object.getOrganizationsShared());
        }
        values.put(KnowledgeBaseEntityTable.COLUMN_BODY_IS_URL.COLUMN_NAME, object.isBodyUrl() ? 1 : 0);
        return values;
    }

    /**
     * The shared base mapper builds the item itself, from its type column.
     */
    @Override
    public KnowledgeBaseEntityDB createEntity(Cursor cursor) {
        // Passing null makes the two-argument overload create a new instance of the subclass named
        // by the row's type column.
        return createEntity(cursor, null);
    }

    /**
     * Reads the current cursor row into a database entity using fixed column indices from the
     * table definition. The cursor must therefore be queried with that table's full projection in
     * its declared order. When existEntity is given, it is filled in place and returned. Its class
     * is checked against the type only by the sub type cast below.
     */
    @Override
    public KnowledgeBaseEntityDB createEntity(Cursor cursor, KnowledgeBaseEntityDB existEntity) {
        String type = cursor.getString(KnowledgeBaseEntityTable.COLUMN_TYPE.COLUMN_INDEX);

        // A null existEntity yields a new object from createEntityByType. A NULL, empty or unknown
        // type still yields a usable base KnowledgeBaseEntityDB.
        KnowledgeBaseEntityDB entity = (existEntity != null) ? existEntity : createEntityByType(type);

        // The sub type is applied only to IMAGE and DOCUMENT rows. An existEntity passed for such
        // a row must be the matching database subclass, or the cast throws ClassCastException. If
        // the type column is NULL while a sub type is present, the String switch throws
        // NullPointerException.
        if (!cursor.isNull(KnowledgeBaseEntityTable.COLUMN_SUB_TYPE.COLUMN_INDEX)) {
            String subType = cursor.getString(KnowledgeBaseEntityTable.COLUMN_SUB_TYPE.COLUMN_INDEX);

            switch (type) {
                case "IMAGE":
                    ((KnowledgeImageEntityDB) entity).setSubType(subType);
                    break;
                case "DOCUMENT":
                    ((KnowledgeDocumentEntityDB) entity).setSubType(subType);
                    break;
            }
        }

        entity.setType(type);
        entity.setSharingMode(cursor.getString(KnowledgeBaseEntityTable.COLUMN_SHARING_MODE.COLUMN_INDEX));
        entity.setItemId(cursor.getInt(KnowledgeBaseEntityTable.COLUMN_ITEM_ID.COLUMN_INDEX));

        // Nullable columns are read only when non-null, because getInt cannot return null. A NULL
        // parent id would otherwise come back as a number. Skipping the read keeps the entity's
        // default value, or the existing entity's current value.
        if (!cursor.isNull(KnowledgeBaseEntityTable.COLUMN_PARENT_ID.COLUMN_INDEX)) {
            entity.setParentId(cursor.getInt(KnowledgeBaseEntityTable.COLUMN_PARENT_ID.COLUMN_INDEX));
        }
        // These columns are read with primitive getters and no null check, so a NULL there becomes
        // whatever the cursor returns for that getter, never a null field.
        entity.setLikesCount(cursor.getInt(KnowledgeBaseEntityTable.COLUMN_LIKES.COLUMN_INDEX));
        entity.setViewsCount(cursor.getInt(KnowledgeBaseEntityTable.COLUMN_VIEWS.COLUMN_INDEX));
        entity.setParentName(cursor.getString(KnowledgeBaseEntityTable.COLUMN_PARENT_NAME.COLUMN_INDEX));
        entity.setName(cursor.getString(KnowledgeBaseEntityTable.COLUMN_NAME.COLUMN_INDEX));
        entity.setThumbnail(cursor.getString(KnowledgeBaseEntityTable.COLUMN_THUMBNAIL.COLUMN_INDEX));
        entity.setDescription(cursor.getString(KnowledgeBaseEntityTable.COLUMN_DESCRIPTION.COLUMN_INDEX));
        entity.setOwner(cursor.getString(KnowledgeBaseEntityTable.COLUMN_IS_OWNER.COLUMN_INDEX));
        entity.setLength(cursor.getDouble(KnowledgeBaseEntityTable.COLUMN_LENGTH.COLUMN_INDEX));
        entity.setCreated(cursor.getLong(KnowledgeBaseEntityTable.COLUMN_CREATED.COLUMN_INDEX));
        entity.setUpdated(cursor.getLong(KnowledgeBaseEntityTable.COLUMN_UPDATED.COLUMN_INDEX));
        if (!cursor.isNull(KnowledgeBaseEntityTable.COLUMN_DELETED.COLUMN_INDEX)) {
            entity.setDeleted(cursor.getLong(KnowledgeBaseEntityTable.COLUMN_DELETED.COLUMN_INDEX));
        }
        // Any nonzero stored integer maps to true, matching the 1 and 0 written by
        // getContentValues.
        entity.setSelfLiked(cursor.getInt(KnowledgeBaseEntityTable.COLUMN_IS_LIKED.COLUMN_INDEX) != 0);
        entity.setMyFavorite(cursor.getInt(KnowledgeBaseEntityTable.COLUMN_IS_FAVORITE.COLUMN_INDEX) != 0);
        entity.setSelfViewed(cursor.getInt(KnowledgeBaseEntityTable.COLUMN_IS_VIEWED.COLUMN_INDEX) != 0);
        entity.setSelfSavedOffline(cursor.getInt(KnowledgeBaseEntityTable.COLUMN_IS_SAVE_OFFLINE.COLUMN_INDEX) != 0);
        entity.setSaveEntityByDefaultOffline(cursor.getInt(KnowledgeBaseEntityTable.COLUMN_IS_SAVE_BY_DEFAULT.COLUMN_INDEX) != 0);

        if (!cursor.isNull(KnowledgeBaseEntityTable.COLUMN_ORDER_IDX.COLUMN_INDEX)) {
            entity.setOrderIndex(cursor.getInt(KnowledgeBaseEntityTable.COLUMN_ORDER_IDX.COLUMN_INDEX));
        }
        if (!cursor.isNull(KnowledgeBaseEntityTable.COLUMN_OWNER_ID.COLUMN_INDEX)) {
            entity.setOwnerId(cursor.getInt(KnowledgeBaseEntityTable.COLUMN_OWNER_ID.COLUMN_INDEX));
        }
        // The offline download status and reference id are read here, but getContentValues never
        // writes them. A full-row write from a raw entity therefore does not set these columns.
        if (!cursor.isNull(KnowledgeBaseEntityTable.COLUMN_OFFLINE_DOWNLOAD_STATUS.COLUMN_INDEX)) {
            entity.setOfflineDownloadStatus(cursor.getInt(KnowledgeBaseEntityTable.COLUMN_OFFLINE_DOWNLOAD_STATUS.COLUMN_INDEX));
        }
        if (!cursor.isNull(KnowledgeBaseEntityTable.COLUMN_OFFLINE_DOWNLOAD_REF_ID.COLUMN_INDEX)) {
            entity.setOfflineDownloadRefId(cursor.getLong(KnowledgeBaseEntityTable.COLUMN_OFFLINE_DOWNLOAD_REF_ID.COLUMN_INDEX));
        }

        if (!cursor.isNull(KnowledgeBaseEntityTable.COLUMN_IS_EDITABLE.COLUMN_INDEX)) {
            entity.setEditingMode(cursor.getString(KnowledgeBaseEntityTable.COLUMN_IS_EDITABLE.COLUMN_INDEX));
        }
        // When the verified column is NULL, the flag is not set and the entity keeps its default,
        // or the existing entity's current value.
        if (!cursor.isNull(KnowledgeBaseEntityTable.COLUMN_IS_VERIFIED.COLUMN_INDEX)) {
            entity.setVerified(cursor.getInt(KnowledgeBaseEntityTable.COLUMN_IS_VERIFIED.COLUMN_INDEX) != 0);
        }
        // The verifier is rebuilt only from a non-null id, and the name is optional. A row with a
        // name but a NULL id produces no verifier at all.
        if (!cursor.isNull(KnowledgeBaseEntityTable.COLUMN_VERIFIED_BY_ID.COLUMN_INDEX)) {
            final Verifier verifier = new Verifier();
            verifier.setVerifierId(cursor.getInt(KnowledgeBaseEntityTable.COLUMN_VERIFIED_BY_ID.COLUMN_INDEX));
            if (!cursor.isNull(KnowledgeBaseEntityTable.COLUMN_VERIFIED_BY_NAME.COLUMN_INDEX)) {
                verifier.setVerifierName(cursor.getString(KnowledgeBaseEntityTable.COLUMN_VERIFIED_BY_NAME.COLUMN_INDEX));
            }
            entity.setVerifiedBy(verifier);
        }
        // Gson needs the anonymous TypeToken subclass to keep the List element type at runtime.
        // Without it, the elements would not come back as SharedOrganizationOrGroupIdsAndNamesDB.
        if (!cursor.isNull(KnowledgeBaseEntityTable.COLUMN_GROUPS_SHARED.COLUMN_INDEX)) {
            entity.setGroupsShared(getObjectColumn(cursor, KnowledgeBaseEntityTable.COLUMN_GROUPS_SHARED,
                    new TypeToken<List<SharedOrganizationOrGroupIdsAndNamesDB>>() {}));
        }
        if (!cursor.isNull(KnowledgeBaseEntityTable.COLUMN_ORGANIZATIONS_SHARED.COLUMN_INDEX)) {
            entity.setOrganizationsShared(getObjectColumn(cursor, KnowledgeBaseEntityTable.COLUMN_ORGANIZATIONS_SHARED,
                    new TypeToken<List<SharedOrganizationOrGroupIdsAndNamesDB>>() {}));
        }
        if (!cursor.isNull(KnowledgeBaseEntityTable.COLUMN_BODY_IS_URL.COLUMN_INDEX)) {
            entity.setBodyIsUrl(
                    cursor.getInt(KnowledgeBaseEntityTable.COLUMN_BODY_IS_URL.COLUMN_INDEX) != 0);
        }
        return entity;
    }

    /**
     * Copies a raw entity into a new database entity of the subclass chosen by its type. Unlike
     * createEntity, it sets no sub type, verified flag, verifier or offline download fields. Those
     * stay at the new object's defaults.
     */
    @Override
    public KnowledgeBaseEntityDB fromRawEntityToDB(KnowledgeBaseEntity rawEntity) {
        String type = rawEntity.getType();
        KnowledgeBaseEntityDB entity = createEntityByType(type);
        entity.setType(type);
        entity.setSharingMode(rawEntity.getSharingMode());
        entity.setItemId(rawEntity.getId());
        entity.setParentId(rawEntity.getParentId());
        entity.setLikesCount(rawEntity.getLikes());
        entity.setViewsCount(rawEntity.getViews());
        entity.setParentName(rawEntity.getParentName());
        entity.setName(rawEntity.getName());
        entity.setThumbnail(rawEntity.getThumbnail());
        entity.setDescription(rawEntity.getDescription());
        entity.setOwner(rawEntity.getOwner());
        entity.setLength(rawEntity.getLength());
        entity.setCreated(rawEntity.getCreated());
        entity.setUpdated(rawEntity.getUpdated());
        entity.setDeleted(rawEntity.getDeleted());
        entity.setSelfLiked(rawEntity.isSelfLiked());
        entity.setMyFavorite(rawEntity.isMyFavorite());
        entity.setSelfViewed(rawEntity.isSelfViewed());
        entity.setSelfSavedOffline(rawEntity.isSelfSavedOffline());
        entity.setSaveEntityByDefaultOffline(rawEntity.isSaveOfflineByDefault());
        entity.setOrderIndex(rawEntity.getOrderIndex());
        entity.setOwnerId(rawEntity.getOwnerId());
        entity.setEditingMode(rawEntity.getEditingMode());
        entity.setGroupsShared(rawEntity.getGroupsShared());
        entity.setOrganizationsShared(rawEntity.getOrganizationsShared());
        entity.setBodyIsUrl(rawEntity.isBodyUrl());
        return entity;
    }

    /**
     * Maps a type string to its database subclass with case-sensitive matching, so "image" falls
     * to the default base class. Null, empty and unknown types all return a plain
     * KnowledgeBaseEntityDB. Base fields can always be set on the result, but subclass-only fields
     * cannot.
     */
    protected KnowledgeBaseEntityDB createEntityByType(String entityType) {
        if (TextUtils.isEmpty(entityType)) {
            return new KnowledgeBaseEntityDB();
        }
        switch (entityType) {
            case "AUDIO": return new KnowledgeAudioEntityDB();
            case "IMAGE": return new KnowledgeImageEntityDB();
            case "FOLDER": return new KnowledgeFolderEntityDB();
            case "SNIPPET": return new KnowledgeSnippetEntityDB();
            case "DOCUMENT": return new KnowledgeDocumentEntityDB();
            case "VIDEO": return new KnowledgeVideoEntityDB();
            case "TEXT": return new KnowledgeTextDb();
            case "PROCEDURE": return new KnowledgeProcedureEntityDB();
            case "PROCEDURE_STEP": return new KnowledgeProcedureStepEntityDB();
            case "PROCEDURE_ACTION": return new KnowledgeProcedureStepActionEntityDB();
            case "ASSET": return new KnowledgeAssetEntityDB();
            case "SPATIAL_SCENE": return new KnowledgeAssetArSceneEntityDB<>();
            case "SPATIAL_NODE": return new KnowledgeAssetSceneNodeEntityDB();
            default:
                return new KnowledgeBaseEntityDB();
        }
    }

    /**
     * A partial row for marking an item deleted. Only the deleted column is present, with the
     * Boolean true, so an update leaves every other column unchanged.
     */
    public ContentValues createContentValuesForMarkingItemDeleted() {
        ContentValues values = new ContentValues();
        values.put(KnowledgeBaseEntityTable.COLUMN_DELETED.COLUMN_NAME, true);
        return values;
    }

    /**
     * Only the item id key is present, so an update with these values changes the row's id and
     * leaves the rest of the row intact.
     */
    public ContentValues createContentValuesForIdUpdate(int newId) {
        ContentValues values = new ContentValues();
        values.put(KnowledgeBaseEntityTable.COLUMN_ITEM_ID.COLUMN_NAME, newId);
        return values;
    }

    /**
     * Only the parent id key is present. Unlike getContentValues, which skips a null parent, this
     * always writes the given int.
     */
    public ContentValues createContentValuesForParentIdUpdate(int parentId) {
        ContentValues values = new ContentValues();
        values.put(KnowledgeBaseEntityTable.COLUMN_PARENT_ID.COLUMN_NAME, parentId);
        return values;
    }

    /**
     * The description is written unconditionally here, including when the asset upload check in
     * getContentValues would have skipped it.
     */
    public ContentValues createContentValuesForDescriptionUpdate(String description) {
        ContentValues values = new ContentValues();
        values.put(KnowledgeBaseEntityTable.COLUMN_DESCRIPTION.COLUMN_NAME, description);
        return values;
    }

    /**
     * The given text goes into the description column, and the body-is-url flag is set to 0 in the
     * same update. createEntity then reads isBodyUrl back as false.
     */
    public ContentValues createContentValuesForBodyUrlUpdate(String description) {
        ContentValues values = new ContentValues();
        values.put(KnowledgeBaseEntityTable.COLUMN_DESCRIPTION.COLUMN_NAME, description);
        values.put(KnowledgeBaseEntityTable.COLUMN_BODY_IS_URL.COLUMN_NAME, 0);
        return values;
    }

    /**
     * Writes the sharing mode, editing mode and both shared lists, using the same
     * null-or-empty-to-NULL rule as getContentValues. An entity with an emptied list clears the
     * column on update.
     */
    public ContentValues createContentValuesForSharingOptionsUpdate(KnowledgeBaseEntityDB entityDb) {
        ContentValues values = new ContentValues();
        values.put(KnowledgeBaseEntityTable.COLUMN_SHARING_MODE.COLUMN_NAME, entityDb.getSharingMode());
        values.put(KnowledgeBaseEntityTable.COLUMN_IS_EDITABLE.COLUMN_NAME, entityDb.getEditingMode());
        if (CollectionUtils.isEmpty(entityDb.getGroupsShared())) {
            values.putNull(KnowledgeBaseEntityTable.COLUMN_GROUPS_SHARED.COLUMN_NAME);
        } else {
            putObject(values, KnowledgeBaseEntityTable.COLUMN_GROUPS_SHARED, entityDb.getGroupsShared());
        }
        if (CollectionUtils.isEmpty(entityDb.getOrganizationsShared())) {
            values.putNull(KnowledgeBaseEntityTable.COLUMN_ORGANIZATIONS_SHARED.COLUMN_NAME);
        } else {
            putObject(values, KnowledgeBaseEntityTable.COLUMN_ORGANIZATIONS_SHARED, entityDb.getOrganizationsShared());
        }
        return values;
    }

    /**
     * Builds a raw entity of the subclass named by the stored type. It copies the verified flag
     * and verifier, which fromRawEntityToDB does not. It does not set sharing mode, editing mode,
     * length or sub type, so those keep the new raw object's defaults.
     */
    public KnowledgeBaseEntity fromDbEntityToRaw(KnowledgeBaseEntityDB dbEntity) {
        KnowledgeBaseEntity entity = createEmptyRawEntity(dbEntity.getType());
        entity.setId(dbEntity.getItemId());
        entity.setParentId(dbEntity.getParentId());
        entity.setParentName(dbEntity.getParentName());
        entity.setName(dbEntity.getName());
        entity.setDescription(dbEntity.getDescription());
        entity.setType(dbEntity.getType());
        entity.setThumbnail(dbEntity.getThumbnail());
        entity.setLikes(dbEntity.getLikesCount());
        entity.setViews(dbEntity.getViewsCount());
        entity.setCreated(dbEntity.getCreated());
        entity.setUpdated(dbEntity.getUpdated());
        entity.setDeleted(dbEntity.getDeleted());
        entity.setSelfLiked(dbEntity.isSelfLiked());
        entity.setMyFavorite(dbEntity.isMyFavorite());
        entity.setSelfViewed(dbEntity.isSelfViewed());
        entity.setSelfSavedOffline(dbEntity.isSelfSavedOffline());
        entity.setSaveOfflineByDefault(dbEntity.isSaveEntityByDefaultOffline());
        entity.setOwner(dbEntity.getOwner());
        entity.setOwnerId(dbEntity.getOwnerId());
        entity.setOrderIndex(dbEntity.getOrderIndex());
        entity.setVerified(dbEntity.isVerified());
        entity.setVerifiedBy(dbEntity.getVerifiedBy());
        entity.setGroupsShared(dbEntity.getGroupsShared());
        entity.setOrganizationsShared(dbEntity.getOrganizationsShared());
        entity.setBodyIsUrl(dbEntity.isBodyUrl());
        return entity;
    }

    /**
     * Uses the same type strings as createEntityByType but returns raw classes, with the same
     * fallback to plain KnowledgeBaseEntity for null, empty or unknown types. Keeping the two
     * switches aligned keeps each type on matching classes in both directions.
     */
    protected KnowledgeBaseEntity createEmptyRawEntity(String entityType) {
        if (TextUtils.isEmpty(entityType)) {
            return new KnowledgeBaseEntity();
        }
        switch (entityType) {
            case "AUDIO": return new KnowledgeAudio();
            case "IMAGE": return new KnowledgeImage();
            case "FOLDER": return new KnowledgeFolder();
            case "SNIPPET": return new KnowledgeSnippet();
            case "DOCUMENT": return new KnowledgeDocument();
            case "VIDEO": return new KnowledgeVideo();
            case "TEXT": return new KnowledgeText();
            case "PROCEDURE": return new KnowledgeProcedure();
            case "PROCEDURE_STEP": return new KnowledgeProcedureStep();
            case "PROCEDURE_ACTION": return new KnowledgeProcedureAction();
            case "ASSET": return new KnowledgeAsset();
            case "SPATIAL_SCENE": return new KnowledgeAssetArScene();
            case "SPATIAL_NODE": return new KnowledgeArSceneNode();
            default:
                return new KnowledgeBaseEntity();
        }
    }
}

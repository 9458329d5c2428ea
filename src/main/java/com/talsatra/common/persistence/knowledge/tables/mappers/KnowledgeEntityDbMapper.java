/*
 * Maps knowledge entities to and from rows of the knowledge base entity table. getContentValues
 * turns an entity into ContentValues, writing booleans as 1 or 0 and leaving several nullable
 * fields out when they are unset. createEntity reverses this by reading each column at its fixed
 * COLUMN_INDEX. The type column drives both directions: createEntityFromType picks the subclass to
 * build, and the sub-type column is written and read only for DOCUMENT and IMAGE entities. A
 * narrower path, getDownloadStatusProjection paired with createDownloadStatusEntity, loads only
 * the offline-download fields.
 */
package com.talsatra.common.persistence.knowledge.tables.mappers;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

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
import com.talsatra.common.model.Verifier;
import com.talsatra.common.persistence.DbEntityMapper;

import static com.talsatra.common.persistence.knowledge.tables.KnowledgeBaseEntityTable.*;

public class KnowledgeEntityDbMapper extends DbEntityMapper<KnowledgeBaseEntityDB, KnowledgeBaseEntityDB> {
    @Override
    public ContentValues getContentValues(KnowledgeBaseEntityDB entity) {
        // These values serve both insert and update. A column that the null checks below leave out
        // takes its table default on insert and keeps its stored value on update.
        ContentValues values = new ContentValues();

        values.put(COLUMN_ITEM_ID.COLUMN_NAME, entity.getItemId());
        if (entity.getParentId() != null)
            values.put(COLUMN_PARENT_ID.COLUMN_NAME, entity.getParentId());
        values.put(COLUMN_LIKES.COLUMN_NAME, entity.getLikesCount());
        values.put(COLUMN_VIEWS.COLUMN_NAME, entity.getViewsCount());
        values.put(COLUMN_PARENT_NAME.COLUMN_NAME, entity.getParentName());
        values.put(COLUMN_NAME.COLUMN_NAME, entity.getName());
        values.put(COLUMN_DESCRIPTION.COLUMN_NAME, entity.getDescription());
        values.put(COLUMN_TYPE.COLUMN_NAME, entity.getType());
        values.put(COLUMN_SHARING_MODE.COLUMN_NAME, entity.getSharingMode());
        values.put(COLUMN_THUMBNAIL.COLUMN_NAME, entity.getThumbnailUrl());
        values.put(COLUMN_LENGTH.COLUMN_NAME, entity.getLength());

        String field = COLUMN_SUB_TYPE.COLUMN_NAME;
        // The switch needs a non-null type, and the cast has to match that type. An entity typed
        // DOCUMENT must be a KnowledgeDocumentEntityDB, as createEntityFromType builds, or the
        // cast throws. Types other than DOCUMENT and IMAGE write no sub-type at all.
        switch (entity.getType()) {
            case "DOCUMENT":
                values.put(field, ((KnowledgeDocumentEntityDB) entity).getSubType());
                break;
            case "IMAGE":
                values.put(field, ((KnowledgeImageEntityDB) entity).getSubType());
                break;
        }
        values.put(COLUMN_IS_OWNER.COLUMN_NAME, entity.getOwner());
        values.put(COLUMN_IS_EDITABLE.COLUMN_NAME, entity.getEditingMode());

        values.put(COLUMN_CREATED.COLUMN_NAME, entity.getCreated());
        values.put(COLUMN_UPDATED.COLUMN_NAME, entity.getUpdated());
        if (entity.getDeleted() != null)
            values.put(COLUMN_DELETED.COLUMN_NAME, entity.getDeleted());
        // Booleans are stored as integers, 1 for true and 0 for false, and createEntity turns them
        // back with a != 0 test.
        values.put(COLUMN_IS_LIKED.COLUMN_NAME, entity.isSelfLiked() ? 1 : 0);
        values.put(COLUMN_IS_FAVORITE.COLUMN_NAME, entity.isMyFavorite() ? 1 : 0);
        values.put(COLUMN_IS_VIEWED.COLUMN_NAME, entity.isSelfViewed() ? 1 : 0);
        values.put(COLUMN_IS_SAVE_OFFLINE.COLUMN_NAME, entity.isSelfSavedOffline() ? 1 : 0);
        values.put(COLUMN_IS_SAVE_BY_DEFAULT.COLUMN_NAME, entity.isSaveEntityByDefaultOffline() ? 1 : 0);

        if(entity.getOrderIndex() != null)
            values.put(COLUMN_ORDER_IDX.COLUMN_NAME, entity.getOrderIndex());

        if (entity.getOwnerId() != null)
            values.put(COLUMN_OWNER_ID.COLUMN_NAME, entity.getOwnerId());

        if (entity.getOfflineDownloadStatus() != null)
            values.put(COLUMN_OFFLINE_DOWNLOAD_STATUS.COLUMN_NAME, entity.getOfflineDownloadStatus());

        if (entity.getOfflineDownloadRefId() != null)
            values.put(COLUMN_OFFLINE_DOWNLOAD_REF_ID.COLUMN_NAME, entity.getOfflineDownloadRefId());

        values.put(COLUMN_IS_VERIFIED.COLUMN_NAME, entity.isVerified() ? 1 : 0);

        // A missing verifier is written as explicit NULLs, unlike the optional columns above. An
        // update therefore clears a verifier stored earlier instead of keeping it.
        if (entity.getVerifiedBy() != null) {
            values.put(COLUMN_VERIFIED_BY_NAME.COLUMN_NAME, entity.getVerifiedBy().getVerifierName());
            values.put(COLUMN_VERIFIED_BY_ID.COLUMN_NAME, entity.getVerifiedBy().getVerifierId());
        } else {
            values.putNull(COLUMN_VERIFIED_BY_ID.COLUMN_NAME);
            values.putNull(COLUMN_VERIFIED_BY_NAME.COLUMN_NAME);
        }

        return values;
    }

    /**
     * Builds a minimal row holding only the item id, a parent id of -2 and the type. Every other
     * column takes its table default on insert.
     */
    public ContentValues getContentValuesForItemIdInsert(int itemId, String type) {
        ContentValues values = new ContentValues();

        putInt(values, COLUMN_ITEM_ID, itemId);
        putInt(values, COLUMN_PARENT_ID, -2);
        putString(values, COLUMN_TYPE, type);

        return values;
    }

    /**
     * These are the columns of the lightweight download-status query. createDownloadStatusEntity
     * reads exactly these, including the type it needs to choose a subclass.
     */
    public String[] getDownloadStatusProjection() {
        return new String[]{COLUMN_ITEM_ID.COLUMN_NAME, COLUMN_OFFLINE_DOWNLOAD_REF_ID.COLUMN_NAME,
                COLUMN_OFFLINE_DOWNLOAD_STATUS.COLUMN_NAME, COLUMN_IS_SAVE_OFFLINE.COLUMN_NAME,
                COLUMN_TYPE.COLUMN_NAME};
    }

    /**
     * Expects a cursor built from getDownloadStatusProjection. Only the type, the item id and the
     * three offline fields are set, and everything else keeps the defaults of the instance from
     * createEntityFromType. A NULL offline column leaves its field unset.
     */
    public KnowledgeBaseEntityDB createDownloadStatusEntity(Cursor cursor) {
        String type = getStringColumn(cursor, COLUMN_TYPE);
        KnowledgeBaseEntityDB entity = createEntityFromType(type);

        entity.setType(type);
        entity.setItemId(getIntColumn(cursor, COLUMN_ITEM_ID));

        if (!isNullColumn(cursor, COLUMN_OFFLINE_DOWNLOAD_STATUS)) {
            entity.setOfflineDownloadStatus(getIntColumn(cursor, COLUMN_OFFLINE_DOWNLOAD_STATUS));
        }
        if (!isNullColumn(cursor, COLUMN_OFFLINE_DOWNLOAD_REF_ID)) {
            entity.setOfflineDownloadRefId(getLongColumn(cursor, COLUMN_OFFLINE_DOWNLOAD_REF_ID));
        }
        if (!isNullColumn(cursor, COLUMN_IS_SAVE_OFFLINE)) {
            entity.setSelfSavedOffline(getBooleanColumn(cursor, COLUMN_IS_SAVE_OFFLINE));
        }

        return entity;
    }

    @Override
    public KnowledgeBaseEntityDB createEntity(Cursor cursor) {
        // Passes no target, so a new instance of the subclass that matches the row's type is
        // created.
        return createEntity(cursor, null);
    }

    /**
     * Fills the given entity, or a new one chosen by the row's type when it is null. A supplied
     * entity must already be the right subclass for a DOCUMENT or IMAGE row that has a sub-type,
     * or the cast below throws. Every read uses a fixed COLUMN_INDEX, so the cursor must return
     * the columns at the positions those constants give.
     */
    public KnowledgeBaseEntityDB createEntity(Cursor cursor, KnowledgeBaseEntityDB entity) {
        String type = cursor.getString(COLUMN_TYPE.COLUMN_INDEX);
        if (entity == null) {
            entity = createEntityFromType(type);
        }

        // A NULL sub-type leaves the field untouched. Only DOCUMENT and IMAGE rows carry one,
        // which matches what getContentValues writes.
        if (!cursor.isNull(COLUMN_SUB_TYPE.COLUMN_INDEX)) {
            String subType = cursor.getString(COLUMN_SUB_TYPE.COLUMN_INDEX);
            switch (type) {
                case "DOCUMENT":
                    ((KnowledgeDocumentEntityDB) entity).setSubType(subType);
                    break;
                case "IMAGE":
                    ((KnowledgeImageEntityDB) entity).setSubType(subType);
                    break;
            }
        }

        entity.setType(type);
        entity.setSharingMode(cursor.getString(COLUMN_SHARING_MODE.COLUMN_INDEX));
        entity.setItemId(cursor.getInt(COLUMN_ITEM_ID.COLUMN_INDEX));

        // Nullable columns are tested with isNull first, so a NULL leaves the field unset instead
        // of being read as a number. The same pattern follows for the deleted, order index, owner
        // id, download and verification columns.
        if (!cursor.isNull(COLUMN_PARENT_ID.COLUMN_INDEX))
            entity.setParentId(cursor.getInt(COLUMN_PARENT_ID.COLUMN_INDEX));

        entity.setLikesCount(cursor.getInt(COLUMN_LIKES.COLUMN_INDEX));
        entity.setViewsCount(cursor.getInt(COLUMN_VIEWS.COLUMN_INDEX));
        entity.setParentName(cursor.getString(COLUMN_PARENT_NAME.COLUMN_INDEX));
        entity.setName(cursor.getString(COLUMN_NAME.COLUMN_INDEX));

        entity.setThumbnail(cursor.getString(COLUMN_THUMBNAIL.COLUMN_INDEX));
        entity.setDescription(cursor.getString(COLUMN_DESCRIPTION.COLUMN_INDEX));

        entity.setOwner(cursor.getString(COLUMN_IS_OWNER.COLUMN_INDEX));

        entity.setLength(cursor.getDouble(COLUMN_LENGTH.COLUMN_INDEX));

        entity.setCreated(cursor.getLong(COLUMN_CREATED.COLUMN_INDEX));
        entity.setUpdated(cursor.getLong(COLUMN_UPDATED.COLUMN_INDEX));

        if (!cursor.isNull(COLUMN_DELETED.COLUMN_INDEX))
            entity.setDeleted(cursor.getLong(COLUMN_DELETED.COLUMN_INDEX));

        entity.setSelfLiked(cursor.getInt(COLUMN_IS_LIKED.COLUMN_INDEX) != 0);
        entity.setMyFavorite(cursor.getInt(COLUMN_IS_FAVORITE.COLUMN_INDEX) != 0);
        entity.setSelfViewed(cursor.getInt(COLUMN_IS_VIEWED.COLUMN_INDEX) != 0);
        entity.setSelfSavedOffline(cursor.getInt(COLUMN_IS_SAVE_OFFLINE.COLUMN_INDEX) != 0);
        entity.setSaveEntityByDefaultOffline(cursor.getInt(COLUMN_IS_SAVE_BY_DEFAULT.COLUMN_INDEX) != 0);

        if (!cursor.isNull(COLUMN_ORDER_IDX.COLUMN_INDEX))
            entity.setOrderIndex(cursor.getInt(COLUMN_ORDER_IDX.COLUMN_INDEX));

        if (!cursor.isNull(COLUMN_OWNER_ID.COLUMN_INDEX))
            entity.setOwnerId(cursor.getInt(COLUMN_OWNER_ID.COLUMN_INDEX));

        if (!cursor.isNull(COLUMN_OFFLINE_DOWNLOAD_STATUS.COLUMN_INDEX)) {
            entity.setOfflineDownloadStatus(cursor.getInt(COLUMN_OFFLINE_DOWNLOAD_STATUS.COLUMN_INDEX));
        }
        if (!cursor.isNull(COLUMN_OFFLINE_DOWNLOAD_REF_ID.COLUMN_INDEX)) {
            entity.setOfflineDownloadRefId(cursor.getLong(COLUMN_OFFLINE_DOWNLOAD_REF_ID.COLUMN_INDEX));
        }
        if (!cursor.isNull(COLUMN_IS_EDITABLE.COLUMN_INDEX)) {
            entity.setEditingMode(cursor.getString(COLUMN_IS_EDITABLE.COLUMN_INDEX));
        }
        if (!cursor.isNull(COLUMN_IS_VERIFIED.COLUMN_INDEX)) {
            entity.setVerified(cursor.getInt(COLUMN_IS_VERIFIED.COLUMN_INDEX) != 0);
        }

        // A verifier exists only when its id column is set, and a name with no id is dropped. For
        // example, id 7 with a NULL name gives a Verifier with id 7 and no name. A NULL id leaves
        // the verifier field untouched.
        if (!cursor.isNull(COLUMN_VERIFIED_BY_ID.COLUMN_INDEX)) {
            final Verifier verifier = new Verifier();

            verifier.setVerifierId(cursor.getInt(COLUMN_VERIFIED_BY_ID.COLUMN_INDEX));

            if (!cursor.isNull(COLUMN_VERIFIED_BY_NAME.COLUMN_INDEX)) {
                verifier.setVerifierName(cursor.getString(COLUMN_VERIFIED_BY_NAME.COLUMN_INDEX));
            }
            entity.setVerifiedBy(verifier);
        }

        return entity;
    }


    /**
     * Chooses the subclass that the casts in getContentValues and createEntity depend on. A null
     * or empty type, DATAPULSE and any unlisted string all give a plain KnowledgeBaseEntityDB. For
     * example, TEXT gives a KnowledgeTextDb and IMAGE gives a KnowledgeImageEntityDB.
     */
    private KnowledgeBaseEntityDB createEntityFromType(String type) {
        KnowledgeBaseEntityDB entity;

        if (TextUtils.isEmpty(type)) {
            entity = new KnowledgeBaseEntityDB();
        } else {
            switch (type) {
                case "DATAPULSE":
                    entity = new KnowledgeBaseEntityDB();
                    break;
                case "FOLDER":
                    entity = new KnowledgeFolderEntityDB();
                    break;
                case "PROCEDURE":
                    entity = new KnowledgeProcedureEntityDB();
                    break;
                case "PROCEDURE_STEP":
                    entity = new KnowledgeProcedureStepEntityDB();
                    break;
                case "PROCEDURE_ACTION":
                    entity = new KnowledgeProcedureStepActionEntityDB();
                    break;
                case "IMAGE":
                    entity = new KnowledgeImageEntityDB();
                    break;
                case "AUDIO":
                    entity = new KnowledgeAudioEntityDB();
                    break;
                case "SNIPPET":
                    entity = new KnowledgeSnippetEntityDB();
                    break;
                case "DOCUMENT":
                    entity = new KnowledgeDocumentEntityDB();
                    break;
                case "TEXT":
                    entity = new KnowledgeTextDb();
                    break;
                case "VIDEO":
                    entity = new KnowledgeVideoEntityDB();
                    break;
                default:
                    entity = new KnowledgeBaseEntityDB();
            }
        }
        return entity;
    }
}

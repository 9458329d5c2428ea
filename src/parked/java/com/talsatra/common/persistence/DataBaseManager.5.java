package com.talsatra.common.persistence;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import androidx.collection.ArrayMap;
import androidx.core.util.Pair;

import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeArSceneNode;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAsset;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAssetArScene;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAudio;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeBaseEntity;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeCustomFieldsHolderItem;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeDocument;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeFolder;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeImage;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeProcedure;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeProcedureAction;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeProcedureStep;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeSnippet;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeVideo;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetArSceneEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetSceneNodeEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepEntityDB;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeAssetTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeBaseEntityTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeEntitiesProcedureReferencesTable;
import com.talsatra.common.persistence.knowledge.tables.helper.BaseEntityUpdateValuesBuilder;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeAssetArSceneMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeAssetMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeAssetNodeMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeAudioMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeDocumentMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeEntityMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeFolderMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeImageMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeProcedureActionsMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeProcedureStepsMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeProceduresMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeSnippetMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeVideoMapper;
import com.talsatra.common.utils.AndroidUtils;
import com.talsatra.common.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DataBaseManager extends AbsDataBaseManager {

  private static final String LOG_TAG;
  /**
   * One worker thread runs the reference-count tasks strictly in submission order.
   */
  private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

  // Knowledge entity persistence: bulk inserts, updates and procedure reference counts.
  public class KnowledgeEntitiesManager {

    protected KnowledgeEntityMapper mKnowledgeBaseEntityMapper = initKnowledgeBaseEntityMapper();
    private final KnowledgeFolderMapper mKnowledgeFolderMapper = new KnowledgeFolderMapper();
    private final KnowledgeDocumentMapper mKnowledgeDocumentMapper = new KnowledgeDocumentMapper();
    private final KnowledgeAudioMapper mKnowledgeAudioMapper = new KnowledgeAudioMapper();
    private final KnowledgeImageMapper mKnowledgeImageMapper = new KnowledgeImageMapper();
    private final KnowledgeSnippetMapper mKnowledgeSnippetMapper = new KnowledgeSnippetMapper();
    private final KnowledgeVideoMapper mKnowledgeVideoMapper = new KnowledgeVideoMapper();
    private final KnowledgeProceduresMapper mProceduresMapper = new KnowledgeProceduresMapper();
    private final KnowledgeProcedureStepsMapper mProcedureStepsMapper = new KnowledgeProcedureStepsMapper();
    private final KnowledgeProcedureActionsMapper mProcedureActionsMapper = new KnowledgeProcedureActionsMapper();
    protected KnowledgeAssetMapper mKnowledgeAssetMapper = initKnowledgeAssetMapper();

    protected KnowledgeAssetArSceneMapper<KnowledgeAssetArScene, KnowledgeAssetArSceneEntityDB<KnowledgeAssetSceneNodeEntityDB>> mSceneMapper = new KnowledgeAssetArSceneMapper<>();
    protected KnowledgeAssetNodeMapper<KnowledgeArSceneNode, KnowledgeAssetSceneNodeEntityDB> mSceneNodesMapper = new KnowledgeAssetNodeMapper<>();


    /**
     * Runs the update on the calling thread, then posts the finished notification to the UI thread
     * only after the update has returned.
     */
    public void updateKnowledgeBaseEntityWithNameSync(int itemId, String name) {
      BaseEntityUpdateValuesBuilder builder = new BaseEntityUpdateValuesBuilder(itemId);
      builder.setItemName(name);
      getInstance().updateColumnSync(
          TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE,
          KnowledgeBaseEntityTable.COLUMN_ITEM_ID,
          Collections.singletonList(builder.build())
      );
      // The notification is posted rather than called directly, so listeners always run on the UI
      // thread, whatever thread called this.
      AndroidUtils.runOnUiThread(() -> handleInsertOrUpdateFinished(9));
    }

    public void updateKnowledgeBaseEntityWithDescriptionSync(int itemId, String description) {
      BaseEntityUpdateValuesBuilder builder = new BaseEntityUpdateValuesBuilder(itemId);
      builder.setItemDescription(description);
      getInstance().updateColumnSync(
          TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE,
          KnowledgeBaseEntityTable.COLUMN_ITEM_ID,
          Collections.singletonList(builder.build())
      );
      AndroidUtils.runOnUiThread(() -> handleInsertOrUpdateFinished(9));
    }


    /**
     * Unlike the Sync updates, this notifies on the caller's current thread without posting.
     */
    public void onProcedureUpdated() {
      handleInsertOrUpdateFinished(29);
    }

    /**
     * Step items are queued before their steps, and both are deleted together. The procedure row
     * itself is not in this list.
     */
    private void deleteProcedureData(int procedureId) {
      List itemsToDelete = new ArrayList<>();
      // The raw List holds both step items and step entities, so it is untyped.
      List<KnowledgeProcedureStepEntityDB> procedureSteps = getProcedureSteps(procedureId);
      for (KnowledgeProcedureStepEntityDB step : procedureSteps) {
        itemsToDelete.addAll(step.getStepItems());
      }
      itemsToDelete.addAll(procedureSteps);

      deleteKnowledgeEntitiesSync(itemsToDelete);

    }


    /**
     * Each bulk insert pairs a mapper, a table URI and a label with the code passed to
     * insertBulkEntitiesSync, and returns that call's pair unchanged.
     */
    private Pair<Integer, String> insertKnowledgeFolderListSync(final ArrayList<KnowledgeFolder> knowledgeFolders) {
      return insertBulkEntitiesSync(
          11,
          mKnowledgeFolderMapper,
          knowledgeFolders,
          TalsatraUriMatcher.URI_KNOWLEDGE_FOLDER_TABLE,
          "KnowledgeFolder"
      );
    }

    private Pair<Integer, String> insertKnowledgeDocumentListSync(final ArrayList<KnowledgeDocument> knowledgeDocuments) {
      return insertBulkEntitiesSync(
          16,
          mKnowledgeDocumentMapper,
          knowledgeDocuments,
          TalsatraUriMatcher.URI_KNOWLEDGE_DOCUMENT_TABLE,
          "KnowledgeDocumentTable"
      );
    }

    private Pair<Integer, String> insertKnowledgeVideoSync(final ArrayList<KnowledgeVideo> knowledgeVideos) {
      return insertBulkEntitiesSync(
          22,
          mKnowledgeVideoMapper,
          knowledgeVideos,
          TalsatraUriMatcher.URI_KNOWLEDGE_VIDEO_TABLE,
          "KnowledgeVideoTable"
      );
    }



    protected Pair<Integer, String> insertKnowledgeAssetSync(final List<KnowledgeAsset> assetList) {
      return insertBulkEntitiesSync(
          31,
          mKnowledgeAssetMapper,
          assetList,
          TalsatraUriMatcher.URI_KNOWLEDGE_ASSET_TABLE,
          "KnowledgeAssetTable"
      );
    }

    protected Pair<Integer, String> insertKnowledgeAssetScenesSync(final List<KnowledgeAssetArScene> sceneList) {
      return insertBulkEntitiesSync(
          33,
          mSceneMapper,
          sceneList,
          TalsatraUriMatcher.URI_KNOWLEDGE_ASSET_SCENE_TABLE,
          "KnowledgeAssetSceneTable"
      );
    }

    protected Pair<Integer, String> insertKnowledgeAssetNodesSync(final List<KnowledgeArSceneNode> nodeList) {
      return insertBulkEntitiesSync(
          35,
          mSceneNodesMapper,
          nodeList,
          TalsatraUriMatcher.URI_KNOWLEDGE_ASSET_NODE_TABLE,
          "KnowledgeAssetNodeTable"
      );
    }

    /**
     * The stored node is mapped back to its raw form. It is written to the base-entity table
     * first, then to its own table, so both tables hold the node.
     */
    public void insertAssetNodeEntityDBSync(final KnowledgeAssetSceneNodeEntityDB assetNodeEntityDB) {
      KnowledgeArSceneNode arSceneDBEntity = mSceneNodesMapper.fromDBEntityToRaw(assetNodeEntityDB);
      insertKnowledgeBaseEntitiesSync(Collections.singletonList(arSceneDBEntity));
      insertKnowledgeEntitiesSync(Collections.singletonList(arSceneDBEntity));
    }


    private Pair<Integer, String> insertProcedureStepsSync(final ArrayList<KnowledgeProcedureStep> steps) {
      return insertBulkEntitiesSync(
          26,
          mProcedureStepsMapper,
          steps,
          TalsatraUriMatcher.URI_KNOWLEDGE_PROCEDURE_STEPS_TABLE,
          "KnowledgeProcedureStepsTable"
      );
    }

    private Pair<Integer, String> insertProcedureStepActionsSync(final ArrayList<KnowledgeProcedureAction> actions) {
      return insertBulkEntitiesSync(
          27,
          mProcedureActionsMapper,
          actions,
          TalsatraUriMatcher.URI_KNOWLEDGE_PROCEDURE_ACTIONS_TABLE,
          "KnowledgeProcedureActionsTable"
      );
    }

    private Pair<Integer, String> insertProceduresSync(final ArrayList<KnowledgeProcedure> procedures) {
      return insertBulkEntitiesSync(
          28,
          mProceduresMapper,
          procedures,
          TalsatraUriMatcher.URI_KNOWLEDGE_PROCEDURES_TABLE,
          "KnowledgeProceduresTable"
      );
    }



    private Pair<Integer, String> insertKnowledgeKnowledgeSnippetSync(final ArrayList<KnowledgeSnippet> knowledgeSnippetList) {
      return insertBulkEntitiesSync(
          20,
          mKnowledgeSnippetMapper,
          knowledgeSnippetList,
          TalsatraUriMatcher.URI_KNOWLEDGE_SNIPPET_TABLE,
          "KnowledgeSnippetTable"
      );
    }

    private Pair<Integer, String> insertKnowledgeKnowledgeImageSync(final ArrayList<KnowledgeImage> knowledgeImages) {
      return insertBulkEntitiesSync(
          18,
          mKnowledgeImageMapper,
          knowledgeImages,
          TalsatraUriMatcher.URI_KNOWLEDGE_IMAGE_TABLE,
          "KnowledgeImageTable"
      );
    }

    private Pair<Integer, String> insertKnowledgeAudioListSync(final ArrayList<KnowledgeAudio> knowledgeAudioArrayList) {
      return insertBulkEntitiesSync(
          14,
          mKnowledgeAudioMapper,
          knowledgeAudioArrayList,
          TalsatraUriMatcher.URI_KNOWLEDGE_AUDIO_TABLE,
          "KnowledgeAudioTable"
      );
    }



    /**
     * Runs on the shared single-thread executor, so this read-modify-write of counts cannot
     * interleave with an increment. An id listed twice is decremented twice, so a stored count of
     * 3 becomes 1. Counts are never clamped, so they can reach 0 or below, and no row is deleted.
     * The listener gets the counts after the decrement.
     */
    public void decrementProcedureKnowledgeEntitiesUsages(final TicketTask ticketTask,
                                                           final IOnQueryComplete<Map<Integer, Integer>> listener) {
      mExecutor.execute(() -> {

          final List<Integer> proceduresItemsId = ticketTask.getKnowledgeProcedureResourcesIds();
          Map<Integer, Integer> proceduresRCMap = getProcedureReferencesCount(proceduresItemsId);
          for (Integer id : proceduresItemsId) {
            if (proceduresRCMap.containsKey(id)) {
              proceduresRCMap.put(id, proceduresRCMap.get(id) - 1);
              continue;
            }

            // An id with no stored row is only logged. No row is created for it, and it is absent
            // from the map passed to the listener.
            Log.logRemoteAndLocal(LOG_TAG, "decrementProcedureKnowledgeEntitiesUsages: " +
                "reference wasn't found -> references storing is incorrect");
          }

          // Decrements only update existing rows, so the insert list is always empty here.
          updateProceduresReferenceCount(proceduresRCMap, Collections.emptyList());
          postResultOnHandler(proceduresRCMap, listener);

      });

    }

    /**
     * Ids already stored get +1 and ids not found get a new row. Both go through one batch on the
     * same executor as the decrement.
     */
    public void incrementProcedureKnowledgeEntitiesUsages(final TicketTask ticketTask) {
      mExecutor.execute(() -> {

          List<Integer> proceduresItemsId = ticketTask.getKnowledgeProcedureResourcesIds();
          Map<Integer, Integer> proceduresRCMap = getProcedureReferencesCount(proceduresItemsId);
          List<Integer> insertingIds = new ArrayList<>();

          for (Integer id : proceduresItemsId) {
            if (proceduresRCMap.containsKey(id)) {
              proceduresRCMap.put(id, proceduresRCMap.get(id) + 1);
              continue;
            }

            insertingIds.add(id);
          }

          updateProceduresReferenceCount(proceduresRCMap, insertingIds);
      });
    }

    /**
     * Returns item id to stored count for the given ids. A null cursor or any exception yields an
     * empty or partial map, so callers treat those ids as having no row.
     */
    private Map<Integer, Integer> getProcedureReferencesCount(List<Integer> references) {
      Map<Integer, Integer> referenceMap = new HashMap<>();

      Cursor cursor = null;

      try {
        ContentResolver contentResolver = BaseTalsaTraApplication.getContext().getContentResolver();
        String selection = createColumnQueryStringForMultiValuesWithoutSeparator(
            KnowledgeEntitiesProcedureReferencesTable.COLUMN_ITEM_ID, references
        );
        cursor = contentResolver.query(TalsatraUriMatcher.URI_KNOWLEDGE_PROCEDURE_REFERENCES_TABLE, null,
            selection, null, null);
        // The query returned no cursor, so every requested id is treated as missing.
        if (cursor == null) {
          return new HashMap<>();
        }

        if (cursor.moveToFirst()) {
          do {
            int idColumnIndex = cursor.getColumnIndex(KnowledgeEntitiesProcedureReferencesTable.COLUMN_ITEM_ID.getColumnName());
            int rcColumnIndex = cursor.getColumnIndex(KnowledgeEntitiesProcedureReferencesTable.COLUMN_REFERENCES_COUNT.getColumnName());

            referenceMap.put(cursor.getInt(idColumnIndex), cursor.getInt(rcColumnIndex));

          } while (cursor.moveToNext());
        }
      } catch (Exception e) {
        Log.e(LOG_TAG, "DataBaseManager.getProcedureReferencesCount() failed!", e);
      } finally {
        // Closing in finally releases the cursor on the early return and on exceptions too.
        if (cursor != null && !cursor.isClosed()) {
          cursor.close();
        }
      }

      return referenceMap;
    }

    /**
     * Builds updates first, then inserts, and submits them in one applyBatch call. A failure is
     * logged and not rethrown, so callers cannot tell whether counts were written. The initial
     * capacity covers only the updates, and the list grows for the inserts.
     */
    private void updateProceduresReferenceCount(Map<Integer, Integer> referenceMap,
                                                List<Integer> referencesForInsert) {
      ArrayList<ContentProviderOperation> batchOperations = new ArrayList<>(referenceMap.size());
      if (!referenceMap.isEmpty()) {
        Iterator<Map.Entry<Integer, Integer>> entries = referenceMap.entrySet().iterator();
        ContentValues itemValues;
        while (entries.hasNext()) {
          Map.Entry<Integer, Integer> entry = entries.next();
          itemValues = new ContentValues();
          itemValues.put(KnowledgeEntitiesProcedureReferencesTable.COLUMN_REFERENCES_COUNT.getColumnName(),
              entry.getValue());
          // The item id is bound as a selection argument, so each update targets only the row with
          // that id.
          ContentProviderOperation operation = ContentProviderOperation.newUpdate(TalsatraUriMatcher.URI_KNOWLEDGE_PROCEDURE_REFERENCES_TABLE)
              .withSelection(createColumnQueryString(KnowledgeEntitiesProcedureReferencesTable.COLUMN_ITEM_ID), new String[]{
              String.valueOf(entry.getKey())
          }).withValues(itemValues).build();

          batchOperations.add(operation);

        }
      }

      if (!referencesForInsert.isEmpty()) {
        ContentValues itemValues;
        for (Integer r : referencesForInsert) {
          itemValues = new ContentValues();
          // A newly referenced procedure item starts with one usage.
          itemValues.put(KnowledgeEntitiesProcedureReferencesTable.COLUMN_REFERENCES_COUNT.getColumnName(),
              1);
          itemValues.put(KnowledgeEntitiesProcedureReferencesTable.COLUMN_ITEM_ID.getColumnName(),
              r);

          ContentProviderOperation operation = ContentProviderOperation.newInsert(TalsatraUriMatcher.URI_KNOWLEDGE_PROCEDURE_REFERENCES_TABLE)
              .withValues(itemValues).build();

          batchOperations.add(operation);
        }
      }


      try {
        BaseTalsaTraApplication.getContext().getContentResolver().applyBatch(TalsatraUriMatcher.CONTENT_AUTHORITY, batchOperations);
      } catch (Exception e) {
        Log.e(LOG_TAG, e.getMessage(), e);
      }
    }


    /**
     * Runs on the calling thread. An item id with no row matches nothing and changes nothing.
     */
    public void updateKnowledgeItemBodyUrl(int itemId, String url) {
      mContentResolver.update(
          TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE,
          mKnowledgeBaseEntityMapper.createContentValuesForBodyUrlUpdate(url),
          createColumnQueryString(KnowledgeBaseEntityTable.COLUMN_ITEM_ID),
          new String[]{
              String.valueOf(itemId)
          }
      );
    }

    /**
     * Writes only the image value produced by the asset mapper for the row with this item id.
     */
    public void updateAssetImageUrl(int itemId, String url) {
      mContentResolver.update(
          TalsatraUriMatcher.URI_KNOWLEDGE_ASSET_TABLE,
          mKnowledgeAssetMapper.getContentValuesForImageUpdate(url),
          createColumnQueryString(KnowledgeAssetTable.COLUMN_ITEM_ID),
          new String[]{
              String.valueOf(itemId)
          }
      );
    }

    /**
     * Result keys are the type names. A type with no entities has no key.
     */
    private <T extends KnowledgeBaseEntity> ArrayMap<String, ArrayList<T>> getKnowledgeBaseEntityMapping(List<T> entities){
      ArrayMap<String, ArrayList<T>> result = new ArrayMap<>();
      for (T entity : entities) {
        doSelectionForKnowledgeItemBasedOnType(result, entity, entity.getType());
      }

      return result;
    }

    /**
     * Only the listed type names are kept, and any other type is dropped. A null type throws
     * NullPointerException, because Java cannot switch on a null String.
     */
    protected <T extends KnowledgeBaseEntity> void doSelectionForKnowledgeItemBasedOnType(
            ArrayMap<String, ArrayList<T>> result, T entity, String type) {
      switch (type) {
        case "ASSET":
        case "SPATIAL_SCENE":
        case "SPATIAL_NODE":
        case "DOCUMENT":
        case "IMAGE":
        case "AUDIO":
        case "VIDEO":
        case "DATAPULSE":
        case "SNIPPET":
        case "FOLDER":
        case "PROCEDURE":
        case "PROCEDURE_STEP":
        case "PROCEDURE_ACTION":
          addKnowledgeItemToSpecificList(result, entity, type);
          break;

        default:
          break;
      }
    }

    /**
     * Creates the list for a type on first use, so each key holds every entity of that type in
     * input order.
     */
    protected <T extends KnowledgeBaseEntity> void addKnowledgeItemToSpecificList(ArrayMap<String, ArrayList<T>> selectedItems,
                                                                               T item, String listType) {
      ArrayList<T> items = selectedItems.get(listType);
      if (items == null) {
        items = new ArrayList<>();
        selectedItems.put(listType, items);
      }

      items.add(item);

    }


    /**
     * Groups entities by type and updates each group. Entities whose type is not in the list below
     * are skipped without notice.
     */
    public <T extends KnowledgeBaseEntity> void updateKnowledgeEntitiesSync(final List<T> entities) {

      Log.d(LOG_TAG, "updateKnowledgeEntitiesSync() entities size = " + entities.size());

      ArrayMap<String, ArrayList<T>> knowledgeBaseEntityMapping = getKnowledgeBaseEntityMapping(entities);
      for (String type : knowledgeBaseEntityMapping.keySet()) {
        ArrayList<T> items = knowledgeBaseEntityMapping.get(type);
        if (items == null || items.isEmpty()) {
          continue;
        }

        // Only the first item is checked, so every item in a type group is cast on the basis of
        // its class.
        if (items.get(0) instanceof KnowledgeCustomFieldsHolderItem) {
          // Old field values are deleted before the new ones are inserted, so the stored fields
          // end up matching the list rather than adding to it.
          deleteKnowledgeItemsFieldsSync((ArrayList) items);
          insertKnowledgeFieldValuesSync((ArrayList) items);
        }

        // The type row is updated after its field values are replaced.
        updateKnowledgeItemsBasedOnType(type, items);

      }

    }
  }

}

package com.talsatra.common.persistence;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeArSceneNode;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAssetArScene;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetArSceneEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetSceneNodeEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeArSceneNodeTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeAssetArSceneTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeAssetTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeAudioTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeBaseEntityTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeDocumentTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeFolderTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeImageTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeProceduresTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeSnippetTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeVideoTable;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeAssetArSceneMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeAssetNodeMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeEntityMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeFolderMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeProceduresMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeSnippetMapper;
import com.talsatra.common.utils.AndroidUtils;
import com.google.android.gms.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

public class DataBaseManager extends AbsDataBaseManager {
	/**
	 * One worker thread serves every mExecutor task of the nested manager. Their reads run one at
	 * a time, in the order they were submitted, and never overlap each other.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Knowledge base specific queries and updates on top of the data base manager.
	 */
	public class KnowledgeEntitiesManager {
		protected KnowledgeEntityMapper mKnowledgeBaseEntityMapper = initKnowledgeBaseEntityMapper();
		private final KnowledgeFolderMapper mKnowledgeFolderMapper = new KnowledgeFolderMapper();
		private final KnowledgeSnippetMapper mKnowledgeSnippetMapper = new KnowledgeSnippetMapper();
		private final KnowledgeProceduresMapper mProceduresMapper = new KnowledgeProceduresMapper();
		protected KnowledgeAssetArSceneMapper<KnowledgeAssetArScene, KnowledgeAssetArSceneEntityDB<KnowledgeAssetSceneNodeEntityDB>> mSceneMapper = new KnowledgeAssetArSceneMapper<>();
		protected KnowledgeAssetNodeMapper<KnowledgeArSceneNode, KnowledgeAssetSceneNodeEntityDB> mSceneNodesMapper = new KnowledgeAssetNodeMapper<>();

		public void getFullProceduresEntitiesAsync(final List<KnowledgeProcedureEntityDB> proceduresToPopulate,
												   final AbsDataBaseManager.IOnQueryComplete<ArrayList<KnowledgeProcedureEntityDB>> onTransactionCompleteCallback) {
			mExecutor.execute(() -> {
				// The steps and custom fields are loaded on the worker thread. Only the callback
				// runs on the UI thread.
				ArrayList<KnowledgeProcedureEntityDB> allItems = getFullProceduresEntities(proceduresToPopulate);
				AndroidUtils.runOnUiThread(() -> onTransactionCompleteCallback.onQueryComplete(allItems));
			});
		}

		public ArrayList<KnowledgeProcedureEntityDB> getFullProceduresEntities(final List<KnowledgeProcedureEntityDB> proceduresToPopulate) {
			ArrayList<KnowledgeProcedureEntityDB> allItems;
			// Item ids are sent as strings to build the multi-value column condition. An empty
			// input gives an empty id list.
			List<String> ids = new ArrayList<>(proceduresToPopulate.size());
			for (KnowledgeProcedureEntityDB item : proceduresToPopulate) {
				ids.add(String.valueOf(item.getItemId()));
			}

			// The cast requires getSelectedProceduresByIdSync to return an ArrayList. Any other
			// List type throws ClassCastException here.
			allItems = (ArrayList<KnowledgeProcedureEntityDB>) getSelectedProceduresByIdSync(ids);

			// Each procedure issues its own steps query, so the cost grows with the number of
			// procedures.
			for (KnowledgeProcedureEntityDB procedureEntityDB : allItems) {
				procedureEntityDB.setProcedureSteps(getProcedureSteps(procedureEntityDB.getItemId()));
			}

			// The field values are loaded once for all items, sorted by item id, and then spread
			// across the procedures.
			populateCustomFieldsHoldersWithFieldsValues(allItems, getKnowledgeFieldsValuesSortedByItemIdSync());
			return allItems;
		}

		public void getFullProcedureEntityById(final int procedureId, final AbsDataBaseManager.IOnQueryComplete<KnowledgeProcedureEntityDB> onTransactionCompleted) {
			mExecutor.execute(() -> {
				List<KnowledgeProcedureEntityDB> selectedProceduresByIdSync = getSelectedProceduresByIdSync(Collections.singletonList(String.valueOf(procedureId)));

				// No match gives null. This path calls the callback directly on the executor
				// thread and does not go through postResultOnHandler.
				if (CollectionUtils.isEmpty(selectedProceduresByIdSync)) {
					onTransactionCompleted.onQueryComplete(null);
					return;
				}

				KnowledgeProcedureEntityDB procedureEntityDB = selectedProceduresByIdSync.get(0);
				procedureEntityDB.setProcedureSteps(getProcedureSteps(procedureId));
				postResultOnHandler(procedureEntityDB, onTransactionCompleted);
			});
		}

		/**
		 * Loads the full entities of the given items on the background executor and sorts them with the
		 * comparator, if one is given. When sortChildren is set, each snippet is replaced by its child items,
		 * ordered by their order index. The result is delivered on the UI thread.
		 */
		public void
		getFullEntityItemsByItemIdAsync(final List<KnowledgeBaseEntityDB> knowledgeBaseEntityDBList,
				final boolean sortChildren,
				final AbsDataBaseManager.IOnQueryComplete<List<KnowledgeBaseEntityDB>> onTransactionCompleteCallback,
				@Nullable final Comparator<? super KnowledgeBaseEntityDB> comparator) {

			// Loading and sorting happen on the worker thread. Only the final list is delivered on
			// the UI thread.
			mExecutor.execute(() -> {
				List<KnowledgeBaseEntityDB> toReturn;
				toReturn = getFullEntitiesSync(knowledgeBaseEntityDBList);

				if (comparator != null) {
					Collections.sort(toReturn, comparator);
				}

				List<KnowledgeBaseEntityDB> list = new ArrayList<>();
				for (KnowledgeBaseEntityDB entityDB : toReturn) {
					if (entityDB.getType().equalsIgnoreCase("SNIPPET")) {
						// With sortChildren set, the snippet itself is dropped and its children
						// take its place. The comparator above has already run, so the children
						// are not ordered by it, only by order index.
						if (sortChildren) {
							List<KnowledgeBaseEntityDB> fullEntityItemsBySnippetIdSync = getFullEntityItemsBySnippetIdSync(entityDB.getItemId());
							Collections.sort(fullEntityItemsBySnippetIdSync, new Comparator<KnowledgeBaseEntityDB>() {
								@Override
								public int compare(KnowledgeBaseEntityDB o1, KnowledgeBaseEntityDB o2) {
									// A null order index counts as 0. Collections.sort is stable,
									// so children with equal indexes keep the order the query
									// returned them in.
									return Integer.valueOf(o1.getOrderIndex() != null ? o1.getOrderIndex() : 0)
											.compareTo((o2.getOrderIndex() != null ? o2.getOrderIndex() : 0));
								}
							});
							list.addAll(fullEntityItemsBySnippetIdSync);
						} else {
							list.add(entityDB);
						}
					} else {
						list.add(entityDB);
					}
				}

				AndroidUtils.runOnUiThread(() -> onTransactionCompleteCallback.onQueryComplete(list));
			});
		}

		public void populateProceduresWithStepsDataAndCustomFields(final ArrayList<KnowledgeProcedureEntityDB> procedures,
																   final AbsDataBaseManager.IOnQueryComplete<ArrayList<KnowledgeProcedureEntityDB>> onTransactionCompleteCallback) {
			mExecutor.execute(() -> {
				// This fills the given list in place, and the callback receives that same list
				// instance.
				for (KnowledgeProcedureEntityDB procedureEntityDB : procedures) {
					procedureEntityDB.setProcedureSteps(getProcedureSteps(procedureEntityDB.getItemId()));
				}
				populateCustomFieldsHoldersWithFieldsValues(procedures, getKnowledgeFieldsValuesSortedByItemIdSync());
				AndroidUtils.runOnUiThread(() -> onTransactionCompleteCallback.onQueryComplete(procedures));
			});
		}

		public List<KnowledgeBaseEntityDB> getSelectedSnippetByIdSync(final List<String> ids) {
			// This is an inner join, so ids with no row in the snippet table are dropped. The
			// result can be shorter than ids, and its order comes from the query, not from the
			// input list.
			String where = KnowledgeBaseEntityTable.getTableName() + "." + createColumnQueryStringForMultiValues(KnowledgeBaseEntityTable.COLUMN_ITEM_ID, ids);
			Cursor cursor = getCursorForFullItemTableJoin(KnowledgeBaseEntityTable.getTableName(), KnowledgeSnippetTable.getTableName(), where);
			return createSnippetEntitiesFromCursor(cursor);
		}

		public List<KnowledgeProcedureEntityDB> getSelectedProceduresByIdSync(final List<String> ids) {
			String where = KnowledgeBaseEntityTable.getTableName() + "." + createColumnQueryStringForMultiValues(KnowledgeBaseEntityTable.COLUMN_ITEM_ID, ids);
			Cursor cursor = getCursorForFullItemTableJoin(KnowledgeBaseEntityTable.getTableName(), KnowledgeProceduresTable.getTableName(), where);
			return createProcedureEntitiesFromCursor(cursor);
		}

		public List<KnowledgeBaseEntityDB> getSelectedVideosByIdSync(final List<String> ids) {
			String where = KnowledgeBaseEntityTable.getTableName() + "." + createColumnQueryStringForMultiValues(KnowledgeBaseEntityTable.COLUMN_ITEM_ID, ids);
			Cursor cursor = getCursorForFullItemTableJoin(KnowledgeBaseEntityTable.getTableName(), KnowledgeVideoTable.getTableName(), where);
			return createVideoEntitiesFromCursor(cursor);
		}

		public List<KnowledgeBaseEntityDB> getSelectedAudiosByIdSync(final List<String> ids) {
			String where = KnowledgeBaseEntityTable.getTableName() + "." + createColumnQueryStringForMultiValues(KnowledgeBaseEntityTable.COLUMN_ITEM_ID, ids);
			Cursor cursor = getCursorForFullItemTableJoin(KnowledgeBaseEntityTable.getTableName(), KnowledgeAudioTable.getTableName(), where);
			return createAudioEntitiesFromCursor(cursor);
		}

		public List<KnowledgeBaseEntityDB> getSelectedImagesByIdSync(final List<String> ids) {
			String where = KnowledgeBaseEntityTable.getTableName() + "." + createColumnQueryStringForMultiValues(KnowledgeBaseEntityTable.COLUMN_ITEM_ID, ids);
			Cursor cursor = getCursorForFullItemTableJoin(KnowledgeBaseEntityTable.getTableName(), KnowledgeImageTable.getTableName(), where);
			return createImageEntitiesFromCursor(cursor);
		}

		public List<KnowledgeAssetEntityDB> getSelectedAssetsByIdSync(final List<String> ids) {
			String where = KnowledgeBaseEntityTable.getTableName() + "." + createColumnQueryStringForMultiValues(KnowledgeBaseEntityTable.COLUMN_ITEM_ID, ids);
			Cursor cursor = getCursorForFullItemTableJoin(KnowledgeBaseEntityTable.getTableName(), KnowledgeAssetTable.getTableName(), where);
			return createAssetEntitiesFromCursor(cursor);
		}

		public List<KnowledgeBaseEntityDB> getSelectedDocsByIdSync(final List<String> ids) {
			String where = KnowledgeBaseEntityTable.getTableName() + "." + createColumnQueryStringForMultiValues(KnowledgeBaseEntityTable.COLUMN_ITEM_ID, ids);
			Cursor cursor = getCursorForFullItemTableJoin(KnowledgeBaseEntityTable.getTableName(), KnowledgeDocumentTable.getTableName(), where);
			return createDocEntitiesFromCursor(cursor);
		}

		public Cursor getCursorForFullItemTableJoin(final String baseTable, final String inheritingTable, final String where) {
			// This overload adds no ORDER BY, so row order is whatever the provider returns.
			return getCursorForFullItemTableJoin(baseTable, inheritingTable, where, null);
		}

		public Cursor getCursorForFullItemTableJoin(final String baseTable, final String inheritingTable, final String where, @Nullable final String orderBy) {
			Cursor cursor = null;
			try {
				ContentResolver contentResolver = BaseTalsaTraApplication.getContext().getContentResolver();

				// Each table is aliased by its own name and joined on the item id column that both
				// tables carry. Any item id in the where clause must therefore be qualified with a
				// table name. The where text is appended as given, so it may also carry a tail
				// such as LIMIT.
				String query = ("SELECT * FROM " + baseTable + " " + baseTable +
						" JOIN " + inheritingTable + " " + inheritingTable +
						" ON " + baseTable + "." + KnowledgeBaseEntityTable.COLUMN_ITEM_ID.COLUMN_NAME + " = " + inheritingTable + "." + KnowledgeBaseEntityTable.COLUMN_ITEM_ID.COLUMN_NAME +
						" WHERE " + where);

				// An empty or null orderBy leaves the query unordered.
				if (!TextUtils.isEmpty(orderBy)) {
					query += " ORDER BY " + orderBy;
				}

				cursor = contentResolver.query(TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE, null, query, null, null);

				// forces the query to run here
				if (cursor != null) {
					cursor.getCount();
				}
			} catch (Exception e) {
				// Any failure while building or running the query is swallowed and turned into a
				// null cursor. Every cursor reader below must accept null.
				e.printStackTrace();
				cursor = null;
			}
			return cursor;
		}

		public KnowledgeAssetEntityDB getAssetItemByIdSync(final int assetId) {
			// LIMIT 1 is carried inside the where string. It ends up last only because this call
			// passes no orderBy.
			String where = KnowledgeAssetTable.getTableName() + "." + KnowledgeAssetTable.COLUMN_ITEM_ID.COLUMN_NAME + "=" + assetId + " LIMIT 1";
			List<KnowledgeAssetEntityDB> assetEntityDBS = createAssetEntitiesFromCursor(getCursorForFullItemTableJoin(KnowledgeBaseEntityTable.getTableName(), KnowledgeAssetTable.getTableName(), where));

			if (CollectionUtils.isEmpty(assetEntityDBS)) {
				return null;
			}
			return assetEntityDBS.get(0);
		}

		public KnowledgeAssetArSceneEntityDB getAssetSceneById(final int sceneId) {
			String where = KnowledgeBaseEntityTable.getTableName() + "." + KnowledgeBaseEntityTable.COLUMN_ITEM_ID.COLUMN_NAME + "=" + sceneId;
			List<KnowledgeAssetArSceneEntityDB> assetSceneEntityFromCursor = createAssetSceneEntityFromCursor(getCursorForFullItemTableJoin(KnowledgeBaseEntityTable.getTableName(), KnowledgeAssetArSceneTable.Companion.getTableName(), where));
			// A scene is returned only when exactly one row matches. Zero or several matches both
			// give null. Its nodes are then loaded as the items whose parent id is the scene id.
			if (assetSceneEntityFromCursor.size() == 1) {
				KnowledgeAssetArSceneEntityDB assetArSceneEntityDB = assetSceneEntityFromCursor.get(0);
				List<KnowledgeAssetSceneNodeEntityDB> knowledgeAssetSceneNodeEntityDBS = getSceneNodesListBySceneIdSync(assetArSceneEntityDB.getItemId());
				assetArSceneEntityDB.setNodes(knowledgeAssetSceneNodeEntityDBS);
				return assetArSceneEntityDB;
			}

			return null;
		}

		private List<KnowledgeAssetSceneNodeEntityDB> getSceneNodesListBySceneIdSync(final int sceneId) {
			String where = KnowledgeBaseEntityTable.getTableName() + "." + KnowledgeBaseEntityTable.COLUMN_PARENT_ID + "=" + sceneId;
			List<KnowledgeAssetSceneNodeEntityDB> assetSceneNodeEntityDBS = createAssetNodeEntitiesFromCursor(getCursorForFullItemTableJoin(KnowledgeBaseEntityTable.getTableName(), KnowledgeArSceneNodeTable.Companion.getTableName(), where));
			return assetSceneNodeEntityDBS;
		}

		private List<KnowledgeAssetSceneNodeEntityDB> createAssetNodeEntitiesFromCursor(final Cursor cursor) {
			List<KnowledgeAssetSceneNodeEntityDB> list = new ArrayList<>();
			try {
				if (cursor != null && cursor.moveToFirst()) {
					do {
						list.add(createAssetNodeFromCursor(cursor));
					}
					while (cursor.moveToNext());
				}
			} finally {
				// The cursor is closed even when mapping throws. A null cursor yields an empty
				// list.
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
			return list;
		}

		private KnowledgeAssetSceneNodeEntityDB createAssetNodeFromCursor(final Cursor cursor) {
			// Mapping happens in two stages. The base mapper reads the shared columns, and the
			// cast requires it to have created a scene node instance. The node mapper then fills
			// the columns that come from the scene node table.
			KnowledgeAssetSceneNodeEntityDB knowledgeAssetSceneNodeEntityDB = (KnowledgeAssetSceneNodeEntityDB) mKnowledgeBaseEntityMapper.createEntity(cursor);
			return mSceneNodesMapper.createEntity(cursor, knowledgeAssetSceneNodeEntityDB);
		}

		public void updateSceneQrCode(final String sceneMobileId, final String qrImagePath) {
			// The row is found by its mobile identifier, not its item id. Only the values from
			// getValuesForQrUpdate are written.
			mContentResolver.update(TalsatraUriMatcher.URI_KNOWLEDGE_ASSET_SCENE_TABLE, mSceneMapper.getValuesForQrUpdate(qrImagePath)
			, createColumnQueryString(KnowledgeAssetArSceneTable.Companion.getCOLUMN_MOBILE_IDENTIFIER())
			, new String[]{sceneMobileId});
		}

		public void updateSharingOptions(final KnowledgeBaseEntityDB knowledgeBaseEntityDB) {
			// Only the sharing-option columns the mapper puts into the values are written. The row
			// is matched by item id.
			mContentResolver.update(TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE,
					mKnowledgeBaseEntityMapper.createContentValuesForSharingOptionsUpdate(knowledgeBaseEntityDB),
					createColumnQueryString(KnowledgeBaseEntityTable.COLUMN_ITEM_ID),
					new String[] { String.valueOf(knowledgeBaseEntityDB.getItemId()) });
		}

		public void updateKnowledgeItemSize(final int itemId, final long itemSize) {
			KnowledgeBaseEntityDB baseEntityDB = getBaseEntityByIdSync(itemId);

			// The size is written to the type-specific table for procedures, snippets and folders.
			// Every other type is ignored.
			switch (baseEntityDB.getType()) {
				case "PROCEDURE":
					updateProcedureSize(itemId, itemSize);
					break;
				case "SNIPPET":
					updateSnippetSize(itemId, itemSize);
					break;
				case "FOLDER":
					updateKnowledgeFolderSize(itemId, itemSize);
					break;
				default:
					break;
			}
		}

		public void updateKnowledgeFolderSize(final int folderId, final long itemSize) {
			mContentResolver.update(TalsatraUriMatcher.URI_KNOWLEDGE_FOLDER_TABLE,
					mKnowledgeFolderMapper.getContentValuesForSizeUpdate(itemSize),
					createColumnQueryString(KnowledgeFolderTable.COLUMN_ITEM_ID),
					new String[] { String.valueOf(folderId) });
		}

		public void updateSnippetSize(final int snippetId, final long itemSize) {
			mContentResolver.update(TalsatraUriMatcher.URI_KNOWLEDGE_SNIPPET_TABLE,
					mKnowledgeSnippetMapper.getContentValuesForSizeUpdate(itemSize),
					createColumnQueryString(KnowledgeSnippetTable.COLUMN_ITEM_ID),
					new String[] { String.valueOf(snippetId) });
		}

		public void updateProcedureSize(final int procedureId, final long itemSize) {
			mContentResolver.update(TalsatraUriMatcher.URI_KNOWLEDGE_PROCEDURES_TABLE,
					mProceduresMapper.getContentValuesForSizeUpdate(itemSize),
					createColumnQueryString(KnowledgeProceduresTable.COLUMN_ITEM_ID),
					new String[] { String.valueOf(procedureId) });
		}

		private List<KnowledgeAssetArSceneEntityDB> createAssetSceneEntityFromCursor(final Cursor cursor) {
			List<KnowledgeAssetArSceneEntityDB> list;
			if (cursor == null) {
				return Collections.emptyList();
			}

			// getCount is called only to size the list. By this point
			// getCursorForFullItemTableJoin has already run the query.
			list = new ArrayList<>(cursor.getCount());

			try {
				if (cursor.moveToFirst()) {
					do {
						// This uses the same two-stage mapping as the scene nodes: first the base
						// entity columns, then the AR scene columns.
						final KnowledgeAssetArSceneEntityDB knowledgeAssetArSceneEntityDB = (KnowledgeAssetArSceneEntityDB) mKnowledgeBaseEntityMapper.createEntity(cursor);
						list.add(mSceneMapper.createEntity(cursor, knowledgeAssetArSceneEntityDB));
					} while (cursor.moveToNext());
				}
			} finally {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}

			// Scenes are ordered by name regardless of case, using toLowerCase in the default
			// locale. For example, "beta" sorts after "Alpha".
			Collections.sort(list, (o1, o2) -> o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase()));

			return list;
		}

		public void getAllImageContainersItemsByFilterSelectionAsync(String selection, IOnQueryComplete<List<KnowledgeBaseEntityDB>> onQueryComplete) {
			// This runs on the shared AsyncTask pool rather than mExecutor, so it can overlap the
			// serialized work above. Images come first in the result, then AR scenes.
			AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
				List<KnowledgeBaseEntityDB> images = new ArrayList<>();
				images.addAll(getAllImageItemsByFilterSelectionSync(selection));
				images.addAll(getAllArSceneItemsForAssetByFiltersSelectionSync(selection));
				AndroidUtils.runOnUiThread(() -> onQueryComplete.onQueryComplete(images));
			});
		}

		public void getAllImageItemsByFilterSelectionAsync(String selection, IOnQueryComplete<List<KnowledgeBaseEntityDB>> onQueryComplete) {
			AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
				List<KnowledgeBaseEntityDB> images = getAllImageItemsByFilterSelectionSync(selection);
				AndroidUtils.runOnUiThread(() -> onQueryComplete.onQueryComplete(images));
			});
		}

		public List<KnowledgeBaseEntityDB> getAllImageItemsByParentIdSync(Integer parentId) {
			// The parent id column is not qualified with a table name. A null parentId builds
			// "=null", which matches no rows in SQL.
			return createImageEntitiesFromCursor(getCursorForFullItemTableJoin(KnowledgeBaseEntityTable.getTableName(), KnowledgeImageTable.getTableName(), KnowledgeBaseEntityTable.COLUMN_PARENT_ID.COLUMN_NAME+"="+parentId));
		}

		private List<KnowledgeBaseEntityDB> getAllImageItemsByFilterSelectionSync(String selection) {
			return createImageEntitiesFromCursor(getCursorForFullItemTableJoin(KnowledgeBaseEntityTable.getTableName(), KnowledgeImageTable.getTableName(), selection));
		}
	}

}

/*
 * Supplies the SQL that moves the local SQLite schema forward one version at a time, and reports
 * the newest version. Each int constant names a step, and getSqlForDbUpdate switches on a step
 * number. It returns the ALTER, CREATE, index or table-rebuild statements for that step alone,
 * built by SQLiteStatementsHelper from the table classes' names and columns. Step 39 runs no SQL
 * and instead schedules a file-moving job. A single shared instance is installed through init and
 * read through getInstance, and getCurrentDBVersion returns the highest step.
 */
package com.talsatra.common.persistence;

import android.os.Handler;

import com.talsatra.common.job.knowledge.update.UpdateKnowledgeImagesDirsJob;
import com.talsatra.common.persistence.knowledge.KnowledgeLinkingTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeArSceneNodeTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeAssetArSceneTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeAssetTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeAudioTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeBaseEntityTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeEntitiesProcedureReferencesTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeFolderTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeImageTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeProcedureActionsTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeProcedureStepsTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeProceduresTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeSnippetTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeVideoTable;
import com.talsatra.common.persistence.knowledge.tables.spatial.NodeCommentsDataTable;
import com.talsatra.common.persistence.knowledge.tables.spatial.RealtimeTagsTable;
import com.talsatra.common.persistence.tables.ChatMessagesTable;
import com.talsatra.common.persistence.tables.TicketsTable;
import com.talsatra.common.persistence.tables.ticket_task.TicketTaskActionMediaDownloadsTable;
import com.talsatra.common.persistence.tables.ticket_task.TicketTasksTable;
import com.talsatra.common.persistence.util.SQLiteStatementsHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DbUpdateInfoHolder {

    /**
     * Process-wide instance that stays null until init runs, so getInstance called earlier returns
     * null; a later init replaces it, which also lets a subclass be installed.
     */
    private static DbUpdateInfoHolder sInstance;

    public static void init(DbUpdateInfoHolder instance) {
        sInstance = instance;
    }

    public static DbUpdateInfoHolder getInstance() {
        return sInstance;
    }

    /**
     * Step numbers, one per schema change, in the order they apply; each value is both a database
     * version and a case label below. There is no constant for 43, so a request for version 43
     * falls to the default branch and throws.
     */
    public final static int UPDATE_TABLE_TICKETS_POSSIBLE_PARTICIPANTS_ADDED = 21;
    public final static int UPDATE_TABLE_KNOWLEDGE_BASE_ENTITY_ADD_SAVE_OFFLINE_BY_DEFAULT = 22;
    public final static int UPDATE_TABLE_TICKETS_ADD_TYPE = 23;
    public final static int UPDATE_TABLE_TICKETS_ADD_IN_BRAINSTORM = 24;
    public final static int UPDATE_TABLE_KNOWLEDGE_SNIPPET_COLUMNS_REMOVAL = 25;
    public final static int UPDATE_TABLE_TICKETS_DEVICE_TICKET_FLAG_ADDED = 26;
    public final static int UPDATE_TABLE_KNOWLEDGE_BASE_ENTITY_EDITABLE_FLAG_ADDED = 27;
    public final static int CREATE_PROCEDURE_TABLES = 28;
    public final static int CREATE_TABLE_PROCEDURE_REFERENCES_COUNT = 29;
    public final static int CREATE_TABLE_TICKET_TASKS = 30;
    public final static int UPDATE_TABLE_TICKET_TASKS_COLUMN_ADDED = 31;
    public final static int CREATE_TABLE_TICKET_TASK_ACTIONS_MEDIA_DOWNLOADS = 32;
    public final static int UPDATE_TABLE_KNOWLEDGE_BASE_ENTITY_ADD_VERIFIED_DURATION_PROCEDURE_COUNT = 33;
    public final static int UPDATE_TABLE_TICKETS_ADD_COLUMN_PROCEDURES_COUNT = 34;
    public final static int UPDATE_TABLE_TICKETS_COLUMN_LAST_SYNC_TIME_REMOVE = 35;
    public final static int UPDATE_TABLE_TICKETS_DELETED_MESSAGES_ADDED = 36;
    public final static int UPDATE_TABLE_TICKETS_DELETED_MESSAGES_UPDATE_TIME_ADDED = 37;
    public final static int UPDATE_TABLE_CHAT_MESSAGES_INDEX_COLUMN_ADDED = 38;
    public final static int MIGRATION_OFFLINE_IMAGE_FILES_TO_SAME_FOLDER = 39;
    public final static int UPDATE_TABLE_TICKETS_OFFLINE_CREATION_FLAG_ADDED = 40;
    public final static int CREATE_ASSET_TABLE = 41;
    public final static int UPDATE_TABLE_CHAT_MESSAGES_IS_COPY_COLUMN_ADDED = 42;
    public final static int UPDATE_TABLE_ASSETS_FOR_SPATIAL = 44;
    public final static int CREATE_KNOWLEDGE_LINKING_TABLE = 45;
    public final static int CREATE_KNOWLEDGE_SCENE_AND_NODES_TABLES = 46;
    public final static int UPDATE_TABLE_ASSET_SCENES = 47;
    public final static int UPDATE_TABLE_BASE_KNOWLEDGE_ENTITY_SHARED_GROUPS_ORGANIZATIONS = 48;
    public final static int UPDATE_SPATIAL_NODES_TABLE = 49;
    public final static int UPDATE_ARSCENE_TABLE_MIGRATION = 50;
    public final static int CREATE_NODE_COMMENTS_TABLE = 51;
    public final static int CREATE_SPATIAL_REALTIME_TAGS_TABLE = 52;
    public final static int UPDATE_SPATIAL_NODES_TABLE_FOR_REALTIME = 53;
    public final static int UPDATE_SPATIAL_SCENE_TABLE_WITH_ALERT = 54;
    public final static int UPDATE_BASE_KNOWLEDGE_TABLE_WITH_BODY_IS_URL = 55;
    public final static int UPDATE_PROCEDURE_STEPS_TABLE_WITH_CONDITIONAL = 56;
    public final static int ADD_SIZE_COLUMN_FOLDER_SNIPPET_TABLES = 57;
    public final static int ADD_LOCATION_TIME_TAKEN_COLUMNS_IMAGE_VIDEO_AUDIO_TABLES = 58;

    /**
     * Returns the statements for the single step dbVersionToUpdate, in the order they must run,
     * and touches no database itself. Every case assigns listSQL and the default throws, so the
     * result is never null, though it can be empty (step 39). The lists come from
     * Collections.singletonList or Arrays.asList, so callers cannot add or remove entries. For
     * example, 22 yields one statement adding the save-offline-by-default column to the knowledge
     * base entity table, while 58 yields six.
     */
    public List<String> getSqlForDbUpdate(final int dbVersionToUpdate) {

        // Starts null only so each case can assign it; no path returns it unassigned.
        List<String> listSQL = null;

        switch (dbVersionToUpdate) {
            case UPDATE_TABLE_TICKETS_POSSIBLE_PARTICIPANTS_ADDED: {
                listSQL = Collections.singletonList(SQLiteStatementsHelper.getAlterTableStringForColumnAdd(TicketsTable.getTableName(),
                        TicketsTable.COLUMN_POSSIBLE_PARTICIPANTS_LIST));
            }
            break;
            case UPDATE_TABLE_KNOWLEDGE_BASE_ENTITY_ADD_SAVE_OFFLINE_BY_DEFAULT: {
                listSQL = Collections.singletonList(SQLiteStatementsHelper.getAlterTableStringForColumnAdd(KnowledgeBaseEntityTable.getTableName(),
                        KnowledgeBaseEntityTable.COLUMN_IS_SAVE_BY_DEFAULT));
            }
            break;
            case UPDATE_TABLE_TICKETS_ADD_TYPE: {
                listSQL = Collections.singletonList(SQLiteStatementsHelper.getAlterTableStringForColumnAdd(TicketsTable.getTableName(),
                        TicketsTable.COLUMN_TICKET_TYPE));
            }
            break;
            case UPDATE_TABLE_TICKETS_ADD_IN_BRAINSTORM: {
                listSQL = Collections.singletonList(SQLiteStatementsHelper.getAlterTableStringForColumnAdd(TicketsTable.getTableName(),
                        TicketsTable.COLUMN_IS_IN_BRAINSTORM));
            }
            break;
            case UPDATE_TABLE_KNOWLEDGE_SNIPPET_COLUMNS_REMOVAL: {
                // The helper returns several statements for a rebuild, which is why this is
                // assigned directly as a list. The rebuild keeps the column set that
                // KnowledgeSnippetTable.getTableColumns() reports, so stored columns outside that
                // set do not survive.
                listSQL = SQLiteStatementsHelper.getRecreateTableStatement(KnowledgeSnippetTable.getTableName(), KnowledgeSnippetTable.getTableColumns());
            }
            break;
            case UPDATE_TABLE_TICKETS_DEVICE_TICKET_FLAG_ADDED: {
                listSQL = Collections.singletonList(SQLiteStatementsHelper.getAlterTableStringForColumnAdd(TicketsTable.getTableName(),
                        TicketsTable.COLUMN_IS_DEVICE_USER_TICKET));
            }
            break;
            case UPDATE_TABLE_KNOWLEDGE_BASE_ENTITY_EDITABLE_FLAG_ADDED: {
                listSQL = Collections.singletonList(SQLiteStatementsHelper.getAlterTableStringForColumnAdd(KnowledgeBaseEntityTable.getTableName(),
                        KnowledgeBaseEntityTable.COLUMN_IS_EDITABLE));
            }
            break;
            case CREATE_PROCEDURE_TABLES: {
                // Three independent CREATE TABLE statements, one each for the procedure actions,
                // steps and procedures tables, built from each table's column list.
                listSQL = Arrays.asList(SQLiteStatementsHelper.getCreateTableString(KnowledgeProcedureActionsTable.getTableName(), KnowledgeProcedureActionsTable.getTableColumns()),
                        SQLiteStatementsHelper.getCreateTableString(KnowledgeProcedureStepsTable.getTableName(), KnowledgeProcedureStepsTable.getTableColumns()),
                        SQLiteStatementsHelper.getCreateTableString(KnowledgeProceduresTable.getTableName(), KnowledgeProceduresTable.getTableColumns()));
            }
            break;
            case CREATE_TABLE_PROCEDURE_REFERENCES_COUNT: {
                listSQL = Collections.singletonList(SQLiteStatementsHelper.getCreateTableString(KnowledgeEntitiesProcedureReferencesTable.getTableName(), KnowledgeEntitiesProcedureReferencesTable.getTableColumns()));
            }
            break;
            case CREATE_TABLE_TICKET_TASKS: {
                listSQL = Collections.singletonList(SQLiteStatementsHelper.getCreateTableString(TicketTasksTable.getTableName(), TicketTasksTable.getTableColumns()));
            }
            break;
            case UPDATE_TABLE_TICKET_TASKS_COLUMN_ADDED: {
                // Adds COLUMN_TICKET_TASKS to the tickets table, not to the TicketTasksTable
                // created in step 30.
                listSQL = Collections.singletonList(SQLiteStatementsHelper.getAlterTableStringForColumnAdd(TicketsTable.getTableName(),
                        TicketsTable.COLUMN_TICKET_TASKS));
            }
            break;
            case CREATE_TABLE_TICKET_TASK_ACTIONS_MEDIA_DOWNLOADS: {
                listSQL = Collections.singletonList(SQLiteStatementsHelper.getCreateTableString(TicketTaskActionMediaDownloadsTable.getTableName(), TicketTaskActionMediaDownloadsTable.getTableColumns()));
            }
            break;
            case UPDATE_TABLE_KNOWLEDGE_BASE_ENTITY_ADD_VERIFIED_DURATION_PROCEDURE_COUNT: {
                // One step that touches three tables, giving five ALTER statements in all. It adds
                // three verification columns to the base entity table, a procedures count to the
                // folder table and a duration to the tickets table.
                listSQL = Arrays.asList(SQLiteStatementsHelper.getAlterTableStringForColumnAdd(KnowledgeBaseEntityTable.getTableName(),
                        KnowledgeBaseEntityTable.COLUMN_IS_VERIFIED),
                        SQLiteStatementsHelper.getAlterTableStringForColumnAdd(KnowledgeBaseEntityTable.getTableName(),
                                KnowledgeBaseEntityTable.COLUMN_VERIFIED_BY_ID),
                        SQLiteStatementsHelper.getAlterTableStringForColumnAdd(KnowledgeBaseEntityTable.getTableName(),
                                KnowledgeBaseEntityTable.COLUMN_VERIFIED_BY_NAME),
                        SQLiteStatementsHelper.getAlterTableStringForColumnAdd(KnowledgeFolderTable.getTableName(),
                                KnowledgeFolderTable.COLUMN_COUNT_PROCEDURES),
                        SQLiteStatementsHelper.getAlterTableStringForColumnAdd(TicketsTable.getTableName(),
                                TicketsTable.COLUMN_DURATION));
            }
            break;
            case UPDATE_TABLE_TICKETS_ADD_COLUMN_PROCEDURES_COUNT: {
                listSQL = Collections.singletonList(SQLiteStatementsHelper.getAlterTableStringForColumnAdd(TicketsTable.getTableName(),
                        TicketsTable.COLUMN_PROCEDURES_COUNT));
            }
            break;
            case UPDATE_TABLE_TICKETS_COLUMN_LAST_SYNC_TIME_REMOVE: {
                // Rebuilds the tickets table with an explicit column list instead of
                // TicketsTable.getTableColumns(). The list holds the columns that exist at this
                // step, that is everything from the earlier steps up to the procedures count,
                // without the last-sync-time column. Columns introduced by steps 36 and 37 and by
                // step 40 are added later by their own ALTER statements, so they must not appear
                // here. Keep this list fixed when new ticket columns are added.
                listSQL = SQLiteStatementsHelper.getRecreateTableStatement(TicketsTable.getTableName(),
                        new TableColumn[]{TicketsTable.COLUMN_ID,
                                TicketsTable.COLUMN_CREATOR,
                                TicketsTable.COLUMN_QB_DIALOG_ID,
                                TicketsTable.COLUMN_QB_EVENT_ROOM_DIALOG_ID,
                                TicketsTable.COLUMN_IS_PRIVATE_CHANNELS,
                                TicketsTable.COLUMN_FB_TICKET_ID,
                                TicketsTable.COLUMN_STATUS,
                                TicketsTable.COLUMN_LOADING_STATUS,
                                TicketsTable.COLUMN_CREATION_TIME,
                                TicketsTable.COLUMN_CLOSING_TIME,
                                TicketsTable.COLUMN_ASSIGNING_TIME,
                                TicketsTable.COLUMN_PARTICIPANTS_LIST,
                                TicketsTable.COLUMN_TOK_BOX_CREDENTIALS,
                                TicketsTable.COLUMN_MESSAGE_COUNT,
                                TicketsTable.COLUMN_SEEN_MESSAGE_COUNT,
                                TicketsTable.COLUMN_DIAGRAMS_COUNT,
                                TicketsTable.COLUMN_SEEN_DIAGRAMS_COUNT,
                                TicketsTable.COLUMN_LAST_MESSAGE_TIME,
                                TicketsTable.COLUMN_UNREAD_MESSAGES_COUNT,
                                TicketsTable.COLUMN_POSSIBLE_PARTICIPANTS_LIST,
                                TicketsTable.COLUMN_TICKET_TYPE,
                                TicketsTable.COLUMN_IS_IN_BRAINSTORM,
                                TicketsTable.COLUMN_IS_DEVICE_USER_TICKET,
                                TicketsTable.COLUMN_TICKET_TASKS,
                                TicketsTable.COLUMN_DURATION,
                                TicketsTable.COLUMN_PROCEDURES_COUNT});
            }
            break;
            case UPDATE_TABLE_TICKETS_DELETED_MESSAGES_ADDED: {
                listSQL = Collections.singletonList(SQLiteStatementsHelper.getAlterTableStringForColumnAdd(TicketsTable.getTableName(),
                        TicketsTable.COLUMN_DELETED_MESSAGES));
            }
            break;
            case UPDATE_TABLE_TICKETS_DELETED_MESSAGES_UPDATE_TIME_ADDED: {
                listSQL = Arrays.asList(SQLiteStatementsHelper.getAlterTableStringForColumnAdd(TicketsTable.getTableName(), TicketsTable.COLUMN_DELETED_MESSAGES_SERVER_UPDATE_TIME),
                        SQLiteStatementsHelper.getAlterTableStringForColumnAdd(TicketsTable.getTableName(), TicketsTable.COLUMN_DELETED_MESSAGES_LOCAL_UPDATE_TIME));
            }
            break;
            case UPDATE_TABLE_CHAT_MESSAGES_INDEX_COLUMN_ADDED: {
                listSQL = Collections.singletonList(SQLiteStatementsHelper.getAlterTableStringForColumnAdd(ChatMessagesTable.getTableName(),
                        ChatMessagesTable.COLUMN_MESSAGE_INDEX));
            }
            break;
            // No schema change: the empty list means no SQL runs for this version, and the
            // image-folder job is scheduled separately.
            case MIGRATION_OFFLINE_IMAGE_FILES_TO_SAME_FOLDER: {
                listSQL = Collections.emptyList();
                // new Handler() binds to the calling thread's Looper and throws if that thread has
                // none, so this case must be reached on a Looper thread. The posted task runs on
                // that thread after this method has returned.
                Handler handler = new Handler();
                // postDelayed takes milliseconds, so scheduleJob is invoked one second after this
                // call.
                int timeout = 1000;
                handler.postDelayed(UpdateKnowledgeImagesDirsJob::scheduleJob, timeout);
            }
            break;
            case UPDATE_TABLE_TICKETS_OFFLINE_CREATION_FLAG_ADDED: {
                listSQL = Collections.singletonList(SQLiteStatementsHelper.getAlterTableStringForColumnAdd(TicketsTable.getTableName(), TicketsTable.COLUMN_IS_OFFLINE_SYNC_REQUIRED));
            }
            break;
            case CREATE_ASSET_TABLE: {
                listSQL = Collections.singletonList(SQLiteStatementsHelper.getCreateTableString(KnowledgeAssetTable.getTableName(), KnowledgeAssetTable.getTableColumns()));
            }
            break;
            case UPDATE_TABLE_CHAT_MESSAGES_IS_COPY_COLUMN_ADDED: {
                listSQL = Collections.singletonList(SQLiteStatementsHelper.getAlterTableStringForColumnAdd(ChatMessagesTable.getTableName(), ChatMessagesTable.COLUMN_IS_COPY));
            }
            break;
            case UPDATE_TABLE_ASSETS_FOR_SPATIAL: {
                // Spans two tables: the image URL and scenes update time go on the asset table,
                // and the delta time goes on the base entity table.
                listSQL = Arrays.asList(SQLiteStatementsHelper.getAlterTableStringForColumnAdd(KnowledgeAssetTable.getTableName(), KnowledgeAssetTable.COLUMN_IMAGE_URL),
                        SQLiteStatementsHelper.getAlterTableStringForColumnAdd(KnowledgeAssetTable.getTableName(), KnowledgeAssetTable.COLUMN_SCENES_UPDATE_TIME),
                        SQLiteStatementsHelper.getAlterTableStringForColumnAdd(KnowledgeBaseEntityTable.getTableName(), KnowledgeBaseEntityTable.COLUMN_DELTA_TIME));
            }
            break;
            case CREATE_KNOWLEDGE_LINKING_TABLE: {
                listSQL = Collections.singletonList(SQLiteStatementsHelper.getCreateTableString(KnowledgeLinkingTable.getTableName(), KnowledgeLinkingTable.getTableColumns()));
            }
            break;
            case CREATE_KNOWLEDGE_SCENE_AND_NODES_TABLES: {
                // Here the scene and node tables give their name and columns through instances,
                // while later steps read the same table names through Companion and the generated
                // column getters.
                KnowledgeAssetArSceneTable sceneTable = new KnowledgeAssetArSceneTable();
                KnowledgeArSceneNodeTable nodeTable = new KnowledgeArSceneNodeTable();
                listSQL = Arrays.asList(SQLiteStatementsHelper.getCreateTableString(sceneTable.getTableName(), sceneTable.getTableColumns()),
                        SQLiteStatementsHelper.getCreateTableString(nodeTable.getTableName(), nodeTable.getTableColumns()));
            }
            break;
            case UPDATE_TABLE_ASSET_SCENES: {
                // Order matters: the mobile identifier column is added before the unique index on
                // it is created, because the index needs the column to exist. The nodes and
                // comments counts follow as plain ALTER statements.
                listSQL = Arrays.asList(SQLiteStatementsHelper.getAlterTableStringForColumnAdd(KnowledgeAssetArSceneTable.Companion.getTableName(), KnowledgeAssetArSceneTable.getCOLUMN_IMAGE_URL()),
                        SQLiteStatementsHelper.getAlterTableStringForColumnAdd(KnowledgeAssetArSceneTable.Companion.getTableName(), KnowledgeAssetArSceneTable.getCOLUMN_MOBILE_IDENTIFIER()),
                        SQLiteStatementsHelper.getCreateUniqueIndexString(KnowledgeAssetArSceneTable.Companion.getTableName(), KnowledgeAssetArSceneTable.getCOLUMN_MOBILE_IDENTIFIER()),
                        SQLiteStatementsHelper.getAlterTableStringForColumnAdd(KnowledgeAssetArSceneTable.Companion.getTableName(), KnowledgeAssetArSceneTable.getCOLUMN_NODES_COUNT()),
                        SQLiteStatementsHelper.getAlterTableStringForColumnAdd(KnowledgeAssetArSceneTable.Companion.getTableName(), KnowledgeAssetArSceneTable.getCOLUMN_COMMENTS_COUNT()));

            }
            break;
            case UPDATE_TABLE_BASE_KNOWLEDGE_ENTITY_SHARED_GROUPS_ORGANIZATIONS: {
                // Adds the shared-groups and shared-organizations columns to the base entity
                // table.
                listSQL = Arrays.asList(SQLiteStatementsHelper.getAlterTableStringForColumnAdd(KnowledgeBaseEntityTable.getTableName(), KnowledgeBaseEntityTable.COLUMN_GROUPS_SHARED),
                        SQLiteStatementsHelper.getAlterTableStringForColumnAdd(KnowledgeBaseEntityTable.getTableName(), KnowledgeBaseEntityTable.COLUMN_ORGANIZATIONS_SHARED));
            }
            break;
            case UPDATE_SPATIAL_NODES_TABLE: {
                // Adds the alert and comments-id columns to the scene node table.
                listSQL = Arrays.asList(SQLiteStatementsHelper.getAlterTableStringForColumnAdd(KnowledgeArSceneNodeTable.Companion.getTableName(), KnowledgeArSceneNodeTable.getCOLUMN_ALERT()),
                        SQLiteStatementsHelper.getAlterTableStringForColumnAdd(KnowledgeArSceneNodeTable.Companion.getTableName(), KnowledgeArSceneNodeTable.getCOLUMN_COMMENTS_ID()));

            }
            break;
            case UPDATE_ARSCENE_TABLE_MIGRATION: {
                // Adds the migration-needed column to the scene table.
                listSQL = Collections.singletonList(SQLiteStatementsHelper.getAlterTableStringForColumnAdd(KnowledgeAssetArSceneTable.Companion.getTableName(), KnowledgeAssetArSceneTable.getCOLUMN_MIGRATION_NEEDED()));
            }
            break;
            case CREATE_NODE_COMMENTS_TABLE: {
                listSQL = Collections.singletonList(SQLiteStatementsHelper.getCreateTableString(NodeCommentsDataTable.getTableName(), NodeCommentsDataTable.getTableColumns()));
            }
            break;
            case CREATE_SPATIAL_REALTIME_TAGS_TABLE: {
                listSQL = Collections.singletonList(SQLiteStatementsHelper.getCreateTableString(RealtimeTagsTable.getTableName(), RealtimeTagsTable.getTableColumns()));
            }
            break;
            case UPDATE_SPATIAL_NODES_TABLE_FOR_REALTIME: {
                // Adds the realtime-tags-ids column to the node table, which refers to the tags
                // table created in step 52.
                listSQL = Collections.singletonList(SQLiteStatementsHelper.getAlterTableStringForColumnAdd(KnowledgeArSceneNodeTable.Companion.getTableName(), KnowledgeArSceneNodeTable.getCOLUMN_REALTIME_TAGS_IDS()));
            }
            break;
            case UPDATE_SPATIAL_SCENE_TABLE_WITH_ALERT: {
                listSQL = Collections.singletonList(SQLiteStatementsHelper.getAlterTableStringForColumnAdd(KnowledgeAssetArSceneTable.Companion.getTableName(), KnowledgeAssetArSceneTable.getCOLUMN_ALERT()));
            }
            break;
            case UPDATE_BASE_KNOWLEDGE_TABLE_WITH_BODY_IS_URL: {
                listSQL = Collections.singletonList(SQLiteStatementsHelper.getAlterTableStringForColumnAdd(KnowledgeBaseEntityTable.getTableName(), KnowledgeBaseEntityTable.COLUMN_BODY_IS_URL));
            }
            break;
            case UPDATE_PROCEDURE_STEPS_TABLE_WITH_CONDITIONAL: {
                listSQL = Collections.singletonList(SQLiteStatementsHelper.getAlterTableStringForColumnAdd(KnowledgeProcedureStepsTable.getTableName(), KnowledgeProcedureStepsTable.COLUMN_CONDITIONAL));
            }
            break;
            case ADD_SIZE_COLUMN_FOLDER_SNIPPET_TABLES: {
                // One size column each on the folder and snippet tables.
                listSQL = Arrays.asList(SQLiteStatementsHelper.getAlterTableStringForColumnAdd(KnowledgeFolderTable.getTableName(), KnowledgeFolderTable.COLUMN_SIZE),
                        SQLiteStatementsHelper.getAlterTableStringForColumnAdd(KnowledgeSnippetTable.getTableName(), KnowledgeSnippetTable.COLUMN_SIZE));
            }
            break;
            case ADD_LOCATION_TIME_TAKEN_COLUMNS_IMAGE_VIDEO_AUDIO_TABLES: {
                // Six ALTER statements, a location and a time-taken column for each of the image,
                // audio and video tables.
                listSQL = Arrays.asList(SQLiteStatementsHelper.getAlterTableStringForColumnAdd(KnowledgeImageTable.getTableName(), KnowledgeImageTable.COLUMN_LOCATION),
                        SQLiteStatementsHelper.getAlterTableStringForColumnAdd(KnowledgeImageTable.getTableName(), KnowledgeImageTable.COLUMN_TIME_TAKEN),
                        SQLiteStatementsHelper.getAlterTableStringForColumnAdd(KnowledgeAudioTable.getTableName(), KnowledgeAudioTable.COLUMN_LOCATION),
                        SQLiteStatementsHelper.getAlterTableStringForColumnAdd(KnowledgeAudioTable.getTableName(), KnowledgeAudioTable.COLUMN_TIME_TAKEN),
                        SQLiteStatementsHelper.getAlterTableStringForColumnAdd(KnowledgeVideoTable.getTableName(), KnowledgeVideoTable.COLUMN_LOCATION),
                        SQLiteStatementsHelper.getAlterTableStringForColumnAdd(KnowledgeVideoTable.getTableName(), KnowledgeVideoTable.COLUMN_TIME_TAKEN));
            }
            break;
            // Any number without a case ends here, including 43 and anything below 21 or above 58.
            // The caller gets an exception rather than an empty list, so an unknown step is not
            // silently skipped.
            default:
                throw new IllegalArgumentException("Update DB version not found: " + dbVersionToUpdate);
        }

        return listSQL;
    }

    /**
     * Returns the highest step constant, 58. A new step needs a new constant, a matching case in
     * getSqlForDbUpdate and this return pointed at the new constant; otherwise the reported
     * version stays at the old step.
     */
    public int getCurrentDBVersion() {
        return ADD_LOCATION_TIME_TAKEN_COLUMNS_IMAGE_VIDEO_AUDIO_TABLES;
    }
}

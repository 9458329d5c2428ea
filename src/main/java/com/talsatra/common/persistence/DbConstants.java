/*
 * Holds the database name prefix and the table name strings, plus the current schema version
 * number taken from DbUpdateInfoHolder.
 */
package com.talsatra.common.persistence;

public class DbConstants {

    public static final String
            DB_PREFIX = "com.talsatra_",
            TICKETS_TABLE = "Tickets",
            TICKET_FIELDS_VALUES_TABLE = "TicketFieldsValuesTable",
            CHAT_MESSAGES_TABLE = "ChatMessages",
            IMAGE_CHAT_MESSAGES_REQUESTS_TABLE = "ImageChatMessagesRequests",
            TICKET_RECIPIENTS_TABLE = "TicketRecipients",
            COSMIC_SPACES_TABLE = "CosmicSpaces",
            COSMIC_SCENE_TABLE = "CosmicScene",
            TICKET_TASKS_TABLE = "TicketTasks",
            LOGIC_PROCEDURE_TABLE = "LogicProcedure",
            KNOWLEDGE_AUDIO_TABLE = "KnowledgeAudioTable",
            KNOWLEDGE_BASE_ENTITY_TABLE = "KnowledgeBaseEntity",
            KNOWLEDGE_DOCUMENT_TABLE = "KnowledgeDocumentTable",
            KNOWLEDGE_FOLDER_TABLE = "KnowledgeFolder",
            KNOWLEDGE_IMAGE_TABLE = "KnowledgeImageTable",
            KNOWLEDGE_SNIPPET_TABLE = "KnowledgeSnippetTable",
            KNOWLEDGE_VIDEO_TABLE = "KnowledgeVideoTable",
            KNOWLEDGE_PROCEDURES_TABLE = "KnowledgeProceduresTable",
            KNOWLEDGE_PROCEDURE_STEPS_TABLE = "KnowledgeProcedureStepsTable",
            KNOWLEDGE_PROCEDURE_ACTIONS_TABLE = "KnowledgeProcedureActionsTable",
            KNOWLEDGE_PROCEDURE_REFERENCES_TABLE = "KnowledgeProcedureReferencesTable",
            TICKET_TASK_ACTIONS_MEDIA_DOWNLOADS_TABLE = "TicketTaskActionsMediaDownloads",
            KNOWLEDGE_ASSET_TABLE = "KnowledgeAssetTable",
            KNOWLEDGE_ASSET_NODE_TABLE = "KnowledgeAssetNodeTable",
            KNOWLEDGE_ASSET_SCENE_TABLE = "KnowledgeAssetSceneTable",
            KNOWLEDGE_LINKING_TABLE = "KnowledgeLinkingTable",
            SPATIAL_NODE_COMMENTS_DATA = "NodeCommentsData",
            SPATIAL_REALTIME_TAGS_TABLE = "RealTimeTagsTable";

    /**
     * This is not a compile-time constant: it is read from DbUpdateInfoHolder when DbConstants is
     * first initialized, which is also when that singleton is first fetched. The helper's
     * onUpgrade runs only the version steps it lists, so raising this value does not by itself run
     * any new SQL.
     */
    public static final int DATABASE_VERSION = DbUpdateInfoHolder.getInstance().getCurrentDBVersion();
}

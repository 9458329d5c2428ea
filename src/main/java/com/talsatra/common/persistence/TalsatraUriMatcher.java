/*
 * Maps content URIs under a single authority to integer codes and answers two questions about
 * them: which table a directory URI names and which MIME type any registered URI has. The
 * authority is read once, at class initialisation, from an optional app class via reflection, and
 * the public table URIs are built from it in declaration order. getInstance lazily creates one
 * shared matcher whose constructor registers every table twice, as a directory path and as a
 * numeric-id item path. getTableName and getType then switch on the code that match returns, so
 * each path string must be spelled the same in initUris and in both switches.
 */
package com.talsatra.common.persistence;

import android.content.UriMatcher;
import android.net.Uri;

import com.talsatra.common.persistence.cosmic.tables.CosmicSceneTable;
import com.talsatra.common.persistence.cosmic.tables.CosmicSpacesTable;
import com.talsatra.common.persistence.knowledge.KnowledgeLinkingTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeArSceneNodeTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeAssetArSceneTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeAssetTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeAudioTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeBaseEntityTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeDocumentTable;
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
import com.talsatra.common.persistence.logic.tables.LogicProcedureTable;
import com.talsatra.common.persistence.tables.ChatMessagesTable;
import com.talsatra.common.persistence.tables.ImageChatMessagesRequestsTable;
import com.talsatra.common.persistence.tables.TicketFieldsValuesTable;
import com.talsatra.common.persistence.tables.TicketRecipientsTable;
import com.talsatra.common.persistence.tables.TicketsTable;
import com.talsatra.common.persistence.tables.ticket_task.TicketTaskActionMediaDownloadsTable;
import com.talsatra.common.persistence.tables.ticket_task.TicketTasksTable;

/**
 * UriMatcher that resolves uri's for specific uri codes.
 */
public class TalsatraUriMatcher extends UriMatcher {
    /**
     * Each table uses a pair of codes, one for the whole table (directory) and one for a single
     * row (item); every value must be unique across the class, because match returns only the code
     * and the switches below branch on it alone.
     */
    private static final int Tickets = 1;
    private static final int TicketsId = 2;
    private static final int URI_CODE_TICKET_FIELDS_VALUES = 29;
    private static final int URI_CODE_TICKET_FIELDS_VALUES_ID = 30;
    private static final int ChatMessages = 3;
    private static final int ChatMessagesId = 4;
    private static final int ImageChatMessagesRequests = 5;
    private static final int ImageChatMessagesRequestsId = 6;
    private static final int TicketRecipients = 7;
    private static final int TicketRecipientsId = 8;

    /**
     * The numbers carry no meaning beyond uniqueness; for example, the ticket field values pair is
     * 29/30 even though it is declared next to 1 and 2.
     */
    private static final int CosmicSpaces = 9;
    private static final int CosmicSpacesId = 10;
    private static final int CosmicScenes = 11;
    private static final int CosmicSceneId = 12;

    private static final int LogicProcedures = 13;
    private static final int LogicProcedureId = 14;

    private static final int KnowledgeBaseEntities = 15;
    private static final int KnowledgeBaseEntityId = 16;

    private static final int KnowledgeFolders = 17;
    private static final int KnowledgeFolderId = 18;

    private static final int KnowledgeAudio = 19;
    private static final int KnowledgeAudioId = 20;
    private static final int KnowledgeDocuments = 21;
    private static final int KnowledgeDocumentId = 22;
    private static final int KnowledgeImages = 23;
    private static final int KnowledgeImageId = 24;
    private static final int KnowledgeSnippets = 25;
    private static final int KnowledgeSnippetId = 26;
    private static final int KnowledgeVideos = 27;
    private static final int KnowledgeVideoId = 28;

    /**
     * These procedure codes are declared out of numeric order (35/36 before 31 to 34); only their
     * distinctness matters to the switches.
     */
    private static final int KnowledgeProcedures = 35;
    private static final int KnowledgeProceduresId = 36;
    private static final int KnowledgeProcedureSteps = 31;
    private static final int KnowledgeProcedureStepsId = 32;
    private static final int KnowledgeProcedureActions = 33;
    private static final int KnowledgeProcedureActionsId = 34;
    private static final int KnowledgeProceduresReferences = 37;
    private static final int KnowledgeProceduresReferencesId = 38;

    private static final int TicketTasks = 39;
    private static final int TicketTasksId = 40;

    private static final int TicketTaskActionMediaDownloads = 41;
    private static final int TicketTaskActionMediaDownloadsId = 42;

    private static final int KnowledgeAssets = 43;
    /**
     * "final static" is the same modifier set as "static final"; the value is used like any other
     * code.
     */
    private final static int KnowledgeAssetId = 44;
    private static final int KnowledgeLinking = 45;
    private final static int KnowledgeLinkingId = 46;

    private static final int KnowledgeAssetNodes = 47;
    private static final int KnowledgeAssetNodeId = 48;
    private static final int KnowledgeAssetScenes = 49;
    private static final int KnowledgeAssetSceneId = 50;
    private static final int NodeComments = 51;
    private static final int NodeCommentsId = 52;

    /**
     * Highest pair in use; a new table needs an unused pair, for example 55 and 56, plus a
     * registration in initUris and cases in getTableName and getType.
     */
    private static final int RealtimeTags = 53;
    private static final int RealtimeTagsId = 54;
    /**
     * Provided with the update query the possibility to update a row that has a specific constraint. The column of the
     * constraint and the constraint values should also be provided to the uri
     */
    public static final String URI_UPDATE_CONSTRAINT = "update_constraint";
    /**
     * Provided with the update query the possibility to update rows with a simple statement.
     */
    public static final String URI_UPDATE_QUERY = "update";

    /**
     * MIME type prefixes that getType concatenates with the path name, for example
     * VND_ANDROID_CURSOR_DIR + "Tickets" gives "vnd.android.cursor.dir/Tickets".
     */
    protected static final String VND_ANDROID_CURSOR_DIR = "vnd.android.cursor.dir/";
    protected static final String VND_ANDROID_CURSOR_ITEM = "vnd.android.cursor.item/";
    public static final String CONTENT_AUTHORITY = initAuthority();

    public static final String CONTENT_URI = "content://" + CONTENT_AUTHORITY;
    /**
     * Built from each table class's own getTableName result, not from the string literals that
     * initUris registers; a URI built here is only matched if that name equals the registered
     * path.
     */
    public static final Uri URI_TICKETS_TABLE = getTableUri(TicketsTable.getTableName());
    public static final Uri URI_TICKET_FIELDS_VALUES_TABLE = getTableUri(TicketFieldsValuesTable.getTableName());
    public static final Uri URI_CHAT_MESSAGES_TABLE = getTableUri(ChatMessagesTable.getTableName());
    public static final Uri URI_IMAGE_CHAT_MESSAGES_REQUESTS_TABLE = getTableUri(ImageChatMessagesRequestsTable.getTableName());
    public static final Uri URI_TICKET_RECIPIENTS_TABLE = getTableUri(TicketRecipientsTable.getTableName());

    public static final Uri URI_SPACES_TABLE = getTableUri(CosmicSpacesTable.getTableName());
    public static final Uri URI_SCENE_TABLE = getTableUri(CosmicSceneTable.getTableName());

    public static final Uri URI_PROCEDURE_TABLE = getTableUri(LogicProcedureTable.getTableName());
    public static final Uri URI_KNOWLEDGE_BASE_ENTITY_TABLE = getTableUri(KnowledgeBaseEntityTable.getTableName());
    public static final Uri URI_KNOWLEDGE_FOLDER_TABLE = getTableUri(KnowledgeFolderTable.getTableName());

    public static final Uri URI_TICKET_TASKS_TABLE = getTableUri(TicketTasksTable.getTableName());
    public static final Uri URI_TICKET_TASK_ACTION_MEDIA_DOWNLOADS = getTableUri(TicketTaskActionMediaDownloadsTable.getTableName());
    public static final Uri URI_KNOWLEDGE_AUDIO_TABLE = getTableUri(KnowledgeAudioTable.getTableName());
    public static final Uri URI_KNOWLEDGE_DOCUMENT_TABLE = getTableUri(KnowledgeDocumentTable.getTableName());
    public static final Uri URI_KNOWLEDGE_IMAGE_TABLE = getTableUri(KnowledgeImageTable.getTableName());
    public static final Uri URI_KNOWLEDGE_SNIPPET_TABLE = getTableUri(KnowledgeSnippetTable.getTableName());
    public static final Uri URI_KNOWLEDGE_VIDEO_TABLE = getTableUri(KnowledgeVideoTable.getTableName());
    public static final Uri URI_KNOWLEDGE_PROCEDURES_TABLE = getTableUri(KnowledgeProceduresTable.getTableName());
    public static final Uri URI_KNOWLEDGE_PROCEDURE_STEPS_TABLE = getTableUri(KnowledgeProcedureStepsTable.getTableName());
    public static final Uri URI_KNOWLEDGE_PROCEDURE_ACTIONS_TABLE = getTableUri(KnowledgeProcedureActionsTable.getTableName());
    public static final Uri URI_KNOWLEDGE_PROCEDURE_REFERENCES_TABLE = getTableUri(KnowledgeEntitiesProcedureReferencesTable.getTableName());
    public static final Uri URI_KNOWLEDGE_ASSET_TABLE = getTableUri(KnowledgeAssetTable.getTableName());
    public static final Uri URI_KNOWLEDGE_LINKING_TABLE = getTableUri(KnowledgeLinkingTable.getTableName());

    /**
     * These tables expose getTableName through a Kotlin companion object, hence the Companion
     * accessor.
     */
    public static final Uri URI_KNOWLEDGE_ASSET_NODE_TABLE = getTableUri(KnowledgeArSceneNodeTable.Companion.getTableName());
    public static final Uri URI_KNOWLEDGE_ASSET_SCENE_TABLE = getTableUri(KnowledgeAssetArSceneTable.Companion.getTableName());

    public static final Uri URI_SPATIAL_NODE_COMMENTS_DATA = getTableUri(NodeCommentsDataTable.getTableName());

    public static final Uri URI_SPATIAL_REALTIME_TAGS_TABLE = getTableUri(RealtimeTagsTable.getTableName());
    /**
     * Singleton Tables UriMatcher instance
     */
    private static TalsatraUriMatcher msInstance;

    /**
     * Get the Tables UriMatcher instance.
     */
    public static TalsatraUriMatcher getInstance() {
        // Created on first call with NO_MATCH as the root code, so any URI that fits no registered
        // path makes match return NO_MATCH and reach the default branches, which throw.
        if (msInstance == null) {
            msInstance = new TalsatraUriMatcher(NO_MATCH);
        }
        return msInstance;
    }

    protected static Uri getTableUri(String tableName) {
        return Uri.parse(String.format("%s/%s", CONTENT_URI, tableName));
    }

    /**
     * The code is passed to UriMatcher as the result for the root node, and initUris runs before
     * any subclass constructor body, so an overriding initUris cannot rely on subclass fields yet.
     */
    protected TalsatraUriMatcher(int code) {
        super(code);
        initUris();
    }

    /**
     * Every literal here is the URI path segment and must match, character for character, the
     * string returned for the same codes in getTableName and getType; a mismatch leaves a table
     * either unmatchable or resolving to the wrong name.
     */
    protected void initUris() {
        addTableUri("Tickets", Tickets, TicketsId);

        addTableUri("TicketFieldsValuesTable", URI_CODE_TICKET_FIELDS_VALUES, URI_CODE_TICKET_FIELDS_VALUES_ID);

        addTableUri("ChatMessages", ChatMessages, ChatMessagesId);

        addTableUri("ImageChatMessagesRequests",
                ImageChatMessagesRequests, ImageChatMessagesRequestsId);

        addTableUri("TicketRecipients", TicketRecipients,
                TicketRecipientsId);

        addTableUri("CosmicSpaces", CosmicSpaces, CosmicSpacesId);
        addTableUri("CosmicScene", CosmicScenes, CosmicSceneId);

        addTableUri("LogicProcedure", LogicProcedures, LogicProcedureId);
        addTableUri("KnowledgeBaseEntity", KnowledgeBaseEntities, KnowledgeBaseEntityId);
        addTableUri("KnowledgeFolder", KnowledgeFolders, KnowledgeFolderId);

        addTableUri("KnowledgeAudioTable", KnowledgeAudio, KnowledgeAudioId);
        addTableUri("KnowledgeDocumentTable", KnowledgeDocuments, KnowledgeDocumentId);
        addTableUri("KnowledgeImageTable", KnowledgeImages, KnowledgeImageId);
        addTableUri("KnowledgeSnippetTable", KnowledgeSnippets, KnowledgeSnippetId);
        addTableUri("KnowledgeVideoTable", KnowledgeVideos, KnowledgeVideoId);

        addTableUri("KnowledgeProceduresTable", KnowledgeProcedures, KnowledgeProceduresId);
        addTableUri("KnowledgeProcedureStepsTable", KnowledgeProcedureSteps, KnowledgeProcedureStepsId);
        addTableUri("KnowledgeProcedureActionsTable", KnowledgeProcedureActions, KnowledgeProcedureActionsId);
        addTableUri("KnowledgeProcedureReferencesTable", KnowledgeProceduresReferences, KnowledgeProceduresReferencesId);

        addTableUri("TicketTasks", TicketTasks, TicketTasksId);

        addTableUri("TicketTaskActionsMediaDownloads", TicketTaskActionMediaDownloads, TicketTaskActionMediaDownloadsId);

        addTableUri("KnowledgeAssetTable", KnowledgeAssets, KnowledgeAssetId);

        addTableUri("KnowledgeLinkingTable", KnowledgeLinking, KnowledgeLinkingId);

        addTableUri("KnowledgeAssetNodeTable", KnowledgeAssetNodes, KnowledgeAssetNodeId);

        addTableUri("KnowledgeAssetSceneTable", KnowledgeAssetScenes, KnowledgeAssetSceneId);

        addTableUri("NodeCommentsData", NodeComments, NodeCommentsId);

        addTableUri("RealTimeTagsTable", RealtimeTags, RealtimeTagsId);
    }

    /**
     * Registers two patterns under CONTENT_AUTHORITY; a URI with any other authority gets NO_MATCH
     * from match.
     */
    protected void addTableUri(String tableName, int codeDir, int codeItem) {
        String authority = CONTENT_AUTHORITY;
        addURI(authority, tableName, codeDir);
        // "#" in a UriMatcher pattern accepts only a numeric segment, so "Tickets/5" yields the
        // item code while "Tickets/abc" yields NO_MATCH.
        addURI(authority, tableName + "/#", codeItem);
    }

    /**
     * Resolves the table name of a table (directory) uri; item uris are not supported.
     */
    public String getTableName(Uri uri) {
        // Only directory codes have cases; an item URI such as one ending in "/Tickets/5" returns
        // TicketsId, finds no case and throws, as does NO_MATCH.
        int match = match(uri);
        switch (match) {

            case Tickets:
                return "Tickets";

            case URI_CODE_TICKET_FIELDS_VALUES:
                return "TicketFieldsValuesTable";

            case ChatMessages:
                return "ChatMessages";

            case ImageChatMessagesRequests:
                return "ImageChatMessagesRequests";

            case TicketRecipients:
                return "TicketRecipients";

            case CosmicSpaces:
                return "CosmicSpaces";
            case CosmicScenes:
                // The directory code is named in the plural but the registered path and the
                // returned name are singular; the string must follow initUris, not the constant
                // name.
                return "CosmicScene";

            case LogicProcedures:
                return "LogicProcedure";

            case KnowledgeBaseEntities:
                return "KnowledgeBaseEntity";

            case KnowledgeFolders:
                return "KnowledgeFolder";

            case KnowledgeAudio:
                return "KnowledgeAudioTable";
            case KnowledgeDocuments:
                return "KnowledgeDocumentTable";
            case KnowledgeImages:
                return "KnowledgeImageTable";
            case KnowledgeSnippets:
                return "KnowledgeSnippetTable";
            case KnowledgeVideos:
                return "KnowledgeVideoTable";

            case KnowledgeProcedures:
                return "KnowledgeProceduresTable";
            case KnowledgeProcedureSteps:
                return "KnowledgeProcedureStepsTable";
            case KnowledgeProcedureActions:
                return "KnowledgeProcedureActionsTable";


            case KnowledgeProceduresReferences:
                return "KnowledgeProcedureReferencesTable";

            case TicketTasks:
                return "TicketTasks";

            case TicketTaskActionMediaDownloads:
                // Returns "Actions" in the plural to match the path registered in initUris, not
                // the singular form of the constant name.
                return "TicketTaskActionsMediaDownloads";

            case KnowledgeAssets:
                return "KnowledgeAssetTable";

            case KnowledgeLinking:
                return "KnowledgeLinkingTable";

            case KnowledgeAssetNodes:
                return "KnowledgeAssetNodeTable";

            case KnowledgeAssetScenes:
                return "KnowledgeAssetSceneTable";

            case NodeComments:
                return "NodeCommentsData";

            case RealtimeTags:
                // Capital T in "RealTime" follows the path string registered in initUris, not the
                // casing of the constant name.
                return "RealTimeTagsTable";


            // Reached for item codes and for NO_MATCH alike, so callers cannot use this method on
            // row URIs.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Handles both codes of every pair: directory codes get the "dir" prefix, item codes the
     * "item" prefix, each followed by the same path name, for example TicketsId gives
     * "vnd.android.cursor.item/Tickets".
     */
    public String getType(Uri uri) {
        int match = match(uri);
        switch (match) {

            case Tickets:
                return VND_ANDROID_CURSOR_DIR + "Tickets";
            case TicketsId:
                return VND_ANDROID_CURSOR_ITEM + "Tickets";

            case URI_CODE_TICKET_FIELDS_VALUES:
                return VND_ANDROID_CURSOR_DIR + "TicketFieldsValuesTable";
            case URI_CODE_TICKET_FIELDS_VALUES_ID:
                return VND_ANDROID_CURSOR_ITEM + "TicketFieldsValuesTable";

            case ChatMessages:
                return VND_ANDROID_CURSOR_DIR + "ChatMessages";
            case ChatMessagesId:
                return VND_ANDROID_CURSOR_ITEM + "ChatMessages";
            case ImageChatMessagesRequests:
                return VND_ANDROID_CURSOR_DIR + "ImageChatMessagesRequests";
            case ImageChatMessagesRequestsId:
                return VND_ANDROID_CURSOR_ITEM + "ImageChatMessagesRequests";
            case TicketRecipients:
                return VND_ANDROID_CURSOR_DIR + "TicketRecipients";
            case TicketRecipientsId:
                return VND_ANDROID_CURSOR_ITEM + "TicketRecipients";

            case CosmicSpaces:
                return VND_ANDROID_CURSOR_DIR + "CosmicSpaces";
            case CosmicSpacesId:
                return VND_ANDROID_CURSOR_ITEM + "CosmicSpaces";

            case CosmicScenes:
                return VND_ANDROID_CURSOR_DIR + "CosmicScene";
            case CosmicSceneId:
                return VND_ANDROID_CURSOR_ITEM + "CosmicScene";

            case LogicProcedures:
                return VND_ANDROID_CURSOR_DIR + "LogicProcedure";
            case LogicProcedureId:
                return VND_ANDROID_CURSOR_ITEM + "LogicProcedure";

            case KnowledgeBaseEntities:
                return VND_ANDROID_CURSOR_DIR + "KnowledgeBaseEntity";
            case KnowledgeBaseEntityId:
                return VND_ANDROID_CURSOR_ITEM + "KnowledgeBaseEntity";

            case KnowledgeFolders:
                return VND_ANDROID_CURSOR_DIR + "KnowledgeFolder";
            case KnowledgeFolderId:
                return VND_ANDROID_CURSOR_ITEM + "KnowledgeFolder";

            case KnowledgeAudio:
                return VND_ANDROID_CURSOR_DIR + "KnowledgeAudioTable";
            case KnowledgeAudioId:
                return VND_ANDROID_CURSOR_ITEM + "KnowledgeAudioTable";
            case KnowledgeDocuments:
                return VND_ANDROID_CURSOR_DIR + "KnowledgeDocumentTable";
            case KnowledgeDocumentId:
                return VND_ANDROID_CURSOR_ITEM + "KnowledgeDocumentTable";
            case KnowledgeImages:
                return VND_ANDROID_CURSOR_DIR + "KnowledgeImageTable";
            case KnowledgeImageId:
                return VND_ANDROID_CURSOR_ITEM + "KnowledgeImageTable";
            case KnowledgeSnippets:
                return VND_ANDROID_CURSOR_DIR + "KnowledgeSnippetTable";
            case KnowledgeSnippetId:
                return VND_ANDROID_CURSOR_ITEM + "KnowledgeSnippetTable";
            case KnowledgeVideos:
                return VND_ANDROID_CURSOR_DIR + "KnowledgeVideoTable";
            case KnowledgeVideoId:
                return VND_ANDROID_CURSOR_ITEM + "KnowledgeVideoTable";

            case KnowledgeProcedures:
                return VND_ANDROID_CURSOR_DIR + "KnowledgeProceduresTable";
            case KnowledgeProceduresId:
                return VND_ANDROID_CURSOR_ITEM + "KnowledgeProceduresTable";
            case KnowledgeProcedureSteps:
                return VND_ANDROID_CURSOR_DIR + "KnowledgeProcedureStepsTable";
            case KnowledgeProcedureStepsId:
                return VND_ANDROID_CURSOR_ITEM + "KnowledgeProcedureStepsTable";
            case KnowledgeProcedureActions:
                return VND_ANDROID_CURSOR_DIR + "KnowledgeProcedureActionsTable";
            case KnowledgeProcedureActionsId:
                return VND_ANDROID_CURSOR_ITEM + "KnowledgeProcedureActionsTable";

            case KnowledgeProceduresReferences:
                return VND_ANDROID_CURSOR_DIR + "KnowledgeProcedureReferencesTable";
            case KnowledgeProceduresReferencesId:
                return VND_ANDROID_CURSOR_ITEM + "KnowledgeProcedureReferencesTable";

            case TicketTasks:
                return VND_ANDROID_CURSOR_DIR + "TicketTasks";
            case TicketTasksId:
                return VND_ANDROID_CURSOR_ITEM + "TicketTasks";

            // Uses the plural "Actions" path name, the same string that initUris registers for
            // this pair.
            case TicketTaskActionMediaDownloads:
                return VND_ANDROID_CURSOR_DIR + "TicketTaskActionsMediaDownloads";

            case TicketTaskActionMediaDownloadsId:
                return VND_ANDROID_CURSOR_ITEM + "TicketTaskActionsMediaDownloads";


            case KnowledgeAssets:
                return VND_ANDROID_CURSOR_DIR + "KnowledgeAssetTable";
            case KnowledgeAssetId:
                return VND_ANDROID_CURSOR_ITEM + "KnowledgeAssetTable";

            case KnowledgeLinking:
                return VND_ANDROID_CURSOR_DIR + "KnowledgeLinkingTable";
            case KnowledgeLinkingId:
                return VND_ANDROID_CURSOR_ITEM + "KnowledgeLinkingTable";

            case KnowledgeAssetNodes:
                return VND_ANDROID_CURSOR_DIR + "KnowledgeAssetNodeTable";

            case KnowledgeAssetNodeId:
                return VND_ANDROID_CURSOR_ITEM + "KnowledgeAssetNodeTable";

            case KnowledgeAssetScenes:
                return VND_ANDROID_CURSOR_DIR + "KnowledgeAssetSceneTable";

            case KnowledgeAssetSceneId:
                return VND_ANDROID_CURSOR_ITEM + "KnowledgeAssetSceneTable";

            case NodeComments:
                return VND_ANDROID_CURSOR_DIR + "NodeCommentsData";

            case NodeCommentsId:
                return VND_ANDROID_CURSOR_ITEM + "NodeCommentsData";

            case RealtimeTags:
                return VND_ANDROID_CURSOR_DIR + "RealTimeTagsTable";

            case RealtimeTagsId:
                return VND_ANDROID_CURSOR_ITEM + "RealTimeTagsTable";

            // Reached only by NO_MATCH, since every registered code, directory and item, has a
            // case above.
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

    }

    /**
     * Reads the authority from the app's AuthorityProvider class if present, otherwise uses the default one.
     */
    private static String initAuthority() {
        // Authority used whenever the app defines no AuthorityProvider class or that class has no
        // CONTENT_AUTHORITY field.
        final String DEFAULT_AUTHORITY = "com.talsatra.common.persistence.fieldbitcontentprovider";
        String authority;
        // The lookup uses this class's own loader, so the app class is only found if that loader
        // can see it.
        ClassLoader cl = TalsatraUriMatcher.class.getClassLoader();
        try {
            Class<?> authProvider = cl.loadClass("com.talsatra.persistance.AuthorityProvider");
            // The field is read as a static field, hence the null receiver, and converted with
            // toString so its declared type does not need to be String.
            authority = authProvider.getDeclaredField("CONTENT_AUTHORITY").get(null).toString();
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
            // Any of the caught reflection failures falls back to the default, so class
            // initialisation still completes and every table URI is built on the default
            // authority.
            authority = DEFAULT_AUTHORITY;
        }
        return authority;
    }

}

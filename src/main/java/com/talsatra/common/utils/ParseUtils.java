/*
 * Builds and caches Gson parsers: a plain one, one for ticket tasks and one for custom fields,
 * each created once when the class loads and handed out by getters. The ticket-task and field
 * parsers both register the polymorphic field factory, which reads a JSON "type" label to pick the
 * concrete field class. The ticket-task parser also adds the ticket task action factory. A second
 * factory, for knowledge entities, is built on demand and is not part of any cached parser.
 */
package com.talsatra.common.utils;

import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeArSceneNode;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAsset;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAssetArScene;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAudio;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeBaseEntity;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeDatapulse;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeDocument;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeFolder;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeImage;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeProcedure;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeProcedureAction;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeProcedureStep;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeSnippet;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeText;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeVideo;
import com.talsatra.common.gson.RuntimeTypeAdapterFactory;
import com.talsatra.common.gson.ticket_tasks.TicketTaskActionTypeAdapterFactory;
import com.talsatra.common.model.BaseField;
import com.talsatra.common.model.LightAssetField;
import com.talsatra.common.model.LightCheckField;
import com.talsatra.common.model.LightListField;
import com.talsatra.common.model.LightTextField;
import com.talsatra.common.model.LightUrgentCheckField;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Final with a private constructor, so it is used only through its static members.
 */
public final class ParseUtils {

    public static final String TAG = ParseUtils.class.getSimpleName();

    private static final Gson GSON = new Gson();
    /**
     * Initialized in declaration order after GSON. The builder methods read no other static
     * fields, so the order among these three doesn't matter.
     */
    private static final Gson DB_TICKET_TASKS_GSON = getDbTicketTasksGson();
    private static final Gson BASE_FIELDS_GSON = getBaseFieldsEntitiesGson();


    private ParseUtils() {

    }

    public static Gson getParser() {
        return GSON;
    }

    public static Gson getTicketTasksParser() {
        return DB_TICKET_TASKS_GSON;
    }

    public static Gson getBaseFieldsParser() {
        return BASE_FIELDS_GSON;
    }

    private static Gson getDbTicketTasksGson() {
        final GsonBuilder gsonBuilder = new GsonBuilder();
        // With both factories registered, this parser resolves ticket task action types as well as
        // BaseField subtypes.
        gsonBuilder.registerTypeAdapterFactory(TicketTaskActionTypeAdapterFactory.getInstance());
        gsonBuilder.registerTypeAdapterFactory(getCustomFieldsFactory());
        return gsonBuilder.create();
    }

    private static Gson getBaseFieldsEntitiesGson() {
        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapterFactory(getCustomFieldsFactory());
        return gsonBuilder.create();
    }

    /**
     * Returns a new factory on each call. Deserializing a BaseField reads the JSON "type" label,
     * so {"type":"TEXT"} yields a LightTextField and {"type":"URGENT"} a LightUrgentCheckField.
     * Each label maps to exactly one subclass.
     */
    public static RuntimeTypeAdapterFactory<BaseField> getCustomFieldsFactory() {
        return RuntimeTypeAdapterFactory.of(BaseField.class, "type")
                .registerSubtype(LightCheckField.class, "BOOLEAN")
                .registerSubtype(LightUrgentCheckField.class, "URGENT")
                .registerSubtype(LightTextField.class, "TEXT")
                .registerSubtype(LightListField.class, "LIST")
                .registerSubtype(LightAssetField.class, "ASSET");
    }

    public static RuntimeTypeAdapterFactory<KnowledgeBaseEntity> getKnowledgeEntityFactory() {
        // Uses the same label scheme under its own base class, so labels such as "TEXT" and
        // "ASSET" that also appear among the field labels don't clash. With this factory,
        // {"type":"SPATIAL_NODE"} yields a KnowledgeArSceneNode. A new instance is built on each
        // call.
        return RuntimeTypeAdapterFactory.of(KnowledgeBaseEntity.class, "type")
                .registerSubtype(KnowledgeFolder.class, "FOLDER")
                .registerSubtype(KnowledgeVideo.class, "VIDEO")
                .registerSubtype(KnowledgeSnippet.class, "SNIPPET")
                .registerSubtype(KnowledgeDocument.class, "DOCUMENT")
                .registerSubtype(KnowledgeDatapulse.class, "DATAPULSE")
                .registerSubtype(KnowledgeAudio.class, "AUDIO")
                .registerSubtype(KnowledgeText.class, "TEXT")
                .registerSubtype(KnowledgeImage.class, "IMAGE")
                .registerSubtype(KnowledgeProcedureAction.class, "PROCEDURE_ACTION")
                .registerSubtype(KnowledgeProcedureStep.class, "PROCEDURE_STEP")
                .registerSubtype(KnowledgeProcedure.class, "PROCEDURE")
                .registerSubtype(KnowledgeAsset.class, "ASSET")
                .registerSubtype(KnowledgeAssetArScene.class, "SPATIAL_SCENE")
                .registerSubtype(KnowledgeArSceneNode.class, "SPATIAL_NODE");
    }
}

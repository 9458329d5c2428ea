/*
 * Lets Gson pick a concrete class for knowledge entities and ticket task items from their JSON, on
 * top of the generic runtime-type factory keyed on the "type" field. Knowledge kinds and the
 * procedure action and step kinds are registered with the base class. The concrete action kinds
 * are kept in a separate label map keyed by the "actionType" field. After initSubTypeAdapters
 * fills the delegate maps, reading checks "actionType" first and falls back to the base lookup by
 * "type" when it is absent. Writing looks up the delegate by the value's runtime class.
 */
package com.talsatra.common.gson.ticket_tasks;

import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAudioEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeDocumentEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeFolderEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeImageEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeSnippetEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeTextDb;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeVideoEntityDB;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTaskStep;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.BranchingTaskAction;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.CheckBoxTaskAction;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.RecordAudioTaskAction;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.RecordVideoTaskAction;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.ScanBarcodeTaskAction;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.SelectOptionTaskAction;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.SignatureTaskAction;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.TakeImageTaskAction;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.TextInputTaskAction;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.TicketTaskAction;
import com.talsatra.common.gson.RuntimeTypeAdapterFactory;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.util.LinkedHashMap;
import java.util.Map;

public class TicketTaskActionTypeAdapterFactory extends RuntimeTypeAdapterFactory<KnowledgeBaseEntityDB> {

    /**
     * Action label to class, filled only by addActionType in the constructor; initSubTypeAdapters
     * walks it to build the delegates.
     */
    private final Map<String, Class<?>> mLabelToSubtype = new LinkedHashMap<String, Class<?>>();
    /**
     * Action label to Gson delegate adapter, used when reading; empty until initSubTypeAdapters
     * runs, and a repeated label overwrites the earlier entry.
     */
    private final Map<String, TypeAdapter<?>> mLabelToDelegate = new LinkedHashMap<String, TypeAdapter<?>>();
    /**
     * Action class to the same delegate, used when writing; filled in the same loop as the label
     * map, so both hold the same adapters.
     */
    private final Map<Class<?>, TypeAdapter<?>> mSubtypeToDelegate = new LinkedHashMap<Class<?>, TypeAdapter<?>>();

    /**
     * Private, so instances come only from getInstance; "type" names the JSON field the base
     * factory reads for the subtypes registered here.
     */
    private TicketTaskActionTypeAdapterFactory() {

        super(KnowledgeBaseEntityDB.class, "type");

        registerSubtype(KnowledgeFolderEntityDB.class, "FOLDER");
        registerSubtype(KnowledgeVideoEntityDB.class, "VIDEO");
        registerSubtype(KnowledgeSnippetEntityDB.class, "SNIPPET");
        registerSubtype(KnowledgeDocumentEntityDB.class, "DOCUMENT");
        registerSubtype(KnowledgeAudioEntityDB.class, "AUDIO");
        registerSubtype(KnowledgeTextDb.class, "TEXT");
        registerSubtype(KnowledgeImageEntityDB.class, "IMAGE");
        registerSubtype(KnowledgeProcedureEntityDB.class, "PROCEDURE");

        registerSubtype(TicketTaskAction.class, "PROCEDURE_ACTION");
        registerSubtype(TicketTaskStep.class, "PROCEDURE_STEP");

        // These labels are matched against the "actionType" field rather than "type" and are not
        // passed to registerSubtype, so the base factory never sees them.
        addActionType(TakeImageTaskAction.class, "TAKE_IMAGE");
        addActionType(RecordVideoTaskAction.class, "RECORD_VIDEO");
        addActionType(ScanBarcodeTaskAction.class, "SCAN_BARCODE");
        addActionType(TextInputTaskAction.class, "TEXT_INPUT");
        addActionType(SignatureTaskAction.class, "SIGNATURE");
        addActionType(CheckBoxTaskAction.class, "CHECKBOX");
        addActionType(SelectOptionTaskAction.class, "SELECT_OPTION");
        addActionType(RecordAudioTaskAction.class, "RECORD_AUDIO");
        addActionType(BranchingTaskAction.class, "BRANCHING");
    }

    /**
     * Builds a new factory on each call rather than sharing one, so each caller gets its own
     * delegate maps.
     */
    public static TicketTaskActionTypeAdapterFactory getInstance() {
        return new TicketTaskActionTypeAdapterFactory();
    }

    private void addActionType(Class<? extends KnowledgeBaseEntityDB> type, String value) {
        mLabelToSubtype.put(value, type);
    }

    @Override
    protected void initSubTypeAdapters(Gson gson) {
        super.initSubTypeAdapters(gson);

        for (Map.Entry<String, Class<?>> classEntry : mLabelToSubtype.entrySet()) {
            // Passing this factory as the skip argument makes Gson return the adapter it would use
            // without this factory, instead of recursing back into it.
            TypeAdapter<?> delegateTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(classEntry.getValue()));
            mLabelToDelegate.put(classEntry.getKey(), delegateTypeAdapter);
            mSubtypeToDelegate.put(classEntry.getValue(), delegateTypeAdapter);
        }
    }

    @Override
    protected <R> TypeAdapter<R> getSubTypeAdapter(Gson gson, R value) {
        // Lookup is by the exact runtime class, so only classes added through addActionType are
        // found here; any other class, subclasses included, gives null.
        return (TypeAdapter<R>) mSubtypeToDelegate.get(value.getClass());
    }

    @Override
    protected <R> TypeAdapter<R> getSubTypeAdapter(Gson gson, JsonElement element) {
        // getAsJsonObject throws if the element is not a JSON object.
        JsonElement labelJsonElement = element.getAsJsonObject().get("actionType"); // Our ActionType

        // With no "actionType" field the element is resolved by its "type" label in the base
        // factory, for example {"type":"FOLDER"} goes to the folder entity.
        if (labelJsonElement == null) {
            return super.getSubTypeAdapter(gson, element);
        }

        // Example: {"actionType":"CHECKBOX"} resolves to the CheckBoxTaskAction delegate; a label
        // not added by addActionType yields null from the map.
        return (TypeAdapter<R>) mLabelToDelegate.get(labelJsonElement.getAsString());
    }

}

/*
 * Holds one run of a knowledge procedure attached to a ticket: its steps, their states, timing,
 * custom fields and where its values are stored. fromKnowledgeProcedure builds a fresh task and
 * restore rebuilds one from an updated procedure while keeping the old task's identity. Step order
 * comes from sortStepsAndReturn, which sorts mSteps in place once and guards that with
 * mStepsSorted; progression, JSON export and import, and action lookups all read that shared
 * ordered list. onStepFinished, prepareTaskStepToBeActive and onStepWasRedo together keep one step
 * ACTIVE as the user finishes, branches or redoes steps. Equality and hashing use only the task
 * UUID.
 */
package com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks;

import android.os.Parcel;
import android.os.Parcelable;

import com.talsatra.common.communication.interfaces.entity.CustomFieldsHolder;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeBaseEntity;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeProcedure;
import com.talsatra.common.communication.knowledgeServerInterface.entity.ProcedureState;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseUriEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepActionEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepEntityDB;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.TicketTaskAction;
import com.talsatra.common.knowledge.offline.enums.OfflineDownloadStatus;
import com.talsatra.common.model.BaseField;
import com.talsatra.common.utils.KnowledgeUtil;
import com.talsatra.common.utils.ResourcesManager;
import com.talsatra.common.utils.s3uploader.S3Manager;
import com.talsatra.fieldbitcommon.R;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketTask implements Parcelable, Serializable, CustomFieldsHolder {

    /**
     * Key holding the item id in each values JSON object; findValuesJsonObjectByItemId matches
     * step and action ids against it.
     */
    public static final String JSON_KEY_ID = "id";
    public static final String JSON_KEY_TYPE = "type";

    @SerializedName("ticket_id")
    private int mTicketId;

    @SerializedName("procedureId")
    private int mProcedureId;

    @SerializedName("version")
    private int mProcedureVersion;

    @SerializedName("url")
    private String mProcedureUrl;

    /**
     * Where this task's entered values are kept; for a new task it is derived from the freshly
     * generated task UUID.
     */
    @SerializedName("valuesUrl")
    private String mProcedureValuesUrl;

    /**
     * Task-level lifecycle state; the is* predicates below are all derived from it.
     */
    @SerializedName("state")
    private ProcedureState mProcedureState;

    @SerializedName("steps")
    private List<TicketTaskStep> mSteps;

    /**
     * Identity of the task: equals and hashCode compare only this value.
     */
    @SerializedName("task_uuid")
    private String mTaskUuid;

    /**
     * Server-side id of this task, separate from mTicketId, which is the owning ticket.
     */
    @SerializedName("id")
    private int mTaskId;

    @SerializedName("procedure_name")
    private String mProcedureName;

    @SerializedName("started")
    private long mTaskStartedTime;

    @SerializedName("ended")
    private long mTaskFinishedTime;

    @SerializedName("owner")
    private String mOwner;

    @SerializedName("custom_fields")
    private List<BaseField> mFields;

    @SerializedName("last_sync_time")
    private long mLastSyncTime;

    /**
     * Set to the current time by the one-argument setProcedureState, or to a caller-supplied time
     * by the two-argument form.
     */
    @SerializedName("state_update_time")
    private long mStateUpdateTime;

    @SerializedName("offline")
    private boolean mOffline;

    @SerializedName("attached_time")
    private long mAttachedTime;

    @SerializedName("verified_when_attached")
    private boolean mIsVerified;

    @SerializedName("version_description")
    private String mVersionDescription;

    @SerializedName("owner_id")
    private int mOwnerId;

    /**
     * Transient, so it is left out of Gson and Java serialization and starts false after either
     * one; the first sortStepsAndReturn call then sorts and numbers the steps.
     */
    private transient boolean mStepsSorted;

    /**
     * Creates a NEW task with a random UUID, no procedure URL, zero start, finish and sync times,
     * and attach and state times set to now. The offline flag is true only when offline download
     * was requested and the procedure is itself saved offline; that same flag is passed to each
     * step. Task id and owner id start at 0.
     */
    public static TicketTask fromKnowledgeProcedure(KnowledgeProcedureEntityDB procedure, int ticketId, boolean isOfflineProcedureDownload) {
        String taskUuid = UUID.randomUUID().toString();
        return new TicketTask(ticketId,
                procedure.getItemId(),
                procedure.getVersion(),
                null,
                S3Manager.getValuesUrlFromTicketTaskUuid(taskUuid),
                ProcedureState.NEW,
                procedureToTaskSteps(procedure.getProcedureSteps(), procedure.isSelfSavedOffline()),
                taskUuid,
                procedure.getName(),
                0,
                0,
                procedure.getCreatedBy(),
                procedure.getFields(),
                0,
                System.currentTimeMillis(),
                isOfflineProcedureDownload && procedure.isSelfSavedOffline(),
                System.currentTimeMillis(),
                procedure.isVerified(),
                procedure.getVersionDescription(),
                0,
                0);
    }

    /**
     * Rebuilds a task from a newer procedure definition. Ticket id, URLs, state, UUID, timing,
     * offline flag, verification and task id come from oldTask, while id, version, name, creator,
     * fields and version description come from the procedure. Steps are rebuilt from the procedure
     * items, so they start with only the first step ACTIVE. Last sync time and owner id are reset
     * to 0.
     */
    public static TicketTask restore(TicketTask oldTask, KnowledgeProcedure procedure){
        return new TicketTask(oldTask.getTicketId(),
                procedure.getId(),
                procedure.getVersion(),
                oldTask.getProcedureUrl(),
                oldTask.getProcedureValuesUrl(),
                oldTask.getProcedureState(),
                procedureToTaskSteps(procedureItemsToSteps(procedure.getItems()), oldTask.isOffline()),
                oldTask.getTaskUuid(),
                procedure.getName(),
                oldTask.getTaskStartedTime(),
                oldTask.getTaskFinishedTime(),
                procedure.getCreatedBy(),
                procedure.getFields(),
                0,
                oldTask.getStateUpdateTime(),
                oldTask.isOffline(),
                oldTask.getAttachedTime(),
                oldTask.isVerified(),
                procedure.getVersionDescription(),
                oldTask.getTicketTaskId(),
                0);
    }

    /**
     * Wraps each stored step entity as a task step, sorts them by order index and marks the first
     * step ACTIVE. An empty input gives an empty list with no active step.
     */
    private static List<TicketTaskStep> procedureToTaskSteps(List<KnowledgeProcedureStepEntityDB> procedureStepsEntityList, boolean selfSavedOffline) {
        List<TicketTaskStep> taskStepList = new ArrayList<>(procedureStepsEntityList.size());
        for (KnowledgeProcedureStepEntityDB stepEntity : procedureStepsEntityList) {
            taskStepList.add(new TicketTaskStep(stepEntity, selfSavedOffline));
        }
        Collections.sort(taskStepList, new KnowledgeBaseEntityDB.OrderIndexComparator());
        if(!taskStepList.isEmpty()){
            taskStepList.get(0).setState(TicketTaskStep.TicketTaskState.ACTIVE);
        }
        return taskStepList;
    }

    /**
     * Turns a flat item list into step entities that carry their child items.
     */
    private static List<KnowledgeProcedureStepEntityDB> procedureItemsToSteps(List<KnowledgeBaseEntity> procedureItems){
        List<KnowledgeBaseEntityDB> items = KnowledgeUtil.convertRawEntitiesToDB(procedureItems);
        List<KnowledgeProcedureStepEntityDB> steps = new ArrayList<>();
        // Child items below are attached only to a step already collected earlier in this sorted
        // list.
        Collections.sort(items, new KnowledgeProcedureStepEntityDB.KnowledgeDBEntityStepTypeComparator());
        for(KnowledgeBaseEntityDB item : items){
            if(item instanceof KnowledgeProcedureStepEntityDB){
                steps.add((KnowledgeProcedureStepEntityDB) item);
            } else {
               // An item is added to the first collected step whose item id equals its parent id.
               // An item whose parent step has not been seen yet, or does not exist, is dropped
               // without notice.
               for(KnowledgeProcedureStepEntityDB step : steps){
                   if(item.getParentId().equals(step.getItemId())){
                       step.addItem(item);
                       break;
                   }
               }
            }
        }
        return steps;
    }

    /**
     * Arguments are positional and many share a type, so both factories must pass them in exactly
     * this order; ticketTaskId ends up in mTaskId.
     */
    public TicketTask(int mTicketId, int mProcedureId, int mProcedureVersion, String mProcedureUrl, String mProcedureValuesUrl, ProcedureState mProcedureState, List<TicketTaskStep> mSteps,
                        String mTaskUuid, String mProcedureName, long mTaskStartedTime, long mTaskFinishedTime, String mOwner, List<BaseField> mFields, long mLastSyncTime,
                        long mStateUpdateTime, boolean mOffline, long mAttachedTime, boolean isVerified, String versionDescription,
                        int ticketTaskId, int mOwnerId) {
        this.mTicketId = mTicketId;
        this.mProcedureId = mProcedureId;
        this.mProcedureVersion = mProcedureVersion;
        this.mProcedureUrl = mProcedureUrl;
        this.mProcedureValuesUrl = mProcedureValuesUrl;
        this.mProcedureState = mProcedureState;
        this.mSteps = mSteps;
        this.mTaskUuid = mTaskUuid;
        this.mTaskId = ticketTaskId;
        this.mProcedureName = mProcedureName;
        this.mTaskStartedTime = mTaskStartedTime;
        this.mTaskFinishedTime = mTaskFinishedTime;
        this.mOwner = mOwner;
        this.mFields = mFields;
        this.mLastSyncTime = mLastSyncTime;
        this.mStateUpdateTime = mStateUpdateTime;
        this.mOffline = mOffline;
        this.mAttachedTime = mAttachedTime;
        this.mIsVerified = isVerified;
        this.mVersionDescription = versionDescription;
        this.mOwnerId = mOwnerId;
    }

    public void setTicketId(int ticketId) {
        mTicketId = ticketId;
    }

    public int getTicketId() {
        return mTicketId;
    }

    public int getProcedureId() {
        return mProcedureId;
    }

    public int getProcedureVersion() {
        return mProcedureVersion;
    }

    public String getProcedureUrl() {
        return mProcedureUrl;
    }

    public void setProcedureUrl(String procedureUrl){
        mProcedureUrl = procedureUrl;
    }


    public String getProcedureValuesUrl() {
        return mProcedureValuesUrl;
    }

    /**
     * Stamps the change with the current time, so later comparisons of state update times treat
     * this change as newest.
     */
    public void setProcedureState(ProcedureState procedureState) {
        mProcedureState = procedureState;
        mStateUpdateTime = System.currentTimeMillis();
    }


    /**
     * Lets callers set the state and keep a known timestamp, for example one received with the
     * state, instead of the current time.
     */
    public void setProcedureState(ProcedureState procedureState, long stateUpdateTime) {
        mProcedureState = procedureState;
        mStateUpdateTime = stateUpdateTime;
    }

    public ProcedureState getProcedureState() {
        return mProcedureState;
    }

    public List<TicketTaskStep> getSteps() {
        return mSteps;
    }

    /**
     * Maps each step's item id to its name. Duplicate ids keep the last step's name, and a null or
     * empty step list gives an empty map.
     */
    public HashMap<Integer, String> getStepsNameIdMap() {
        HashMap<Integer, String> stepsNameIdMap = new HashMap<>();
        if(!CollectionUtils.isEmpty(mSteps)) {
            for (TicketTaskStep step : mSteps) {
                stepsNameIdMap.put(step.getItemId(), step.getName());
            }
        }
        return stepsNameIdMap;
    }

    /**
     * Sorts mSteps in place by order index only once and assigns 1-based display numbers. Example:
     * steps with order indexes 5, 2 and 9 become 2, 5, 9 and get display numbers 1, 2, 3. Steps
     * changed later through getSteps are not re-sorted, because the flag stays set.
     */
    public List<TicketTaskStep> sortStepsAndReturn() {
        if (!mStepsSorted && mSteps != null) {
            Collections.sort(mSteps, new KnowledgeBaseEntityDB.OrderIndexComparator());
            for (int i = 0; i < mSteps.size(); i++) {
                mSteps.get(i).setDisplayStepNumber(i+1);
            }
            mStepsSorted = true;
        }
        return mSteps;
    }

    public void setTaskUuid(String taskUuid) {
        mTaskUuid = taskUuid;
    }

    public String getTaskUuid() {
        return mTaskUuid;
    }

    public String getProcedureName() {
        return mProcedureName;
    }

    public long getTaskStartedTime() {
        return mTaskStartedTime;
    }

    public void setTaskStartedTime(long taskStartedTime){
        mTaskStartedTime = taskStartedTime;
    }

    public long getTaskFinishedTime() {
        return mTaskFinishedTime;
    }

    public void setTaskFinishedTime(long taskFinishedTime){
        mTaskFinishedTime = taskFinishedTime;
    }

    public int getTotalStepsCount(){
        return mSteps.size();
    }

    public boolean isOffline(){
        return mOffline;
    }

    public  int getTicketTaskId(){
        return mTaskId;
    }

    public int getOwnerId() {
        return mOwnerId;
    }

    /**
     * Returns the first ACTIVE step's position in list order, or 0 when no step is active, so a
     * result of 0 does not prove that step 0 is active.
     */
    public int getCurrentActiveStepIndex(){
        for(int i = 0; i < mSteps.size(); i++){
            TicketTaskStep step = mSteps.get(i);
            if(step.isActive()){
                return i;
            }
        }
        return 0;
    }

    /**
     * Requires at least one step; on an empty list get(0) throws IndexOutOfBoundsException.
     */
    public TicketTaskStep getInitialActiveStep(){
        return getSteps().get(getCurrentActiveStepIndex());
    }

    /**
     * Active and finished steps are always editable. A pending step is editable when it is first,
     * or when the nearest earlier mandatory step is finished. The backwards walk also stops early
     * with true if it meets an active optional step first. Example: [mandatory finished, optional
     * pending, pending] makes position 2 editable. Steps in any other state are not editable.
     */
    public boolean isStepByPositionEditable(int position) {
        TicketTaskStep step = getSteps().get(position);
        if(step.isActive()) return true;
        if(step.isFinished()) return true;
        if(step.isPending()) {
            if(position == 0) {
                return true;
            } else {
                for (int i = position - 1; i>=0; i--) {
                    TicketTaskStep previousStep = getSteps().get(i);
                    if (previousStep.isMandatory()) {
                        return previousStep.isFinished();
                    } else {
                        if(previousStep.isActive()){
                            return true;
                        }
                    }
                }
                // No mandatory step precedes this one, so nothing blocks it.
                return true;
            }
        }
        return false;
    }

    public long getAttachedTime() { return mAttachedTime; }

    public String getVersionDescription(){
        return mVersionDescription;
    }

    /**
     * Matches by equals and returns 0 when the step is missing, so a missing step cannot be told
     * apart from the first one.
     */
    public int getStepIndex(TicketTaskStep step){
        int index = mSteps.indexOf(step);
        return (index == -1) ? 0 : index;
    }

    /**
     * Matches by item id against the sorted list, which also sorts mSteps as a side effect.
     * Returns -1 for a null step, an empty or null list, or no match.
     */
    public int getStepIndexWithId(TicketTaskStep step){
        if(step == null) {
            return -1;
        }
        List<TicketTaskStep> steps = sortStepsAndReturn();
        if( CollectionUtils.isEmpty(steps) ) {
            return -1;
        }
        for( int i = 0; i < steps.size(); i++ ) {
            TicketTaskStep currentStep = steps.get(i);
            if( currentStep.getItemId() != null  && currentStep.getItemId().equals( step.getItemId() ) ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts only COMPLETED steps; skipped or other finished states are not included.
     */
    public int getCompletedStepsCount() {
        int count = 0;
        for (TicketTaskStep step: getSteps()) {
            if (step.getState().equals(TicketTaskStep.TicketTaskState.COMPLETED)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Actions release their local data references, and every other step item has its download
     * status reset to NOT_STARTED, so the media must be downloaded again.
     */
    public void dropLocalFilesReferences(){
        for(TicketTaskStep step : mSteps){
            for(KnowledgeBaseEntityDB item : step.getStepItems()){
                if(item instanceof TicketTaskAction){
                    ((TicketTaskAction) item).dropLocalDataReferences();
                } else {
                    item.setOfflineDownloadStatus(OfflineDownloadStatus.NOT_STARTED);
                }
            }
        }
    }

    public List<KnowledgeBaseUriEntityDB> getKnowledgeMediaItems(){
        List<KnowledgeBaseUriEntityDB> mediaItems = new ArrayList<>();
        for(TicketTaskStep step : mSteps){
            for(KnowledgeBaseEntityDB item : step.getStepItems()) {
                if (item instanceof KnowledgeBaseUriEntityDB) {
                    mediaItems.add((KnowledgeBaseUriEntityDB) item);
                }
            }
        }
        return mediaItems;
    }

    /**
     * Returns only URI-backed items whose id is in itemsIdList; items of other kinds with a
     * matching id are ignored.
     */
    public List<KnowledgeBaseEntityDB> getKnowledgeMediaItemsByIds(List<Integer> itemsIdList){
        List<KnowledgeBaseEntityDB> mediaItems = new ArrayList<>();
        for(TicketTaskStep step : mSteps){
            for(KnowledgeBaseEntityDB item : step.getStepItems()) {
                if (item instanceof KnowledgeBaseUriEntityDB && itemsIdList.contains(item.getItemId())) {
                    mediaItems.add(item);
                }
            }
        }
        return mediaItems;
    }

    /**
     * An item with no download status at all is also treated as not downloaded.
     */
    public List<KnowledgeBaseUriEntityDB> getNotDownloadedKnowledgeMediaItems(){
        List<KnowledgeBaseUriEntityDB> notDownloadedItems = new ArrayList<>();
        for(TicketTaskStep step : mSteps){
            for(KnowledgeBaseEntityDB item : step.getStepItems()){
                // status 2 marks a finished download
                if(item instanceof KnowledgeBaseUriEntityDB && (item.getOfflineDownloadStatus() == null
                        || item.getOfflineDownloadStatus().intValue() != OfflineDownloadStatus.COMPLETE)){
                    notDownloadedItems.add((KnowledgeBaseUriEntityDB) item);
                }
            }
        }
        return notDownloadedItems;
    }

    public List<Integer> getKnowledgeProcedureResourcesIds(){
        List<Integer> resourceIds = new ArrayList<>();
        for(TicketTaskStep step : mSteps){
            for(KnowledgeBaseEntityDB item : step.getStepItems()){
                if(item instanceof KnowledgeBaseUriEntityDB){
                    resourceIds.add(item.getItemId());
                }
            }
        }

        return resourceIds;
    }

    /**
     * Marks every step item with this id as downloaded, whatever its kind and in every step where
     * it appears.
     */
    public void updateKnowledgeMediaItemIdWithDownloadFinishedState(int itemId){
        for(TicketTaskStep step : mSteps){
            for(KnowledgeBaseEntityDB item : step.getStepItems()){
                if(item.getItemId().intValue() == itemId){
                    item.setOfflineDownloadStatus(OfflineDownloadStatus.COMPLETE);
                }
            }
        }
    }

    /**
     * STARTED and RESUMED both count as a running task.
     */
    public boolean isActive() {
        return ProcedureState.STARTED.equals(getProcedureState()) || ProcedureState.RESUMED.equals(getProcedureState());
    }

    public boolean isNew() {
        return ProcedureState.NEW.equals(getProcedureState());
    }

    public boolean isDeleted() {
        return ProcedureState.DELETED.equals(getProcedureState());
    }

    public boolean isPaused(){
        return ProcedureState.PAUSED.equals(getProcedureState());
    }

    public boolean isFinished(){
        return ProcedureState.ENDED.equals(getProcedureState());
    }

    public boolean isCanceled(){
        return ProcedureState.CANCELED.equals(getProcedureState());
    }

    public boolean isVerified() {return mIsVerified;}

    /*
        New, Active and Paused tasks are in a working state.
     */

    public boolean isInWorkingState(){
        return isNew() || isActive() || isPaused();
    }

    /**
     * Covers the ended, canceled and deleted states.
     */
    public boolean isInUnalteredState(){
        return isFinished() || isCanceled() || isDeleted();
    }

    /**
     * Stores the passed instance in place of the equal element and then picks the next step. A
     * branch target takes priority over the next step in list order. Without a branch, the
     * following step is activated only if it is pending. Returns null for an unknown step, the
     * last step, or a next step that is not pending.
     */
    public TicketTaskStep onStepFinished(TicketTaskStep finishedStep) {
        int index = mSteps.indexOf(finishedStep);
        if (index < 0) {
            return null;
        }
        mSteps.set(index, finishedStep);
        TicketTaskStep branchStep = getNextBranchTaskStep(finishedStep);
        if (branchStep != null) {
            return prepareTaskStepToBeActive(branchStep);
        }
        if(index < getTotalStepsCount() - 1){
            TicketTaskStep nextStep = mSteps.get(index + 1);
            if(nextStep.isPending()){
                nextStep.setState(TicketTaskStep.TicketTaskState.ACTIVE);
                return nextStep;
            }
        }
        return null;
    }

    /**
     * Resets the steps after redoPosition up to and including currentPosition, and only those that
     * are completed or skipped. Example: current 4 and redo 1 resets positions 2, 3 and 4. The
     * step at redoPosition itself is left alone, and nothing happens unless 0 <= redoPosition <
     * currentPosition.
     */
    public void redoAllStepsBefore(int currentPosition, int redoPosition){
        if( redoPosition >= 0 && redoPosition < currentPosition ) {
            for(int i = redoPosition + 1; i <= currentPosition; i++){
                TicketTaskStep currentStep = getSteps().get(i);
                if(currentStep.isCompleted() || currentStep.isSkipped()){
                    currentStep.redoStep();
                    currentStep.setState(TicketTaskStep.TicketTaskState.PENDING);
                }
            }
        }
    }

    /**
     * A pending step becomes ACTIVE. A completed or skipped step is redone, and then other active
     * steps are demoted. A step in any other state is returned unchanged.
     */
    private TicketTaskStep prepareTaskStepToBeActive(TicketTaskStep step){
        if(step.isPending()){
            step.setState(TicketTaskStep.TicketTaskState.ACTIVE);
        } else if(step.isCompleted() || step.isSkipped()){
            step.redoStep();
            onStepWasRedo(step);
        }
        return step;
    }

    /**
     * A branching id of -1 means no branch. Otherwise returns the step whose item id matches, or
     * null if no step has that id.
     */
    public TicketTaskStep getNextBranchTaskStep(TicketTaskStep step) {
        int nextBranchingStepId = step.getNextBranchingStepId();
        if (nextBranchingStepId != -1) {
            for (TicketTaskStep taskStep : mSteps) {
                if(taskStep.getItemId().intValue() == nextBranchingStepId){
                    return taskStep;
                }
            }
        }
        return null;
    }

    /**
     * Puts the redone instance back into the list and demotes to PENDING every ACTIVE step with a
     * different item id, so the redone step is left as the only candidate for the active step.
     */
    public void onStepWasRedo(TicketTaskStep step) {
        int index = mSteps.indexOf(step);
        if (index < 0) {
            return;
        }
        mSteps.set(index, step);
        for (TicketTaskStep s : mSteps) {
            if (s.getState() == TicketTaskStep.TicketTaskState.ACTIVE && s.getItemId() != step.getItemId()) {
                s.setState(TicketTaskStep.TicketTaskState.PENDING);
            }
        }
    }

    /**
     * Looks up the action's parent step by parent id and fills the caption with that step's
     * display number and the action's 1-based position in it. Example: the first action of the
     * step shown as 3 gives arguments 3 and 1. Returns an empty string when no step is the parent.
     */
    public String getStepActionPointCaption(TicketTaskAction action){
        for(TicketTaskStep step : mSteps){
            if(step.getItemId().equals(action.getParentId())){
                return ResourcesManager.getString(R.string.procedure_step_action_caption_placeholder,
                        step.getOrderIndexForDisplay(),
                        step.getActionIndex(action) + 1);
            }
        }
        return "";
    }

    /**
     * Returns 0 when no step owns the action; real display numbers start at 1.
     */
    public int getStepNumberForAction(TicketTaskAction action){
        for(TicketTaskStep step : mSteps){
            if(step.getItemId().equals(action.getParentId())){
                return step.getOrderIndexForDisplay();
            }
        }
        return 0;
    }

    public int getActionNumberForDisplay(TicketTaskAction action){
        for(TicketTaskStep step : mSteps){
            if(step.getItemId().equals(action.getParentId())){
                return step.getActionIndex(action) + 1;
            }
        }
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mTicketId);
        dest.writeInt(this.mProcedureId);
        dest.writeInt(this.mProcedureVersion);
        dest.writeString(this.mProcedureUrl);
        dest.writeString(this.mProcedureValuesUrl);
        dest.writeValue(this.mProcedureState);
        if (this.mSteps == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(this.mSteps);
        }
        dest.writeString(this.mTaskUuid);
        dest.writeInt(this.mTaskId);
        dest.writeString(this.mProcedureName);
        dest.writeString(this.mOwner);
        if (this.mFields == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(this.mFields);
        }
        dest.writeLong(this.mAttachedTime);
        dest.writeByte(mIsVerified ? (byte) 1 : (byte) 0);
        dest.writeString(this.mVersionDescription);
        dest.writeLong(this.mTaskStartedTime);
        dest.writeLong(this.mTaskFinishedTime);
    }

    /**
     * Mirrors writeToParcel field by field. The presence bytes turn a list that was null when
     * written back into null instead of an empty list.
     */
    protected TicketTask(Parcel in) {
        this.mTicketId = in.readInt();
        this.mProcedureId = in.readInt();
        this.mProcedureVersion = in.readInt();
        this.mProcedureUrl = in.readString();
        this.mProcedureValuesUrl = in.readString();
        this.mProcedureState = (ProcedureState) in.readValue(ProcedureState.class.getClassLoader());
        if (in.readByte() == 1) {
            this.mSteps = new ArrayList();
            in.readList(this.mSteps, TicketTaskStep.class.getClassLoader());
        } else {
            this.mSteps = null;
        }
        this.mTaskUuid = in.readString();
        this.mTaskId= in.readInt();
        this.mProcedureName = in.readString();
        this.mOwner = in.readString();
        if (in.readByte() == 1) {
            this.mFields = new ArrayList();
            in.readList(this.mFields, BaseField.class.getClassLoader());
        } else {
            this.mFields = null;
        }
        this.mAttachedTime = in.readLong();
        this.mIsVerified = in.readByte() != 0;
        this.mVersionDescription = in.readString();
        this.mTaskStartedTime = in.readLong();
        this.mTaskFinishedTime = in.readLong();
    }

    public static final Creator<TicketTask> CREATOR = new Creator<TicketTask>() {
        @Override
        public TicketTask createFromParcel(Parcel source) {
            return new TicketTask(source);
        }

        @Override
        public TicketTask[] newArray(int size) {
            return new TicketTask[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TicketTask)) return false;
        TicketTask task = (TicketTask) o;
        return Objects.equals(mTaskUuid, task.mTaskUuid);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mTaskUuid);
    }

    /**
     * Builds one flat array in sorted step order. A step's value goes in only when the step is
     * finished or active, but each action goes in whenever it is ready to upload, whatever the
     * state of its step. Every action must be a TicketTaskAction, because of the cast.
     */
    public JSONArray getValuesJSON(){
        JSONArray steps = new JSONArray();
        List<TicketTaskStep> orderedSteps = sortStepsAndReturn();
        for (TicketTaskStep step : orderedSteps) {
            if (step.isFinished() || step.isActive()) {
                steps.put(step.getValueJson());
            }
            for (KnowledgeProcedureStepActionEntityDB actionEntityDB : step.getActions()) {
                TicketTaskAction action = (TicketTaskAction) actionEntityDB;
                if (action.isActionReadyForUploading()) {
                    steps.put(action.getValueJson());
                }
            }
        }
        return steps;
    }

    /**
     * Returns the newest step update time or action time across all steps, or 0 when there are
     * none.
     */
    public long getLatestActionTime(){
        long latestActionTime = 0;
        List<TicketTaskStep> orderedSteps = sortStepsAndReturn();
        for (TicketTaskStep step : orderedSteps) {
            if( step.getStepUpdatedTime() > latestActionTime ) {
                latestActionTime = step.getStepUpdatedTime();
            }
            for (KnowledgeProcedureStepActionEntityDB actionEntityDB : step.getActions()) {
                TicketTaskAction action = (TicketTaskAction) actionEntityDB;
                if( action.getActionTime() > latestActionTime ) {
                    latestActionTime = action.getActionTime();
                }
            }
        }
        return latestActionTime;
    }

    public long getLastSyncTime() {
        return mLastSyncTime;
    }

    public void setLastSyncTime(long lastSyncTime) {
        mLastSyncTime = lastSyncTime;
    }

    public long getStateUpdateTime() {
        return mStateUpdateTime;
    }

    /**
     * First passes each step and action its matching values object, or null when the array has
     * none. Then it makes sure a step is active: it scans in sorted order, stops at the first
     * ACTIVE step, or else activates the first PENDING one. Example: [COMPLETED, PENDING, PENDING]
     * activates position 1. With no active or pending step, nothing changes.
     */
    public void updateStateFromValuesJson(JSONArray jsonArray) throws JSONException {
        for(TicketTaskStep step : sortStepsAndReturn()){
            step.checkStepValueJsonAndUpdateIfNeeded(findValuesJsonObjectByItemId(jsonArray, step.getItemId()));
            for(KnowledgeProcedureStepActionEntityDB actionEntityDB : step.getActions()){
                TicketTaskAction action = (TicketTaskAction) actionEntityDB;
                action.checkStepValueJsonAndUpdateIfNeeded(findValuesJsonObjectByItemId(jsonArray, action.getItemId()));
            }
        }

        for (int i = 0; i < sortStepsAndReturn().size(); i++) {
            TicketTaskStep currentStep = sortStepsAndReturn().get(i);
            if( currentStep.getState().equals(TicketTaskStep.TicketTaskState.ACTIVE) ) {
                break;
            }
            if( currentStep.getState().equals(TicketTaskStep.TicketTaskState.PENDING) ) {
                currentStep.setState( TicketTaskStep.TicketTaskState.ACTIVE );
                break;
            }
        }
    }

    /**
     * Does a linear search by the id key. It throws JSONException if an element is not an object
     * or has no integer id, and returns null when nothing matches.
     */
    private JSONObject findValuesJsonObjectByItemId(JSONArray jsonArray, int itemId) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++){
            JSONObject val = jsonArray.getJSONObject(i);
            if(val.getInt(JSON_KEY_ID) == itemId){
                return val;
            }
        }
        return null;
    }

    /**
     * Sets the value on the task's own action with the same item id, not on the passed instance,
     * and returns that stored action, or null if no action matches.
     */
    public TicketTaskAction updateTicketTaskActionWithMediaValue( TicketTaskAction ticketTaskAction, Object value ) {
        for( TicketTaskStep taskStep : sortStepsAndReturn() ) {
            List<KnowledgeProcedureStepActionEntityDB> actions = taskStep.getActions();
            for( KnowledgeProcedureStepActionEntityDB action : actions ) {
                if( action.getItemId().equals( ticketTaskAction.getItemId() ) ) {
                    TicketTaskAction ttAction = (TicketTaskAction) action;
                    ttAction.setValue( value );
                    return ttAction;
                }
            }
        }
        return null;
    }

    @Override
    public int getHolderId() {
        return getProcedureId();
    }

    @Override
    public List<BaseField> getFields() {
        return mFields;
    }

    @Override
    public void setFields(List<BaseField> fields) {
        mFields = fields;
    }

    @Override
    public String getCreatedBy() {
        return mOwner;
    }

    @Override
    public long getCreatedOn() {
        return mAttachedTime;
    }
}

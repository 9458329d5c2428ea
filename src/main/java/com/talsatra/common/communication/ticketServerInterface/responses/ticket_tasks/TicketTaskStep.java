/*
 * Adds execution tracking to a knowledge procedure step: a state (defaulting to PENDING), a
 * comment and an update time in milliseconds. The knowledge-step constructor turns each
 * PROCEDURE_ACTION item into a TicketTaskAction, which is what the action checks, reset and
 * branching lookup later cast to. State changes stamp the update time, and that time acts as a
 * version: getValueJson and generateChatMessage send it out, and
 * checkStepValueJsonAndUpdateIfNeeded applies an incoming update only when its timestamp is newer.
 * The parcel layout appends state, time and comment after the base fields.
 */
package com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeImageEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepActionEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepEntityDB;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.BranchingTaskAction;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.TicketTaskAction;
import com.talsatra.common.knowledge.offline.enums.OfflineDownloadStatus;
import com.talsatra.common.model.ListOption;
import com.talsatra.common.quickBlox.messages.TextChatMessage;
import com.talsatra.common.quickBlox.messages.image.ImageChatMessage;
import com.talsatra.common.quickBlox.messages.ticket_procedure.ProcedureInfo;
import com.talsatra.common.utils.KnowledgeUtil;
import com.talsatra.common.utils.ResourcesManager;
import com.talsatra.fieldbitcommon.R;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketTaskStep extends KnowledgeProcedureStepEntityDB {

  /**
   * Reads state, time and comment after the base fields. This must match the write order in
   * writeToParcel.
   */
  protected TicketTaskStep(Parcel in) {
    super(in);
    // A null state written by writeValue comes back null here, and getState later turns it into
    // PENDING.
    this.mState = (TicketTaskState) in.readValue(TicketTaskState.class.getClassLoader());
    this.mStepUpdatedTime = in.readLong();
    this.mStepComment = in.readString();
  }

  public enum TicketTaskStepEvent {
    STEP_COMPLETED, STEP_SKIPPED, STEP_STARTED;
  }

  /**
   * Returns null for an unknown name, but a null argument makes valueOf throw
   * NullPointerException, which this catch does not handle.
   */
  public static TicketTaskStepEvent getEventFromString(String value) {
    try {
      return TicketTaskStepEvent.valueOf(value);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  public enum TicketTaskState {
    PENDING, COMPLETED, SKIPPED, ACTIVE;
  }

  @SerializedName("step_state")
  private TicketTaskState mState;

  @SerializedName("step_comment")
  private String mStepComment;

  /**
   * Set from System.currentTimeMillis on local changes, or copied from a newer incoming JSON
   * update.
   */
  @SerializedName("update_time")
  private long mStepUpdatedTime;

  private final static String JSON_TYPE_VALUE = "PROCEDURE_STEP";
  private final static String JSON_KEY_COMMENT = "comment";
  private final static String JSON_KEY_VALUE = "value";
  private final static String JSON_KEY_TIMESTAMP = "timestamp";

  public TicketTaskStep(KnowledgeProcedureStepEntityDB knowledgeStep,
      boolean keepOfflineDownloadStatus) {
    super(knowledgeStep);
    List<KnowledgeBaseEntityDB> ticketTaskActions = new ArrayList<>();
    for (KnowledgeBaseEntityDB item : this.getStepItems()) {
      // The type match ignores case, and the cast expects every such item to be a
      // KnowledgeProcedureStepActionEntityDB.
      if (item.getType().equalsIgnoreCase("PROCEDURE_ACTION")) {
        KnowledgeProcedureStepActionEntityDB tempItem = (KnowledgeProcedureStepActionEntityDB) item;
        ticketTaskActions.add(
            TicketTaskAction.TicketTaskActionFactory.fromKnowledgeAction(tempItem));
      } else {
        // Non-action items are reset to NOT_STARTED unless the caller asks to keep their download
        // status; the item objects themselves are changed.
        if (!keepOfflineDownloadStatus) {
          item.setOfflineDownloadStatus(OfflineDownloadStatus.NOT_STARTED);
        }

        ticketTaskActions.add(item);
      }
    }

    setStepItems(ticketTaskActions);
  }

  public boolean finishStep() {
    // A step with no actions counts as done, because the loop never clears the flag. If any action
    // is untaken, the state is left unchanged and false is returned.
    if (areAllActionsDone()) {
      setState(TicketTaskState.COMPLETED);
      return true;
    }

    return false;
  }

  private boolean areAllActionsDone() {
    boolean allActionsDone = true;
    for (KnowledgeProcedureStepActionEntityDB stepAction : getActions()) {

      if (!((TicketTaskAction) stepAction).isActionTaken()) {
        allActionsDone = false;
        break;
      }
    }

    return allActionsDone;
  }

  public void redoStep() {
    resetAllActions();
    mStepComment = null;
    // The time is stamped here because setState does not stamp it for ACTIVE.
    setStepUpdatedTimeToCurrent();
    setState(TicketTaskState.ACTIVE);
  }

  /**
   * Returns -1 when there are no actions or no selection resolves. Only the first selected option
   * id of each branching action is used. If that id matches none of the action's list options, the
   * search moves on to later branching actions.
   */
  public int getNextBranchingStepId() {
    int nextStepId = -1;
    List<KnowledgeProcedureStepActionEntityDB> actions = getActions();
    if (CollectionUtils.isEmpty(actions)) {
      return nextStepId;
    }

    for (KnowledgeProcedureStepActionEntityDB action : actions) {
      if (action instanceof BranchingTaskAction
          && !CollectionUtils.isEmpty(((BranchingTaskAction) action).getValue())) {

        int selectedOptionId = ((BranchingTaskAction) action).getValue().get(0);
        for (ListOption listOption : action.getListOptions()) {
          if (listOption.getId() == selectedOptionId) {
            nextStepId =
                BranchActionUtils.INSTANCE.getNextStepIdFromBranchValue(listOption);
            return nextStepId;
          }
        }
      }
    }

    return nextStepId;
  }

  private void resetAllActions() {
    for (KnowledgeProcedureStepActionEntityDB stepActionEntityDB : getActions()) {
      ((TicketTaskAction) stepActionEntityDB).resetValue();
    }
  }

  public void skipStep(String stepSkipReasonComment) {
    // The comment is stored as given, possibly null or empty, and setState stamps the time.
    this.mStepComment = stepSkipReasonComment;
    setState(TicketTaskState.SKIPPED);
  }

  public TicketTaskState getState() {
    // Writing the default back means mState is non-null after any call, and so is what gets
    // parcelled.
    if (this.mState == null) {
      this.mState = TicketTaskState.PENDING;
    }

    return this.mState;
  }

  public boolean isActive() {
    return this.getState().equals(TicketTaskState.ACTIVE);
  }

  public boolean isPending() {
    return this.getState().equals(TicketTaskState.PENDING);
  }

  public boolean isFinished() {
    return this.getState().equals(TicketTaskState.COMPLETED) || this.getState()
        .equals(TicketTaskState.SKIPPED);
  }

  public boolean isSkipped() {
    return this.getState().equals(TicketTaskState.SKIPPED);
  }

  public boolean isCompleted() {
    return this.getState().equals(TicketTaskState.COMPLETED);
  }

  public long getStepUpdatedTime() {
    return mStepUpdatedTime;
  }

  private void setStepUpdatedTime(long stepUpdatedTime) {
    this.mStepUpdatedTime = stepUpdatedTime;
  }

  private void setStepUpdatedTimeToCurrent() {
    this.setStepUpdatedTime(System.currentTimeMillis());
  }

  public int getUncompletedActionsCount() {
    // A completed step reports 0 even if some actions are untaken. Otherwise every untaken action
    // counts: with 3 actions and 1 taken on an ACTIVE step, the result is 2.
    if (this.getState().equals(TicketTaskState.COMPLETED)) {
      return 0;
    }

    int uncompletedActions = 0;
    for (KnowledgeProcedureStepActionEntityDB stepAction : this.getActions()) {
      if (!((TicketTaskAction) stepAction).isActionTaken()) {
        uncompletedActions++;
      }
    }

    return uncompletedActions;
  }

  public boolean hasUncompletedActions() {
    return getUncompletedActionsCount() > 0;
  }

  public void setState(TicketTaskState state) {
    this.mState = state;
    // Every state except ACTIVE stamps the time, so setState(ACTIVE) alone keeps the previous
    // timestamp.
    if (state != TicketTaskState.ACTIVE) {
      setStepUpdatedTimeToCurrent();
    }
  }

  public String getStepComment() {
    return this.mStepComment;
  }

  public List<ImageChatMessage> getARImageItemsAsMessages() {
    List<ImageChatMessage> imageChatMessages = new ArrayList<>();
    for (KnowledgeBaseEntityDB item : this.getStepItems()) {
      // Unlike the constructor, these type checks are case-sensitive. An image is kept only when
      // it has annotation info and its subtype is also IMAGE.
      if (item.getType().equals("IMAGE")) {
        KnowledgeImageEntityDB imageItem = (KnowledgeImageEntityDB) item;
        if (!imageItem.hasAnnotationsInfo() || !imageItem.getSubType()
            .equals("IMAGE")) {
          continue;
        }
        imageChatMessages.add(KnowledgeUtil.convertToImageChatMessage(imageItem, true));
      }
    }

    return imageChatMessages;
  }

  public ArrayList<KnowledgeBaseEntityDB> getKnowledgeImages() {
    ArrayList<KnowledgeBaseEntityDB> knowledgeImages = new ArrayList<>();

    for (KnowledgeBaseEntityDB item : getStepItems()) {
      // Returns every IMAGE item, with or without annotations.
      if (item.getType().equals("IMAGE")) {
        knowledgeImages.add(item);
      }
    }

    return knowledgeImages;
  }

  public TextChatMessage generateChatMessage(int executorId, String ticketId, int stepKnowledgeId,
      int stepTicketItemId, String kbTags) {
    String notificationMessage = null;
    // PENDING has no case, so it leaves the message null and the method returns null. A skipped
    // step uses the text without a comment when the comment is null or empty.
    switch (this.getState()) {
      case ACTIVE:
        notificationMessage = ResourcesManager
            .getString(R.string.ticket_procedure_step_started_chat_message_ph,
                this.getOrderIndexForDisplay(), this.getName());
        break;
      case COMPLETED:
        notificationMessage = ResourcesManager
            .getString(R.string.ticket_procedure_step_completed_chat_message_ph,
                this.getOrderIndexForDisplay(), this.getName());
        break;
      case SKIPPED:
        if (TextUtils.isEmpty(this.getStepComment())) {
          notificationMessage = ResourcesManager
              .getString(R.string.ticket_procedure_step_skipped_chat_message_without_comment,
                  this.getOrderIndexForDisplay(), this.getName());
        } else {
          notificationMessage = ResourcesManager
              .getString(R.string.ticket_procedure_step_skipped_chat_message_ph,
                  this.getOrderIndexForDisplay(), this.getName(), this.getStepComment());
        }
        break;
    }

    if (notificationMessage == null) {
      return null;
    }

    TextChatMessage chatMessage =
        new TextChatMessage(notificationMessage, executorId);

    TicketTaskStepEvent stepEvent = getStepEventFromState();
    // Can't be reached with a non-null message, because both switches cover the same three states.
    if (stepEvent == null) {
      return null;
    } else {
      // The progress info carries the event name, comment, name, display label and index, ticket
      // id, item id, knowledge id, update time, ticket item id and tags.
      ProcedureInfo procedureInfo = new ProcedureInfo(
          "PROCEDURE_STEP_PROGRESS", stepEvent.name(), getStepComment(),
          this.getName(), ResourcesManager
          .getString(R.string.procedure_step_holder, this.getOrderIndexForDisplay()),
          this.getOrderIndexForDisplay(), 0, ticketId,
          this.getItemId(), stepKnowledgeId, this.getStepUpdatedTime(), stepTicketItemId, kbTags);
      procedureInfo.setStepMandatory(this.isMandatory());
      chatMessage.setProcedureInfo(procedureInfo);
    }

    return chatMessage;
  }

  /**
   * Mirrors the state-to-event mapping that checkStepValueJsonAndUpdateIfNeeded applies in
   * reverse.
   */
  private TicketTaskStepEvent getStepEventFromState() {
    switch (this.getState()) {
      case SKIPPED:
        return TicketTaskStepEvent.STEP_SKIPPED;
      case COMPLETED:
        return TicketTaskStepEvent.STEP_COMPLETED;
      case ACTIVE:
        return TicketTaskStepEvent.STEP_STARTED;
    }
    return null;
  }

  public void updateAction(TicketTaskAction actionToUpdate) {
    // indexOf matches by the items' equals, and the match is replaced in the step items and, if
    // present, in the action list. An action found in neither list is not added.
    int actionIndex = this.mStepItems.indexOf(actionToUpdate);
    if (actionIndex >= 0) {
      this.mStepItems.set(actionIndex, actionToUpdate);
    }
    if (this.mActions != null) {
      actionIndex = this.mActions.indexOf(actionToUpdate);
      if (actionIndex >= 0) {
        this.mActions.set(actionIndex, actionToUpdate);
      }
    }
  }

  public JSONObject getValueJson() {
    try {
      JSONObject valueObject = new JSONObject();
      valueObject.put("type", JSON_TYPE_VALUE);
      // org.json drops a key whose value is null, so a null comment, and the value of a PENDING
      // step, are left out of the object.
      valueObject.put(JSON_KEY_COMMENT, this.mStepComment);
      valueObject.put("id", this.getItemId());
      valueObject.put(JSON_KEY_TIMESTAMP, this.mStepUpdatedTime);
      // Puts the enum object itself, so the stored value is the event, which
      // checkStepValueJsonAndUpdateIfNeeded reads back with getString and valueOf.
      valueObject.put(JSON_KEY_VALUE, this.getStepEventFromState());

      return valueObject;
    } catch (JSONException e) {
      return null;
    }
  }

  public void checkStepValueJsonAndUpdateIfNeeded(JSONObject valueObject) throws JSONException {
    if (valueObject == null) {
      return;
    }

    int itemId = valueObject.getInt("id");
    // A mismatched id is ignored. Missing id, timestamp or value keys throw JSONException to the
    // caller.
    if (itemId == this.getItemId()) {
      long incomingTimeStamp = valueObject.getLong(JSON_KEY_TIMESTAMP);
      // Only strictly newer updates apply. With a local time of 1000, an incoming 1500 with
      // STEP_SKIPPED sets SKIPPED and 1500, while an incoming 1000 changes nothing.
      if (incomingTimeStamp > mStepUpdatedTime) {
        //this is a change that happened after our current state.
        if (valueObject.has(JSON_KEY_COMMENT)) {
          this.mStepComment = valueObject.getString(JSON_KEY_COMMENT);
        }
        this.mStepUpdatedTime = incomingTimeStamp;
        // The comment and timestamp are already written before this parse, and an unknown value
        // name throws IllegalArgumentException.
        switch (TicketTaskStepEvent.valueOf(valueObject.getString(JSON_KEY_VALUE))) {
          case STEP_SKIPPED:
            // Assigns the field directly instead of calling setState, so the incoming timestamp is
            // not overwritten with the current time.
            this.mState = TicketTaskState.SKIPPED;
            break;
          case STEP_COMPLETED:
            this.mState = TicketTaskState.COMPLETED;
            break;
          case STEP_STARTED:
            this.mState = TicketTaskState.ACTIVE;
            break;
        }
      }
    }
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The order must match the Parcel constructor.
    super.writeToParcel(dest, flags);
    // writeValue is used because the state may be null, which the constructor's readValue accepts.
    dest.writeValue(this.mState);
    dest.writeLong(this.mStepUpdatedTime);
    dest.writeString(this.mStepComment);
  }

  public static final Parcelable.Creator<TicketTaskStep> CREATOR = new Parcelable.Creator<TicketTaskStep>() {
    @Override
    public TicketTaskStep createFromParcel(Parcel source) {
      return new TicketTaskStep(source);
    }

    @Override
    public TicketTaskStep[] newArray(int size) {
      return new TicketTaskStep[size];
    }
  };
}

/*
 * Static helpers that turn a ticket task's procedure state into UI resources and search task
 * collections. The colour, label and options-menu switches share one grouping, with STARTED and
 * RESUMED treated as in progress, and getTicketTaskStepsTitleWithState combines the colour and
 * label with a steps count into a bulleted title. The collection lookups return the first match in
 * iteration order or null, and getActiveOrNewTicketTask prefers an active task over a new one. A
 * step's branching id is mapped to its title, and an inactive state to a toast message.
 */
package com.talsatra.baseclient.utils.ticket_task;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;

import androidx.annotation.StringRes;

import com.talsatra.baseclient.R;
import com.talsatra.common.communication.knowledgeServerInterface.entity.ProcedureState;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTaskStep;
import com.talsatra.common.utils.JavaUtils;
import com.talsatra.common.utils.ResourcesManager;
import com.talsatra.common.utils.UnitConvertor;
import com.talsatra.common.utils.text.BulletSpanRadius;
import com.google.android.gms.common.util.CollectionUtils;

import java.util.Collection;
import java.util.HashMap;

public class TicketTaskUtils {
    //##############################
    //## - TICKET TASK UI Util - ##
    //##############################

    public static int getTicketTaskStateLabelColor(TicketTask task) {
        // Falls back to black when the state matches none of the cases below, for example DELETED;
        // a null state would throw a NullPointerException at the enum switch.
        int labelColor = Color.BLACK;
        switch (task.getProcedureState()) {
            case NEW: {
                labelColor = ResourcesManager.getColor(R.color.ticket_task_new);
            }
            break;
            case STARTED:
            case RESUMED: {
                labelColor = ResourcesManager.getColor(R.color.ticket_task_in_progress);
            }
            break;
            case PAUSED: {
                labelColor = ResourcesManager.getColor(R.color.ticket_task_paused);
            }
            break;
            case CANCELED: {
                labelColor = ResourcesManager.getColor(R.color.ticket_task_canceled);
            }
            break;
            case ENDED: {
                labelColor = ResourcesManager.getColor(R.color.ticket_task_completed);
            }
            break;
        }

        return labelColor;
    }

    public static int getTicketTaskStateLabelText(TicketTask task) {
        // The generic tasks string is the fallback label for states without a case.
        int labelText = R.string.tasks;
        switch (task.getProcedureState()) {
            case NEW: {
                labelText = R.string.task_state_new;
            }
            break;
            case STARTED:
            case RESUMED: {
                labelText = R.string.task_state_in_progress;
            }
            break;
            case PAUSED: {
                labelText = R.string.task_state_paused;
            }
            break;
            case CANCELED: {
                labelText = R.string.task_state_canceled;
            }
            break;
            case ENDED: {
                labelText = R.string.task_state_completed;
            }
            break;

        }

        return labelText;
    }

    public static int getTicketTaskOptionsMenu(TicketTask task, TicketTaskStep.TicketTaskState currentStepState) {
        // The base menu is the default and also the explicit choice for CANCELED and ENDED, so
        // finished tasks get the same options as unhandled states.
        int menuId = R.menu.ticket_task_menu_base;
        switch (task.getProcedureState()) {
            case NEW: {
                menuId = R.menu.ticket_task_menu_new;
            }
            break;
            case STARTED:
            case RESUMED: {
                // While a task runs, a step still open gets the in-progress menu; once the current
                // step is COMPLETED or SKIPPED the finished-step menu is used, so RESUMED with a
                // SKIPPED step gives ticket_task_menu_in_progress_finished_step, and a null step
                // state gives the in-progress menu.
                if (currentStepState != TicketTaskStep.TicketTaskState.COMPLETED
                        && currentStepState != TicketTaskStep.TicketTaskState.SKIPPED) {
                    menuId = R.menu.ticket_task_menu_in_progress;
                } else {
                    menuId = R.menu.ticket_task_menu_in_progress_finished_step;
                }
            }
            break;
            case PAUSED: {
                menuId = R.menu.ticket_task_menu_paused;
            }
            break;
            case CANCELED: {
                menuId = R.menu.ticket_task_menu_base;
            }
            break;
            case ENDED: {
                menuId = R.menu.ticket_task_menu_base;
            }
            break;

        }

        return menuId;
    }

    /**
     * return marked Label for Steps Count and Label for Steps Count depending on TicketTask State and status
     *
     * @param ticketTask for rendering State and Steps Count info for report cell
     * @return ready marked Title for Adapter Cell Item
     */
    public static SpannableString getTicketTaskStepsTitleWithState(TicketTask ticketTask) {
        String titleString = getTicketTaskTitleString(ticketTask); // n pages, in progress, completed and etc...
        SpannableString spannableContent = new SpannableString(titleString);
        // The bullet takes its colour from getTicketTaskStateLabelColor, so the dot and the state
        // label follow the same state grouping; sizes are converted from dp to pixels.
        BulletSpanRadius bulletSpanRadius = new BulletSpanRadius(UnitConvertor.notBuggyDpToPx(7), getTicketTaskStateLabelColor(ticketTask), UnitConvertor.notBuggyDpToPx(4));
        // The span covers only the first character, which requires a title of at least one
        // character.
        spannableContent.setSpan(bulletSpanRadius, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableContent;
    }


    private static String getTicketTaskTitleString(TicketTask ticketTask) {
        String titleString = null;

        String pagesOrPagesProgressPlaceHolder; // n page
        // A new task shows just its total, for example the steps_count plural with quantity 5; any
        // other task shows completed out of total, such as 2 and 5.
        if (ticketTask.isNew()) {
            pagesOrPagesProgressPlaceHolder = ResourcesManager.getQuantityString(R.plurals.steps_count, ticketTask.getTotalStepsCount(), ticketTask.getTotalStepsCount());

        } else {
            pagesOrPagesProgressPlaceHolder = ResourcesManager.getString(R.string.steps_progress_holder_with_of, ticketTask.getCompletedStepsCount(), ticketTask.getTotalStepsCount());
        }

        // The final title combines the steps text with the localized state label chosen by
        // getTicketTaskStateLabelText.
        titleString = ResourcesManager.getString(R.string.ticket_task_steps_and_state_ph, pagesOrPagesProgressPlaceHolder, ResourcesManager.getString(getTicketTaskStateLabelText(ticketTask)));

        return titleString;
    }


    //##########################################################################################
    //########################### - TICKET TASK List Studies - #################################
    //##########################################################################################

    public static TicketTask getActiveOrNewTicketTask(Collection<TicketTask> ticketTasks) {
        // An active task wins over a new one; if neither exists the result is null.
        TicketTask ticketTask = getActiveTicketTaskFromCollection(ticketTasks);
        if (ticketTask == null) {
            ticketTask = getTicketTaskWithStateFromCollection(ticketTasks, ProcedureState.NEW);
        }

        return ticketTask;
    }

    public static TicketTask getActiveTicketTaskFromCollection(Collection<TicketTask> ticketTasks) {
        // Returns the first active task in iteration order; unlike the uuid lookup, the collection
        // must not be null.
        for (TicketTask ticketTask : ticketTasks) {
            if (ticketTask.isActive()) {
                return ticketTask;
            }
        }

        return null;
    }

    private static TicketTask getTicketTaskWithStateFromCollection(Collection<TicketTask> ticketTasks, ProcedureState desiredState) {
        for (TicketTask ticketTask : ticketTasks) {
            // Only NEW is passed in this class, through getActiveOrNewTicketTask.
            if (JavaUtils.equals(ticketTask.getProcedureState(), desiredState)) {
                return ticketTask;
            }
        }

        return null;
    }

    public static TicketTask getTicketTaskByUuidFromCollection(Collection<TicketTask> ticketTasks, String ticketUuid) {
        if (ticketTasks != null) {
            for (TicketTask ticketTask : ticketTasks) {
                // Each task's uuid must be non-null since equals is called on it; a null
                // ticketUuid just matches nothing, and a null collection returns null.
                if (ticketTask.getTaskUuid().equals(ticketUuid)) {
                    return ticketTask;
                }
            }
        }
        return null;
    }

    public static int getNewTicketTasksCount(Collection<TicketTask> ticketTasks) {
        int newTicketTasks = 0;
        // A null collection counts as zero new tasks.
        if(ticketTasks == null){
            return 0;
        }
        for (TicketTask ticketTask : ticketTasks) {
            if (ticketTask.isNew()) {
                newTicketTasks++;
            }
        }
        return newTicketTasks;
    }

    /**
     * @return count of TicketTasks, which user can perform action start, resume or redo to
     */
    public static int getPotentialForContinueTicketTasksCount(Collection<TicketTask> ticketTasks) {
        int actionablePriorityLeveledTasks = 0;
        if (CollectionUtils.isEmpty(ticketTasks)) {
            return 0;
        }
        for (TicketTask ticketTask : ticketTasks) {
            // A task counts once even when several of these checks hold, because they are joined
            // with or; an empty collection returns 0 before the loop.
            if (ticketTask.isPaused() || ticketTask.isNew() || ticketTask.isActive()) {
                actionablePriorityLeveledTasks++;
            }
        }
        return actionablePriorityLeveledTasks;
    }

    public static boolean isTaskActive(ProcedureState state) {
        // Same STARTED and RESUMED grouping that the UI switches above treat as in progress.
        return ProcedureState.STARTED == state || ProcedureState.RESUMED == state;
    }

    //################### - End - #################

    public static String getNextBranchStepOrNull(HashMap<Integer, String> proposedBranchingOptionsMap, TicketTaskStep ticketTaskStep) {
        String nextBranchingStepTitleOrNull = null;
        if (ticketTaskStep != null && proposedBranchingOptionsMap != null) {
            // determine if is need to show branching in title && provide next step branching title
            int nextBranchingStepId = ticketTaskStep.getNextBranchingStepId();
            // -1 marks a step with no branch; otherwise the id is looked up in the map, which
            // yields null for an id without an entry, so null covers a missing step, a missing
            // map, no branch or an unknown id.
            boolean hasBranch = nextBranchingStepId != -1;
            if (hasBranch) {
                // has branch => take the title of the next branching step
                nextBranchingStepTitleOrNull = proposedBranchingOptionsMap.get(nextBranchingStepId);
            }
        }

        return nextBranchingStepTitleOrNull;
    }

    @StringRes
    public static int getTicketTaskNotActiveToastMessage(ProcedureState currentProcedureState){
        // PAUSED, CANCELED, ENDED and DELETED get specific messages; every other state, such as
        // NEW, gets the generic one, and a null state throws at the switch.
        switch (currentProcedureState){
            case PAUSED: return R.string.cannot_perform_action_procedure_is_paused;
            case CANCELED: return R.string.cannot_perform_action_procedure_is_canceled;
            case ENDED: return R.string.cannot_perform_action_procedure_is_completed;
            case DELETED: return R.string.cannot_perform_action_procedure_is_deleted;
            default:
                return R.string.cannot_perform_action;
        }
    }
}

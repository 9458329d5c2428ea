/*
 * Builds and cleans up local file locations for ticket task data under the app's external files
 * directory. Media for each action lives directly in a "Tasks" folder, and each task's values JSON
 * lives in a "values" subfolder. Actions are mapped to file names, file URIs, FileProvider URIs
 * and the values file. The methods also attach a local file path to a task's media action, and
 * persist the task and schedule its upload when a media value changes.
 */
package com.talsatra.common.utils.logic;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepActionEntityDB;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTaskStep;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.TicketTaskAction;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.TicketTaskMediaAction;
import com.talsatra.common.job.logic.UploadTicketTaskValuesToS3Job;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.utils.FileUtils;

import java.io.File;

public class TicketTaskFileUtils {


    private static final String TASKS_DIR = "Tasks";
    private static final String TASKS_VALUES_DIR = "values";

    /**
     * Recreates the folder on every call if it is missing, so callers always get a usable path
     * even after clearTasksFolder. The mkdirs result is not checked.
     */
    private static File getTasksFolder() {
        Context context = BaseTalsaTraApplication.getContext();
        File storageDir = context.getExternalFilesDir(null);
        File tasksDir = new File(storageDir, TASKS_DIR);
        if (!tasksDir.exists()) {
            tasksDir.mkdirs();
        }
        return tasksDir;
    }

    /**
     * A single-level mkdir is enough here because getTasksFolder has already created the parent.
     */
    private static File getTasksValuesFolder() {
        File tasksValuesDir = new File(getTasksFolder(), TASKS_VALUES_DIR);
        if (!tasksValuesDir.exists()) {
            tasksValuesDir.mkdir();
        }
        return tasksValuesDir;
    }

    /**
     * This deletes the whole Tasks tree, including the values subfolder; the next path lookup
     * recreates the folders empty.
     */
    public static void clearTasksFolder(){
        FileUtils.deleteFile(getTasksFolder());
    }

    /**
     * This overload builds the name without an extension.
     */
    public static Uri getFileUriForActionTaken(TicketTaskAction action, String ticketTaskUuid) {
        return getFileUriForActionTaken(action, ticketTaskUuid, false);
    }

    /**
     * Builds the path without an extension, unlike the download target. The authority is the
     * package name plus ".com.talsatra.provider" and must match the FileProvider declared in the
     * manifest.
     */
    public static Uri getFilePublicUriForActionTaken(Context context, TicketTaskAction action, String ticketTaskUuid) {
        File photo = getFileForActionTaken(action, ticketTaskUuid, false);
        return FileProvider.getUriForFile(context, context.getPackageName() + ".com.talsatra.provider", photo);
    }

    /**
     * With addExtension true the extension follows the action type, which is the form used as the
     * download target and as the stored local file.
     */
    public static Uri getFileUriForActionTaken(TicketTaskAction action, String ticketTaskUuid, boolean addExtension) {
        return Uri.fromFile(getFileForActionTaken(action, ticketTaskUuid, addExtension));
    }

    /*
    Value file naming convention: <Ticket task uuid>_<item_id>
    example: 4021664327465121_1234
         */
    private static File getFileForActionTaken(TicketTaskAction action, String ticketTaskUuid, boolean addExtension) {
        // For example, task UUID 4021664327465121 with item id 1234 and action type TAKE_IMAGE
        // gives <Tasks>/4021664327465121_1234.jpeg, or no ".jpeg" when addExtension is false.
        String imageUriStr = getTasksFolder() + File.separator + ticketTaskUuid + "_" + action.getItemId() + (addExtension ? getFileExtensionForAction(action) : "");
        return new File(imageUriStr);
    }

    public static File getFileForTicketTaskValues(String ticketTaskUuid) {
        // Gives <Tasks>/values/<uuid>.json, and calling it also creates the values folder if
        // needed.
        String filePath = getTasksValuesFolder() + File.separator + ticketTaskUuid + ".json";
        return new File(filePath);
    }

    public static File getFileForTicketTaskValues(TicketTask ticketTask){
        return getFileForTicketTaskValues(ticketTask.getTaskUuid());
    }

    private static String getFileExtensionForAction(TicketTaskAction action){
        // Any action type not listed gets an empty extension, so its file name is just
        // <uuid>_<itemId>.
        switch (action.getActionType()){
            case "RECORD_VIDEO": {
                return ".mp4";
            }
            case "TAKE_IMAGE": {
                return  ".jpeg";
            }
            case "SIGNATURE": {
                return  ".png";
            }
            default:
                return "";
        }
    }

    /**
     * Deletes by name prefix, so any file in the Tasks folder whose name starts with the given
     * string is removed. Only successful deletes are counted. listFiles returns null if the folder
     * can't be read, which yields 0.
     */
    public static int deleteLocalFilesForProcedure(String ticketTaskUuid) {
        int ans = 0;
        File[] ticketTasksFiles = getTasksFolder().listFiles();
        if (ticketTasksFiles != null) {
            for (File file : ticketTasksFiles) {
                if (file.getName().startsWith(ticketTaskUuid) && file.delete()) {
                    ans++;
                }
            }
        }
        // The values JSON is deleted as well, but it is not counted in the returned total.
        getFileForTicketTaskValues(ticketTaskUuid).delete();

        return ans;
    }

    /**
     * Walks the steps in sorted order and updates only the first action whose item id matches. No
     * match leaves the task unchanged, and a match that isn't a TicketTaskMediaAction makes the
     * cast throw.
     */
    public static void updateTicketTaskActionInstanceWithLocalDataFile(TicketTask ticketTask, int itemId) {
        for (TicketTaskStep step : ticketTask.sortStepsAndReturn()) {
            for (KnowledgeProcedureStepActionEntityDB action : step.getActions()) {
                if (action.getItemId() == itemId) {
                    TicketTaskMediaAction ticketTaskAction = (TicketTaskMediaAction) action;
                    ticketTaskAction.setLocalFile(TicketTaskFileUtils.getFileUriForActionTaken(
                            ticketTaskAction, ticketTask.getTaskUuid(), true).toString());
                    return;
                }
            }
        }
    }

    public static void updateTicketTaskActionWithValue(TicketTask ticketTask, TicketTaskMediaAction action, Object newValue) {
        // A null result from the task update ends the method, so nothing is persisted.
        if (ticketTask.updateTicketTaskActionWithMediaValue(action, newValue) == null) {
            return;
        }
        // Only actions that already have a local file cause the task body to be saved.
        if (!action.isLocalFilePresent()) {
            return;
        }
        // The upload job is scheduled in the completion callback, so it starts only after the task
        // body update has finished.
        DataBaseManager.getInstance().updateTicketTaskBody(ticketTask, () -> UploadTicketTaskValuesToS3Job.scheduleJob(ticketTask.getTaskUuid()));
    }

}

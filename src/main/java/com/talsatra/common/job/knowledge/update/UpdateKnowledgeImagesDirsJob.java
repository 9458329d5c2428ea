/*
 * Flattens the knowledge image storage. Files are moved out of the AR, HQ and diagram subfolders
 * into the image folder itself, and each emptied subfolder is then deleted. The job is scheduled
 * to run at once with no extras. Any exception stops the remaining moves and is logged, and the
 * job still returns true.
 */
package com.talsatra.common.job.knowledge.update;

import com.evernote.android.job.Job;
import com.talsatra.common.job.core.FBJob;
import com.talsatra.common.knowledge.offline.manager.KnowledgeOfflineManager;
import com.talsatra.common.utils.FileUtils;
import com.talsatra.common.utils.Log;

import java.io.File;
import java.io.IOException;

public class UpdateKnowledgeImagesDirsJob extends FBJob {

    public static final String JOB_TAG = "knowledge_image_dirs_update";
    private static final String TAG = "UpdateKnowledgeImagesDirsJob";

    public static void scheduleJob() {
        Log.d(TAG, "scheduleJob() called");
        scheduleOneTimeJobNow(getJobTag(), null);
    }

    @Override
    protected boolean onHandleJob(Job.Params params) {
        try {
            File offlineItemStorageDirectory = KnowledgeOfflineManager.getFullOfflineItemFile("Knowledge" + File.separator + "image");

            // The subfolders are handled in this order. If AR throws, HQ and diagram are not
            // touched in this run.
            moveFilesFromImageSubfolder(offlineItemStorageDirectory, "AR");
            moveFilesFromImageSubfolder(offlineItemStorageDirectory, "HQ");
            moveFilesFromImageSubfolder(offlineItemStorageDirectory, "diagram");

        } catch (Exception e) {
            Log.e(TAG, "Failed to migrate knowledge files", e);
        }
        // Returns true even when the migration failed partway.
        return true;
    }

    private void moveFilesFromImageSubfolder(File offlineItemStorageDirectory, String subFolderName) throws IOException {
        File imageSubFolder = getImageSubFolder(subFolderName);
        FileUtils.moveAllFilesFromOneFolderToAnother(imageSubFolder, offlineItemStorageDirectory);
        // The subfolder is deleted only after its move returns. If the move throws, the subfolder
        // and any files left in it stay.
        FileUtils.deleteFile(imageSubFolder);
    }

    private File getImageSubFolder(String subFolderName) {
        // Builds the same path as the target folder with the subfolder name appended, for example
        // Knowledge/image/HQ.
        return KnowledgeOfflineManager.getFullOfflineItemFile("Knowledge" + File.separator + "image" + File.separator + subFolderName);
    }

    public static String getJobTag() {
        return JOB_TAG;
    }

    @Override
    protected String getJobIdentifierTag(Job.Params extras) {
        return JOB_TAG;
    }
}

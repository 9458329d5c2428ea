/*
 * Downloads ticket task media for offline use through the inherited download machinery and records
 * each download id with its task UUID and item id. When the download receiver fires, the id is
 * looked up in the database. The matching action is then marked as having local data, and an event
 * is posted on the bus. The cancel methods remove those database records and the matching download
 * manager entries, either for one action or for a whole procedure.
 */
package com.talsatra.common.utils.logic;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.talsatra.common.bus.FBEventBus;
import com.talsatra.common.bus.events.ticket_task.TicketTaskActionMediaDownloadedEvent;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.TicketTaskMediaAction;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.values.TicketTaskActionMediaDownloadItem;
import com.talsatra.common.managers.FBDownloadManager;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.utils.AndroidUtils;
import com.talsatra.common.utils.Log;

public class TicketTaskDownloadManager extends FBDownloadManager {

    private static final String LOG_TAG = TicketTaskDownloadManager.class.getSimpleName();

    private TicketTaskDownloadManager() {
    }

    /**
     * The holder class is loaded only on first access, so the singleton is created lazily and
     * once, under the JVM's class-initialisation locking.
     */
    public static TicketTaskDownloadManager getInstance() {
        return TicketTaskDownloadManagerHolder.INSTANCE;
    }

    private static class TicketTaskDownloadManagerHolder {
        public static final TicketTaskDownloadManager INSTANCE
                = new TicketTaskDownloadManager();
    }

    @Override
    protected void onDownloadReceiverReceive(Context context, Intent intent) {
        // If the extra is missing the id is -1, and that value is still looked up; when no record
        // matches, the callback only logs and returns.
        long downloadRefId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        DataBaseManager.getInstance().getTicketTaskActionMediaDownloadByRefId(downloadRefId, downloadItem -> {
            if (downloadItem == null) {
                Log.d(LOG_TAG, "Couldn't find a corresponding item by ref id: " + downloadRefId);
                return;
            }
            Log.d(LOG_TAG, "On ticket task action media item downloaded for offline usage: " + downloadItem.getTicketTaskUuid() +"/" + downloadItem.getMediaActionId());
            // The database is updated before the event is posted, and both use the task UUID and
            // media action id stored when the download was queued.
            DataBaseManager.getInstance().updateTicketTaskMediaActionWithLocalData(downloadItem.getTicketTaskUuid(), downloadItem.getMediaActionId());
            FBEventBus.getBus().post(new TicketTaskActionMediaDownloadedEvent(downloadItem.getTicketTaskUuid(), downloadItem.getMediaActionId()));
        });
    }

    public void downloadTicketTaskActionMedia(TicketTaskMediaAction mediaAction, String ticketTaskUuid) {
        // Without writable external storage nothing is downloaded or recorded, and the method
        // returns silently.
        if (!AndroidUtils.isExternalStorageWritable()) {
            return;
        }
        Log.d(LOG_TAG, "downloadTicketTaskActionMedia for " + mediaAction.getValue());
        // The target is the same local path the completion handler later records, built with the
        // type-specific extension.
        long downloadId = downloadFile(mediaAction.getValue(),
                TicketTaskFileUtils.getFileUriForActionTaken(mediaAction, ticketTaskUuid, true).toString(),
                null, null);
        // A failed enqueue is only logged, and no database record is written, so the receiver will
        // never see this item.
        if (downloadId == INVALID_DOWNLOAD_REF_ID) {
            Log.d(LOG_TAG, "Failed to download ticket task action media item: " + mediaAction.getValue());
            return;
        }

        // This row maps the download id back to the task and item, which is what lets
        // onDownloadReceiverReceive find it when the download completes.
        DataBaseManager.getInstance().insertTicketTaskActionMediaDownload(new TicketTaskActionMediaDownloadItem(downloadId, mediaAction.getItemId(), ticketTaskUuid));
    }

    public void cancelPendingDownloadForAction(TicketTaskMediaAction action, String ticketTaskUuid) {
        // The database lookup also deletes the record. A null ref id means no pending download is
        // recorded for this action, so the download manager is left alone.
        DataBaseManager.getInstance().getDownloadRefIdAndDeleteIfPresent(ticketTaskUuid, action.getItemId(), refId ->
                {
                    if (refId != null) {
                        removeDownloadManagerQueryByRefId(refId);
                    }
                }
        );

    }

    public void cancelAllPendingDownloadsForProcedure(String procedureUuid) {
        // Every ref id recorded for the procedure is deleted from the database and removed from
        // the download manager, one by one.
        DataBaseManager.getInstance().getDownloadRefIdsForProcedureAndDeleteIfPresent(procedureUuid, refIds -> {
            for (Long refId : refIds) {
                removeDownloadManagerQueryByRefId(refId);
            }
        });
    }

}

/*
 * Runs TasksFragment's image-capture and video-recording steps only once camera and audio
 * permissions are held. When they are missing, the step and action are stored in a static pending
 * request and the fragment asks the system. The fragment must forward the result to
 * onRequestPermissionsResult, which replays the stored call on grant or picks a denial callback.
 * Pending requests hold the fragment through a WeakReference so a destroyed fragment is not kept
 * alive, and each one is cleared after its result.
 */
package com.talsatra.baseclient.activities.annotations_activity.overlay.fragment.ticket_task;

import androidx.fragment.app.FragmentActivity;

import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTaskStep;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.RecordVideoTaskAction;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.TakeImageTaskAction;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class TasksFragmentPermissionsDispatcher {
    /**
     * Codes 6 and 7 identify the two flows in onRequestPermissionsResult and must not clash with
     * other request codes the fragment uses.
     */
    private static final int REQUEST_STARTCAPTUREIMAGE = 6;

    private static final int REQUEST_STARTRECORDVIDEO = 7;

    /**
     * Holds at most one pending request per flow: a new request replaces an earlier one that has
     * not yet had its result.
     */
    private static GrantableRequest PENDING_STARTCAPTUREIMAGE;

    private static GrantableRequest PENDING_STARTRECORDVIDEO;

    /**
     * Both flows need camera and microphone, so image capture is refused too if audio is denied.
     */
    private static final String[] PERMISSION_STARTCAPTUREIMAGE = new String[]{"android.permission.CAMERA","android.permission.RECORD_AUDIO"};

    private static final String[] PERMISSION_STARTRECORDVIDEO = new String[]{"android.permission.CAMERA","android.permission.RECORD_AUDIO"};

    private TasksFragmentPermissionsDispatcher() {
    }

    static void startCaptureImageWithPermissionCheck(TasksFragment target, TicketTaskStep taskStep, TakeImageTaskAction takeImageAction) {
        // requireActivity throws IllegalStateException when the fragment is not attached, so this
        // must only be called while attached.
        FragmentActivity activity = target.requireActivity();
        if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_STARTCAPTUREIMAGE)) {
            target.startCaptureImage(taskStep, takeImageAction);
        } else {
            // Stored before asking, because the result arrives later through a separate callback
            // that carries only the request code.
            PENDING_STARTCAPTUREIMAGE = new TasksFragmentStartCaptureImagePermissionRequest(target, taskStep, takeImageAction);
            // Asked through the fragment, so the result is delivered to the fragment's
            // onRequestPermissionsResult.
            target.requestPermissions(PERMISSION_STARTCAPTUREIMAGE, REQUEST_STARTCAPTUREIMAGE);
        }
    }

    static void startRecordVideoWithPermissionCheck(TasksFragment target, TicketTaskStep taskStep, RecordVideoTaskAction recordVideoAction) {
        FragmentActivity activity = target.requireActivity();
        if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_STARTRECORDVIDEO)) {
            target.startRecordVideo(taskStep, recordVideoAction);
        } else {
            PENDING_STARTRECORDVIDEO = new TasksFragmentStartRecordVideoPermissionRequest(target, taskStep, recordVideoAction);
            target.requestPermissions(PERMISSION_STARTRECORDVIDEO, REQUEST_STARTRECORDVIDEO);
        }
    }

    static void onRequestPermissionsResult(TasksFragment target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STARTCAPTUREIMAGE:
                // Every listed permission must be granted: for example, camera granted but audio
                // denied counts as a denial. The null check covers a result that arrives with no
                // stored request.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_STARTCAPTUREIMAGE != null) {
                        PENDING_STARTCAPTUREIMAGE.grant();
                    }
                } else {
                    // After a refusal, a false rationale flag usually means the system will not
                    // prompt again, and that case goes to onCameraPermissionRequestDenied, while a
                    // plain refusal goes to onCameraPermissionWasDenied.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTCAPTUREIMAGE)) {
                        target.onCameraPermissionRequestDenied();
                    } else {
                        target.onCameraPermissionWasDenied();
                    }
                }
                // Cleared whatever the outcome, so a later result cannot replay an old step.
                PENDING_STARTCAPTUREIMAGE = null;
                break;
            case REQUEST_STARTRECORDVIDEO:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_STARTRECORDVIDEO != null) {
                        PENDING_STARTRECORDVIDEO.grant();
                    }
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTRECORDVIDEO)) {
                        target.onCameraPermissionRequestDenied();
                    } else {
                        target.onCameraPermissionWasDenied();
                    }
                }
                PENDING_STARTRECORDVIDEO = null;
                break;
            default:
                break;
        }
    }

    /**
     * Remembers one capture call until the permission result arrives, and each method does nothing
     * once the fragment has been collected.
     */
    private static final class TasksFragmentStartCaptureImagePermissionRequest implements GrantableRequest {
        private final WeakReference<TasksFragment> weakTarget;

        private final TicketTaskStep taskStep;

        private final TakeImageTaskAction action;
        private TasksFragmentStartCaptureImagePermissionRequest(TasksFragment target, TicketTaskStep taskStep, TakeImageTaskAction action) {
            this.weakTarget = new WeakReference<>(target);
            this.taskStep = taskStep;
            this.action = action;
        }

        @Override
        public void proceed() {
            TasksFragment target = weakTarget.get();
            if (target == null) return;
            // Asks again with the same code, so the result comes back into this same flow.
            target.requestPermissions(PERMISSION_STARTCAPTUREIMAGE, REQUEST_STARTCAPTUREIMAGE);
        }

        @Override
        public void cancel() {
            TasksFragment target = weakTarget.get();
            if (target == null) return;
            // Cancelling is reported like a plain refusal, not like a permanent one.
            target.onCameraPermissionWasDenied();
        }

        @Override
        public void grant() {
            TasksFragment target = weakTarget.get();
            if (target == null) return;
            target.startCaptureImage(taskStep, action);
        }
    }

    /**
     * Follows the capture request's pattern, replaying startRecordVideo with the stored step and
     * video action.
     */
    private static final class TasksFragmentStartRecordVideoPermissionRequest implements GrantableRequest {
        private final WeakReference<TasksFragment> weakTarget;

        private final TicketTaskStep taskStep;

        private final RecordVideoTaskAction action;
        private TasksFragmentStartRecordVideoPermissionRequest(TasksFragment target, TicketTaskStep taskStep, RecordVideoTaskAction action) {
            this.weakTarget = new WeakReference<>(target);
            this.taskStep = taskStep;
            this.action = action;
        }

        @Override
        public void proceed() {
            TasksFragment target = weakTarget.get();
            if (target == null) return;
            target.requestPermissions(PERMISSION_STARTRECORDVIDEO, REQUEST_STARTRECORDVIDEO);
        }

        @Override
        public void cancel() {
            TasksFragment target = weakTarget.get();
            if (target == null) return;
            target.onCameraPermissionWasDenied();
        }

        @Override
        public void grant() {
            TasksFragment target = weakTarget.get();
            if (target == null) return;
            target.startRecordVideo(taskStep, action);
        }
    }
}

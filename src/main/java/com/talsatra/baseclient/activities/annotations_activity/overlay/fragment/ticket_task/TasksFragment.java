/*
 * Drives a ticket's procedures (ticket tasks) inside an overlay: it loads the tasks, picks which
 * one is current, shows its steps in a pager with a bottom bar, and reports user progress to a
 * TicketTaskHandler. Tasks come from saved state or from DataBaseManager, and the list is then
 * kept up to date in place by refreshes and event-bus events. Step actions that need the camera or
 * a scanner go through a two-field handoff: the pending step and action are stored, an external
 * screen is launched, and its result is routed back through consumeIntentData. A "v1" ticket
 * version sends camera requests through the host activity's startActivityForResult with public
 * request codes. Any other version uses the fragment's own result launchers.
 */
package com.talsatra.baseclient.activities.annotations_activity.overlay.fragment.ticket_task;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.annotations_activity.AnnotationsViewContentRouterActivity;
import com.talsatra.baseclient.activities.annotations_activity.overlay.fragment.ticket_task.dialog.TicketTaskResultsDialogFragment;
import com.talsatra.baseclient.activities.qr.QRActivity;
import com.talsatra.baseclient.camera.CameraActivity;
import com.talsatra.baseclient.capturemedia.CaptureMediaActivity;
import com.talsatra.baseclient.dialogs.ticket_tasks.TicketTasksAdapter;
import com.talsatra.baseclient.dialogs.ticket_tasks.TicketTasksDialogFragment;
import com.talsatra.baseclient.utils.DialogHelper;
import com.talsatra.baseclient.utils.MediaUtil;
import com.talsatra.baseclient.utils.ticket_task.TicketTaskPopupMenu;
import com.talsatra.baseclient.utils.ticket_task.TicketTaskUtils;
import com.talsatra.baseclient.views.StepsBottomBarView;
import com.talsatra.common.bus.FBEventBus;
import com.talsatra.common.bus.events.knowledge.KnowledgeMediaItemDownloadedEvent;
import com.talsatra.common.bus.events.ticket_task.TicketTaskActionMediaDownloadedEvent;
import com.talsatra.common.bus.events.ticket_task.TicketTaskActionMediaUploadedEvent;
import com.talsatra.common.bus.events.ticket_task.TicketTaskStepDataReceivedEvent;
import com.talsatra.common.bus.events.ticket_task.TicketTaskUpdatedEvent;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTaskStep;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.RecordVideoTaskAction;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.ScanBarcodeTaskAction;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.TakeImageTaskAction;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.TicketTaskAction;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.TicketTaskMediaAction;
import com.talsatra.common.help_lightning.TicketTaskHandler;
import com.talsatra.common.help_lightning.TicketTaskHandlerProvider;
import com.talsatra.common.job.core.FBJobManager;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.ViewUtils;
import com.talsatra.common.utils.logic.TicketTaskFileUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;
import timber.log.Timber;

@RuntimePermissions
public class TasksFragment extends BaseOverlayFragment implements TicketTasksAdapter.OnTicketTaskActionListener,
        TicketTaskStepItemsAdapter.OnActionTakenListener, TicketTaskStepItemsAdapter.ActionsDelegate {
    /**
     * Log tag used by the Log.d and Log.e calls; Timber calls use their own tagging.
     */
    private static final String TAG = "TasksFragment";
    /**
     * Argument key for the ticket id; newInstance writes it and onCreate reads it back into
     * mTicketId.
     */
    private static final String TICKET_ID = "ticket_id";
    private static final String TICKET_CHAT_ROOM_ID = "ticket_chat_room_id";
    /**
     * Argument key for an optional task UUID; if that task is still new when the tasks load, it is
     * started automatically.
     */
    private static final String START_TASK_UID = "start_task_uid";
    private static final String TICKET_VERSION = "ticket_version";
    /**
     * The saved-state keys store the task list, the index of the current task in that list, and
     * the pager position of its step; -1 in either index means none.
     */
    private static final String SAVE_STATE_ARG_TICKET_TASKS = "ticket_tasks";
    private static final String SAVE_STATE_ARG_CURRENT_TASK_INDEX = "current_ticket_task_index";
    private static final String SAVE_STATE_ARG_CURRENT_TASK_STEP_INDEX = "current_ticket_task_step_index";
    /**
     * Child indices of mViewFlipper: page 1 shows the running task's steps and page 0 shows the
     * start or downloading placeholder.
     */
    private static final int TASK_PROGRESS_VIEW_INDEX = 1;
    private static final int START_TASK_VIEW_INDEX = 0;
    /**
     * Request code for the steps list screen; onActivityResult handles it and passes every other
     * code to super.
     */
    private static final int SELECT_TICKET_TASK_STEP_REQUEST = 654;

    /**
     * Base for the media request codes: 2000 + 3 = 2003 for media data and 2000 + 101 = 2101 for
     * the in-app camera fallback.
     */
    private static final int TICKET_TASK_FRAGMENT_UID = 2000;
    public static final int TICKET_TASK_REQUEST_CODE_MEDIA_DATA = TICKET_TASK_FRAGMENT_UID + 3;
    public static final int TICKET_TASK_REQUEST_CODE_CAPTURE_MEDIA = TICKET_TASK_FRAGMENT_UID + 101;

    /**
     * Public codes used only on the "v1" path, where the host activity rather than this fragment
     * launches the native camera, so the activity receives these results.
     */
    public static final int TICKET_TASK_REQUEST_CODE_TAKE_PHOTO = 3002;
    public static final int TICKET_TASK_REQUEST_CODE_CAPTURE_VIDEO = 3003;

    /**
     * Pager position to restore for the current task. -1 means "not chosen", and showTaskUi then
     * works out the step from the task's state.
     */
    private int mCurrentStepIndex = -1;

    /**
     * Last tasks list dialog shown; closeTasksDialog dismisses it before any task action runs or a
     * new dialog opens.
     */
    private TicketTasksDialogFragment mTasksDialogFragment;

    private ViewFlipper mViewFlipper;
    private TextView mTaskName;
    private TextView mStartTaskButton;
    private ImageView mStartTaskImage;
    private TextView mStartTaskTitle;
    private TextView mStartTaskDescription;
    private ProgressBar mProceduresDownloadingProgress;

    private StepsBottomBarView mStepsBottomBarView;
    private ViewPager mStepsViewPager;
    private TicketTaskStepsContainerPagerAdapter mStepsContainerPagerAdapter;
    private int mTicketId;
    private String mChatRoomId;
    private String mStartTaskUid;
    /**
     * Tasks of this ticket. The same list object is handed to the handler factory and is later
     * changed in place by mergeTasksList and onTicketTaskUpdatedEvent instead of being replaced.
     */
    private List<TicketTask> mTicketTasks;
    private TicketTask mCurrentTask;
    /**
     * Receives every task and step action. It is null until initProceduresState runs after the
     * tasks are available.
     */
    private TicketTaskHandler mTicketProcedureEventsHandler;

    /**
     * Packs the four values into the argument bundle so they survive fragment recreation; onCreate
     * unpacks them.
     */
    public static TasksFragment newInstance(String ticketVersion, int ticketId, String chatRoomId, String startTaskUid) {
        TasksFragment fragment = new TasksFragment();
        Bundle args = new Bundle();
        args.putInt(TICKET_ID, ticketId);
        args.putString(TICKET_CHAT_ROOM_ID, chatRoomId);
        args.putString(START_TASK_UID, startTaskUid);
        args.putString(TICKET_VERSION, ticketVersion);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Optional callback on the host activity, told the number of new tasks each time
     * updateTasksListInfo recounts them.
     */
    public interface NewTasksCountObserver {
        void onNewTasksCountChanged(int newTasksCount);
    }

    public TasksFragment() {
        // Required empty public constructor
    }

    /**
     * Reads the arguments and registers with the event bus here rather than in onStart, so events
     * keep arriving until onDestroy even while the view is gone; the handlers guard UI work with
     * isAdded and getView checks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTicketId = getArguments().getInt(TICKET_ID);
            mChatRoomId = getArguments().getString(TICKET_CHAT_ROOM_ID);
            mStartTaskUid = getArguments().getString(START_TASK_UID);
            mTicketVersion = getArguments().getString(TICKET_VERSION);
        }
        FBEventBus.getBus().register(this);
    }

    /**
     * Runs after onViewCreated, so initUI has already shown the empty start view. Saved state
     * takes precedence. For example, a saved task index of 1 with step index 2 restores the second
     * task and page 2. Without saved tasks, the list is loaded asynchronously from the database
     * and initialization happens in the callback.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        List<TicketTask> ticketTasks;
        if (savedInstanceState != null &&
                (ticketTasks = savedInstanceState.getParcelableArrayList(SAVE_STATE_ARG_TICKET_TASKS)) != null) {
            this.mTicketTasks = ticketTasks;

            int selectedTicketTaskIndex = savedInstanceState.getInt(SAVE_STATE_ARG_CURRENT_TASK_INDEX, -1);
            // The step index is restored only together with a task; otherwise mCurrentStepIndex
            // stays -1.
            if (selectedTicketTaskIndex != -1) {
                this.mCurrentTask = mTicketTasks.get(selectedTicketTaskIndex);
                this.mCurrentStepIndex = savedInstanceState.getInt(SAVE_STATE_ARG_CURRENT_TASK_STEP_INDEX, -1);
            }

            initProceduresState();
        } else {
            DataBaseManager.getInstance().getTicketTasks(mTicketId, loadedTasks -> {
                this.mTicketTasks = loadedTasks;
                initProceduresState();
            });
        }
    }

    /**
     * Creates the handler before picking a task, because startInitialTask can call onStartTask,
     * which uses the handler at once. A restored task keeps its restored step index.
     */
    private void initProceduresState() {
        mTicketProcedureEventsHandler = createEventsHandler();
        if (mCurrentTask == null) {
            initActiveTask();
        } else {
            setCurrentTask(mCurrentTask, true);
        }
    }

    /**
     * Order matters: an auto-started task wins; otherwise the active task, or a new one, becomes
     * current; the bottom bar badge is refreshed last. It does nothing when no tasks are loaded.
     */
    private void initActiveTask() {
        if (mTicketTasks == null || mTicketTasks.isEmpty()) {
            return;
        }

        // start initial task if needed
        if (startInitialTask()) {
            return;
        }

        // init with current task if needed
        if (mCurrentTask == null) {
            // An existing current task is kept; the utility picks a replacement only when none is
            // selected, and it may return null, which leaves the start view shown.
            setCurrentTask(TicketTaskUtils.getActiveOrNewTicketTask(mTicketTasks));
        }

        // init bottom bar
        updateTasksListInfo();
    }

    /**
     * Returns true only when a start UUID was given, a task with that UUID exists, and the task is
     * still new; in that case the task has just been started.
     */
    private boolean startInitialTask() {
        if(!TextUtils.isEmpty(mStartTaskUid)) {
            TicketTask initialTask = TicketTaskUtils.getTicketTaskByUuidFromCollection(mTicketTasks, mStartTaskUid);
            if(initialTask != null && initialTask.isNew()) {
                onStartTask(initialTask);
                return true;
            }
        }
        return false;
    }

    /**
     * A parent fragment that provides handlers is preferred over the activity. If neither provides
     * one, it throws, because the fragment cannot record any progress without a handler.
     */
    private TicketTaskHandler createEventsHandler() {
        if (getParentFragment() instanceof TicketTaskHandlerProvider) {
            return ((TicketTaskHandlerProvider) getParentFragment()).createTicketTaskHandler(mTicketId, mChatRoomId, mTicketTasks);
        } else if (getActivity() instanceof TicketTaskHandlerProvider) {
            return ((TicketTaskHandlerProvider) getActivity()).createTicketTaskHandler(mTicketId, mChatRoomId, mTicketTasks);
        } else {
            throw new RuntimeException("Parent fragment or activity should implement TicketTaskHandlerProvider");
        }
    }

    /**
     * The cast requires mTicketTasks to be an ArrayList. The current task is saved as its position
     * in the list, and the step is taken from the live pager rather than from mCurrentStepIndex.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mTicketTasks != null) {
            outState.putParcelableArrayList(SAVE_STATE_ARG_TICKET_TASKS, (ArrayList<? extends Parcelable>) mTicketTasks);
            outState.putInt(SAVE_STATE_ARG_CURRENT_TASK_INDEX, (mCurrentTask == null) ? -1 : mTicketTasks.indexOf(mCurrentTask));
            outState.putInt(SAVE_STATE_ARG_CURRENT_TASK_STEP_INDEX, (mCurrentTask != null) ? mStepsViewPager.getCurrentItem() : -1);
        }
    }

    /**
     * Keeps the visible page in mCurrentStepIndex so that, when the view is recreated, initUI's
     * showTaskUi reopens the same step.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mCurrentStepIndex = (mCurrentTask == null) ? -1 : mStepsViewPager.getCurrentItem();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate.
        FBEventBus.getBus().unregister(this);
    }

    /**
     * Public entry for switching to a task by UUID. Reselecting the current task is a no-op, so
     * the pager keeps its page. An unknown UUID, or a list that is not loaded yet, changes
     * nothing.
     */
    public void selectCurrentTaskById(String taskUuid) {
        if (mCurrentTask != null && mCurrentTask.getTaskUuid().equals(taskUuid)) {
            Timber.d("selectCurrentTaskById, current task already selected: %s", taskUuid);
            return;
        }

        if (mTicketTasks != null) {
            for (TicketTask task : this.mTicketTasks) {
                if (task.getTaskUuid().equals(taskUuid)) {
                    Timber.d("selectCurrentTaskById, selected task: %s", taskUuid);
                    setCurrentTask(task);
                    break;
                }
            }
        }
    }

    /**
     * Switching tasks this way resets the step index, so the new task opens on the step derived
     * from its state.
     */
    private void setCurrentTask(TicketTask ticketTask) {
        setCurrentTask(ticketTask, false);
    }

    /**
     * Only the restore path passes true. Without a view, only the fields change, and initUI shows
     * the task once the view exists.
     */
    private void setCurrentTask(TicketTask ticketTask, boolean keepCurrentStepIndex) {
        this.mCurrentTask = ticketTask;
        if (!keepCurrentStepIndex) {
            this.mCurrentStepIndex = -1;
        }

        if (isAdded() && getView() != null) {
            showTaskUi();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tasks, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI(view);
    }

    /**
     * Binds the views and wires the controls. The bar's previous and next buttons move the pager
     * by one; ViewPager clamps out-of-range positions, so pressing previous on the first step
     * stays there.
     */
    private void initUI(View view) {
        mStepsBottomBarView = view.findViewById(R.id.steps_controller);
        mStepsViewPager = view.findViewById(R.id.steps_pager);
        mViewFlipper = view.findViewById(R.id.procedure_flipper);
        mTaskName = view.findViewById(R.id.task_name);
        mStartTaskButton = view.findViewById(R.id.start_task_button);
        mStartTaskImage = view.findViewById(R.id.start_task_image);
        mStartTaskTitle = view.findViewById(R.id.start_task_title);
        mStartTaskDescription = view.findViewById(R.id.start_task_description);
        mProceduresDownloadingProgress = view.findViewById(R.id.procedures_syncing_progress);
        mStepsBottomBarView.setActionsListener(new StepsBottomBarView.IBarActions() {
            @Override
            public void onPreviousStep() {
                setPagerCurrentItem(mStepsViewPager.getCurrentItem() - 1, true);
            }

            @Override
            public void onNextStep() {
                setPagerCurrentItem(mStepsViewPager.getCurrentItem() + 1, true);
            }

            @Override
            public void onAllProcedures() {
                showAllTasksDialog();
            }

            @Override
            public void onAllSteps() {
                showStepsList();
            }
        });

        // Each page change moves the bar's 1-based step counter and calls the knowledge-image
        // hook.
        mStepsViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                updatePageControls(i);
                updateTaskARKnowledgeImages(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // The button is visible only for new tasks (see showTaskUi), so this starts the task on
        // display.
        mStartTaskButton.setOnClickListener(v -> onStartTask(mCurrentTask));
        // Reads the state of the step fragment currently in the pager, so the popup menu offers
        // actions that fit that step.
        view.findViewById(R.id.task_more_details).setOnClickListener(v -> {
            TicketTaskStep.TicketTaskState state = mStepsContainerPagerAdapter.getStepFragmentAt(mStepsViewPager,
                    mStepsViewPager.getCurrentItem()).getStepState();
            new TicketTaskPopupMenu(v.getContext(), v, this, mCurrentTask, state).show();
        });

        // Needed when the view is created after the tasks are already loaded, such as after
        // onDestroyView; otherwise the view would stay blank until the next task change.
        updateTasksListInfo();
        showTaskUi();
    }

    /**
     * Rebuilds the steps UI from mCurrentTask, with a fresh pager adapter each time. When there is
     * no task, it shows the start placeholder and locks the bar at step 1 of 1.
     */
    private void showTaskUi() {
        if (mCurrentTask != null) {
            mStepsContainerPagerAdapter = new TicketTaskStepsContainerPagerAdapter(getChildFragmentManager(), mCurrentTask);
            mStepsViewPager.setAdapter(mStepsContainerPagerAdapter);

            mViewFlipper.setDisplayedChild(TASK_PROGRESS_VIEW_INDEX);

            // The bar's total comes from the sorted steps, the same order the pager is expected to
            // show.
            mStepsBottomBarView.setTotalSteps(mCurrentTask.sortStepsAndReturn().size());

            mTaskName.setText(mCurrentTask.getProcedureName());
            mStartTaskButton.setVisibility(mCurrentTask.isNew() ? View.VISIBLE : View.GONE);

            // Picks the opening page. A stored index wins; otherwise an active or paused task
            // opens at its current active step, and any other task opens at 0. For example, an
            // active task whose active step index is 3 opens page 3 and the bar shows step 4.
            int currentStepIndex = mCurrentStepIndex;
            if (currentStepIndex < 0) {
                currentStepIndex = mCurrentTask.isActive() || mCurrentTask.isPaused()
                        ? mCurrentTask.getCurrentActiveStepIndex() : 0;
            }

            // Jumps without animation. The bar and image hook are updated directly as well, since
            // the page listener may not fire when the position does not change.
            setPagerCurrentItem(currentStepIndex, false);
            updatePageControls(currentStepIndex);
            updateTaskARKnowledgeImages(currentStepIndex);

            mStepsBottomBarView.enableStepsControl(true);
        } else {
            mViewFlipper.setDisplayedChild(START_TASK_VIEW_INDEX);
            updateStartTaskView();
            mStepsBottomBarView.enableStepsControl(false);
            mStepsBottomBarView.setTotalSteps(1);
            mStepsBottomBarView.setCurrentStep(1);
        }
    }

    /**
     * Recounts new tasks for the bar badge and the optional activity observer. It returns quietly
     * before the view or the list exists.
     */
    private void updateTasksListInfo() {
        if (!isAdded() || getView() == null || mTicketTasks == null) {
            return;
        }

        int newTasksCount = TicketTaskUtils.getNewTicketTasksCount(mTicketTasks);
        mStepsBottomBarView.invalidateTasksBadge(newTasksCount);

        if (getActivity() instanceof NewTasksCountObserver) {
            NewTasksCountObserver newTasksCountObserver = ((NewTasksCountObserver) getActivity());
            newTasksCountObserver.onNewTasksCountChanged(newTasksCount);
        }
    }

    /**
     * Reloads from the database and merges into the existing list instead of replacing it, so the
     * list object the handler was given stays the same. Then it reselects a task if none is
     * current.
     */
    public void refreshTicketTasksAndInfo() {
        DataBaseManager.getInstance().getTicketTasks(mTicketId, ticketTasks -> {
            mergeTasksList(ticketTasks);
            initActiveTask();
            updateTasksListInfo();
        });
    }

    /**
     * Makes the list hold the same tasks as the fresh one, compared with equals. For example,
     * current [A, B] and fresh [B, C] become [A, B, C] after adding and [B, C] after removing.
     * Existing instances are kept, not swapped for the fresh copies, and new tasks are appended at
     * the end.
     */
    private void mergeTasksList(List<TicketTask> ticketTasks) {
        for (TicketTask task : ticketTasks) {
            if (!this.mTicketTasks.contains(task)) {
                this.mTicketTasks.add(task);
            }
        }

        Iterator<TicketTask> iterator = this.mTicketTasks.iterator();
        while (iterator.hasNext()) {
            if (!ticketTasks.contains(iterator.next())) {
                iterator.remove();
            }
        }
    }

    /**
     * Converts the 0-based pager position to the bar's 1-based step number.
     */
    private void updatePageControls(int pagerIndex) {
        mStepsBottomBarView.setCurrentStep(pagerIndex + 1);
    }

    /**
     * Forwards the action to the handler first, then tells the page currently shown which item
     * changed. The item's position is found with indexOf in the step's item list, so -1 is passed
     * if the action is not in it.
     */
    @Override
    public void onActionTaken(TicketTaskStep ticketTaskStep,
                              @NonNull TicketTaskAction ticketTaskAction, long completionValue) {
        mTicketProcedureEventsHandler.onTicketTaskActionTaken(mCurrentTask, ticketTaskStep, ticketTaskAction, completionValue);
        int stepIndex = ticketTaskStep.getStepItems().indexOf(ticketTaskAction);
        mStepsContainerPagerAdapter.getStepFragmentAt(mStepsViewPager, mStepsViewPager.getCurrentItem()).onActionTaken(stepIndex);
    }

    /**
     * Refreshes the finished page, then looks up a branch target before reporting the finish. With
     * a target, it moves there. A target before the finished step counts as a redo; for example,
     * finishing index 4 with a branch to index 1 resets the steps from 1 up to 4 first. Without a
     * target, the last step finishes the procedure and any other step advances one page.
     */
    @Override
    public void onStepFinished(TicketTaskStep finishedTicketTaskStep, boolean isLastStep) {
        mStepsContainerPagerAdapter.getStepFragmentAt(mStepsViewPager, mStepsViewPager.getCurrentItem()).updateStepState();
        TicketTaskStep nextStep = mCurrentTask.getNextBranchTaskStep(finishedTicketTaskStep);
        mTicketProcedureEventsHandler.onTicketTaskStepFinished(mCurrentTask, finishedTicketTaskStep);
        if (nextStep != null) {
            int selectedStepIndex = mCurrentTask.getStepIndexWithId(nextStep);
            int finishedStepIndex = mCurrentTask.getStepIndexWithId(finishedTicketTaskStep);
            if (selectedStepIndex < finishedStepIndex) {
                // we have redo
                mCurrentTask.redoAllStepsBefore(finishedStepIndex, selectedStepIndex);
                mStepsContainerPagerAdapter.getStepFragmentAt(mStepsViewPager, mStepsViewPager.getCurrentItem())
                        .updateStepState();
            }

            setItemPosition(selectedStepIndex);
        } else if (isLastStep) {
            finishProcedure();
        } else {
            setItemPosition(mStepsViewPager.getCurrentItem() + 1);
        }
    }

    /**
     * Negative positions and positions past the adapter count are ignored. The target page's state
     * is refreshed before the smooth scroll, so it shows up to date when it arrives.
     */
    private void setItemPosition(int position) {
        Log.d(TAG, "setItemPosition: " + position);
        int pagerAdapterCount = mStepsContainerPagerAdapter.getCount();
        if (position >= 0 && position <= pagerAdapterCount) {
            mStepsContainerPagerAdapter.getStepFragmentAt(mStepsViewPager, position).updateStepState();
            setPagerCurrentItem(position, true);
        }
    }

    /**
     * Single place where the pager moves programmatically, logged for tracing.
     */
    private void setPagerCurrentItem(int position, boolean smoothScroll) {
        Log.d(TAG, "setPagerCurrentItem: " + position);
        mStepsViewPager.setCurrentItem(position, smoothScroll);
    }

    /**
     * The passed task is only logged; the redo applies to the page shown in the current task. The
     * step fragment performs the redo and returns the step, the handler records it, and the page
     * then redraws its state.
     */
    @Override
    public void onRedoCurrentStep(TicketTask ticketTask) {
        Log.d(TAG, "onRedoCurrentStep: " + ticketTask);
        TicketTaskStep redoStep = mStepsContainerPagerAdapter.getStepFragmentAt(mStepsViewPager, mStepsViewPager.getCurrentItem()).redoStep();
        mTicketProcedureEventsHandler.onTicketTaskStepRedo(mCurrentTask, redoStep);
        mStepsContainerPagerAdapter.getStepFragmentAt(mStepsViewPager, mStepsViewPager.getCurrentItem()).updateStepState();
    }

    /**
     * The order is required: the results dialog in onProcedureFinished reads mCurrentTask, so the
     * task is cleared only afterwards, which also switches the UI to the start view.
     */
    private void finishProcedure() {
        Log.d(TAG, "onStepFinished, last step -> show results");
        mTicketProcedureEventsHandler.finishTask(mCurrentTask);
        onProcedureFinished();
        setCurrentTask(null);
    }

    /**
     * When the ticket has exactly one task, the activity and then the parent fragment may take
     * over the finish by returning true from onSingleProcedureFinished. Otherwise, or if neither
     * does, the results dialog is shown for the finished task.
     */
    private void onProcedureFinished() {
        if(mTicketTasks.size() == 1) {
            Log.d(TAG, "Finished single procedure in a ticket");
            FragmentActivity parentActivity = getActivity();
            if(parentActivity instanceof ProceduresHandler &&
                    ((ProceduresHandler) parentActivity).onSingleProcedureFinished()) {
                Log.d(TAG, "Procedure finish handled by external ProceduresHandler");
                return;
            }

            Fragment parentFragment = getParentFragment();
            if(parentFragment instanceof ProceduresHandler &&
                    ((ProceduresHandler) parentFragment).onSingleProcedureFinished()) {
                Log.d(TAG, "Procedure finish handled by external ProceduresHandler");
                return;
            }
        }

        TicketTaskResultsDialogFragment.newInstance(mCurrentTask).
                show(getFragmentManager(), "TicketTaskResultsDialogFragment");
    }

    /**
     * Opens the routed steps list screen for the current task; the chosen step comes back in
     * onActivityResult.
     */
    private void showStepsList() {
        Intent startIntent = new Intent(getContext(), AnnotationsViewContentRouterActivity.class)
                .putExtra("extra_route", 9)
                .putExtra("extra_ticket_task", (Parcelable) mCurrentTask);
        startActivityForResult(startIntent, SELECT_TICKET_TASK_STEP_REQUEST);
    }

    /**
     * A picked step is converted to its index in the current task, and the pager jumps there
     * without animation. A cancelled pick leaves the page unchanged, and request 1235 from
     * onViewTaskDetails goes to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");
        if (requestCode == SELECT_TICKET_TASK_STEP_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                TicketTaskStep selectedTaskStep = data.getParcelableExtra("RESULT_SELECTED_TICKET_TASK_STEP");
                int selectedTaskStepIndex = mCurrentTask.getStepIndex(selectedTaskStep);
                setPagerCurrentItem(selectedTaskStepIndex, false);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Dismisses any open dialog first so two do not stack. The cast requires the list to be an
     * ArrayList, and the dialog reports choices back through this fragment's listener methods.
     */
    private void showAllTasksDialog() {
        closeTasksDialog();

        if (mTicketTasks == null) {
            return;
        }

        mTasksDialogFragment = TicketTasksDialogFragment.newInstance((ArrayList<TicketTask>) this.mTicketTasks);
        mTasksDialogFragment.setTaskActionsListener(this);
        mTasksDialogFragment.show(getChildFragmentManager(), "tasks_list");
    }

    /**
     * Choosing a task in the dialog only shows it; it does not change the task's state.
     */
    @Override
    public void onTaskSelected(TicketTask ticketTask) {
        closeTasksDialog();
        setCurrentTask(ticketTask);
    }

    /**
     * The handler starts the task before it becomes current, and the badge is recounted
     * afterwards, since the count of new tasks can change.
     */
    @Override
    public void onStartTask(TicketTask ticketTask) {
        closeTasksDialog();
        mTicketProcedureEventsHandler.startTask(ticketTask);
        setCurrentTask(ticketTask);
        updateTasksListInfo();
    }

    /**
     * The UI is rebuilt only when the paused task is on screen. The step index resets, so a paused
     * task reopens at its current active step.
     */
    @Override
    public void onPauseTask(TicketTask ticketTask) {
        closeTasksDialog();
        mTicketProcedureEventsHandler.pauseTask(ticketTask);
        if (ticketTask.equals(mCurrentTask)) {
            setCurrentTask(ticketTask);
        }
    }

    /**
     * A resumed task always becomes the one on screen, even if another was shown.
     */
    @Override
    public void onResumeTask(TicketTask ticketTask) {
        closeTasksDialog();
        mTicketProcedureEventsHandler.resumeTask(ticketTask);
        setCurrentTask(ticketTask);
    }

    /**
     * Nothing is cancelled until the user submits the comment dialog; the comment text is passed
     * to the handler, and the start view replaces the task only if it was on screen.
     */
    @Override
    public void onCancelTask(TicketTask ticketTask) {
        closeTasksDialog();
        DialogHelper.showTextInputDialog(getContext(), getString(R.string.add_your_comments), null, null, message -> {
            mTicketProcedureEventsHandler.cancelTask(ticketTask, message);
            if (ticketTask.equals(mCurrentTask)) {
                setCurrentTask(null);
            }
        }, false);
    }

    /**
     * Opens the routed details screen. Its request code 1235 has no branch in onActivityResult, so
     * its result goes to super.
     */
    @Override
    public void onViewTaskDetails(TicketTask ticketTask) {
        closeTasksDialog();
        Intent startIntent = new Intent(getContext(), AnnotationsViewContentRouterActivity.class)
                .putExtra("extra_route", 10)
                .putExtra("extra_ticket_task", (Parcelable) ticketTask);
        startActivityForResult(startIntent, 1235);
    }

    /**
     * Makes the task current before opening the steps list, so the step picked there applies to
     * this task.
     */
    @Override
    public void onViewTaskSteps(TicketTask ticketTask) {
        closeTasksDialog();
        setCurrentTask(ticketTask);
        showStepsList();
    }

    /**
     * Deletes only after confirmation. The emptiness check reads mTicketTasks right after the
     * handler call. With no tasks left, both an activity and a parent fragment acting as
     * ProceduresHandler are told. Otherwise a deleted current task is replaced by the active task,
     * which may be null.
     */
    @Override
    public void onDeleteTask(TicketTask ticketTask) {
        closeTasksDialog();
        DialogHelper.showBasicConfirmDialog(getContext(), R.string.delete_procedure_warning, R.string.no, R.string.yes, () -> {
            mTicketProcedureEventsHandler.deleteTask(ticketTask);
            if (mTicketTasks.isEmpty()) {
                this.setCurrentTask(null);
                if(getActivity() instanceof ProceduresHandler) {
                    ((ProceduresHandler) getActivity()).onAllProceduresRemoved();
                }
                if(getParentFragment() instanceof ProceduresHandler) {
                    ((ProceduresHandler) getParentFragment()).onAllProceduresRemoved();
                }
            } else {
                if (ticketTask.equals(this.mCurrentTask)) {
                    this.setCurrentTask(TicketTaskUtils.getActiveTicketTaskFromCollection(mTicketTasks));
                }
                this.updateTasksListInfo();
            }
        });
    }

    /**
     * The field keeps its last value, so this dismisses the most recently shown dialog instance.
     */
    private void closeTasksDialog() {
        if (mTasksDialogFragment != null) {
            mTasksDialogFragment.dismiss();
        }
    }

    /**
     * Handles uploads only for tasks in this ticket's list. The sticky copy is removed so the same
     * upload is not applied again, and the uploaded file URL becomes the media action's value
     * through the handler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActionMediaUploadedEvent(TicketTaskActionMediaUploadedEvent actionMediaUploadedEvent) {
        TicketTask ticketTask = TicketTaskUtils.getTicketTaskByUuidFromCollection(mTicketTasks, actionMediaUploadedEvent.getTaskUuid());
        if (ticketTask != null) {
            FBEventBus.getBus().removeStickyEvent(actionMediaUploadedEvent);
            mTicketProcedureEventsHandler.updateTicketTaskActionWithValue(ticketTask,
                    (TicketTaskMediaAction) actionMediaUploadedEvent.getTicketTaskAction(),
                    actionMediaUploadedEvent.getUploadedFileUrl());
        }
    }

    /**
     * Applies a task change from elsewhere. Events for other tickets are dropped. A deleted
     * unknown task is ignored; a new task is appended and may become current; a deleted known task
     * is removed; any other task replaces the old instance in the same slot.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTicketTaskUpdatedEvent(TicketTaskUpdatedEvent ticketTaskUpdatedEvent) {
        if (ticketTaskUpdatedEvent.getUpdatedTicketTask().getTicketId() != mTicketId) {
            return;
        }
        Log.d(TAG, "onTicketTaskUpdatedEvent: " + ticketTaskUpdatedEvent.getUpdatedTicketTask().getTaskUuid() + " with state " +
                ticketTaskUpdatedEvent.getUpdatedTicketTask().getProcedureState());

        if (mTicketTasks == null) {
            return;
        }

        TicketTask existingTask = TicketTaskUtils.getTicketTaskByUuidFromCollection(mTicketTasks,
                ticketTaskUpdatedEvent.getUpdatedTicketTask().getTaskUuid());
        if (existingTask == null) {
            if (ticketTaskUpdatedEvent.getUpdatedTicketTask().isDeleted()) {
                return;
            }
            Log.d(TAG, "Added task to list");
            mTicketTasks.add(ticketTaskUpdatedEvent.getUpdatedTicketTask());
            // A newly arrived task can become current if none was selected, and can auto-start if
            // it matches the start UUID and is new.
            initActiveTask();
        } else if (ticketTaskUpdatedEvent.getUpdatedTicketTask().isDeleted()) {
            Log.d(TAG, "Removed task from list");
            mTicketTasks.remove(existingTask);
            // If the removed task was on screen, the view falls back to the start placeholder. The
            // badge is refreshed only in that case because of the return below.
            if (mCurrentTask != null && mCurrentTask.equals(ticketTaskUpdatedEvent.getUpdatedTicketTask())) {
                setCurrentTask(null);
                updateTasksListInfo();
            }
            return;
        } else {
            mTicketTasks.set(mTicketTasks.indexOf(existingTask), ticketTaskUpdatedEvent.getUpdatedTicketTask());
            // Reapplying the current task rebuilds the pager from the new instance and resets the
            // step index, so the page follows the updated state.
            if (mCurrentTask != null && mCurrentTask.equals(ticketTaskUpdatedEvent.getUpdatedTicketTask())) {
                setCurrentTask(ticketTaskUpdatedEvent.getUpdatedTicketTask());
            }
        }

        updateTasksListInfo();
    }

    /**
     * Once a media file for an action has been downloaded, the matching action instance in the
     * in-memory task is updated with the local file; tasks of other tickets are not found and are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaActionLocalDataDownloaded(TicketTaskActionMediaDownloadedEvent ticketTaskActionMediaDownloadedEvent) {
        TicketTask ticketTask = TicketTaskUtils.getTicketTaskByUuidFromCollection(mTicketTasks, ticketTaskActionMediaDownloadedEvent.getTaskUuid());
        if (ticketTask != null) {
            TicketTaskFileUtils.updateTicketTaskActionInstanceWithLocalDataFile(ticketTask, ticketTaskActionMediaDownloadedEvent.getTicketTaskActionId());
        }
    }

    /**
     * Every loaded task is told that the knowledge media item finished downloading, because an
     * item can belong to more than one task.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKnowledgeMediaItemDownloaded(KnowledgeMediaItemDownloadedEvent eventKnowledgeMediaItem) {
        if (mTicketTasks != null) {
            for (TicketTask task: mTicketTasks) {
                task.updateKnowledgeMediaItemIdWithDownloadFinishedState(eventKnowledgeMediaItem.getItemId());
            }
        }
    }

    /**
     * Returns early until initUI has bound the views. With no tasks and a procedure sync job
     * queued for this ticket, it shows a downloading spinner. Otherwise it counts the tasks that
     * can still be continued: 0 gives the done image and texts, and for example 2 gives the start
     * image and the plural text for 2.
     */
    private void updateStartTaskView() {
        if (mStartTaskImage == null || mStartTaskTitle == null || mStartTaskDescription == null ||
                mProceduresDownloadingProgress == null) {
            return;
        }

        if (CollectionUtils.isEmpty(mTicketTasks) && FBJobManager.isWorkboxProcedureSyncingJobPresent(mTicketId)) {
            ViewUtils.hideViews(mStartTaskImage, mStartTaskDescription);
            ViewUtils.showViews(mProceduresDownloadingProgress);
            mStartTaskTitle.setText(R.string.downloading_procedures);
        } else {
            ViewUtils.hideViews(mProceduresDownloadingProgress);
            ViewUtils.showViews(mStartTaskImage, mStartTaskDescription);

            int potentialTicketTasks = TicketTaskUtils.getPotentialForContinueTicketTasksCount(mTicketTasks);
            mStartTaskImage.setImageResource(potentialTicketTasks > 0 ? R.drawable.start_task_image : R.drawable.ic_procedure_done);
            mStartTaskTitle.setText(potentialTicketTasks > 0 ? R.string.start_new_task : R.string.start_new_task_no_potenital_to_start);
            mStartTaskDescription.setText(potentialTicketTasks > 0 ?
                    getResources().getQuantityString(R.plurals.procedures_to_accomplish, potentialTicketTasks, potentialTicketTasks)
                    : getString(R.string.start_new_task_description_no_potential_to_start));
        }
    }

    /**
     * Called on every page change but only logs the position.
     */
    private void updateTaskARKnowledgeImages(int positionIndex) {
        Log.d(TAG, "updateTaskARKnowledgeImages with position = [" + positionIndex + "]");
    }

    /**
     * Category name reported by the base overlay fragment for analytics.
     */
    @Override
    protected String getAnalyticsCategory() {
        return "Procedures";
    }

    /**
     * Step and action waiting for an external result. The request methods set them before
     * launching, and consumeIntentData clears them after a result is handled.
     */
    private TicketTaskStep mDelegatedTicketTaskStep;
    private TicketTaskAction mDelegatedAction;
    /**
     * Result launchers must be registered before the fragment is created, which is why they are
     * field initializers. This one receives CaptureMediaActivity's return value and turns it into
     * a MEDIA event.
     */
    ActivityResultLauncher<Intent> mediaActionResultRequest =  registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            consumeIntentData(new TicketTaskStepDataReceivedEvent(TicketTaskStepDataReceivedEvent.Type.MEDIA, result.getData()));
        }
    });
    /**
     * The native photo app succeeded, so the second stage runs with type 0, the same value the
     * camera fallback uses for images.
     */
    ActivityResultLauncher<Intent> requestImageActionRequest =  registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            onActionCaptureMediaResult(0);
        }
    });

    /**
     * The native video app succeeded, so the second stage runs with type 1, the value used for
     * video.
     */
    ActivityResultLauncher<Intent> requestVideoActionRequest =  registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            onActionCaptureMediaResult(1);
        }
    });

    /**
     * The in-app camera fallback reports the media type in the "TYPE" extra; -1 is passed if it is
     * missing.
     */
    ActivityResultLauncher<Intent> requestMediaActionRequest =  registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            onActionCaptureMediaResult(result.getData().getIntExtra("TYPE", -1));
        }
    });
    /**
     * The QR scanner's result is wrapped as a QR event and read by handleQRActionResultIntent.
     */
    ActivityResultLauncher<Intent> qrActionRequest = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            consumeIntentData(new TicketTaskStepDataReceivedEvent(TicketTaskStepDataReceivedEvent.Type.QR, result.getData()));
        }
    });

    /**
     * Only the exact string "v1" selects the host-activity path; null or any other value uses the
     * launchers.
     */
    private String mTicketVersion;

    /**
     * Remembers the step and action before launching the scanner, so the result can be applied to
     * them.
     */
    @Override
    public void onScanBarcodeActionRequested(TicketTaskStep step, ScanBarcodeTaskAction action) {
        mDelegatedAction = action;
        mDelegatedTicketTaskStep = step;
        Intent qrScannerIntent = QRActivity.createIntent(getContext(), null,
                1, null, true, false, null);
        qrActionRequest.launch(qrScannerIntent);
    }

    /**
     * Goes through the generated dispatcher, which calls startCaptureImage once CAMERA is granted.
     */
    @Override
    public void onCaptureImageActionRequested(TicketTaskStep step, TakeImageTaskAction action) {
        TasksFragmentPermissionsDispatcher.startCaptureImageWithPermissionCheck(this, step, action);
    }

    /**
     * The native camera gets a public URI, while the in-app camera fallback, used when no app
     * handles the native intent, gets the plain file URI for the same action file. On "v1" the
     * host activity launches it with 3002 or 2101; otherwise the launchers receive the result.
     */
    @NeedsPermission(Manifest.permission.CAMERA)
    public void startCaptureImage(TicketTaskStep step, TakeImageTaskAction action) {
        mDelegatedAction = action;
        mDelegatedTicketTaskStep = step;
        Uri photoUri =
                TicketTaskFileUtils.getFilePublicUriForActionTaken(getContext(), action, mCurrentTask.getTaskUuid());
        try {
            if("v1".equals(mTicketVersion)) {
                getActivity().startActivityForResult(MediaUtil.createNativeTakePhotoIntent(photoUri), TICKET_TASK_REQUEST_CODE_TAKE_PHOTO);
            } else {
                requestImageActionRequest.launch(MediaUtil.createNativeTakePhotoIntent(photoUri));
            }
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Native take photo app not found", e);
            if("v1".equals(mTicketVersion)) {
                CameraActivity.startForImageCapture(getContext(), null, getString(R.string.menu_title_capture_image),
                        TicketTaskFileUtils.getFileUriForActionTaken(action, mCurrentTask.getTaskUuid()),
                        TICKET_TASK_REQUEST_CODE_CAPTURE_MEDIA);
            } else {
                requestMediaActionRequest.launch(CameraActivity
                        .createCaptureMediaIntent(getContext(), getString(R.string.menu_title_capture_image),
                        0, TicketTaskFileUtils.getFileUriForActionTaken(action, mCurrentTask.getTaskUuid())));
            }

        }
    }

    @Override
    public void onRecordVideoActionRequested(TicketTaskStep step, RecordVideoTaskAction action) {
        TasksFragmentPermissionsDispatcher.startRecordVideoWithPermissionCheck(this, step, action);
    }

    /**
     * The video version of startCaptureImage. On "v1" the native app uses request code 3003 and
     * the fallback 2101, and the fallback is asked for media type 1.
     */
    @NeedsPermission(Manifest.permission.CAMERA)
    public void startRecordVideo(TicketTaskStep step, RecordVideoTaskAction action) {
        mDelegatedAction = action;
        mDelegatedTicketTaskStep = step;
        Uri videoUri =
                TicketTaskFileUtils.getFilePublicUriForActionTaken(getContext(), action, mCurrentTask.getTaskUuid());

        try {
            if("v1".equals(mTicketVersion)) {
                getActivity().startActivityForResult(MediaUtil.createNativeCaptureVideoIntent(videoUri), TICKET_TASK_REQUEST_CODE_CAPTURE_VIDEO);
            } else {
                requestVideoActionRequest.launch(MediaUtil.createNativeCaptureVideoIntent(videoUri));
            }
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Native capture video app not found", e);
            if("v1".equals(mTicketVersion)) {
                CameraActivity.startForVideoRecord(getContext(), null, getString(R.string.menu_title_capture_video),
                        TicketTaskFileUtils.getFileUriForActionTaken(action, mCurrentTask.getTaskUuid()), TICKET_TASK_REQUEST_CODE_CAPTURE_MEDIA);
            } else {
                requestMediaActionRequest.launch(CameraActivity
                        .createCaptureMediaIntent(getContext(), getString(R.string.menu_title_capture_video),
                        1, TicketTaskFileUtils.getFileUriForActionTaken(action, mCurrentTask.getTaskUuid())));
            }
        }
    }

    /**
     * Shows a short toast saying camera access was denied.
     */
    void onCameraPermissionWasDenied() {
        Toast.makeText(getActivity(), R.string.camera_permission_denied, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows an indefinite snackbar anchored above the bottom bar. Its action opens this app's
     * system settings page, started as a new task.
     */
    void onCameraPermissionRequestDenied() {
        Snackbar.make(getView(), R.string.camera_permission_denied, Snackbar.LENGTH_INDEFINITE)
                .setAnchorView(mStepsBottomBarView)
                .setAction(R.string.settings, view -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getContext().getPackageName()));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                })
                .show();
    }

    /**
     * A step data event can still be held sticky by the bus when the fragment comes back to the
     * foreground, so it is taken here as well as by the sticky subscriber.
     */
    @Override
    public void onResume() {
        super.onResume();
        TicketTaskStepDataReceivedEvent stickyEvent = FBEventBus.getBus().getStickyEvent(TicketTaskStepDataReceivedEvent.class);
        if(stickyEvent != null) {
            Log.d(TAG, "onResume and catch event = [" + stickyEvent + "]");
            consumeIntentData(stickyEvent);
        }
    }

    /**
     * Removes the sticky event first, so each result is consumed once even when no action is
     * pending. The result is dropped when no action was delegated, and the pending pair is cleared
     * after a MEDIA or QR result is handled.
     */
    private void consumeIntentData(TicketTaskStepDataReceivedEvent ticketTaskStepDataReceivedEvent) {
        Log.d(TAG, "consumeIntentData with event = [" + ticketTaskStepDataReceivedEvent + "]");
        FBEventBus.getBus().removeStickyEvent(ticketTaskStepDataReceivedEvent);

        if(mDelegatedAction == null) {
            return;
        }

        switch (ticketTaskStepDataReceivedEvent.getType()) {
            case MEDIA:
                handleMediaActionResultIntent(ticketTaskStepDataReceivedEvent.getData());
                break;
            case QR:
                handleQRActionResultIntent(ticketTaskStepDataReceivedEvent.getData());
                break;
            default:
                break;
        }

        mDelegatedAction = null;
        mDelegatedTicketTaskStep = null;
    }

    /**
     * Second stage of a capture. The captured file for the pending action is passed to
     * CaptureMediaActivity, and its return value later arrives as a MEDIA result. On "v1" that
     * result goes to the host activity with request code 2003. Type 0 means image and 1 means
     * video.
     */
    public void onActionCaptureMediaResult(int type) {
        if(mDelegatedAction == null) {
            Log.e(TAG, "onActionCaptureMediaResult - mDelegatedAction is null");
            return;
        }
        if("v1".equals(mTicketVersion)) {
            getActivity()
                    .startActivityForResult(CaptureMediaActivity
                    .createReturnValueIntent(TicketTaskFileUtils.getFileUriForActionTaken(
                            mDelegatedAction, mCurrentTask.getTaskUuid()), type, true, true),
                    TICKET_TASK_REQUEST_CODE_MEDIA_DATA);
        } else {
            mediaActionResultRequest.launch(CaptureMediaActivity
                    .createReturnValueIntent(TicketTaskFileUtils.getFileUriForActionTaken(
                            mDelegatedAction, mCurrentTask.getTaskUuid()), type, true, true));
        }
    }

    /**
     * Hands the result to the page shown now, on the assumption that it is the step that requested
     * the media.
     */
    private void handleMediaActionResultIntent(@NonNull Intent data) {
        mStepsContainerPagerAdapter.getStepFragmentAt(mStepsViewPager, mStepsViewPager.getCurrentItem())
                .onReceiveMediaActionResultIntent(mDelegatedAction, data);
    }

    /**
     * Stores the "scan_result" string on the barcode action and records it through onActionTaken
     * with completion value 0. The cast holds because only onScanBarcodeActionRequested produces
     * QR results.
     */
    private void handleQRActionResultIntent(@NonNull Intent data) {
        if(mDelegatedTicketTaskStep != null && mDelegatedAction != null) {
            ((ScanBarcodeTaskAction) mDelegatedAction).setValue(data.getStringExtra("scan_result"));
            onActionTaken(mDelegatedTicketTaskStep, mDelegatedAction, 0);
        }
    }

    /**
     * The sticky flag means an event posted before registration is delivered when onCreate
     * registers this fragment.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onTicketTaskStepDataReceivedEvent(TicketTaskStepDataReceivedEvent event) {
        Log.d(TAG, "onTicketTaskStepDataReceivedEvent()");
        consumeIntentData(event);
    }

    /**
     * Passes permission answers to the generated dispatcher, which runs the pending camera method
     * when access was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        TasksFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }
}

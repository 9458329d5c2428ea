package com.talsatra.baseclient.activities.main_activity.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.BasePushActivity;
import com.talsatra.baseclient.activities.CropImageWithAnnotationsActivity;
import com.talsatra.baseclient.activities.base.IBaseFragmentEventListener;
import com.talsatra.baseclient.activities.base.IFragmentActivity;
import com.talsatra.baseclient.activities.base.fragments.IOnBackPressedListener;
import com.talsatra.baseclient.activities.main_activity.ImageStepsActivity;
import com.talsatra.baseclient.activities.main_activity.fragments.base.NotificationHandleBaseFragment;
import com.talsatra.baseclient.analytics.GoogleAnalyticsConstants;
import com.talsatra.baseclient.dialogs.DialogFactory;
import com.talsatra.baseclient.enums.EAnnotationsEditorCallerFlowType;
import com.talsatra.baseclient.managers.AnnotationsManager;
import com.talsatra.baseclient.utils.Vibrator;
import com.talsatra.baseclient.utils.fcm.PushedClosedTicket;
import com.talsatra.baseclient.utils.fcm.PushedTicket;
import com.talsatra.baseclient.utils.fcm.TicketListUpdatedPush;
import com.talsatra.baseclient.views.AnnotationsBarView;
import com.talsatra.baseclient.views.AnnotationsStepsView;
import com.talsatra.baseclient.views.TouchImageView;
import com.talsatra.baseclient.views.annotations.AnnotationView;
import com.talsatra.baseclient.views.annotations.ArrowView;
import com.talsatra.baseclient.views.annotations.CircleView;
import com.talsatra.baseclient.views.annotations.FreeDrawView;
import com.talsatra.baseclient.views.annotations.NoteView;
import com.talsatra.baseclient.views.annotations.SquareView;
import com.talsatra.baseclient.views.annotations.models.AnnotationModel;
import com.talsatra.common.analytics.AnalyticsTracker;
import com.talsatra.common.bus.FBEventBus;
import com.talsatra.common.bus.events.call.ARMessageSentEvent;
import com.talsatra.common.bus.events.call.ForceCloseEditorEvent;
import com.talsatra.common.chat.ChatTaskCompletionCallback;
import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.talsatra.common.managers.PersistenceManager;
import com.talsatra.common.managers.ProgressDialogManagerFactory;
import com.talsatra.common.quickBlox.messages.AbsChatMessage;
import com.talsatra.common.quickBlox.messages.image.AnnotationUtils;
import com.talsatra.common.quickBlox.messages.image.AnnotationsInfo;
import com.talsatra.common.quickBlox.messages.image.ImageChatMessage;
import com.talsatra.common.quickBlox.messages.image.ImageChatMessageSendRequest;
import com.talsatra.common.utils.ImageDisplayerFactory;
import com.talsatra.common.utils.ImageManager;
import com.talsatra.common.utils.JavaUtils;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.ResourcesManager;
import com.talsatra.common.utils.SoftKeyboardUtil;
import com.talsatra.common.utils.TicketUtils;
import com.talsatra.common.utils.Toaster;
import com.talsatra.common.utils.UnitConvertor;
import com.talsatra.common.utils.s3uploader.BitmapUtil;
import com.talsatra.common.utils.s3uploader.FileUtils;
import com.talsatra.common.views.annotations.AnnotationsImageFactory;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.yslibrary.android.keyboardvisibilityevent.util.UIUtil;

import org.greenrobot.eventbus.Subscribe;

/**
 * Must be hosted by an activity that implements IFragmentActivity (see initFragmentEventListener).
 * The AnnotationEditorSelectionFragment sheet shown on send calls back into onSendAsImage,
 * onSendAsDiagram or onSendAsAr. onBackPressed returns true to consume a back press while the
 * discard prompt is showing.
 */
public class AnnotationEditorFragment extends NotificationHandleBaseFragment implements NetworkAndInternetStateManager.OnConnectivityListener, IOnBackPressedListener, AnnotationsManager.IOnLayerChangedListener, AnnotationEditorSelectionFragment.IAnnotationSelectionListener {

    private static final String LOG_TAG = "AnnotationEditorFragment";
    /**
     * Alpha given to the undo, redo, delete and duplicate buttons while they are disabled; enabled
     * buttons get alpha 1.
     */
    private final float OPACITY_VALUE = 0.3f;
    /**
     * Bundle keys written by the newInstance factories and prepareArgumentsBundle, and read back
     * in onCreate and handleArguments.
     */
    private static final String TICKET = "TICKET";
    private static final String IMAGE_URL = "IMAGE_URL";
    public static final String SHOULD_MANAGE_VIDEO_CONTROLLER = "MANAGE_VIDEO";
    public static final String IMAGE_RESOLUTION = "IMAGE_RESOLUTION";
    /**
     * Intent extra that carries the rendered annotations image to
     * CropImageWithAnnotationsActivity, next to the cropper's own extras.
     */
    public static final String ANNOTATIONS_URI = "ANNOTATIONS_URI";
    private static final String CHAT_MESSAGE = "PUSH_OBJECT";
    public static final String CALLER_FLOW_TYPE = "caller_flow_type";
    public static final String IMAGE_TYPE_SELECTION_BLOCKED = "IMAGE_TYPE_SELECTION_BLOCKED";
    /**
     * Fixed size of the AR marker image. An image of exactly this size is sent without cropping,
     * the cropper outputs exactly this size, and the minimum annotation size is scaled by the
     * loaded width divided by 640.
     */
    public static final int MARKER_IMAGE_WIDTH = 640; // Size is in pixels. Do not convert to dp.
    public static final int MARKER_IMAGE_HEIGHT = 480; // Size is in pixels. Do not convert to dp.

    /**
     * Passed to AnnotationsImageFactory when the temporary annotations image is rendered before
     * cropping; the resulting file is kept in mLastFile and removed by deleteLastFile.
     */
    private static final String TMP_FILE_SUFFIX = "_tmp_file";
    private static final int NOTE_LIMIT_CHAR = 160;
    private static final String INTERNAL_MESSAGE = "INTERNAL_MESSAGE";

    /**
     * Computed once when the class is initialised; used as the fixed window height of the
     * duplicate-to-layer list dialog.
     */
    public static final int LAYER_DUPLICATE_DIALOG_HEIGHT = UnitConvertor.dpToPx(300);

    //region Fields
    private ImageView mImageFrame;
    private boolean mShouldManageVideoController;
    /**
     * The message being built. It is created in handleArguments (or rebuilt from the given message
     * in loadImageMessage) and collects the image description, per-layer descriptions, annotations
     * info, size and type. Most callbacks below expect it to be non-null.
     */
    private ImageChatMessage mMessageToSend;
    /**
     * Decides return-values mode in handleArguments and whether sendMessage closes the host
     * activity in closeEditorIfNeeded.
     */
    private EAnnotationsEditorCallerFlowType mCallerFlowType;
    /**
     * Pixel size of the source image, read from the file or from the message. It feeds
     * calcScaledImageDimensions, the AR size checks and the resolution checks.
     * sendImageChatMessage overwrites it with 640x480 when it crops to the marker size.
     */
    private int mOriginalImageWidth;
    private int mOriginalImageHeight;
    /**
     * True in RETURN_VALUES_MODE: no ticket is read, the image type sheet is offered unless
     * blocked, and the result goes back to the calling activity through
     * handleReturnValueFinalization.
     */
    private boolean mReturnValueMode;
    private View mVisibleAreaLayout;
    private View mDuplicate;
    /**
     * True while annotations are grouped into steps. It controls whether description edits go to
     * the current layer or to the image title.
     */
    private boolean mIsLayerModeEnabled;
    /**
     * Snapshot used to detect unsaved changes. It stays null until an existing message's
     * annotations are loaded in setAnnotations; while it is null, onBackPressed does not prompt.
     */
    private ChangeTracker mChangeTracker;
    private AnnotationsStepsView mAnnotationStepsView;

    private TextView mImageDescriptionText;
    private boolean mIsInternalMessage;
    /**
     * Set when a note's edit button opens the text dialog. While it is true, the dialog result is
     * written into the selected NoteView.
     */
    private boolean mIsOnEditNoteMode;
    /**
     * Set by the confirm button of the discard prompt so that the back press it triggers passes
     * straight through; reset at the end of onBackPressed.
     */
    private boolean mSkipChangeCheck;
    private IFragmentEventListener mFragmentEventListener;
    private EditText mNoteInput;
    private AnnotationsBarView mAnnotationBarView;
    private AnnotationsManager mAnnotationsManager;
    private TouchImageView mImageView;
    /**
     * Local path of the image being edited. Empty means nothing is loaded, which disables the send
     * item and the annotation actions. On the AR path it is replaced by the resized or cropped
     * file.
     */
    private String mCurrentFilePath;
    /**
     * -1 means no resolution was requested. Only the first newInstance factory sets another value,
     * and handleSpecifiedResolutionSending then caps the output to it.
     */
    private int mImageResolution = -1; //in pixels (width*height)
    /**
     * Temporary annotations image made before cropping. It is deleted before a new one is made and
     * again when the crop result arrives.
     */
    private File mLastFile;
    /**
     * Crop rectangle returned by the cropper. When it is set and the message type is Image,
     * annotation coordinates are remapped through it before sending.
     */
    private Rect mLastCropRect;
    /**
     * While true, the image view does not zoom and touches on it build free-hand strokes through
     * mFreeDrawBuilder.
     */
    private boolean mIsFreeDrawMode;
    /**
     * Builder for the stroke in progress. It is replaced each time free-draw mode is switched on,
     * and its preview view sits in the annotations container while drawing is active.
     */
    private FreeDrawView.Builder mFreeDrawBuilder;
    private FreeDrawImageTouchListener mFreeDrawTouchListener;
    private boolean mIsImageTypeSelectionBlocked;
    //endregion

    //region Methods

    public AnnotationEditorFragment() {
    }

    /**
     * Casts the host activity to IFragmentActivity and its navigation manager to
     * IFragmentEventListener; a host that provides neither fails here with a ClassCastException.
     * The listener later receives onAnnotationsEditingDoneAndSendClicked.
     */
    @Override
    protected void initFragmentEventListener(Activity activity) {
        super.initFragmentEventListener(activity);
        mFragmentEventListener = (IFragmentEventListener) ((IFragmentActivity) activity).getFragmentNavigationManager();
    }

    /**
     * Factory for editing a local image file with a requested output resolution, given as a pixel
     * count (width times height), and an option to skip the image type sheet.
     */
    public static AnnotationEditorFragment newInstance(Ticket ticket, boolean shouldManageVideoController, EAnnotationsEditorCallerFlowType callerFlowType, String pathUrl, int imageResolution, boolean isInternalMessage, boolean isImageTypeSelectionBlocked) {
        AnnotationEditorFragment fragment = new AnnotationEditorFragment();
        Bundle args = new Bundle();
        prepareArgumentsBundle(ticket, shouldManageVideoController, callerFlowType, args, isInternalMessage);
        args.putInt(IMAGE_RESOLUTION, imageResolution);
        args.putString(IMAGE_URL, pathUrl);
        args.putBoolean(IMAGE_TYPE_SELECTION_BLOCKED, isImageTypeSelectionBlocked);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factory for a local image with no resolution limit. IMAGE_RESOLUTION is absent, so
     * mImageResolution stays -1, and IMAGE_TYPE_SELECTION_BLOCKED defaults to false.
     */
    public static AnnotationEditorFragment newInstance(Ticket ticket, boolean shouldManageVideoController,
                                                       EAnnotationsEditorCallerFlowType callerFlowType, String pathUrl,
                                                       boolean isInternalMessage) {
        AnnotationEditorFragment fragment = new AnnotationEditorFragment();
        Bundle args = new Bundle();
        prepareArgumentsBundle(ticket, shouldManageVideoController, callerFlowType, args, isInternalMessage);
        args.putString(IMAGE_URL, pathUrl);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factory for reopening an existing image chat message. No IMAGE_URL is put, so the image
     * comes from the message's marker image URL in loadImageMessage.
     */
    public static AnnotationEditorFragment newInstance(Ticket ticket, boolean shouldManageVideoController,
                                                       EAnnotationsEditorCallerFlowType callerFlowType,
                                                       ImageChatMessage imageChatMessage,
                                                       boolean isInternalMessage) {
        AnnotationEditorFragment fragment = new AnnotationEditorFragment();
        Bundle args = new Bundle();
        prepareArgumentsBundle(ticket, shouldManageVideoController, callerFlowType, args, isInternalMessage);
        args.putSerializable(CHAT_MESSAGE, imageChatMessage);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Puts the keys that every factory shares; the ticket is not read in return-values mode.
     */
    private static void prepareArgumentsBundle(Ticket ticket, boolean shouldManageVideoController, EAnnotationsEditorCallerFlowType callerFlowType, Bundle args, boolean isInternalMessage) {
        args.putSerializable(TICKET, ticket);
        args.putBoolean(INTERNAL_MESSAGE, isInternalMessage);
        args.putBoolean(SHOULD_MANAGE_VIDEO_CONTROLLER, shouldManageVideoController);
        args.putSerializable(CALLER_FLOW_TYPE, callerFlowType);
    }


    /**
     * Registers on the bus so OnForceCloseEditor can be delivered; onDestroy unregisters. The
     * arguments must be non-null here, so the fragment has to be built through a newInstance
     * factory.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FBEventBus.getBus().register(this);
        mShouldManageVideoController = getArguments().getBoolean(SHOULD_MANAGE_VIDEO_CONTROLLER);
        mCallerFlowType = (EAnnotationsEditorCallerFlowType) getArguments().get(CALLER_FLOW_TYPE);

    }

    /**
     * Switches the window to SOFT_INPUT_ADJUST_NOTHING so that showing the keyboard does not
     * resize this layout; onDestroyView restores ADJUST_RESIZE.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() != null && getActivity().getWindow() != null)
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return inflater.inflate(R.layout.fragment_annotation_editor, container, false);
    }

    /**
     * initUi must run before handleArguments, because loading an image uses mImageView,
     * mAnnotationsManager and the steps view that initUi looks up.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initUi(view);
        handleArguments();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!isRemoving()) {
            try {
                getActivity();
            } catch (ClassCastException e) {
                throw new RuntimeException("Activity must implement 'ILiveVideoViewerActivity'");
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    protected String getAnalyticsCategory() {
        return "EditPicture";
    }

    @Override
    protected int getActionBarMenuID() {
        return R.menu.annotations_menu;
    }

    /**
     * Hides the soft keyboard each time the editor returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        SoftKeyboardUtil.hideKeyboard(getActivity());
    }

    //endregion

    //region Image editing

    private void handleArguments() {
        // Sets up the message being built before any image is shown. Return-values mode starts a
        // blank HQImage message with no ticket. Otherwise the ticket is read, and either an
        // existing message is loaded or a fresh one is created for the ticket's id. mMessageToSend
        // must exist before updateImageDescription and the group-chat flags run.
        Bundle arguments = getArguments();

        if (arguments != null) {
            if (mCallerFlowType == EAnnotationsEditorCallerFlowType.RETURN_VALUES_MODE) {
                mReturnValueMode = true;
                mMessageToSend = new ImageChatMessage();
                mMessageToSend.setMessageType(AbsChatMessage.MessageType.HQImage);
            } else {
                mTicket = (Ticket) arguments.getSerializable(TICKET);

                mIsInternalMessage = arguments.getBoolean(INTERNAL_MESSAGE);

                if (arguments.containsKey(CHAT_MESSAGE)) {
                    loadImageMessage((ImageChatMessage) arguments.getSerializable(CHAT_MESSAGE));
                } else {
                    mMessageToSend = new ImageChatMessage(mTicket.getTicketId());
                    mMessageToSend.setMessageType(AbsChatMessage.MessageType.HQImage);
                }

                updateImageDescription(mMessageToSend.getImageDescription());
                updateGroupChatAndInternalMessage();
            }

            // An IMAGE_URL argument holds a local file path; displayImage loads it and resets the
            // annotations.
            if (arguments.containsKey(IMAGE_URL)) {
                mCurrentFilePath = arguments.getString(IMAGE_URL);
                displayImage();
            }

            // Present only with the first newInstance factory. The value is a pixel count, not a
            // side length.
            if (arguments.containsKey(IMAGE_RESOLUTION)) {
                mImageResolution = arguments.getInt(IMAGE_RESOLUTION);
                Toaster.showForDevDebug("resolution = " + mImageResolution);
            }

            // Defaults to false when the key is missing, as with the second and third factories.
            mIsImageTypeSelectionBlocked = arguments.getBoolean(IMAGE_TYPE_SELECTION_BLOCKED, false);
        } else {
            Log.d(LOG_TAG, "onCreateView() Must pass fragment args");
        }
    }


    /**
     * The send item is enabled only once an image path is known. displayImage and setAnnotations
     * call invalidateActionbar after the path or the annotations change.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.send).setEnabled(!TextUtils.isEmpty(mCurrentFilePath));
    }

    /**
     * Home is forwarded to the host activity's back press. Send either opens the type sheet or
     * sends directly through onSendButtonClicked.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            sendAnalyticsEvent(GoogleAnalyticsConstants.SharedEvents.actionBarBackButton);
            if (getActivity() != null)
                getActivity().onBackPressed();
        } else if (id == R.id.send) {
            sendAnalyticsEvent(GoogleAnalyticsConstants.AnnotationsScreenEvents.sendButton);
            onSendButtonClicked();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the description to the title view and to the message only while layer mode is on; the
     * steps view is updated in every case. With layer mode off, the message's description is not
     * changed here.
     */
    private void updateImageDescription(String imageDescription) {
        if (mImageDescriptionText != null && mIsLayerModeEnabled) {
            mImageDescriptionText.setText(imageDescription);
            mMessageToSend.setImageDescription(imageDescription);
        }
        mAnnotationStepsView.updateDescriptionText(imageDescription);
    }

    /**
     * Only tickets that TicketUtils reports as group chats get the group-chat flag and the
     * internal-message flag. For other tickets, or with no message yet, nothing changes.
     */
    private void updateGroupChatAndInternalMessage() {
        if (mMessageToSend != null && TicketUtils.isGroupChat(mTicket)) {
            mMessageToSend.setFromGroupChat(true);
            mMessageToSend.setInternalMessage(mIsInternalMessage);
        }
    }

    //Custom Toolbar View methods - START
    private View setupCustomToolbarView() {
        // Inflates the annotation toolbar layout into the host activity's toolbar, filling it, and
        // paints the toolbar black. Returns null when the activity provides no toolbar.
        View newToolbarView = LayoutInflater.from(getContext()).inflate(R.layout.action_bar_annotation_editor, null);
        if (getToolbarActivity() != null) {
            Toolbar toolbar = getToolbarActivity().getToolBar();
            toolbar.setBackgroundColor(ResourcesManager.getColor(R.color.black));
            toolbar.addView(newToolbarView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            return newToolbarView;
        }
        return null;
    }

    /**
     * Removes the view added by setupCustomToolbarView, found by its id. A second call finds
     * nothing and does nothing, so it can be called from both onBackPressed and onDestroyView.
     */
    private void removeCustomToolbarView() {
        if (getToolbarActivity() == null) return;

        Toolbar toolbar = getToolbarActivity().getToolBar();
        View newToolbarView = toolbar.findViewById(R.id.annotations_custom_toolbar_view);
        if (newToolbarView != null)
            toolbar.removeView(newToolbarView);
    }

    /**
     * Wires the steps view to the layer manager and the message. Adding, removing, reordering and
     * selecting steps keeps the AnnotationsManager layers and the message's per-layer descriptions
     * aligned by index.
     */
    private void initAnnotationsStepsView(View rootView) {
        mAnnotationStepsView = rootView.findViewById(R.id.annotations_steps_view);
        mAnnotationStepsView.setActionsListener(new AnnotationsStepsView.IStepActions() {
            // Guards the clear-all prompt. The cancel button clears it before switching the view
            // back on, and a turn-on that arrives while it is false only restores it instead of
            // running onStepsModeChange again.
            private boolean showClearAllAlert = true;

            @Override
            public void onUpdateImageDescription(String description) {
                if (mImageDescriptionText != null) {
                    mImageDescriptionText.setText(description);
                    mMessageToSend.setImageDescription(description);
                }
            }

            @Override
            public void onUpdateStepDescription(String description) {
                mMessageToSend.setLayerDescription(mAnnotationsManager.getCurrentLayer(), description);
            }

            @Override
            public void onStepsModeChanged(boolean isOn) {
                if (isOn) {
                    if (!showClearAllAlert) {
                        showClearAllAlert = true;
                    } else {
                        onStepsModeChange(true);
                    }
                } else {
                    if (showClearAllAlert) {
                        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                        builder.setMessage(R.string.delete_all_steps_message);
                        builder.setTitle(null);
                        builder.setCancelable(false);
                        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            onStepsModeChange(false);
                            mAnnotationStepsView.onClearSteps();
                        });
                        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                            showClearAllAlert = false;
                            mAnnotationStepsView.switchOn();
                        });
                        // Button colours are set in the show listener because AlertDialog buttons
                        // exist only once the dialog is shown.
                        final AlertDialog alert = builder.create();
                        alert.setOnShowListener(dialogInterface -> {
                            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                        });
                        if (alert.getWindow() != null) {
                            alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        }
                        alert.show();
                    }
                }
            }

            @Override
            public void onActionAdded() {
                mAnnotationsManager.addLayer();
                resetActionsAndColors();
                mMessageToSend.getAnnotationsLayersDescriptions().put(mAnnotationsManager.getCurrentLayer(), "");
            }

            @Override
            public void onActionRemoved(int index) {
                mAnnotationsManager.removeLayer(index);
                mMessageToSend.removeLayerDescription(index);
                mAnnotationStepsView.invalidateDescriptionEditHint(mIsLayerModeEnabled);
                if (mIsLayerModeEnabled) {
                    mAnnotationStepsView.invalidateDescriptionEditWithCurrentDescription(mMessageToSend.getDescriptionForLayer(mAnnotationsManager.getCurrentLayer()));
                }
                resetActionsAndColors();
            }

            @Override
            public void onActionList() {
                int stepCount = getTotalStepCount();
                final ArrayList<ImageStepsActivity.StepModel> dataSource = new ArrayList<>(stepCount);
                for (int k = 0; k < stepCount; k++) {
                    String description;
                    if (mMessageToSend.getAnnotationsLayersDescriptions().containsKey(k)) {
                        description = mMessageToSend.getAnnotationsLayersDescriptions().get(k);
                        dataSource.add(new ImageStepsActivity.StepModel(k + 1, description));
                    } else {
                        dataSource.add(new ImageStepsActivity.StepModel(k + 1, ""));
                    }
                }
                // Orders the entries by initial index; they are created in that order, so the
                // numbering stays ascending.
                Collections.sort(dataSource, (o1, o2) -> o1.getInitialIndex() - o2.getInitialIndex());
                final Intent i = new Intent(getActivity(), ImageStepsActivity.class);

                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("ARG_DATA", dataSource);
                bundle.putString("ARG_IMAGE_TITLE", mMessageToSend.getImageDescription());
                i.putExtras(bundle);

                startActivityForResult(i, 10166);
            }

            @Override
            public void onStepSelected(int selectedStep, boolean isThisAClick) {
                resetActionsAndColors();
                if (isThisAClick) {
                    mAnnotationsManager.setCurrentLayer(selectedStep);
                }
                String description = mMessageToSend.getDescriptionForLayer(selectedStep);

                mAnnotationStepsView.invalidateDescriptionEditWithCurrentDescription(description);
            }
        });
    }

    /**
     * Applies the organizer's result. Each model carries a 1-based initial index and a 1-based new
     * index: descriptions are re-keyed by the new position, and layers are remapped from the old
     * position. Example: a step that was third and is now first puts its text at key 0 and itself
     * at key 2 of layerMap. Afterwards layer mode is forced on, the first layer becomes current,
     * and clear-all deletes every annotation.
     */
    private void onDataReceivedFromStepOrganizer(final ArrayList<ImageStepsActivity.StepModel> models, final String imageTitle, final boolean isClearAllCalled) {
        // A null title leaves the image description unchanged. The edit field shows the title only
        // outside layer mode.
        if (imageTitle != null) {
            updateImageDescription(imageTitle);
            if (!mIsLayerModeEnabled) {
                mAnnotationStepsView.invalidateDescriptionEditWithCurrentDescription(imageTitle);
            }
        }
        Map<Integer, String> descriptions = new HashMap<>();
        Map<Integer, ImageStepsActivity.StepModel> layerMap = new HashMap<>();
        for (ImageStepsActivity.StepModel model : models) {
            descriptions.put(model.getNewIndex() - 1, model.getText());
            layerMap.put(model.getInitialIndex() - 1, model);
        }

        mMessageToSend.resetLayerDescriptions(descriptions);
        mAnnotationsManager.updateAnnotationLayers(layerMap);
        int stepCount = getTotalStepCount();
        mAnnotationStepsView.updateWith(stepCount);
        mIsLayerModeEnabled = true;
        mAnnotationsManager.setCurrentLayer(0);
        // Passes the step count minus one when it is positive, so 4 steps give 3 and 0 steps give
        // 0.
        mAnnotationsManager.setLayerCount(stepCount > 0 ? stepCount - 1 : stepCount);

        if (isClearAllCalled) {
            mAnnotationsManager.deleteAllAnnotations(false);
        }
    }

    /**
     * Returns the bar to its default state and leaves free-draw mode, which removes the preview
     * stroke from the container.
     */
    private void resetActionsAndColors() {
        mAnnotationBarView.resetToDefault();
        if (mIsFreeDrawMode)
            toggleFreeDrawMode(false);
    }

    private void showImageTitle(boolean show) {
        mImageDescriptionText.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Switching on shows the current layer's description and hides the image title. Switching off
     * shows the image description again and calls removeAllButFirstLayer and
     * removeAllLayerDescriptionsButFirst.
     */
    private void onStepsModeChange(final boolean isCheck) {
        mIsLayerModeEnabled = isCheck;
        mAnnotationsManager.setLayerModeEnabled(mIsLayerModeEnabled);
        mAnnotationsManager.invalidateCurrentLayer();
        showImageTitle(!isCheck);
        if (isCheck) {
            mAnnotationStepsView.updateDescriptionText(mMessageToSend.getDescriptionForLayer(mAnnotationsManager.getCurrentLayer()));
            mImageDescriptionText.setText(mMessageToSend.getImageDescription());
        } else {
            mAnnotationStepsView.updateDescriptionText(mMessageToSend.getImageDescription());
            mAnnotationsManager.removeAllButFirstLayer();
            mMessageToSend.removeAllLayerDescriptionsButFirst();
        }
    }

    // Custom Toolbar View methods - END

    private void initUi(View rootView) {
        // The steps view, the frame, the visible area and the image view are looked up before
        // AnnotationsManager is built, because the manager receives the annotations container, the
        // image view and the note input.
        mNoteInput = rootView.findViewById(R.id.note_input);
        mImageDescriptionText = rootView.findViewById(R.id.image_description_text);
        mAnnotationBarView = rootView.findViewById(R.id.annotations_bar_view);
        final View customToolbar = setupCustomToolbarView(); // returns the layout that holds the annotation buttons
        initAnnotationsStepsView(rootView);
        mImageFrame = rootView.findViewById(R.id.image_frame);
        mVisibleAreaLayout = rootView.findViewById(R.id.image_visible_area);
        mImageView = rootView.findViewById(R.id.captured_image);

        // This must appear before the mAnnotationsManager initiation because it is referenced from there
        final ImageButton undo = customToolbar.findViewById(R.id.action_undo);
        // The mOnClickListener field is assigned when the fragment is constructed, so it is
        // already set when initUi attaches it here. AnnotationsManager enables these buttons later
        // through its state callbacks.
        undo.setEnabled(false);
        undo.setOnClickListener(mOnClickListener);
        final ImageButton redo = customToolbar.findViewById(R.id.action_redo);
        redo.setEnabled(false);
        redo.setOnClickListener(mOnClickListener);
        final ImageButton delete = customToolbar.findViewById(R.id.action_delete);
        delete.setEnabled(false);
        delete.setAlpha(OPACITY_VALUE);
        delete.setOnClickListener(mOnClickListener);
        // A long press on delete removes every annotation at once, but only when an image is
        // loaded; otherwise it returns false and the press is not consumed.
        delete.setOnLongClickListener(v -> {
            if (isImageLoaded()) {
                mAnnotationsManager.deleteAllAnnotations(true);
                sendAnalyticsEvent(GoogleAnalyticsConstants.AnnotationsScreenEvents.massDeleteAnnotationButton);
                return true;
            }
            return false;
        });
        mDuplicate = customToolbar.findViewById(R.id.action_duplicate);
        mDuplicate.setEnabled(false);
        mDuplicate.setAlpha(OPACITY_VALUE);
        mDuplicate.setOnClickListener(mOnClickListener);

        final View annotationsContainer = rootView.findViewById(R.id.annotations_container);
        // 15 is passed to the manager; duplicateAnnotationToDifferentLayer offers the same number
        // of target layers, 1 to 15.
        mAnnotationsManager = new AnnotationsManager((ViewGroup) annotationsContainer, mImageView, mNoteInput, 15, new AnnotationsManager.OnAnnotationListener() {
            @Override
            public void onDeleteStateChanged(boolean enabled) {
                mDuplicate.setEnabled(enabled);
                mDuplicate.setAlpha(enabled ? 1 : OPACITY_VALUE);
                delete.setEnabled(enabled);
                delete.setAlpha(!enabled ? OPACITY_VALUE : 1);
            }

            @Override
            public void onUndoStateChanged(boolean enabled) {
                undo.setEnabled(enabled);
                undo.setAlpha(enabled ? 1 : OPACITY_VALUE);
            }

            @Override
            public void onRedoStateChanged(boolean enabled) {
                redo.setEnabled(enabled);
                redo.setAlpha(enabled ? 1 : OPACITY_VALUE);
            }

            @Override
            public void onAnnotationCreate(final AnnotationView annotationView) {
                if (annotationView instanceof NoteView) {
                    mImageView.addOnZoomChangedListener((NoteView) annotationView);
                }
            }
        });
        mAnnotationsManager.setOnLayerChangedListener(this);
        // Passing true also draws the dimming frame once layout is done.
        updateAnnotationsBoundariesAndDrawFrameAfterLayoutInComplete(true);
        // Choosing any tool other than free draw first leaves free-draw mode. Shapes are added
        // only once an image is loaded. Free draw follows the button's checked state, and
        // analytics records whether it was activated or deactivated.
        mAnnotationBarView.setAnnotationViewAddCallback((id, button) -> {
            if (id != R.id.action_freedraw && mIsFreeDrawMode)
                toggleFreeDrawMode(false);
            if (id == R.id.action_text) {
                final NoteView view = new NoteView(getActivity());
                view.setOnEditPressedListener(getOnEditPressedListener());
                addAnnotation(view);
                mImageView.addOnZoomChangedListener(view);
                sendAnalyticsEvent(GoogleAnalyticsConstants.AnnotationsScreenEvents.addAnnotationTextButton);
            } else if (id == R.id.action_rect) {
                addAnnotation(new SquareView(getActivity()));
                sendAnalyticsEvent(GoogleAnalyticsConstants.AnnotationsScreenEvents.addAnnotationSquareButton);
            } else if (id == R.id.action_oval) {
                addAnnotation(new CircleView(getActivity()));
                sendAnalyticsEvent(GoogleAnalyticsConstants.AnnotationsScreenEvents.addAnnotationCircleButton);
            } else if (id == R.id.action_arrow) {
                addAnnotation(new ArrowView(getActivity()));
                sendAnalyticsEvent(GoogleAnalyticsConstants.AnnotationsScreenEvents.addAnnotationArrowButton);
            } else if (id == R.id.action_freedraw) {
                toggleFreeDrawMode(button);
                sendAnalyticsEvent(GoogleAnalyticsConstants.AnnotationsScreenEvents.addAnnotationFreeDrawButton, button ? "Activated" : "Deactivated");
            }
        });

        // The picker's colour resource is resolved to a colour value, which is applied to the
        // selected annotation and, in free-draw mode, to the preview stroke.
        mAnnotationBarView.setColorPickerCallback(colorOption -> {
            int colorResId = colorOption.getColor();
            int color = getResources().getColor(colorResId);
            mAnnotationsManager.colorSelectedAnnotation(color);
            if (mIsFreeDrawMode)
                mFreeDrawBuilder.getDrawForPreview().setColor(color);

            AnalyticsTracker.sendEvent(
                    "EditPicture",
                    "ColorPicked",
                    colorOption.name()
            );
        });
        // The touch listener decides for each event whether it draws or leaves the touch to the
        // image view's zoom handling; see FreeDrawImageTouchListener.onTouch.
        mFreeDrawTouchListener = new FreeDrawImageTouchListener();
        mImageView.setOnTouchListener(mFreeDrawTouchListener);
    }

    /**
     * Waits for the next global layout, because view bounds are zero before layout. The listener
     * removes itself first so it runs only once. It then gives the manager the visible area and
     * the fitted image size from calcScaledImageDimensions.
     */
    private void updateAnnotationsBoundariesAndDrawFrameAfterLayoutInComplete(final boolean shouldDrawFrame) {
        mVisibleAreaLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mVisibleAreaLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                final RectF visibleRect = new RectF(mVisibleAreaLayout.getLeft(), mVisibleAreaLayout.getTop(), mVisibleAreaLayout.getRight(), mVisibleAreaLayout.getBottom());
                float[] size = calcScaledImageDimensions();
                mAnnotationsManager.setVisibleRect(visibleRect, size[0], size[1]);
                if (shouldDrawFrame)
                    drawFrame();
            }
        });
    }

    /**
     * Hides the keyboard, then either shows the image type sheet or sends with the type already on
     * the message. Diagram goes to the diagram path, Image goes to the AR path, and HQImage or any
     * other type goes to the full-image path.
     */
    private void onSendButtonClicked() {
        if (getActivity() != null)
            UIUtil.hideKeyboard(getActivity());

        if (isImageTypeSelectionAvailable()) {
            //region AnnotationEditorSelectionFragment
            // This fragment is the listener, so a sheet restored by the system finds it again as
            // its parent fragment.
            AnnotationEditorSelectionFragment annotationEditorSelectionFragment = AnnotationEditorSelectionFragment.newInstance(this);
            annotationEditorSelectionFragment.show(getChildFragmentManager(), annotationEditorSelectionFragment.getFragmentTag());
            //endregion
        } else {
            switch (mMessageToSend.getMessageType()) {
                case Diagram:
                    sendAsDiagram();
                    break;
                case HQImage:
                    sendAsImage();
                    break;
                case Image:
                    sendAsAr();
                    break;
                default:
                    sendAsImage();
                    break;
            }
        }
    }

    /**
     * Checked in order: the blocked flag wins, and return-values mode then allows the sheet.
     * Otherwise a ticket is required, and the sheet appears for anyone who is not the ticket's
     * supportee, or in demo mode.
     */
    private boolean isImageTypeSelectionAvailable() {
        if (mIsImageTypeSelectionBlocked) {
            return false;
        }

        if (mReturnValueMode) {
            return true;
        } else {
            if (mTicket == null) {
                return false;
            } else {
                return !TicketUtils.isLoggedInUserSupporteeInTicket(mTicket) || PersistenceManager.getInstance().isDemoMode();
            }
        }
    }

    /**
     * Sends the image at its own size as HQImage, with no cropping and no forced upload.
     */
    private void sendAsImage() {
        Log.d(LOG_TAG, "Send as image picked");
        sendAnalyticsEvent(GoogleAnalyticsConstants.AnnotationsScreenEvents.sendAsOriginalButton);
        Vibrator.getInstance().vibrate(Vibrator.ONE_SHOT_SHORT_VIBRATION);
        sendAnalyticsEvent("OriginalSizeImageSent");
        sendMessage(AbsChatMessage.MessageType.HQImage, false, false);
    }

    private void sendAsDiagram() {
        Log.d(LOG_TAG, "Send as diagram picked");
        sendAnalyticsEvent(GoogleAnalyticsConstants.AnnotationsScreenEvents.sendAsDiagramButton);
        Vibrator.getInstance().vibrate(Vibrator.ONE_SHOT_SHORT_VIBRATION);
        sendMessage(AbsChatMessage.MessageType.Diagram, false, false);
    }

    /**
     * The AR path needs a 640x480 marker. An image that is already exactly 640x480 is sent
     * directly. One that BitmapUtil says needs cropping is first resized to 640x480 and then
     * cropped. Any other image goes straight to the cropper, and if resizing fails the unresized
     * file is cropped instead.
     */
    private void sendAsAr() {
        Log.d(LOG_TAG, "Send as AR picked");
        sendAnalyticsEvent(GoogleAnalyticsConstants.AnnotationsScreenEvents.sendAsARButton);
        Vibrator.getInstance().vibrate(Vibrator.ONE_SHOT_SHORT_VIBRATION);
        final Uri imageUri = Uri.parse("file://" + mCurrentFilePath);
        final boolean isHdImage = mOriginalImageWidth == MARKER_IMAGE_WIDTH && mOriginalImageHeight == MARKER_IMAGE_HEIGHT;
        final boolean shouldCrop = BitmapUtil.needToCrop(mOriginalImageHeight, mOriginalImageWidth);

        // With a ticket, a sticky ARMessageSentEvent carrying its id is posted before any image
        // work starts.
        if (mTicket != null)
        {
            FBEventBus.getBus().postSticky(new ARMessageSentEvent(mTicket.getTicketId()));
        }
        if (isHdImage) {
            sendImageAsAR();
        } else if (shouldCrop) { // down-Scale the current image in order to be able to crop it
            BitmapUtil.resizeImageFile(new File(mCurrentFilePath), MARKER_IMAGE_WIDTH, MARKER_IMAGE_HEIGHT, new BitmapUtil.OnImageProcessingDoneListener() {
                @Override
                public void onImageProcessingSuccessful(BitmapUtil.ImageBundle result) {
                    Uri imageUri = result.getUri();
                    // The resized file replaces the working path and the image is marked dirty, so
                    // the later send attaches the new file.
                    mCurrentFilePath = imageUri.getPath();
                    mImageView.setDirty(true);
                    createAnnotationsUriAndCrop(imageUri);
                }

                @Override
                public void onImageProcessingFailed() {
                    createAnnotationsUriAndCrop(imageUri);
                }
            });
        } else {
            createAnnotationsUriAndCrop(imageUri);
        }
    }

    /**
     * onSendAsImage, onSendAsDiagram and onSendAsAr are the selection sheet's callbacks and run
     * the same paths as a direct send.
     */
    @Override
    public void onSendAsImage() {
        sendAsImage();
    }

    @Override
    public void onSendAsDiagram() {
        sendAsDiagram();
    }

    @Override
    public void onSendAsAr() {
        sendAsAr();
    }

    /**
     * Uses type Image and crops to the marker size; the upload is forced only when the image view
     * reports that the image changed.
     */
    private void sendImageAsAR() {
        sendMessage(AbsChatMessage.MessageType.Image, true, mImageView.isImageDirty());
    }

    /**
     * Only logs the new layer.
     */
    @Override
    public void onLayerChanged(int layer) {
        Log.d(LOG_TAG, "onLayerChanged() layer:" + layer);
    }
    //endregion

    //region Helper methods

    private void createFreeDrawAnnotation() {
        // Turns the finished stroke into an annotation. Free-draw mode is switched off and back on
        // around build: switching off removes the old preview, and switching on creates a fresh
        // builder and preview. drawView comes from the previous builder, because build runs before
        // the switch replaces mFreeDrawBuilder. The new view is then added and made unfocusable.
        sendAnalyticsEvent("FreeDrawAnnotationCreated");
        toggleFreeDrawMode(false);
        final FreeDrawView drawView = mFreeDrawBuilder.build();
        toggleFreeDrawMode(true);
        mAnnotationsManager.addAnnotation(drawView);
        drawView.setFocusable(false);
        drawView.invalidate();
    }

    /**
     * Disables zoom while drawing. Switching on unfocuses and locks all annotations, starts a new
     * builder and adds its preview view. Switching off removes the current preview and lets
     * annotations take focus again.
     */
    private void toggleFreeDrawMode(boolean isOn) {
        mIsFreeDrawMode = isOn;
        mImageView.setZoomable(!isOn);
        if (isOn && getActivity() != null) {
            mAnnotationsManager.removeFocusFromAllAnnotations();
            mAnnotationsManager.lockAnnotationsFromFocus();
            mFreeDrawBuilder = new FreeDrawView.Builder(getActivity());
            mAnnotationsManager.addAnnotation(mFreeDrawBuilder.getDrawForPreview()); // initial draw preview
        } else {
            mAnnotationsManager.removeAnnotationPreview(mFreeDrawBuilder.getDrawForPreview());
            mAnnotationsManager.freeAnnotationsToFocus();
        }
    }

    /**
     * Ignored until an image path exists.
     */
    private void addAnnotation(AnnotationView annotation) {
        if (isImageLoaded()) {
            mAnnotationsManager.addAnnotation(annotation);
        }
    }

    private boolean isImageLoaded() {
        return !TextUtils.isEmpty(mCurrentFilePath);
    }

    /**
     * Shows layers 1 to 15. The chosen position (0 to 14) becomes the current layer and receives
     * the copy; the second argument to duplicateAnnotation is true when the target is the layer
     * that was already current.
     */
    private void duplicateAnnotationToDifferentLayer(AnnotationView annotationView) {
        Log.d(LOG_TAG, "duplicateAnnotationToDifferentLayer() ");
        List<String> layers = new ArrayList<>();
        for (int i = 1; i <= 15; i++)
            layers.add(i + "");

        Dialog layersDialog = DialogFactory.createListDialog(getContext(), getString(R.string.duplicate_to_layer_dialog_title), layers.toArray(new String[layers.size()]), (position, item) -> {
            int currentLayer = mAnnotationsManager.getCurrentLayer();
            mAnnotationsManager.setCurrentLayer(position);
            mAnnotationsManager.duplicateAnnotation(annotationView, position == currentLayer);
        });

        // The window attributes are copied, given wrap-content width and the fixed height, and
        // applied after show. With no window the dialog is not shown.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = layersDialog.getWindow();

        if (window == null) return;

        params.copyFrom(window.getAttributes());
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = LAYER_DUPLICATE_DIALOG_HEIGHT;
        layersDialog.show();
        window.setAttributes(params);
    }

    /**
     * The pending free-draw stroke is committed first so that it is part of the annotations read
     * when the message is built. Building is skipped when no image is loaded, but the editor still
     * closes for the CHAT and GALLERY_OR_CAMERA flows.
     */
    private void sendMessage(AbsChatMessage.MessageType messageType, boolean shouldCropImageToDefaultSize, boolean forceImageUpload) {
        Log.d(LOG_TAG, "sendMessage() called with messageType = [" + messageType + "], cropImageToDefaultSize = [" + shouldCropImageToDefaultSize + "], forceImageUpload = [" + forceImageUpload + "]");

        mMessageToSend.setMessageType(messageType);
        mFreeDrawTouchListener.performAnyPendingFreeDrawCreation();
        mImageView.setZoom(1f); // Resets image zoom, so that when the annotated file is created, the annotations will be drawn in their absolute size and location, according to the width and height of the image
        mAnnotationsManager.removeFocusFromAllAnnotations(); // Resets all layers from focus, so the borders will not be shown for any annotation
        if (!TextUtils.isEmpty(mCurrentFilePath)) {
            sendImageChatMessage(shouldCropImageToDefaultSize, forceImageUpload);
        }

        closeEditorIfNeeded();
    }

    /**
     * Only the chat and gallery/camera flows finish the host activity here, with RESULT_OK, after
     * resetting annotation boundaries.
     */
    private void closeEditorIfNeeded()
    {
        if (mCallerFlowType == EAnnotationsEditorCallerFlowType.CHAT || mCallerFlowType == EAnnotationsEditorCallerFlowType.GALLERY_OR_CAMERA) {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                onFinish();
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        }
    }

    /**
     * Collects the annotations and the image size, then decides whether the image must be
     * attached. The size is 640x480 on the AR path and the drawable's intrinsic size otherwise.
     */
    private void sendImageChatMessage(boolean shouldCropImageToDefaultSize, boolean forceImageUpload) {
        Log.d(LOG_TAG, "sendImageChatMessage()  + " + mMessageToSend.getMessageType());
        mMessageToSend.setIsFromFastAR(false);
        int imageWidth = shouldCropImageToDefaultSize ? MARKER_IMAGE_WIDTH : mImageView.getDrawable().getIntrinsicWidth();
        int imageHeight = shouldCropImageToDefaultSize ? MARKER_IMAGE_HEIGHT : mImageView.getDrawable().getIntrinsicHeight();
        // Maps each child of the annotations container to its child index, which is its drawing
        // order. Example: three children map to 0, 1 and 2 from bottom to top.
        HashMap<View, Integer> viewToIndexMapping = new HashMap<View, Integer>();
        ViewGroup container = mAnnotationsManager.getAnnotationsContainer();

        for (int i = 0; i < container.getChildCount(); i++) {
            viewToIndexMapping.put(container.getChildAt(i), i);
        }

        AnnotationsInfo annotationsInfo = mAnnotationsManager.getAnnotationsInfo(viewToIndexMapping);

        // Only AR sends after a crop remap annotations through the crop rectangle. Empty layers
        // are then removed, with the layer descriptions passed in as well.
        if (AbsChatMessage.MessageType.Image == mMessageToSend.getMessageType() && mLastCropRect != null) {
            fixAnnotationsForAR(annotationsInfo);
        }
        AnnotationUtils.removeEmptyLayers(annotationsInfo, mMessageToSend.getAnnotationsLayersDescriptions());

        mMessageToSend.setAnnotationsInfo(annotationsInfo);
        mMessageToSend.setOriginalImageSize(imageWidth, imageHeight);
        final ImageChatMessageSendRequest messageToSend = new ImageChatMessageSendRequest(mMessageToSend);
        String path = null;
        // A new marker image is attached when the upload is forced, when the image changed, or
        // when the message has no marker URL yet. Otherwise path stays null and no media path is
        // set.
        if (forceImageUpload || mImageView.isImageDirty() || TextUtils.isEmpty(mMessageToSend.getMarkerImageUrl())) {
            Log.d(LOG_TAG, "sendImageChatMessage() Creating new marker image");
            path = mCurrentFilePath;
            messageToSend.setMediaPath(path);
            messageToSend.getPendingImageMessage().setMarkerImageUrl(mCurrentFilePath);
        }
        ChatTaskCompletionCallback callback = null;
        BitmapUtil.OnImageProcessingDoneListener onImageProcessingDoneListener = null;
        // Return-values mode finishes through the image processing listener. Other modes get a
        // chat completion callback that finishes the activity only when a resolution was
        // requested.
        boolean isSpecificResolutionChosen = mImageResolution != -1;

        if (mReturnValueMode) {
            onImageProcessingDoneListener = getImageProcessingDoneListener(messageToSend);
        } else {
            callback = getChatTaskCompletionCallback(isSpecificResolutionChosen);
        }
        // After cropping, the stored size becomes 640x480, so the resolution checks below use the
        // cropped size.
        if (shouldCropImageToDefaultSize) {
            mOriginalImageHeight = imageHeight;
            mOriginalImageWidth = imageWidth;
        }

        // -1 means no resolution was requested.
        if (mImageResolution == -1) {
            handleUnspecifiedResolutionSending(messageToSend, path, callback, onImageProcessingDoneListener);
        } else {
            handleSpecifiedResolutionSending(messageToSend, path, callback, onImageProcessingDoneListener);
        }
    }

    //region Send message helper methods
    @NonNull
    private ChatTaskCompletionCallback getChatTaskCompletionCallback(final boolean shouldFinish) {
        // When shouldFinish is true, the host activity finishes with RESULT_OK and an empty
        // intent. Otherwise the navigation listener, if one is attached, is told that editing is
        // done.
        ChatTaskCompletionCallback callback;
        callback = () -> {
            if (shouldFinish) {
                final Activity activity = getActivity();
                if (activity != null) {
                    Log.d(LOG_TAG, "Finishing Activity");
                    activity.setResult(Activity.RESULT_OK, new Intent());
                    activity.finish();
                }
            } else if (mFragmentEventListener != null) {
                mFragmentEventListener.onAnnotationsEditingDoneAndSendClicked(this);
            }
        };
        return callback;
    }

    @NonNull
    private BitmapUtil.OnImageProcessingDoneListener getImageProcessingDoneListener(final ImageChatMessageSendRequest messageToSend) {
        // On success the result bundle is only logged before finalising with the request's media
        // path. On failure the user sees a toast and the editor stays open.
        return new BitmapUtil.OnImageProcessingDoneListener() {
            @Override
            public void onImageProcessingSuccessful(BitmapUtil.ImageBundle result) {
                Log.d(LOG_TAG, "BitmapUtil.resizeImageFile() -> onImageProcessingSuccessful() called with: result = [" + result + "]");
                handleReturnValueFinalization(messageToSend);
            }

            @Override
            public void onImageProcessingFailed() {
                Log.e(LOG_TAG, "BitmapUtil.resizeImageFile() -> onImageProcessingFailed() called");
                Toaster.show("Something went wrong, please try again later.");
            }
        };
    }

    /**
     * Acts only in return-values mode. Images of up to 4194304 pixels are returned at once; larger
     * ones are resized down to that pixel count and returned through the listener. Example:
     * 2000x1500 is 3,000,000 pixels and is returned unchanged, while 4000x3000 is 12,000,000 and
     * is resized first.
     */
    private void handleUnspecifiedResolutionSending(final ImageChatMessageSendRequest messageToSend, String path, ChatTaskCompletionCallback callback, BitmapUtil.OnImageProcessingDoneListener onImageProcessingDoneListener) {
        int resolution = mOriginalImageWidth * mOriginalImageHeight;
        if (resolution <= 4194304) {
            if (mReturnValueMode) {
                handleReturnValueFinalization(messageToSend);
            }
        } else {
            if (mReturnValueMode) {
                BitmapUtil.resizeImageFile(new File(path), mOriginalImageWidth, mOriginalImageHeight, 4194304, path, onImageProcessingDoneListener);

            }
        }
    }

    /**
     * The cap is the smaller of the requested resolution and the current file's pixel count, so it
     * never exceeds the file's own size. Example: a request of 1,000,000 with an 800x600 file
     * (480,000) gives a cap of 480,000. Only return-values mode resizes here.
     */
    private void handleSpecifiedResolutionSending(final ImageChatMessageSendRequest messageToSend, String path, ChatTaskCompletionCallback callback, BitmapUtil.OnImageProcessingDoneListener onImageProcessingDoneListener) {
        int thumbNailResolution = mImageResolution;
        if (!TextUtils.isEmpty(mCurrentFilePath)) {
            int[] imageBounds = BitmapUtil.getImageBounds(mCurrentFilePath);
            int currentImageResolution = imageBounds[0] * imageBounds[1];
            thumbNailResolution = Math.min(currentImageResolution, mImageResolution);
        }

        if (mReturnValueMode) {
            BitmapUtil.resizeImageFile(new File(path), mOriginalImageWidth, mOriginalImageHeight, thumbNailResolution, path, onImageProcessingDoneListener);
        }

    }

    /**
     * Puts the pending message, with its local URI set to the media path, into the result intent
     * under MEDIA_DATA with TYPE IMAGE, then finishes the host. Nothing happens if the fragment is
     * detached.
     */
    private void handleReturnValueFinalization(final ImageChatMessageSendRequest messageToSend) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            final ImageChatMessage pendingImageMessage = messageToSend.getPendingImageMessage();
            pendingImageMessage.setLocalUri(messageToSend.getMediaPath());
            activity.setResult(Activity.RESULT_OK, new Intent().putExtra("MEDIA_DATA", pendingImageMessage).putExtra("TYPE", "IMAGE"));
            activity.finish();
        }
    }

    //endregion

    private void fixAnnotationsForAR(final AnnotationsInfo annotationsInfo) {
        // Each annotation is transformed using the stored width, the marker width and height, and
        // the last crop rectangle.
        for (AnnotationsInfo.AnnotationRequestModel annotation : annotationsInfo.getAnnotations().getAllAnnotations()) {
            annotation.transform(mOriginalImageWidth, MARKER_IMAGE_WIDTH, MARKER_IMAGE_HEIGHT, mLastCropRect);
        }
    }

    /**
     * Renders all annotations into a temporary image at the displayed drawable's size, then opens
     * the crop screen with both images. Before rendering, notes lose their text, layer numbers are
     * hidden and the previous temporary file is deleted. The callback does nothing if the fragment
     * has been removed in the meantime, and any failure while building the intent is only printed.
     */
    private void createAnnotationsUriAndCrop(final Uri imageUri) {
        mFreeDrawTouchListener.performAnyPendingFreeDrawCreation();
        mAnnotationsManager.removeFocusFromAllAnnotations();
        int bmWidth = mImageView.getDrawable().getIntrinsicWidth();
        int bmHeight = mImageView.getDrawable().getIntrinsicHeight();
        mAnnotationsManager.setAnnotationsVisible(true);
        mAnnotationsManager.clearTextFromNotes();
        AnnotationView.setShowLayerNumber(false);
        deleteLastFile();
        AnnotationsImageFactory.getInstance().createAnnotationsImageFile(TMP_FILE_SUFFIX, bmWidth, bmHeight, mAnnotationsManager.getAnnotationsInfo().getAnnotations().getAllAnnotations(), annotationsFile -> {
            if (!isAdded() || isRemoving())
                return;

            mLastFile = annotationsFile;
            Log.d(LOG_TAG, "onMarkerImageLoaded().onAnnotationImageCreated()");

            try {
                final Uri annotationsUri = Uri.fromFile(annotationsFile);
                final Intent intent = buildCropIntent(imageUri);
                final Intent activityIntent = new Intent(getContext(), CropImageWithAnnotationsActivity.class);
                activityIntent.putExtras(intent.getExtras());
                activityIntent.putExtra(ANNOTATIONS_URI, annotationsUri);
                startActivityForResult(activityIntent, CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * Sets a 4:3 crop window with guidelines, no rotation or flipping and no initial padding; the
     * output is resized exactly to 640x480 whatever area is selected.
     */
    private Intent buildCropIntent(final Uri imageUri) {
        return CropImage.activity(imageUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setCropShape(CropImageView.CropShape.RECTANGLE)
                .setRequestedSize(MARKER_IMAGE_WIDTH, MARKER_IMAGE_HEIGHT, CropImageView.RequestSizeOptions.RESIZE_EXACT)
                .setAspectRatio(4, 3)
                .setAllowRotation(false)
                .setAllowFlipping(false)
                .setInitialCropWindowPaddingRatio(0f)
                .setMaxZoom(0)
                .getIntent(getContext());
    }

    /**
     * A crop result first deletes the temporary annotations image. On success it stores the crop
     * rectangle, switches to the cropped file, marks it dirty and sends it as AR. A crop error
     * shows a generic message, and a cancel does nothing more.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                deleteLastFile();
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == Activity.RESULT_OK) {
                    mLastCropRect = result.getCropRect();
                    Uri resultUri = result.getUri();
                    mCurrentFilePath = resultUri.getPath();
                    mImageView.setDirty(true);
                    sendImageAsAR();
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Exception error = result.getError();
                    Log.e(LOG_TAG, "Fail to crop image", error);
                    Toaster.show(R.string.error_unknown_for_user);
                }
                break;

            // 10166 is the request code used in onActionList. On OK, the reordered steps, the
            // title and the clear-all flag are applied.
            case 10166:
                if (resultCode == Activity.RESULT_OK) {
                    final ArrayList<ImageStepsActivity.StepModel> dataSource = data.getParcelableArrayListExtra("ARG_DATA");
                    final String imageDescription = data.getStringExtra("ARG_IMAGE_TITLE");
                    final boolean isClearAllCalled = data.getBooleanExtra("ARG_MANUALLY_CLEARED", false);
                    Log.d(LOG_TAG, "Data received from steps organizer");
                    onDataReceivedFromStepOrganizer(dataSource, imageDescription, isClearAllCalled);
                }
                break;
        }
    }

    /**
     * Deletes the file only if it exists; the reference is kept either way.
     */
    private void deleteLastFile() {
        if (mLastFile != null && mLastFile.exists()) {
            boolean deleted = mLastFile.delete();
            if (deleted) {
                Log.i(LOG_TAG, mLastFile.getPath() + " was deleted");
            }
        }
    }

    /**
     * Resolves the URI to a file path and reads its bounds, with the width at index 0 and the
     * height at index 1.
     */
    private void initImageDimensions(final String imageUrl) {
        String path = FileUtils.getPath(getContext(), Uri.parse(imageUrl));
        int[] imageBounds = BitmapUtil.getImageBounds(path);
        mOriginalImageWidth = imageBounds[0];
        mOriginalImageHeight = imageBounds[1];
    }

    /**
     * Takes the size stored on the message, truncated to int, instead of reading a file.
     */
    private void initImageDimensions(ImageChatMessage imageChatMessage) {
        mOriginalImageWidth = (int) imageChatMessage.getOriginalImageWidth();
        mOriginalImageHeight = (int) imageChatMessage.getOriginalImageHeight();
    }

    /**
     * @return an array with the scaled image dimension. The scaling is done in order to fit to screen. The first item in the array is the width, the second is the height
     */
    private float[] calcScaledImageDimensions() {
        // Fits the image inside the image view. The scale is the smaller of the two ratios, so one
        // side fills the view and the other fits inside it, and the expression reduces to the
        // image size times the scale. Example: a 1080x1500 view and a 640x480 image give ratios
        // 1.6875 and 3.125, a scale of 1.6875, and a result of 1080 x 810.
        int containerW = mImageView.getWidth();
        int containerH = mImageView.getHeight();
        float scaleWidth = containerW / (float) mOriginalImageWidth;
        float scaleHeight = containerH / (float) mOriginalImageHeight;
        float scale = Math.min(scaleWidth, scaleHeight);
        float scaledWidth = containerW - (containerW - (mOriginalImageWidth * scale));
        float scaledHeight = containerH - (containerH - (mOriginalImageHeight * scale));
        return new float[]{scaledWidth, scaledHeight};
    }

    /**
     * Loads the local file and resets the editor for it. The size is read first, and the bounds
     * are recomputed after layout without the frame. The first layer becomes current, the manager
     * is marked dirty, and all annotations and zoom listeners are cleared. The minimum annotation
     * size is scaled by the loaded width over 640, so a 1280-pixel-wide image gives 2.0.
     */
    private void displayImage() {
        String path = "file://" + mCurrentFilePath;
        initImageDimensions(path);
        updateAnnotationsBoundariesAndDrawFrameAfterLayoutInComplete(false);
        ImageManager.displayImage(path, mImageView, ImageDisplayerFactory.getFadeInDisplayer(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                AnnotationView.calcMinAnnotationSize(loadedImage.getWidth() / (float) MARKER_IMAGE_WIDTH);
            }

        });
        mAnnotationsManager.setCurrentLayer(0);
        mAnnotationsManager.setDirty(true);
        mAnnotationsManager.removeAllAnnotations();
        mImageView.removeAllZoomChangeListener();
        invalidateActionbar();
    }

    /**
     * Shows or dismisses the shared progress dialog from ProgressDialogManagerFactory.
     */
    private void showProgressBar(boolean show) {
        if (show) {
            ProgressDialogManagerFactory.getProgressDialogManager().show(getActivity());
        } else {
            ProgressDialogManagerFactory.getProgressDialogManager().dismiss();
        }
    }

    /**
     * Builds mMessageToSend from the given message with the same type and updates its user. With
     * no marker URL the progress dialog closes and the editor stays empty. A load failure shows a
     * message and goes back.
     */
    private void loadImageMessage(final ImageChatMessage imageChatMessage) {
        showProgressBar(true);

        mMessageToSend = new ImageChatMessage(imageChatMessage, imageChatMessage.getMessageType());
        mMessageToSend.updateUser();
        String imageUrl = imageChatMessage.getMarkerImageUrl();
        if (TextUtils.isEmpty(imageUrl)) {
            showProgressBar(false);
            return;
        }

        initImageDimensions(imageChatMessage);
        ImageManager.displayImage(imageUrl, mImageView, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                onMarkerImageLoadedSuccessfully(loadedImage, imageChatMessage, imageUrl);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Log.d(LOG_TAG, "loadImageMessage().onLoadingFailed() ");
                Toaster.showShort(R.string.failed_image_loading_annotation_editor);
                onBackPressed();
                showProgressBar(false);
            }
        });
    }

    /**
     * Gets a local file for the loaded bitmap, re-reads the size from that file and schedules a
     * boundary update. The frame is shown only for calibration-mode messages. A message without
     * annotations info gets an empty one so the next steps can read it. Icon annotations are
     * loaded before the annotations are rebuilt; otherwise rebuilding starts at once with no
     * bitmaps.
     */
    private void onMarkerImageLoadedSuccessfully(final Bitmap loadedImage, final ImageChatMessage imageChatMessage, final String imageUrl) {
        Log.d(LOG_TAG, "onMarkerImageLoadedSuccessfully() called with: loadedImage = [" + loadedImage + "], imageChatMessage = [" + imageChatMessage + "], imageUrl = [" + imageUrl + "]");
        final File file = getImageFileFromCache(loadedImage, imageUrl);
        if (file == null) return;
        mCurrentFilePath = file.getAbsolutePath();
        initImageDimensions("file://" + mCurrentFilePath);
        updateAnnotationsBoundariesAndDrawFrameAfterLayoutInComplete(false);
        mImageFrame.setVisibility(imageChatMessage.isFromCalibrationMode() ? View.VISIBLE : View.INVISIBLE);
        AnnotationView.calcMinAnnotationSize(loadedImage.getWidth() / (float) MARKER_IMAGE_WIDTH);
        if (imageChatMessage.getAnnotationsInfo() == null) {
            imageChatMessage.setAnnotationsInfo(new AnnotationsInfo());
        }

        final AnnotationsInfo.Annotations annotations = imageChatMessage.getAnnotationsInfo().getAnnotations();
        if (annotations.hasIconAnnotations()) {
            loadIconAnnotationsAndSetAnnotations(annotations.getIconAnnotationsUrls(), imageChatMessage);
        } else {
            setAnnotations(imageChatMessage, null);
        }
    }

    /**
     * Prefers the image loader's disk-cache file and otherwise writes the bitmap to a temp file.
     * If that also fails, the user is told and the activity goes back, and null tells the caller
     * to stop.
     */
    private File getImageFileFromCache(final Bitmap loadedImage, final String imageUrl) {
        //Finish if cannot write image to SD card
        File file = ImageLoader.getInstance().getDiskCache().get(imageUrl);
        if (file == null) {
            Log.d(LOG_TAG, "onMarkerImageLoadedSuccessfully(), recently captured image is not in disk cache");
            final Uri resultUri = BitmapUtil.writeBitmapToTempFile(loadedImage);
            if (resultUri == null || resultUri.getPath() == null) {
                Toaster.show(R.string.message_processing_failed_single);
                if (getActivity() != null)
                    getActivity().onBackPressed();
                return null;
            }
            file = new File(resultUri.getPath());
        }
        return file;
    }

    /**
     * Loads every icon URL, then rebuilds the annotations with the resulting map of bitmaps.
     */
    private void loadIconAnnotationsAndSetAnnotations(String[] iconAnnotationsUrls, final ImageChatMessage imageChatMessage) {
        Log.d(LOG_TAG, "loadIconAnnotationsAndSetAnnotations() Number of icons: " + iconAnnotationsUrls.length);

        ImageManager.loadImages(loadedBitmaps -> setAnnotations(imageChatMessage, loadedBitmaps), iconAnnotationsUrls);
    }

    /**
     * Posted to the visible-area view so it runs later on the UI thread. Annotations are built
     * from the displayed drawable size and the message's stored size, replace any existing ones,
     * and the dirty flags are then cleared so the loaded state counts as unchanged.
     */
    private void setAnnotations(final ImageChatMessage imageChatMessage, final Map<String, Bitmap> loadedBitmaps) {
        Log.d(LOG_TAG, "setAnnotations() ");

        mVisibleAreaLayout.post(() -> {
            showProgressBar(false);
            if (!isAdded()) { // the fragment may already be closed; do not load the annotations into it
                return;
            }
            mImageView.removeAllZoomChangeListener();
            final List<AnnotationView> annotations = mAnnotationsManager.deserializeAnnotations(getActivity(), imageChatMessage.getAnnotationsInfo(), getOnEditPressedListener(), mImageView.getDrawable().getIntrinsicWidth(), mImageView.getDrawable().getIntrinsicHeight(), imageChatMessage.getOriginalImageWidth(), imageChatMessage.getOriginalImageHeight(), loadedBitmaps);

            mAnnotationsManager.removeAllAnnotations();

            mAnnotationsManager.setAnnotations(annotations);

            resetDirtyToFalse();
            invalidateActionbar();

            // Messages with layers turn on layer mode, show layer numbers, allow the long-press
            // duplicate to another layer and start on the first layer. Other messages get a
            // tracker snapshot with 0 layers.
            if (imageChatMessage.hasAnnotationsInfo() && imageChatMessage.getAnnotationsInfo().getAnnotations().hasLayers()) {
                mIsLayerModeEnabled = true;
                AnnotationView.setShowLayerNumber(true);
                mDuplicate.setOnLongClickListener(mIsLayerModeEnabled ? onDuplicateLongClickListener : null);
                mAnnotationsManager.setLayerModeEnabled(mIsLayerModeEnabled);
                mAnnotationsManager.invalidateCurrentLayer();
                mAnnotationsManager.goToFirstLayer();
                onAnnotationLoadedWithLayers();
            } else {
                initChangesTracker(0);
            }
        });
    }

    /**
     * Sizes the manager and the steps view to the loaded steps. It shows the first step's
     * description when the view is in steps, or the image description otherwise, then snapshots
     * the state with the step count as the layer count.
     */
    private void onAnnotationLoadedWithLayers() {
        int stepCount = getTotalStepCount();
        mAnnotationsManager.setLayerCount(stepCount > 0 ? stepCount - 1 : stepCount);
        mAnnotationStepsView.updateWith(stepCount);
        mIsLayerModeEnabled = true;
        updateImageDescription(mMessageToSend.getImageDescription());
        String descriptionToDisplay = mAnnotationStepsView.inSteps() ? mMessageToSend.getDescriptionForLayer(0) : mMessageToSend.getImageDescription();
        mAnnotationStepsView.invalidateDescriptionEditWithCurrentDescription(descriptionToDisplay);
        initChangesTracker(stepCount);
    }

    /**
     * Snapshot compared by ChangeTracker.trackedChanges in onBackPressed; a null annotations info
     * counts as 0 annotations.
     */
    private void initChangesTracker(int layers) {
        AnnotationsInfo info = mMessageToSend.getAnnotationsInfo();
        mChangeTracker = new ChangeTracker()
                .layers(layers)
                .annotations(info != null ? info.getAnnotationCount() : 0)
                .imageDescription(mMessageToSend.getImageDescription())
                .layerDescriptions(mMessageToSend.layerDescriptionsAsStringArray());
    }

    /**
     * A step counts if it has annotations or a description, so the larger of the two counts wins.
     * Example: annotations on 3 layers and descriptions on 5 give 5.
     */
    private int getTotalStepCount() {
        int layerCount = mAnnotationsManager.getLayerCountAccordingToAvailableAnnotations();
        return Math.max(layerCount, mMessageToSend.getLayerCountAccordingToAvailableDescriptions());
    }

    /**
     * Returns the listener attached to each note. Pressing edit sets the note-edit flag and opens
     * a text dialog pre-filled with the note's text; while the flag is set, the result becomes the
     * selected note's text. The negative button only dismisses the dialog.
     */
    private NoteView.OnEditPressedListener getOnEditPressedListener() {
        return view -> {
            mIsOnEditNoteMode = true;
            DialogFactory.getEditDialog(
                    getContext(),
                    getString(R.string.edit_description),
                    "",
                    view.getText(),
                    text -> {
                        if (mIsOnEditNoteMode) {
                            mAnnotationsManager.setTextForSelectedNoteView(text);
                        } else {
                            // Without the flag, the text becomes the current layer's description
                            // in layer mode, and non-empty text is also shown in the steps view.
                            if (mIsLayerModeEnabled) {
                                mMessageToSend.setLayerDescription(mAnnotationsManager.getCurrentLayer(), text);
                                if (!TextUtils.isEmpty(text)) {
                                    mAnnotationStepsView.invalidateDescriptionEditWithCurrentDescription(text);
                                }
                            }
                        }
                    },
                    (dialog, which) -> dialog.dismiss());
        };
    }

    /**
     * Assigned when the fragment is constructed, before initUi attaches it to the toolbar buttons.
     * Free-draw mode is left before any action. Afterwards delete turns free-draw back on, while
     * undo, redo and duplicate reset the bar instead. Each action does nothing without an image,
     * but its analytics event is still sent.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean wasFreeDrawOn = mIsFreeDrawMode;
            if (mIsFreeDrawMode)
                toggleFreeDrawMode(false);
            String eventName = "";
            if (v.getId() == R.id.action_undo) {
                if (isImageLoaded())
                    mAnnotationsManager.undo();
                if (wasFreeDrawOn)
                    mAnnotationBarView.resetToDefault();
                eventName = GoogleAnalyticsConstants.AnnotationsScreenEvents.undoButton;
            } else if (v.getId() == R.id.action_redo) {
                if (isImageLoaded())
                    mAnnotationsManager.redo();
                if (wasFreeDrawOn)
                    mAnnotationBarView.resetToDefault();
                eventName = GoogleAnalyticsConstants.AnnotationsScreenEvents.redoButton;
            } else if (v.getId() == R.id.action_delete) {
                if (isImageLoaded())
                    mAnnotationsManager.deleteSelectedAnnotation();
                if (wasFreeDrawOn)
                    toggleFreeDrawMode(true);
                eventName = GoogleAnalyticsConstants.AnnotationsScreenEvents.deleteAnnotationButton;
            } else if (v.getId() == R.id.action_duplicate) {
                if (isImageLoaded())
                    mAnnotationsManager.duplicateSelectedAnnotation();
                if (wasFreeDrawOn)
                    mAnnotationBarView.resetToDefault();
                eventName = GoogleAnalyticsConstants.AnnotationsScreenEvents.duplicateAnnotationButton;
            }

            sendAnalyticsEvent(eventName);
        }
    };

    /**
     * Draws a translucent black mask (alpha 90 of 255) over the outer 30% on each side of the
     * visible area and leaves the centre clear. Example: 1000x800 gives 300-pixel side bands, plus
     * 240-pixel top and bottom bands between x 300 and 700, leaving a 400x320 window clear.
     * Nothing is drawn before layout gives the view a size.
     */
    private void drawFrame() {
        int freeHeight = mVisibleAreaLayout.getHeight();

        int freeWidth = mVisibleAreaLayout.getWidth();

        if (freeHeight > 0 && freeWidth > 0) {
            int horizontalLineY = (int) (freeHeight * 0.3);
            int verticalLinesX = (int) (freeWidth * 0.3);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setAlpha(90);
            Bitmap bitmap = Bitmap.createBitmap(freeWidth, freeHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            //Draw vertical lines
            canvas.drawRect(0, 0, verticalLinesX, freeHeight, paint);
            canvas.drawRect(freeWidth - verticalLinesX, 0, freeWidth, freeHeight, paint);

            //Draw horizontal lines
            canvas.drawRect(verticalLinesX, 0, freeWidth - verticalLinesX, horizontalLineY, paint);
            canvas.drawRect(verticalLinesX, freeHeight - horizontalLineY, freeWidth - verticalLinesX, freeHeight, paint);
            mImageFrame.setImageBitmap(bitmap);
        }
    }

    /**
     * Clears both dirty flags so that a freshly loaded message is not treated as modified.
     */
    private void resetDirtyToFalse() {
        mImageView.setDirty(false);
        mAnnotationsManager.setDirty(false);
    }

    //endregion

    //region Lifecycle
    @Override
    public void onPause() {
        // Hides the keyboard whenever the editor leaves the foreground.
        super.onPause();
        SoftKeyboardUtil.hideKeyboard(this);
    }

    @Override
    public void onDestroyView() {
        // Removes the toolbar content and cancels the free-draw timer, which also drops any stroke
        // still waiting to become an annotation. The window's soft-input mode then returns to
        // ADJUST_RESIZE.
        removeCustomToolbarView();
        mFreeDrawTouchListener.drawCreationTimer.cancel();
        super.onDestroyView();
        if (getActivity() != null)
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        FBEventBus.getBus().unregister(this);

        super.onDestroy();
    }

    @Override
    public boolean onBackPressed() {

        // Asks before leaving only when a snapshot exists and the check is not being skipped.
        // Confirming sets the skip flag and repeats the activity's back press; declining keeps the
        // editor open. Returning true consumes this back press while the prompt is up.
        if (!mSkipChangeCheck && mChangeTracker != null) {
            boolean changed = mChangeTracker.trackedChanges(
                    mAnnotationsManager.getLayerCount(),
                    mMessageToSend.layerDescriptionsAsStringArray(),
                    mMessageToSend.getImageDescription(),
                    mAnnotationsManager.getAnnotationsInfo().getAnnotationCount(),
                    !mAnnotationsManager.stacksEmpty());

            if (changed) {
                AlertDialog dialog = new MaterialAlertDialogBuilder(getContext())
                        .setTitle(R.string.close_editor_title)
                        .setMessage(R.string.close_editor_message)
                        .setPositiveButton(R.string.yes, (dialog1, which) -> {
                            mSkipChangeCheck = true;
                            if (getActivity() != null) {
                                onFinish();
                                getActivity().onBackPressed();
                            }
                        })
                        .setNegativeButton(R.string.no, (dialog1, which) -> dialog1.dismiss())
                        .create();

                dialog.setOnShowListener(dialogInterface -> {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);

                    // The title view is looked up by its id to change its color
                    int titleId = androidx.appcompat.R.id.alertTitle;
                    TextView title = (TextView) dialog.findViewById(titleId);
                    title.setTextColor(getResources().getColor(R.color.black));
                });

                dialog.show();
                return true;
            }
        }

        // Normal exit: clears the toolbar, resets the skip flag for next time and resets
        // annotation boundaries before the base class handles the back press.
        removeCustomToolbarView();
        mSkipChangeCheck = false;
        onFinish();
        return super.onBackPressed();
    }



    /**
     * Calls AnnotationModel.resetBoundries. It runs on the editor's exit paths: after a send that
     * closes the activity, on a confirmed discard, and on a plain back press.
     */
    private void onFinish() {
        AnnotationModel.resetBoundries();
    }


    /**
     * Each of the four push handlers below first tries to hand the exit to the host activity; the
     * base behaviour runs only when that is not possible.
     */
    @Override
    protected void showTicketClosedDialog(PushedClosedTicket push, boolean isTicketListUpdatePush) {
        if (!exitWithTicketStatusChangePush(push))
            super.showTicketClosedDialog(push, isTicketListUpdatePush);
    }

    @Override
    protected void onTicketReassigned(PushedTicket pushedTicket) {
        if (!exitWithTicketStatusChangePush(pushedTicket))
            super.onTicketReassigned(pushedTicket);
    }

    @Override
    protected void onTicketListUpdated(TicketListUpdatedPush push) {
        if (!exitWithTicketStatusChangePush(push))
            super.onTicketListUpdated(push);
    }

    @Override
    protected void showTicketReopenedDialog(PushedTicket pushedTicket) {
        if (!exitWithTicketStatusChangePush(pushedTicket))
            super.showTicketReopenedDialog(pushedTicket);
    }

    /**
     * Possible only when the host is a BasePushActivity and a ticket is known. The activity then
     * receives the push together with this ticket's id.
     */
    private boolean exitWithTicketStatusChangePush(final PushedTicket push) {
        if (getActivity() instanceof BasePushActivity && mTicket != null) {
            ((BasePushActivity) getActivity()).exitWithTicketStatusChangeFlag(push, mTicket.getTicketId());
            return true;
        }
        return false;
    }
    //endregion

    public interface IFragmentEventListener extends IBaseFragmentEventListener {
        /**
         * Called after the user is done editing the annotations and the message was sent.
         *
         * @param fragment the fragment which sent the message.
         */
        void onAnnotationsEditingDoneAndSendClicked(Fragment fragment);
    }

    /**
     * Assigned when the fragment is constructed and attached to the duplicate button only when a
     * loaded message has layers. With nothing focused, the long press is not consumed.
     */
    private final View.OnLongClickListener onDuplicateLongClickListener = v -> {
        AnnotationView selectedAnnotation = mAnnotationsManager.getFocusedAnnotation();
        if (selectedAnnotation == null) {
            return false;
        }

        duplicateAnnotationToDifferentLayer(selectedAnnotation);
        return true;
    };

    /**
     * Routes touches on the image view into the free-draw builder and turns a finished stroke into
     * an annotation after a quiet period. A touch-down within 450 ms of the last lift cancels the
     * pending creation, so strokes drawn in quick succession stay in the same builder.
     */
    private class FreeDrawImageTouchListener implements View.OnTouchListener {

        // Touching the screen will only create a new drawing view if there was no other touch event for this time
        private static final int CREATION_DELAY = 450;

        /**
         * java.util.Timer runs its tasks on its own background thread, so each task moves to the
         * UI thread before it touches views.
         */
        private Timer drawCreationTimer = new Timer();
        private TimerTask drawCreationTask;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!mIsFreeDrawMode) {
                // return false so the touch event could be consumed by other listeners
                return false;
            }

            // return true so the touch event won't be consumed by other listeners
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Cancels the pending creation before the new stroke starts; every touch point
                    // is registered together with the image view's current matrix.
                    if (mIsFreeDrawMode)
                        cancelCreationTimer();

                    mFreeDrawBuilder.registerTouchDown(event, mImageView.getTheMatrix());
                    break;
                case MotionEvent.ACTION_UP:
                    mFreeDrawBuilder.registerTouchUp(event, mImageView.getTheMatrix());
                    if (mIsFreeDrawMode)
                        startCreationTimerTask();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mIsFreeDrawMode)
                        mFreeDrawBuilder.registerTouchMove(event, mImageView.getTheMatrix());
                    break;
            }
            return true;
        }

        /**
         * Schedules creation 450 ms after a lift. The task checks isAdded first. On the UI thread
         * it builds an annotation only from a non-empty builder whose drawing is big enough, and a
         * drawing that is too small is discarded by reset.
         */
        private void startCreationTimerTask() {
            drawCreationTask = new TimerTask() {
                @Override
                public void run() {
                    if (isAdded()) {
                        getActivity().runOnUiThread(() -> {
                            if (!mFreeDrawBuilder.isEmpty()) {
                                if (mFreeDrawBuilder.isViewBigEnoughForDrawing()) {
                                    createFreeDrawAnnotation();
                                } else {
                                    mFreeDrawBuilder.reset();
                                }
                            }
                            clearCreationTask();
                        });
                    }
                }
            };

            drawCreationTimer.schedule(drawCreationTask, CREATION_DELAY);
        }

        /**
         * Used before sending or cropping: cancels the scheduled task and runs it now, so a stroke
         * lifted less than 450 ms ago is still included. On the UI thread, runOnUiThread runs the
         * action immediately. Does nothing when no task is pending.
         */
        private void performAnyPendingFreeDrawCreation() {
            if (drawCreationTask != null) {
                drawCreationTask.cancel();
                drawCreationTask.run();
                clearCreationTask();
            }
        }

        /**
         * Drops a pending task without creating the annotation.
         */
        private void cancelCreationTimer() {
            if (drawCreationTask != null) {
                drawCreationTask.cancel();
                clearCreationTask();
            }
        }

        /**
         * purge removes the cancelled tasks from the timer's queue.
         */
        private void clearCreationTask() {
            drawCreationTask = null;
            drawCreationTimer.purge();
        }
    }

    /**
     * Editor settings for the base fragment: no drawer, no title text, drawer sync ignored, back
     * button shown, and no connectivity crouton.
     */
    @Override
    protected boolean drawerAvailable() {
        return false;
    }

    @Override
    protected String getActionBarTitle() {
        return null;
    }

    @Override
    protected boolean shouldIgnoreDrawerSyncState() {
        return true;
    }

    @Override
    protected boolean shouldShowBackButton() {
        return true;
    }

    @Override
    protected void showNoConnectivityCrouton() {
        // disable no connection croutons
    }

    /**
     * Keeps the editor state captured after loading, to detect unsaved changes on back press.
     */
    private static class ChangeTracker {
        /**
         * Captured once after loading, with the fields set through the chained setters.
         */
        int layerCount, annotationCount;
        String[] layerDescriptions;
        String imageDescription;

        public ChangeTracker layers(int layerCount) {
            this.layerCount = layerCount;
            return this;
        }

        public ChangeTracker layerDescriptions(String[] layerDescriptions) {
            this.layerDescriptions = layerDescriptions;
            return this;
        }

        public ChangeTracker imageDescription(String imageDescription) {
            this.imageDescription = imageDescription;
            return this;
        }

        public ChangeTracker annotations(int annotationCount) {
            this.annotationCount = annotationCount;
            return this;
        }

        /**
         * Reports a change when the manager's stacks are not empty, when the image description
         * differs, when the layer count differs, or when the layer descriptions differ in length
         * or in any element compared by Arrays.equals. The checks stop at the first difference
         * found.
         */
        public boolean trackedChanges(int layerCount, String[] layerDescriptions, String imageDescription, int annotationCount, boolean hasPendingStacks) {
            if (hasPendingStacks) {
                return true;
            }

            if (!JavaUtils.equals(this.imageDescription, imageDescription)) {
                return true;
            }

            if (this.layerCount != layerCount) {
                return true;
            }

            if (this.layerDescriptions.length != layerDescriptions.length) {
                return true;
            }

            return !Arrays.equals(this.layerDescriptions, layerDescriptions);
        }

        public ChangeTracker ChangeTracker() {
            return this;
        }
    }


    /**
     * Bus event handler that closes the editor by triggering the host activity's back press;
     * nothing happens when the fragment is detached.
     */
    @Subscribe
    public void OnForceCloseEditor(ForceCloseEditorEvent event)
    {
        if (getActivity() != null)
        {
            getActivity().onBackPressed();
        }
    }
}

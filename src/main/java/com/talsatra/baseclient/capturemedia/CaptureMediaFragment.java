/*
 * Provides the shared base for the photo and video capture screens: argument parsing, common
 * views, the quality popup, back and up handling, and message decoration. newInstance reads the
 * launching Intent's extras and picks a photo or video subclass by media type. onCreate then reads
 * the fragment's own argument keys into the protected fields. After the view is inflated,
 * initViews and initUi bind the widgets and build the popup, and the subclass fills in the
 * abstract hooks. Leaving by back or up deletes the file at the media URI, and
 * setGroupChatAndInternalProperties decorates an outgoing attachment from the stored ticket,
 * source and location.
 */
package com.talsatra.baseclient.capturemedia;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.base.fragments.BaseAnalyticsFragment;
import com.talsatra.baseclient.activities.base.fragments.IOnBackPressedListener;
import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.talsatra.common.quickBlox.messages.AttachmentChatMessage;
import com.talsatra.common.quickBlox.messages.MediaLocation;
import com.talsatra.common.utils.FileUtils;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.TicketUtils;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.otaliastudios.cameraview.size.AspectRatio;

import java.io.File;

public abstract class CaptureMediaFragment extends BaseAnalyticsFragment implements IOnBackPressedListener {
    public static final String TAG = "CaptureMediaFragment";

    public static final String TICKET_OBJECT = "TICKET_OBJECT";
    public static final String MEDIA_URL = "MEDIA_URL";
    public static final String IS_CAMERA = "IS_CAMERA";
    public static final String MEDIA_TYPE = "MEDIA_TYPE";
    public static final String IS_INTERNAL_MESSAGE = "IS_INTERNAL";

    public static final String ARGUMENT_TICKET = "ARGUMENT_TICKET";
    public static final String ARGUMENT_MEDIA_URI = "ARGUMENT_MEDIA_URI";
    public static final String ARGUMENT_IS_CAMERA = "ARGUMENT_IS_CAMERA";
    public static final String ARGUMENT_RETURN_VALUE_MODE = "ARGUMENT_RETURN_VALUE_MODE";
    public static final String ARGUMENT_IS_INTERNAL_MESSAGE = "ARGUMENT_IS_INTERNAL_MESSAGE";

    public static final String MEDIA_ITEM_NAME = "MEDIA_ITEM_NAME";
    public static final String ARGUMENT_MEDIA_ITEM_NAME = "ARGUMENT_MEDIA_ITEM_NAME";

    /**
     * This stays null unless the host activity implements the interface, so subclasses must
     * tolerate a null navigator.
     */
    protected ICaptureMediaNavigator mCaptureMediaNavigator;

    public static final String IS_IMAGE_TYPE_SELECTION_BLOCKED = "IS_IMAGE_TYPE_SELECTION_BLOCKED";

    protected FrameLayout mCaptureMediaFrame;
    protected TextView mCurrentTimeTV;
    protected TextView mTimeTV;
    protected ImageButton mFullScreenImageButton;
    protected View mTransparentView;
    protected SeekBar mMediaControllerProgressSeekBar;
    protected ImageView mPlayPauseImageView;
    protected ConstraintLayout mCaptureMediaPlayerInfo;

    /**
     * These fields are filled in onCreate and used by the view setup and by
     * setGroupChatAndInternalProperties.
     */
    protected Ticket mTicket;
    protected Uri mMediaUri;
    protected String mMediaUrl;
    protected boolean isFromCamera;
    protected boolean mReturnValueMode;
    protected boolean isInternalMessage;
    protected boolean mIsMediaPreparing;

    protected ConstraintLayout mCaptureMediaFooterConstraint;
    protected TextInputLayout mInputLayoutText;
    protected TextInputEditText mPickMediaQualityET;
    protected Button mEditButton;
    protected Button mSendButton;
    protected View mRootView;
    protected Location mLocation;
    protected PopupMenu mPopupMenu;

    private static final String LOCATION_PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION;
    protected String mFileName;
    public static final int EDIT_IMAGE_REQUEST = 9876;

    /**
     * The shared ratio constants give subclasses the same 9:16 and 3:4 camera aspect values.
     */
    protected static final AspectRatio RATIO_9_16 = AspectRatio.of(9, 16);
    public static final AspectRatio RATIO_3_4 = AspectRatio.of(3, 4);

    /**
     * Returns null for a null bundle or an unknown media type, and the host then leaves its
     * container empty. Only the photo fragment receives isImageTypeSelectionBlocked.
     */
    public static Fragment newInstance(Bundle bundle) {
        Fragment captureMediaFragment = null;
        if (bundle != null) {
            Ticket ticket = (Ticket) bundle.getSerializable(TICKET_OBJECT);
            Uri mediaUrl = bundle.getParcelable(MEDIA_URL);
            boolean isCamera = bundle.getBoolean(IS_CAMERA);
            boolean isReturnValueMode = bundle.getBoolean(ARGUMENT_RETURN_VALUE_MODE, false);
            boolean isInternalMessage = bundle.getBoolean(IS_INTERNAL_MESSAGE);
            String mediaItemName = bundle.getString(MEDIA_ITEM_NAME, null);
            boolean isImageTypeSelectionBlocked = bundle.getBoolean(IS_IMAGE_TYPE_SELECTION_BLOCKED, false);
            int mediaItemType = bundle.getInt(MEDIA_TYPE);
            // 0 is an image, 1 is a video
            if (mediaItemType == 0) {
                captureMediaFragment = CapturePhotoFragment.newInstance(ticket, mediaUrl, isCamera, isReturnValueMode, isInternalMessage, mediaItemName, isImageTypeSelectionBlocked);
            } else if (mediaItemType == 1) {
                captureMediaFragment = CaptureVideoFragment.newInstance(ticket, mediaUrl, isCamera, isReturnValueMode, isInternalMessage, mediaItemName);
            }
        }
        return captureMediaFragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Hosts that do not implement ICaptureMediaNavigator are accepted silently, and the
        // navigator is simply left unset.
        if (context instanceof ICaptureMediaNavigator) {
            this.mCaptureMediaNavigator = (ICaptureMediaNavigator) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
        super.onCreate(savedInstanceState);
        setRetainInstance(false);
        // The keys read here are the ARGUMENT_* names rather than the Intent extra names, so each
        // subclass factory must store its values under these keys. The file name is the exception
        // and is read from MEDIA_ITEM_NAME.
        Bundle arguments = getArguments();
        if (arguments != null) {
            mTicket = (Ticket) arguments.getSerializable(ARGUMENT_TICKET);
            mMediaUri = arguments.getParcelable(ARGUMENT_MEDIA_URI);
            isFromCamera = arguments.getBoolean(ARGUMENT_IS_CAMERA);
            mReturnValueMode = arguments.getBoolean(ARGUMENT_RETURN_VALUE_MODE);
            isInternalMessage = arguments.getBoolean(ARGUMENT_IS_INTERNAL_MESSAGE);
            mFileName = arguments.getString(MEDIA_ITEM_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_capture_media, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must finish before initUi, because initPopupMenu anchors to
        // mPickMediaQualityET and writes to it.
        initViews(view);
        initUi();
    }

    protected void initViews(View view) {
        initBaseViews(view);
        mPickMediaQualityET = view.findViewById(R.id.pick_media_quality_et);
        mCaptureMediaFooterConstraint = view.findViewById(R.id.capture_media_footer);
        mInputLayoutText = view.findViewById(R.id.input_layout_text);
        mEditButton = view.findViewById(R.id.edit_button);
        mSendButton = view.findViewById(R.id.send_button);
        // In return-value mode the send button is relabelled with the platform's OK string.
        if (mReturnValueMode) {
            mSendButton.setText(getString(android.R.string.ok));
        }
    }

    /**
     * This is split from initViews, so a subclass overriding initViews can still bind the shared
     * player and preview widgets.
     */
    protected void initBaseViews(View view) {
        mRootView = view;
        mMediaControllerProgressSeekBar = mRootView.findViewById(R.id.mediacontroller_progress);
        mPlayPauseImageView = mRootView.findViewById(R.id.play_pause_image);
        mCaptureMediaFrame = mRootView.findViewById(R.id.capture_media_preview_frame);
        mTimeTV = mRootView.findViewById(R.id.time);
        mCurrentTimeTV = mRootView.findViewById(R.id.time_current);
        mFullScreenImageButton = mRootView.findViewById(R.id.fullscreen);
        mTransparentView = mRootView.findViewById(R.id.transparent_view);
        mCaptureMediaPlayerInfo = mRootView.findViewById(R.id.capture_media_player_info);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    protected void initUi() {
        initPopupMenu();
        setHasOptionsMenu(true);
    }

    /**
     * The text field is filled first, then the popup is created with the field as its anchor.
     * popupMenuSetItemClickListener runs only after mPopupMenu is assigned, so an implementation
     * can attach to it.
     */
    private void initPopupMenu() {
        setValueToMediaQualityEditText();
        mPopupMenu = new PopupMenu(getContext(),
                mPickMediaQualityET, Gravity.END);
        popupMenuSetItemClickListener();
        mPickMediaQualityET.setOnClickListener(v -> mPopupMenu.show());
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        // Up is routed through the activity's back handling, which also reaches this fragment's
        // onBackPressed. The media file is removed and the screen closes.
        if (itemId == android.R.id.home) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                deleteMediaFile();
                activity.onBackPressed();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onBackPressed() {
        deleteMediaFile();
        return false;
    }

    /**
     * The URI is treated as a filesystem path via getPath, so only file-style URIs map to a real
     * file. Nothing happens when no URI was given.
     */
    public void deleteMediaFile() {
        if (mMediaUri != null) {
            FileUtils.deleteFile(new File(mMediaUri.getPath()));
        }
    }

    protected abstract void initEditTextAndPopup();
    protected abstract void initSendButton();
    protected abstract void initEditButton();
    protected abstract void popupMenuSetItemClickListener();
    protected abstract void initOptionsToPopupMenu();
    protected abstract void setValueToMediaQualityEditText();

    /**
     * Hidden by default; a subclass returns true to offer a resize choice.
     */
    protected boolean shouldShowResizeOption() {
        return false;
    }

    public interface ICaptureMediaNavigator {
        void captureMediaToolbarTitle(String title, String subtitle);

        void hide();

        void show();
    }

    /**
     * The target constraints are cloned from the layout resource returned by getLayout, which is
     * the 4:3 variant unless overridden. They are then applied to the root with an animated
     * transition, so mRootView must be a ConstraintLayout.
     */
    protected void showLandscapeViewOnPortraitScreen() {
        ConstraintSet cs = new ConstraintSet();
        cs.clone(getContext(), getLayout());

        TransitionManager.beginDelayedTransition((ViewGroup) mRootView);

        cs.applyTo((ConstraintLayout) mRootView);
    }

    protected int getLayout() {
        return R.layout.fragment_capture_media_4_3;
    }

    /**
     * The group-chat and internal flags are set only when the ticket is a group chat. The location
     * is attached only for camera captures with a known fix, and its time is stamped with the
     * current clock at this call, not the capture time.
     */
    protected void setGroupChatAndInternalProperties(AttachmentChatMessage message) {
        if (TicketUtils.isGroupChat(mTicket)) {
            message.setFromGroupChat(true);
            message.setInternalMessage(isInternalMessage);
        }

        if (isFromCamera && mLocation != null) {
            message.setLocation(MediaLocation.fromLocation(mLocation));
            message.setLocationTakenTime(System.currentTimeMillis());
        }
    }
}

/*
 * Previews a picked or recorded video, lets the user play, pause, seek and choose a transcode
 * quality, then returns it to the calling activity as a video chat message. initFragment gets the
 * view model, subscribes two observers, asks the model to process the media Uri behind a progress
 * dialog, and then builds the VideoView and its controls. The processed response sets the frame's
 * aspect ratio and requested orientation and reveals the frame. The progress-time observer moves
 * the time label and seek bar and hides the play button on request. Play position and playing flag
 * go to the view model in onPause, while mVideoIsPortrait and mIsFullScreenPressed steer the
 * orientation listener and the footer animations.
 */
package com.talsatra.baseclient.capturemedia;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.analytics.GoogleAnalyticsConstants;
import com.talsatra.baseclient.capturemedia.vm.CaptureVideoViewModel;
import com.talsatra.baseclient.capturemedia.vm.states.VideoResponseError;
import com.talsatra.baseclient.capturemedia.vm.states.VideoResponseModule;
import com.talsatra.baseclient.capturemedia.vm.states.VideoResponseProcessed;
import com.talsatra.baseclient.capturemedia.vm.states.VideoResponseProgressTime;
import com.talsatra.baseclient.utils.DialogHelper;
import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.talsatra.common.managers.ProgressDialogManagerFactory;
import com.talsatra.common.quickBlox.messages.VideoChatMessage;
import com.talsatra.common.utils.AndroidUtils;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.TicketUtils;
import com.talsatra.common.utils.TimeUtils;
import com.talsatra.common.utils.ViewUtils;
import com.talsatra.common.utils.video.VideoManagerHelper;

/**
 * initFragment asks the provider for CaptureVideoViewModel.class and casts the result to T, so a
 * subclass's T must match what that provider returns.
 */
public class CaptureVideoFragment<T extends CaptureVideoViewModel> extends CaptureMediaFragment
{
    /**
     * Default for the restored resolution when the bundle lacks the key;
     * setValueToMediaQualityEditText turns it into 3 like any other out-of-range value.
     */
    public static final int UNSPECIFIED_RESOLUTION = -1;

    public static final String SAVED_STATE_SELECTED_VIDEO_RESOLUTION = "selectedVideoResolution";
    /**
     * Read back in onCreate, where a missing key leaves the flag null rather than false.
     */
    public static final String SAVED_STATE_SELECTED_VIDEO_RESOLUTION_IS_ORIGINAL = "selectedVideoResolutionIsOriginal";
    public static final String TAG = "CapturePhotoFragment";
    /**
     * Length in milliseconds of every fade-in and fade-out on the player controls and footer.
     */
    protected static final long ANIMATION_TIME = 500;
    /**
     * Delay in milliseconds handed to the view model's hidePlayer; the progress observer hides the
     * play button when the model reports isHidePlayer.
     */
    protected static final long HIDE_TIME = 1500;

    /**
     * Quality level 1 (low) to 4 (very high), matching the popup items; values outside 1..4 are
     * replaced by 3 when the field is shown.
     */
    private int mSelectedVideoResolution;
    /**
     * Boxed so null can mean "nothing restored"; any popup choice sets it to false.
     */
    private Boolean mIsSelectedVideoResolutionOriginal;

    protected VideoView mVideoView;
    /**
     * Set from the processed response; when true the screen is forced to portrait and the sensor
     * listener stops unlocking rotation.
     */
    protected boolean mVideoIsPortrait;
    /**
     * Flipped on each fullscreen tap; while true the orientation listener ignores the sensor.
     */
    protected boolean mIsFullScreenPressed;
    protected T mVideoViewModel;
    private OrientationEventListener mOrientationListener;
    /**
     * Chooses between the 3:4 and 9:16 frame ratios in onVideoResponse.
     */
    private boolean mVideoIs_4_3;


    public CaptureVideoFragment()
    {
        // Required empty constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
        {
            mSelectedVideoResolution = savedInstanceState.getInt(SAVED_STATE_SELECTED_VIDEO_RESOLUTION, UNSPECIFIED_RESOLUTION);
            // containsKey separates an absent value (null) from a saved false.
            mIsSelectedVideoResolutionOriginal = savedInstanceState.containsKey(SAVED_STATE_SELECTED_VIDEO_RESOLUTION_IS_ORIGINAL) ? savedInstanceState.getBoolean(SAVED_STATE_SELECTED_VIDEO_RESOLUTION_IS_ORIGINAL) : null;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreate because initFragment needs the context, the activity
        // and the view lifecycle owner.
        initFragment();
    }

    protected void initFragment()
    {
        // In return-value mode the subtitle is empty and mTicket is never touched; otherwise the
        // subtitle comes from the ticket id.
        mCaptureMediaNavigator.captureMediaToolbarTitle(getContext().getResources().getString(R.string.menu_title_capture_video), String.valueOf(mReturnValueMode ? "" : TicketUtils.getTicketIdAsTitle(mTicket.getTicketId())));
        // Scoped to this fragment, so the model outlives the configuration changes caused by the
        // rotations this class requests.
        mVideoViewModel = (T) ViewModelProviders.of(this).get(CaptureVideoViewModel.class);
        // Both observers are bound to the view lifecycle and detach when the view is destroyed.
        mVideoViewModel.getVideoResponseProgressTimeLiveData().observe(getViewLifecycleOwner(), getLiveDataProgressTimeObserver());
        mVideoViewModel.getVideoResponseTrimLiveData().observe(getViewLifecycleOwner(), getLiveDataTrimObserver());
        // Processing is requested before the UI is built; the progress dialog stays up until
        // onVideoResponse or the player's error listener dismisses it.
        startProcessingVideo();
        initUI();
        initEditButton();
        initSendButton();
        initEditTextAndPopup();
        // Runs after initEditTextAndPopup, which decides whether the quality field is made
        // visible.
        setValueToMediaQualityEditText();
        // The listener starts enabled here; onPause disables it and onResume enables it again.
        initOrientationListener();
    }

    protected void startProcessingVideo()
    {
        mVideoViewModel.processVideo(getContext(), mMediaUri);
        ProgressDialogManagerFactory.getProgressDialogManager().show(getActivity());
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Position and playing flag are handed to the view model, which survives the pause; when
        // the model later reports a paused state, the observer seeks to the reported time and
        // calls playVideo if isPlayingNow is set.
        mVideoViewModel.setCurrentProgressTime(mVideoView.getCurrentPosition());
        if (mVideoView != null)
        {
            mVideoViewModel.setPlaying(mVideoView.isPlaying());
            pauseVideo();
        }
        // Stops sensor callbacks so no orientation is requested while the fragment is not in
        // front.
        mOrientationListener.disable();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Guards a resume that comes before initOrientationListener has created the listener.
        if (mOrientationListener != null)
        {
            mOrientationListener.enable();
        }
    }

    protected void initUI()
    {
        showPlayer();
        // In portrait the fullscreen button is added later, by onVideoResponse, and only for a
        // landscape video.
        if (!AndroidUtils.isScreenOrientationPortrait())
        {
            initFullscreenButton();
        }

        // Built in code, centered and filling the media frame.
        mVideoView = new VideoView(getContext());

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        mVideoView.setLayoutParams(lp);

        // Subclasses may override setVideoUriOrPath to load the media some other way.
        setVideoUriOrPath();
        videoViewSetOnPrepared();

        // Returning true marks the error as handled, so VideoView shows no dialog of its own and
        // the completion listener is not called.
        mVideoView.setOnErrorListener((mp, what, extra) -> {
            Log.e(TAG, "OnErrorListener: what: " + what + ", extra: " + extra, new RuntimeException("Unable to play video"));
            DialogHelper.showInfoMessageDialog(getContext(), R.string.unable_to_play_video, android.R.string.ok);
            ProgressDialogManagerFactory.getProgressDialogManager().dismiss();
            return true;
        });
        mVideoView.setOnCompletionListener(mp -> {
            // Releases any orientation lock once playback finishes.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); //different orientations video
            // Holds the seek bar at the end, then rewinds the player to 1 ms and puts it in the
            // paused state.
            mMediaControllerProgressSeekBar.setProgress(mp.getDuration());
            mVideoView.seekTo(1);
            pauseVideo();
            // Fades the button in only if it is hidden, so a visible button is not faded again.
            if (mPlayPauseImageView.getVisibility() != View.VISIBLE)
            {
                animationShowPlayPause();
            }
        });

        mCaptureMediaFrame.addView(mVideoView);
        // Kept invisible until onVideoResponse has given the frame its aspect ratio.
        mCaptureMediaFrame.setVisibility(View.INVISIBLE);
        mediaFrameSetOnClick();

        // Pausing cancels any scheduled hide, so the play button stays on screen while the video
        // is stopped.
        mPlayPauseImageView.setOnClickListener(v -> {
            if (mVideoView.isPlaying())
            {
                pauseVideo();

                mVideoViewModel.cancelHidePlayer();

            } else
            {
                playVideo();

                // schedule hiding the play button once playback has started
                if (mPlayPauseImageView.getVisibility() == View.VISIBLE)
                {
                    mVideoViewModel.hidePlayer(HIDE_TIME);
                }
            }
        });
    }

    protected void setVideoUriOrPath() { mVideoView.setVideoURI(mMediaUri); }

    private void mediaFrameSetOnClick()
    {
        // Tap handling by state: button visible and playing schedules a hide; visible and paused
        // hides it now; hidden and playing shows it and restarts the hide timer; hidden and paused
        // just shows it.
        mCaptureMediaFrame.setOnClickListener(v -> {
            boolean isPlaying = mVideoView.isPlaying();

            if (mPlayPauseImageView.getVisibility() == View.VISIBLE)
            {
                if (isPlaying)
                {
                    mVideoViewModel.hidePlayer(HIDE_TIME);
                }
                else
                {
                    animationHidePlayPause();
                }
            }
            else
            {
                if (isPlaying)
                {
                    // Cancelling first keeps an earlier scheduled hide from cutting short the
                    // button that is about to be shown.
                    mVideoViewModel.cancelHidePlayer();
                    animationShowPlayPause();
                    mVideoViewModel.hidePlayer(HIDE_TIME);
                }
                else
                {
                    animationShowPlayPause();
                }
            }
        });
    }

    /**
     * Whether the sub-second part of the given duration is more than half a second.
     */
    private boolean isMilisecondsMoreThanHalfSecond(long milliseconds)
    {
        // Looks only at the remainder below one second: 12600 gives 600, so true; 12500 gives
        // exactly 500, so false.
        return (milliseconds % 1000 > 500);
    }

    private boolean isDurationLessThanMaxDuration(long duration)
    {
        // Durations within 500 ms of MAX_VIDEO_LENGTH_MSEC, or beyond it, fail this test and go to
        // the plain formatter.
        long durationWithSafetyBuffer = VideoManagerHelper.MAX_VIDEO_LENGTH_MSEC - 500;
        return duration < durationWithSafetyBuffer;
    }

    private void videoViewSetOnPrepared()
    {
        mVideoView.setOnPreparedListener(mp -> {
            mVideoViewModel.getVideoTime(true);
            long duration = mp.getDuration();
            // Rounded-up label when the fraction passes half a second or the clip is under a
            // second, and it is below the buffered limit: 4600 ms and 300 ms use the round-up
            // formatter, 4400 ms uses the plain one.
            if ((isMilisecondsMoreThanHalfSecond(duration) || duration < 1000) && isDurationLessThanMaxDuration(duration))
            {
                mTimeTV.setText(TimeUtils.getMSFromDurationRoundUp(duration));
            }
            else
            {
                mTimeTV.setText(TimeUtils.getMSFromDuration(duration));
            }
            // The seek bar works in milliseconds, the same unit passed to seekTo and stored as
            // progress time.
            mMediaControllerProgressSeekBar.setMax((int) duration);
            mMediaControllerProgressSeekBar.setSecondaryProgress((int) duration);
            mMediaControllerProgressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    // Seeks only when the drag ends, not at every step, and stores the new
                    // position in the view model as well.
                    if (mVideoView != null)
                    {
                        int progress = seekBar.getProgress();
                        mVideoView.seekTo(progress);
                        mVideoViewModel.setCurrentProgressTime(progress);
                        mCurrentTimeTV.setText(TimeUtils.getMSFromDuration(progress));
                    }
                }
            });
        });
    }

    private void playVideo()
    {
        mVideoView.start();
        // Play and pause keep the view model's player listener and the button icon in step with
        // the VideoView.
        mVideoViewModel.startVideoPlayerListener();
        mPlayPauseImageView.setImageResource(R.drawable.player_puase_video);
    }

    private void pauseVideo()
    {
        mVideoView.pause();
        mVideoViewModel.stopVideoPlayerListener();
        mPlayPauseImageView.setImageResource(R.drawable.player_play_video);
    }

    private void showPlayer()
    {
        mCurrentTimeTV.setVisibility(View.VISIBLE);
        mTimeTV.setVisibility(View.VISIBLE);
        mMediaControllerProgressSeekBar.setVisibility(View.VISIBLE);
        mPlayPauseImageView.setVisibility(View.VISIBLE);
    }

    protected void initFullscreenButton()
    {
        mFullScreenImageButton.setVisibility(View.VISIBLE);
        mFullScreenImageButton.setOnClickListener(v -> onFullScreenClicked());
    }

    /**
     * For a portrait video the button only brings back the footer and schedules the hide;
     * otherwise it flips the screen orientation.
     */
    protected void onFullScreenClicked()
    {
        mIsFullScreenPressed = !mIsFullScreenPressed;
        if (mVideoIsPortrait)
        {
            animationShowPortraitFooter();
            mVideoViewModel.hidePlayer(HIDE_TIME);
        }
        else
        {
            setScreenOrientation();
        }
    }

    protected void setScreenOrientation()
    {
        // Any other configuration value leaves the requested orientation unchanged.
        switch (getResources().getConfiguration().orientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Read back in onCreate; the "original" flag is not written here.
        outState.putInt(SAVED_STATE_SELECTED_VIDEO_RESOLUTION, mSelectedVideoResolution);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected void popupMenuSetItemClickListener()
    {
        mPopupMenu.setOnMenuItemClickListener(item -> {
            // Any pick marks the selection non-original; the field shows the item's title even if
            // its id matches none of the four branches, in which case the previous resolution is
            // kept.
            mIsSelectedVideoResolutionOriginal = false;
            // Change the title to the selected option
            mPickMediaQualityET.setText(item.getTitle());

            int itemId = item.getItemId();
            // Ids map to 1 to 4 in the same order that initOptionsToPopupMenu adds them.
            if (itemId == R.id.record_video_transcode_low)
            {
                mSelectedVideoResolution = 1;
            }
            else if (itemId == R.id.record_video_transcode_medium)
            {
                mSelectedVideoResolution = 2;
            }
            else if (itemId == R.id.record_video_transcode_high)
            {
                mSelectedVideoResolution = 3;
            }
            else if (itemId == R.id.record_video_transcode_very_high)
            {
                mSelectedVideoResolution = 4;
            }

            // Returning true marks the click as consumed.
            return true;
        });
    }

    protected Observer<VideoResponseModule> getLiveDataProgressTimeObserver()
    {
        return module -> {
            if (module instanceof VideoResponseProgressTime)
            {
                if (mVideoView != null)
                {
                    VideoResponseProgressTime videoResponseProgressTime = (VideoResponseProgressTime) module;

                    // A hide request is handled on its own, with no time or seek update.
                    if (videoResponseProgressTime.isHidePlayer())
                    {
                        animationHidePlayPause();
                    }
                    else
                    {
                        // In the paused branch the observer seeks to the reported time and may
                        // restart playback; otherwise it only moves the label and seek bar along
                        // with playback.
                        if (videoResponseProgressTime.isPaused())
                        {
                            long videoOnProgressTime = videoResponseProgressTime.getVideoOnProgressTime();
                            mCurrentTimeTV.setText(TimeUtils.getMSFromDuration(videoOnProgressTime));
                            mMediaControllerProgressSeekBar.setProgress((int) videoOnProgressTime);
                            mVideoView.seekTo((int) videoOnProgressTime);
                            if (videoResponseProgressTime.isPlayingNow())
                            {
                                playVideo();
                            }
                        }
                        else
                        {
                            long videoTime = videoResponseProgressTime.getVideoOnProgressTime();
                            mCurrentTimeTV.setText(TimeUtils.getMSFromDuration(videoTime));
                            mMediaControllerProgressSeekBar.setProgress((int) videoTime);
                        }
                        // A position of 0 is not written back, so a zero reading never replaces
                        // the stored time.
                        if (mVideoView.getCurrentPosition() != 0)
                        {
                            mVideoViewModel.setCurrentProgressTime(mVideoView.getCurrentPosition());
                        }
                    }
                }

            }
            else if (module instanceof VideoResponseError)
            {
                VideoResponseError videoResponseError = (VideoResponseError) module;
                // Errors from this stream are only logged.
                Log.e(TAG, "VideoResponseError", videoResponseError.getException());

            }
        };
    }

    private Observer<VideoResponseModule> getLiveDataTrimObserver()
    {
        // A method reference, so subclasses can override onVideoResponse.
        return this::onVideoResponse;
    }

    protected void onVideoResponse(VideoResponseModule videoResponseModule)
    {
        if (videoResponseModule instanceof VideoResponseProcessed)
        {
            VideoResponseProcessed videoResponseProcessed = (VideoResponseProcessed) videoResponseModule;

            if (!videoResponseProcessed.isProcessingComplete())
            {
                // While processing is not complete, a non-null path replaces mMediaUri in the
                // player, and getVideoChatMessage later sends that Uri.
                Uri inputVideoPath = videoResponseProcessed.getVideoPath();
                if (inputVideoPath != null)
                {
                    mMediaUri = inputVideoPath;
                    mVideoView.setVideoURI(mMediaUri);
                }
            }

            mVideoIsPortrait = videoResponseProcessed.isPortrait();
            mVideoIs_4_3 = videoResponseProcessed.isIs_4_3();

            int orientation = getResources().getConfiguration().orientation;

            // A portrait video on a non-portrait screen forces portrait; the activity check covers
            // a fragment that is already detached.
            if (mVideoIsPortrait && orientation != Configuration.ORIENTATION_PORTRAIT)
            {
                FragmentActivity activity = getActivity();
                if (activity != null)
                {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }

            // A landscape video on a portrait screen gets the fullscreen button and the landscape
            // layout; only the non-4:3 case also sets the RATIO_9_16 ratio here.
            if (!mVideoIsPortrait && orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                initFullscreenButton();
                if (mVideoIs_4_3)
                {
                    showLandscapeViewOnPortraitScreen();
                }
                else
                {
                    showLandscapeViewOnPortraitScreen();
                    ViewUtils.changeViewDimensionRatio(mCaptureMediaFrame, "W, " + RATIO_9_16);
                }
            }
            else
            {
                // Every other case sets the frame to the flipped 3:4 or 9:16 constant, depending
                // on mVideoIs_4_3.
                if (mVideoIs_4_3)
                {
                    ViewUtils.changeViewDimensionRatio(mCaptureMediaFrame, "W, " + RATIO_3_4.flip());
                }
                else
                {
                    ViewUtils.changeViewDimensionRatio(mCaptureMediaFrame, "W, " + RATIO_9_16.flip());
                }
            }
            // The frame is shown and the progress dialog is dismissed only after ratio and
            // orientation are set.
            mCaptureMediaFrame.setVisibility(View.VISIBLE);
            ProgressDialogManagerFactory.getProgressDialogManager().dismiss();
        }
        else if (videoResponseModule instanceof VideoResponseError)
        {
            Log.e(TAG, "VideoResponseProcessed Error ");
        }
    }

    @Override
    protected void initEditTextAndPopup()
    {
        // When the resize option is off, the quality field keeps its default visibility and the
        // popup is left empty.
        if (shouldShowResizeOption())
        {
            mPickMediaQualityET.setVisibility(View.VISIBLE);
            mInputLayoutText.setVisibility(View.VISIBLE);
            mInputLayoutText.setHint(getResources().getString(R.string.video_quality));
            initOptionsToPopupMenu();
        }
    }

    @Override
    protected void initOptionsToPopupMenu()
    {
        Menu menu = mPopupMenu.getMenu();
        // Clearing first keeps repeated calls from adding duplicate items; the order arguments 1
        // to 4 follow the resolution numbers.
        menu.clear();
        menu.add(0, R.id.record_video_transcode_low, 1, getString(R.string.video_settings_video_quality_low));
        menu.add(0, R.id.record_video_transcode_medium, 2, getString(R.string.video_settings_video_quality_medium));
        menu.add(0, R.id.record_video_transcode_high, 3, getString(R.string.video_settings_video_quality_high));
        menu.add(0, R.id.record_video_transcode_very_high, 4, getString(R.string.video_settings_video_quality_very_high));
    }

    @Override
    protected void setValueToMediaQualityEditText()
    {
        // Returns only for INVISIBLE. Otherwise a restored value 1 to 4 is kept, else the default
        // is "high", value 3.
        if (mPickMediaQualityET.getVisibility() == View.INVISIBLE)
        {
            return;
        }

        // For example, a restored -1 (UNSPECIFIED_RESOLUTION) or 0 becomes 3, shown as "high".
        if (mSelectedVideoResolution < 1 || mSelectedVideoResolution > 4)
        {
            mSelectedVideoResolution = 3;
        }
        mPickMediaQualityET.setText(getVideoQualityTitleRes(mSelectedVideoResolution));
    }

    private int getVideoQualityTitleRes(int resolution)
    {
        // The default branch covers 3 and any other value, so every input maps to a title.
        switch (resolution)
        {
            case 1:
                return R.string.video_settings_video_quality_low;
            case 2:
                return R.string.video_settings_video_quality_medium;
            case 4:
                return R.string.video_settings_video_quality_very_high;
            default:
                return R.string.video_settings_video_quality_high;
        }
    }

    @Override
    protected void initEditButton()
    {
        // Video offers no edit action on this screen.
        mEditButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void initSendButton()
    {
        mSendButton.setClickable(true);
        mSendButton.setOnClickListener(v -> {
            // The first tap sets mIsMediaPreparing and blocks every later tap; outside
            // return-value mode this listener does nothing more.
            if (mIsMediaPreparing)
            {
                return;
            }
            mIsMediaPreparing = true;

            if (mReturnValueMode)
            {
                handleReturnValueFinalization();
            }
        });
    }

    private void handleReturnValueFinalization()
    {
        FragmentActivity activity = getActivity();
        if (activity == null)
        {
            return;
        }
        // The caller gets the message under "MEDIA_DATA" and the media kind under "TYPE".
        activity.setResult(
                Activity.RESULT_OK,
                new Intent()
                        .putExtra("MEDIA_DATA", getVideoChatMessage())
                        .putExtra("TYPE", "VIDEO")
        );
        activity.finish();
    }

    private VideoChatMessage getVideoChatMessage()
    {
        VideoChatMessage videoMessage;
        // In return-value mode the message carries no ticket id.
        if (mReturnValueMode)
        {
            videoMessage = new VideoChatMessage();
        }
        else
        {
            videoMessage = new VideoChatMessage(mTicket.getTicketId());
        }
        setGroupChatAndInternalProperties(videoMessage);
        videoMessage.setLocalUri(mMediaUri.getPath());
        videoMessage.setVideoUrl(mMediaUri.getPath());
        videoMessage.setVideoResolution(mSelectedVideoResolution);
        // No transcode only when very high (4) is chosen for a camera video: 4 from the camera
        // gives false, while 4 from elsewhere or 3 from the camera gives true.
        videoMessage.setIsTranscodeNeeded(mSelectedVideoResolution != 4 || !isFromCamera);
        return videoMessage;
    }

    protected void animationHidePlayPause()
    {
        if (mPlayPauseImageView == null)
        {
            return;
        }
        // Fades to transparent and then sets GONE, so the hidden button takes no space and
        // receives no taps.
        mPlayPauseImageView.animate().alpha(0f).setDuration(ANIMATION_TIME).setListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                mPlayPauseImageView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });

        // The footer is hidden together with the button.
        hidePortraitFooter();
    }

    protected void hidePortraitFooter()
    {
        // In landscape only the landscape footer is hidden; in portrait the footer is hidden only
        // for a portrait video.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            animationHideLandscapeFooter();
        }
        else
        {
            if (mVideoIsPortrait)
            {
                animationHidePortraitFooter();
            }
        }
    }

    protected void animationShowPlayPause()
    {
        showAnimatedView(mPlayPauseImageView);

        // Reads the system auto-rotate setting; a missing value counts as off.
        boolean autoRotateOn = (Settings.System.getInt(getContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1); // if value is 0 autorotate is off, and 1 if autorotate is on
        // With auto-rotate on, a landscape video gets its orientation lock released so the device
        // can rotate freely.
        if (autoRotateOn && !mVideoIsPortrait)
        {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            animationShowLandscapeFooter();
        }
        else if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            showPortraitFooterIfNeeded();
        }
    }

    protected void showPortraitFooterIfNeeded()
    {
        if (mVideoIsPortrait)
        {
            animationShowPortraitFooter();
        }
        else
        {
            // A landscape video on a portrait screen shows no portrait footer; the orientation
            // lock is released instead.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    protected void animationShowPortraitFooter()
    {
        mCaptureMediaNavigator.show();
        showAnimatedView(mTransparentView);
        showAnimatedView(mMediaControllerProgressSeekBar);
        showAnimatedView(mCaptureMediaPlayerInfo);
        showAnimatedView(mCaptureMediaFooterConstraint);
        showAnimatedView(mInputLayoutText);
    }

    protected void animationShowLandscapeFooter()
    {
        mCaptureMediaNavigator.show();
        showAnimatedView(mCaptureMediaFooterConstraint);
    }

    protected void animationHidePortraitFooter()
    {
        mCaptureMediaNavigator.hide();
        // One listener is shared by five animations, so hidePortraitFooterOnAnimationEnd can run
        // up to five times; setting GONE again has no further effect.
        hidePortraitFooter(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation)
            {
                hidePortraitFooterOnAnimationEnd();

            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
    }

    protected void hidePortraitFooter(Animator.AnimatorListener animatorListener)
    {
        // All five views fade over the same ANIMATION_TIME, so they disappear together.
        mTransparentView.animate().alpha(0f).setDuration(ANIMATION_TIME).setListener(animatorListener);
        mMediaControllerProgressSeekBar.animate().alpha(0f).setDuration(ANIMATION_TIME).setListener(animatorListener);
        mCaptureMediaPlayerInfo.animate().alpha(0f).setDuration(ANIMATION_TIME).setListener(animatorListener);
        mCaptureMediaFooterConstraint.animate().alpha(0f).setDuration(ANIMATION_TIME).setListener(animatorListener);
        mInputLayoutText.animate().alpha(0f).setDuration(ANIMATION_TIME).setListener(animatorListener);
    }

    protected void hidePortraitFooterOnAnimationEnd()
    {
        mTransparentView.setVisibility(View.GONE);
        mMediaControllerProgressSeekBar.setVisibility(View.GONE);
        mCaptureMediaPlayerInfo.setVisibility(View.GONE);
        mCaptureMediaFooterConstraint.setVisibility(View.GONE);
        mInputLayoutText.setVisibility(View.GONE);
    }

    protected void animationHideLandscapeFooter()
    {
        // The navigator is hidden even when the footer view is missing.
        mCaptureMediaNavigator.hide();
        if (mCaptureMediaFooterConstraint == null)
        {
            return;
        }
        mCaptureMediaFooterConstraint.animate().alpha(0f).setDuration(ANIMATION_TIME).setListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                mCaptureMediaFooterConstraint.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });
    }

    protected void showAnimatedView(View view)
    {
        // Starting from alpha 0 lets the fade-in show even on a view left transparent by a hide.
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        // Clearing the listener stops a hide listener left on this view's animator from setting it
        // GONE when the fade-in ends.
        view.animate().alpha(1f).setDuration(ANIMATION_TIME).setListener(null);
    }

    @Override
    protected String getAnalyticsCategory()
    {
        return GoogleAnalyticsConstants.Category.captureVideoScreen;
    }

    public static Fragment newInstance(Ticket ticket, Uri inputUri, boolean isFromCamera, boolean isReturnValueMode, boolean isInternalMessage, String mediaItemName)
    {
        // Creates the base class itself, so T is just the base view model type.
        CaptureVideoFragment fragment = new CaptureVideoFragment();

        Bundle args = new Bundle();
        args.putSerializable("ARGUMENT_TICKET", ticket);
        args.putParcelable("ARGUMENT_MEDIA_URI", inputUri);
        args.putBoolean("ARGUMENT_IS_CAMERA", isFromCamera);
        args.putBoolean("ARGUMENT_RETURN_VALUE_MODE", isReturnValueMode);
        args.putBoolean("ARGUMENT_IS_INTERNAL_MESSAGE", isInternalMessage);
        args.putString("MEDIA_ITEM_NAME", mediaItemName);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home is routed to the activity's back handling, and super still runs afterwards.
        switch (item.getItemId())
        {
            case android.R.id.home:
                FragmentActivity activity = getActivity();
                if (activity != null)
                {
                    activity.onBackPressed();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    protected void initOrientationListener()
    {
        // Captured once when the listener is built and not read again on later events.
        boolean isPortrait = AndroidUtils.isScreenOrientationPortrait();
        mOrientationListener = new OrientationEventListener(getActivity(), SensorManager.SENSOR_DELAY_NORMAL)
        {
            private FragmentActivity activity;

            @Override
            public void onOrientationChanged(int orientation)
            {
                // The sensor is ignored after a fullscreen tap and for portrait videos.
                if (!mIsFullScreenPressed && !mVideoIsPortrait)
                {
                    // Windows of about 20 degrees: 85 counts as landscape, 355 as portrait, and 45
                    // as neither.
                    boolean landscape = (orientation > 260 && orientation < 280) || (orientation > 80 && orientation < 100);
                    boolean portrait = orientation > 350 || orientation < 10;

                    activity = getActivity();
                    // Releases the orientation lock only when the device pose matches the screen
                    // orientation seen at setup, landscape with landscape or portrait with
                    // portrait.
                    if (activity != null && !mVideoIsPortrait && (!isPortrait && landscape || isPortrait && portrait))
                    {
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                }
            }
        };
        mOrientationListener.enable();
    }
}

/*
 * Shows a chat image message full screen and steps through its numbered annotation layers, one
 * layer at a time. The factories store the ticket, message and flags in the arguments, and
 * onAttach reads them back. loadItemImage starts an asynchronous load of the marker image, which
 * can retry once with a fallback URL. On success the bitmap is kept, and either drawn plainly or,
 * when annotations exist, used to set up layer count, step controls and layer 0. Previous/next
 * buttons, picks from the step list (delivered as IndexEvent while resumed) and the auto-play
 * runnable all move mCurrentLayer and end in setCurrentLayer, which updates the description and
 * redraws that layer's annotations from the stored bitmap.
 */
package com.talsatra.baseclient.activities.main_activity.fragments.chat;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.main_activity.MainActivity;
import com.talsatra.baseclient.activities.main_activity.fragments.StepListFragment;
import com.talsatra.baseclient.analytics.GoogleAnalyticsConstants;
import com.talsatra.baseclient.managers.AnnotationsManager;
import com.talsatra.common.bus.FBEventBus;
import com.talsatra.common.bus.events.user.IndexEvent;
import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.talsatra.common.quickBlox.messages.image.AnnotationsInfo;
import com.talsatra.common.quickBlox.messages.image.ImageChatMessage;
import com.talsatra.common.utils.CloudFrontConverter;
import com.talsatra.common.utils.ImageManager;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.Toaster;
import com.talsatra.common.utils.UnitConvertor;
import com.talsatra.common.utils.s3uploader.FileUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class ScaleImageFragment extends AbsAnnotationsScaleImageFragment {

    /**
     * Bundle keys that newInstance writes and onAttach reads back; "displayCurtains" and
     * "error_text" are written as literals instead.
     */
    private static final String ARGUMENT_TICKET = "ticket";
    private static final String ARGUMENT_CHAT_MESSAGE = "chat_message";
    private static final String ARGUMENT_SHOULD_MANAGE_VIDEO_CONTROLLER = "should_manage_video_controller";
    private static final String ARGUMENT_SHOULD_ENABLE_EDIT = "should_enable_edit";
    private static final String ARGUMENT_IS_INTERNAL_MESSAGE = "is_internal_message";
    // Default auto-play delay in millisecond(2.5 sec);
    private static final int AUTO_PLAY_DELAY_MILLIS = 2500;
    /**
     * Zoom margin above mInitialScale that still counts as unzoomed; with an initial scale of 1.0,
     * auto-play stops only once the scale exceeds 1.2.
     */
    private static final float DELTA = 0.2f;
    private final static String LOG_TAG = "ScaleImageFragment";

    private ImageChatMessage mMessage;
    /**
     * Zero-based index of the layer shown; the step bar works with this value plus one.
     */
    private int mCurrentLayer;
    /**
     * Stays -1 until onAnnotationsAvailable runs, so setCurrentLayer rejects every index before
     * then.
     */
    private int mMaxLayerIdx = -1;
    /**
     * Null until a marker image with non-empty annotations has loaded; getAnnotationsByLayerNum
     * iterates it, so it must be set first.
     */
    private List<AnnotationsInfo.AnnotationRequestModel> mAllAnnotations;
    /**
     * Created lazily in setAutoPlayerState, which is why both stop methods check it for null.
     */
    private Handler mAutoPlayHandler;
    private Ticket mTicket;
    private boolean mShouldManageVideo;
    private boolean mIsInternalMessage;
    /**
     * Loaded marker image, kept so each layer change can redraw its annotations on the same
     * bitmap.
     */
    private Bitmap mMarkerImageBitmap;

    /**
     * Sets displayCurtains to true and supplies the ticket and flags that the edit menu action
     * passes on to the annotation editor.
     */
    public static ScaleImageFragment newInstance(Ticket ticket, boolean shouldManageVideoController, boolean shouldEnableEdit, ImageChatMessage chatMessage, boolean isInternalMessage) {
        ScaleImageFragment scaleImageFragment = new ScaleImageFragment();
        final Bundle bundle = new Bundle();
        bundle.putSerializable(ARGUMENT_TICKET, ticket);
        bundle.putBoolean(ARGUMENT_SHOULD_MANAGE_VIDEO_CONTROLLER, shouldManageVideoController);
        bundle.putBoolean(ARGUMENT_SHOULD_ENABLE_EDIT, shouldEnableEdit);
        bundle.putBoolean("displayCurtains", true);
        bundle.putSerializable(ARGUMENT_CHAT_MESSAGE, chatMessage);
        bundle.putBoolean(ARGUMENT_IS_INTERNAL_MESSAGE, isInternalMessage);

        scaleImageFragment.setArguments(bundle);

        return scaleImageFragment;
    }

    /**
     * Supplies no ticket, so mTicket stays null, and lets the caller replace the default error
     * text.
     */
    public static Fragment newInstance(ImageChatMessage message, String errorText, boolean displayCurtains) {
        ScaleImageFragment scaleImageFragment = new ScaleImageFragment();
        final Bundle bundle = new Bundle();
        bundle.putSerializable(ARGUMENT_CHAT_MESSAGE, message);
        bundle.putString("error_text", errorText);
        bundle.putBoolean("displayCurtains", displayCurtains);

        scaleImageFragment.setArguments(bundle);
        return scaleImageFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Bundle extras = getArguments();
        if(extras != null){
            mTicket = (Ticket) extras.getSerializable(ARGUMENT_TICKET);
            mShouldManageVideo = extras.getBoolean(ARGUMENT_SHOULD_MANAGE_VIDEO_CONTROLLER, false);

            mMessage = (ImageChatMessage) extras.getSerializable(ARGUMENT_CHAT_MESSAGE);

            // Falls back to the image_not_found_error string when the key is absent, as with the
            // first factory, which never writes it.
            mErrorText = extras.getString("error_text", getString(R.string.image_not_found_error));
            mIsInternalMessage = extras.getBoolean(ARGUMENT_IS_INTERNAL_MESSAGE, false);
        }
    }

    @Override
    public void onStop() {
        // Cancels the pending auto-play step before stopping, so the runnable cannot fire while
        // the fragment is stopped.
        stopPlayLayers();
        super.onStop();
    }

    @Override
    public void onResume() {
        // Registered only between onResume and onPause, so IndexEvent picks from the step list
        // arrive only while resumed.
        FBEventBus.getBus().register(this);
        super.onResume();

        // Starts auto-play only when the page is also user-visible; setUserVisibleHint covers
        // visibility changes that happen after resume.
        if(getUserVisibleHint()) {
            // Enable steps;
            initAutoPlay();
        }
    }

    @Override
    public void onPause() {
        FBEventBus.getBus().unregister(this);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_edit){
            // Analytics
            sendAnalyticsEvent(GoogleAnalyticsConstants.MainTicketScreenEvents.editAnnotationsButton);
            if(getActivity() != null) {
                // The editor gets the current message and flags, so any change it makes to the
                // marker URL by a retry is passed along too.
                MainActivity.startAnnotationEditor(getActivity(), mTicket, mShouldManageVideo, mMessage, mIsInternalMessage);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCenterChanged(PointF newCenter, int origin) {

    }

    public ImageChatMessage getMessage() {
        return mMessage;
    }

    @Override
    protected String getItemDescription() {
        return mMessage.getImageDescription();
    }

    @Override
    protected void loadItemImage() {
        // First load attempt with retry false, which allows one fallback attempt in
        // displayImageAndAnnotations.
        final String url = mMessage.getMarkerImageUrl();
        displayImageAndAnnotations(mMessage, url, false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Both conditions are needed; any other combination, including being hidden while still
        // resumed, stops auto-play.
        if (isVisibleToUser && isResumed()) {
            initAutoPlay();
        } else {
            // Stop auto-play;
            forceStopAutoPlay();
        }
    }

    private void initAutoPlay() {
        // The listener reacts only while the fragment is alive and the switch is shown, so
        // toggling a hidden switch changes nothing on screen.
        mStepsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isFragmentIsAlive() && buttonView.isShown()) {
                switchAutoPlay(isChecked);
            }
        });

        // Applies the switch's current state at once, so a page shown again with the switch
        // already on resumes auto-play.
        if (mStepsSwitch.isShown()) {
            switchAutoPlay(mStepsSwitch.isChecked());
        }
    }

    private void switchAutoPlay(boolean isChecked) {
        // Makes the ratio spacer clickable exactly when the switch is checked.
        disableImageTouchActionsOnAutoPlay();

        // While auto-play is on, previous/next are hidden and play/pause is shown; off reverses
        // this.
        mPreviousButton.setVisibility(isChecked ? View.INVISIBLE : View.VISIBLE);
        mNextButton.setVisibility(isChecked ? View.INVISIBLE : View.VISIBLE);
        mPlayPause.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
        if(!isChecked) {
            forceStopAutoPlay();
        } else {

            if(stepsFragmentVisible()){
                dismissListFragment();
            }
            // Simulate click for enable state change behavior;
            mPlayPause.setPressed(true);
            setAutoPlayerState(mPlayPause, AUTO_PLAY_DELAY_MILLIS, true);
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Routes each clickable view to its handler; a tap on the ratio spacer only closes an open
        // step list.
        if (viewId == R.id.previous_step) {
            onPrevLayerButtonPressed();

        } else if (viewId == R.id.next_step) {
            onNextLayerButtonPressed();

        } else if (viewId == R.id.play_pause_image) {
            onLayerPlayerButtonPressed(view);

        } else if (viewId == R.id.list_button) {
            onStepListClicked();

        } else if (viewId == R.id.ratio_spacer) {
            // click outside the list
            if (stepsFragmentVisible()) {
                dismissListFragment();
            }

        }
    }

    private void updateStepDescription(int currentLayer) {
        // show step description layout if it is still hidden
        if (mStepDescriptionContainer.getVisibility() == View.GONE) {
            mStepDescriptionContainer.setVisibility(View.VISIBLE);
        }

        String layerDescription = mMessage.getDescriptionForLayer(currentLayer);
        setStepDescriptionText(layerDescription);
    }

    private void disableImageTouchActionsOnAutoPlay() {
        boolean isAutoPlayEnabled = mStepsSwitch.isChecked();
        mRatioSpacer.setClickable(isAutoPlayEnabled);
    }

    private void onAnnotationsAvailable() {
        // Determine layer count according to annotations and show layer tracking;
        int layerCount = AnnotationsManager.getLayerCountAccordingToAvailableAnnotations(mAllAnnotations);
        layerCount = Math.max(layerCount, mMessage.getLayerCountAccordingToAvailableDescriptions());

        Log.d(LOG_TAG, "Image contains steps with count = " + layerCount);

        mMaxLayerIdx = layerCount - 1;

        // Defined that image does have annotations, so show layer utils;
        if (layerCount > 1) {
            showLayerViews(layerCount);
        }

        initialCurtainsIn();
        invalidateStepButtonStateAndMargins();
    }

    private void showLayerViews(int layerCount) {
        mListButton.setVisibility(View.VISIBLE);
        mStepsSwitch.setVisibility(View.VISIBLE);
        mPreviousButton.setVisibility(View.VISIBLE);
        mNextButton.setVisibility(View.VISIBLE);
        mStepBar.setVisibility(View.VISIBLE);

        mAutoPlayText.setVisibility(View.VISIBLE);
        mStepBar.setStep(layerCount);
        // The spacer stays unclickable until the step list opens.
        mRatioSpacer.setClickable(false);

        // display first step description
        String description = mMessage.getDescriptionForLayer(0);

        mStepDescriptionContainer.setVisibility(View.VISIBLE);
        setStepDescriptionText(description);
    }

    private void setStepDescriptionText(String description) {
        // A non-empty description becomes resizable text whose show-more action opens the step
        // list; an empty one shows a placeholder in a dimmer color and plain typeface.
        if (!TextUtils.isEmpty(description)) {
            mStepDescriptionText.setResizableText(description,
                    this::onShowMoreClicked);
            com.talsatra.common.utils.TextUtils.setEditTextColorAndTypeFace(
                    mStepDescriptionText, getResources().getColor(R.color.white),
                    "sans-serif-medium", 0);
        } else {
            // getString needs the fragment attached, hence the isAdded check.
            if (isAdded()) {
                mStepDescriptionText.setText(getString(R.string.no_step_description));
            }
            com.talsatra.common.utils.TextUtils.setEditTextColorAndTypeFace(
                    mStepDescriptionText, getResources().getColor(R.color.white54op),
                    "sans-serif", 0);
        }
    }

    private void onStepListClicked() {
        // turn off autoplay
        mStepsSwitch.setChecked(false);
        toggleStepListVisibility();
    }

    private void onShowMoreClicked() {
        // turn off autoplay
        mStepsSwitch.setChecked(false);
        showStepListFragment();
    }

    private void forceStopAutoPlay() {
        // Same cancellation as stopPlayLayers, but tolerates mPlayPause not yet being set, since
        // setUserVisibleHint can call it before views exist.
        if (mAutoPlayHandler != null) {
            mAutoPlayHandler.removeCallbacks(layerPlayerRunnable);
        }

        if (mPlayPause != null) {
            mPlayPause.setSelected(false);
        }
    }

    @Subscribe
    public void onSelectionFromList(final IndexEvent event) {
        // An out-of-range index leaves mCurrentLayer unchanged, so the step bar below is set to
        // the old step.
        setCurrentLayer(event.getIndex());
        // update step bar
        mStepBar.step(mCurrentLayer + 1, false);
    }

    private void toggleStepListVisibility() {
        // Any entry on the child back stack counts as the list being open.
        if (stepsFragmentVisible()) {
            dismissListFragment();
        } else {
            showStepListFragment();
        }
    }

    private void showStepListFragment() {
        if (!stepsFragmentVisible()) {
            // One entry per layer, with layers missing from the description map replaced by a
            // placeholder; for mMaxLayerIdx 2 and descriptions for 0 and 2 this gives [d0,
            // placeholder, d2].
            String[] steps = new String[mMaxLayerIdx + 1];

            for (int i = 0; i <= mMaxLayerIdx; i++) {
                if (mMessage.getAnnotationsLayersDescriptions().containsKey(i)) {
                    steps[i] = mMessage.getDescriptionForLayer(i);
                } else {
                    steps[i] = getString(R.string.no_step_description);
                }
            }

            StepListFragment fragmentExisting = StepListFragment.newInstance(steps, mCurrentLayer, false);
            // Added to the back stack so stepsFragmentVisible detects it and Back pops it.
            getChildFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_up_with_alpha, R.anim.slide_down_with_alpha, 0, R.anim.slide_down_with_alpha)
                    .add(R.id.step_list_frag_container, fragmentExisting)
                    .addToBackStack(null)
                    .commit();
            // The spacer becomes clickable so a tap outside the list dismisses it; the step bar is
            // hidden while the list is open.
            mRatioSpacer.setClickable(true);
            mStepBar.setVisibility(View.GONE);
        }
    }

    private boolean stepsFragmentVisible() {
        return getChildFragmentManager().getBackStackEntryCount() > 0;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When screen orientation changed we should reset image position with some delay,
        // to provide correct image layout calculations;
        mScaleImageView.postDelayed(() -> {
            if (isFragmentIsAlive()) {
                mScaleImageView.resetScaleAndCenter();
            }
        }, 500);
    }

    private void onLayerPlayerButtonPressed(View play) {
        // Selected means playing, so each tap flips between play and pause.
        boolean willBePlayedNow = !play.isSelected();
        setAutoPlayerState(play, 0, willBePlayedNow);
    }

    private void setAutoPlayerState(View play, int delay, boolean willBePlayedNow) {
        if (mAutoPlayHandler == null) mAutoPlayHandler = new Handler();
        play.setSelected(willBePlayedNow);
        // Any pending step is removed before reposting, so at most one auto-play chain is pending;
        // the selected state is set even when nothing is posted.
        mAutoPlayHandler.removeCallbacks(layerPlayerRunnable);
        if (willBePlayedNow && play.isPressed()) {
            mAutoPlayHandler.postDelayed(layerPlayerRunnable, delay);
        }
    }

    private void onPrevLayerButtonPressed() {
        // previousStep moves the index and animates the bar; setCurrentLayer then updates the
        // description and redraws.
        previousStep();

        setCurrentLayer(mCurrentLayer);
    }

    private void onNextLayerButtonPressed() {
        nextStep();

        setCurrentLayer(mCurrentLayer);
    }

    private void previousStep() {
        // Does nothing at the first layer; nextStep below likewise stops at mMaxLayerIdx without
        // wrapping.
        if (mCurrentLayer != 0) {
            goToStep(mCurrentLayer, mCurrentLayer - 1);
        }
    }

    private void nextStep() {
        if (mCurrentLayer != mMaxLayerIdx) {
            goToStep(mCurrentLayer, mCurrentLayer + 1);
        }
    }

    private void goToStep(int fromLayer, int toLayer) {
        mCurrentLayer = toLayer;
        // The bar uses one-based steps; going from layer 0 to 1 calls skip(2, 1, true).
        mStepBar.skip(toLayer + 1, fromLayer + 1, true);
    }

    private void setCurrentLayer(int layer) {
        // Out-of-range layers return without changing the index, description or drawing.
        if (layer > mMaxLayerIdx || layer < 0) {
            return;
        }

        mCurrentLayer = layer;

        updateStepDescription(mCurrentLayer);

        Log.d(LOG_TAG, "setCurrentLayer() layer = " + mCurrentLayer);
        onLayerChanged();
    }

    @Override
    public void onScaleChanged(float newScale, int origin) {
        // stop auto-play once the user zooms in noticeably
        if (newScale <= mInitialScale + DELTA) {
            return;
        }
        stopPlayLayers();
    }

    private void stopPlayLayers() {
        if (mAutoPlayHandler != null) {
            mAutoPlayHandler.removeCallbacks(layerPlayerRunnable);
        }
        mPlayPause.setSelected(false);
    }

    private final Runnable layerPlayerRunnable = new Runnable() {
        @Override
        public void run() {
            // Returns without reposting, which ends the chain once the fragment is gone.
            if (!isFragmentIsAlive()) return;

            // Wraps after the last layer: with mMaxLayerIdx 3 and layer 3, the index becomes 4, is
            // reset to 0, and the bar skips from step 4 back to 1.
            boolean isHolderRestart = (++mCurrentLayer) > mMaxLayerIdx;
            if (isHolderRestart) {
                mCurrentLayer = 0;
                mStepBar.skip(1, mMaxLayerIdx + 1, true);
            }

            setCurrentLayer(mCurrentLayer);
            mStepBar.step(mCurrentLayer + 1, true);

            // Reposts itself every 2500 ms until a stop method removes it.
            mAutoPlayHandler.postDelayed(this, AUTO_PLAY_DELAY_MILLIS);
        }
    };

    @Override
    protected void onImageNotFound() {
        super.onImageNotFound();

        // Shows the error toast only for a remote URL while the network is available; local files
        // or offline failures get no toast here.
        if (NetworkAndInternetStateManager.INSTANCE.getNetworkAvailable() && !FileUtils.isLocal(mMessage.getMarkerImageUrl())) {
            Toaster.show(mErrorText);
        }
    }

    private void displayImageAndAnnotations(ImageChatMessage chatMessage, String markerUrl, boolean retry) {
        Log.d(LOG_TAG, "displayImageAndAnnotations() " + markerUrl);
        ImageManager.loadImage(markerUrl, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                Log.d(LOG_TAG, "onLoadingStarted() " + markerUrl);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Log.d(LOG_TAG, "onLoadingFailed() ");

                Throwable cause = failReason.getCause();

                // Only the first attempt, failing with FileNotFoundException, may retry: a
                // CloudFront URL is retried as its bucket URL, and a content URI is retried with
                // the message's original remote URL.
                if (!retry && cause instanceof FileNotFoundException) {
                    if (!TextUtils.isEmpty(imageUri) && imageUri.contains(CloudFrontConverter.CLOUDFRONT)) {
                        retryWithBucketUrl();
                        return;
                    } else if (ImageDownloader.Scheme.ofUri(imageUri) == ImageDownloader.Scheme.CONTENT && chatMessage != null && !TextUtils.isEmpty(chatMessage.getOriginalRemoteUrl())) {
                        retryWithNetworkResource();
                        return;
                    }
                }

                // Reached when no retry applies, including any failure of a retry attempt, since
                // retry is true then.
                onImageNotFound();
                Log.e(LOG_TAG, failReason.toString(), cause);
            }

            private void retryWithBucketUrl() {
                String newUri = CloudFrontConverter.convertCloudFrontToBucketUrl(markerUrl);
                Log.d(LOG_TAG, "retryWithBucketUrl() " + newUri);
                // The message keeps the new URL, so later loads and the edit action use it.
                if (chatMessage != null) {
                    chatMessage.setMarkerImageUrl(newUri);
                }

                displayImageAndAnnotations(chatMessage, newUri, true);
            }

            private void retryWithNetworkResource() {
                String newUri = chatMessage.getOriginalRemoteUrl();
                Log.d(LOG_TAG, "retryWithNetworkResource() " + newUri);
                chatMessage.setMarkerImageUrl(newUri);

                displayImageAndAnnotations(chatMessage, newUri, true);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Log.d(LOG_TAG, "onLoadingComplete() ");
                // The callback is asynchronous, so the result is dropped if the fragment is no
                // longer alive.
                if (isFragmentIsAlive()) {
                    onMarkerImageLoaded(loadedImage, chatMessage);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Log.d(LOG_TAG, "onLoadingCancelled() " + imageUri);
                if (isFragmentIsAlive()) {
                    // A cancelled load goes straight to the bucket-URL retry, without checking the
                    // retry flag, the cause or the URL kind.
                    retryWithBucketUrl();
                }
            }
        });
    }

    private void onMarkerImageLoaded(Bitmap loadedImage, ImageChatMessage chatMessage) {
        Log.d(LOG_TAG, "onMarkerImageLoaded() " + loadedImage.getWidth() + "x" + loadedImage.getHeight());

        mMarkerImageBitmap = loadedImage;

        // Non-empty annotations start at layer 0 and set up step controls; otherwise the bitmap is
        // shown as is.
        AnnotationsInfo annotationsInfo = chatMessage != null ? chatMessage.getAnnotationsInfo() : null;
        if (annotationsInfo != null && !annotationsInfo.isEmpty()) {

            // Must be assigned before getAnnotationsByLayerNum and onAnnotationsAvailable read it.
            mAllAnnotations = chatMessage.getAnnotationsInfo().getAnnotations().getAllAnnotations();
            mCurrentLayer = 0;
            List<AnnotationsInfo.AnnotationRequestModel> annotations = getAnnotationsByLayerNum(mCurrentLayer);

            onAnnotationsAvailable();
            // Runs after onAnnotationsAvailable, so the layer count and step views are set before
            // layer 0 is drawn.
            createAnnotationsFile(mMarkerImageBitmap, mCurrentLayer, annotations);

        } else {
            loadBitmapToScaleImageView(loadedImage);
            initialCurtainsIn();
        }
    }

    private void onLayerChanged() {
        Log.d(LOG_TAG, "onLayerChanged() ");
        // Draws from the stored marker bitmap, so it needs a completed image load before any layer
        // change.
        List<AnnotationsInfo.AnnotationRequestModel> annotations = getAnnotationsByLayerNum(mCurrentLayer);
        createAnnotationsFile(mMarkerImageBitmap, mCurrentLayer, annotations);
        invalidateStepButtonStateAndMargins();
    }

    private void invalidateStepButtonStateAndMargins() {
        mPreviousButton.setEnabled(mCurrentLayer != 0);
        // Next is enabled only below the last index; with mMaxLayerIdx -1 it is disabled.
        mNextButton.setEnabled(mCurrentLayer < mMaxLayerIdx);
        invalidateStepBiasBarMargins();
    }

    private void invalidateStepBiasBarMargins() {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mStepBar.getLayoutParams();
        // Adds a 4 dp start margin at the first layer and a 4 dp end margin at the last; the
        // margins are not reset on other layers, and a single layer gets both.
        if (mCurrentLayer == 0) {
            layoutParams.setMarginStart(UnitConvertor.notBuggyDpToPx(4));
            mStepBar.setLayoutParams(layoutParams);
        }
        if (mCurrentLayer == mMaxLayerIdx) {
            layoutParams.setMarginEnd(UnitConvertor.notBuggyDpToPx(4));
            mStepBar.setLayoutParams(layoutParams);
        }
    }

    private List<AnnotationsInfo.AnnotationRequestModel> getAnnotationsByLayerNum(int layerNum) {
        Log.d(LOG_TAG, "getAnnotationsByLayerNum() layer = " + layerNum);
        List<AnnotationsInfo.AnnotationRequestModel> layerAnnotations = new ArrayList<>();
        // Keeps annotations whose layer equals layerNum exactly; a layer with none gives an empty
        // list.
        for (AnnotationsInfo.AnnotationRequestModel annotation : mAllAnnotations) {
            int annotationLayer = annotation.getLayer();
            if (annotationLayer == layerNum) {
                layerAnnotations.add(annotation);
            }
        }
        return layerAnnotations;
    }

    @Override
    protected boolean offlineAnnotationIconsAvailable() {
        // Each step of the chain is null-checked, so a missing message or annotations info gives
        // false.
        return mMessage != null && mMessage.getAnnotationsInfo() != null && mMessage.getAnnotationsInfo().isAvailableOffline();
    }

    @Override
    protected String getTempFileIdentifier() {
        // File for compare bounds size must have different name for different QB images
        return mMessage.getMessageQBId();
    }
}

/*
 * Plays a single media item in a video screen built on CaptureVideoFragment. It adds a toolbar
 * title, a fading footer and a fullscreen button whose presence depends on the video's
 * orientation. newInstance renames the caller's bundle keys to the ARGUMENT_* keys, and onCreate
 * keeps the item name. initFragment then sets the title, binds ObserveVideoViewModel, observes its
 * progress and metadata LiveData, and starts the asynchronous metadata request. Each metadata
 * response runs the base handling first and then rebuilds the fullscreen button, and footer show
 * and hide both act on the transparent overlay, the progress seek bar and the player info.
 */
package com.talsatra.baseclient.observemedia;

import android.animation.Animator;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.capturemedia.CaptureVideoFragment;
import com.talsatra.baseclient.capturemedia.vm.ObserveVideoViewModel;
import com.talsatra.baseclient.capturemedia.vm.states.VideoResponseModule;
import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;

public class ObserveVideoFragment extends CaptureVideoFragment<ObserveVideoViewModel> {

    private static final String TAG = "ObserveVideoFragment";
    private String mMediaItemName;

    /**
     * Translates the launcher's keys (TICKET_OBJECT, MEDIA_URL, IS_CAMERA, MEDIA_ITEM_NAME) into
     * the ARGUMENT_* keys read later. A missing key is copied as null, or as false for IS_CAMERA.
     * A null bundle leaves the fragment with no arguments, so mMediaItemName stays null.
     */
    public static Fragment newInstance(final Bundle argument) {
        final Fragment fragment = new ObserveVideoFragment();
        if (argument != null) {
            final Ticket ticket = (Ticket)argument.getSerializable("TICKET_OBJECT");
            final Uri mediaUri = argument.getParcelable("MEDIA_URL");
            final boolean isCamera = argument.getBoolean("IS_CAMERA");
            final String mediaItemName = argument.getString("MEDIA_ITEM_NAME");
            final Bundle bundle = new Bundle();
            bundle.putSerializable("ARGUMENT_TICKET", ticket);
            bundle.putParcelable("ARGUMENT_MEDIA_URI", mediaUri);
            bundle.putBoolean("ARGUMENT_IS_CAMERA", isCamera);
            bundle.putString("ARGUMENT_MEDIA_ITEM_NAME", mediaItemName);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes such as rotation, so fields like
        // mMediaItemName survive without rereading the arguments.
        setRetainInstance(true);
        final Bundle bundle = getArguments();
        if (bundle != null) {
            mMediaItemName = bundle.getString("ARGUMENT_MEDIA_ITEM_NAME");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_observe_video, container, false);
    }

    @Override
    protected void initViews(View view) {
        Log.d(TAG, "initViews() ");
        initBaseViews(view);
    }

    @Override
    protected void showPortraitFooterIfNeeded() {
        animationShowPortraitFooter();
        // The footer is shown in every case. Only for a landscape video is the orientation request
        // reset to unspecified, so the screen may rotate.
        if (!mVideoIsPortrait) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    @Override
    protected void hidePortraitFooter() {
        animationHidePortraitFooter();
    }

    @Override
    protected void hidePortraitFooter(Animator.AnimatorListener animatorListener) {
        // Fades the three views to transparent over 500 ms. The same listener is set on each
        // animation, so it receives the callbacks of all three.
        mTransparentView.animate().alpha(0).setDuration(500).setListener(animatorListener);
        mMediaControllerProgressSeekBar.animate().alpha(0).setDuration(500).setListener(animatorListener);
        mCaptureMediaPlayerInfo.animate().alpha(0).setDuration(500).setListener(animatorListener);
    }

    @Override
    protected void hidePortraitFooterOnAnimationEnd() {
        // Once the fade is over, GONE takes the views out of layout so they no longer use space or
        // receive touches.
        mTransparentView.setVisibility(View.GONE);
        mMediaControllerProgressSeekBar.setVisibility(View.GONE);
        mCaptureMediaPlayerInfo.setVisibility(View.GONE);
    }

    @Override
    protected void animationShowPortraitFooter() {
        mCaptureMediaNavigator.show();
        showAnimatedView(mTransparentView);
        showAnimatedView(mMediaControllerProgressSeekBar);
        showAnimatedView(mCaptureMediaPlayerInfo);
    }

    @Override
    protected void animationShowLandscapeFooter() {
        // Landscape uses exactly the same footer as portrait.
        animationShowPortraitFooter();
    }

    @Override
    protected void initFullscreenButton() {
        // Portrait videos get no fullscreen button. For landscape, the icon is chosen after
        // onFullScreenClicked runs, so it reflects mIsFullScreenPressed as that call leaves it.
        if (mVideoIsPortrait) {
            mFullScreenImageButton.setVisibility(View.GONE);
        } else {
            mFullScreenImageButton.setVisibility(View.VISIBLE);
            mFullScreenImageButton.setOnClickListener(v -> {
                onFullScreenClicked();
                mFullScreenImageButton.setImageDrawable(
                        mIsFullScreenPressed ? getResources().getDrawable(R.drawable.player_exit_fullscreen) :
                                getResources().getDrawable(R.drawable.player_fullscreen));
            });
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_observe_video;
    }

    @Override
    protected void initUi() {
    }

    @Override
    protected void initFragment() {
        mCaptureMediaNavigator.captureMediaToolbarTitle(mMediaItemName, "");
        // The view model is scoped to this fragment, and both observers use the fragment as
        // lifecycle owner, so they are removed when it is destroyed. Both are attached before the
        // metadata request below starts.
        mVideoViewModel = ViewModelProviders.of(this).get(ObserveVideoViewModel.class);
        ((ObserveVideoViewModel) mVideoViewModel).getVideoResponseProgressTimeLiveData().observe(this, getLiveDataProgressTimeObserver());
        ((ObserveVideoViewModel) mVideoViewModel).getVideoResponseMetaDataLiveData().observe(this, getLiveDataMetaDataObserver());
        // mMediaUri is the base-class field that names the media to inspect.
        mVideoViewModel.retrieveVideoMetaDataAsync(getContext(), mMediaUri);
        initUI();
        initOrientationListener();

    }

    private Observer<VideoResponseModule> getLiveDataMetaDataObserver() {
        return this::onVideoResponse;
    }

    @Override
    protected void onVideoResponse(VideoResponseModule videoResponseModule) {
        // The base handling runs first, then the fullscreen button is rebuilt for the response
        // just processed.
        super.onVideoResponse(videoResponseModule);
        initFullscreenButton();
    }
}

/*
 * Shows a captured or picked image, lets the user pick a target megapixel size, and in
 * return-value mode hands the image back to the calling activity as an ImageChatMessage.
 * onActivityCreated resolves the file path, observes the view model and asks it for the image's
 * dimensions. The observer stores them, builds the quality popup and its default text, and clears
 * mIsMediaPreparing. A send tap then runs isImageResizingRequired, resizes through BitmapUtil if
 * needed, and sets the activity result. mIsMediaPreparing is shared by these steps: send taps are
 * ignored while it is true.
 */
package com.talsatra.baseclient.capturemedia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.analytics.GoogleAnalyticsConstants;
import com.talsatra.baseclient.capturemedia.vm.CapturePhotoViewModel;
import com.talsatra.baseclient.capturemedia.vm.states.ImageResponseModule;
import com.talsatra.baseclient.capturemedia.vm.states.ImageResponseModuleAbs;
import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.talsatra.common.quickBlox.messages.AbsChatMessage;
import com.talsatra.common.quickBlox.messages.MediaLocation;
import com.talsatra.common.quickBlox.messages.image.ImageChatMessage;
import com.talsatra.common.utils.AndroidUtils;
import com.talsatra.common.utils.ImageManager;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.TicketUtils;
import com.talsatra.common.utils.Toaster;
import com.talsatra.common.utils.ViewUtils;
import com.talsatra.common.utils.s3uploader.BitmapUtil;
import com.talsatra.common.utils.s3uploader.FileUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.renvevex.lime.hlsdk.core.android_util.ExtensionConstants;
import com.renvevex.lime.hlsdk.core.android_util.ExtensionUtils;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CapturePhotoFragment extends CaptureMediaFragment {
    public static final int UNSPECIFIED_RESOLUTION = -1;
    public static final String TAG = "CapturePhotoFragment";
    public static final String SAVED_STATE_SELECTED_IMAGE_RESOLUTION = "selectedImageResolution";
    public static final String SAVED_STATE_SELECTED_IMAGE_RESOLUTION_IS_ORIGINAL = "selectedImageResolutionIsOriginal";

    /**
     * Stays at -1 until the view model reports dimensions, and for SVG images it never changes.
     * Every check compares it with UNSPECIFIED_RESOLUTION, so -1 means "size unknown".
     */
    private float mOriginalImageMegaPixels = -1;
    private int mOriginalImageWidth;
    private int mOriginalImageHeight;

    /**
     * Pixel counts of 1024*1024, 2x and 4x that. They match ImageResolution.ONE_MP, TWO_MP and
     * FOUR_MP, so a stored selection can be mapped back to its menu label.
     */
    private static final int[] PREDEFINED_MP_RESOLUTIONS = new int[] {1048576, 2097152, 4194304};
    @ImageResolution
    private int mSelectedImageResolution = UNSPECIFIED_RESOLUTION;
    /**
     * Null means no choice has been made from the popup or restored from saved state. True means
     * the "original" item was chosen.
     */
    private Boolean mIsSelectedImageResolutionOriginal;

    private CapturePhotoViewModel capturePhotoViewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mSelectedImageResolution = savedInstanceState.getInt(SAVED_STATE_SELECTED_IMAGE_RESOLUTION, UNSPECIFIED_RESOLUTION);
            // The Boolean is saved only when non-null, so a missing key restores null rather than
            // false.
            mIsSelectedImageResolutionOriginal = savedInstanceState.containsKey(
                    SAVED_STATE_SELECTED_IMAGE_RESOLUTION_IS_ORIGINAL) ? savedInstanceState.getBoolean(SAVED_STATE_SELECTED_IMAGE_RESOLUTION_IS_ORIGINAL) : null;
        }
    }

    private void displayImageTaken() {
        ImageView imageView = new ImageView(getContext());
        mCaptureMediaFrame.addView(imageView);
        String imageUrl = "file://" + this.mMediaUrl;
        ImageManager.displayImage(imageUrl, imageView, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                Log.d(TAG, "onLoadingComplete() called with: imageUri = [" + imageUri + "], view = [" + view + "], loadedImage = [" + loadedImage + "]");
                ImageManager.deleteTempCacheImage(imageUri);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                Log.e(TAG, "onLoadingFailed() called with: imageUri = [" + imageUri + "], view = [" + view + "], failReason = [" + failReason + "]");
                Toaster.show("Image loading failed.");
            }
        });

        // In portrait the overridden showLandscapeViewOnPortraitScreen also hides the player
        // controls. In landscape the frame ratio is set directly.
        if (AndroidUtils.isScreenOrientationPortrait()) {
            showLandscapeViewOnPortraitScreen();
        } else {
            // show content view in 4:3 aspect ratio flipping to 3:4 ratio since bitmaps are determined to be in landscape orientation
            ViewUtils.changeViewDimensionRatio(mCaptureMediaFrame, "W, " + RATIO_3_4.flip());
        }
    }

    /**
     * Hides the playback views set up by the base fragment, since a still image has no timeline or
     * play button.
     */
    private void hidePlayer() {
        mCurrentTimeTV.setVisibility(View.GONE);
        mTimeTV.setVisibility(View.GONE);
        mFullScreenImageButton.setVisibility(View.GONE);
        mMediaControllerProgressSeekBar.setVisibility(View.GONE);
        mPlayPauseImageView.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String captureImageTitle = getContext().getResources().getString(
                R.string.menu_title_capture_image);
        // In return-value mode the title has no ticket id and mTicket is not read.
        String ticketIdString = mReturnValueMode ? "" : TicketUtils.getTicketIdAsTitle(mTicket.getTicketId());

        mCaptureMediaNavigator.captureMediaToolbarTitle(captureImageTitle, String.valueOf(ticketIdString));

        capturePhotoViewModel = ViewModelProviders.of(this).get(CapturePhotoViewModel.class);
        // The path must be resolved here, before displayImageTaken and prepareImage, because both
        // read mMediaUrl.
        if (TextUtils.isEmpty(mMediaUrl)) {
            mMediaUrl = FileUtils.getPath(getContext(), mMediaUri);
        }

        // The observer is registered before prepareImage starts the dimension request, so the
        // result reaches getLiveDataObserver.
        capturePhotoViewModel.getImageResponseLiveData().observe(getViewLifecycleOwner(), getLiveDataObserver());

        displayImageTaken();
        prepareImage();
        initEditButton();
        initSendButton();
    }

    /**
     * SVG images get no dimension request, so mOriginalImageMegaPixels stays -1. No quality popup
     * is shown, isImageResizingRequired returns false, and send is enabled at once. For other
     * images send stays blocked until the observer clears mIsMediaPreparing.
     */
    private void prepareImage() {
        String mimeType = ExtensionUtils.getImageMimeType(getContext(), mMediaUri);

        if (ExtensionConstants.isImageSVGMimeType(mimeType)) {
            mIsMediaPreparing = false;
        } else {

            capturePhotoViewModel.getImageDimensionsAndRotate(mMediaUrl, mMediaUri);

            mIsMediaPreparing = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVED_STATE_SELECTED_IMAGE_RESOLUTION, mSelectedImageResolution);
        if (mIsSelectedImageResolutionOriginal != null) {
            outState.putBoolean(SAVED_STATE_SELECTED_IMAGE_RESOLUTION_IS_ORIGINAL, mIsSelectedImageResolutionOriginal);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only delegates; no items are added here.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected void popupMenuSetItemClickListener() {
        // The original flag is reset on every click and set back to true only in the original
        // branch. If "original" is chosen before the size is known, the selection falls back to
        // ONE_MP.
        mPopupMenu.setOnMenuItemClickListener(item -> {
            mIsSelectedImageResolutionOriginal = false;
            mPickMediaQualityET.setText(item.getTitle());
            int itemId = item.getItemId();
            if (itemId == R.id.one_mp) {
                Log.d(TAG, "1");
                mSelectedImageResolution = ImageResolution.ONE_MP;
            } else if (itemId == R.id.two_mp) {
                Log.d(TAG, "2");
                mSelectedImageResolution = ImageResolution.TWO_MP;
            } else if (itemId == R.id.four_mp) {
                Log.d(TAG, "4");
                mSelectedImageResolution = ImageResolution.FOUR_MP;
            } else if (itemId == R.id.original_mp) {
                Log.d(TAG, "original");
                if (mOriginalImageMegaPixels != UNSPECIFIED_RESOLUTION) {
                    mIsSelectedImageResolutionOriginal = true;
                    mSelectedImageResolution = mOriginalImageWidth * mOriginalImageHeight;
                } else {
                    mSelectedImageResolution = ImageResolution.ONE_MP;
                }
            }
            return true;
        });
    }

    private Observer<ImageResponseModuleAbs> getLiveDataObserver() {
        // Other ImageResponseModuleAbs subclasses are ignored, so a failed or different state
        // leaves the size unknown and mIsMediaPreparing true.
        return imageResponseModuleAbs -> {
            if (imageResponseModuleAbs instanceof ImageResponseModule) {
                ImageResponseModule imageResponseModule = (ImageResponseModule) imageResponseModuleAbs;

                int[] dimensions = imageResponseModule.getDimensions();
                // dimensions[0] is taken as width and dimensions[1] as height. Both are stored
                // before initEditTextAndPopup and setValueToMediaQualityEditText run, because
                // those two read the megapixel value.
                mOriginalImageWidth = dimensions[0];
                mOriginalImageHeight = dimensions[1];
                mOriginalImageMegaPixels = imageResponseModule.getResolutionToMegaPixels();

                initEditTextAndPopup();
                setValueToMediaQualityEditText();

                mIsMediaPreparing = false;

                // This is an exact float comparison with the flipped RATIO_9_16 value. Only
                // dimensions whose quotient equals it exactly get the special frame ratio; all
                // others keep the ratio set in displayImageTaken.
                if (((float) mOriginalImageWidth / mOriginalImageHeight) == RATIO_9_16.flip().toFloat()) {
                    if (AndroidUtils.isScreenOrientationPortrait()) {
                        showLandscapeViewOnPortraitScreen();
                        ViewUtils.changeViewDimensionRatio(mCaptureMediaFrame, "W, " + RATIO_9_16);
                    } else {
                        ViewUtils.changeViewDimensionRatio(mCaptureMediaFrame, "W, " + RATIO_9_16.flip());
                    }
                }
            }
        };
    }

    @Override
    protected void initEditTextAndPopup() {
        // Images of 1 MP or less never show the picker, so their selection stays unspecified and
        // they are sent unresized.
        if (shouldShowResizeOption() && mOriginalImageMegaPixels > 1) {
            mPickMediaQualityET.setVisibility(View.VISIBLE);
            mInputLayoutText.setVisibility(View.VISIBLE);
            mInputLayoutText.setHintEnabled(true);
            mInputLayoutText.setHint(getResources().getString(R.string.image_quality));
            initOptionsToPopupMenu();
        }
    }

    @Override
    protected void initOptionsToPopupMenu() {
        Menu popupMenu = mPopupMenu.getMenu();
        // The menu is cleared first so that a second call, such as the observer firing again, does
        // not add duplicate items.
        popupMenu.clear();
        Log.d(TAG, "mega pixel = " + mOriginalImageMegaPixels);
        // There are three tiers. At 4 MP or more the fixed 1, 2 and 4 MP items appear with no
        // original item. From 2 MP up to 4 MP the items are 1, 2 and original, e.g. 3.1 MP shows 1
        // MP, 2 MP and 3.1 MP original. From 1 MP up to 2 MP the items are 1 and original.
        if (mOriginalImageMegaPixels >= 4) {
            popupMenu.add(1, R.id.one_mp, 1, getString(R.string.predefined_mp, 1));
            popupMenu.add(1, R.id.two_mp, 2, getString(R.string.predefined_mp, 2));
            popupMenu.add(1, R.id.four_mp, 3, getString(R.string.predefined_mp, 4));
        } else if (mOriginalImageMegaPixels >= 2) {
            popupMenu.add(1, R.id.one_mp, 1, getString(R.string.predefined_mp, 1));
            popupMenu.add(1, R.id.two_mp, 2, getString(R.string.predefined_mp, 2));
            popupMenu.add(1, R.id.original_mp, 3, getString(R.string.original_mp, mOriginalImageMegaPixels));
        } else if (mOriginalImageMegaPixels >= 1) {
            popupMenu.add(1, R.id.one_mp, 1, getString(R.string.predefined_mp, 1));
            popupMenu.add(1, R.id.original_mp, 2, getString(R.string.original_mp, mOriginalImageMegaPixels));
        }
    }

    @Override
    protected void setValueToMediaQualityEditText() {
        // Nothing is shown until the dimensions are known.
        if (mOriginalImageMegaPixels == UNSPECIFIED_RESOLUTION) {
            return;
        }
        if (mInputLayoutText.getVisibility() == View.INVISIBLE) {
            return;
        }
        // With no selection, 2 MP or more displays "2 MP". This matches isImageResizingRequired,
        // which defaults to TWO_MP above 2 MP, so the text agrees with what will be sent.
        if (mSelectedImageResolution == UNSPECIFIED_RESOLUTION) {
            if (mOriginalImageMegaPixels >= 2) {
                mPickMediaQualityET.setText(getString(R.string.predefined_mp, 2));
            } else if (mOriginalImageMegaPixels < 0.1) {
                // show 0.1 mp instead of showing 0.0 mp
                mPickMediaQualityET.setText(getString(R.string.original_mp, 0.1));
            } else {
                mPickMediaQualityET.setText(getString(R.string.original_mp, mOriginalImageMegaPixels));
            }
        } else {
            if (mIsSelectedImageResolutionOriginal != null && mIsSelectedImageResolutionOriginal) {
                mPickMediaQualityET.setText(getString(R.string.original_mp, mOriginalImageMegaPixels));
            } else {
                // Maps the stored pixel count back to a label, e.g. 2097152 / 1048576 = 2. If no
                // entry matches, the text is left unchanged.
                for (int resolution : PREDEFINED_MP_RESOLUTIONS) {
                    if (resolution == mSelectedImageResolution) {
                        mPickMediaQualityET.setText(getString(R.string.predefined_mp, resolution / ImageResolution.ONE_MP));
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void initEditButton() {
        // Editing is never offered here, although onActivityResult still handles
        // EDIT_IMAGE_REQUEST.
        mEditButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void initSendButton() {
        mSendButton.setClickable(true);
        mSendButton.setOnClickListener(v -> {
            // TODO: show wait dialog if media preparing
            if (mIsMediaPreparing) {
                return;
            }
            mIsMediaPreparing = true;

            if (mReturnValueMode) {
                handleReturnValueFinalization();
            }
        });
    }

    private void handleReturnValueFinalization() {
        // Without an activity there is nowhere to set the result.
        if (getActivity() == null) {
            return;
        }

        if (isImageResizingRequired()) {
            // The resized image is written back to mMediaUrl, the same path it was read from, so
            // the returned message points at the resized file. On failure a toast is shown and
            // send taps are accepted again.
            BitmapUtil.resizeImageFile(new File(mMediaUrl), mOriginalImageWidth, mOriginalImageHeight,
                    mSelectedImageResolution, mMediaUrl, new BitmapUtil.OnImageProcessingDoneListener() {
                        @Override
                        public void onImageProcessingSuccessful(BitmapUtil.ImageBundle result) {
                            Log.d(TAG, "BitmapUtil.resizeImageFile() -> onImageProcessingSuccessful() called with: result = [" + result + "]");
                            // Runs only after the resized file has been written.
                            setResultAndFinalize();
                        }

                        @Override
                        public void onImageProcessingFailed() {
                            Log.e(TAG, "BitmapUtil.resizeImageFile() -> onImageProcessingFailed() called");
                            mIsMediaPreparing = false;
                            Toaster.show("Something went wrong, please try again later.");
                        }
                    });
        } else {
            setResultAndFinalize();
        }
    }

    /**
     * The message always has type HQImage and points at the local path. For camera captures with a
     * known location, the timestamp recorded is the moment of sending, not of capture. The
     * activity is finished with RESULT_OK and the extras MEDIA_DATA and TYPE.
     */
    public void setResultAndFinalize() {
        FragmentActivity activity = getActivity();

        if (activity != null) {

            ImageChatMessage imageMsg = new ImageChatMessage();
            imageMsg.setFileName(mFileName);
            imageMsg.setMessageType(AbsChatMessage.MessageType.HQImage);
            imageMsg.setLocalUri(mMediaUrl);

            if (isFromCamera) {
                if(mLocation!=null){
                    imageMsg.setLocation(MediaLocation.fromLocation(mLocation));
                    imageMsg.setLocationTakenTime(System.currentTimeMillis());
                }}

            Intent returnIntent = new Intent()
                    .putExtra("MEDIA_DATA", imageMsg)
                    .putExtra("TYPE", "IMAGE");

            activity.setResult(Activity.RESULT_OK, returnIntent);
            activity.finish();
        }
    }

    /**
     * This also sets the resize target. With no selection and more than 2 MP, e.g. 5 MP, it stores
     * TWO_MP and returns true, and BitmapUtil reads mSelectedImageResolution. An "original" pixel
     * count matches no case and returns false. An unknown size (-1) passes no threshold and also
     * returns false.
     */
    private boolean isImageResizingRequired() {
        if (mSelectedImageResolution == UNSPECIFIED_RESOLUTION) {
            if (mOriginalImageMegaPixels > 2) { // default value of selected resolution is 2mp if original resolution is more than 2mp
                mSelectedImageResolution = ImageResolution.TWO_MP;
                return true;
            }
        } else {
            switch (mSelectedImageResolution) {
                case ImageResolution.ONE_MP:
                    // Resizes only when the image is larger than the target, e.g. 1.5 MP with
                    // ONE_MP returns true, while 0.8 MP does not.
                    if (mOriginalImageMegaPixels > 1) {
                        return true;
                    }
                    break;

                case ImageResolution.TWO_MP:
                    if (mOriginalImageMegaPixels > 2) {
                        return true;
                    }
                    break;
                case ImageResolution.FOUR_MP:
                    if (mOriginalImageMegaPixels > 4) {
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    @Override
    protected String getAnalyticsCategory() {
        return GoogleAnalyticsConstants.Category.captureImageScreen;
    }

    /**
     * Packs the parameters into the argument Bundle under fixed keys; arg is stored as
     * MEDIA_ITEM_NAME.
     */
    public static Fragment newInstance(Ticket ticket, Uri fileUri, boolean fromCamera,
                                       boolean returnValueMode, boolean isInternalMessage, String arg,
                                       boolean isImageTypeSelectionBlocked) {
        Fragment fragment = new CapturePhotoFragment();
        Bundle args = new Bundle();
        args.putSerializable("ARGUMENT_TICKET", ticket);
        args.putParcelable("ARGUMENT_MEDIA_URI", fileUri);
        args.putBoolean("ARGUMENT_IS_CAMERA", fromCamera);
        args.putBoolean("ARGUMENT_RETURN_VALUE_MODE", returnValueMode);
        args.putBoolean("ARGUMENT_IS_INTERNAL_MESSAGE", isInternalMessage);
        args.putString("MEDIA_ITEM_NAME", arg);
        args.putBoolean("IS_IMAGE_TYPE_SELECTION_BLOCKED", isImageTypeSelectionBlocked);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home triggers the activity's back handling, and the item is still passed on to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.onBackPressed();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // In return-value mode the edit screen's result data is forwarded unchanged. Otherwise the
        // activity finishes without setting a result.
        if (requestCode == EDIT_IMAGE_REQUEST && resultCode == Activity.RESULT_OK) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                if (mReturnValueMode) {
                    activity.setResult(Activity.RESULT_OK, data);
                }
                activity.finish();
            }
        }
    }

    @Override
    protected void showLandscapeViewOnPortraitScreen() {
        super.showLandscapeViewOnPortraitScreen();
        hidePlayer();
    }

    /**
     * Source-retention IntDef, so it only guides lint checks on annotated ints and has no runtime
     * effect.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = true, value = {ImageResolution.ONE_MP, ImageResolution.TWO_MP, ImageResolution.FOUR_MP})
    public @interface ImageResolution {
        int ONE_MP = 1048576;
        int TWO_MP = 2097152;
        int FOUR_MP = 4194304;
    }
}

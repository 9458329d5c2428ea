/*
 * Base fragment that shows a zoomable image in a CustomTouchImageView, with top and bottom
 * curtains and a step bar that slide in and out over it. onAttach reads the error text and curtain
 * flag from the arguments, onViewCreated binds the views, parks the curtains off screen before the
 * first draw and calls the subclass's loadItemImage, and onActivityCreated sets up the action bar.
 * Touch callbacks from the image view show, hide or toggle the curtains, and a vertical scroll
 * exits after first closing any child list fragment. Subclasses deliver the result through
 * loadBitmapToScaleImageView or onImageNotFound.
 */
package com.talsatra.baseclient.activities.main_activity.fragments.chat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.legacy.widget.Space;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.base.fragments.BaseAnalyticsFragment;
import com.talsatra.baseclient.activities.base.fragments.IOnBackPressedListener;
import com.talsatra.baseclient.views.BiasStepBar;
import com.talsatra.baseclient.views.CustomTouchImageView;
import com.talsatra.baseclient.views.ShowMoreTextView;

public abstract class AbsScaleImageFragment extends BaseAnalyticsFragment implements View.OnClickListener,
        SubsamplingScaleImageView.OnStateChangedListener, IOnBackPressedListener {

    public static final String ARGUMENT_SHOULD_DISPLAY_CURTAINS = "displayCurtains";

    protected static final String ARGUMENT_ERROR_TEXT = "error_text";

    /**
     * Extra pixels the step bar is moved below the bottom curtain's height while the curtains are
     * hidden.
     */
    private static final int STEP_BAR_TRANSLATION_OFFSET = 40;

    /**
     * Passed to setMinimumDpi of the scale view, which sets its zoom limit.
     */
    private static final int ZOOM_MINIMUM_DPI = 20;
    private static final int CURTAIN_ANIMATION_IN_DELAY = 1500; // 1.5 Second

    protected CustomTouchImageView mScaleImageView;
    protected View mProgressBar;

    protected Space mRatioSpacer;

    protected String mErrorText;

    protected ImageButton mPreviousButton;
    protected ImageButton mNextButton;
    protected View mTopCurtain;
    protected View mBottomCurtain;

    protected SwitchCompat mStepsSwitch;

    protected ActionBar mSupportActionBar;
    protected View mStepDescriptionContainer;
    protected ShowMoreTextView mStepDescriptionText;
    /**
     * Scale read right after a bitmap is set in loadBitmapToScaleImageView.
     */
    protected float mInitialScale;

    protected BiasStepBar mStepBar;

    /**
     * True only when the fragment is created without saved state; the first curtain animation that
     * finds steps clears it and turns the steps switch on once.
     */
    protected boolean mIsFirstEntry = false;

    protected ImageView mPlayPause;

    protected View mListButton;

    protected View mAutoPlayText;
    private boolean mShouldShowCurtains = false;
    /**
     * True while a curtain animation runs; animateCurtains ignores calls during that time.
     */
    private boolean mCurtainsAnimating = false;

    public AbsScaleImageFragment() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity is cast to AppCompatActivity, so this fragment must live in one.
        if (getActivity() != null) {
            mSupportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            setupActionBar();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a fresh creation, not a restore after recreation.
        if (savedInstanceState == null) {
            mIsFirstEntry = true;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scale_image, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Without this argument the default "image not found" text is used; with no arguments
            // at all mErrorText stays null and curtains stay off.
            mErrorText = arguments.getString(ARGUMENT_ERROR_TEXT, getString(R.string.image_not_found_error));
            mShouldShowCurtains = arguments.getBoolean(ARGUMENT_SHOULD_DISPLAY_CURTAINS, false);
        }
    }

    private void setupActionBar() {
        // Turns on options menu callbacks and the up arrow; shouldShowBackButton always returns
        // true here.
        setHasOptionsMenu(true);
        this.mSupportActionBar.setDisplayHomeAsUpEnabled(shouldShowBackButton());
    }

    /**
     * loadItemImage runs last, after every view field is bound and listeners are set, so
     * subclasses can use them when the image arrives.
     */
    private void initUI(final View fragmentView) {
        initCustomStepViews(fragmentView);

        mScaleImageView = fragmentView.findViewById(R.id.scaleImageView);
        mScaleImageView.setMinimumDpi(ZOOM_MINIMUM_DPI);
        mScaleImageView.setOnStateChangedListener(this);

        addImageCustomEventsListener();

        mProgressBar = fragmentView.findViewById(R.id.progress);
        mProgressBar.setVisibility(View.GONE);
        loadItemImage();
    }

    @Override
    protected String getAnalyticsCategory() {
        return "Image Full View";
    }

    private void initCustomStepViews(View fragmentView) {

        mStepBar = fragmentView.findViewById(R.id.step_bar);
        mTopCurtain = fragmentView.findViewById(R.id.top_curtain);
        mBottomCurtain = fragmentView.findViewById(R.id.bottom_curtain);

        TextView descriptionText = fragmentView.findViewById(R.id.description_text);
        mStepDescriptionText = fragmentView.findViewById(R.id.step_description_text);
        mPlayPause = fragmentView.findViewById(R.id.play_pause_image);
        mPreviousButton = fragmentView.findViewById(R.id.previous_step);
        mNextButton = fragmentView.findViewById(R.id.next_step);
        mStepsSwitch = fragmentView.findViewById(R.id.steps_switch);
        mStepDescriptionContainer = fragmentView.findViewById(R.id.step_description_container);
        mRatioSpacer = fragmentView.findViewById(R.id.ratio_spacer);
        mListButton = fragmentView.findViewById(R.id.list_button);
        mAutoPlayText = fragmentView.findViewById(R.id.autoplay_text);

        // Starts not clickable; dismissListFragment sets this back after closing the child list.
        mRatioSpacer.setClickable(false);

        String itemDescription = getItemDescription();
        if (!TextUtils.isEmpty(itemDescription)) {
            descriptionText.setText(itemDescription);
        }

        // Measured heights are known only at this point, so the curtains and step bar are parked
        // here, once, and the listener removes itself. The top curtain moves up by its own height
        // and the bottom one down by its height; with a 200 px bottom curtain the step bar moves
        // down 240 px. Returning false skips this frame, so they are not drawn first at their
        // unmoved positions.
        fragmentView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                fragmentView.getViewTreeObserver().removeOnPreDrawListener(this);

                mTopCurtain.setTranslationY(-mTopCurtain.getMeasuredHeight());
                mTopCurtain.setVisibility(mShouldShowCurtains ? View.VISIBLE : View.GONE);

                mBottomCurtain.setTranslationY(mBottomCurtain.getMeasuredHeight());
                mBottomCurtain.setVisibility(mShouldShowCurtains ? View.VISIBLE : View.GONE);

                mStepBar.setTranslationY(mBottomCurtain.getMeasuredHeight() + STEP_BAR_TRANSLATION_OFFSET);

                return false;
            }
        });

        mPreviousButton.setOnClickListener(this);
        mNextButton.setOnClickListener(this);
        mPlayPause.setOnClickListener(this);
        mListButton.setOnClickListener(this);
        mRatioSpacer.setOnClickListener(this);

    }

    /**
     * Called by subclasses once the bitmap is ready; it replaces the image, records the starting
     * scale and hides the progress view.
     */
    public void loadBitmapToScaleImageView(Bitmap markerImageBitmap) {
        mScaleImageView.setImage(ImageSource.bitmap(markerImageBitmap));
        mInitialScale = mScaleImageView.getScale();
        mProgressBar.setVisibility(View.GONE);
    }

    protected abstract String getItemDescription();

    protected abstract void loadItemImage();

    /**
     * Pops the child back stack at once, then makes the spacer non-clickable and the step bar
     * visible again.
     */
    protected void dismissListFragment() {
        getChildFragmentManager().popBackStackImmediate();
        mRatioSpacer.setClickable(false);
        mStepBar.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true when a child fragment was popped, meaning the back press is handled here; false
     * lets the caller continue.
     */
    @Override
    public boolean onBackPressed() {
        // close fragment if it is shown
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            dismissListFragment();
            return true;
        }

        return false;
    }

    private void addImageCustomEventsListener() {
        mScaleImageView.setCustomEventsCallback(new CustomTouchImageView.ICustomEventsCallback() {
            @Override
            public void dismissActionView() {
                // The curtain callbacks do nothing unless curtains were requested through the
                // arguments.
                if (mShouldShowCurtains) {
                    animateCurtains(false);
                }
            }

            @Override
            public void showActionView() {
                if (mShouldShowCurtains) {
                    animateCurtains(true);
                }
            }

            @Override
            public void toggleActionViewVisibility() {
                if (mShouldShowCurtains) {
                    animateCurtains(!curtainsVisible());
                }
            }

            @Override
            public void onExitAsScrollVertical() {
                exitAsScrollVertical();
            }
        });
    }

    /**
     * Only a translation of exactly 0, the expanded target, counts as visible; a curtain partway
     * through counts as hidden.
     */
    private boolean curtainsVisible() {
        return mTopCurtain.getTranslationY() == 0;
    }

    private void animateCurtains(boolean isExpand) {
        if (!mCurtainsAnimating) {
            // Collapsed targets match those set before the first draw: top curtain minus its
            // height, bottom curtain plus its height, step bar bottom height plus 40; expanded
            // targets are all 0.
            ObjectAnimator topCurtainAnimation = ObjectAnimator.ofFloat(mTopCurtain, View.TRANSLATION_Y, isExpand ? 0 : (-mTopCurtain.getMeasuredHeight()));

            ObjectAnimator bottomCurtainAnimation = ObjectAnimator.ofFloat(mBottomCurtain, View.TRANSLATION_Y, isExpand ? 0 : mBottomCurtain.getMeasuredHeight());

            ObjectAnimator stepsBarAnimation = ObjectAnimator.ofFloat(mStepBar, View.TRANSLATION_Y, isExpand ? 0 : (mBottomCurtain.getMeasuredHeight() + STEP_BAR_TRANSLATION_OFFSET));

            AnimatorSet animatorSet = new AnimatorSet();
            // Curtains slow down as they come in and speed up as they leave.
            animatorSet.setInterpolator(isExpand ? new DecelerateInterpolator() : new AccelerateInterpolator());
            animatorSet.playTogether(topCurtainAnimation, bottomCurtainAnimation, stepsBarAnimation);

            // On a fresh entry with at least one step, the first curtain animation checks the
            // steps switch, and only once.
            if (mIsFirstEntry && mStepBar != null && mStepBar.getCount() > 0) {
                mIsFirstEntry = false;
                mStepsSwitch.setChecked(true);
            }

            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mCurtainsAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mCurtainsAnimating = false;
                }
            });
            animatorSet.start();
        }
    }

    /**
     * Shows the curtains after 1.5 s. Fragment state and the curtain flag are checked when the
     * delay ends, not now, since the fragment may be gone by then; nothing is scheduled if there
     * is no view yet.
     */
    public void initialCurtainsIn() {
        if (getView() != null) {
            getView().postDelayed(() -> {
                if(isFragmentIsAlive() && mShouldShowCurtains) {
                    animateCurtains(true);
                }

            }, CURTAIN_ANIMATION_IN_DELAY);
        }
    }

    protected void onImageNotFound() {
        FragmentActivity activity = getActivity();
        // Views are left alone if the activity is finishing or destroyed; otherwise the progress
        // view is hidden and a placeholder drawable is shown.
        if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
            mProgressBar.setVisibility(View.GONE);
            mScaleImageView.setImage(ImageSource.resource(R.drawable.photo_placeholder));
        }
    }


    /**
     * A vertical exit first closes any child list fragment; only when there is none is the back
     * press passed to the activity.
     */
    private void exitAsScrollVertical() {
        if (!onBackPressed()) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.onBackPressed();
            }
        }
    }

    private boolean shouldShowBackButton() {
        return true;
    }

    /**
     * Scale and center changes are not acted on here.
     */
    @Override
    public void onScaleChanged(float newScale, int origin) {

    }

    @Override
    public void onCenterChanged(PointF newCenter, int origin) {

    }

    /**
     * Receives clicks from the step buttons, play/pause, list button and spacer; it does nothing
     * here, so subclasses override it to react.
     */
    @Override
    public void onClick(View v) {

    }
}

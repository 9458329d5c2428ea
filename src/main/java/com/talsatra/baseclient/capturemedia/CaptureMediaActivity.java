/*
 * Hosts a single capture-media fragment under a toolbar and builds the Intents that launch it. The
 * static factories put the extras that CaptureMediaFragment.newInstance reads back in onCreate to
 * pick a photo or video fragment. The activity also rearranges the status bar and toolbar by
 * orientation: it snapshots the inflated layout in initUI, overlays the toolbar on the content in
 * landscape, and restores the snapshot otherwise. It is also the fragment's navigator, so the
 * fragment can set the title and hide or show the action bar.
 */
package com.talsatra.baseclient.capturemedia;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.BasePushActivity;
import com.talsatra.baseclient.activities.base.fragments.IOnBackPressedListener;
import com.talsatra.baseclient.utils.ClientAndroidUtils;
import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.UnitConvertor;

public class CaptureMediaActivity extends BasePushActivity implements
        CaptureMediaFragment.ICaptureMediaNavigator {

    private static final String TAG = "CaptureMediaActivity";

    public static final int REQUEST_CODE_MEDIA_DATA = 3;

    private Toolbar toolbar;
    private ConstraintLayout mainLayout;
    private FrameLayout fragmentContainer;
    private ConstraintSet initialConstraints;
    private Drawable initialToolbarBackground;
    private ViewGroup.MarginLayoutParams initialToolbarMargins;

    /**
     * Convenience overload that always marks the message as not internal.
     */
    public static Intent createMediaIntent(Ticket mTicket, Uri mediaTaken, int mediaType, boolean isCameraSource) {
        return createMediaIntent(mTicket, mediaTaken, mediaType, isCameraSource, false);
    }

    /**
     * The ticket goes in as a Serializable under TICKET_OBJECT, so Ticket must be serializable for
     * newInstance's getSerializable cast to work.
     */
    public static Intent createMediaIntent(Ticket ticket, Uri mediaUrl, int mediaType, boolean isCameraSource, boolean internal) {
        Intent intent = new Intent(BaseTalsaTraApplication.getContext(), CaptureMediaActivity.class);
        intent.putExtra(CaptureMediaFragment.TICKET_OBJECT, ticket);
        putExtras(mediaUrl, mediaType, isCameraSource, intent, internal);
        return intent;
    }

    /**
     * Return-value mode carries no ticket, so the fragment's mTicket will be null. The blocked
     * flag only reaches the photo fragment.
     */
    public static Intent createReturnValueIntent(Uri mediaUrl, int mediaType, boolean isCameraSource, boolean isImageTypeSelectionBlocked) {
        Intent intent = new Intent(BaseTalsaTraApplication.getContext(), CaptureMediaActivity.class);
        intent.putExtra(CaptureMediaFragment.ARGUMENT_RETURN_VALUE_MODE, true);
        intent.putExtra(CaptureMediaFragment.IS_IMAGE_TYPE_SELECTION_BLOCKED, isImageTypeSelectionBlocked);
        putExtras(mediaUrl, mediaType, isCameraSource, intent, false);
        return intent;
    }

    /**
     * Same as the other return-value overload, but it passes a file name under MEDIA_ITEM_NAME and
     * leaves IS_IMAGE_TYPE_SELECTION_BLOCKED unset, which newInstance reads as false.
     */
    public static Intent createReturnValueIntent(Uri mediaUrl, int mediaType, boolean isCameraSource, String mediaItemName) {
        Intent intent = new Intent(BaseTalsaTraApplication.getContext(), CaptureMediaActivity.class);
        intent.putExtra(CaptureMediaFragment.ARGUMENT_RETURN_VALUE_MODE, true);
        intent.putExtra(CaptureMediaFragment.MEDIA_ITEM_NAME, mediaItemName);
        putExtras(mediaUrl, mediaType, isCameraSource, intent, false);
        return intent;
    }

    /**
     * Writes the keys that every launch shares, so each factory stays consistent with the keys
     * newInstance reads.
     */
    private static void putExtras(Uri mediaUrl, int mediaType, boolean isCameraSource, Intent intent, boolean internal) {
        intent.putExtra(CaptureMediaFragment.MEDIA_TYPE, mediaType);
        intent.putExtra(CaptureMediaFragment.MEDIA_URL, mediaUrl);
        intent.putExtra(CaptureMediaFragment.IS_CAMERA, isCameraSource);
        intent.putExtra(CaptureMediaFragment.IS_INTERNAL_MESSAGE, internal);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Status bar flags are set before the content view is inflated, so the first layout pass
        // already uses the orientation's window mode.
        handleStatusBar();
        setContentView(R.layout.activity_capture_media);
        // initUI must run before initToolbar, because restoreToolbar and adjustToolbar depend on
        // the snapshot taken there.
        initUI();
        openCaptureMediaFragment(getIntent().getExtras());
        initToolbar();
    }

    /**
     * The ConstraintSet clone and the copied margin params record the layout as inflated, before
     * adjustToolbar changes anything. restoreToolbar later returns to exactly this state.
     */
    private void initUI() {
        toolbar = findViewById(R.id.toolbar);
        mainLayout = findViewById(R.id.main_layout);
        fragmentContainer = findViewById(R.id.fragment_container);
        initialConstraints = new ConstraintSet();
        initialConstraints.clone(mainLayout);
        initialToolbarBackground = toolbar.getBackground();
        initialToolbarMargins = new ViewGroup.MarginLayoutParams(
                (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams());
    }

    /**
     * Looking up the tag first avoids adding a second fragment when the fragment manager has
     * already restored one after the activity was recreated. newInstance returns null when extras
     * are missing or the media type is neither 0 nor 1. In that case only a log line is written
     * and the container stays empty.
     */
    protected void openCaptureMediaFragment(Bundle bundle) {
        Fragment captureMediaFragment = getSupportFragmentManager()
                .findFragmentByTag("CAPTURE_MEDIA");
        if (captureMediaFragment == null) {
            captureMediaFragment = CaptureMediaFragment.newInstance(bundle);
            if (captureMediaFragment != null) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.fragment_container, captureMediaFragment, "CAPTURE_MEDIA")
                        .commit();
            } else {
                Log.d(TAG, "captureMediaFragment == NULL ERROR");
            }
        }
    }

    /**
     * In portrait, only the two layout flags are cleared and any other visibility flags are kept,
     * so content sits below an opaque black bar. In landscape, the whole flag set is replaced so
     * content draws under a translucent blackOp38 bar.
     */
    private void handleStatusBar() {
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            ClientAndroidUtils.setStatusBarColorResId(this, R.color.black);
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                    & ~(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN));
        } else {
            ClientAndroidUtils.setStatusBarColorResId(this, R.color.blackOp38);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * The fragment in the container gets the first chance to handle back. Default back handling
     * runs only if the fragment implements IOnBackPressedListener and returns false.
     */
    @Override
    public void onBackPressed() {
        Fragment currentFragment = getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        if (currentFragment instanceof IOnBackPressedListener) {
            boolean handled = ((IOnBackPressedListener) currentFragment).onBackPressed();
            if (!handled) {
                super.onBackPressed();
            }
        }
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        // Custom views are turned off and the standard title plus the up arrow are shown. The up
        // arrow arrives in the fragment as android.R.id.home.
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        // initToolbar runs again on every configuration change, so the landscape adjustment is
        // applied each time the device turns to landscape and reverted otherwise.
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            adjustToolbar();
        } else {
            restoreToolbar();
        }
    }

    /**
     * Both the margins and the constraint set come from the initUI snapshot. This undoes
     * adjustToolbar's background, the 24 dp top margin, and the fragment container's top anchor
     * together.
     */
    private void restoreToolbar() {
        toolbar.setBackground(initialToolbarBackground);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
        params.setMargins(initialToolbarMargins.leftMargin, initialToolbarMargins.topMargin,
                initialToolbarMargins.rightMargin, initialToolbarMargins.bottomMargin);
        initialConstraints.applyTo(mainLayout);
    }

    /**
     * The cloned set has its fragment container top re-anchored from its inflated target to the
     * parent top. The content then fills the screen behind the toolbar, which gets a blackOp20
     * background.
     */
    protected void adjustToolbar() {
        ConstraintSet cs = new ConstraintSet();
        cs.clone(mainLayout);

        cs.clear(fragmentContainer.getId(), ConstraintSet.TOP);
        toolbar.setBackground(new ColorDrawable(getResources().getColor(R.color.blackOp20)));

        cs.connect(fragmentContainer.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        cs.applyTo(mainLayout);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
        // The margin is changed on the existing params object in place, and only the top is
        // non-zero: 24 dp converted to pixels.
        params.setMargins(0, UnitConvertor.notBuggyDpToPx(24), 0, 0);
    }

    /**
     * Android calls this only when the manifest declares that the activity handles the change
     * itself. The activity is then not recreated and the initUI snapshot stays valid across
     * rotations.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleStatusBar();
        initToolbar();
    }

    @Override
    public void captureMediaToolbarTitle(String title,
            String subtitle) {
        // This dereferences the action bar without a check, so it relies on initToolbar having set
        // one in onCreate.
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setSubtitle(subtitle);
    }

    @Override
    public void hide() {
        getSupportActionBar().hide();
    }

    @Override
    public void show() {
        getSupportActionBar().show();
    }
}

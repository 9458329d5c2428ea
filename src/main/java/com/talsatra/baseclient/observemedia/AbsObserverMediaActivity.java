/*
 * An abstract full-screen media viewer activity. onCreate sets the status bar for the current
 * orientation, inflates the layout, installs the toolbar as the action bar and finds the root
 * layout and pager. Subclasses call initViewPager with an adapter and a start position, and
 * implement setInitialToolbarTitleIfNeeded and whenPageSelected to react to paging. In landscape
 * the toolbar is laid over the pager, and both the up arrow and back are offered first to the
 * fragment registered under the pager id.
 */
package com.talsatra.baseclient.observemedia;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.BasePushActivity;
import com.talsatra.baseclient.activities.base.fragments.IOnBackPressedListener;
import com.talsatra.baseclient.utils.ClientAndroidUtils;
import com.talsatra.baseclient.utils.animation.FadePageTransformer;

public abstract class AbsObserverMediaActivity extends BasePushActivity {
    protected Toolbar mToolbar;
    protected ViewPager mViewPager;
    protected ConstraintLayout mMainLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the status bar colour and the landscape layout flags are
        // already on the window when the content is inflated.
        handleStatusBar();
        setContentView(R.layout.activity_observe_media);
        initToolbar();
        initUI();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a switch into landscape changes the layout here; a switch back to portrait leaves
        // the constraints set by adjustToolbar in place.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            adjustToolbar();
        }
    }

    private void initUI() {
        mMainLayout = findViewById(R.id.main_layout);
        mViewPager = findViewById(R.id.pager);
    }

    protected void initViewPager(int position, PagerAdapter adapter) {
        // The transformer is removed while the adapter is attached and the start page is chosen,
        // so the jump to the start page is not faded.
        mViewPager.setPageTransformer(false, null);
        mViewPager.setAdapter(adapter);
        // Posting defers the title, the jump without smooth scrolling and the fade transformer
        // until after the pager has been laid out with its new adapter.
        mViewPager.post(() -> {
            setInitialToolbarTitleIfNeeded(position);
            mViewPager.setCurrentItem(position, false);
            mViewPager.setPageTransformer(true, new FadePageTransformer());
        });
        // Each call adds another listener, so calling initViewPager twice makes whenPageSelected
        // run twice per selection.
        addPageListener();
    }

    protected abstract void setInitialToolbarTitleIfNeeded(int position);

    private void addPageListener() {
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only selection is forwarded; scroll progress and state changes are ignored.
                whenPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    protected abstract void whenPageSelected(int position);

    private void handleStatusBar() {
        // Portrait gets a solid black bar; landscape gets a translucent bar, and the flags let the
        // content extend behind it.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            ClientAndroidUtils.setStatusBarColorResId(this, R.color.black);
        } else {
            ClientAndroidUtils.setStatusBarColorResId(this, R.color.blackOp38);
            getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    private void initToolbar() {
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar the title and up-arrow setup are skipped entirely.
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        // Title display stays enabled with an empty text, so later title changes show without
        // toggling display options.
        actionBar.setTitle("");
    }

    protected void adjustToolbar() {
        // Clones the current constraints and re-anchors the pager's top to the parent's top, so
        // the pager fills the screen beneath a translucent toolbar.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(mMainLayout);
        constraintSet.clear(mViewPager.getId(), ConstraintSet.TOP);
        mToolbar.setBackground(new ColorDrawable(getResources().getColor(R.color.blackOp20)));
        constraintSet.connect(mViewPager.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID,
                ConstraintSet.TOP);
        constraintSet.applyTo(mMainLayout);
        // The cast requires the toolbar's layout params to be MarginLayoutParams; any other type
        // throws ClassCastException.
        ConstraintLayout.MarginLayoutParams params
                = (ConstraintLayout.MarginLayoutParams) mToolbar.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through the same fragment-first back handling as the system
        // back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.pager);
        // The activity's back handling runs unless the fragment in the pager container
        // implements IOnBackPressedListener and returns true.
        if (!(fragment instanceof IOnBackPressedListener) ||
                !((IOnBackPressedListener) fragment).onBackPressed()) {
            super.onBackPressed();
        }
    }
}

/*
 * Base for login screens that show the company logo: a subclass calls initUi with its inflated
 * root, which looks up the logo_iv ImageView and has the BrandingManager singleton fill it.
 */
package com.talsatra.baseclient.activities.base.fragments;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.talsatra.baseclient.R;
import com.talsatra.common.utils.BrandingManager;

public abstract class BaseLoginBrandingFragment extends BaseEventFragment {
    protected void initUi(View root) {
        setCompanyLogo(root);
    }

    /*
     * PRIMARY HELPERS
     */
    private void setCompanyLogo(@NonNull View root) {
        ImageView logoIV = (ImageView) root.findViewById(R.id.logo_iv);
        BrandingManager brandingManager = BrandingManager.getInstance();
        brandingManager.setCompanyLogo(logoIV);
    }
}

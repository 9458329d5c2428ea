/*
 * Supplies organisation branding to the UI: app name, colours, terms of use and logo. Each value
 * is read from the brand configuration stored in PersistenceManager, with a fallback to app
 * resources or defaults when the value is absent or empty. setBrandingLogo downloads the
 * configured logo into a fixed PNG file under the app's external files directory and records its
 * path. setCompanyLogo later shows that file, or the built-in logo. Subclasses can change how
 * colours are applied by overriding the protected apply methods.
 */
package com.talsatra.common.utils;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;

import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.communication.userServerInterface.responses.OrganizationConfigurationResponse;
import com.talsatra.common.entities.configuration.BrandingConfiguration;
import com.talsatra.common.managers.PersistenceManager;
import com.talsatra.common.utils.s3uploader.BitmapUtil;
import com.talsatra.fieldbitcommon.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

/**
 * contains all the needed version details: app name, terms-of-use, branding color
 */
public class BrandingManager {

    private static final String TAG = "BrandingManager";
    /**
     * Taken from the application when the class loads. If the application provides none,
     * getInstance returns a fresh base instance each call, which is not stored.
     */
    protected static BrandingManager INSTANCE = BaseTalsaTraApplication.getInstance().getBrandingManager();
    private static final String BRANDING_ROOT_DIR = "Branding";
    private static final String BRANDING_FILE_NAME = "organization_logo.png";

    protected BrandingManager() {
    }

    public static BrandingManager getInstance() {
        return (INSTANCE == null) ? new BrandingManager() : INSTANCE;
    }


    public void setBrandingLogo() {
        File dir = BaseTalsaTraApplication.getContext().getExternalFilesDir(null);
        File targetDir = new File(dir, BRANDING_ROOT_DIR);
        // Creates the folder if it is absent. The result is ignored, and an existing folder is
        // fine.
        targetDir.mkdir();

        BrandingConfiguration branding = getBrandingConfiguration();
        String logoUrl = (branding == null) ? null : branding.getLogo();

        final File destUrl = new File(targetDir, BRANDING_FILE_NAME);

        String cachedUri = Uri.fromFile(destUrl).toString();
        // Evicts the cached image for the local logo file, so a newly written file is not masked
        // by the old bitmap.
        ImageManager.removeItemFromCache(cachedUri);
        // With no logo URL, the stored path and the file are removed, which sends setCompanyLogo
        // back to the built-in logo.
        if (TextUtils.isEmpty(logoUrl)) {
            PersistenceManager.getInstance().setBrandLogoUrl(null);
            FileUtils.deleteFile(destUrl);
        } else {
            ImageManager.loadImage(logoUrl, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    Log.d(TAG, "onLoadingComplete(), imageUri =" + imageUri);
                    // The path is saved only on success, and before the file is written. Failures
                    // and cancellations leave the previous path and file in place.
                    PersistenceManager.getInstance().setBrandLogoUrl(destUrl.toString());
                    BitmapUtil.writeBitmapToFile(loadedImage, destUrl, Bitmap.CompressFormat.PNG);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        }
    }

    public void setCompanyLogo(ImageView imageView) {
        String brandLogoUrl = PersistenceManager.getInstance().getBrandLogoUrl();
        if (brandLogoUrl == null) {
            imageView.setImageResource(R.drawable.logo_white);
        } else {
            ImageLoader.getInstance().displayImage("file://" + brandLogoUrl, imageView);
        }
    }

    /**
     * Tints the background with the main colour. If the brand defines a text colour, it then tints
     * an ImageButton's image or sets a TextView's text colour. Color.parseColor throws
     * IllegalArgumentException for a string it cannot parse.
     */
    public void setColorsToView(View myView) {
        int mainColor = getMainColor();

        applyLeadingColorToView(myView, mainColor);

        BrandingConfiguration branding = getBrandingConfiguration();
        if (branding == null) {
            return;
        }
        String textColor = branding.getTextColor();

        if (!TextUtils.isEmpty(textColor)) {
            int parsedTextColor = Color.parseColor(textColor);
            // ImageButton is checked first; other view types get only the background tint.
            if (myView instanceof ImageButton) {
                applySecondaryColorToButton((ImageButton) myView, parsedTextColor);
            } else if (myView instanceof TextView) {
                ((TextView) myView).setTextColor(parsedTextColor);
            }
        }
    }

    public String getAppName() {
        int defaultResId = R.string.app_name;
        BrandingConfiguration branding = getBrandingConfiguration();
        return ((branding == null) || TextUtils.isEmpty(branding.getAppName())) ?
                ResourcesManager.getString(defaultResId)
                : branding.getAppName();
    }


    /**
     * Falls back to the same resource colour as getMainColor.
     */
    public int getLoginColor() {
        int defaultColor = R.color.talsatra_yellow;
        BrandingConfiguration branding = getBrandingConfiguration();
        return ((branding == null) || TextUtils.isEmpty(branding.getLoginColor())) ? ResourcesManager.getColor(defaultColor) : Color.parseColor(branding.getLoginColor());
    }

    public int getMainColor() {
        // A main colour from the configuration provider takes precedence over the brand
        // configuration.
        Integer mainColor = BaseTalsaTraApplication.getInstance().getHLConfigurationProvider().getMainColor();
        if (mainColor != null) {
            return mainColor;
        }
        int defaultColor = R.color.talsatra_yellow;
        BrandingConfiguration branding = getBrandingConfiguration();
        return ((branding == null) || TextUtils.isEmpty(branding.getColor())) ? ResourcesManager.getColor(defaultColor) : Color.parseColor(branding.getColor());
    }

    /**
     * Defaults to black.
     */
    public int getTextColor() {
        int defaultColor = Color.BLACK;
        BrandingConfiguration branding = getBrandingConfiguration();
        return ((branding == null) || TextUtils.isEmpty(branding.getTextColor())) ? defaultColor : Color.parseColor(branding.getTextColor());
    }

    public String getBrandingTermsOfUse() {
        BrandingConfiguration branding = getBrandingConfiguration();
        String termsOfUse = (branding == null) ? null : branding.getTermsOfUse();

        return termsOfUse;
    }

    /**
     * Returns null when no organisation configuration is stored; each caller in this class handles
     * that null.
     */
    protected BrandingConfiguration getBrandingConfiguration() {
        OrganizationConfigurationResponse organizationConfiguration = PersistenceManager.getInstance().getOrganizationConfiguration();
        if (organizationConfiguration == null) {
            return null;
        }
        return organizationConfiguration.getBrandConfig();
    }


    protected void applyLeadingColorToView(View myView, int parsedTextColor) {
        myView.setBackgroundTintList(ColorStateList.valueOf(parsedTextColor));
    }

    protected void applySecondaryColorToButton(ImageButton myView, int parsedTextColor) {
        ImageViewCompat.setImageTintList(myView, ColorStateList.valueOf(parsedTextColor));
    }
}

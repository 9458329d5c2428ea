/*
 * Client branding that uses the main color for the action bar and also sets the ripple color of
 * floating action buttons.
 */
package com.talsatra.baseclient.utils;

import android.widget.ImageButton;

import com.talsatra.common.utils.BrandingManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ClientBrandingManager extends BrandingManager {

    public static BrandingManager getInstance() {
        // While INSTANCE is null, each call builds a fresh manager; this method does not assign
        // INSTANCE itself.
        return INSTANCE == null ? new ClientBrandingManager() : INSTANCE;
    }

    public int getActionBarColor() {
        return getMainColor();
    }

    @Override
    protected void applySecondaryColorToButton(ImageButton button, int secondaryColor) {
        super.applySecondaryColorToButton(button, secondaryColor);

        // Beyond the base button styling, floating action buttons also get the secondary color as
        // their ripple.
        if (button instanceof FloatingActionButton) {
            ((FloatingActionButton)button).setRippleColor(secondaryColor);
        }
    }
}

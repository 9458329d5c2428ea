/*
 * Holds an enterprise's branding settings and normalises them on construction. Empty product names
 * and default avatar URLs become null, and the accent colour string is parsed into an Android
 * colour int. equals and hashCode compare all five fields.
 */
package com.renvevex.libballyhooj.client.models;

import android.graphics.Color;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

import timber.log.Timber;

public class BrandingV421 {

    @SerializedName("enabled")
    private final boolean enabled;
    @SerializedName("product_name")
    private final String productName;
    @SerializedName("accent_color")
    private Integer accentColor;
    @SerializedName("big_logo_url")
    private final String bigLogoUrl;
    @SerializedName("default_avatar_url")
    private final String defaultAvatarUrl;

    public BrandingV421(final boolean enabled,
                        final String productName,
                        final String accentColor,
                        final String bigLogoUrl,
                        final String defaultAvatarUrl) {
        this.enabled = enabled;
        // Null or empty input becomes null, so callers need only a null check.
        this.productName = TextUtils.isEmpty(productName) ? null : productName;
        // Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" and some colour names. Any
        // exception it throws, for example for an empty string like the one Enterprise's fallback
        // branding passes, is logged and leaves accentColor null.
        try {
            this.accentColor = Color.parseColor(accentColor);
        } catch(Exception e) {
            Timber.w(e, "error parsing branding color (accentColor = '" + accentColor + "'");
        }
        // Unlike the product name and default avatar URL, this value is stored exactly as given,
        // empty or not.
        this.bigLogoUrl = bigLogoUrl;
        this.defaultAvatarUrl = TextUtils.isEmpty(defaultAvatarUrl) ? null : defaultAvatarUrl;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getProductName() {
        return productName;
    }

    public Integer getAccentColor() {
        return accentColor;
    }

    public String getBigLogoUrl() {
        return bigLogoUrl;
    }

    public String getDefaultAvatarUrl() {
        return defaultAvatarUrl;
    }

    @SuppressWarnings("java:S1067")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BrandingV421 that = (BrandingV421) o;
        return enabled == that.enabled &&
                Objects.equals(productName, that.productName) &&
                Objects.equals(accentColor, that.accentColor) &&
                Objects.equals(bigLogoUrl, that.bigLogoUrl) &&
                Objects.equals(defaultAvatarUrl, that.defaultAvatarUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, productName, accentColor, bigLogoUrl, defaultAvatarUrl);
    }
}

/*
 * Represents an enterprise with its branding, token, contacts, feature flags and translation file
 * location. It keeps two copies of the name: the superclass one returned by getName, and a local
 * field mapped from JSON "name" and returned by name(). setName() copies the first into the
 * second. Both constructors guarantee a non-null branding by falling back to a disabled, empty
 * one, and the colour, product name and default avatar getters read from that branding. update
 * copies selected fields from another instance into this one.
 */
package com.renvevex.libballyhooj.client.models;

import com.google.gson.annotations.SerializedName;
import com.renvevex.libballyhooj.model.AbstractNamedIdentifiable;
import com.renvevex.libballyhooj.model.HasToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Enterprise extends AbstractNamedIdentifiable<Integer> implements HasToken {

    /**
     * Appended to the base URL by getTranslationFileUrl.
     */
    private static final String TRANSLATION_FILE_NAME = "translation-web.zip";

    @SerializedName("name")
    private String name;
    @SerializedName("contacts")
    private List<BriefContact> mContacts = new ArrayList<>();
    @SerializedName("branding")
    private BrandingV421 branding;
    @SerializedName("token")
    private String mToken;
    @SerializedName("disclaimer_enabled")
    private boolean disclaimerEnabled;
    @SerializedName("workbox_enabled")
    private boolean workboxEnabled;
    @SerializedName("translation_file_url")
    private String translationFileUrl;

    /**
     * Sets id 0 and no name, with a fallback branding whose empty colour string fails to parse, so
     * getColor returns null.
     */
    public Enterprise() {
        super(0, null);
        branding = new BrandingV421(false, "", "", "", "");
    }

    public Enterprise(final int id,
                      final String name,
                      final BrandingV421 branding,
                      final String token,
                      final boolean disclaimerEnabled,
                      final boolean workboxEnabled,
                      final String translationFileUrl) {
        // Only the superclass name is set here; the local name field stays null until setName() or
        // update runs.
        super(id, name);

        this.mToken = token;
        this.disclaimerEnabled = disclaimerEnabled;

        if (branding != null) {
            this.branding = branding;
        } else {
            this.branding = new BrandingV421(false, "", "", "", "");
        }
        this.workboxEnabled = workboxEnabled;
        this.translationFileUrl = translationFileUrl;
    }

    @Override
    public String getToken() {
        return mToken;
    }

    public List<BriefContact> getContacts() {
        return mContacts;
    }

    public String name() {
        return name;
    }

    public BrandingV421 getBranding() {
        return branding;
    }

    public Integer getColor() {
        return getBranding().getAccentColor();
    }

    public String getProductName() {return getBranding().getProductName();}

    public String getDefaultAvatarUrl() {
        return getBranding().getDefaultAvatarUrl();
    }

    public void setContacts(List<BriefContact> contacts) {
        this.mContacts = contacts;
    }

    /**
     * Takes no argument and copies the superclass name from getName() into the local field.
     */
    public void setName() {
        this.name = getName();
    }

    public void setBranding(BrandingV421 branding) {
        this.branding = branding;
    }

    public boolean isDisclaimerEnabled() {
        return disclaimerEnabled;
    }

    public void setDisclaimerEnabled(boolean disclaimerEnabled) {
        this.disclaimerEnabled = disclaimerEnabled;
    }

    public boolean isWorkboxEnabled() {
        return workboxEnabled;
    }

    public void setWorkboxEnabled(boolean workboxEnabled) {
        this.workboxEnabled = workboxEnabled;
    }

    public String getTranslationFileUrl() {
        // Adds a '/' only when one is missing. For example, "base/i18n" and "base/i18n/" both give
        // "base/i18n/translation-web.zip", and a null base gives null.
        return
            translationFileUrl == null ? null :
                translationFileUrl.endsWith("/")
                    ? translationFileUrl + Enterprise.TRANSLATION_FILE_NAME
                    : translationFileUrl + "/" + Enterprise.TRANSLATION_FILE_NAME;
    }

    public void setTranslationFileUrl(String translationFileUrl) {
        this.translationFileUrl = translationFileUrl;
    }

    public void update(final Enterprise update) {
        // Copies id, both names, the disclaimer flag, branding, the workbox flag and the token.
        // Contacts and the translation URL keep their current values, and the branding object is
        // shared with update rather than copied.
        setId(update.getId());
        setName(update.getName());
        name = update.name();
        setDisclaimerEnabled(update.isDisclaimerEnabled());
        setBranding(update.getBranding());
        setWorkboxEnabled(update.isWorkboxEnabled());
        mToken = update.getToken();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // After the superclass check, also compares the contacts list and the local name.
        if (!super.equals(o)) return false;
        Enterprise that = (Enterprise) o;
        return disclaimerEnabled == that.disclaimerEnabled &&
                workboxEnabled == that.workboxEnabled &&
                Objects.equals(name, that.name) &&
                Objects.equals(branding, that.branding) &&
                Objects.equals(mToken, that.mToken) &&
                Objects.equals(mContacts, that.mContacts) &&
                Objects.equals(translationFileUrl, that.translationFileUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), name, branding, mToken, mContacts, disclaimerEnabled, workboxEnabled,
                translationFileUrl);
    }
}

/*
 * Holds a user account profile and offers two ways to fill it. One is a fluent Builder that
 * collects values and copies them into an Account in build(). The other is a long public
 * constructor that takes every field except language. Both paths turn the raw auth type string
 * into AuthType by matching "oauth2" and "password", and turn the license string into a
 * LicenseType through LicenseType.fromString. The Account itself exposes only getters.
 */
package com.renvevex.libballyhooj.client.models;

import com.renvevex.libballyhooj.model.AbstractNamedIdentifiable;
import com.renvevex.libballyhooj.model.HasEmail;
import com.renvevex.libballyhooj.model.HasUsername;

import java.io.Serializable;
import java.util.Date;

public class Account extends AbstractNamedIdentifiable<Serializable> implements HasUsername, HasEmail {
    /**
     * In the Builder, UNKNOWN covers any string other than the two recognised ones, including null
     * and differently cased values.
     */
    public enum AuthType {OAUTH_2, PASSWORD, UNKNOWN}

    private String username;
    private String email;
    private String status;
    /**
     * Starts as a default placeholder Avatar; the full constructor replaces it with its argument,
     * which may be null.
     */
    private Avatar avatar = new Avatar();
    private boolean available;
    private Date unavailableExpiresAt;
    private boolean isExpert;
    private boolean isExpertOnCall;
    private String language;
    private AuthType authType;
    private Oauth2 oauth2;
    private boolean disclaimerAccepted;
    private String title;
    private String location;
    private String phoneNumber;
    private LicenseType licenseType;

    @SuppressWarnings("FieldCanBeLocal")
    public static class Builder {
        /**
         * Created once per Builder, so each build() writes into and returns this same instance;
         * calling build twice yields one object holding the later values.
         */
        private final Account account;
        private String username;
        private String email;
        private String status;
        /**
         * Unless setAvatar is called, the built account gets a default placeholder Avatar rather
         * than null.
         */
        private Avatar avatar = new Avatar();
        private boolean available;
        private Date unavailableExpiresAt;
        private boolean isExpert;
        private boolean isExpertOnCall;
        private AuthType authType;
        private Oauth2 oauth2;
        private boolean disclaimerAccepted;
        private String title;
        private String location;
        private String phoneNumber;
        private LicenseType licenseType;
        private String language;

        public Builder(final Serializable uuid,
                       final String name) {
            account = new Account(uuid, name);
        }

        public Builder setUsername(final String username) {
            this.username = username;
            return this;
        }

        public Builder setEmail(final String email) {
            this.email = email;
            return this;
        }

        public Builder setStatus(final String status) {
            this.status = status;
            return this;
        }

        public Builder setAvatar(final Avatar avatar) {
            this.avatar = avatar;
            return this;
        }

        public Builder setAvailable(final boolean available) {
            this.available = available;
            return this;
        }

        public Builder setUnavailableExpiresAt(final Date unavailableExpiresAt) {
            this.unavailableExpiresAt = unavailableExpiresAt;
            return this;
        }

        public Builder setExpert(final boolean expert) {
            isExpert = expert;
            return this;
        }

        public Builder setExpertOnCall(final boolean expertOnCall) {
            isExpertOnCall = expertOnCall;
            return this;
        }

        /**
         * Calls equals on the constant, so null is handled: "oauth2" gives OAUTH_2, "password"
         * gives PASSWORD, and anything else, such as "OAuth2" or null, gives UNKNOWN.
         */
        public Builder setAuthType(final String authTypeStr) {
            if ("oauth2".equals(authTypeStr))
                authType = AuthType.OAUTH_2;
            else if ("password".equals(authTypeStr))
                authType = AuthType.PASSWORD;
            else
                authType = AuthType.UNKNOWN;
            return this;
        }

        public Builder setOauth2(final Oauth2 oauth2) {
            this.oauth2 = oauth2;
            return this;
        }

        public Builder setDisclaimerAccepted(final boolean disclaimerAccepted) {
            this.disclaimerAccepted = disclaimerAccepted;
            return this;
        }

        public Builder setTitle(final String title) {
            this.title = title;
            return this;
        }

        public Builder setLocation(final String location) {
            this.location = location;
            return this;
        }

        public Builder setPhoneNumber(final String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        /**
         * The string is converted here, at set time, so the Builder stores the enum value rather
         * than the raw string.
         */
        public Builder setLicenseType(final String licenseType) {
            this.licenseType = LicenseType.fromString(licenseType);
            return this;
        }

        public Builder setLanguage(final String language) {
            this.language = language;
            return this;
        }

        /**
         * Copies every Builder field, including untouched defaults such as false, null and the
         * placeholder avatar, so each field of the account is overwritten on every build.
         */
        public Account build() {
            account.username = username;
            account.email = email;
            account.status = status;
            account.avatar = avatar;
            account.available = available;
            account.unavailableExpiresAt = unavailableExpiresAt;
            account.isExpert = isExpert;
            account.isExpertOnCall = isExpertOnCall;
            account.authType = authType;
            account.oauth2 = oauth2;
            account.disclaimerAccepted = disclaimerAccepted;
            account.title = title;
            account.location = location;
            account.phoneNumber = phoneNumber;
            account.licenseType = licenseType;
            account.language = language;
            return account;
        }
    }
    /**
     * Sets only id and name through the superclass; the other fields keep their initial values,
     * such as the placeholder avatar, until the Builder or the full constructor fills them.
     */
    private Account(final Serializable uuid,
                    final String name) {
        super(uuid, name);
    }

    /**
     * Takes raw strings for the auth type and license type. Language is not a parameter, so it
     * stays null on accounts created this way.
     */
    public Account(final Serializable uuid,
                   final String name,
                   final String username,
                   final String email,
                   final String status,
                   final Avatar avatar,
                   final boolean available,
                   final Date unavailableExpiresAt,
                   final boolean isExpert,
                   final boolean isExpertOnCall,
                   final String authTypeStr,
                   final Oauth2 oauth2,
                   final boolean disclaimerAccepted,
                   final String title,
                   final String location,
                   final String phoneNumber,
                   final String licenseTypeStr) {
        this(uuid, name);

        this.username = username;
        this.email = email;
        this.status = status;
        this.avatar = avatar;
        this.available = available;
        this.unavailableExpiresAt = unavailableExpiresAt;
        this.isExpert = isExpert;
        this.isExpertOnCall = isExpertOnCall;
        // A switch on a String throws NullPointerException when authTypeStr is null, unlike
        // Builder.setAuthType. Other values map the same way, so "password" gives PASSWORD and
        // "ldap" gives UNKNOWN.
        switch(authTypeStr) {
            case "oauth2":
                authType = AuthType.OAUTH_2;
                break;
            case "password":
                authType = AuthType.PASSWORD;
                break;
            default:
                authType = AuthType.UNKNOWN;
                break;
        }
        this.oauth2 = oauth2;
        this.disclaimerAccepted = disclaimerAccepted;
        this.title = title;
        this.location = location;
        this.phoneNumber = phoneNumber;
        // Uses the same LicenseType.fromString conversion as Builder.setLicenseType.
        this.licenseType = LicenseType.fromString(licenseTypeStr);
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getEmail() {
        return email;
    }

    public String getStatus() {
        return status;
    }

    public Avatar getAvatar() {
        return avatar;
    }

    public boolean isAvailable() {
        return available;
    }

    public Date getUnavailableExpiresAt() {
        return unavailableExpiresAt;
    }

    public boolean isExpert() {
        return isExpert;
    }

    public boolean isExpertOnCall() {
        return isExpertOnCall;
    }

    public AuthType getAuthType() {
        return authType;
    }

    public Oauth2 getOauth2() {
        return oauth2;
    }

    public boolean isDisclaimerAccepted() {
        return disclaimerAccepted;
    }

    public String getTitle() {
        return title;
    }

    public String getLocation() {
        return location;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    public String getLanguage() {
        return language;
    }
}

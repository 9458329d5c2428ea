/*
 * Holds an enterprise disclaimer in public final fields that are set once in the constructor. It
 * carries the enterprise id and name, the text, whether acceptance is required, and whether
 * declining deletes the user.
 */
package com.renvevex.libballyhooj.client.models;

public class Disclaimer {

    public final int ENTERPRISE_ID;
    public final String ENTERPRISE_NAME;
    public final boolean NEEDS_ACCEPTANCE;
    public final String DISCLAIMER_TEXT;
    public final boolean DELETE_USER_UPON_DECLINE;

    public Disclaimer(final int enterpriseId,
                      final String enterpriseName,
                      final boolean needsAcceptance,
                      final String disclaimerText,
                      final boolean deleteUserUponDecline) {
        this.ENTERPRISE_ID = enterpriseId;
        this.ENTERPRISE_NAME = enterpriseName;
        this.NEEDS_ACCEPTANCE = needsAcceptance;
        this.DISCLAIMER_TEXT = disclaimerText;
        this.DELETE_USER_UPON_DECLINE = deleteUserUponDecline;
    }
}

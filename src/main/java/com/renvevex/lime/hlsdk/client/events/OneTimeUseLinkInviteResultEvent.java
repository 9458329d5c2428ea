/*
 * Carries a link-invite result with an integer error code, where 0 means success, and derives a
 * destination string from that result.
 */
package com.renvevex.lime.hlsdk.client.events;

import android.text.TextUtils;

import com.renvevex.libballyhooj.client.models.OneTimeUseLinkInviteResult;

public class OneTimeUseLinkInviteResultEvent {
    private final OneTimeUseLinkInviteResult result;
    private final int errorCode;

    public OneTimeUseLinkInviteResultEvent(OneTimeUseLinkInviteResult result) {
        this(result, 0);  // 0 indicates no error
    }

    public OneTimeUseLinkInviteResultEvent(OneTimeUseLinkInviteResult result, int errorCode) {
        this.result = result;
        this.errorCode = errorCode;
    }

    public OneTimeUseLinkInviteResult getResult() {
        return result;
    }

    public int getErrorCode() { return errorCode; }

    public boolean wasSuccessful() { return errorCode == 0; }

    /**
     * Prefers a non-empty phone number over an email. A null result, or a result whose phone and
     * email are both null or empty, yields an empty string, so the return value is never null.
     */
    public String getCurrentInviteDestination() {
        if (result != null) {
            if (!TextUtils.isEmpty(result.getPhoneNumber())) { return result.getPhoneNumber(); }
            else if (!TextUtils.isEmpty(result.getEmail())) { return result.getEmail(); }
        }
        return "";
    }
}

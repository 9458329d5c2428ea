/*
 * Login states, from NOT_AUTHENTICATED through AUTHENTICATED to PASSED_DISCLAIMER_CHECK.
 */
package com.renvevex.lime.hlsdk.models.galdr;

public enum AuthenticationStatus {
    NOT_AUTHENTICATED, AUTHENTICATING, AUTHENTICATED, PASSED_DISCLAIMER_CHECK
}

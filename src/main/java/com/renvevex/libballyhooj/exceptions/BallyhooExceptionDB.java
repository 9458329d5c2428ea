/*
 * Maps the numeric error codes carried by BallyhooException to Android string resource ids, and
 * offers predicates that test whether a Throwable is a BallyhooException with a given code.
 * lookupEnum scans the constants in declaration order and falls back to GENERIC_EXCEPTION, and
 * lookup turns the match into a resource id. Each is*Exception predicate delegates to isException,
 * which first rejects anything that is not a BallyhooException. The static getDescription and
 * getErrorCode return -1 for such throwables, so callers must check for -1 before using the
 * result.
 */
package com.renvevex.libballyhooj.exceptions;

import com.renvevex.libballyhooj.R;

import java8.util.Optional;
import java8.util.stream.RefStreams;

/**
 * The codes are grouped in numeric ranges, and each shown code is distinct; if two constants ever
 * shared a code, lookupEnum would return the one declared first.
 */
public enum BallyhooExceptionDB {

    //100-199 General Errors
    GENERIC_EXCEPTION(BallyhooException.ERROR_CODE_GENERIC_EXCEPTION, R.string.GENERIC_EXCEPTION_100),
    TIMEOUT_EXCEPTION(101, R.string.TIMEOUT_EXCEPTION_101),
    //200-299 Authorization Errors
    AUTHENTICATION_EXCEPTION(200, R.string.AUTHENTICATION_EXCEPTION_200),
    AUTHENTICATION_FAILED(201, R.string.AUTHENTICATION_FAILED_201),
    PERMISSION_DENIED(202, R.string.PERMISSION_DENIED_202),
    //300-399 Session Errors
    SESSION_EXCEPTION(300, R.string.SESSION_EXCEPTION_300),
    INVALID_SESSION(301, R.string.INVALID_SESSION_301),
    INVALID_STATE_CHANGE(302, R.string.INVALID_STATE_CHANGE_302),
    SESSION_USER_EXCEEDED(303, R.string.SESSION_USER_EXCEEDED_303),
    INVALID_SCHEMA(307, R.string.INVALID_SCHEMA_307),
    //400-499 Method Errors
    METHOD_EXCEPTION(400, R.string.METHOD_EXCEPTION_400),
    INVALID_METHOD(401, R.string.INVALID_METHOD_401),
    INVALID_METHOD_PARAMETER(402, R.string.INVALID_METHOD_PARAMETER_402),
    //500-599 Chat Errors
    CHAT_EXCEPTION(500, R.string.CHAT_EXCEPTION),
    CHAT_ID_INVALID(501, R.string.CHAT_ID_INVALID),
    //1000-? Account Errors
    ALREADY_CONFIRMED(1000, R.string.ALREADY_CONFIRMED_1000),
    EMAIL_TAKEN(1001, R.string.EMAIL_TAKEN_1001),
    EXISTING_CONTACT(1002, R.string.EXISTING_CONTACT_1002),
    EXPIRED_TOKEN(1003, R.string.EXPIRED_TOKEN_1003),
    IMAGE_SIZE_OVER_LIMIT(1004, R.string.IMAGE_SIZE_OVER_LIMIT_1004),
    INVALID_EMAIL(1005, R.string.INVALID_EMAIL_1005),
    INVALID_IMAGE(1006, R.string.INVALID_IMAGE_1006),
    INVALID_NAME(1007, R.string.INVALID_NAME_1007),
    INVALID_PASSWORD(1008, R.string.INVALID_PASSWORD_1008),
    INVALID_SEARCH_TERM(1009, R.string.INVALID_SEARCH_TERM_1009),
    INVALID_STATUS(1010, R.string.INVALID_STATUS_1010),
    INVALID_USERNAME(1011, R.string.INVALID_USERNAME_1011),
    UNKNOWN_EMAIL(1012, R.string.UNKNOWN_EMAIL_1012),
    UNKNOWN_CONTACT_REQUEST(1013, R.string.UNKNOWN_CONTACT_REQUEST_1013),
    UNKNOWN_PUSH_ID(1014, R.string.UNKNOWN_PUSH_ID_1014),
    UNKNOWN_REGISTRATION(1015, R.string.UNKNOWN_REGISTRATION_1015),
    USERNAME_TAKEN(1016, R.string.USERNAME_TAKEN_1016),
    INVALID_TAG(1017, R.string.INVALID_TAG_1017),
    EXISTING_CONTACT_REQUEST(1031, R.string.EXISTING_CONTACT_REQUEST_1031),
    CONTACT_REQUEST_DIRECTION(1032, R.string.CONTACT_REQUEST_DIRECTION_1032),
    CONTACT_REQUEST_ACTION(1033, R.string.CONTACT_REQUEST_ACTION_1033),
    INVALID_PIN(1034, R.string.INVALID_PIN_1034),
    UNKNOWN_CONTACT(1040, R.string.UNKNOWN_CONTACT_1040),
    ACCOUNT_DEACTIVATED(1041, R.string.ACCOUNT_DEACTIVATED_1041),
    INVALID_TOKEN(1042, R.string.INVALID_TOKEN_1042),
    DATA_UNAVAILABLE(1043, R.string.DATA_UNAVAILABLE_1043),
    ACCOUNT_UNCONFIRMED(1044, R.string.ACCOUNT_UNCONFIRMED_1044),
    INVALID_E164_NUMBER(1048, R.string.INVALID_E164_NUMBER_1048),
    INVALID_MOBILE_NUMBER(1049, R.string.INVALID_MOBILE_NUMBER_1049),
    BLACKLISTED_MOBILE_NUMBER(1050, R.string.BLACKLISTED_MOBILE_NUMBER_1050),
    LINK_EXPIRED(1051, R.string.LINK_EXPIRED_1051),
    USER_NOT_REACHABLE(1052, R.string.USER_NOT_REACHABLE_1052),
    CALL_BUSY(1053, R.string.CALL_BUSY_1053),
    USER_NOT_AVAILABLE(1054, R.string.USER_NOT_AVAILABLE_1054),
    LINK_CALL_ENDED(1090, R.string.LINK_CALL_ENDED_1090),
    INVALID_LINK(1091, R.string.INVALID_LINK_1091),
    UNKNOWN_DATA_CENTER(1092, R.string.UNKNOWN_DATA_CENTER),
    REGISTRATION_INCOMPLETE(1101, R.string.REGISTRATION_INCOMPLETE),
    NO_WORKBOX_FOUND(1411, R.string.WORKBOX_NOT_FOUND_1411),
    WORKBOX_CLOSED(2201, R.string.WORKBOX_CLOSED_2201),
    COOLDOWN(2406, R.string.COOLDOWN_2406);

    /**
     * The wire error code, compared against BallyhooException.getErrorCode() in every lookup and
     * predicate.
     */
    private final int code;
    /**
     * An R.string resource id rather than text, so it must be resolved through Android Resources
     * to get a message.
     */
    private final int description;

    BallyhooExceptionDB(int code, int description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Linear scan over values(): lookupEnum(1001) finds EMAIL_TAKEN, while an unlisted code such
     * as 999 yields GENERIC_EXCEPTION, making it indistinguishable from code 100.
     */
    public static BallyhooExceptionDB lookupEnum(int code) {
        return RefStreams.of(BallyhooExceptionDB.values())
                .filter(db -> db.getCode() == code)
                .findFirst()
                .orElse(GENERIC_EXCEPTION);
    }

    /**
     * Returns the string resource id for a code; unknown codes get the GENERIC_EXCEPTION_100
     * resource through lookupEnum's fallback.
     */
    public static int lookup(int code) {
        return lookupEnum(code).getDescription();
    }

    public static boolean isPermissionDeniedException(final Throwable t) {
        return isException(t, PERMISSION_DENIED);
    }

    public static boolean isEmailTakenException(final Throwable t) {
        return isException(t, EMAIL_TAKEN);
    }

    public static boolean isAuthTokenExpiredException(final Throwable t) {
        return isException(t, EXPIRED_TOKEN);
    }

    public static boolean isInvalidSessionException(Throwable t) {
        return isException(t, INVALID_SESSION);
    }

    public static boolean isInvalidEmailException(Throwable t) {
        return isException(t, INVALID_EMAIL);
    }

    public static boolean isInvalidPasswordException(Throwable t) {
        return isException(t, INVALID_PASSWORD);
    }

    public static boolean isInvalidNameException(Throwable t) {
        return isException(t, INVALID_NAME);
    }

    public static boolean isAuthFailedException(Throwable t) {
        return isException(t, AUTHENTICATION_FAILED);
    }

    public static boolean isAccountDeactivatedException(final Throwable t) {
        return isException(t, ACCOUNT_DEACTIVATED);
    }

    public static boolean isAccountUnconfirmedException(Throwable t) {
        return isException(t, ACCOUNT_UNCONFIRMED);
    }

    public static boolean isSessionUserExceededException(Throwable t) {
        return isException(t, SESSION_USER_EXCEEDED);
    }

    public static boolean isInvalidMobileNumberException(Throwable t) {
        return isException(t, INVALID_MOBILE_NUMBER);
    }

    public static boolean isSchemaInvalidException(Throwable t) {
        return isException(t, INVALID_SCHEMA);
    }

    /**
     * Also true for ACCOUNT_DEACTIVATED (1041), so a deactivated account is reported as
     * unreachable too.
     */
    public static boolean isUserNotReachableException(Throwable t) {
        return isException(t, USER_NOT_REACHABLE) || isException(t, ACCOUNT_DEACTIVATED);
    }

    public static boolean isCallBusyException(Throwable t) {
        return isException(t, CALL_BUSY);
    }

    public static boolean isUserNotAvailableException(Throwable t) {
        return isException(t, USER_NOT_AVAILABLE);
    }

    public static boolean isUnknownContactException(Throwable t) {
        return isException(t, UNKNOWN_CONTACT);
    }

    public static boolean isLinkCallEndedException(Throwable t) {
        return isException(t, LINK_CALL_ENDED);
    }

    public static boolean isUnknownDataCenterException(Throwable t) {
        return isException(t, UNKNOWN_DATA_CENTER);
    }

    public static boolean isRegistrationIncompleteException(Throwable t) {
        return isException(t, REGISTRATION_INCOMPLETE);
    }

    public static boolean isInvalidTokenException(Throwable t) {
        return isException(t, INVALID_TOKEN);
    }

    public static boolean isWorkboxNotFoundException(final Throwable t) {
        return isException(t, NO_WORKBOX_FOUND);
    }

    public static boolean isCooldownException(final Throwable t) {
        return isException(t, COOLDOWN);
    }

    /**
     * True when the code is any of 1042, 1041, 1003 or 202; any other code, or a non-Ballyhoo
     * throwable, yields false.
     */
    public static boolean isTokenRefreshImpossibleException(Throwable t) {
        return isInvalidTokenException(t)
                || isAccountDeactivatedException(t)
                || isAuthTokenExpiredException(t)
                || isPermissionDeniedException(t);
    }

    /**
     * A null varargs array becomes an empty stream and so yields false. Otherwise the exception's
     * code is matched against each given constant, and a match maps to true because every shown
     * code is above zero. For example, a BallyhooException with code 1003 checked against
     * EXPIRED_TOKEN gives true, and against PERMISSION_DENIED gives false.
     */
    private static boolean isException(Throwable exception, BallyhooExceptionDB... exceptions) {
        if (!isBallyhooException(exception)) {
            return false;
        }
        final BallyhooException e = (BallyhooException) exception;
        return Optional.ofNullable(exceptions)
                .map(RefStreams::of)
                .orElse(RefStreams.empty())
                .filter(db -> db.getCode() == e.getErrorCode())
                .findAny()
                .map(BallyhooExceptionDB::getCode)
                .map(i -> i > 0)
                .orElse(false);
    }

    /**
     * instanceof is false for null, so a null Throwable makes every predicate false and makes both
     * static getters return -1.
     */
    public static boolean isBallyhooException(Throwable exception) {
        return exception instanceof BallyhooException;
    }

    /**
     * Returns -1 for non-Ballyhoo throwables, which is not a usable resource id. For a
     * BallyhooException with an unlisted code, it returns the generic message id.
     */
    public static int getDescription(Throwable t) {
        if (!isBallyhooException(t)) {
            return -1;
        }

        return BallyhooExceptionDB.lookup(((BallyhooException) t).getErrorCode());
    }

    /**
     * Returns the raw code without normalising it, so code 999 comes back as 999 even though
     * getDescription maps it to the generic message.
     */
    public static int getErrorCode(final Throwable t) {
        if (!isBallyhooException(t)) {
            return -1;
        }

        return ((BallyhooException) t).getErrorCode();
    }

    public int getCode() {
        return code;
    }

    /**
     * The resource id stored for this constant; the static getDescription(Throwable) reaches it
     * through lookup.
     */
    public int getDescription() {
        return description;
    }
}
